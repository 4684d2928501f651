package com.bribevex;

import com.bribevex.sign.SignLink;

/** Start-up settings; GameWindow's flags and TestLauncher368 set them before the client is built. */
public class Configuration {
    /** -aafonts: anti-aliased text even where the cache has bitmap glyphs. */
    public static boolean aaFonts;
    public static String CACHE_DIRECTORY = SignLink.findcachedir();
    public static boolean enableFog = true;
    public static boolean enableMusic = true;
    /** -noplugins: PluginManager.startAll does nothing. */
    public static boolean enablePlugins = true;
    /** -fps N: frame cap after login, 0 = uncapped; -1 = the saved FpsOptions limit. */
    public static int fpsTarget = -1;
    public static boolean gpuHdScene;
    public static boolean gpuRenderer;
    public static boolean hdBloom = true;
    public static float hdGamma = 1.0f;
    public static float hdSaturation = 1.0f;
    /** -legacysound clears it. */
    public static boolean newAudioEngine = true;
    /** False for the test start (TestLauncher368): no Java check and no updates. */
    public static boolean PRODUCTION_MODE = true;
    public static String SERVER_ADDRESS = "127.0.0.1";
    public static int SERVER_PORT = 25575;
    /** -lockfps: one frame per 20 ms logic step (50 FPS). */
    public static boolean unlockedFps = true;
    /** -updateurl: the client update manifest (AutoUpdater -> ClientAutoUpdater); the cache manifest stays fixed. */
    public static String UPDATE_MANIFEST_URL;
}
