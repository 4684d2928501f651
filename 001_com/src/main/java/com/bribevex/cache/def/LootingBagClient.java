/*
 * Supplies client-side definitions and models for two looting bag ids, and chooses right-click
 * actions for bank-related widgets. lookup builds each bag definition once from defaults and
 * caches it in a two-slot array. installModels registers models 94126 and 94127, the inventory
 * models that lookup assigns. bankActions consults other handlers in a fixed order and falls back
 * to the shop action list.
 */
package com.bribevex.cache.def;

import com.bribevex.Client;
import com.bribevex.ShopSellAll409;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.SkateDecks544;
import com.bribevex.graphics.widget.Arena417;
import com.bribevex.graphics.widget.Bank;
import com.bribevex.graphics.widget.Widget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class LootingBagClient {
	private static final ItemDefinition[] defs = new ItemDefinition[2];

	public static ItemDefinition lookup(int id) {
		if (id != 11941 && id != 22586) {
			return null;
		}
		// Slot 0 is 11941 (Open action, model 94126) and slot 1 is 22586 (Close action, model
		// 94127).
		int i = id == 11941 ? 0 : 1;
		if (defs[i] != null) {
			return defs[i];
		}
		try {
			Constructor<ItemDefinition> ctor = ItemDefinition.class.getDeclaredConstructor();
			ctor.setAccessible(true);
			ItemDefinition def = ctor.newInstance();
			// setDefaults is invoked by reflection before any override, so fields not set here
			// keep their default values.
			Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
			defaults.setAccessible(true);
			defaults.invoke(def);
			def.id = id;
			def.name = "Looting bag";
			def.inventory_model = 94126 + i;
			def.modelZoom = i == 0 ? 740 : 779;
			def.rotation_x = i == 0 ? 471 : 377;
			def.rotation_y = i == 0 ? 67 : 61;
			def.translate_yz = i == 0 ? 0 : 8;
			def.modified_model_colors = new int[] {6430, 7467, 6798, 7223};
			def.original_model_colors = new int[] {32807, 32798, 32786, 58669};
			def.actions = new String[] {i == 0 ? "Open" : "Close", "Check", "Deposit",
					"Settings", "Destroy"};
			def.value = 0;
			def.stackable = false;
			def.equipped_model_male_1 = -1;
			def.equipped_model_female_1 = -1;
			defs[i] = def;
			return def;
		} catch (Exception e) {
			throw new IllegalStateException("Looting bag definition", e);
		}
	}

	/**
	 * Arena417 actions win if non-null. Next, while the bank interface is open, a bag in its side
	 * inventory gets bank-specific options. Otherwise the ShopSellAll409 list is used, which may
	 * be null.
	 */
	public static String[] bankActions(Widget widget, ItemDefinition def) {
		String[] actions = Arena417.actions(widget, def);
		if (actions != null) {
			return actions;
		}
		ShopSellAll409.menu(widget, def);
		if (widget.id == Bank.SIDE_INVENTORY && Client.openInterfaceId == Bank.INTERFACE && def != null
				&& (def.id == 11941 || def.id == 22586)) {
			return new String[] {"View loot", "Bank bag", null, null, null};
		}
		String[] board = ShopSellAll409.actions(widget);
		if (widget.id == 1688 && def != null && SkateDecks544.isBoard(def.id)
				&& board != null) {
			// Padded to at least five entries so slots 2 to 4 exist; a three-entry list becomes
			// five, and the added slots are then filled.
			board = Arrays.copyOf(board, Math.max(5, board.length));
			board[2] = "Ghettobird";
			board[3] = "PHAT GhettoBird";
			board[4] = "PHAT TreFlip";
		}
		return board;
	}

	public static void installModels() {
		try {
			for (int model = 94126; model <= 94127; model++) {
				try (InputStream src = LootingBagClient.class
						.getResourceAsStream("/lootingbag/" + model + ".dat")) {
					if (src == null) {
						throw new IOException("Missing bag model");
					}
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int read;
					while ((read = src.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					Model.register(out.toByteArray(), model);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Looting bag models", e);
		}
	}
}
