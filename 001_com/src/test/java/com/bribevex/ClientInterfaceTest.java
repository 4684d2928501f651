/*
 * Exercises the interface code of one shared Client, with interfaces loaded, three fonts, and a
 * PacketSender that records button, item-option and swap packets as strings in sent instead of
 * sending them. Tests open an interface by setting Client.openInterfaceId, build menu rows at a
 * screen point, then fire a row or step the input cycle, and compare the recorded packets. The
 * client and widgets are shared by every test, so state a test changes is put back in finally
 * blocks. clear runs before and after each test so no test sees another's packets, menu rows or
 * open interface.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevex.graphics.GameFont;
import com.bribevex.graphics.widget.AccountWidget;
import com.bribevex.graphics.widget.Widget;
import com.bribevex.io.Buffer;
import com.bribevex.io.PacketSender;
import com.bribevex.net.PacketDecoder;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The interface section of Client: menu rows, clicks, conditions and tabs. Needs a display: HEADLESS=false. */
class ClientInterfaceTest {
    /**
     * One Client for the whole class, created once in start.
     */
    static Client client;
    /**
     * Each entry names the packet and its arguments in call order, such as "swap 3214 0 1".
     */
    static final List<String> sent = new ArrayList<>();

    @BeforeAll
    static void start() {
        client = new Client();
        client.smallText = new GameFont("p11_full");
        client.regularText = new GameFont("p12_full");
        client.boldText = new GameFont("b12_full");
        client.packetSender = new PacketSender() {
            @Override public void sendButtonClick(int button) { sent.add("button " + button); }
            @Override public void sendItemOption(int option, int slot, int id, int item) { sent.add("item " + option + " " + slot + " " + id + " " + item); }
            @Override public void sendSwapItems(int id, int from, int to) { sent.add("swap " + id + " " + from + " " + to); }
        };
        client.loadInterfaces();
    }

    @BeforeEach
    @AfterEach
    void clear() {
        sent.clear();
        client.menuActionRow = 0;
        Client.openInterfaceId = -1;
    }

    /**
     * The first menu row whose action type and widget id both match, or -1 when none does;
     * indexing with -1 would then throw.
     */
    private int row(int type, int widget) {
        for (int i = 0; i < client.menuActionRow; i++)
            if (client.menuActionTypes[i] == type && client.secondMenuAction[i] == widget) return i;
        return -1;
    }

    @Test
    void buttonsGoToTheServerThroughTheClickHooks() {
        Client.openInterfaceId = 57500;
        // A point 5 px inside offset (416, 294) of the game view, where the row for widget 57523
        // is expected.
        client.buildInterfaceMenu(Client.gameViewX + 416 + 5, Client.gameViewY + 294 + 5);
        int refresh = row(Widget.BUTTON, 57523);
        assertEquals("Refresh drops", client.menuActionText[refresh]);
        assertTrue(client.interfaceAction(refresh));
        // After both buttonClick calls, exactly one more packet, 52003, follows 57523, and child 6
        // of the account container is the achievements panel.
        client.buttonClick(50290);
        client.buttonClick(AccountWidget.GEM_ACHIEVEMENTS);
        assertEquals(List.of("button 57523", "button 52003"), sent);
        assertEquals(AccountWidget.PANEL_ACHIEVEMENTS, Widget.get(AccountWidget.CONTAINER).children[6]);
    }

    @Test
    void crystalChestButtonsSendTheirIds() {
        Client.openInterfaceId = com.bribevex.graphics.widget.CrystalChestInterfacePatch.ROOT;
        client.buildInterfaceMenu(Client.gameViewX + 196 + 5, Client.gameViewY + 221 + 5);
        int open = row(Widget.BUTTON, com.bribevex.graphics.widget.CrystalChestInterfacePatch.ROOT + 30);
        assertEquals("OPEN KEY", client.menuActionText[open]);
        // Choosing the row sends the button id ROOT+30, recorded as 55830.
        assertTrue(client.interfaceAction(open));
        assertEquals(List.of("button 55830"), sent);
    }

