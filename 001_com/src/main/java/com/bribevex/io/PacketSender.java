package com.bribevex.io;

import com.bribevex.net.Connection;

/** Builds the packets the client sends; each is dropped while no connection is open. */
public class PacketSender {
    public static final int COMMAND = 103, PUBLIC_CHAT = 4, PRIVATE_MESSAGE = 126, BUTTON_CLICK = 185,
            EXAMINE_ITEM = 2, EXAMINE_NPC = 3, EXAMINE_OBJECT = 6, ITEM_OPTION = 145, SWAP_ITEMS = 214,
            WALK = 98, NPC_OPTION = 72, PLAYER_OPTION = 128, OBJECT_OPTION = 132, GROUND_ITEM_OPTION = 236,
            INPUT_DIALOG = 208, PROMPT_INPUT = 60;

    public Connection connection;

    private Buffer buffer(int size) {
        return Buffer.create(size);
    }

    private void send(int opcode, Buffer body) {
        Connection c = connection;
        if (c != null) c.send(opcode, body);
    }

    /** A "::" command without the colons, e.g. "bank". */
    public void sendCommand(String command) {
        Buffer b = buffer(command.length() + 1);
        b.writeString(command);
        send(COMMAND, b);
    }

    public void sendPublicChat(int colour, int effect, String text) {
        Buffer b = buffer(text.length() + 3);
        b.writeByte(colour);
        b.writeByte(effect);
        b.writeString(text);
        send(PUBLIC_CHAT, b);
    }

    public void sendPrivateMessage(String name, String text) {
        Buffer b = buffer(name.length() + text.length() + 2);
        b.writeString(name);
        b.writeString(text);
        send(PRIVATE_MESSAGE, b);
    }

    public void sendButtonClick(int button) {
        Buffer b = buffer(4);
        b.writeInt(button);
        send(BUTTON_CLICK, b);
    }

    public void sendExamineItem(int item, int tag) {
        Buffer b = buffer(8);
        b.writeInt(item);
        b.writeInt(tag);
        send(EXAMINE_ITEM, b);
    }

    public void sendExamineNpc(int npcId) {
        Buffer b = buffer(4);
        b.writeInt(npcId);
        send(EXAMINE_NPC, b);
    }

    public void sendExamineObject(int objectId) {
        Buffer b = buffer(4);
        b.writeInt(objectId);
        send(EXAMINE_OBJECT, b);
    }

    /** Option 1..5 (or more) on the item in slot of an interface container. */
    public void sendItemOption(int option, int slot, int interfaceId, int item) {
        Buffer b = buffer(11);
        b.writeByte(option);
        b.writeInt(interfaceId);
        b.writeShort(slot);
        b.writeInt(item);
        send(ITEM_OPTION, b);
    }

    public void sendItemContainerOption4(int slot, int interfaceId, int item) {
        sendItemOption(4, slot, interfaceId, item);
    }

    public void sendSwapItems(int interfaceId, int from, int to) {
        Buffer b = buffer(8);
        b.writeInt(interfaceId);
        b.writeShort(from);
        b.writeShort(to);
        send(SWAP_ITEMS, b);
    }

    /** Walk to an absolute world tile. */
    public void sendWalk(int x, int y, boolean run) {
        Buffer b = buffer(5);
        b.writeShort(x);
        b.writeShort(y);
        b.writeByte(run ? 1 : 0);
        send(WALK, b);
    }

    public void sendNpcOption(int option, int npcIndex) {
        Buffer b = buffer(3);
        b.writeByte(option);
        b.writeShort(npcIndex);
        send(NPC_OPTION, b);
    }

    public void sendPlayerOption(int option, int playerIndex) {
        Buffer b = buffer(3);
        b.writeByte(option);
        b.writeShort(playerIndex);
        send(PLAYER_OPTION, b);
    }

    /** Option on an object id at an absolute world tile. */
    public void sendObjectOption(int option, int objectId, int x, int y) {
        Buffer b = buffer(9);
        b.writeByte(option);
        b.writeInt(objectId);
        b.writeShort(x);
        b.writeShort(y);
        send(OBJECT_OPTION, b);
    }

    public static final int USE_ITEM_ON = 57, SPELL_ON = 131;

    /** The item from slot of an interface container used on a target (type 0 object, 1 player, 2 NPC, 3 ground item)
     *  at an absolute world tile; type 4 an item in a container: x = its slot, y = the container's widget id. */
    public void sendUseItemOn(int targetType, int target, int x, int y, int item, int slot, int interfaceId) {
        Buffer b = buffer(20);
        b.writeByte(targetType);
        b.writeInt(target);
        b.writeShort(x);
        b.writeShort(y);
        b.writeInt(item);
        b.writeShort(slot);
        b.writeInt(interfaceId);
        send(USE_ITEM_ON, b);
    }

    /** The spell (its spell-book button id) cast on a target (types as sendUseItemOn) at an absolute world tile. */
    public void sendSpellOn(int targetType, int target, int x, int y, int spell) {
        Buffer b = buffer(14);
        b.writeByte(targetType);
        b.writeInt(target);
        b.writeShort(x);
        b.writeShort(y);
        b.writeInt(spell);
        send(SPELL_ON, b);
    }

    /** Option on a ground item at an absolute world tile. */
    public void sendGroundItemOption(int option, int itemId, int x, int y) {
        Buffer b = buffer(9);
        b.writeByte(option);
        b.writeInt(itemId);
        b.writeShort(x);
        b.writeShort(y);
        send(GROUND_ITEM_OPTION, b);
    }

    /** The answer typed into an input dialog (state 1 amount, 2 name). */
    public void sendInputDialog(int state, String value) {
        Buffer b = buffer(value.length() + 2);
        b.writeByte(state);
        b.writeString(value);
        send(INPUT_DIALOG, b);
    }

    /** The text typed into a raised prompt other than a private message (friendsListAction). */
    public void sendPromptInput(int action, String text) {
        Buffer b = buffer(text.length() + 2);
        b.writeByte(action);
        b.writeString(text);
        send(PROMPT_INPUT, b);
    }
}
