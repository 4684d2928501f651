package com.bribevex.model;

public class ChatCrown {
    public static com.bribevex.model.ChatCrown[] get(Integer a0, Integer a1) { return null; }
    public int getSpriteId() { return 0; }
}
