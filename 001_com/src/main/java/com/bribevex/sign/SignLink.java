package com.bribevex.sign;

public class SignLink {
    public static String findcachedir() { return null; }
}
