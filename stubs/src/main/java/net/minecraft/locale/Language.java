// Stand-in of net.minecraft.locale.Language for the mod's build and run; not the game's code.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Translations of the current language: every assets/<ns>/lang/en_us.json on the class path, overlaid by the
 * files of the selected language code. The client selects the code (default en_us).
 */
public abstract class Language {
    private static String code = "en_us";
    private static volatile Language instance;

    public static Language m_128107_() {
        Language current = instance;
        if (current == null) {
            current = load(code);
            instance = current;
        }
        return current;
    }

    /** Switches the current language to CODE (e.g. en_us, zh_cn) and reloads its files. */
    public static void select(String languageCode) {
        code = languageCode;
        instance = load(languageCode);
    }

    public abstract String m_118919_(String key, String fallback);

    public String m_6834_(String key) { return m_118919_(key, key); }

    private static Language load(String languageCode) {
        Map<String, String> table = new HashMap<>();
        Map<ResourceLocation, List<JsonElement>> files = standin.Resources.jsonAll("assets", "lang");
        read(files, "en_us", table);
        if (!"en_us".equals(languageCode)) read(files, languageCode, table);
        return new Language() {
            public String m_118919_(String key, String fallback) { return table.getOrDefault(key, fallback); }
        };
    }

    private static void read(Map<ResourceLocation, List<JsonElement>> files, String languageCode, Map<String, String> table) {
        files.forEach((id, copies) -> copies.forEach(json -> {
            if (!id.m_135815_().equals(languageCode) || !json.isJsonObject()) return;
            JsonObject object = json.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                if (e.getValue().isJsonPrimitive()) table.put(e.getKey(), e.getValue().getAsString());
            }
        }));
    }
}
