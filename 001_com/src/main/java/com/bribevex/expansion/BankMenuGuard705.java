/*
 * Strips bank-related state from a Client through reflection whenever interface 5292 is not the
 * open interface. The static Field handles into Client and GameApplet are resolved once when the
 * class loads, so a missing field stops the class from loading. sanitize clears drag, hover and
 * target state that points at bank widgets. It then compacts the parallel menu arrays to drop bank
 * item entries, and closes the menu and clears input when it removed a bank drag or bank entries
 * from an open menu. allowAction and allowWidget are per-entry and per-widget checks built on the
 * same bankWidget test.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.GameApplet;
import com.bribevex.Input437;
import com.bribevex.graphics.widget.Widget;

import java.lang.reflect.Field;

/** Keeps bank right-click menu entries and drag state out of the client while the bank is closed. */
public final class BankMenuGuard705 {
    /**
     * Looks up a field declared on Client and makes it accessible; wrapping the failure in
     * ExceptionInInitializerError makes a missing field fail static initialisation instead of
     * returning null.
     */
    private static Field field(String name) {
        try {
            Field field = Client.class
                    .getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    /**
     * getDeclaredField searches only the class it is called on, so fields declared on GameApplet
     * need this separate lookup there.
     */
    private static Field inherited(String name) {
        try {
            Field field = GameApplet.class
                    .getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    private static final Field CLICK_HELD =
            inherited("clickMode2");
    private static final Field ACTIVE =
            field("activeInterfaceType");
    private static final Field DRAG =
            field("anInt1084");
    private static final Field DRAG_SLOT =
            field("anInt1085");
    private static final Field DELAY =
            field("dragItemDelay");
    private static final Field MOVED =
            field("aBoolean1242");
    private static final Field HOVER_SLOT =
            field("mouseInvInterfaceIndex");
    private static final Field HOVER_CONTAINER =
            field("lastActiveInvInterface");
    private static final Field ROWS =
            field("menuActionRow");
    private static final Field TEXT =
            field("menuActionText");
    private static final Field TYPES =
            field("menuActionTypes");
    private static final Field TARGETS =
            field("selectedMenuActions");
    private static final Field FIRST =
            field("firstMenuAction");
    private static final Field SECOND =
            field("secondMenuAction");
    private static final Field MENU_OPEN =
            field("menuOpen");
    private static final Field AT_INTERFACE =
            field("atInventoryInterface");
    private static final Field AT_TYPE =
            field("atInventoryInterfaceType");
    /**
     * Ids 5064, 5385, 5383 and 5292, plus the range 50300 to 50310 inclusive, count as bank
     * widgets; for example 50310 matches and 50311 does not.
     */
    private static boolean bankWidget(int id) {
        return id == 5064
                || id >= 50300 && id < 50311
                || id == 5385
                || id == 5383
                || id == 5292;
    }
    /**
     * Values of 2000 and above are reduced by 2000 before the switch, so 2074 and 74 both match.
     */
    private static boolean itemAction(int component) {
        int id = component >= 2000
                ? component - 2000
                : component;
        switch (id) {
            case 74:
            case 539:
            case 454:
            case 78:
            case 867:
            case 431:
            case 447:
            case 1125:
            case 632:
            case 493:
            case 847:
            case 543:
            case 870:
            case 53:
                return true;
            default:
                return false;
        }
    }
    /**
     * The text argument is not consulted; only the widget id and the action type decide.
     */
    private static boolean bankEntry(int action,
            int component, String text) {
        return bankWidget(component) && itemAction(action);
    }
    /**
     * The bank counts as open only when openInterfaceId is exactly 5292; while it is open, every
     * guard here leaves client state alone.
     */
    private static boolean bankOpen() {
        return Client.openInterfaceId == 5292;
    }
    /**
     * Clears one row across the five parallel menu arrays so that no stale entry remains past the
     * new row count.
     */
    private static void resetRow(String[] text, int[] type,
            int[] item, int[] targetA, int[] targetB,
            int index) {
        text[index] = null;
        targetB[index] = 0;
        targetA[index] = 0;
        item[index] = 0;
        type[index] = 0;
    }
    /**
     * Returns without changes for a null client or while the bank is open.
     */
    public static void sanitize(Client client) {
        if (client == null || bankOpen())
            return;
        try {
            // A drag counts as a bank drag only when ACTIVE is non-zero and DRAG holds a bank
            // widget id.
            boolean bankDrag =
                    ACTIVE.getInt(client) != 0
                    && bankWidget(DRAG.getInt(client));
            if (bankDrag) {
                // Ids and slots are reset to -1 and the counter and flag to zero, so no drag is
                // pending afterwards.
                ACTIVE.setInt(client, 0);
                DRAG.setInt(client, -1);
                DRAG_SLOT.setInt(client, -1);
                DELAY.setInt(client, 0);
                MOVED.setBoolean(client, false);
            }
            if (bankWidget(
                    HOVER_CONTAINER.getInt(client))) {
                HOVER_CONTAINER.setInt(client, -1);
                HOVER_SLOT.setInt(client, -1);
            }
            if (bankWidget(AT_INTERFACE.getInt(client))) {
                AT_INTERFACE.setInt(client, -1);
                AT_TYPE.setInt(client, 0);
            }
            // The five arrays are parallel: row i of the menu is text[i], type[i], item[i],
            // targetA[i] and targetB[i], with ROWS giving how many rows are live.
            String[] text =
                    (String[]) TEXT.get(client);
            int[] type = (int[]) TYPES.get(client);
            int[] item =
                    (int[]) TARGETS.get(client);
            int[] targetA =
                    (int[]) FIRST.get(client);
            int[] targetB =
                    (int[]) SECOND.get(client);
            int rows = ROWS.getInt(client);
            int output = 0;
            boolean bank = false;
            // Compaction runs only when every array is present and the row count fits all of them;
            // otherwise the menu is left as it is and bank stays false.
            if (text != null && type != null
                    && item != null
                    && targetA != null
                    && targetB != null && rows >= 0
                    && rows <= text.length
                    && rows <= type.length
                    && rows <= item.length
                    && rows <= targetA.length
                    && rows <= targetB.length) {
                // Stable in-place compaction in which output trails i and kept rows are copied
                // down. For example, with 3 rows where row 1 is a bank entry, row 0 stays, row 2
                // moves to 1 and output ends at 2.
                for (int i = 0; i < rows; i++) {
                    if (bankEntry(type[i], targetB[i],
                            text[i])) {
                        bank = true;
                        continue;
                    }
                    if (output != i) {
                        text[output] = text[i];
                        type[output] = type[i];
                        item[output] = item[i];
                        targetA[output] = targetA[i];
                        targetB[output] = targetB[i];
                    }
                    output++;
                }
                if (bank) {
                    // Clears the rows freed by compaction.
                    for (int i = output; i < rows; i++)
                        resetRow(text, type, item,
                                targetA, targetB, i);
                    // When every row was a bank entry, a single "Cancel" row of type 1107 is
                    // written to row 0 so the menu never ends up with zero rows.
                    if (output == 0
                            && text.length > 0) {
                        text[0] = "Cancel";
                        type[0] = 1107;
                        item[0] = 0;
                        targetA[0] = 0;
                        targetB[0] = 0;
                        output = 1;
                    }
                    ROWS.setInt(client, output);
                }
            }
            // The menu is force-closed only if bank entries were actually removed while it was
            // open.
            boolean open = bank
                    && MENU_OPEN.getBoolean(client);
            // Closing the menu and clearing input and both click fields drops any press that began
            // on the removed entries or drag.
            if (bankDrag || open) {
                MENU_OPEN.setBoolean(client, false);
                Input437.clear(client);
                CLICK_HELD.setInt(client, 0);
                client.clickMode3 = 0;
            }
        } catch (IllegalAccessException e) {
            // Reflection failures are rethrown unchecked, so callers need no checked-exception
            // handling.
            throw new IllegalStateException(
                    "Bank menu lifecycle guard", e);
        }
    }
    /**
     * Returns true to let the menu action at index run and false to block it.
     */
    public static boolean allowAction(Client client,
            int index) {
        if (bankOpen() || index < 0)
            return true;
        try {
            int rows = ROWS.getInt(client);
            int[] type = (int[]) TYPES.get(client);
            int[] targetB =
                    (int[]) SECOND.get(client);
            String[] text =
                    (String[]) TEXT.get(client);
            // An index past the row count or past any array length is allowed through rather than
            // throwing.
            if (index >= rows || type == null
                    || targetB == null || text == null
                    || index >= type.length
                    || index >= targetB.length
                    || index >= text.length)
                return true;
            if (!bankEntry(type[index], targetB[index],
                    text[index]))
                return true;
            // A blocked bank entry also triggers a full sanitize, so the rest of the menu and any
            // drag are cleaned up in the same call.
            sanitize(client);
            return false;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(
                    "Bank action guard", e);
        }
    }
    /**
     * Returns false only for a non-null child with a bank widget id while the bank is closed.
     */
    public static boolean allowWidget(Widget child) {
        return bankOpen()
                || child == null
                || !bankWidget(child.id);
    }
    private BankMenuGuard705() {}
}
