/*
 * Builds client item definitions for a fixed set of ids, plus one vendor NPC, on demand. item
 * first offers the id to a chain of other expansion classes and to BreachRepair468. Only ids left
 * over that supported accepts are built here. Each starts as a fresh default ItemDefinition, a
 * switch fills in its fields, and shared id, note and action settings follow. Each branch calls
 * load with its model ids so the model data is registered before the definition is returned. The
 * finished definition is kept in cache so later calls return the same object, and copy lets a
 * definition start as a field-by-field duplicate of another.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BreachItems467 {

    /**
     * Definitions built by item, keyed by id. A failed build throws before put, so nothing is
     * cached for that id and the next call builds it again.
     */
    private static final Map<Integer, ItemDefinition> cache = new HashMap<>();
    /**
     * Model ids passed to load. An id is added once it is registered, so each model is read and
     * passed to Model.register at most once, even when several items share it, as the Blade of
     * saeldor (c) cases do.
     */
    private static final Set<Integer> loaded = new HashSet<>();

    // Grows the model header table if needed, then registers each bundled model once.
    private static void load(int[] ids) throws Exception {
        // The header table is a private static array on Model, reached by reflection. The longer
        // copy is written back into the same field, so later code reading that field sees it.
        // Arrays.copyOf keeps existing entries and pads new slots with null, and every model id
        // bundled here, up to 249499, is below 300000.
        Field f = Model.class.getDeclaredField("modelHeader");
        f.setAccessible(true);
        Object[] headers = (Object[]) f.get(null);
        if (headers.length < 300000)
            f.set(null, Arrays.copyOf(headers, 300000));
        for (int id : ids) {
            // A model already registered is skipped without opening its file.
            if (loaded.contains(id))
                continue;
            // The resource path is built from the id, so model 212325 is read from
            // /breach467/models/212325.dat on the classpath. A missing file aborts the whole call
            // with FileNotFoundException, while the ids before it stay registered and recorded.
            InputStream in = BreachItems467.class.getResourceAsStream(
                "/breach467/models/" + id + ".dat");
            if (in == null)
                throw new FileNotFoundException("model " + id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop. The whole file is
            // buffered because register takes a single byte array.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            Model.register(out.toByteArray(), id);
            // The id is recorded only after register returns, so an id whose registration throws
            // is tried again on the next load.
            loaded.add(id);
        }
    }

    /**
     * Copies every non-static field declared on the source's own class onto target. int and String
     * arrays are cloned, so later edits to the target's colors or actions leave the source
     * untouched; any other object is shared by reference. getDeclaredFields lists only the class's
     * own fields, so inherited ones are not visited.
     */
    private static void copy(Object source, Object target) throws Exception {
        for (Field f : source.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            f.setAccessible(true);
            Object v = f.get(source);
            if (v instanceof int[])
                v = ((int[]) v).clone();
            else if (v instanceof String[])
                v = ((String[]) v).clone();
            f.set(target, v);
        }
    }

    /**
     * Returns the definition for id, or null when neither the chained classes nor supported claim
     * it. The chain is checked in order and the first match wins, so an id claimed earlier never
     * reaches BreachRepair468 or the switch below. A build failure surfaces as
     * IllegalStateException naming the id.
     */
    public static ItemDefinition item(int id) {
        if (id == TwinflameStaff670.ITEM)
            return TwinflameStaff670.item();
        if (id == AbductionCow594.ITEM)
            return AbductionCow594.item();
        if (id == AstralWarden594.ITEM)
            return AstralWarden594.item();
        if (SkateDecks544.handles(id))
            return SkateDecks544.item(id);
        if (SkateHats543.handles(id))
            return SkateHats543.item(id);
        if (SkateShirts542.handles(id))
            return SkateShirts542.item(id);
        if (SkatePants541.handles(id))
            return SkatePants541.item(id);
        if (SkatePants536.handles(id))
            return SkatePants536.item(id);
        if (SkateShoes535.handles(id))
            return SkateShoes535.item(id);
        if (Halos534.handles(id))
            return Halos534.item(id);
        if (id == Skateboard529.ITEM)
            return Skateboard529.item();
        if (Equipment526.handles(id))
            return Equipment526.item(id);
        if (id == ClawCrew524.ITEM)
            return ClawCrew524.item();
        if (id == AvernicTreadsMax523.ITEM)
            return AvernicTreadsMax523.item();
        if (id == EmperorZurg518.ITEM)
            return EmperorZurg518.item();
        if (id == BuzzLightyear515.ITEM)
            return BuzzLightyear515.item();
        if (id == ElvisStitch511.ITEM)
            return ElvisStitch511.item();
        if (id == KushBob501.ITEM)
            return KushBob501.item();
        if (id == TieDye496.SHIRT || id == TieDye496.PANTS)
            return TieDye496.item(id);
        if (id == RastaRobe490.ID)
            return RastaRobe490.item();
        if (id == Rasta487.ID)
            return Rasta487.item();
        if (Novelty469.itemId(id))
            return Novelty469.item(id);
        if (BreachRepair468.broken(id))
            return BreachRepair468.item(id);
        // Reached only after every chained class declined. Ids outside supported get null rather
        // than a default definition.
        if (!supported(id))
            return null;
        // Checked after supported, so the cache only ever holds ids from that list.
        ItemDefinition cached = cache.get(id);
        if (cached != null)
            return cached;
        try {
            // The no-argument constructor is not public, so it is opened by reflection.
            // setDefaults is invoked the same way so every field has a starting value before the
            // switch overrides some of them.
            Constructor<ItemDefinition> constructor =
                ItemDefinition.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ItemDefinition d = constructor.newInstance();
            Method setDefaults =
                ItemDefinition.class.getDeclaredMethod("setDefaults");
            setDefaults.setAccessible(true);
            setDefaults.invoke(d);
            // Each case sets the name, the icon model and its view (zoom, rotations, offsets) and,
            // for wearable items, the male and female worn models, then loads each model id it
            // set. Fields a case leaves alone keep their setDefaults values; for example, only
            // some cases set modelZoom.
            switch (id) {
                case 20997:
                    d.name = "Twisted bow";
                    d.inventory_model = 232799;
                    d.rotation_y = 720;
                    d.rotation_x = 1500;
                    d.translate_x = -3;
                    d.translate_yz = 1;
                    d.equipped_model_male_1 = 232674;
                    d.equipped_model_female_1 = 239561;
                    load(new int[]{232799, 232674, 239561});
                    break;
                case 22325:
                    d.name = "Scythe of vitur";
                    d.inventory_model = 235742;
                    d.modelZoom = 2105;
                    d.rotation_y = 327;
                    d.rotation_x = 23;
                    d.translate_x = 1;
                    d.translate_yz = 17;
                    d.equipped_model_male_1 = 235371;
                    d.equipped_model_female_1 = 232906;
                    load(new int[]{235742, 235371, 232906});
                    break;
                case 22486:
                    d.name = "Scythe of vitur (uncharged)";
                    d.inventory_model = 235748;
                    d.modelZoom = 2105;
                    d.rotation_y = 327;
                    d.rotation_x = 23;
                    d.translate_x = 1;
                    d.translate_yz = 17;
                    d.equipped_model_male_1 = 235373;
                    d.equipped_model_female_1 = 232905;
                    load(new int[]{235748, 235373, 232905});
                    break;
                case 25736:
                    d.name = "Holy scythe of vitur";
                    d.inventory_model = 242293;
                    d.modelZoom = 2105;
                    d.rotation_y = 327;
                    d.rotation_x = 23;
                    d.translate_x = 1;
                    d.translate_yz = 17;
                    d.equipped_model_male_1 = 242277;
                    d.equipped_model_female_1 = 242270;
                    load(new int[]{242293, 242277, 242270});
                    break;
                case 25738:
                    d.name = "Holy scythe of vitur (uncharged)";
                    d.inventory_model = 242291;
                    d.modelZoom = 2105;
                    d.rotation_y = 327;
                    d.rotation_x = 23;
                    d.translate_x = 1;
                    d.translate_yz = 17;
                    d.equipped_model_male_1 = 242275;
                    d.equipped_model_female_1 = 242269;
                    load(new int[]{242291, 242275, 242269});
                    break;
                case 25739:
                    d.name = "Sanguine scythe of vitur";
                    d.inventory_model = 242295;
                    d.modelZoom = 2105;
                    d.rotation_y = 327;
                    d.rotation_x = 23;
                    d.translate_x = 1;
                    d.translate_yz = 17;
                    d.equipped_model_male_1 = 242279;
                    d.equipped_model_female_1 = 242272;
                    load(new int[]{242295, 242279, 242272});
                    break;
                case 25741:
                    d.name = "Sanguine scythe of vitur (uncharged)";
                    d.inventory_model = 242290;
                    d.modelZoom = 2105;
                    d.rotation_y = 327;
                    d.rotation_x = 23;
                    d.translate_x = 1;
                    d.translate_yz = 17;
                    d.equipped_model_male_1 = 242274;
                    d.equipped_model_female_1 = 242268;
                    load(new int[]{242290, 242274, 242268});
                    break;
                case 25742:
                    d.name = "Holy ornament kit";
                    d.inventory_model = 242296;
                    d.modelZoom = 1360;
                    d.rotation_y = 360;
                    d.rotation_x = 1811;
                    d.translate_x = -1;
                    d.translate_yz = 9;
                    load(new int[]{242296});
                    break;
                case 25744:
                    d.name = "Sanguine ornament kit";
                    d.inventory_model = 242289;
                    d.modelZoom = 1872;
                    d.rotation_y = 399;
                    d.rotation_x = 429;
                    d.translate_x = -2;
                    d.translate_yz = 5;
                    load(new int[]{242289});
                    break;
                // The eight Blade of saeldor (c) cases share models and view and differ only in
                // modified_model_colors, which recolor the two listed original colors. 25880 sets
                // no color arrays and keeps the defaults. Because loaded remembers registered ids,
                // only the first of these to be built reads the three model files.
                case 24551:
                    d.name = "Blade of saeldor (c)";
                    d.inventory_model = 237980;
                    d.modelZoom = 1876;
                    d.rotation_y = 438;
                    d.rotation_x = 40;
                    d.translate_x = 15;
                    d.translate_yz = -3;
                    d.rotation_z = 84;
                    d.equipped_model_male_1 = 238270;
                    d.equipped_model_female_1 = 238280;
                    d.original_model_colors = new int[]{33001, 32995};
                    d.modified_model_colors = new int[]{827, 957};
                    load(new int[]{237980, 238270, 238280});
                    break;
                case 25870:
                    d.name = "Blade of saeldor (c)";
                    d.inventory_model = 237980;
                    d.modelZoom = 1876;
                    d.rotation_y = 438;
                    d.rotation_x = 40;
                    d.translate_x = 15;
                    d.translate_yz = -3;
                    d.rotation_z = 84;
                    d.equipped_model_male_1 = 238270;
                    d.equipped_model_female_1 = 238280;
                    d.original_model_colors = new int[]{33001, 32995};
                    d.modified_model_colors = new int[]{111, 127};
                    load(new int[]{237980, 238270, 238280});
                    break;
                case 25872:
                    d.name = "Blade of saeldor (c)";
                    d.inventory_model = 237980;
                    d.modelZoom = 1876;
                    d.rotation_y = 438;
                    d.rotation_x = 40;
                    d.translate_x = 15;
                    d.translate_yz = -3;
                    d.rotation_z = 84;
                    d.equipped_model_male_1 = 238270;
                    d.equipped_model_female_1 = 238280;
                    d.original_model_colors = new int[]{33001, 32995};
                    d.modified_model_colors = new int[]{4, 8};
                    load(new int[]{237980, 238270, 238280});
                    break;
                case 25874:
                    d.name = "Blade of saeldor (c)";
                    d.inventory_model = 237980;
                    d.modelZoom = 1876;
                    d.rotation_y = 438;
                    d.rotation_x = 40;
                    d.translate_x = 15;
                    d.translate_yz = -3;
                    d.rotation_z = 84;
                    d.equipped_model_male_1 = 238270;
                    d.equipped_model_female_1 = 238280;
                    d.original_model_colors = new int[]{33001, 32995};
                    d.modified_model_colors = new int[]{53671, 52655};
                    load(new int[]{237980, 238270, 238280});
                    break;
                case 25876:
                    d.name = "Blade of saeldor (c)";
                    d.inventory_model = 237980;
                    d.modelZoom = 1876;
                    d.rotation_y = 438;
                    d.rotation_x = 40;
                    d.translate_x = 15;
                    d.translate_yz = -3;
                    d.rotation_z = 84;
                    d.equipped_model_male_1 = 238270;
                    d.equipped_model_female_1 = 238280;
                    d.original_model_colors = new int[]{33001, 32995};
                    d.modified_model_colors = new int[]{21947, 21958};
                    load(new int[]{237980, 238270, 238280});
                    break;
                case 25878:
                    d.name = "Blade of saeldor (c)";
                    d.inventory_model = 237980;
                    d.modelZoom = 1876;
                    d.rotation_y = 438;
                    d.rotation_x = 40;
                    d.translate_x = 15;
                    d.translate_yz = -3;
                    d.rotation_z = 84;
                    d.equipped_model_male_1 = 238270;
                    d.equipped_model_female_1 = 238280;
                    d.original_model_colors = new int[]{33001, 32995};
                    d.modified_model_colors = new int[]{9668, 9804};
                    load(new int[]{237980, 238270, 238280});
                    break;
                case 25880:
                    d.name = "Blade of saeldor (c)";
                    d.inventory_model = 237980;
                    d.modelZoom = 1876;
                    d.rotation_y = 438;
                    d.rotation_x = 40;
                    d.translate_x = 15;
                    d.translate_yz = -3;
                    d.rotation_z = 84;
                    d.equipped_model_male_1 = 238270;
                    d.equipped_model_female_1 = 238280;
                    load(new int[]{237980, 238270, 238280});
                    break;
                case 25882:
                    d.name = "Blade of saeldor (c)";
                    d.inventory_model = 237980;
                    d.modelZoom = 1876;
                    d.rotation_y = 438;
                    d.rotation_x = 40;
                    d.translate_x = 15;
                    d.translate_yz = -3;
                    d.rotation_z = 84;
                    d.equipped_model_male_1 = 238270;
                    d.equipped_model_female_1 = 238280;
                    d.original_model_colors = new int[]{33001, 32995};
                    d.modified_model_colors = new int[]{39469, 39607};
                    load(new int[]{237980, 238270, 238280});
                    break;
                // Uses the same view values as 20997 but its own three models.
                case 28540:
                    d.name = "Corrupted twisted bow";
                    d.inventory_model = 249499;
                    d.rotation_y = 720;
                    d.rotation_x = 1500;
                    d.translate_x = -3;
                    d.translate_yz = 1;
                    d.equipped_model_male_1 = 249473;
                    d.equipped_model_female_1 = 249474;
                    load(new int[]{249499, 249473, 249474});
                    break;
                case 31200:
                    d.name = "Breach shard";
                    d.inventory_model = 237961;
                    d.modelZoom = 1032;
                    d.rotation_y = 700;
                    d.rotation_x = 54;
                    d.translate_x = -1;
                    d.translate_yz = -1;
                    load(new int[]{237961});
                    break;
                case 31201:
                    d.name = "Chaos altar teleport";
                    d.inventory_model = 212325;
                    d.modelZoom = 465;
                    d.rotation_y = 373;
                    d.translate_yz = -1;
                    load(new int[]{212325});
                    break;
                case 31202:
                    // 31201 and 31202 share model 212325, so whichever is built second finds it
                    // already registered.
                    d.name = "East Wilderness teleport";
                    d.inventory_model = 212325;
                    d.modelZoom = 465;
                    d.rotation_y = 373;
                    d.translate_yz = -1;
                    load(new int[]{212325});
                    break;
                case 31203:
                    // 31203 starts as a copy of the 25742 definition, so it takes that kit's model
                    // and view, changes only the name and loads no models of its own.
                    copy(ItemDefinition.lookup(25742), d);
                    d.name = "Corrupted twisted bow ornament kit";
                    break;
            }
            // Set after the switch so the copied 31203 definition gets its own id and not 25742's.
            // The note links are set to -1 for every id built here.
            d.id = id;
            d.noted_item_id = -1;
            d.unnoted_item_id = -1;
            // Only the shard and the two teleports stack.
            if (id >= 31200 && id <= 31202) {
                d.stackable = true;
            }
            // There are five action slots, and the last holds the removal option. Example: 25738
            // is a scythe in the holy and sanguine group, so its actions are Charge, Wield, Check,
            // Uncharge and Dismantle, while 22486 gets Drop in that last slot.
            if (id == 31201 || id == 31202) {
                d.actions = new String[]{"Break", null, null, null, "Drop"};
            } else if (scythe(id)) {
                d.actions = new String[]{
                    "Charge",
                    "Wield",
                    "Check",
                    "Uncharge",
                    id == 25736 || id == 25738 || id == 25739 || id == 25741
                        ? "Dismantle" : "Drop"
                };
            } else if (id == 28540) {
                // The corrupted bow can be wielded, and its last option is Dismantle instead of
                // Drop.
                d.actions = new String[]{null, "Wield", null, null, "Dismantle"};
            } else if (id == 31200 || id == 31203 || id == 25742 || id == 25744) {
                // The shard, the corrupted-bow kit and the two ornament kits offer no Wield, only
                // Drop.
                d.actions = new String[]{null, null, null, null, "Drop"};
            } else {
                // Every remaining id, the twisted bow and all the blades, gets Wield and Drop.
                d.actions = new String[]{null, "Wield", null, null, "Drop"};
            }
            cache.put(id, d);
            return d;
        } catch (Exception e) {
            throw new IllegalStateException("Breach item " + id, e);
        }
    }

    /**
     * True for exactly the six scythe ids. BreachRepair468.promoteWield also uses it to pick which
     * menu rows to reorder.
     */
    public static boolean scythe(int id) {
        return id == 22325 || id == 22486 || id == 25736 || id == 25738
            || id == 25739 || id == 25741;
    }

    /**
     * Builds NPC 15393 as a field copy of NPC 5567 with its own id, name, Trade option and combat
     * level 0, and interfaceType is set to its own id. Any other id returns null. A new object is
     * built on each call; nothing is cached here as item does.
     */
    public static NpcDefinition vendor(int id) {
        if (id != 15393)
            return null;
        try {
            NpcDefinition d = new NpcDefinition();
            copy(NpcDefinition.lookup(5567), d);
            d.id = id;
            d.interfaceType = id;
            d.name = "Breach emissary";
            d.combatLevel = 0;
            d.actions = new String[]{"Trade", null, null, null, null};
            d.clickable = true;
            return d;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The 22 ids this class builds itself. Each has a case in item's switch, so no supported id is
     * returned with only default values.
     */
    public static boolean supported(int i) {
        switch (i) {
            case 20997:
            case 22325:
            case 22486:
            case 24551:
            case 25736:
            case 25738:
            case 25739:
            case 25741:
            case 25742:
            case 25744:
            case 25870:
            case 25872:
            case 25874:
            case 25876:
            case 25878:
            case 25880:
            case 25882:
            case 28540:
            case 31200:
            case 31201:
            case 31202:
            case 31203:
                return true;
            default:
                return false;
        }
    }
}
