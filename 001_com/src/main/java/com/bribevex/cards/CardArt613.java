/*
 * Renders the monster-card artwork: full card faces, card backs, sealed packs and inventory icons,
 * plus the text helpers those faces use. Card faces are drawn on a fixed 300x420 design grid that
 * is translated and scaled onto the caller's rectangle, and each draw works on a copy of the
 * supplied graphics. Portrait images are loaded from classpath resources and held in a static map,
 * and finished icons are cached per id and width in a second static map. An icon picks a booster
 * box, a starter deck cover, a pack or a single card, renders it into an ARGB image and copies the
 * pixels into a Sprite.
 */
package com.bribevex.cards;

import com.bribevex.graphics.sprite.Sprite;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class CardArt613 {
    private CardArt613() {
    }

    /**
     * Holds every portrait that loaded successfully, keyed by monster id, for the life of the
     * class; nothing is ever removed.
     */
    private static final Map<Integer, BufferedImage> portraits =
        new HashMap<>();
    /**
     * Icon cache keyed by the id in the high 32 bits and the width in the low 32 bits, filled by
     * icon.
     */
    private static final Map<Long, Sprite> icons = new HashMap<>();

    /**
     * Returns the image's graphics with antialiasing, text antialiasing and bicubic interpolation
     * on; the caller owns it and must dispose it.
     */
    public static Graphics2D graphics(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON
        );
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        return g;
    }

    /**
     * Loads the PNG at /cards613/portraits/<id>.png once and then serves it from the map. A
     * missing resource, an undecodable image or an I/O error all throw IllegalStateException;
     * failures are not cached, so each later call tries to load again.
     */
    public static BufferedImage portrait(int monsterId) {
        BufferedImage cached = portraits.get(monsterId);
        if (cached != null) {
            return cached;
        }
        try (InputStream stream = CardArt613.class
            .getResourceAsStream(
                "/cards613/portraits/" + monsterId + ".png"
            )) {
            if (stream == null) {
                throw new IllegalStateException(
                    "Missing monster card portrait " + monsterId
                );
            }
            BufferedImage image = ImageIO.read(stream);
            if (image == null) {
                throw new IllegalStateException(
                    "Invalid monster portrait " + monsterId
                );
            }
            portraits.put(monsterId, image);
            return image;
        } catch (IOException exception) {
            throw new IllegalStateException(
                "Could not read monster portrait",
                exception
            );
        }
    }

    /**
     * Draws text at baseline y within width, first lowering the font one point at a time but never
     * below 8, then trimming characters and appending an ellipsis until it fits. For example, a
     * bold 18-point name that still fits at 14 points is drawn at 14 points and left uncut.
     */
    public static void fit(
        Graphics2D g,
        String text,
        int x,
        int y,
        int width,
        int size,
        boolean bold
    ) {
        g.setFont(new Font(
            Font.SANS_SERIF,
            bold ? Font.BOLD : Font.PLAIN,
            size
        ));
        while (size > 8 && g.getFontMetrics().stringWidth(text) > width) {
            g.setFont(new Font(
                Font.SANS_SERIF,
                bold ? Font.BOLD : Font.PLAIN,
                --size
            ));
        }
        while (
            g.getFontMetrics().stringWidth(text) > width
            && text.length() > 1
        ) {
            // Each pass removes two characters and adds one ellipsis, shortening the text by one
            // character; the loop stops once the text fits or is a single character long.
            text = text.substring(0, text.length() - 2) + "…";
        }
        g.drawString(text, x, y);
    }

    /**
     * Centres the text horizontally on x using the current font's width; y stays the baseline.
     */
    public static void center(Graphics2D g, String text, int x, int y) {
        g.drawString(
            text,
            x - g.getFontMetrics().stringWidth(text) / 2,
            y
        );
    }

    /**
     * Greedy word wrap: words are added to the current line until the next one would exceed width,
     * then the line is drawn and y moves down by spacing. A word wider than width still gets a
     * line of its own, because a line is only broken when it already holds something. Returns the
     * baseline below the last line drawn; empty text draws nothing and returns y unchanged.
     */
    public static int wrap(
        Graphics2D g,
        String text,
        int x,
        int y,
        int width,
        int spacing
    ) {
        String line = "";
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (
                g.getFontMetrics().stringWidth(next) > width
                && line.length() > 0
            ) {
                g.drawString(line, x, y);
                y += spacing;
                line = word;
            } else {
                line = next;
            }
        }
        if (line.length() > 0) {
            g.drawString(line, x, y);
            y += spacing;
        }
        return y;
    }

    /**
     * Splits a packed 0xRRGGBB value into channels and adds the given alpha from 0 to 255.
     */
    private static Color tint(int rgb, int alpha) {
        return new Color(
            rgb >> 16 & 255,
            rgb >> 8 & 255,
            rgb & 255,
            alpha
        );
    }

    /**
     * Scales the portrait by the smaller of the two ratios, keeping its aspect, and centres it in
     * the box. A 100x200 portrait in a 270x303 box uses min(2.7, 1.515) and is drawn 151x303,
     * starting 59 units in from the left.
     */
    public static void monster(
        Graphics2D g,
        int index,
        int x,
        int y,
        int width,
        int height
    ) {
        BufferedImage portrait = portrait(index);
        double fit = Math.min(
            width / (double) portrait.getWidth(),
            height / (double) portrait.getHeight()
        );
        int drawWidth = (int) (portrait.getWidth() * fit);
        int drawHeight = (int) (portrait.getHeight() * fit);
        g.drawImage(
            portrait,
            x + (width - drawWidth) / 2,
            y + (height - drawHeight) / 2,
            drawWidth,
            drawHeight,
            null
        );
    }

    /**
     * Draws a card face, or a card back when the key is not valid. key % 4 selects the finish:
     * values 2 and 3 give full art, odd values add the moving foil, so key 7 gives full art with
     * foil. A negative liveHitPoints shows the printed HP as the current value. tick drives the
     * foil animation.
     */
    public static void card(
        Graphics2D raw,
        int key,
        int x,
        int y,
        int width,
        int height,
        int liveHitPoints,
        long tick
    ) {
        if (!CardCatalogue.valid(key)) {
            back(raw, x, y, width, height);
            return;
        }
        CardCatalogue.Card card = CardCatalogue.card(key);
        int finishId = key % 4;
        boolean fullArt = finishId >= 2;
        boolean finish = (finishId & 1) == 1;
        Graphics2D g = (Graphics2D) raw.create();
        g.translate(x, y);
        // All coordinates below are in 300x420 design units, scaled independently on each axis to
        // the target rectangle.
        g.scale(width / 300.0, height / 420.0);

        g.setColor(new Color(0x050A12));
        g.fillRoundRect(0, 0, 300, 420, 18, 18);
        g.setPaint(new GradientPaint(
            0,
            0,
            new Color(card.color).brighter(),
            300,
            420,
            new Color(card.color).darker()
        ));
        g.fillRoundRect(3, 3, 294, 414, 16, 16);
        g.setColor(INK);
        g.fillRoundRect(8, 8, 284, 404, 12, 12);

        Shape oldClip = g.getClip();
        // The background, portrait and foil stay inside the rounded inner panel; the old clip is
        // restored before the text panels are drawn over them.
        g.clip(new RoundRectangle2D.Double(12, 12, 276, 396, 10, 10));
        g.setPaint(new GradientPaint(
            0,
            45,
            new Color(card.color).darker().darker(),
            270,
            360,
            INK
        ));
        g.fillRect(12, 12, 276, 396);
        g.setStroke(new BasicStroke(1.2f));
        g.setColor(tint(card.color, 55));
        // Nine rings, radii 30 through 254 in steps of 28, centred at (150, 160).
        for (int ring = 30; ring < 260; ring += 28) {
            g.drawOval(150 - ring, 160 - ring, ring * 2, ring * 2);
        }
        g.setColor(new Color(5, 10, 20, 100));
        for (int index = 0; index < 10; index++) {
            int left = index * 39 - 30;
            // Peaks fall between 155 and 254 and shift with the card index, so each card gets its
            // own skyline; index 0 on card 0 peaks at 155.
            int peak = 155 + (index * 53 + card.index * 11) % 100;
            g.fillPolygon(
                new int[]{left, left + 32, left + 58},
                new int[]{340, peak, 340},
                3
            );
        }

        if (fullArt) {
            monster(g, card.index, 15, 48, 270, 303);
        } else {
            g.setColor(new Color(3, 9, 18, 150));
            g.fillRoundRect(22, 65, 256, 169, 12, 12);
            g.setColor(tint(card.color, 160));
            g.drawRoundRect(22, 65, 256, 169, 12, 12);
            monster(g, card.index, 25, 69, 250, 162);
        }

        // The gradient origin runs from -300 to 400 over each 4000-tick cycle, so tick 2000 puts
        // it at 50; both ends of the gradient are fully transparent.
        if (finish) {
            double phase = (tick % 4000L) / 4000.0;
            float offset = (float) (phase * 700.0 - 300.0);
            float[] fractions = {0f, .18f, .36f, .54f, .72f, 1f};
            Color[] colors = {
                new Color(120, 220, 255, 0),
                new Color(120, 220, 255, 65),
                new Color(223, 140, 255, 60),
                new Color(255, 237, 137, 70),
                new Color(117, 255, 205, 65),
                new Color(120, 220, 255, 0)
            };
            g.setPaint(new LinearGradientPaint(
                offset,
                0,
                offset + 260,
                300,
                fractions,
                colors
            ));
            // The foil covers the whole clipped panel for full art, otherwise only the inside of
            // the portrait frame.
            g.fillRect(
                fullArt ? 12 : 23,
                fullArt ? 12 : 66,
                fullArt ? 276 : 254,
                fullArt ? 396 : 167
            );
            for (int spark = 0; spark < 35; spark++) {
                int sx = 20 + (spark * 67 + card.index * 11) % 260;
                int sy = 70 + spark * 53 % 250;
                // A sparkle is drawn only while its sine is above 0.5, so it fades in and out with
                // alpha from 85 up to 170; the spark * 7 term puts the sparkles out of step with
                // each other.
                double pulse = Math.sin(tick / 280.0 + spark * 7);
                if (pulse > .5) {
                    g.setColor(new Color(255, 255, 240, (int) (pulse * 170)));
                    g.drawLine(sx - 2, sy, sx + 2, sy);
                    g.drawLine(sx, sy - 2, sx, sy + 2);
                }
            }
        }
        g.setClip(oldClip);

        // Header and stat panels.
        g.setColor(new Color(6, 12, 23, fullArt ? 215 : 245));
        g.fillRoundRect(17, 16, 266, 45, 8, 8);
        g.setColor(CREAM);
        fit(g, card.name, 25, 35, 248, 18, true);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        g.setColor(new Color(card.color).brighter());
        g.drawString(card.kind.toUpperCase(Locale.ROOT), 25, 51);
        g.setColor(Color.WHITE);
        // Support cards show their energy; other cards show current over printed HP, so -1 with a
        // printed 90 reads "HP 90 / 90".
        String right = card.support
            ? card.energy + " ENERGY"
            : "HP " + (liveHitPoints < 0
                ? card.hp
                : liveHitPoints) + " / " + card.hp;
        g.drawString(
            right,
            273 - g.getFontMetrics().stringWidth(right),
            51
        );

        g.setColor(new Color(6, 12, 23, fullArt ? 218 : 245));
        g.fillRoundRect(18, 240, 264, 145, 9, 9);
        if (card.support) {
            g.setColor(GOLD);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 15));
            g.drawString(card.kind.toUpperCase(Locale.ROOT), 27, 260);
            g.drawString(card.energy + " E", 244, 260);
            g.setColor(CREAM);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
            wrap(g, card.description, 27, 283, 242, 19);
            g.setColor(new Color(0x9BB6C5));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
            g.drawString("One support card per turn. Once per copy.", 27, 378);
        } else {
            g.setColor(GOLD);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 15));
            g.drawString("ATK " + card.attack, 27, 258);
            g.drawString(
                "DEPLOY " + (card.cost - 1),
                195,
                258
            );
            // Reads the first three moves unconditionally, so every non-support card needs at
            // least three entries in moves.
            for (int moveIndex = 0; moveIndex < 3; moveIndex++) {
                CardCatalogue.Move move = card.moves[moveIndex];
                int top = 278 + moveIndex * 36;
                g.setColor(CREAM);
                fit(g, move.name, 27, top, 198, 14, true);
                g.setColor(new Color(0xA4D3E3));
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
                g.drawString(move.energy + " E", 245, top);
                g.setColor(new Color(0xC4CEDA));
                fit(
                    g,
                    CardCatalogue.styleName(
                        CardCatalogue.moveStyle(card, move)
                    ) + ": " + move.detail(),
                    27,
                    top + 15,
                    245,
                    11,
                    false
                );
            }
        }

        g.setColor(CREAM);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        fit(
            g,
            CardCatalogue.FINISHES[finishId].toUpperCase(Locale.ROOT),
            23,
            400,
            222,
            11,
            true
        );
        // Card number is the zero-based index plus one, padded to three digits, so index 4 prints
        // "005/200".
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        g.drawString(
            String.format(Locale.ROOT, "%03d/200", card.index + 1),
            241,
            400
        );
        g.setColor(finish ? new Color(0xE1E0FF) : GOLD);
        g.setStroke(new BasicStroke(finish ? 2.2f : 1.3f));
        g.drawRoundRect(6, 6, 288, 408, 14, 14);
        g.dispose();
    }

    /**
     * Draws the shared card back on the same 300x420 grid: a gold border, a blue gradient, eight
     * concentric rings and the title lettering.
     */
    public static void back(
        Graphics2D raw,
        int x,
        int y,
        int width,
        int height
    ) {
        Graphics2D g = (Graphics2D) raw.create();
        g.translate(x, y);
        g.scale(width / 300.0, height / 420.0);
        g.setColor(GOLD);
        g.fillRoundRect(0, 0, 300, 420, 18, 18);
        g.setPaint(new GradientPaint(
            0,
            0,
            new Color(0x203C55),
            300,
            420,
            new Color(0x0E162B)
        ));
        g.fillRoundRect(5, 5, 290, 410, 16, 16);
        g.setColor(new Color(0x557485));
        for (int ring = 30; ring < 180; ring += 20) {
            g.drawOval(150 - ring, 208 - ring, ring * 2, ring * 2);
        }
        g.setColor(GOLD);
        g.setFont(new Font(Font.SERIF, Font.BOLD, 100));
        center(g, "P", 150, 240);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        center(g, "PLANET PROGRESS", 150, 92);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        center(g, "MONSTER CARDS", 150, 335);
        g.dispose();
    }

    /**
     * A pack is a card back with twelve tabs along the top and bottom edges, 24 units apart from x
     * 8, and a label panel drawn on top.
     */
    public static void pack(
        Graphics2D raw,
        int x,
        int y,
        int width,
        int height
    ) {
        back(raw, x, y, width, height);
        Graphics2D g = (Graphics2D) raw.create();
        g.translate(x, y);
        g.scale(width / 300.0, height / 420.0);
        g.setColor(new Color(0xD7C18A));
        for (int tab = 0; tab < 12; tab++) {
            g.fillRect(8 + tab * 24, 4, 10, 17);
            g.fillRect(8 + tab * 24, 399, 10, 17);
        }
        g.setColor(new Color(0x12243A));
        g.fillRoundRect(38, 258, 224, 43, 12, 12);
        g.setColor(CREAM);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 21));
        center(g, "5 CARDS INSIDE", 150, 286);
        g.dispose();
    }

    /**
     * Builds and caches a square icon maxWidth pixels wide. Ids that are not the pack item, the
     * booster box, a card or a starter deck return null and are not cached.
     */
    public static Sprite icon(int id, int maxWidth) {
        long cacheKey = (((long) id) << 32) | maxWidth;
        Sprite cached = icons.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        int card = CardCatalogue.key(id);
        int deck = StarterDecks.index(id);
        if (
            id != CardCatalogue.PACK_ITEM && id != CardCatalogue.BOOSTER_BOX && card < 0 && deck < 0
        ) {
            return null;
        }
        BufferedImage image = new BufferedImage(
            maxWidth,
            maxWidth,
            BufferedImage.TYPE_INT_ARGB
        );
        Graphics2D g = graphics(image);
        // With maxWidth 32 the art is 22 wide and 30 tall, placed 5 pixels in from the left and 1
        // pixel down.
        int artWidth = (int) (maxWidth * .70);
        int artHeight = maxWidth - 2;
        int artX = (maxWidth - artWidth) / 2;
        if (id == CardCatalogue.BOOSTER_BOX) {
            BoosterBox623.draw(g, maxWidth);
        } else if (deck >= 0) {
            int[] contents = StarterDecks.contents(deck);
            // A deck icon uses the card at position 19 of the deck contents as its cover, drawn at
            // a fixed tick of 1000 so its foil never moves.
            card(g, contents[19], artX, 1, artWidth, artHeight, -1, 1000L);
            g.setColor(GOLD);
            g.fillRect(artX, maxWidth - 8, artWidth, 6);
            g.setColor(INK);
            g.setFont(new Font(
                Font.SANS_SERIF,
                Font.BOLD,
                Math.max(5, maxWidth / 6)
            ));
            center(g, "DECK", maxWidth / 2, maxWidth - 3);
        } else if (id == CardCatalogue.PACK_ITEM) {
            pack(g, artX, 1, artWidth, artHeight);
        } else {
            card(g, card, artX, 1, artWidth, artHeight, -1, 1000L);
        }
        g.dispose();
        Sprite result = new Sprite(maxWidth, maxWidth);
        for (int pixel = 0; pixel < maxWidth * maxWidth; pixel++) {
            int rgb = image.getRGB(
                pixel % maxWidth,
                pixel / maxWidth
            );
            // Pixels with alpha below 30 become 0; all others keep only their RGB, so partly
            // transparent edges end up fully opaque.
            result.myPixels[pixel] = rgb >>> 24 < 30
                ? 0
                : rgb & 0xFFFFFF;
        }
        result.maxWidth = maxWidth;
        result.maxHeight = maxWidth;
        icons.put(cacheKey, result);
        return result;
    }

    /**
     * Palette shared by the card, back, pack and icon drawing.
     */
    public static final Color INK = new Color(0x101A2B);
    public static final Color CREAM = new Color(0xF2E9CF);
    public static final Color GOLD = new Color(0xD8B775);
}
