package com.bribevex.entity;

/** A ground item: id and stack size, kept in Client.groundItems[plane][x][y]. */
public class Item {
    public int ID;
    public int itemCount;

    public Item() {
    }

    public Item(int id, int count) {
        ID = id;
        itemCount = count;
    }
}
