/*
 * Resolves item definitions by id and builds their inventory, worn and dialogue models and their
 * 32x32 icons. lookup asks a fixed order of content providers, falls back to a default definition,
 * runs the patch chain on either result and stores what comes out, so later lookups return the
 * stored definition. getModel builds, lights and caches one inventory model per id, while
 * getEquippedModel and getChatEquipModel merge a fresh copy on each call. getSprite renders the
 * inventory model into a sprite, sending stack variants and notes back through lookup and caching
 * only shadowed icons.
 */
package com.bribevex.cache.def;

import com.bribevex.AnkouMask339;
import com.bribevex.BeginnerWeaponDefinitions286;
import com.bribevex.Blighted392;
import com.bribevex.BountyTokenClient;
import com.bribevex.Boxes393;
import com.bribevex.CatMask331;
import com.bribevex.Cosmetics334;
import com.bribevex.OrnamentActions424;
import com.bribevex.PegLeg331;
import com.bribevex.PointsPanel;
import com.bribevex.Tome343;
import com.bribevex.cards.CardArt613;
import com.bribevex.cards.CardItems613;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.AbductionCow594;
import com.bribevex.expansion.AstralWarden594;
import com.bribevex.expansion.AvernicTreads475;
import com.bribevex.expansion.BossPets445;
import com.bribevex.expansion.BreachAssets462;
import com.bribevex.expansion.BuzzLightyear515;
import com.bribevex.expansion.ChaoticCrossbow480;
import com.bribevex.expansion.ClawCrew524;
import com.bribevex.expansion.ElvisStitch511;
import com.bribevex.expansion.EmperorZurg518;
import com.bribevex.expansion.GrowAssets602;
import com.bribevex.expansion.ItemSpriteGuard507;
import com.bribevex.expansion.KushBob501;
import com.bribevex.expansion.KushBobIcon507;
import com.bribevex.expansion.LootClient714;
import com.bribevex.expansion.NeitiznotFit450;
import com.bribevex.expansion.SkateShoeShade541;
import com.bribevex.expansion.SkateShoes535;
import com.bribevex.expansion.SpectralShield452;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.graphics.widget.Arena418;
import com.bribevex.graphics.widget.Update368;
import com.bribevex.raids.ChambersAssets639;

import java.util.HashMap;
import java.util.Map;

/** Item definitions: the content providers and patch chains, item models and icons. */
public class ItemDefinition {
    /** Looked-up definitions (providers, decode and patches run once per id). */
    private static final Map<Integer, ItemDefinition> cache = new HashMap<>();
    /**
     * Lit inventory models by item id, filled by getModel; a stack variant is stored under its own
     * id, never under the item that pointed to it.
     */
    private static final Map<Integer, Model> inventoryModels = new HashMap<>();
    /**
     * Icons by item id, holding only those drawn with outline 0; outlined and bare icons are
     * rendered on every call.
     */
    private static final Map<Integer, Sprite> sprites = new HashMap<>();

    public int id;
    public String name;
    public String[] actions;
    public String[] groundActions;
    public int value;
    public boolean stackable;
    public boolean is_members_only;
    public int team;
    /**
     * For a note, the template item whose look it takes (toNote); getSprite treats any value other
     * than -1 as a note.
     */
    public int noted_item_id;
    /**
     * For a note, the item whose name and value it carries and whose bare icon getSprite draws
     * over the note.
     */
    public int unnoted_item_id;
    /**
     * Alternative item ids for larger stacks, paired index by index with stack_variant_size (see
     * variant).
     */
    public int[] stack_variant_id;
    public int[] stack_variant_size;
    public int inventory_model;
    public int modelZoom;
    public int rotation_x;
    public int rotation_y;
    public int rotation_z;
    public int translate_x;
    public int translate_yz;
    public int[] original_model_colors;
    public int[] modified_model_colors;
    public int equipped_model_male_1;
    public int equipped_model_male_2;
    public int equipped_model_male_3;
    public int equipped_model_female_1;
    public int equipped_model_female_2;
    public int equipped_model_female_3;
    public int equipped_model_male_dialogue_1;
    public int equipped_model_male_dialogue_2;
    public int equipped_model_female_dialogue_1;
    public int equipped_model_female_dialogue_2;
    /**
     * Vertical offsets added to the worn model in getEquippedModel; 0 skips the translate.
     */
    private int equipped_model_male_translation_y;
    private int equipped_model_female_translation_y;
    /**
     * Inventory model scale per axis, where 128 means unscaled; when all three are 128 the scale
     * call is skipped.
     */
    private int model_scale_x;
    private int model_scale_y;
    private int model_scale_z;
    /**
     * Added to the base values 64 and 768 when getModel lights the inventory model.
     */
    private int light_intensity;
    private int light_mag;

