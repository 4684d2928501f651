/*
 * Builds and caches item definitions for the card game's cards, packs, booster box and starter
 * decks. handles asks CardCatalogue and StarterDecks whether an id belongs here. item copies every
 * instance field of item 2677 by reflection, then overrides the id, name, stacking, value, noting
 * and menu fields. Each result is cached per id, so later calls return the same object.
 */
package com.bribevex.cards;

import com.bribevex.cache.def.ItemDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class CardItems613 {

	/**
	 * Filled lazily by item and only ever added to here. Every caller therefore shares, and sees
	 * edits to, one definition per id.
	 */
	private static final Map<Integer, ItemDefinition> items = new HashMap<>();

	public static boolean handles(int id) {
		// A negative catalogue key or starter index means no match. The id also counts when it
		// equals the pack or booster box item.
		return CardCatalogue.key(id) >= 0 || id == CardCatalogue.PACK_ITEM || id == CardCatalogue.BOOSTER_BOX
				|| StarterDecks.index(id) >= 0;
	}

	public static ItemDefinition item(int id) {
		if (!handles(id)) {
			return null;
		}
		ItemDefinition item = items.get(id);
		if (item != null) {
			return item;
		}
		try {
			Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			item = constructor.newInstance();
			ItemDefinition source = ItemDefinition.lookup(2677);
			// Only instance fields are copied. int and String arrays are cloned, so editing this
			// item's arrays leaves the template intact; other object fields stay shared with it.
			for (Field field : ItemDefinition.class.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				Object value = field.get(source);
				if (value instanceof int[]) {
					value = ((int[]) value).clone();
				} else if (value instanceof String[]) {
					value = ((String[]) value).clone();
				}
				field.set(item, value);
			}
			item.id = id;
			int key = CardCatalogue.key(id);
			int starter = StarterDecks.index(id);
			// The name is chosen in this order: card key, then starter deck, then booster box. An
			// id matching none of these, which can only be the pack, becomes "Monster Card pack".
			item.name = key >= 0 ? CardCatalogue.title(key) + " card"
					: starter >= 0 ? StarterDecks.NAMES[starter] + " starter deck"
					: id == CardCatalogue.BOOSTER_BOX ? "Monster Card booster box (24 packs)" : "Monster Card pack";
			item.stackable = true;
			item.value = 0;
			item.unnoted_item_id = -1;
			item.noted_item_id = -1;
			item.stack_variant_size = null;
			item.stack_variant_id = null;
			item.actions = new String[] { key >= 0 ? "Collect" : "Open", null, null, null, "Drop" };
			item.groundActions = new String[] { null, null, "Take", null, null };
			items.put(id, item);
			return item;
		} catch (Exception e) {
			throw new IllegalStateException("Card item definition " + id, e);
		}
	}
}
