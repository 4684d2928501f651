package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.Model;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Graphic skateboard decks 31289-31294, one per SkateWallDecks546 deck display, ridden like the
 * Trickster skateboard 31260. Each deck model (/skatedecks544/, beside SkateTables544's props) is
 * its board and inventory model, with wheel vertex groups 1-4 numbered as in /skate529/299220.dat.
 */
public final class SkateDecks544 {
	public static final int FIRST = 31289;
	public static final int LAST = 31294;
	public static final int MODEL_BASE = 299600;
	private static final String[] NAMES = { "Dragon skeleton deck", "Hater deck", "Creature deck", "Blind deck", "Element deck", "Girl deck" };

	private static final ItemDefinition[] ITEMS = new ItemDefinition[LAST - FIRST + 1];
	private static final Model[] BOARDS = new Model[LAST - FIRST + 1];

	private SkateDecks544() {
	}

	public static boolean handles(int id) {
		return id >= FIRST && id <= LAST;
	}

	/** Any rideable board: the Trickster skateboard or one of these decks. */
	public static boolean isBoard(int id) {
		return id == Skateboard529.ITEM || handles(id);
	}

	/** The skinned deck model, loaded once; Skateboard529 copies it for every pose. */
	public static synchronized Model board(int id) {
		if (!handles(id)) return null;
		int index = id - FIRST;
		if (BOARDS[index] != null) return BOARDS[index];
		Model board = Model.getModel(load(index));
		if (board == null) throw new IllegalStateException("Skate deck model " + id);
		board.skin();
		CapeDepthBuffer.enableForNeitiznot(board);
		return BOARDS[index] = board;
	}

	/** Built once per id in the Skateboard529 style: wieldable, no worn models (the board is drawn by Skateboard529). */
	public static synchronized ItemDefinition item(int id) {
		if (!handles(id)) return null;
		int index = id - FIRST;
		if (ITEMS[index] != null) return ITEMS[index];
		try {
			int model = load(index);
			Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			ItemDefinition item = constructor.newInstance();
			Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
			defaults.setAccessible(true);
			defaults.invoke(item);
			item.id = id;
			item.name = NAMES[index];
			item.inventory_model = model;
			item.modelZoom = 1100;
			item.rotation_x = 350;
			item.rotation_y = 300;
			item.rotation_z = 0;
			item.actions = new String[] { null, "Wield", null, null, "Drop" };
			item.groundActions = new String[] { null, null, "Take", null, null };
			item.value = 0;
			item.equipped_model_female_1 = -1;
			item.equipped_model_male_1 = -1;
			item.unnoted_item_id = -1;
			item.noted_item_id = -1;
			return ITEMS[index] = item;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Skate deck " + id, e);
		}
	}

	/** Registers the deck model bytes (once per index) and returns the model id. */
	private static int load(int index) {
		int model = MODEL_BASE + index;
		if (Model.modelHeader != null && model < Model.modelHeader.length && Model.modelHeader[model] != null) return model;
		try (InputStream in = SkateDecks544.class.getResourceAsStream("/skatedecks544/" + model + ".dat")) {
			if (in == null) throw new FileNotFoundException("Skate deck model " + model);
			Model.register(in.readAllBytes(), model);
			return model;
		} catch (IOException e) {
			throw new IllegalStateException("Skate deck model " + model, e);
		}
	}
}
