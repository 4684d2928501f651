package com.bribevex.expansion;

public class RoyalTitansDevAssets959 {
    public static void prepareArenaSequences() {}
}
