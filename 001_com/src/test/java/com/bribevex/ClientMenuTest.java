/*
 * Checks the client's right-click menus. Tests fill npcs, players, widgets or a rendered scene,
 * set the mouse and Model's static hover list, and call processRightClick or InputMenu.refresh.
 * They then compare menuActionText and menuActionTypes up to menuActionRow. Choosing a row with
 * processMenuActions is checked through Sent, which logs each packet as a string instead of
 * passing it on. Much of the state is static (Model hover arrays, openInterfaceId,
 * tabInterfaceIDs, FpsOptions, ShopSellAll409), so several tests put it back themselves. Other
 * tests cover chat commands, tab key bindings, the spawn tab and which items carry charges.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.Npc;
import com.bribevex.entity.model.Model;
import com.bribevex.graphics.widget.Widget;
import com.bribevex.io.PacketSender;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Needs a display (Applet): HEADLESS=false. */
class ClientMenuTest {
    /**
     * openInterfaceId is static and the shop test sets it to 3824, so it is cleared before every
     * test.
     */
    @BeforeEach
    void noScreenOpen() {
        Client.openInterfaceId = -1;
    }

    /** Records the packets the menu sends. */
    static final class Sent extends PacketSender {
        /**
         * One string per call, in call order; tests compare the whole list.
         */
        final List<String> packets = new ArrayList<>();

        @Override
        public void sendCommand(String command) {
            packets.add("command " + command);
        }

        @Override
        public void sendNpcOption(int option, int npcIndex) {
            packets.add("npc " + option + " " + npcIndex);
        }

        @Override
        public void sendItemOption(int option, int slot, int interfaceId, int item) {
            packets.add("item " + option + " " + slot + " " + interfaceId + " " + item);
        }

        @Override
        public void sendExamineObject(int objectId) {
            packets.add("examine object " + objectId);
        }

        @Override
        public void sendObjectOption(int option, int objectId, int x, int y) {
            packets.add("object " + option + " " + objectId + " " + x + " " + y);
        }

        @Override
        public void sendWalk(int x, int y, boolean run) {
            // The run flag is left out, so walk packets compare by coordinates only.
            packets.add("walk " + x + " " + y);
        }
    }

    /**
     * Arrays.copyOf pads the given actions with nulls to five slots, so unused option slots are
     * null.
     */
    private static Npc npc(int id, String name, String... actions) {
        NpcDefinition def = new NpcDefinition();
        def.id = id;
        def.name = name;
        def.actions = Arrays.copyOf(actions, 5);
        Npc npc = new Npc();
        npc.desc = def;
        return npc;
    }

    /**
     * Only the first menuActionRow entries belong to the current menu, so the array is cut to that
     * count.
     */
    private static String[] rows(Client c) {
        return Arrays.copyOf(c.menuActionText, c.menuActionRow);
    }

    private static int[] types(Client c) {
        return Arrays.copyOf(c.menuActionTypes, c.menuActionRow);
    }

    @Test
    void rightClickOnNpcsKeepsTheDummysOneRowAndPutsPetRowsUnderWalkHere() {
        Client c = new Client();
        c.npcs[5] = npc(2668, "Combat dummy", "Attack", "Talk-to", "Trade");
        c.npcs[6] = npc(318, "Pet", "Pick-up", "Talk-to");
        Model.pickedCount = 0;
        Model.hoveredCount = 2;
        // Hover uid as built here: the entity index sits at bit 32 and up, the kind value 2 (used
        // with npcs, 1 with players below) in bits 28 to 31, and two 14-bit tile coordinates below
        // that. So these are npc 5 on 20,30 and npc 6 on 21,31.
        Model.hoveredUids[0] = (5L << 32) | (2L << 28) | (20 << 14) | 30;
        Model.hoveredUids[1] = (6L << 32) | (2L << 28) | (21 << 14) | 31;
        c.mouseX = 100;
        c.mouseY = 120;
        c.processRightClick();
        // Reset at once because hoveredCount is static and would feed the next right click.
        Model.hoveredCount = 0;
        assertTrue(c.menuOpen);
        // The dummy keeps only its Talk-to row, placed last and so the default, while the pet's
        // three rows come before Walk here; each type code matches the row at the same index.
        assertArrayEquals(new String[] {"Cancel", "Examine @yel@Pet", "Talk-to @yel@Pet", "Pick-up @yel@Pet", "Walk here",
                "Talk-to @yel@Combat dummy"}, rows(c));
        assertArrayEquals(new int[] {1107, 3025, 2412, 2020, 519, 412}, types(c));
        assertEquals(5, c.defaultRow());
        // A point 5 pixels in and 31 pixels below the open menu's corner resolves to row 5, the
        // default row.
        assertEquals(5, c.menuRowAt(c.menuOffsetX + 5, c.menuOffsetY + 31));
    }

