package dev.valnerio.internal.pinyin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin readings of Chinese characters, from the pinyin4j dictionary, without tones and in
 * lower case ('v' stands for 'ü').
 */
public final class PinIn {
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
    private final Map<Character, List<String>> readings = new ConcurrentHashMap<>();

    public PinIn() {
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /** Every reading of the character; empty for anything that is not a Chinese character. */
    public List<String> readings(char character) {
        return readings.computeIfAbsent(character, c -> {
            try {
                String[] found = PinyinHelper.toHanyuPinyinStringArray(c, format);
                return found == null ? List.of() : List.of(found).stream().distinct().toList();
            } catch (BadHanyuPinyinOutputFormatCombination exception) {
                throw new IllegalStateException(exception);
            }
        });
    }
}
