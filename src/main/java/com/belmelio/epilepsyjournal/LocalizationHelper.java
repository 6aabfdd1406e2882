/*
 * Reorders mixed right-to-left text, such as Arabic lines that contain numbers, times and Latin
 * words. bidiReorder shapes the Arabic letters and reorders the whole string with ICU's Bidi.
 * rToLNumberRepair first turns non-ASCII digits into 0-9, then runs reverseIt in four passes; each
 * pass reverses the characters inside every match of one pattern.
 */
package com.belmelio.epilepsyjournal;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalizationHelper {

    private static Pattern timePat = Pattern.compile("\\d{1,2}:\\d{1,2}");
    private static Pattern timePat2 = Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2}");
    /**
     * Matches two or more digits whose neighbours are not ':' or '.', so the digits of times and
     * decimals are left to the later passes.
     */
    private static Pattern longNumber = Pattern.compile("(?<=[^:.]|^)\\d{2,}(?=[^:.]|$)");
    /**
     * Matches runs of Latin letters, commas, brackets, spaces and dots that end before a space or
     * at the end of the text. It can also match an empty run, which reverseIt leaves unchanged.
     */
    private static Pattern englishLetters = Pattern.compile("[a-zA-Z,() .]*(?= |$)");
    /**
     * Matches digits on both sides of a period or of the Arabic decimal separator U+066B.
     */
    private static Pattern decimalNumber = Pattern.compile("\\d{1,9}[.\u066b]\\d{1,9}");

    //Bidi reordering elements
    public static String bidiReorder(String text) {
        try {
            // The paragraph direction defaults to right-to-left when the text has no strongly
            // directional character. If shaping fails, the input is returned unreordered.
            Bidi bidi = new Bidi(new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape(text), Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
            bidi.setReorderingMode(Bidi.REORDER_DEFAULT);
            return bidi.writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException e) {
            return text;
        }
    }

    private static boolean isNonstandardDigit(char c) {
        // True for any Unicode digit outside ASCII 0-9, such as Arabic-Indic digits.
        return Character.isDigit(c) && (c < '0' || c > '9');
    }

    public static String replaceNonstandardDigits(String original) {
        if (original == null || original.isEmpty()) {
            return original;
        }

        int length = original.length();
        StringBuilder stringBuffer = new StringBuilder();
        for (int i = 0; i < length; i++) {
            final char c = original.charAt(i);
            if (isNonstandardDigit(c)) {
                final int numericValue = Character.getNumericValue(c);
                // A digit without a non-negative numeric value is dropped rather than copied; for
                // example, U+0663 becomes "3".
                if (numericValue >= 0) {
                    stringBuffer.append(numericValue);
                }
            } else {
                stringBuffer.append(c);
            }
        }
        return stringBuffer.toString();
    }

    //these are tests needed to reverse numbers in R to L lines
    public static String rToLNumberRepair(String original) {
        //replace Arabic-Indic digits with standard numbers
        String nDigits = replaceNonstandardDigits(original);
        // For example, "12.5" passes the first three patterns unchanged and becomes "5.21" in the
        // decimal pass, while "10:30" becomes "03:01" in the time pass.
        String modString = null;
        //first reverse digits that are group of two or more digits
        modString = reverseIt(nDigits, longNumber);
        //then reverse again Latin words, sentences etc
        modString = reverseIt(modString, englishLetters);
        //then reverse again timePat words, sentences etc
        modString = reverseIt(modString, timePat);
        //return decimal numbers separated by point or Arabic decimal separator
        return reverseIt(modString, decimalNumber);
    }

    private static String reverseIt(String original, Pattern pat) {
        int length = original.length();
        //apply the Paterns
        String mod = "";
        int startIndx = 0;
        int finalIndx = 0;
        int z = 0;
        Matcher matcher = pat.matcher(original);
        // Each match is replaced by its own characters in reverse order, and the text between
        // matches is copied unchanged; for example, "ab 123 cd" with longNumber gives "ab 321 cd".
        while (matcher.find()) {
            startIndx = matcher.start();
            finalIndx = matcher.end();
            if (startIndx > 0)
                mod = mod + original.substring(z, startIndx);
            for (int j = finalIndx - 1; j >= startIndx; j--)
                mod = mod + original.charAt(j);
            z = finalIndx;
        }
        // Copies whatever follows the last match, or the whole string when nothing matched.
        if (z < length) {
            mod = mod + original.substring(z, length);
        }
        return mod;
    }
}
