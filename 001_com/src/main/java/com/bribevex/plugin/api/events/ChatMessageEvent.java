package com.bribevex.plugin.api.events;

public class ChatMessageEvent {
    public ChatMessageEvent(String a0, int a1, String a2) {}
}
