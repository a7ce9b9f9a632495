// Stand-in of net.minecraft.nbt.StringTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    StringTag(String data) { this.data = data; }

    public static StringTag m_129297_(String value) { return new StringTag(value); }

    public byte m_7060_() { return 8; }
    public StringTag m_6426_() { return this; }
    public void m_6434_(DataOutput out) throws IOException { out.writeUTF(data); }
    public String m_7916_() { return data; }

    /** Quoted with " (or ' when the text holds a "), escaping backslashes and that quote. */
    static String quote(String text) {
        StringBuilder b = new StringBuilder(" ");
        char quote = 0;
        for (char c : text.toCharArray()) {
            if (c == '\\') {
                b.append('\\');
            } else if (c == '"' || c == '\'') {
                if (quote == 0) quote = c == '"' ? '\'' : '"';
                if (quote == c) b.append('\\');
            }
            b.append(c);
        }
        if (quote == 0) quote = '"';
        b.setCharAt(0, quote);
        return b.append(quote).toString();
    }

    @Override public String toString() { return quote(data); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
}