    /**
     * Private, so instances come only from lookup, the content providers, or reflection as in
     * DonatorBoxesClient.
     */
    private ItemDefinition() {
    }

    /**
     * Resets every field to a plain item: no name or actions, value 1, a Take ground action, zoom
     * 2000, unit scale and -1 for each absent worn or dialogue part.
     */
    private void setDefaults() {
        name = null;
        actions = null;
        groundActions = new String[] {null, null, "Take", null, null};
        value = 1;
        stackable = false;
        is_members_only = false;
        team = 0;
        noted_item_id = -1;
        unnoted_item_id = -1;
        stack_variant_id = null;
        stack_variant_size = null;
        inventory_model = 0;
        modelZoom = 2000;
        rotation_x = rotation_y = rotation_z = 0;
        translate_x = translate_yz = 0;
        original_model_colors = null;
        modified_model_colors = null;
        equipped_model_male_1 = equipped_model_male_2 = equipped_model_male_3 = -1;
        equipped_model_female_1 = equipped_model_female_2 = equipped_model_female_3 = -1;
        equipped_model_male_dialogue_1 = equipped_model_male_dialogue_2 = -1;
        equipped_model_female_dialogue_1 = equipped_model_female_dialogue_2 = -1;
        equipped_model_male_translation_y = equipped_model_female_translation_y = 0;
        model_scale_x = model_scale_y = model_scale_z = 128;
        light_intensity = light_mag = 0;
    }

    /** A note: the look of template noted_item_id (799) with the name, value and membership of unnoted_item_id. */
    private void toNote() {
        // Both reads go through lookup, so the template and base item are resolved and cached
        // before their fields are copied; the template gives only the look, the base item the
        // name, membership and value, and a note always stacks.
        ItemDefinition template = lookup(noted_item_id);
        inventory_model = template.inventory_model;
        modelZoom = template.modelZoom;
        rotation_x = template.rotation_x;
        rotation_y = template.rotation_y;
        rotation_z = template.rotation_z;
        translate_x = template.translate_x;
        translate_yz = template.translate_yz;
        original_model_colors = template.original_model_colors;
        modified_model_colors = template.modified_model_colors;
        ItemDefinition base = lookup(unnoted_item_id);
        name = base.name;
        is_members_only = base.is_members_only;
        value = base.value;
        stackable = true;
    }

    /** Takes over the look (inventory and worn models with their placement, lighting and colours) and the equip data of another item. */
    private void copyWearable(ItemDefinition source) {
        inventory_model = source.inventory_model;
        modelZoom = source.modelZoom;
        rotation_x = source.rotation_x;
        rotation_y = source.rotation_y;
        rotation_z = source.rotation_z;
        translate_x = source.translate_x;
        translate_yz = source.translate_yz;
        model_scale_x = source.model_scale_x;
        model_scale_y = source.model_scale_y;
        model_scale_z = source.model_scale_z;
        light_intensity = source.light_intensity;
        light_mag = source.light_mag;
        equipped_model_male_1 = source.equipped_model_male_1;
        equipped_model_male_2 = source.equipped_model_male_2;
        equipped_model_male_3 = source.equipped_model_male_3;
        equipped_model_female_1 = source.equipped_model_female_1;
        equipped_model_female_2 = source.equipped_model_female_2;
        equipped_model_female_3 = source.equipped_model_female_3;
        equipped_model_male_dialogue_1 = source.equipped_model_male_dialogue_1;
        equipped_model_male_dialogue_2 = source.equipped_model_male_dialogue_2;
        equipped_model_female_dialogue_1 = source.equipped_model_female_dialogue_1;
        equipped_model_female_dialogue_2 = source.equipped_model_female_dialogue_2;
        equipped_model_male_translation_y = source.equipped_model_male_translation_y;
        equipped_model_female_translation_y = source.equipped_model_female_translation_y;
        // Colour arrays and action lists are cloned, so recolouring or editing actions on this
        // item leaves the source untouched; a null actions array becomes five empty slots.
        original_model_colors = source.original_model_colors == null ? null : source.original_model_colors.clone();
        modified_model_colors = source.modified_model_colors == null ? null : source.modified_model_colors.clone();
        is_members_only = source.is_members_only;
        team = source.team;
        groundActions = source.groundActions == null ? null : source.groundActions.clone();
        actions = source.actions == null ? new String[5] : source.actions.clone();
    }

