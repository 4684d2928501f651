package com.bribevex;

import com.bribevex.graphics.sprite.Sprite;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The effect-timer bar: the server starts a timer with a sprite id and a number of seconds (0 removes
 * it); each running timer is drawn as its icon over its remaining time, right to left in start order,
 * at the bottom right of the game view (above the side panel in the resizable modes).
 */
public final class EffectTimers {
    /** The prayer-regeneration timer's sprite id: the free id between the two DFS timer sprites. */
    public static final int PRAYER_REGENERATION_SPRITE = 20001;
    static final int SLOT = 34, TICKS_PER_SECOND = 50;
    /** Sprite id to the logic tick (Client.tick) the timer ends at. */
    static final Map<Integer, Integer> timers = new LinkedHashMap<>();

    private EffectTimers() {
    }

    /** Starts (or restarts) the timer of a sprite for the given seconds; 0 seconds removes it. */
    public static void start(int sprite, int seconds) {
        timers.remove(sprite);
        if (seconds > 0) {
            timers.put(sprite, Client.tick + seconds * TICKS_PER_SECOND);
        }
    }

    public static void clear() {
        timers.clear();
    }

    /** The timer's icon: the DFS, blunt and prayer-regeneration icons, else the sprite cache's; null = none. */
    static Sprite icon(int sprite) {
        switch (sprite) {
            case DfsCooldownClient.TIMER_SPRITE:
                return DfsCooldownClient.icon();
            case DfsCooldownClient.BLUNT_TIMER_SPRITE:
                return DfsCooldownClient.bluntIcon();
            case PRAYER_REGENERATION_SPRITE:
                return PrayerRegenerationTimer.icon();
            default:
                return Client.spriteCache == null ? null : Client.spriteCache.lookup(sprite);
        }
    }

    /** Drops the timers that ran out, then draws the others into the frame; a timer without an icon shows its time alone. */
    public static void draw(Client client) {
        int right = Client.frameMode == Client.ScreenMode.FIXED ? Client.gameViewX + Client.screenAreaWidth : Client.tabAreaX + Client.tabAreaWidth;
        int bottom = Client.frameMode == Client.ScreenMode.FIXED ? Client.gameViewY + Client.screenAreaHeight : Client.tabAreaY;
        int slot = 0;
        for (Iterator<Map.Entry<Integer, Integer>> it = timers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Integer> timer = it.next();
            int seconds = (timer.getValue() - Client.tick + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
            if (seconds <= 0) {
                it.remove();
                continue;
            }
            Sprite icon = icon(timer.getKey());
            Client.frameImageProducer.initDrawingArea();
            int x = right - ++slot * SLOT;
            if (icon != null) {
                icon.drawSprite(x + (SLOT - icon.myWidth) / 2, bottom - 16 - icon.myHeight);
            }
            if (client.smallText != null) {
                client.smallText.drawCenteredText(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60,
                        x + SLOT / 2, bottom - 4, 0xffff00, true);
            }
        }
    }
}
