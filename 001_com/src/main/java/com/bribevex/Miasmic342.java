package com.bribevex;

public class Miasmic342 {
    public static void animations() {}
    public static void frames() {}
}
