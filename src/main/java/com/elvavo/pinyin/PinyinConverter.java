/*
 * A single shared instance holds one HanyuPinyinOutputFormat, set up once in the private
 * constructor and afterwards only read by toTokens. toTokens walks the input one char at a time
 * and asks pinyin4j for that char's readings. Each char becomes a PinyinToken: PINYIN with the
 * first reading, or LATIN when there is none. Callers get the instance through getInstance and
 * never construct one.
 */
package com.elvavo.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Splits a name into one token per character and gives each Chinese character its Hanyu pinyin
 * (lower case, no tone marks, "ü" as "v"), so that contact names sort by their pinyin.
 */
public class PinyinConverter {

    /**
     * Built eagerly when the class loads, so getInstance needs no locking or null check.
     */
    private static final PinyinConverter instance = new PinyinConverter();

    /**
     * Only the constructor changes it, so every toTokens call reads the same settings.
     */
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public static class PinyinToken {
        /**
         * A character that has no pinyin, kept as it is.
         */
        public static final int LATIN = 1;
        /**
         * A Chinese character; pinyin holds its reading.
         */
        public static final int PINYIN = 2;

        /**
         * Either LATIN or PINYIN; pinyin stays null for LATIN tokens.
         */
        public int type;
        public String character;
        public String pinyin;
    }

    private PinyinConverter() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static PinyinConverter getInstance() {
        return instance;
    }

    /**
     * A character with several readings takes the first one. Null or empty input gives an empty
     * list.
     */
    @Nonnull
    public ArrayList<PinyinToken> toTokens(@Nullable String input) {
        ArrayList<PinyinToken> tokens = new ArrayList<PinyinToken>();
        if (input == null) {
            return tokens;
        }
        // Goes by char, not code point, so a supplementary character yields two tokens, one per
        // surrogate half.
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            PinyinToken token = new PinyinToken();
            token.character = String.valueOf(ch);
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(ch, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // Not reached: the format set in the constructor is a valid combination.
            }
            // pinyin4j returns null for chars it has no reading for. Example: "李a" gives a PINYIN
            // token "li", then a LATIN token "a"; a character with several readings takes whatever
            // pinyin4j lists first.
            if (readings != null && readings.length > 0) {
                token.type = PinyinToken.PINYIN;
                token.pinyin = readings[0];
            } else {
                token.type = PinyinToken.LATIN;
            }
            tokens.add(token);
        }
        return tokens;
    }
}
