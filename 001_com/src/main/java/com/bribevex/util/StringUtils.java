package com.bribevex.util;

public class StringUtils {
    public static String formatText(String a0) { return null; }
    public static String insertCommasToNumber(String a0) { return null; }
}
