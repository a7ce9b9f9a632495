// Stand-in of net.minecraft.network.chat.contents.TranslatableContents for the mod's build and run; not the game's code.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A translation key with arguments, resolved through the current Language each time it is read. */
public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    private List<FormattedText> decompose() {
        String template = Language.m_128107_().m_6834_(key);
        List<FormattedText> parts = new ArrayList<>();
        try {
            Matcher m = FORMAT.matcher(template);
            int next = 0, at = 0;
            while (m.find(at)) {
                // A stray '%' in literal text, such as the one in "%5d", stays as plain text here.
                // The game rejects such a template and shows it whole, with nothing substituted.
                if (m.start() > at) parts.add(FormattedText.m_130775_(template.substring(at, m.start())));
                String kind = m.group(2);
                String whole = template.substring(m.start(), m.end());
                if ("%".equals(kind) && "%%".equals(whole)) {
                    parts.add(FormattedText.m_130775_("%"));
                } else if ("s".equals(kind)) {
                    int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    if (index < 0 || index >= args.length) throw new IllegalArgumentException("Invalid index " + index);
                    parts.add(argument(args[index]));
                } else {
                    throw new IllegalArgumentException("Unsupported format: '" + whole + "'");
                }
                at = m.end();
            }
            if (at < template.length()) parts.add(FormattedText.m_130775_(template.substring(at)));
        } catch (IllegalArgumentException invalid) {
            return List.of(FormattedText.m_130775_(template));
        }
        return parts;
    }

    private static FormattedText argument(Object arg) {
        if (arg instanceof Component c) return c;
        return FormattedText.m_130775_(String.valueOf(arg));
    }

    public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.m_7451_(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    public <T> Optional<T> m_5655_(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.m_5651_(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
