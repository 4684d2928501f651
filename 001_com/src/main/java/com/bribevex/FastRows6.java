package com.bribevex;

public class FastRows6 {
    public static int scanStart;
}