    @Test
    void itemRowsPutTheFirstOptionOnTopAndTheBankOffersTheLootingBag() {
        Client.openInterfaceId = 5292;
        Widget side = Widget.get(5064);
        // Item ids in widgets are stored plus one; the packet carries the plain id, here 11941.
        side.inventoryItemId[0] = 11941 + 1;
        side.inventoryAmounts[0] = 1;
        client.buildInterfaceMenu(Client.tabAreaX + 28 + 16 + 5, Client.tabAreaY + 37 + 4 + 5);
        // The last row is the top of the menu, so the first option sits there with
        // WIDGET_ACTIONS[0], and the "Bank bag" row comes right below it.
        int top = client.menuActionRow - 1;
        assertTrue(client.menuActionText[top].startsWith("View loot"));
        assertEquals(Widget.WIDGET_ACTIONS[0], client.menuActionTypes[top]);
        assertTrue(client.menuActionText[top - 1].startsWith("Bank bag"));
        client.interfaceAction(top);
        // Option 1, slot 0, widget 5064, item 11941.
        assertEquals(List.of("item 1 0 5064 11941"), sent);
    }

    @Test
    void aWithdrawRowChosenAfterTheServerClosedTheBankSendsNothing() {
        Client.openInterfaceId = 5292;
        Widget grid = Widget.get(com.bribevex.graphics.widget.Bank.GRID);
        grid.inventoryItemId[0] = 995 + 1;
        grid.inventoryAmounts[0] = 1;
        try {
            client.buildInterfaceMenu(Client.gameViewX + 20 + 5, Client.gameViewY + 40 + 5);
            int withdraw = row(Widget.WIDGET_ACTIONS[0], grid.id);
            assertTrue(withdraw > 0);
            // The interface closes between building the menu and choosing the row;
            // processMenuActions must then send nothing.
            Client.openInterfaceId = -1;
            client.processMenuActions(withdraw);
            assertEquals(List.of(), sent);
        } finally {
            grid.inventoryItemId[0] = grid.inventoryAmounts[0] = 0;
        }
    }

    /**
     * One frame: menu input first, then the interface cycle.
     */
    private static void step() {
        client.processMenuInput();
        client.processInterfaceCycle();
    }

    @Test
    void bankItemsDragIntoPlaceAndClosingTheBankCancelsADragWithNothingSent() {
        Client.openInterfaceId = 5292;
        Widget grid = Widget.get(com.bribevex.graphics.widget.Bank.GRID);
        grid.inventoryItemId[0] = 995 + 1;
        grid.inventoryItemId[1] = 4151 + 1;
        grid.inventoryAmounts[0] = grid.inventoryAmounts[1] = 1;
        int x = Client.gameViewX + 20 + 5, y = Client.gameViewY + 40 + 5;
        try {
            // The same drag runs twice. The first pass completes and swaps. The second closes the
            // bank mid-drag and then releases, so only one swap is expected.
            for (boolean close : new boolean[] {false, true}) {
                // clickMode3 records the press at saveClickX/Y, and clickMode2 keeps the button
                // held until it is set to 0.
                client.clickMode3 = client.clickMode2 = 1;
                client.saveClickX = client.mouseX = x;
                client.saveClickY = client.mouseY = y;
                step();
                client.clickMode3 = 0;
                // The mouse moves 46 px right and is held there for six frames before release.
                client.mouseX = x + 46;
                for (int i = 0; i < 6; i++) step();
                if (close) {
                    Client.openInterfaceId = -1;
                    step();
                    // Closing the bank mid-drag resets activeInterfaceType to 0, and the release
                    // afterwards sends nothing.
                    assertEquals(0, client.activeInterfaceType);
                }
                client.clickMode2 = 0;
                step();
            }
            // Only the first pass's swap of slots 0 and 1 in widget 50300. Slot 0 now holds the
            // second item, and the cancelled pass left it there.
            assertEquals(List.of("swap 50300 0 1"), sent);
            assertEquals(4151 + 1, grid.inventoryItemId[0]);
        } finally {
            grid.inventoryItemId[0] = grid.inventoryItemId[1] = grid.inventoryAmounts[0] = grid.inventoryAmounts[1] = 0;
        }
    }

