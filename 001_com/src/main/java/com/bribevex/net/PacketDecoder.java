/*
 * Decodes one server packet into client state. handle switches on the opcode, reads the body
 * fields in wire order from the packet's own Buffer, and writes the results into Client fields or
 * passes them to content handlers. Nothing checks lengths, so each case must consume fields
 * exactly in the order the server wrote them, or every later field is misread. Player and NPC
 * updates walk a list of entries: NPC updates use a bit-packed block followed by per-entry mask
 * blocks. Region packets clear ground items before the map loads. Widget text goes through a chain
 * of handlers before it is stored.
 */
package com.bribevex.net;

import com.bribevex.Client;
import com.bribevex.HiddenAdmin369;
import com.bribevex.LongChat338;
import com.bribevex.PlayerDice403;
import com.bribevex.Roulette401;
import com.bribevex.Slots405;
import com.bribevex.Spectator291;
import com.bribevex.SpectatorChat346;
import com.bribevex.TutorialContinue287;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.cards.MonsterCards613;
import com.bribevex.collection.Deque;
import com.bribevex.entity.Item;
import com.bribevex.entity.Npc;
import com.bribevex.entity.Player;
import com.bribevex.expansion.PlinkoMotion714;
import com.bribevex.expansion.RoyalTitansSafeMarker693;
import com.bribevex.expansion.RoyalTitansSubdual694;
import com.bribevex.graphics.widget.Arena417;
import com.bribevex.graphics.widget.Widget;
import com.bribevex.io.Buffer;
import com.bribevex.raids.ChambersUpdates650;
import com.bribevex.raids.ContentLimits639;
import com.bribevex.raids.IceProgress653;
import com.dravatra.audio.MusicLibrary;

/** Applies one server packet to the client (opcodes and layouts: see the constants). */
public final class PacketDecoder {
    /**
     * These values must match the opcodes the server sends. LONG_CHAT takes its value from
     * LongChat338.
     */
    public static final int WIDGET_TEXT = 126, GAME_MESSAGE = 253, LONG_CHAT = LongChat338.OPCODE, OPEN_INTERFACE = 97,
            SIDEBAR_TAB = 71, CONTAINER = 53, CONTAINER_SLOT = 34, PLAYER_UPDATE = 81, NPC_UPDATE = 65, MAP_REGION = 73,
            GROUND_ITEM_ADD = 44, GROUND_ITEM_REMOVE = 156, OBJECT = 151, SOUND = 174, SONG = 74, LOGOUT = 109,
            PRIVATE_MESSAGE = 196, SPOT_ANIM = 4, CONSTRUCTED_REGION = 241, PROJECTILE = 117;
    /** Effect timer: u16 sprite id, u16 seconds (0 removes it). */
    public static final int EFFECT_TIMER = 229;
    /** Config (varp) id u16 and value as a signed byte or an int; skill id u8, level u8, experience int. */
    public static final int CONFIG = 36, CONFIG_LARGE = 87, SKILL = 134;
    /** Player update masks. */
    public static final int POSITION = 1, APPEARANCE = 2, ANIMATION = 4, GRAPHIC = 8, CHAT = 16, REMOVE = 32, FORCED_CHAT = 64,
            FORCED_MOVE = 128;
    /** NPC update masks (after the bit block). */
    public static final int NPC_ANIMATION = 1, NPC_GRAPHIC = 2, NPC_HIT = 4, NPC_TRANSFORM = 8;

    /**
     * Private constructor: everything here is static.
     */
    private PacketDecoder() {
    }

