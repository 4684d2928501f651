package com.bribevex.model;

import java.util.List;

/** One row of chat history (Client.chatMessages, [0] newest). */
public class ChatMessage {
    private final String message;
    private final String name;
    private final int type;
    /** Staff rank of the sender; read by name through reflection. */
    private final int rights;
    private final List<ChatCrown> crowns;
    /** Client.tick when the row was stored (split private chat fades old rows). */
    public final int tick;

    public ChatMessage(String message, String name, int type, int rights, List<ChatCrown> crowns) {
        this.message = message;
        this.name = name;
        this.type = type;
        this.rights = rights;
        this.crowns = crowns;
        this.tick = com.bribevex.Client.tick;
    }

    public List<ChatCrown> getCrowns() {
        return crowns;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
