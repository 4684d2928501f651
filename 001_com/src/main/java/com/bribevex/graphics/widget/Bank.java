package com.bribevex.graphics.widget;

public class Bank {
    public static boolean isBankContainer(int a0) { return false; }
}