    /**
     * Each packet arrives in its own Buffer, so bytes a case leaves unread cannot spill into the
     * next packet.
     */
    public static void handle(Client c, int opcode, Buffer b) {
        switch (opcode) {
            case WIDGET_TEXT -> {
                // The id is read into a variable first because the int comes before the string in
                // the body. Reading both inline as arguments would read the string first.
                int id = b.readInt();
                widgetText(c, b.readString(), id);
            }
            case GAME_MESSAGE -> c.sendMessage(b.readString(), 0, "");
            case LONG_CHAT -> LongChat338.receive(c, b);
            // A signed byte, so wire values 128..255 arrive as -128..-1.
            case CONFIG -> config(c, b.readUShort(), b.readSignedByte());
            case CONFIG_LARGE -> config(c, b.readUShort(), b.readInt());
            case SKILL -> {
                int id = b.readUnsignedByte(), level = b.readUnsignedByte(), experience = b.readInt();
                // Skill ids past currentLevels are dropped. The maximum level is derived from
                // experience rather than sent.
                if (id < c.currentLevels.length) {
                    c.currentLevels[id] = level;
                    c.maximumLevels[id] = baseLevel(experience);
                }
            }
            case PRIVATE_MESSAGE -> {
                String name = b.readString();
                int rights = HiddenAdmin369.permissions(b.readUnsignedByte());
                // Any positive rights value selects message type 7 instead of 3, and the sender's
                // name gets the crown prefix.
                c.sendMessage(b.readString(), rights > 0 ? 7 : 3, Client.crownPrefix(rights) + name);
            }
            case OPEN_INTERFACE -> {
                Client.openInterfaceId = b.readInt();
                // The flag makes the client redraw after the open interface changes.
                Client.tabAreaAltered = true;
            }
            case SIDEBAR_TAB -> {
                int tab = b.readUnsignedByte();
                int id = b.readInt();
                // An out-of-range tab is ignored, but a redraw is still flagged.
                if (tab < Client.tabInterfaceIDs.length) Client.tabInterfaceIDs[tab] = id;
                Client.tabAreaAltered = true;
            }
            case CONTAINER -> {
                Widget w = widget(b.readInt());
                // The body is count entries, each a u16 item id + 1 and an int amount. Later slots
                // are then emptied, e.g. count 3 on a 28-slot container clears slots 3..27.
                int count = b.readUShort();
                for (int slot = 0; slot < count; slot++) setSlot(w, slot, b.readUShort(), b.readInt());
                if (w != null && w.inventoryItemId != null)
                    for (int slot = count; slot < w.inventoryItemId.length; slot++) setSlot(w, slot, 0, 0);
            }
            case CONTAINER_SLOT -> {
                Widget w = widget(b.readInt());
                int slot = b.readUShort();
                setSlot(w, slot, b.readUShort(), b.readInt());
            }
            case PLAYER_UPDATE -> players(c, b);
            case NPC_UPDATE -> npcs(c, b);
            case MAP_REGION -> {
                region(c, b);
                // region must run first, because it sets the region base and plane that loadRegion
                // uses.
                c.loadRegion();
            }
            case CONSTRUCTED_REGION -> {
                region(c, b);
                int[][][] chunks = new int[4][13][13];
                // Reads 4 x 13 x 13 = 676 ints, running fastest along the last index.
                for (int[][] plane : chunks) for (int[] column : plane) for (int y = 0; y < 13; y++) column[y] = b.readInt();
                c.loadInstancedRegion(chunks);
            }
            case GROUND_ITEM_ADD -> {
                int id = b.readUShort(), amount = b.readInt(), x = b.readUnsignedByte(), y = b.readUnsignedByte();
                // Out-of-range tiles are skipped only after the whole body has been read.
                if (x >= 104 || y >= 104) return;
                @SuppressWarnings("unchecked") Deque<Item> pile = c.groundItems[c.plane][x][y];
                // Piles are created on first use, so a null pile means no items on that tile.
                if (pile == null) c.groundItems[c.plane][x][y] = pile = new Deque<>();
                pile.insertTail(new Item(id, amount));
            }
            case GROUND_ITEM_REMOVE -> {
                int id = b.readUShort(), x = b.readUnsignedByte(), y = b.readUnsignedByte();
                if (x >= 104 || y >= 104) return;
                @SuppressWarnings("unchecked") Deque<Item> pile = c.groundItems[c.plane][x][y];
                if (pile == null) return;
                // Removes only the first item with a matching id, whatever its amount.
                for (Item item = pile.getFirst(); item != null; item = pile.getNext()) {
                    if (item.ID == id) {
                        pile.remove(item);
                        break;
                    }
                }
                // An empty pile is set back to null, keeping null as the only empty state.
                if (pile.isEmpty()) c.groundItems[c.plane][x][y] = null;
            }
            case OBJECT -> {
                int id = b.readInt(), x = b.readUnsignedByte(), y = b.readUnsignedByte();
                int type = b.readUnsignedByte(), face = b.readUnsignedByte();
                // Maps object type to a class: 0..3 gives 0, 4..9 gives 1, 10..21 gives 2, and
                // anything higher gives 3. For example, type 10 gives 2.
                int objectClass = type <= 3 ? 0 : type <= 9 ? 1 : type <= 21 ? 2 : 3;
                // When this returns true the object is not spawned.
                if (PlinkoMotion714.packet(c, id, face, objectClass, y, type, 0, x)) return;
                // Packs x into the low 7 bits and y into the next 7, then ORs in
                // ContentLimits639.examineTag. For example, x 5 and y 3 give 5 | 384 = 389 before
                // the OR. A negative id gives 0.
                int tag = id < 0 ? 0 : x & 0x7f | (y & 0x7f) << 7 | ContentLimits639.examineTag(id);
                ChambersUpdates650.begin(tag, id);
                // The finally block makes sure ChambersUpdates650.end runs even if spawnObject
                // throws.
                try {
                    c.spawnObject(id, x, y, type, face);
                } finally {
                    ChambersUpdates650.end();
                }
            }
            case SPOT_ANIM -> {
                int id = b.readUShort(), x = b.readUnsignedByte(), y = b.readUnsignedByte();
                // Converts a tile to scene units at the middle of its 128-unit tile, e.g. tile 10
                // gives 1344.
                c.spawnGraphic(id, c.plane, x * 128 + 64, y * 128 + 64, b.readUShort(), b.readUShort());
            }
            case PROJECTILE -> {
                // Local start and end tiles, target (npc index + 1, -(player index + 1), 0 = the end tile), graphic,
                // heights above the ground, start and end cycles from now, slope and start distance.
                int sx = b.readUnsignedByte() * 128 + 64, sy = b.readUnsignedByte() * 128 + 64;
                int ex = b.readUnsignedByte() * 128 + 64, ey = b.readUnsignedByte() * 128 + 64;
                int target = b.readShort(), graphic = b.readUShort(), startHeight = b.readUnsignedByte(), endHeight = b.readUnsignedByte();
                int start = b.readUShort(), end = b.readUShort(), slope = b.readUnsignedByte(), distance = b.readUnsignedByte();
                // Ground height at the start point, or 0 while no scene is loaded.
                int ground = c.scene == null ? 0 : c.scene.heightAt(c.plane, sx, sy);
                com.bribevex.scene.Projectile p = new com.bribevex.scene.Projectile(graphic, c.plane, sx, sy, ground - startHeight,
                        endHeight, Client.tick + start, Client.tick + end, slope, distance, target);
                p.endX = ex;
                p.endY = ey;
                c.projectiles.insertTail(p);
            }
            case SOUND -> {
                int id = b.readUShort(), loops = b.readUnsignedByte(), delay = b.readUShort(), volume = b.readUnsignedByte();
                // Sounds beyond the capacity of the sounds array are dropped.
                if (c.soundCount < c.sounds.length) {
                    c.sounds[c.soundCount] = id;
                    c.soundLoops[c.soundCount] = loops;
                    c.soundDelay[c.soundCount] = delay;
                    c.soundVolume[c.soundCount] = volume;
                    c.soundCount++;
                }
            }
            case SONG -> {
                int id = b.readUShort();
                // Asks resourceProvider for file type 2 only when MusicLibrary.requestNative
                // returns false and a provider exists.
                if (!MusicLibrary.requestNative(id) && c.resourceProvider != null) c.resourceProvider.provide(2, id);
            }
            // Java evaluates the arguments left to right, so the sprite id is read before the
            // seconds.
            case EFFECT_TIMER -> com.bribevex.EffectTimers.start(b.readUShort(), b.readUShort());
            case LOGOUT -> c.resetLogout();
            // The body is left unread; only its size is logged.
            default -> System.err.println("[net] unknown packet " + opcode + " (" + b.payload.length + " bytes)");
        }
    }