    @Test
    void arenaEditorTextFromTheServerGivesInventoryItemsTheEditorRows() {
        client.tabId = 3;
        Widget inventory = Widget.get(3214);
        inventory.inventoryItemId[0] = 4151 + 1;
        inventory.inventoryAmounts[0] = 1;
        try {
            // This text on widget 58521 switches the arena editor on. An inventory item then gets
            // "Remove stack" as the third row from the top.
            com.bribevex.net.PacketDecoder.widgetText(client, "arena-editor:on", 58521);
            client.buildInterfaceMenu(Client.tabAreaX + 28 + 16 + 5, Client.tabAreaY + 37 + 4 + 5);
            assertTrue(client.menuActionText[client.menuActionRow - 3].startsWith("Remove stack"));
        } finally {
            // Turns the editor back off so other tests get the normal inventory rows.
            com.bribevex.graphics.widget.Arena417.reset();
            inventory.inventoryItemId[0] = inventory.inventoryAmounts[0] = 0;
        }
        assertEquals(3214, Widget.get(3214).id);
    }

    @Test
    void rouletteSpinTextStartsTheWheelInsteadOfShowingAsText() {
        // The spin text sets Roulette401.spinId to 7 and does not become the widget's text.
        com.bribevex.net.PacketDecoder.widgetText(client, "roul:spin:7:17:0", 64409);
        assertEquals(7, Roulette401.spinId);
        assertFalse(String.valueOf(Widget.get(64409) == null ? null : Widget.get(64409).defaultText).startsWith("roul:"));
    }

    @Test
    void conditionsCountRunesWithThePouchAndReadLevelsAndSettings() {
        // Two rules of compare type 3 with thresholds 6 and 80. The first passes with 7 of the
        // item stored as 557 in widget 3214, and fails with 2.
        Widget spell = new Widget();
        spell.valueCompareType = new int[] {3, 3};
        spell.requiredValues = new int[] {6, 80};
        spell.valueIndexArray = new int[][] {{4, 3214, 556, 0}, {1, 6, 0}};
        Widget inventory = Widget.get(3214);
        inventory.inventoryItemId[0] = 557;
        inventory.inventoryAmounts[0] = 7;
        client.currentLevels[6] = 81;
        assertTrue(Widget.isActive(spell, client));
        inventory.inventoryAmounts[0] = 2;
        assertFalse(Widget.isActive(spell, client));
        // With the item stored as 12791+1 present and settings 1700=556 and 1701=5, the first rule
        // passes again with the same 2 in the inventory.
        inventory.inventoryItemId[1] = 12791 + 1;
        client.settings[1700] = 556;
        client.settings[1701] = 5;
        assertTrue(Widget.isActive(spell, client));
        // Setting 1500=1 activates widget 47010 but not 47011.
        client.settings[1500] = 1;
        assertTrue(Widget.isActive(Widget.get(47010), client));
        assertFalse(Widget.isActive(Widget.get(47011), client));
    }

    /** Config packets (byte and int forms) and the skill packet reach the curse and spell-row conditions; an id past the settings is dropped. */
    @Test
    void configAndSkillPacketsLightTheCursesAndTheSpellRow() {
        Widget spell = new Widget();
        spell.valueCompareType = new int[] {3, 3};
        spell.requiredValues = new int[] {6, 98};
        spell.valueIndexArray = new int[][] {{4, 3214, 556, 0}, {1, 6, 0}};
        Widget inventory = Widget.get(3214);
        inventory.inventoryItemId[0] = 0;
        inventory.inventoryItemId[1] = 12791 + 1;
        try {
            // config writes a short id followed by a byte for CONFIG or an int for CONFIG_LARGE,
            // then hands it to PacketDecoder.handle.
            config(PacketDecoder.CONFIG, 1500, 1);
            assertTrue(Widget.isActive(Widget.get(47010), client));
            config(PacketDecoder.CONFIG, 1500, 0);
            assertFalse(Widget.isActive(Widget.get(47010), client));
            config(PacketDecoder.CONFIG_LARGE, 1700, 556);
            config(PacketDecoder.CONFIG_LARGE, 1701, 500);
            // An id beyond the settings array is dropped without an exception, and setting 1701
            // keeps 500.
            config(PacketDecoder.CONFIG_LARGE, 65535, -1);
            // Slot 0 is empty and the pouch setting holds 500, so the first rule's value is 500.
            assertEquals(500, Widget.evaluate(spell, 0, client));
            client.currentLevels[6] = 1;
            assertFalse(Widget.isActive(spell, client));
            Buffer skill = new Buffer(new byte[6]);
            // Skill packet: a byte for skill 6, a byte for level 99, then an int. Afterwards the
            // maximum level is 99 and the level rule passes again.
            skill.writeByte(6);
            skill.writeByte(99);
            skill.writeInt(13_034_431);
            PacketDecoder.handle(client, PacketDecoder.SKILL, new Buffer(skill.payload));
            assertTrue(Widget.isActive(spell, client));
            assertEquals(99, client.maximumLevels[6]);
        } finally {
            inventory.inventoryItemId[1] = 0;
            client.settings[1700] = client.settings[1701] = 0;
        }
    }

