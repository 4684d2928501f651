/*
 * Builds a donator-benefits interface into the shared Widget.interfaceCache, using ids 65300 to
 * 65499. install grows the cache if needed and refuses to run if any id in that range is already
 * taken. It then creates rectangles, text, selectable entries and an eighty-row scrolling list
 * through three small helpers, and records each child's id and position as it goes. The root's
 * child count is set from that record only after every widget exists, and children are attached in
 * the order they were recorded.
 */
package com.bribevex.graphics.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Compact, side-by-side donator benefits browser. */
public final class BenefitsUi370 {
  private BenefitsUi370() {}

  /**
   * textColor carries the rectangle colour, and filled picks a solid block or an outline; 65390
   * and 65391 share bounds so that one fills the panel and the other borders it.
   */
  private static void rect(int id, int width, int height, int colour, boolean filled) {
    Widget widget = Widget.addTabInterface(id);
    widget.type = 3;
    widget.width = width;
    widget.height = height;
    widget.textColor = colour;
    widget.filled = filled;
  }

  /**
   * The width is set after addText, so it replaces whatever width addText chose.
   */
  private static void text(int id, String value, int font, int colour, int width) {
    Widget.addText(id, value, Widget.fonts, font, colour, false, true);
    Widget.interfaceCache[id].width = width;
  }

  /**
   * Callers pick the height: 24 for the category rows and 17 for the footer entries.
   */
  private static void action(int id, String value, int parentWidth, int height) {
    Widget.addHoverText(id, value, "Select", Widget.fonts, 0, 0xFFD27D, false, true, parentWidth, 0xFFFFFF);
    Widget widget = Widget.interfaceCache[id];
    widget.height = height;
    widget.actions = new String[] {"Select"};
  }

  public static void install() {
    // Growing to exactly 65500 makes 65499 the last valid index; copyOf pads with null, so the
    // check below only sees widgets that already existed.
    if (Widget.interfaceCache.length < 65500) Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache, 65500);
    // A second install call fails here before anything is written, instead of overwriting the
    // first build.
    for (int id = 65300; id < 65500; id++)
      if (Widget.interfaceCache[id] != null) throw new IllegalStateException("Benefits widget collision: " + id);

    Widget root = Widget.addTabInterface(65300);
    root.width = 512;
    root.height = 334;
    // Children are collected here and attached to the root in one pass at the end.
    List<int[]> addChildren = new ArrayList<>();

    rect(65390, 492, 316, 0x241F19, true);
    addChildren.add(new int[] {65390, 10, 8});
    rect(65391, 492, 316, 0x98764A, false);
    addChildren.add(new int[] {65391, 10, 8});
    rect(65392, 132, 242, 0x30291F, true);
    addChildren.add(new int[] {65392, 20, 57});
    rect(65393, 332, 242, 0x1C1915, true);
    addChildren.add(new int[] {65393, 160, 57});

    text(65302, "DONATOR BENEFITS", 2, 0xFFCF7D, 300);
    addChildren.add(new int[] {65302, 174, 17});
    text(65303, "Your rank: Non-donor   |   All players can browse", 0, 0xC9B9A4, 440);
    addChildren.add(new int[] {65303, 28, 40});
    Widget.closeButton(65301, 24, 25);
    addChildren.add(new int[] {65301, 473, 14});

    text(65396, "RANK BENEFITS", 0, 0xA8957C, 110);
    addChildren.add(new int[] {65396, 29, 68});
    text(65397, "SKILLING ZONES", 0, 0xA8957C, 110);
    addChildren.add(new int[] {65397, 29, 174});

    String[] categories = {"Donator", "Super Donator", "Extreme Donator", "Donor zone", "Super zone", "Extreme zone"};
    for (int i = 0; i < 6; i++) {
      action(65310 + i, categories[i], 116, 24);
      // Rank entries start at y 88 and zone entries at 194, each 26 apart with 24-pixel height;
      // for example i = 1 gives 114 and i = 4 gives 194 + 26 = 220.
      addChildren.add(new int[] {65310 + i, 29, i < 3 ? 88 + i * 26 : 194 + (i - 3) * 26});
    }

    text(65304, "Donator", 1, 0xFFD27D, 300);
    addChildren.add(new int[] {65304, 172, 65});
    text(65305, "Requires Donator", 0, 0xC9B9A4, 300);
    addChildren.add(new int[] {65305, 172, 84});
    Widget scroll = Widget.addTabInterface(65330);
    scroll.width = 302;
    scroll.height = 190;
    // Eighty fixed text rows, each 14 px below the last: row i sits at y = 2 + 14 * i, so row 79
    // is at 1108 and the content is 1122 high.
    scroll.scrollMax = 2 + 14 * 80;
    scroll.totalChildren(80);
    for (int i = 0; i < 80; i++) {
      // Every row starts with empty text; the list frame is 302 by 190 at (172, 103).
      text(65400 + i, "", 0, 0xE6DBCC, 300);
      scroll.child(i, 65400 + i, 0, 2 + i * 14);
    }
    addChildren.add(new int[] {65330, 172, 103});

    action(65320, "Configure ::perks", 124, 17);
    addChildren.add(new int[] {65320, 27, 306});
    action(65321, "View zone details", 125, 17);
    addChildren.add(new int[] {65321, 171, 306});
    text(65308, "Scroll to see every benefit", 0, 0xA8957C, 180);
    addChildren.add(new int[] {65308, 322, 306});

    // The count is taken from the finished list, so adding or removing a child above needs no
    // change here.
    root.totalChildren(addChildren.size());
    for (int i = 0; i < addChildren.size(); i++) {
      int[] child = addChildren.get(i);
      root.child(i, child[0], child[1], child[2]);
    }
  }
}