    /**
     * Region header (u16 region x, u16 region y, u8 plane; a constructed region then sends 4 x 13 x 13
     * chunk ints, see Client.loadInstancedRegion): sets the region base and drops the old ground items.
     */
    private static void region(Client c, Buffer b) {
        c.currentRegionX = b.readUShort();
        c.currentRegionY = b.readUShort();
        c.plane = b.readUnsignedByte();
        // Region coordinates are in 8-tile units, and the base sits 6 units below. For example,
        // region 400 gives base 3152. players subtracts this base to turn absolute tiles into
        // local ones.
        c.regionBaseX = (c.currentRegionX - 6) * 8;
        c.regionBaseY = (c.currentRegionY - 6) * 8;
        RoyalTitansSafeMarker693.clear();
        // Clears the ground items on every plane, not just the current one.
        for (Deque[][] plane : c.groundItems) for (Deque[] column : plane) java.util.Arrays.fill(column, null);
    }

    /** Stores a config in settings, which the widget conditions, curses, rune pouch and NPC morphs read as they draw; ids past it are dropped. */
    private static void config(Client c, int id, int value) {
        // Ids at or beyond the length of settings are dropped without any notice.
        if (id >= c.settings.length) return;
        c.settings[id] = value;
        // The flag makes widgets that read settings redraw.
        Client.tabAreaAltered = true;
    }

