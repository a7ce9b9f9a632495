/*
 * Indexes item ids by their localized names for substring search. rebuild replaces every entry and
 * records the language. Each entry stores the lowercased name and the id on separate lines, so a
 * query can match either one. For language codes starting with zh_, names also go into a pinyin
 * searcher created on the first add, and search unions its hits with the plain substring hits. An
 * empty query returns every indexed id.
 */
package dev.valnerio.client.screen;

import dev.valnerio.internal.pinyin.PinIn;
import dev.valnerio.internal.pinyin.searchers.Searcher;
import dev.valnerio.internal.pinyin.searchers.SimpleSearcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class CatalogSearchIndex {
    private final Map<ResourceLocation, String> rawText = new HashMap<>();
    @Nullable private Searcher<ResourceLocation> pinyinNames;
    private String languageCode = "";

    public static void prepareLanguage(String selectedLanguage) {
        // Touching the holder creates the shared PinIn instance now rather than on the first add.
        if (isChineseLanguage(selectedLanguage)) PinInHolder.instance();
    }

    void rebuild(Map<ResourceLocation, String> localizedNames, String selectedLanguage) {
        languageCode = normalizeLanguage(selectedLanguage);
        rawText.clear();
        pinyinNames = null;
        for (Map.Entry<ResourceLocation, String> entry : localizedNames.entrySet()) {
            add(entry.getKey(), entry.getValue());
        }
    }

    void add(ResourceLocation itemId, String localizedName) {
        String normalizedName = normalize(localizedName);
        // putIfAbsent keeps the first name seen for an id. A repeated id is therefore skipped by
        // both the text map and the pinyin searcher.
        if (rawText.putIfAbsent(itemId, normalizedName + "\n" + itemId) == null
                && isChineseLanguage(languageCode)) {
            if (pinyinNames == null) {
                pinyinNames = new SimpleSearcher<>(Searcher.Logic.CONTAIN, PinInHolder.instance());
            }
            pinyinNames.put(normalizedName, itemId);
        }
    }

    Set<ResourceLocation> search(String query) {
        // A null query counts as empty. The query is trimmed and lowercased so it matches the
        // lowercased stored text.
        String normalizedQuery = normalize(query == null ? "" : query.strip());
        Set<ResourceLocation> matches = new HashSet<>();
        if (normalizedQuery.isEmpty()) {
            matches.addAll(rawText.keySet());
            return matches;
        }
        for (Map.Entry<ResourceLocation, String> entry : rawText.entrySet()) {
            if (entry.getValue().contains(normalizedQuery)) matches.add(entry.getKey());
        }
        // Ids found both by substring and by pinyin appear once, because matches is a set.
        if (pinyinNames != null) matches.addAll(pinyinNames.search(normalizedQuery));
        return matches;
    }

    boolean usesLanguage(String selectedLanguage) {
        return languageCode.equals(normalizeLanguage(selectedLanguage));
    }

    void clear() {
        rawText.clear();
        pinyinNames = null;
        languageCode = "";
    }

    static boolean isChineseLanguage(String languageCode) {
        // Codes are trimmed and lowercased before the check, so " ZH_CN" also counts as Chinese.
        return normalizeLanguage(languageCode).startsWith("zh_");
    }

    private static String normalizeLanguage(String languageCode) {
        return normalize(languageCode == null ? "" : languageCode.strip());
    }

    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Class initialization runs once, on first access, so the PinIn instance is built lazily and
     * at most once, even across threads.
     */
    private static final class PinInHolder {
        private static final PinIn INSTANCE = new PinIn();

        private static PinIn instance() { return INSTANCE; }
    }
}
