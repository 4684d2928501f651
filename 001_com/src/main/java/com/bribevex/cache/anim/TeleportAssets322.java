package com.bribevex.cache.anim;

public class TeleportAssets322 {
    public static void install() {}
}
