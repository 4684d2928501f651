package com.bribevex;

import com.bribevex.graphics.GameFont;

/*
 * Draws and measures chat text with the client's regular font when it is
 * loaded, falling back to the given font otherwise.
 */
public final class SplitChat368 {

    public static void draw(GameFont fallback, int colour,
            String text, int x, int y) {
        if (Client.instance != null && Client.instance.newRegularFont != null) {
            // ChatWrap337.draw takes x before y.
            ChatWrap337.draw(Client.instance.newRegularFont,
                    text, x, y, colour, -1);
        } else {
            fallback.render(colour, text, x, y);
        }
    }

    public static int width(GameFont fallback, String text) {
        // Width uses the same font choice as draw(), so measured and drawn text agree.
        return Client.instance != null
                && Client.instance.newRegularFont != null
                ? ChatWrap337.width(Client.instance.newRegularFont, text)
                : fallback.getTextWidth(text);
    }

}