    /** The level an amount of experience gives (1-99): level n + 1 starts at the sum over l <= n of (l + 300 * 2^(l / 7)), over 4. */
    static int baseLevel(int experience) {
        // Trace: level 1 adds (int)(1 + 331.2) = 332, and 332 / 4 = 83, so experience 0..82 gives
        // 1. Level 2 adds 367, for a total of 699, and 699 / 4 = 174, so 83..173 gives 2. If the
        // loop never breaks the result is 99.
        int points = 0, level = 1;
        for (; level < 99; level++) {
            points += (int) (level + 300 * Math.pow(2, level / 7.0));
            if (points / 4 > experience) break;
        }
        return level;
    }

    /** The set-widget-text dispatch: handlers that consume the text keep it from being stored. */
    public static void widgetText(Client c, String text, int id) {
        // Each case is chosen by widget id, so the constants from other classes must be
        // compile-time constants.
        boolean consumed = switch (id) {
            case 64409 -> Roulette401.receive(c, text, id);
            case 64410 -> PlayerDice403.receive(c, text, id);
            case 62348, 62349 -> Slots405.receive(c, text, id);
            case MonsterCards613.STATE -> MonsterCards613.receive(text, id);
            case ContentLimits639.CAPABILITY_COMPONENT -> ContentLimits639.receive(text, id);
            case RoyalTitansSafeMarker693.COMPONENT -> RoyalTitansSafeMarker693.receive(c, text, id);
            default -> false;
        };
        // Arena417 receives the text whatever the switch did, and its result is ignored.
        if (id == Arena417.STATE) Arena417.receive(text, id);
        // Spectator291 is asked only when no switch handler consumed the text.
        if (!consumed) consumed = Spectator291.receive(c, text, id);
        if (consumed) return;
        Widget w = widget(id);
        if (w != null) w.defaultText = text;
        // Runs only for unconsumed text, after it has been stored on the widget.
        TutorialContinue287.onText(text, id);
    }

