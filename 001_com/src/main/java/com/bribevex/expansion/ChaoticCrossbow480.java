package com.bribevex.expansion;

public class ChaoticCrossbow480 {
    public static com.bribevex.entity.model.Model fit(com.bribevex.entity.model.Model a0, int a1, int a2) { return null; }
}
