/*
 * Escapes chat text, wraps a long message into several history rows, and changes how the
 * continuation rows are drawn. afterInsert splits the newest entry of the client's chatMessages
 * array into rows and marks every row after the first in CONT. displayName reads that mark and
 * sets static continuing and skip state, which the following draw calls use up. So displayName has
 * to run before that message's draws, and reset clears whatever state is left over.
 */
package com.bribevex;

import com.bribevex.graphics.RSFont;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.model.ChatCrown;
import com.bribevex.model.ChatMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Chat text escaping, line wrapping and history layout. */
public final class ChatWrap337 {
    /**
     * Weak keys let marks disappear once their rows are no longer referenced; true marks a
     * continuation row.
     */
    private static final Map<ChatMessage, Boolean> CONT = new WeakHashMap<>();
    private static Field history, rights; private static boolean continuing; private static int skip;

    /**
     * Null is returned as is. "a<b@c" becomes "a<lt>b@<u=-1>c", so tags and @-codes in the text
     * are shown literally.
     */
    public static String literal(String s) {
        if (s == null) return s;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') out.append("<lt>");
            else if (c == '>') out.append("<gt>");
            else if (c == '@') out.append("@<u=-1>");
            else out.append(c);
        }
        return out.toString();
    }

    public static String expandPlayerText(String s) {
        if (s == null || s.indexOf(1) < 0) return s;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length();) {
            if (s.charAt(i) == 1) {
                int end = s.indexOf((char) 2, i + 1); if (end < 0) end = s.length();
                out.append(literal(s.substring(i + 1, end))); i = Math.min(s.length(), end + 1);
            } else out.append(s.charAt(i++));
        }
        return out.toString();
    }

    public static String sanitize(String s, int type) {
        // Types 1, 2, 3, 6 and 7 are escaped fully, types 0, 16 and 21 only inside their markers,
        // and any other type is returned unchanged.
        if (type == 1 || type == 2 || type == 3 || type == 6 || type == 7) return literal(s);
        if (type == 0 || type == 16 || type == 21) return expandPlayerText(s);
        return s;
    }

    public static String retainInput(String source, String label, String separator) { return source; }

    public static String displayName(ChatMessage message) {
        // Continuation state applies only to types 1, 2, 3, 6 and 7. skip is the number of
        // name-label draw calls to drop: 1 for types 1, 2 and 6, and 2 for types 3 and 7.
        int type = message.getType(); continuing = Boolean.TRUE.equals(CONT.get(message)) && (type == 1 || type == 2 || type == 3 || type == 6 || type == 7);
        skip = continuing ? (type == 1 || type == 2 || type == 6 ? 1 : (type == 3 || type == 7 ? 2 : 0)) : 0;
        return message.getName();
    }

    public static void draw(RSFont f, String s, int x, int y, int color, int shadow) {
        if (skip > 0) { skip--; return; } // continuation rows skip the name labels
        // The first draw after the skipped ones is placed at x = 19, once only.
        if (continuing) { x = 19; continuing = false; }
        f.drawBasicString(s, x, y, color, shadow);
    }
    public static void reset() { continuing = false; skip = 0; }

    /**
     * Measures the text after handleOldSyntax, one tag or one character at a time. A clan tag adds
     * 11 only when its number parses and its sprite is cached, otherwise 0. Any other complete tag
     * is measured by the font. A '<' with no closing '>' counts as a single character.
     */
    public static int width(RSFont font, String value) {
        String stripped = RSFont.handleOldSyntax(value); int width = 0;
        for (int i = 0; i < stripped.length();) {
            String part; int end = stripped.charAt(i) == '<' ? stripped.indexOf('>', i) : -1;
            if (end >= 0) { part = stripped.substring(i, end + 1); i = end + 1; if (part.startsWith("<clan=")) { try { if (Client.spriteCache.lookup(Integer.parseInt(part.substring(6, part.length() - 1))) != null) width += 11; } catch (Exception ignored) {} continue; } }
            else part = stripped.substring(i, ++i);
            width += font.getTextWidth(part);
        }
        return width;
    }

    /**
     * Lets the first row take up to maximum and every later row up to continuation. Each row grows
     * one tag or character at a time until it would pass the limit, but always takes at least one
     * unit, so the loop always advances. Open effect tags are repeated at the start of the next
     * row, leading spaces are dropped, and empty input gives one empty row.
     */
    public static List<String> lines(RSFont font, String value, int maximum, int continuation) {
        String text = RSFont.handleOldSyntax(value); List<String> out = new ArrayList<>(); String effects = "";
        for (int start = 0; start < text.length();) {
            int limit = out.isEmpty() ? maximum : continuation, end = start, lastSpace = -1;
            while (end < text.length()) {
                int next = text.charAt(end) == '<' ? text.indexOf('>', end) + 1 : end + 1; if (next <= end) next = end + 1;
                if (width(font, text.substring(start, next)) > limit && end > start) break;
                if (text.charAt(end) == ' ') lastSpace = end; end = next;
            }
            // When text remains, the row is cut back to its last space after the start. For
            // example, if "hello wo" fits, the row becomes "hello" and the next row starts at
            // "world".
            if (end < text.length() && lastSpace > start) end = lastSpace; String row = text.substring(start, end);
            out.add(effects + row); effects = effects(effects + row); start = end;
            while (start < text.length() && text.charAt(start) == ' ') start++;
        }
        if (out.isEmpty()) out.add("");
        return out;
    }

    /**
     * Keeps the last open tag of each kind among col, shad, u, str and trans, and drops a kind
     * when its closing tag appears. Kinds keep the order in which they first appeared, so
     * "<col=ff0000>hi<u=0>" gives "<col=ff0000><u=0>".
     */
    private static String effects(String value) {
        LinkedHashMap<String, String> active = new LinkedHashMap<>();
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) != '<') continue; int end = value.indexOf('>', i); if (end < 0) break;
            String tag = value.substring(i + 1, end), key = tag; int equals = tag.indexOf('=');
            if (equals >= 0) key = tag.substring(0, equals); if (key.startsWith("/")) active.remove(key.substring(1));
            else if (key.equals("col") || key.equals("shad") || key.equals("u") || key.equals("str") || key.equals("trans")) active.put(key, "<" + tag + ">");
            i = end;
        }
        StringBuilder out = new StringBuilder(); for (String effect : active.values()) out.append(effect); return out.toString();
    }

    /** Splits the newest chat message into wrapped history rows. */
    public static void afterInsert(Client c) {
        try {
            if (c.newRegularFont == null) return;
            // The reflective fields are looked up on the first call and reused after that.
            if (history == null) {
                history = Client.class.getDeclaredField("chatMessages"); history.setAccessible(true);
                rights = ChatMessage.class.getDeclaredField("rights"); rights.setAccessible(true);
            }
            ChatMessage[] messages = (ChatMessage[]) history.get(c); ChatMessage newest = messages[0];
            if (newest == null) return;
            int type = newest.getType();
            if (type != 0 && type != 1 && type != 2 && type != 3 && type != 6 && type != 7 && type != 16 && type != 21) return;
            // right is the width left on the first row after the crowns and the name prefix, and
            // frame is the width for later rows. For type 1 with no crowns and a name 50 wide,
            // right is 428 and frame is 476. The first row never gets less than 40.
            int right = 480, frame = 480, head = 0;
            for (ChatCrown crown : newest.getCrowns()) { Sprite s = Client.spriteCache.lookup(crown.getSpriteId()); if (s != null) head += s.myWidth + 2; }
            if (type == 1 || type == 2) { right = 478 - head - c.regularText.getTextWidth(newest.getName()); frame = 476; }
            if (type == 3 || type == 7) { right = 478 - head - c.regularText.getTextWidth("From " + newest.getName()); frame = 476; }
            if (type == 6) { right = 481 - c.regularText.getTextWidth("To :" + newest.getName()); frame = 476; }
            int first = Math.max(40, right); List<String> rows = lines(c.newRegularFont, newest.getMessage(), first, frame);
            // The row count is capped at the history length, and a message that fits on one row is
            // left as it was.
            int used = Math.min(rows.size(), messages.length); if (used < 2) return;
            // Older messages shift down by used - 1 places, and the last ones fall off the end of
            // the array.
            System.arraycopy(messages, 1, messages, used, messages.length - used);
            for (int i = 0; i < used; i++) {
                // Rows are stored in reverse, so the first row sits at index used - 1 and the last
                // at index 0. Only the first row carries the crowns, and every row copies the
                // sender's rights.
                ChatMessage row = new ChatMessage(rows.get(i), newest.getName(), type, rights.getInt(newest), i == 0 ? newest.getCrowns() : Collections.emptyList());
                CONT.put(row, i != 0); messages[used - 1 - i] = row;
            }
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Chat history layout", e); }
    }
}
