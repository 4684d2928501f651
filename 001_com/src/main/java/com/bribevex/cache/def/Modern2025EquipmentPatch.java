/*
 * Rewrites the item definitions of a few specific item ids, replacing their name, inventory
 * display, equip models, price and menu actions, and registers the custom models those fields
 * refer to from classpath resources. apply dispatches on the item id: the robe bottom gets only
 * its female equip model swapped, the four rings get an inventory-only setup, the gauntlets and
 * treads get full inventory and equip models, and every other id is left untouched. Each group's
 * models are registered at most once by a synchronized loader guarded by a static flag, so later
 * calls only rewrite the definition. A missing or unreadable resource surfaces as
 * IllegalStateException.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Modern2025EquipmentPatch {

	/**
	 * Item ids whose definitions apply rewrites.
	 */
	public static final int CONFLICTION_GAUNTLETS = 20_142;
	public static final int AVERNIC_TREADS = 20_145;
	public static final int ZURIELS_ROBE_BOTTOM = 22_656;
	public static final int ULTOR_RING = 25_485;
	public static final int MAGUS_RING = 25_486;
	public static final int VENATOR_RING = 25_487;
	public static final int BELLATOR_RING = 25_488;
	/**
	 * Model ids from here on are the ids handed to Model.register, and the definition fields set
	 * below point at them.
	 */
	public static final int CONFLICTION_INVENTORY = 90_000;
	public static final int CONFLICTION_MALE = 90_001;
	public static final int CONFLICTION_FEMALE = 90_002;
	public static final int AVERNIC_INVENTORY = 90_003;
	public static final int AVERNIC_MALE = 90_004;
	public static final int AVERNIC_FEMALE = 90_005;
	public static final int ZURIEL_FEMALE_AUTHENTIC = 90_006;
	public static final int ULTOR_INVENTORY = 90_007;
	public static final int MAGUS_INVENTORY = 90_008;
	public static final int VENATOR_INVENTORY = 90_009;
	public static final int BELLATOR_INVENTORY = 90_010;

	/**
	 * Each flag is read and set only inside its static synchronized loader, so all three share the
	 * class lock. A flag is set only after every register call in its loader returns, so a failed
	 * load is retried on the next apply.
	 */
	private static boolean modelsLoaded;
	private static boolean ancientRingModelsLoaded;
	private static boolean zurielFemaleModelLoaded;

	private Modern2025EquipmentPatch() {}

	public static void apply(ItemDefinition definition, int itemId) {
		if (definition == null) {
			return;
		}
		if (itemId == ZURIELS_ROBE_BOTTOM) {
			applyZurielFemaleFix(definition);
			return;
		}
		// Relies on the four ring ids being consecutive (25_485 to 25_488); an id placed inside
		// that range would reach the default branch of applyAncientRing.
		if (itemId >= ULTOR_RING && itemId <= BELLATOR_RING) {
			applyAncientRing(definition, itemId);
			return;
		}
		if (itemId != CONFLICTION_GAUNTLETS && itemId != AVERNIC_TREADS) {
			return;
		}
		// Models are registered before the definition is pointed at them, and legacy state is
		// cleared first because applyConfliction and applyAvernic do not reset recolours, note
		// links or stack variants.
		loadModels();
		clearLegacyDefinitionState(definition);
		if (itemId == CONFLICTION_GAUNTLETS) {
			applyConfliction(definition);
		} else {
			applyAvernic(definition);
		}
	}

	/**
	 * Picks display tuning per ring, e.g. MAGUS_RING gets model 90_008, zoom 592 and a -6 offset,
	 * then applies settings common to all four rings.
	 */
	private static void applyAncientRing(ItemDefinition definition, int itemId) {
		loadAncientRingModels();
		clearLegacyDefinitionState(definition);
		String name;
		switch (itemId) {
			case ULTOR_RING -> {
				name = "Ultor ring";
				definition.inventory_model = ULTOR_INVENTORY;
				definition.modelZoom = 658;
				definition.rotation_y = 324;
				definition.rotation_x = 2_042;
				definition.rotation_z = 0;
				definition.translate_x = -1;
				definition.translate_yz = -2;
			}
			case MAGUS_RING -> {
				name = "Magus ring";
				definition.inventory_model = MAGUS_INVENTORY;
				definition.modelZoom = 592;
				definition.rotation_y = 324;
				definition.rotation_x = 128;
				definition.rotation_z = 0;
				definition.translate_x = 0;
				definition.translate_yz = -6;
			}
			case VENATOR_RING -> {
				name = "Venator ring";
				definition.inventory_model = VENATOR_INVENTORY;
				definition.modelZoom = 625;
				definition.rotation_y = 343;
				definition.rotation_x = 1_959;
				definition.rotation_z = 0;
				definition.translate_x = 1;
				definition.translate_yz = -7;
			}
			case BELLATOR_RING -> {
				name = "Bellator ring";
				definition.inventory_model = BELLATOR_INVENTORY;
				definition.modelZoom = 592;
				definition.rotation_y = 310;
				definition.rotation_x = 0;
				definition.rotation_z = 0;
				definition.translate_x = 0;
				definition.translate_yz = -12;
			}
			// Unreachable from apply because of its range check, but it returns only after models
			// are loaded and legacy state is cleared.
			default -> {
				return;
			}
		}
		// Rings are given no worn or chat-head models, so every equip slot is -1, and recolour
		// arrays are dropped so the custom model keeps its own colours.
		definition.equipped_model_male_1 = -1;
		definition.equipped_model_male_2 = -1;
		definition.equipped_model_female_1 = -1;
		definition.equipped_model_female_2 = -1;
		definition.equipped_model_male_dialogue_1 = -1;
		definition.equipped_model_female_dialogue_1 = -1;
		definition.original_model_colors = null;
		definition.modified_model_colors = null;
		definition.name = name;
		definition.stackable = false;
		definition.value = 140_000;
		definition.is_members_only = true;
		definition.noted_item_id = -1;
		definition.unnoted_item_id = -1;
		installWearActions(definition);
	}

	private static int[] cloneArray(int[] values) {
		return values == null ? null : values.clone();
	}

	/**
	 * Only the female equip slots change; legacy state is not cleared, so the rest of the existing
	 * definition stays as loaded.
	 */
	private static void applyZurielFemaleFix(ItemDefinition definition) {
		loadZurielFemaleModel();
		definition.equipped_model_female_1 = ZURIEL_FEMALE_AUTHENTIC;
		definition.equipped_model_female_2 = -1;
	}

	private static void applyConfliction(ItemDefinition definition) {
		definition.name = "Confliction gauntlets";
		definition.inventory_model = CONFLICTION_INVENTORY;
		definition.modelZoom = 592;
		definition.rotation_y = 471;
		definition.rotation_x = 0;
		definition.rotation_z = 0;
		definition.translate_x = 0;
		definition.translate_yz = 3;
		definition.equipped_model_male_1 = CONFLICTION_MALE;
		definition.equipped_model_female_1 = CONFLICTION_FEMALE;
		definition.equipped_model_male_2 = -1;
		definition.equipped_model_female_2 = -1;
		definition.stackable = false;
		definition.value = 400_000;
		installWearActions(definition);
	}

	private static void applyAvernic(ItemDefinition definition) {
		definition.name = "Avernic treads";
		definition.inventory_model = AVERNIC_INVENTORY;
		definition.modelZoom = 888;
		definition.rotation_y = 147;
		definition.rotation_x = 256;
		definition.rotation_z = 0;
		definition.translate_x = 5;
		definition.translate_yz = -5;
		definition.equipped_model_male_1 = AVERNIC_MALE;
		definition.equipped_model_female_1 = AVERNIC_FEMALE;
		definition.equipped_model_male_2 = -1;
		definition.equipped_model_female_2 = -1;
		definition.stackable = false;
		definition.value = 192_000;
		installWearActions(definition);
		// Must follow installWearActions, which replaces the actions array; the Upgrade entry
		// fills slot 2 of the new array.
		definition.actions[2] = "Upgrade";
	}

	private static void clearLegacyDefinitionState(ItemDefinition definition) {
		definition.modified_model_colors = null;
		definition.original_model_colors = null;
		definition.noted_item_id = -1;
		definition.unnoted_item_id = -1;
		definition.stack_variant_id = null;
		definition.stack_variant_size = null;
		// Also resets the team field to 0.
		definition.team = 0;
	}

	/**
	 * Allocates fresh five-slot arrays on every call, discarding any previous actions; slots not
	 * assigned stay null.
	 */
	private static void installWearActions(ItemDefinition definition) {
		definition.groundActions = new String[5];
		definition.groundActions[2] = "Take";
		definition.actions = new String[5];
		definition.actions[1] = "Wear";
		definition.actions[4] = "Drop";
	}

	/**
	 * Registers the four ring inventory models; this needs the same lock discipline as loadModels
	 * so two threads cannot register twice.
	 */
	private static synchronized void loadAncientRingModels() {
		if (ancientRingModelsLoaded) {
			return;
		}
		register(ULTOR_INVENTORY, "/modern2025/79036.dat");
		register(MAGUS_INVENTORY, "/modern2025/79037.dat");
		register(VENATOR_INVENTORY, "/modern2025/79038.dat");
		register(BELLATOR_INVENTORY, "/modern2025/79039.dat");
		ancientRingModelsLoaded = true;
	}

	private static synchronized void loadZurielFemaleModel() {
		if (zurielFemaleModelLoaded) {
			return;
		}
		register(ZURIEL_FEMALE_AUTHENTIC, "/zuriel/90006.dat");
		zurielFemaleModelLoaded = true;
	}

	private static synchronized void loadModels() {
		if (modelsLoaded) {
			return;
		}
		register(CONFLICTION_INVENTORY, "/modern2025/79030.dat");
		register(CONFLICTION_MALE, "/modern2025/79031.dat");
		register(CONFLICTION_FEMALE, "/modern2025/79032.dat");
		register(AVERNIC_INVENTORY, "/modern2025/79033.dat");
		register(AVERNIC_MALE, "/modern2025/79034.dat");
		register(AVERNIC_FEMALE, "/modern2025/79035.dat");
		modelsLoaded = true;
	}

	/**
	 * A path with a leading slash is resolved from the classpath root. The stream is closed in the
	 * finally block whether or not loading succeeds, and a failure to close is ignored.
	 */
	private static void register(int modelId, String resourcePath) {
		InputStream stream = Modern2025EquipmentPatch.class.getResourceAsStream(resourcePath);
		if (stream == null) {
			throw new IllegalStateException("Missing modern OSRS model resource: " + resourcePath);
		}
		try {
			// The whole resource is read into memory and passed to Model.register under modelId.
			Model.register(readFully(stream), modelId);
		} catch (IOException ex) {
			throw new IllegalStateException("Unable to load modern OSRS model: " + resourcePath, ex);
		} finally {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1; an empty resource yields an
	 * empty array.
	 */
	private static byte[] readFully(InputStream stream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = stream.read(buffer)) != -1) {
			output.write(buffer, 0, len);
		}
		return output.toByteArray();
	}
}
