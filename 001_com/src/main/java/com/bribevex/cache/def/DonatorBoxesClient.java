package com.bribevex.cache.def;

public class DonatorBoxesClient {
    public static com.bribevex.cache.def.ItemDefinition lookup(int a0) { return null; }
    public static void updateLabels() {}
}
