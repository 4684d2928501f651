package com.bribevex.expansion;

public class SkateDisplayDepth550 {
    public static com.bribevex.entity.model.Model tag(com.bribevex.entity.model.Model a0) { return null; }
    public static com.bribevex.entity.model.Model tagRail(com.bribevex.entity.model.Model a0) { return null; }
}
