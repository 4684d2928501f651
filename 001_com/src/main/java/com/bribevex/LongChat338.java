/*
 * Tracks a chat length limit negotiated per client, delivers long chat messages, and trims typed
 * text to fit its on-screen area. receive either records the server's limit (type 255) or passes a
 * message to the client, and privateLimit and inputLimit read that limit, which is 80 until set or
 * after reset. tail keeps the end of a string that fits a pixel width behind "..."; promptText and
 * inputText work out that width from private client fields read by reflection.
 */
package com.bribevex;

import com.bribevex.graphics.RSFont;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.io.Buffer;
import com.bribevex.model.ChatCrown;
import com.bribevex.util.StringUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

public final class LongChat338 {

	public static final int OPCODE = 243;
	public static final int MAX = 160;
	/**
	 * Weak keys, so an entry does not keep a discarded client reachable.
	 */
	private static final Map<Client, Integer> limits = new WeakHashMap<>();

	private static int negotiatedLimit(Client client) {
		Integer limit = limits.get(client);
		return limit == null ? 80 : limit;
	}

	/**
	 * Returns 80 while the message prompt is raised with friendsListAction other than 3, and the
	 * negotiated limit otherwise; reflection failures surface as IllegalStateException.
	 */
	public static int privateLimit(Client client) {
		try {
			if ((Boolean) field(client, "messagePromptRaised")
					&& ((Integer) field(client, "friendsListAction")) != 3) return 80;
		} catch (ReflectiveOperationException error) {
			throw new IllegalStateException(error);
		}
		return negotiatedLimit(client);
	}

	public static int inputLimit(Client client) {
		int base = negotiatedLimit(client);
		// Commands get extra room only once a larger limit has been negotiated: with 160, "::"
		// input allows 167 and "/" input allows 161.
		if (base == 80) return base;
		int command = client.inputString.startsWith("::") ? 7 : client.inputString.startsWith("/") ? 1 : 0;
		return base + command;
	}

	public static void reset(Client client) {
		limits.remove(client);
	}

	public static void receive(Client client, Buffer buffer) {
		int type = buffer.readUnsignedByte();
		if (type == 255) {
			// The announced limit is clamped to [80, 160]: 50 becomes 80 and 500 becomes 160.
			limits.put(client, Math.max(80, Math.min(MAX, buffer.readUShort())));
			return;
		}
		// Sender and message are consumed before the type is validated, so the buffer has already
		// advanced past them when the exception is thrown.
		String sender = buffer.readString();
		String message = buffer.readString();
		if (type != 0 && type != 16 && type != 21)
			throw new IllegalArgumentException("Invalid long chat type");
		client.sendMessage(message, type, sender);
	}

	public static String tail(RSFont font, String text, int width) {
		String rendered = ChatWrap337.literal(text);
		// With no font, or when the whole text fits, the full literal text is returned without an
		// ellipsis.
		if (font == null || font.getTextWidth(rendered) <= width) return rendered;
		// Space left for characters after "..."; for a width of 100 and a "..." width of 12 the
		// budget is 88, and it never drops below 10.
		int budget = Math.max(10, width - font.getTextWidth("..."));
		int used = 0;
		int end = text.length();
		// Walks back from the end, adding each character's literal width until the next one would
		// exceed the budget; end then marks where the kept tail starts.
		while (end > 0) {
			String glyph = ChatWrap337.literal(text.substring(end - 1, end));
			int glyphWidth = font.getTextWidth(glyph);
			if (used + glyphWidth > budget) break;
			used += glyphWidth;
			end--;
		}
		return "..." + ChatWrap337.literal(text.substring(end));
	}

	/**
	 * The field is looked up and made accessible anew on every call.
	 */
	private static Object field(Client client, String name) throws ReflectiveOperationException {
		Field field = Client.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(client);
	}

	public static String promptText(Client client) {
		try {
			return tail(
				client.newBoldFont,
				(String) field(client, "promptInput"),
				480 - client.newBoldFont.getTextWidth("*"));
		} catch (ReflectiveOperationException error) {
			throw new IllegalStateException(error);
		}
	}

	public static String inputText(Client client) {
		int width = 350;
		try {
			String name = Client.localPlayer != null && Client.localPlayer.name != null
				? Client.localPlayer.name
				: StringUtils.formatText(Client.capitalize((String) field(client, "myUsername")));
			// Width already used before the typed text: the player's name plus ": ", 10 pixels of
			// padding, and each crown sprite's width plus 2.
			width = 10 + client.regularText.getTextWidth(name + ": ");
			for (ChatCrown crown : ChatCrown.get(
					(Integer) field(client, "myPrivilege"),
					(Integer) field(client, "donatorPrivilege"))) {
				Sprite sprite = Client.spriteCache.lookup(crown.getSpriteId());
				if (sprite != null) width += sprite.myWidth + 2;
			}
			// The remainder of a 509-pixel line after the "*" caret and 4 pixels of spacing; for
			// example, a 40-pixel name with no crowns and a 6-pixel "*" leaves 509 − 50 − 6 − 4 =
			// 449.
			width = 509 - width - client.newRegularFont.getTextWidth("*") - 4;
		} catch (ReflectiveOperationException error) {
			throw new IllegalStateException("Typing layout", error);
		}
		// At least 40 pixels are kept for the text even when the prefix is very wide.
		return tail(client.newRegularFont, client.inputString, Math.max(40, width));
	}
}
