package com.bribevex.util;

public class SystemUtils {
    public static boolean isMac() { return false; }
}