    private static Widget widget(int id) {
        Widget[] cache = Widget.interfaceCache;
        // Returns null when the cache is not loaded or the id is out of range, so callers can skip
        // safely.
        return cache != null && id >= 0 && id < cache.length ? cache[id] : null;
    }

    /** Stores item id + 1 (0 = empty) and its amount. */
    private static void setSlot(Widget w, int slot, int idPlusOne, int amount) {
        // A missing widget, a missing slot array or an out-of-range slot makes the update a no-op.
        // The caller has already read its fields.
        if (w == null || w.inventoryItemId == null || slot >= w.inventoryItemId.length) return;
        w.inventoryItemId[slot] = idPlusOne;
        // An empty slot always gets amount 0, whatever amount was sent.
        if (w.inventoryAmounts != null && slot < w.inventoryAmounts.length) w.inventoryAmounts[slot] = idPlusOne == 0 ? 0 : amount;
    }

    private static void players(Client c, Buffer b) {
        int count = b.readUShort();
        for (int n = 0; n < count; n++) {
            // Each entry is a u16 index and a mask byte, followed by the blocks for the set bits
            // in the order of the checks below.
            int index = b.readUShort(), mask = b.readUnsignedByte();
            boolean local = index == c.localPlayerIndex;
            if ((mask & REMOVE) != 0) {
                // A REMOVE entry carries no blocks. The local player is never removed.
                if (!local) removePlayer(c, index);
                continue;
            }
            Player p = c.players[index];
            if (p == null) {
                p = c.players[index] = new Player();
                // The local player is stored in Client.localPlayer and never added to playerList.
                if (local) Client.localPlayer = p;
                else c.playerList[c.playerCount++] = index;
            }
            if ((mask & POSITION) != 0) {
                // Absolute coordinates are made local by subtracting the region base. The next
                // byte being 1 gives true as setPos's third argument.
                int x = b.readUShort() - c.regionBaseX, y = b.readUShort() - c.regionBaseY;
                p.setPos(x, y, b.readUnsignedByte() == 1);
            }
            if ((mask & APPEARANCE) != 0) {
                // Appearance is length-prefixed and parsed from its own Buffer, so the outer
                // cursor moves by exactly that length.
                byte[] data = new byte[b.readUShort()];
                b.readBytes(data, 0, data.length);
                p.updateAppearance(new Buffer(data));
            }
            if ((mask & ANIMATION) != 0) {
                int id = b.readUShort();
                // 65535 means -1 in both the animation and graphic blocks.
                p.animate(id == 65535 ? -1 : id, b.readUnsignedByte());
            }
            if ((mask & GRAPHIC) != 0) {
                int id = b.readUShort();
                p.spotGraphic(id == 65535 ? -1 : id, b.readUShort(), b.readUShort());
            }
            if ((mask & CHAT) != 0) {
                int rights = SpectatorChat346.filterPrivilege(HiddenAdmin369.permissions(b.readUnsignedByte()), p);
                String text = b.readString();
                // The local player's name comes from SpectatorChat346.localName; other players use
                // p.name, with null shown as empty.
                String name = p == Client.localPlayer ? SpectatorChat346.localName(p) : p.name;
                SpectatorChat346.watchedChat(c, text, 2, Client.crownPrefix(rights) + (name == null ? "" : name), p);
                p.spokenText = SpectatorChat346.overheadText(text);
                // Overhead text stays for 150 ticks from now.
                p.textCycle = Client.tick + 150;
            }
            if ((mask & FORCED_CHAT) != 0) {
                String text = b.readString();
                SpectatorChat346.forcedEcho(c, text, 2, p.name == null ? "" : p.name);
                p.spokenText = SpectatorChat346.overheadText(text);
                p.textCycle = Client.tick + 150;
            }
            if ((mask & FORCED_MOVE) != 0) {
                // Local tiles from and to, then the start and end cycles from now.
                int fromX = b.readUnsignedByte(), fromY = b.readUnsignedByte(), toX = b.readUnsignedByte(), toY = b.readUnsignedByte();
                int start = b.readUShort(), end = b.readUShort();
                // Relative start and end cycles are made absolute by adding Client.tick.
                p.forceMove(fromX, fromY, toX, toY, Client.tick + start, Client.tick + end);
            }
        }
    }

