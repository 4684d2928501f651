package com.bribevex.util;

public class StringUtils {
    /** Name display form: words start upper case, the rest lower case ("zEZima bob" gives "Zezima Bob"). */
    public static String formatText(String text) {
        if (text == null) return null;
        char[] chars = text.toCharArray();
        boolean start = true;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = start ? Character.toUpperCase(chars[i]) : Character.toLowerCase(chars[i]);
            start = chars[i] == ' ';
        }
        return new String(chars);
    }

    /** Groups the digits in threes: "1234567" gives "1,234,567", "-1000" gives "-1,000". */
    public static String insertCommasToNumber(String number) {
        if (number == null) return null;
        int start = number.startsWith("-") ? 1 : 0;
        StringBuilder out = new StringBuilder(number);
        for (int i = number.length() - 3; i > start; i -= 3) out.insert(i, ',');
        return out.toString();
    }
}