    private static void config(int opcode, int id, int value) {
        // 6 bytes: 2 for the id and up to 4 for the value. A new Buffer on the payload reads it
        // from the start.
        Buffer b = new Buffer(new byte[6]);
        b.writeShort(id);
        if (opcode == PacketDecoder.CONFIG) b.writeByte(value);
        else b.writeInt(value);
        PacketDecoder.handle(client, opcode, new Buffer(b.payload));
    }

    @Test
    void wheelScrollsTheShopStockUnderTheMouseAndZoomsElsewhere() {
        Client.openInterfaceId = 3824;
        Client.loggedIn = true;
        int zoom = Client.cameraZoom;
        try {
            client.mouseX = Client.gameViewX + 120;
            client.mouseY = Client.gameViewY + 140;
            // A unit scroll of 3 with one notch of rotation. Over the shop stock it moves widget
            // 29995 by 30 and leaves the zoom alone.
            client.mouseWheelMoved(new java.awt.event.MouseWheelEvent(client, 0, 0, 0, 0, 0, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
            assertEquals(30, Widget.get(29995).scrollPosition);
            assertEquals(zoom, Client.cameraZoom);
            Client.openInterfaceId = -1;
            client.mouseWheelMoved(new java.awt.event.MouseWheelEvent(client, 0, 0, 0, 0, 0, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
            // With no interface open, the same notch adds 25 to the zoom, capped at 1100.
            assertEquals(Math.min(1100, zoom + 25), Client.cameraZoom);
        } finally {
            Client.loggedIn = false;
            Client.cameraZoom = zoom;
            Widget.get(29995).scrollPosition = 0;
        }
    }

    @Test
    void sideTabsSwitchOnlyToPanelsThatExist() {
        client.tabId = 3;
        client.clickMode3 = 1;
        // A click inside the fifth of seven tab slots selects tab 4; a click in the first slot
        // leaves it on 4.
        client.saveClickX = Client.tabAreaX + 4 * Client.tabAreaWidth / 7 + 10;
        client.saveClickY = Client.tabAreaY + 10;
        client.processInterfaceCycle();
        assertEquals(4, client.tabId);
        client.saveClickX = Client.tabAreaX + 10;
        client.processInterfaceCycle();
        assertEquals(4, client.tabId);
        client.clickMode3 = 0;
    }

    @Test
    void draggingAnInventoryItemOntoAnotherSlotSwapsThem() {
        client.tabId = 3;
        Widget inventory = Widget.get(3214);
        // Ids are stored plus one, as elsewhere in this class.
        inventory.inventoryItemId[0] = 4152;
        inventory.inventoryItemId[1] = 996;
        int x = Client.tabAreaX + 28 + 16 + 10, y = Client.tabAreaY + 37 + 4 + 10;
        client.clickMode3 = client.clickMode2 = 1;
        client.saveClickX = x;
        client.saveClickY = y;
        client.processInterfaceCycle();
        client.clickMode3 = 0;
        // 42 px right, into slot 1, held for six frames and then released; the swap updates the
        // inventory and sends "swap 3214 0 1".
        client.mouseX = x + 42;
        client.mouseY = y;
        for (int i = 0; i < 6; i++) client.processInterfaceCycle();
        client.clickMode2 = 0;
        client.processInterfaceCycle();
        assertEquals(996, inventory.inventoryItemId[0]);
        assertEquals(4152, inventory.inventoryItemId[1]);
        assertEquals(List.of("swap 3214 0 1"), sent);
    }
}
