package com.bribevex.expansion;

public class CasinoModels714 {
    public static com.bribevex.entity.model.Model ball(int a0) { return null; }
    public static Object hopper() { return null; }
    public static int install(int a0) { return 0; }
    public static boolean isBall(com.bribevex.entity.model.Model a0) { return false; }
    public static boolean isBoardBall(com.bribevex.entity.model.Model a0) { return false; }
    public static com.bribevex.entity.model.Model peg() { return null; }
    public static Object sign(int a0) { return null; }
}
