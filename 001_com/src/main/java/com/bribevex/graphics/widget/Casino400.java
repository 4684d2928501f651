/*
 * Builds a card-table interface rooted at widget 64000, writing each Widget into
 * Widget.interfaceCache by hand through node. rect and text also append the new widget's id and
 * position to the static children list. install creates that list before any drawing call and sets
 * it to null at the end, so these helpers only work inside install. The layout has felt layers,
 * header and status text, six seats with card marks and four text rows, sixteen card slots and
 * eight action buttons. The root receives its children in insertion order.
 */
package com.bribevex.graphics.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Gold/teal casino card table interface. */
public final class Casino400 {
  /**
   * Every node gets this as parent, including card faces and labels that are attached under a card
   * base.
   */
  static final int ROOT = 64000;
  static List<int[]> children;

  /**
   * Any widget already stored at id is replaced without a check.
   */
  static Widget node(int id, int type, int width, int height) {
    Widget node = new Widget();
    node.id = id;
    node.parent = ROOT;
    node.type = type;
    node.width = width;
    node.height = height;
    node.hoverType = -1;
    Widget.interfaceCache[id] = node;
    return node;
  }

  static void child(int id, int x, int y) { children.add(new int[] {id, x, y}); }

  static void rect(int id, int x, int y, int width, int height, int rgb) {
    Widget rectangle = node(id, 3, width, height);
    rectangle.filled = true;
    rectangle.textColor = rgb;
    child(id, x, y);
  }

  /**
   * The given x is the centre; for example 64001 with centre 256 and width 480 is placed at 16.
   */
  static void text(int id, int centreX, int y, int width, String value, int font, int rgb) {
    Widget text = node(id, 4, width, 14);
    text.defaultText = value;
    text.secondaryText = "";
    text.textDrawingAreas = Widget.fonts[font];
    text.centerText = true;
    text.textColor = rgb;
    text.textShadow = true;
    child(id, centreX - width / 2, y);
  }

  public static void install() {
    // The cache grows only when its length is at most 64400; the highest id used here is 64387,
    // from 64370 + 5 * 3 + 2.
    if (Widget.interfaceCache.length <= 64400)
      Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache, 66000);
    children = new ArrayList<>();

    Widget root = node(ROOT, 0, 512, 334);
    root.scrollMax = 334;
    rect(64030, 6, 5, 500, 326, 0x171E29);
    rect(64031, 10, 9, 492, 318, 0x9D7942);
    rect(64032, 13, 12, 486, 312, 0x143C32);
    rect(64033, 24, 45, 464, 238, 0x1D5848);
    rect(64034, 145, 105, 222, 108, 0x124838);

    text(64001, 256, 17, 480, "CARD TABLE", 2, 0xFFDA88);
    text(64002, 256, 35, 480, "", 0, 0xFFFFFF);
    text(64003, 256, 284, 480, "S = Spades   H = Hearts   D = Diamonds   C = Clubs", 0, 0x9CC7B6);
    text(64004, 256, 109, 260, "", 0, 0xFFDD88);
    text(64005, 256, 157, 330, "45 seconds per decision", 0, 0xFFD37E);
    text(64006, 256, 270, 480, "", 0, 0xFFFFFF);

    // Indices 0 to 2 are the top seats at y 55 running left to right, and 3 to 5 are the bottom
    // seats at y 224 running right to left.
    int[] seatX = {88, 256, 424, 424, 256, 88}, seatY = {55, 55, 55, 224, 224, 224};
    for (int i = 0; i < 6; i++) {
      rect(64040 + i, seatX[i] - 72, seatY[i] - 3, 144, 48, 0x103E32);
      // Three 8-by-2 bars sit 3 pixels apart; seat 0 puts them at x 23, y 68, 71 and 74.
      for (int card = 0; card < 3; card++) rect(64370 + i * 3 + card, seatX[i] - 65, seatY[i] + 13 + card * 3, 8, 2, 0xD8B34A);
      for (int row = 0; row < 4; row++)
        text(64100 + i * 4 + row, seatX[i], seatY[i] + row * 11, 142,
            row == 0 ? "Empty seat" : "", 0, row == 1 ? 0xFFD66B : row == 0 ? 0xFFFFFF : 0xAAD3BF);
    }

    for (int card = 0; card < 16; card++) {
      int width = card < 5 ? 30 : 25;
      // The first five cards are 30 wide at 36 spacing on y 128, and the rest are 25 wide at 30
      // spacing on y 185; card 2 lands at x 240 and card 15 at x 391.
      int x = card < 5 ? 168 + card * 36 : 91 + (card - 5) * 30, y = card < 5 ? 128 : 185;
      // Only the invisible base is added to the root; its face is at (0, 0) and its label 6 pixels
      // lower.
      Widget base = node(64300 + card, 0, width, 27);
      base.invisible = true;
      base.totalChildren(2);
      Widget face = node(64330 + card, 3, width, 27);
      face.filled = true;
      face.textColor = 0xF7F3E8;
      Widget label = node(64200 + card, 4, width, 20);
      label.textDrawingAreas = Widget.fonts[1];
      label.centerText = true;
      label.defaultText = "";
      label.secondaryText = "";
      label.textColor = 0x152334;
      label.textShadow = false;
      base.child(0, 64330 + card, 0, 0);
      base.child(1, 64200 + card, 0, 6);
      child(64300 + card, x, y);
    }

    String[] buttons = {"Buy in", "Fold", "Check", "Raise to", "All-in", "Leave", "Rules", "Close"};
    for (int i = 0; i < 8; i++) {
      // Buttons start at x 19, 60 apart, so the last one ends at 494; each label is centred at x +
      // 27 with width 55, which puts it at x.
      int x = 19 + i * 60;
      Widget button = node(64010 + i, 3, 55, 22);
      button.filled = true;
      button.textColor = i == 7 ? 0x713B37 : 0x286C59;
      button.atActionType = 1;
      button.tooltip = "Card table action";
      child(64010 + i, x, 300);
      text(64080 + i, x + 27, 305, 55, buttons[i], 0, 0xFFFFFF);
    }

    root.totalChildren(children.size());
    for (int index = 0; index < children.size(); index++) {
      int[] data = children.get(index);
      root.child(index, data[0], data[1], data[2]);
    }
    // Clearing the list means a later install starts from a fresh list.
    children = null;
  }
}
