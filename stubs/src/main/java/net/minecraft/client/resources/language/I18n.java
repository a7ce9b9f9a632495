// Stand-in of net.minecraft.client.resources.language.I18n for the mod's build and run; not the game's code.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;

public class I18n {
    public static String m_118938_(String key, Object... args) {
        String pattern = Language.m_128107_().m_6834_(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
