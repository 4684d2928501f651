package com.bribevex;

public class Configuration {
    public static boolean aaFonts;
    public static String CACHE_DIRECTORY;
    public static boolean enableFog;
    public static boolean enableMusic;
    public static boolean enablePlugins;
    public static int fpsTarget;
    public static boolean gpuHdScene;
    public static boolean gpuRenderer;
    public static boolean hdBloom;
    public static float hdGamma;
    public static float hdSaturation;
    public static boolean newAudioEngine;
    public static boolean PRODUCTION_MODE;
    public static String SERVER_ADDRESS;
    public static int SERVER_PORT;
    public static boolean unlockedFps;
    public static String UPDATE_MANIFEST_URL;
}
