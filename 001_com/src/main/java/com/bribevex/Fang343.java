package com.bribevex;

public class Fang343 {
    public static void animations() {}
    public static void frames() {}
}
