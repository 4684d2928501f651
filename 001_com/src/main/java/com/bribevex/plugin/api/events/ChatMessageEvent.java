package com.bribevex.plugin.api.events;

/**
 * One chat line as the client stored it; immutable.
 */
public final class ChatMessageEvent {
    private final String message;
    private final int type;
    private final String sender;

    public ChatMessageEvent(String message, int type, String sender) {
        this.message = message;
        this.type = type;
        this.sender = sender;
    }

    public String getMessage() {
        return message;
    }

    /** The chat channel the client filed the line under (0 game messages, 2 public chat, ...). */
    public int getType() {
        return type;
    }

    /** The sender's name, or an empty string for game messages. */
    public String getSender() {
        return sender;
    }
}