    /** A right click lists object 62160 (above 32767) as the frame shown at the press had it; empty ground gives only Walk here. */
    @Test
    void rightClickOnAnObjectAbove32767ListsItsRowsFromTheShownFrame() {
        // Model, a 200x200 drawing area and the 3D rasterizer are set up so FpsScene.render can
        // draw the scene in this test.
        Model.init();
        com.bribevex.draw.Rasterizer2D.initDrawingArea(200, 200, new int[200 * 200]);
        com.bribevex.draw.Rasterizer3D.reposition(200, 200);
        com.bribevex.scene.SceneGraph scene = new com.bribevex.scene.SceneGraph();
        // addObject must report success, or the later rows for object 62160 could not appear.
        assertTrue(scene.addObject(62160, 0, 50, 50, 10, 0));
        Client c = new Client();
        Sent sent = new Sent();
        c.packetSender = sent;
        // The mobile option is saved here and put back in finally.
        boolean boost = FpsOptions.mobile;
        FpsOptions.mobile = false;
        // Picking is off and the hover list empty, so the rows can only come from the frame drawn
        // below.
        Model.pickingEnabled = false;
        Model.hoveredCount = 0;
        Client.loggedIn = true;
        try {
            // Straight down from 1000 units above the middle of tile 50,50; the next frame no longer has the object.
            FpsScene.render(scene, 50 * 128 + 64, 50 * 128 + 64, 0, -1000, 0, 512);
            // The right press lands 100 pixels into the game view, the centre of the 200x200 area
            // the camera looked down into.
            c.mousePressed(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    java.awt.event.InputEvent.BUTTON3_DOWN_MASK, Client.gameViewX + 100, Client.gameViewY + 100, 1, true,
                    java.awt.event.MouseEvent.BUTTON3));
            FpsScene.render(new com.bribevex.scene.SceneGraph(), 50 * 128 + 64, 50 * 128 + 64, 0, -1000, 0, 512);
            // The press recorded earlier is polled and the menu is built from it after the empty
            // frame has replaced the object.
            Input437.poll(c);
            com.dravatra.performance.InputMenu.refresh(c);
            List<String> rows = Arrays.asList(rows(c));
            assertTrue(rows.contains("Examine @cya@Empty plant pot"), rows.toString());
            // Examine is found by its text because its index depends on the rows ahead of it. The
            // last row, the default, then sends option 1 with the object's tile 50,50.
            c.processMenuActions(rows.indexOf("Examine @cya@Empty plant pot"));
            c.processMenuActions(c.menuActionRow - 1);
            assertEquals(List.of("examine object 62160", "object 1 62160 50 50"), sent.packets);
            c.menuOpen = false;
            // The saved click is moved to a spot where nothing was drawn, so refresh lists only
            // Cancel and Walk here.
            c.saveClickX = c.saveClickY = Client.gameViewX + 5;
            com.dravatra.performance.InputMenu.refresh(c);
            assertArrayEquals(new String[] {"Cancel", "Walk here"}, rows(c));
        } finally {
            FpsOptions.mobile = boost;
            Client.loggedIn = false;
            // Input437 state tied to this client is cleared along with the static flags.
            Input437.clear(c);
        }
    }

    @Test
    void aPlayerTheServerListsAsDiceHostGetsTheDiceRow() {
        Client c = new Client();
        // Server text "dicehosts:7" on widget 64410 lists player index 7 before that player
        // exists.
        com.bribevex.net.PacketDecoder.widgetText(c, "dicehosts:7", 64410);
        c.players[7] = new com.bribevex.entity.Player();
        c.players[7].name = "bob";
        Model.pickedCount = 0;
        Model.hoveredCount = 1;
        // Kind 1 with index 7 points the hover at players[7].
        Model.hoveredUids[0] = (7L << 32) | (1L << 28) | (20 << 14) | 30;
        c.mouseX = 100;
        c.mouseY = 120;
        c.processRightClick();
        Model.hoveredCount = 0;
        // The dice row comes last, which makes it the default.
        assertEquals("Ask to 55x2 dice @whi@bob", c.menuActionText[c.menuActionRow - 1]);
        assertEquals(PlayerDice403.ACTION, c.menuActionTypes[c.menuActionRow - 1]);
    }

    @Test
    void inventoryMenuOfAChargedWeaponHasWieldOnTopCheckChargesNextAndSpawnItemForStaff() {
        Client c = new Client();
        // The cache is grown to 70000 entries only when it is too short to hold ids 3213 and 3214.
        if (Widget.interfaceCache.length < 3215) Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache, 70000);
        // Tab widget 3213 holds one child, a 4 by 7 item grid 3214 with 28 slots, and only slot 0
        // is filled.
        Widget side = new Widget(), grid = new Widget();
        side.id = 3213;
        side.type = 0;
        side.width = 190;
        side.height = 261;
        side.totalChildren(1);
        side.child(0, 3214, 0, 0);
        grid.id = 3214;
        grid.type = 2;
        grid.width = 4;
        grid.height = 7;
        grid.inventoryItemId = new int[28];
        grid.inventoryAmounts = new int[28];
        // Grid slots store id + 1, so slot 0 holds item 27665, the id the Wield packet later
        // carries.
        grid.inventoryItemId[0] = 27665 + 1;
        grid.inventoryAmounts[0] = 1;
        grid.hasActions = true;
        Widget.interfaceCache[3213] = side;
        Widget.interfaceCache[3214] = grid;
        Client.tabInterfaceIDs[3] = 3213;
        c.tabId = 3;
        // tabAreaX + 28 and tabAreaY + 37 serve as slot 0's corner, and 5 more pixels land inside
        // the slot.
        c.mouseX = Client.tabAreaX + 28 + 5;
        c.mouseY = Client.tabAreaY + 37 + 5;
        c.processRightClick();
        String[] rows = rows(c);
        assertEquals("Wield @lre@Accursed sceptre", rows[rows.length - 1]);
        assertEquals("Check charges @lre@Accursed sceptre", rows[rows.length - 2]);
        assertEquals(ChargeMenu320.ACTION, c.menuActionTypes[rows.length - 2]);
        Sent sent = new Sent();
        c.packetSender = sent;
        // The default row is Wield, which goes out as item option 2 for slot 0 of grid 3214.
        c.processMenuActions(c.defaultRow());
        assertEquals(List.of("item 2 0 3214 27665"), sent.packets);
        // With privilege 2, a Spawn item row appears at index 1, right after Cancel, and choosing
        // it sends a spawnitem command.
        c.myPrivilege = 2;
        c.processRightClick();
        assertEquals("Spawn item @lre@Accursed sceptre", c.menuActionText[1]);
        c.processMenuActions(1);
        assertEquals("command spawnitem 27665", sent.packets.get(1));
    }

    @Test
    void theStaffSpawnTabListsSpawnListItemsByNameAndTheChosenOneIsSpawned() {
        Client c = new Client();
        c.smallText = new com.bribevex.graphics.GameFont("p11_full");
        c.regularText = new com.bribevex.graphics.GameFont("p12_full");
        c.boldText = new com.bribevex.graphics.GameFont("b12_full");
        c.loadInterfaces();
        ItemDefinition cape = ItemDefinition.lookup(9747), magic = ItemDefinition.lookup(9763), boots = ItemDefinition.lookup(6918);
        // Names are set by hand so the search works on known text; finally sets them back to null.
        cape.name = "Attack cape";
        magic.name = "Magic cape";
        boots.name = "Infinity boots";
        Sent sent = new Sent();
        c.packetSender = sent;
        try {
            c.myPrivilege = 2;
            Client.tabInterfaceIDs[14] = Widget.SPAWN_TAB;
            c.tabId = 14;
            c.buttonClick(Widget.SPAWN_SEARCH);
            // Each character goes through keyPressed and then processChatInput, as if typed into
            // the search box.
            for (char ch : "infinity".toCharArray()) {
                c.keyPressed(new java.awt.event.KeyEvent(c, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, ch));
                c.processChatInput();
            }
            assertEquals("infinity", c.spawnSearchText);
            // Item 6918 is named "Infinity boots" yet nothing is found, and "cape" finds 9747 but
            // not 9763, so only spawn-list items are searched.
            assertEquals(0, c.spawnResults.length);
            c.spawnSearch("cape");
            assertEquals(9747, c.spawnResults[0]);
            assertTrue(Arrays.stream(c.spawnResults).noneMatch(id -> id == 9763));
            // The mouse sits in the first result, 22 pixels below the grid's corner.
            c.mouseX = Client.tabAreaX + 28 + 10;
            c.mouseY = Client.tabAreaY + 37 + 22 + 5;
            c.processRightClick();
            assertEquals("Spawn item @lre@Attack cape", c.menuActionText[c.menuActionRow - 1]);
            c.processMenuActions(c.menuActionRow - 1);
            assertEquals(List.of("command spawnitem 9747"), sent.packets);
            // Spawning ends search mode, and at privilege 0 the search button does not turn it
            // back on.
            assertFalse(c.searchingSpawnTab);
            c.myPrivilege = 0;
            c.buttonClick(Widget.SPAWN_SEARCH);
            assertFalse(c.searchingSpawnTab);
        } finally {
            cape.name = magic.name = boots.name = null;
            Client.tabInterfaceIDs[14] = -1;
        }
    }

    @Test
    void aLogoutEndsTheSpawnSearchAndLeavesTheSpawnTab() {
        Client c = new Client();
        c.searchingSpawnTab = true;
        c.tabId = 14;
        // resetLogout ends the search and moves the tab from 14 to 3.
        c.resetLogout();
        assertFalse(c.searchingSpawnTab);
        assertEquals(3, c.tabId);
    }

    @Test
    void menuActionsRunTheHooksFirstThenTheSceneRows() {
        Client c = new Client();
        Sent sent = new Sent();
        c.packetSender = sent;
        c.menuActionRow = 0;
        c.addRow("Cancel", 1107, 0, 0, 0);
        c.addRow("Withdraw-1 @lre@Coins", 632, 995, 0, 5064);
        c.addRow("Ask to 55x2 dice @whi@bob", PlayerDice403.ACTION, 7, 0, 0);
        c.addRow("Attack @yel@Goblin", 20, 3, 0, 0);
        // Withdraw-1 records no packet in Sent and the count drops from 4 to 3. The later rows
        // shift down, so index 1 becomes the dice row and 2 the attack.
        c.processMenuActions(1);
        assertEquals(3, c.menuActionRow);
        c.processMenuActions(1);
        c.processMenuActions(2);
        // The dice row sends d55request with player index 7, and Attack sends npc option 1 for
        // index 3.
        assertEquals(List.of("command d55request 7", "npc 1 3"), sent.packets);
    }

    @Test
    void withCtrlSHeldInTheShopTheFirstActionOfTheShopStockStillReachesTheServer() {
        Client c = new Client();
        Sent sent = new Sent();
        c.packetSender = sent;
        Client.openInterfaceId = 3824;
        try {
            // Ctrl+S pressed while shop 3824 is open leaves ShopSellAll409 held.
            ShopSellAll409.press(new java.awt.event.KeyEvent(new java.awt.Canvas(), java.awt.event.KeyEvent.KEY_PRESSED, 0,
                    java.awt.event.InputEvent.CTRL_DOWN_MASK, java.awt.event.KeyEvent.VK_S, 's'));
            assertTrue(ShopSellAll409.held());
            c.menuActionRow = 0;
            // Even while held, a Value row of type WIDGET_ACTIONS[0] on widget 3900 goes out as
            // item option 1.
            c.addRow("Value @lre@Coins", Widget.WIDGET_ACTIONS[0], 995, 0, 3900);
            c.processMenuActions(0);
            assertEquals(List.of("item 1 0 3900 995"), sent.packets);
        } finally {
            ShopSellAll409.reset();
        }
    }

    @Test
    void chatCommandsRunTheClientsOwnAndSendTheRest() throws IOException {
        // ::fps saves to this file in the user's home, so its bytes are kept to write back, or the
        // file is deleted if it did not exist before.
        Path saved = Paths.get(System.getProperty("user.home"), ".planet-progress-fps.properties");
        byte[] before = Files.exists(saved) ? Files.readAllBytes(saved) : null;
        int limit = FpsOptions.limit;
        Client c = new Client();
        Sent sent = new Sent();
        c.packetSender = sent;
        try {
            // ::fps is handled in the client and sets FpsOptions.limit, while the unknown ::wibble
            // reaches the server without its colons.
            c.inputString = "::fps 144";
            c.submitChat();
            assertEquals(144, FpsOptions.limit);
            c.inputString = "::wibble 3";
            c.submitChat();
            assertEquals(List.of("command wibble 3"), sent.packets);
        } finally {
            FpsOptions.limit = limit;
            if (before == null) Files.deleteIfExists(saved);
            else Files.write(saved, before);
        }
    }

    @Test
    void boundFunctionKeysOpenTheirTab() {
        Client c = new Client();
        Client.tabInterfaceIDs[4] = 1644;
        Client.tabInterfaceIDs[12] = 147;
        // 1008 + 3 switches to tab 4 and returns true. 1008 + 11 returns false even though tab 12
        // has an interface, and 'a' is no binding, so the tab stays 4.
        assertTrue(c.bindingKey(1008 + 3));
        assertEquals(4, c.tabId);
        assertEquals(false, c.bindingKey(1008 + 11));
        assertEquals(false, c.bindingKey('a'));
        assertEquals(4, c.tabId);
    }

    @Test
    void onlyWornItemsThatChargeGetCheckChargesAndTheirSlot() {
        // 27665 charges and goes in the weapon slot, 11941 has no slot and does not charge, 28947
        // goes in the cape slot, and -1 never charges.
        assertTrue(ItemActions381.chargeable(27665));
        assertEquals(ItemActions381.WEAPON_SLOT, ItemActions381.equipmentSlot(27665));
        assertEquals(-1, ItemActions381.equipmentSlot(11941));
        assertEquals(false, ItemActions381.chargeable(11941));
        assertEquals(ItemActions381.CAPE_SLOT, ItemActions381.equipmentSlot(28947));
        assertEquals(false, ItemActions381.chargeable(-1));
    }
}
