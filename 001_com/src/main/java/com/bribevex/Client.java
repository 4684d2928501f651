package com.bribevex;

public class Client extends com.bribevex.GameApplet {
    public interface ChatPrefsIO {
        int[] load();
        void save(int a0, int a1, int a2, int a3);
    }
    public enum ScreenMode {
        FIXED, FULLSCREEN, RESIZABLE;
    }
    public static int cameraZoom;
    public static com.bribevex.Client.ChatPrefsIO chatPrefsIO;
    public static int frameHeight;
    public static com.bribevex.Client.ScreenMode frameMode;
    public static int frameWidth;
    public static com.bribevex.Client instance;
    public static com.bribevex.entity.Player localPlayer;
    public static boolean loggedIn;
    public static com.bribevex.soundeffects.MidiPlayer midi_player;
    public static int musicVolume;
    public static int openInterfaceId;
    public static int[][] PLAYER_BODY_RECOLOURS;
    public static int screenAreaHeight;
    public static int screenAreaWidth;
    public static com.bribevex.graphics.sprite.SpriteCache spriteCache;
    public static boolean tabAreaAltered;
    public static int[] tabInterfaceIDs;
    public static int tick;
    public static boolean updateChatbox;
    public int backDialogueId;
    public int[] currentLevels;
    public int currentRegionX;
    public int currentRegionY;
    public String inputString;
    public int localPlayerIndex;
    public int[] maximumLevels;
    public com.bribevex.graphics.RSFont newBoldFont;
    public com.bribevex.graphics.RSFont newRegularFont;
    public com.bribevex.graphics.RSFont newSmallFont;
    public com.bribevex.io.PacketSender packetSender;
    public com.bribevex.graphics.GameFont regularText;
    public com.bribevex.cache.ResourceProvider resourceProvider;
    public int[] settings;
    public com.bribevex.graphics.GameFont smallText;
    public int spriteDrawX;
    public int spriteDrawY;
    public int xCameraPos;
    public int yCameraPos;
    public int zCameraPos;
    public Client() {}
    public static String capitalize(String a0) { return null; }
    public static java.awt.Dimension frameDimension() { return null; }
    public void calcEntityScreenPos(int a0, int a1, int a2) {}
    public void clearTopInterfaces() {}
    public void frameMode(com.bribevex.Client.ScreenMode a0) {}
    public int getCurrentPlane() { return 0; }
    public int getMyPrivilege() { return 0; }
    public int getRegionBaseX() { return 0; }
    public int getRegionBaseY() { return 0; }
    public int ppLocalIndex() { return 0; }
    public int ppPlayerCount() { return 0; }
    public int[] ppPlayerList() { return null; }
    public com.bribevex.entity.Player[] ppPlayers() { return null; }
    public boolean ppShowPlayer(com.bribevex.entity.Player a0, int a1, boolean a2) { return false; }
    public void processRightClick() {}
    public void sendMessage(String a0, int a1, String a2) {}
}
