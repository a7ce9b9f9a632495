// Stand-in of net.minecraft.client.resources.language.LanguageManager for the mod's build and run; not the game's code.
package net.minecraft.client.resources.language;

/** The selected language code. */
public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String m_264236_() {
        return selected;
    }

    public void m_264110_(String code) {
        this.selected = code;
    }
}
