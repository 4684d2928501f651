package com.bribevex;

public class Encounter335 {
    public static com.bribevex.cache.def.ObjectDefinition web(com.bribevex.cache.def.ObjectDefinition a0) { return null; }
}
