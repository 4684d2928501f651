/*
 * Wraps one RSFont for callers that pass the colour first and a shadow flag, which maps to a black
 * shadow (colour 0) or none (-1).
 */
package com.bribevex.graphics;

/** Plain game text with "@red@" colour codes; drawn through RSFont's AA glyphs. */
public class GameFont {
    private final RSFont font;

    public GameFont(String name) {
        font = new RSFont(name);
    }

    public int getTextWidth(String text) {
        // Old "@red@" codes become col tags first, so they add no width.
        return font.getTextWidth(RSFont.handleOldSyntax(text));
    }

    public void render(int color, String text, int x, int y) {
        font.drawBasicString(text, x, y, color, -1);
    }

    public void drawText(int color, String text, int x, int y, boolean shadow) {
        font.drawBasicString(text, x, y, color, shadow ? 0 : -1);
    }

    public void drawCenteredText(String text, int x, int y, int color, boolean shadow) {
        font.drawCenteredString(text, x, y, color, shadow ? 0 : -1);
    }
}
