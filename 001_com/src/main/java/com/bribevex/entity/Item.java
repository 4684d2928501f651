package com.bribevex.entity;

public class Item {
    public int ID;
    public int itemCount;
}
