package com.bribevex.cache.def;

public class NpcDefinition {
    public String[] actions;
    public int[] additionalModels;
    public int[] childrenIDs;
    public boolean clickable;
    public int combatLevel;
    public int degreesToTurn;
    public byte[] description;
    public boolean drawMinimapDot;
    public int headIcon;
    public int id;
    public long interfaceType;
    public int lightModifier;
    public int[] modelId;
    public String name;
    public boolean priorityRender;
    public int[] recolourOriginal;
    public int[] recolourTarget;
    public int scaleXZ;
    public int scaleY;
    public int settingId;
    public int shadowModifier;
    public int size;
    public int standAnim;
    public int turn180AnimIndex;
    public int turn90CCWAnimIndex;
    public int turn90CWAnimIndex;
    public int varBitID;
    public int walkAnim;
    public NpcDefinition() {}
    public static com.bribevex.cache.def.NpcDefinition lookup(int a0) { return null; }
    public com.bribevex.entity.model.Model getAnimatedModel(int a0, int a1, Object a2) { return null; }
}
