package com.bribevex.model;

public class ChatMessage {
    public ChatMessage(String a0, String a1, int a2, int a3, Object a4) {}
    public com.bribevex.model.ChatCrown[] getCrowns() { return null; }
    public String getMessage() { return null; }
    public String getName() { return null; }
    public int getType() { return 0; }
}
