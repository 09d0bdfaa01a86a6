/*
 * Turns names into upper-case, toneless pinyin with pinyin4j and derives a one-letter section from
 * it. getSectionLetter builds on getPinyin, so sorting and grouping see the same spelling.
 */
package com.quavivio.app.util;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** Pinyin of names, to sort member lists and group them under their first letter. */
public class PinyinHelper {
    /**
     * One format shared by every call and set in the constructor: upper case so section letters
     * fall in 'A' to 'Z', and no tones so readings are plain letters.
     */
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public PinyinHelper() {
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /** The name with each Chinese character as its pinyin, e.g. "张伟" -> "ZHANGWEI"; other characters stay. */
    public String getPinyin(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] readings = null;
            try {
                readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination ignore) {
            }
            // A character with several readings takes the first; one with none falls back to
            // itself upper-cased, e.g. "Li张" gives "LIZHANG".
            out.append(readings != null && readings.length > 0 ? readings[0] : String.valueOf(c).toUpperCase());
        }
        return out.toString();
    }

    /** The section of a name: the first letter of its pinyin, A to Z, else "#". */
    public String getSectionLetter(String name) {
        String pinyin = getPinyin(name);
        if (!pinyin.isEmpty() && pinyin.charAt(0) >= 'A' && pinyin.charAt(0) <= 'Z') {
            return pinyin.substring(0, 1);
        }
        return "#";
    }
}
