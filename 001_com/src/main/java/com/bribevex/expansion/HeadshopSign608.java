/*
 * Turns a two-line text sign into coloured quads on a SkatePark554 mesh. build draws the text into
 * a 256×80 image and adds five quads for the sign's box. It then walks the image row by row and
 * emits one front-face quad for each run of same-coloured pixels. line sets the font and centres
 * each text row.
 */
package com.bribevex.expansion;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class HeadshopSign608 {
   private static final int WIDTH = 256, HEIGHT = 80, BACKGROUND = 0x263137;
   private static final int GREEN = 0xa5e87e, GOLD = 0xf1c878;
   private HeadshopSign608() {}
   static void build(SkatePark554.Mesh mesh) {
      BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = image.createGraphics();
      // With antialiasing off, text pixels keep the text colour instead of blending into the
      // background, which keeps runs long and the quad count low.
      graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      graphics.setColor(new Color(BACKGROUND)); graphics.fillRect(0, 0, WIDTH, HEIGHT);
      line(graphics, "WILLOWBROOK", 22, 27, GREEN); line(graphics, "HEADSHOP", 30, 65, GOLD);
      graphics.dispose();
      int frame = SkatePark554.colour(BACKGROUND);
      // The box spans x 0..384, y 110..230 and z 88..120. These quads cover the top, both ends,
      // the bottom and the back at z 120, and the front at z 88 is built from the pixel runs
      // below.
      mesh.quad(0, 230, 88, 384, 230, 88, 384, 230, 120, 0, 230, 120, frame);
      mesh.quad(0, 110, 88, 0, 230, 88, 0, 230, 120, 0, 110, 120, frame);
      mesh.quad(384, 110, 88, 384, 110, 120, 384, 230, 120, 384, 230, 88, frame);
      mesh.quad(0, 110, 88, 0, 110, 120, 384, 110, 120, 384, 110, 88, frame);
      mesh.quad(0, 110, 120, 0, 230, 120, 384, 230, 120, 384, 110, 120, frame);
      /* One quad per horizontal run of equal-coloured pixels on the sign face. */
      for (int y = 0; y < HEIGHT; y++) for (int x = 0; x < WIDTH;) {
         int colour = image.getRGB(x, y) & 0xffffff, next = x + 1;
         while (next < WIDTH && (image.getRGB(next, y) & 0xffffff) == colour) next++;
         // Each pixel maps to 1.5 units in both directions (384/256 and 120/80). For example, a
         // run from x 10 to 20 on row 0 becomes left 15, right 30, top 230 and bottom 228.5.
         double left = 384.0 * x / WIDTH, right = 384.0 * next / WIDTH;
         double top = 230 - 120.0 * y / HEIGHT, bottom = 230 - 120.0 * (y + 1) / HEIGHT;
         mesh.quad(left, bottom, 88, right, bottom, 88, right, top, 88, left, top, 88, SkatePark554.colour(colour));
         x = next;
      }
   }
   private static void line(Graphics2D graphics, String text, int size, int y, int colour) {
      graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size)); graphics.setColor(new Color(colour));
      // Centres the text horizontally in the image; y is the text baseline.
      graphics.drawString(text, (WIDTH - graphics.getFontMetrics().stringWidth(text)) / 2, y);
   }
}
