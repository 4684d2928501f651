package com.bribevex.graphics.widget;

public class Widget {
    public static com.bribevex.graphics.GameFont[] fonts;
    public static com.bribevex.graphics.widget.Widget[] interfaceCache;
    public String[] actions;
    public boolean allowSwapItems;
    public int atActionType;
    public boolean centerText;
    public int[] children;
    public int[] childX;
    public int[] childY;
    public int defaultAnimationId;
    public int defaultHoverColor;
    public int defaultMediaType;
    public String defaultText;
    public com.bribevex.graphics.sprite.Sprite disabledAltSprite;
    public com.bribevex.graphics.sprite.Sprite disabledSprite;
    public com.bribevex.graphics.sprite.Sprite enabledAltSprite;
    public com.bribevex.graphics.sprite.Sprite enabledSprite;
    public boolean filled;
    public boolean hasActions;
    public int height;
    public String hoverText;
    public int hoverType;
    public int hoverXOffset;
    public int hoverYOffset;
    public int id;
    public int[] inventoryAmounts;
    public boolean inventoryHover;
    public int[] inventoryItemId;
    public boolean invisible;
    public int opacity;
    public int parent;
    public boolean regularHoverBox;
    public boolean replaceItems;
    public int[] requiredValues;
    public int scrollMax;
    public int scrollPosition;
    public int secondaryAnimationId;
    public String secondaryText;
    public String selectedActionName;
    public String spellName;
    public int spellUsableOn;
    public int spritePaddingX;
    public int spritePaddingY;
    public com.bribevex.graphics.sprite.Sprite[] sprites;
    public int[] spritesX;
    public int[] spritesY;
    public int textColor;
    public com.bribevex.graphics.GameFont textDrawingAreas;
    public boolean textShadow;
    public String tooltip;
    public int type;
    public boolean usableItems;
    public int[] valueCompareType;
    public int[][] valueIndexArray;
    public int width;
    public Widget() {}
    public static void addHoverText(int a0, String a1, String a2, com.bribevex.graphics.GameFont[] a3, int a4, int a5, boolean a6, boolean a7, int a8, int a9) {}
    public static com.bribevex.graphics.widget.Widget addInterface(int a0) { return null; }
    public static void addItemOnInterface(int a0, int a1, String[] a2) {}
    public static void addPixels(int a0, int a1, int a2, int a3, int a4, boolean a5) {}
    public static void addPixels(int a0, int a1, int a2, int a3, int a4, int a5, boolean a6) {}
    public static void addSpriteLoader(int a0, int a1) {}
    public static com.bribevex.graphics.widget.Widget addTabInterface(int a0) { return null; }
    public static void addText(int a0, String a1, com.bribevex.graphics.GameFont[] a2, int a3, int a4, boolean a5) {}
    public static void addText(int a0, String a1, com.bribevex.graphics.GameFont[] a2, int a3, int a4, boolean a5, boolean a6) {}
    public static void closeButton(int a0, int a1, int a2) {}
    public static void configHoverButton(int a0, String a1, int a2, int a3, int a4, int a5, boolean a6, int a7, int a8, int a9, int a10) {}
    public static void extendChildren(com.bribevex.graphics.widget.Widget a0, int a1) {}
    public static void removeChild(com.bribevex.graphics.widget.Widget a0, int a1) {}
    public static void setBounds(int a0, int a1, int a2, int a3, com.bribevex.graphics.widget.Widget a4) {}
    public void child(int a0, int a1, int a2, int a3) {}
    public void totalChildren(int a0) {}
}