    private static void removePlayer(Client c, int index) {
        c.players[index] = null;
        for (int i = 0; i < c.playerCount; i++) {
            if (c.playerList[i] == index) {
                // Removal by swap: the last entry fills the gap, so order is not kept. For
                // example, removing 4 from [4, 9, 7] gives [7, 9].
                c.playerList[i] = c.playerList[--c.playerCount];
                break;
            }
        }
    }

    /**
     * Bit block per entry: 14 index, 1 remove; if kept: 1 has-type (+ npcTypeBits type), 7 x, 7 y,
     * 1 teleport. Then per kept entry a mask byte and its blocks.
     */
    private static void npcs(Client c, Buffer b) {
        int count = b.readUShort();
        // Holds kept NPCs by entry position so the mask blocks can follow the bit block. Removed
        // entries stay null and get no mask byte.
        Npc[] updated = new Npc[count];
        b.initBitAccess();
        for (int n = 0; n < count; n++) {
            // The 14-bit index allows values 0..16383.
            int index = b.readBits(14);
            if (b.readBits(1) == 1) {
                removeNpc(c, index);
                continue;
            }
            Npc npc = c.npcs[index];
            if (npc == null) {
                npc = c.npcs[index] = new Npc();
                c.npcIndices[c.npcCount++] = index;
            }
            // The type width comes from ContentLimits639.npcTypeBits() and must match what the
            // server packs.
            if (b.readBits(1) == 1) setType(npc, b.readBits(ContentLimits639.npcTypeBits()));
            int x = b.readBits(7), y = b.readBits(7);
            npc.setPos(x, y, b.readBits(1) == 1);
            updated[n] = npc;
        }
        // Rounds the cursor up to a whole byte, because the mask blocks that follow are
        // byte-aligned.
        b.finishBitAccess();
        // Masks are read in the same order as the kept entries in the bit block.
        for (Npc npc : updated) {
            if (npc == null) continue;
            int mask = b.readUnsignedByte();
            if ((mask & NPC_ANIMATION) != 0) {
                int id = b.readUShort();
                npc.animate(id == 65535 ? -1 : id, b.readUnsignedByte());
            }
            if ((mask & NPC_GRAPHIC) != 0) {
                int id = b.readUShort();
                npc.spotGraphic(id == 65535 ? -1 : id, b.readUShort(), b.readUShort());
            }
            if ((mask & NPC_HIT) != 0) {
                int damage = b.readUnsignedByte(), kind = b.readUnsignedByte();
                npc.currentHealth = b.readUnsignedByte();
                npc.maxHealth = b.readUnsignedByte();
                // Damage and kind are passed on to IceProgress653 together with the current tick.
                IceProgress653.hit(npc, kind, damage, Client.tick);
            }
            if ((mask & NPC_TRANSFORM) != 0) {
                // A transform carries a full int type id, unlike the bit-packed id.
                setType(npc, b.readInt());
                RoyalTitansSubdual694.onTransform(npc);
            }
        }
    }

    private static void setType(Npc npc, int id) {
        npc.desc = NpcDefinition.lookup(id);
        // Size is kept at least 1. An unknown id leaves desc null and size unchanged.
        if (npc.desc != null) npc.size = Math.max(1, npc.desc.size);
    }

    private static void removeNpc(Client c, int index) {
        c.npcs[index] = null;
        for (int i = 0; i < c.npcCount; i++) {
            if (c.npcIndices[i] == index) {
                // Same swap removal as removePlayer, so npcIndices order is not kept.
                c.npcIndices[i] = c.npcIndices[--c.npcCount];
                break;
            }
        }
    }
}
