package com.bribevex.model;

import java.util.ArrayList;
import java.util.List;

/** A rank icon drawn before a chat name: staff ranks and donator ranks each map to one sprite. */
public class ChatCrown {
    /** Sprite ids: staff rank n (1..) uses STAFF_SPRITE + n - 1, donator rank n uses DONATOR_SPRITE + n - 1. */
    public static final int STAFF_SPRITE = 1400, DONATOR_SPRITE = 1410, STAFF_RANKS = 4, DONATOR_RANKS = 8;

    private final int spriteId;

    private ChatCrown(int spriteId) {
        this.spriteId = spriteId;
    }

    /** The crowns for a staff rank and a donator rank (0 = none), staff first. */
    public static List<ChatCrown> get(Integer rights, Integer donator) {
        List<ChatCrown> crowns = new ArrayList<>(2);
        if (rights != null && rights > 0 && rights <= STAFF_RANKS) crowns.add(new ChatCrown(STAFF_SPRITE + rights - 1));
        if (donator != null && donator > 0 && donator <= DONATOR_RANKS) crowns.add(new ChatCrown(DONATOR_SPRITE + donator - 1));
        return crowns;
    }

    public int getSpriteId() {
        return spriteId;
    }
}
