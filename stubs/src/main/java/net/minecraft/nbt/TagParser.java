// Stand-in of net.minecraft.nbt.TagParser for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Reads SNBT text (the form Tag.toString writes). */
public class TagParser {
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skip();
        if (parser.pos < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(Component.m_237113_(message + " at position " + pos + ": " + text)).create();
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skip();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (pos >= text.length()) throw error("Expected value");
        char c = text.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        String word = unquoted();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.m_128266_(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.m_128882_(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.m_129258_(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.m_128679_(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_NO_SUFFIX.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s));
        } catch (NumberFormatException ignored) {
        }
        if (s.equalsIgnoreCase("true")) return ByteTag.m_128273_(true);
        if (s.equalsIgnoreCase("false")) return ByteTag.m_128273_(false);
        return StringTag.m_129297_(s);
    }

    private String quoted() throws CommandSyntaxException {
        char q = text.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\') {
                if (pos >= text.length()) break;
                // Any character after a backslash is kept as it is here, so 'a\b' reads as "ab",
                // while the game's reader accepts only the quote or a backslash after one and
                // throws on any other.
                b.append(text.charAt(pos++));
            } else if (c == q) {
                return b.toString();
            } else {
                b.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String unquoted() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '-' || c == '.' || c == '+') pos++;
            else break;
        }
        return text.substring(start, pos);
    }

    private String key() throws CommandSyntaxException {
        skip();
        if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) return quoted();
        String k = unquoted();
        if (k.isEmpty()) throw error("Expected key");
        return k;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (!peek('}')) {
            String k = key();
            expect(':');
            tag.m_128365_(k, value());
            if (!peek(',')) break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skip();
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) {
            char kind = text.charAt(pos);
            pos += 2;
            List<Long> values = new ArrayList<>();
            while (!peek(']')) {
                Tag t = value();
                // Any numeric element is accepted and narrowed here, so [B;300] gives the byte 44.
                // The game requires each element to be of the array's own type (b suffix, plain
                // int, or L suffix) and throws otherwise.
                if (!(t instanceof NumericTag n)) throw error("Invalid array element");
                values.add(n.m_7046_());
                if (!peek(',')) break;
                pos++;
            }
            expect(']');
            if (kind == 'B') {
                byte[] a = new byte[values.size()];
                for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue();
                return new ByteArrayTag(a);
            }
            if (kind == 'I') {
                int[] a = new int[values.size()];
                for (int i = 0; i < a.length; i++) a[i] = values.get(i).intValue();
                return new IntArrayTag(a);
            }
            long[] a = new long[values.size()];
            for (int i = 0; i < a.length; i++) a[i] = values.get(i);
            return new LongArrayTag(a);
        }
        ListTag list = new ListTag();
        while (!peek(']')) {
            Tag t = value();
            try {
                list.add(t);
            } catch (UnsupportedOperationException mixed) {
                throw error("Can't insert mixed types into a list");
            }
            if (!peek(',')) break;
            pos++;
        }
        expect(']');
        return list;
    }
}
