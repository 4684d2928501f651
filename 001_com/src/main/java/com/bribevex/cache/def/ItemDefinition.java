package com.bribevex.cache.def;

public class ItemDefinition {
    public String[] actions;
    public int equipped_model_female_1;
    public int equipped_model_female_2;
    public int equipped_model_female_dialogue_1;
    public int equipped_model_male_1;
    public int equipped_model_male_2;
    public int equipped_model_male_dialogue_1;
    public String[] groundActions;
    public int id;
    public int inventory_model;
    public boolean is_members_only;
    public int modelZoom;
    public int[] modified_model_colors;
    public String name;
    public int noted_item_id;
    public int[] original_model_colors;
    public int rotation_x;
    public int rotation_y;
    public int rotation_z;
    public Object stack_variant_id;
    public Object stack_variant_size;
    public boolean stackable;
    public int team;
    public int translate_x;
    public int translate_yz;
    public int unnoted_item_id;
    public int value;
    public static com.bribevex.graphics.sprite.Sprite getSprite(int a0, int a1, int a2) { return null; }
    public static com.bribevex.cache.def.ItemDefinition lookup(int a0) { return null; }
    public com.bribevex.entity.model.Model getChatEquipModel(int a0) { return null; }
    public com.bribevex.entity.model.Model getEquippedModel(int a0) { return null; }
    public com.bribevex.entity.model.Model getModel(int a0) { return null; }
    public boolean isEquippedModelCached(int a0) { return false; }
}