    public static ItemDefinition lookup(int id) {
        // The cache lock is held only around the map read and write, not while providers and
        // patches build the definition.
        synchronized (cache) {
            ItemDefinition done = cache.get(id);
            if (done != null) return done;
        }
        // The first non-null provider result is used; null means no provider claims the id.
        ItemDefinition def = provided(id);
        if (def == null) {
            // No item data is read (the cache offers no config archive reader): a cache item starts from defaults.
            def = new ItemDefinition();
            def.setDefaults();
            def.id = id;
        }
        // Patches run on provider results too and may return another instance; whatever they
        // return is what gets cached.
        def = patched(def, id);
        synchronized (cache) {
            cache.put(id, def);
        }
        return def;
    }

    /** The content providers, in order; null = a cache item. */
    private static ItemDefinition provided(int id) {
        // Order matters: an id claimed by an earlier provider never reaches later ones. Some
        // providers are asked only after their handles or bundle check passes, and two answer only
        // for one fixed id each (30315 and 30036).
        ItemDefinition d = Boxes393.definition(id);
        if (d == null) d = DonatorBoxesClient.lookup(id);
        if (d == null) d = LootClient714.lookup(id);
        if (d == null) d = BeginnerWeaponDefinitions286.lookup(id);
        if (d == null) d = Blighted392.definition(id);
        if (d == null) d = BloodMoneyClient.lookup(id);
        if (d == null) d = AccursedClient.lookup(id);
        if (d == null && BountyImbueClient.handles(id)) d = BountyImbueClient.definition(id);
        if (d == null) d = BowfaRepair427.lookupExtra(id);
        if (d == null && CardItems613.handles(id)) d = CardItems613.item(id);
        if (d == null) d = CosmeticBoxes318.lookup(id);
        if (d == null && Cosmetics334.handles(id)) d = Cosmetics334.definition(id);
        if (d == null) d = DiceBag403.definition(id);
        if (d == null) d = DizanaClient.lookup(id);
        if (d == null) d = GrowAssets602.item(id);
        if (d == null) d = Halloween2026.lookup(id);
        if (d == null && ItemFeatures320.bundle(id)) d = ItemFeatures320.outfit(id);
        if (d == null) d = LootingBagClient.lookup(id);
        if (d == null) d = Overloads390.definition(id);
        if (d == null && PrayerEquipment279.handles(id)) d = PrayerEquipment279.definition(id);
        if (d == null) d = Sunlight442.definition(id);
        if (d == null && VoidwakerClient.handles(id)) d = VoidwakerClient.definition(id);
        if (d == null && id == 30315) d = BattlePassAssets364.item();
        if (d == null && id == 30036) d = PegLeg331.definition();
        if (d == null) d = Arena418.item(id);
        if (d == null) d = BossPets445.item(id);
        if (d == null) d = BreachAssets462.item(id);
        return d;
    }

    /** The post-decode patch chain, in order; also run on provider results. */
    private static ItemDefinition patched(ItemDefinition def, int id) {
        // Steps whose result is ignored change def in place; steps assigned back to def may swap
        // in another definition, and every later step sees that replacement.
        if (ModernBountyShopPatch.handles(id)) ModernBountyShopPatch.apply(def, id);
        DravaTraExpansionPatch.apply(def, id);
        Modern2025EquipmentPatch.apply(def, id);
        ArmadylBattlestaffPatch.apply(def, id);
        ChristmasCustomItemPatch.apply(def, id);
        def = Afro391.apply(def);
        def = Update368.cape(def, id);
        def = ChambersAssets639.item(def, id);
        def = Overloads390.link(def);
        // These two steps each run for a single id only: the quiver id and the bounty token id.
        if (id == PvPShopExpansionPatch.DIZANAS_QUIVER) def = DizanaClient.decorate(def, id);
        SpectralShield452.prepare(def);
        def = Tome343.definition(def);
        def = CatMask331.definition(def);
        def = PointsPanel.item(def);
        if (id == BountyTokenClient.TOKEN_ID) def = BountyTokenClient.define(def);
        def = ItemFeatures320.apply(def, id);
        return OrnamentActions424.apply(def);
    }

    private ItemDefinition variant(int amount) {
        // Picks the id of the last entry whose size the amount reaches, skipping size 0. Example:
        // sizes {2, 3, 0} with ids {a, b, c} and amount 5 give b; amount 1 or no variants return
        // this item.
        if (stack_variant_id == null || amount <= 1) return this;
        int pick = -1;
        for (int i = 0; i < stack_variant_id.length; i++)
            if (amount >= stack_variant_size[i] && stack_variant_size[i] != 0) pick = stack_variant_id[i];
        return pick == -1 ? this : lookup(pick);
    }

    private void recolour(Model model) {
        // Pairs are applied in order up to the shorter array; a missing array means no recolour.
        if (original_model_colors == null || modified_model_colors == null) return;
        for (int i = 0; i < original_model_colors.length && i < modified_model_colors.length; i++)
            model.recolor(original_model_colors[i], modified_model_colors[i]);
    }

    /** A private copy of the parts (never the shared loaded models), so fits and recolours stay on this build. */
    private static Model merge(int... ids) {
        int count = 0;
        Model[] parts = new Model[ids.length];
        for (int part : ids) {
            // A -1 part is skipped, but any other part whose model is not loaded makes the whole
            // merge null, never a model missing a piece.
            if (part == -1) continue;
            Model model = Model.getModel(part);
            if (model == null) return null;
            parts[count++] = model;
        }
        // An item whose parts are all -1 has no model, and null is returned.
        if (count == 0) return null;
        Model[] used = new Model[count];
        System.arraycopy(parts, 0, used, 0, count);
        return new Model(count, used);
    }

    /** The lit inventory model for a stack of the given size (inventory model hooks). */
    public Model getModel(int amount) {
        // A stack variant builds and caches its own model under its own id, always at amount 1.
        ItemDefinition def = variant(amount);
        if (def != this) return def.getModel(1);
        synchronized (inventoryModels) {
            Model built = inventoryModels.get(id);
            if (built != null) return built;
        }
        Model model;
        if (id == 30036) model = PegLeg331.icon(true);
        else if ((model = GrowAssets602.inventory(id)) == null) {
            model = merge(inventory_model);
            if (model == null) return null;
            // The arguments go x, z, y, so model_scale_z fills the second place.
            if (model_scale_x != 128 || model_scale_y != 128 || model_scale_z != 128)
                model.scale(model_scale_x, model_scale_z, model_scale_y);
            recolour(model);
            BossPets445.prepare(this, model);
            if (id >= SkateShoes535.FIRST && id <= SkateShoes535.LAST) SkateShoeShade541.preview(model);
            // Lit last, after scaling, recolouring and the pet and skate-shoe tweaks, so the light
            // falls on the final shape and colours.
            model.light(64 + light_intensity, 768 + light_mag, -50, -10, -50, true);
        }
        // Models from PegLeg331 or GrowAssets602 are cached the same way, having skipped the
        // scale, recolour and light steps.
        synchronized (inventoryModels) {
            inventoryModels.put(id, model);
        }
        return model;
    }

    public boolean isEquippedModelCached(int gender) {
        // Gender 0 reads the male parts and any other value the female ones; a part counts as
        // cached when Model.getModel returns it.
        int[] parts = gender == 0
                ? new int[] {equipped_model_male_1, equipped_model_male_2, equipped_model_male_3}
                : new int[] {equipped_model_female_1, equipped_model_female_2, equipped_model_female_3};
        for (int part : parts)
            if (part != -1 && Model.getModel(part) == null) return false;
        return true;
    }

    /** The worn model, freshly built, with the fit chain applied once to this build. */
    public Model getEquippedModel(int gender) {
        // The peg leg id skips the part models, offset, recolour and fit chain.
        if (id == 30036) return PegLeg331.worn(gender);
        Model model = gender == 0
                ? merge(equipped_model_male_1, equipped_model_male_2, equipped_model_male_3)
                : merge(equipped_model_female_1, equipped_model_female_2, equipped_model_female_3);
        if (model == null) return null;
        int lift = gender == 0 ? equipped_model_male_translation_y : equipped_model_female_translation_y;
        // The offset is applied before recolouring and the fit chain, so every fit works on the
        // moved model.
        if (lift != 0) model.translate(0, lift, 0);
        recolour(model);
        // Each fit step may return another model and the next one receives it, so the order is
        // fixed; the last step gets 3 for the chaotic crossbow item and 0 otherwise.
        model = ArmadylBattlestaffPatch.fixEquippedModel(model, id);
        model = ChristmasCustomItemPatch.fixEquippedModel(model, id);
        model = AnkouMask339.worn(model, id);
        model = CatMask331.fit(model, id, gender);
        model = Cosmetics334.worn(model, id);
        model = AvernicTreads475.fit(model, id);
        return NeitiznotFit450.fit(model, id, id == ChaoticCrossbow480.ITEM ? 3 : 0);
    }

    public Model getChatEquipModel(int gender) {
        // Dialogue parts take only the recolour: no offset, fit chain, lighting or caching.
        Model model = gender == 0
                ? merge(equipped_model_male_dialogue_1, equipped_model_male_dialogue_2)
                : merge(equipped_model_female_dialogue_1, equipped_model_female_dialogue_2);
        if (model != null) recolour(model);
        return model;
    }

    /** The 32x32 icon of an item; outline &gt; 0 = white outline (selected), 0 = shadow, -1 = bare. */
    public static Sprite getSprite(int id, int amount, int outline) {
        // Special icons are tried first and returned as they are, skipping the variant, cache,
        // note and outline steps below.
        Sprite early = CardArt613.icon(id, 32);
        if (early == null && id == KushBob501.ITEM) early = KushBobIcon507.get(32, outline);
        if (early == null && id == AbductionCow594.ITEM) early = AbductionCow594.icon(32, outline);
        if (early == null && id == AstralWarden594.ITEM) early = AstralWarden594.icon(32, outline);
        if (early == null && id == BuzzLightyear515.ITEM) early = BuzzLightyear515.icon(32, outline);
        if (early == null && id == ClawCrew524.ITEM) early = ClawCrew524.icon(32, outline);
        if (early == null && id == ElvisStitch511.ITEM) early = ElvisStitch511.icon(32, outline);
        if (early == null && id == EmperorZurg518.ITEM) early = EmperorZurg518.icon(32, outline);
        if (early != null) return early;
        ItemDefinition def = lookup(id).variant(amount);
        // A stack variant with another id renders through its own id at amount 1, so each variant
        // gets its own cache entry.
        if (def.id != id) return getSprite(def.id, 1, outline);
        // Only the shadowed style (outline 0) is read from and written to the cache.
        if (outline == 0) {
            synchronized (sprites) {
                Sprite cached = sprites.get(id);
                if (cached != null) return cached;
            }
        }
        Sprite base = null;
        if (def.noted_item_id != -1) {
            // A note first needs the base item's bare icon at amount 10, so a stack variant of the
            // base may be chosen; without it no icon is returned. It is drawn over the rendered
            // note model.
            base = getSprite(def.unnoted_item_id, 10, -1);
            if (base == null) return null;
        }
        Model model = def.getModel(1);
        if (model == null) return null;
        Sprite sprite = new Sprite(32, 32);
        // The state is captured before the rasterizer is pointed at the sprite and restored on
        // both the normal and the failed path.
        ItemSpriteGuard507.State state = new ItemSpriteGuard507.State();
        try {
            Rasterizer2D.initDrawingArea(32, 32, sprite.myPixels);
            Rasterizer3D.useViewport();
            int zoom = def.modelZoom;
            // A larger zoom puts the model farther away, so it draws smaller. Example: zoom 2000
            // becomes 3000 for a bare icon and 2080 for an outlined one, which leaves room for the
            // outline.
            if (outline == -1) zoom = (int) (zoom * 1.5D);
            if (outline > 0) zoom = (int) (zoom * 1.04D);
            // Turned, then its middle (half its height up, tilted with the pitch) put zoom units in front of the camera.
            int sin = Rasterizer3D.SINE[def.rotation_y & 2047], cos = Rasterizer3D.COSINE[def.rotation_y & 2047];
            int half = model.modelBaseY / 2;
            // The >> 16 removes the fixed-point scale of the SINE and COSINE tables. Example: half
            // 100 with cos 65536 lifts the model by 100 plus translate_yz.
            model.renderSingle(def.rotation_x, def.rotation_z, def.rotation_y, def.translate_x,
                    (half * cos >> 16) + def.translate_yz, zoom + (half * sin >> 16) + def.translate_yz);
            if (base != null) base.drawSprite(0, 0);
            state.restore();
        } catch (RuntimeException e) {
            state.restore();
            // A render failure does not throw: the state is restored and ItemSpriteGuard507.failed
            // supplies the result.
            return ItemSpriteGuard507.failed(id, e);
        }
        // Every icon gets outline 1 first; the selected style then adds a white outline and the
        // plain style a shadow.
        sprite.outline(1);
        if (outline > 0) sprite.outline(0xffffff);
        if (outline == 0) sprite.shadow(0x302020);
        // These fields hold stackability (33 when stackable, else 32) and the requested amount,
        // not the sprite's size.
        sprite.maxWidth = def.stackable ? 33 : 32;
        sprite.maxHeight = amount;
        if (outline == 0) {
            synchronized (sprites) {
                sprites.put(id, sprite);
            }
        }
        return sprite;
    }
}
