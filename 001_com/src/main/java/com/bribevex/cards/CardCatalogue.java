/*
 * Builds a fixed, 200-entry card catalogue when the class is initialised, and maps between cards,
 * their printed copies and item ids. build() puts each CORE entry and each
 * ExpandedMonsterCards613.cards() entry at the slot given by its own index, and it stops
 * initialisation if any slot stays empty. Each card comes in the four FINISHES, so a copy index
 * packs the card index times four plus the finish. card(), title(), item() and key() all decode or
 * produce that packing, and valid() bounds it. moveStyle() sorts a monster move into melee, ranged
 * or magic from the card kind and keywords in the move name, and styleName() turns that number
 * into text.
 */
package com.bribevex.cards;

import java.util.Locale;

public final class CardCatalogue {
    private CardCatalogue() {
    }

    /**
     * The position in this array is the finish code packed into the low part of a copy index, so
     * copy index 13 is card 3 in finish 1, "Holographic". Changing its length changes COPIES and
     * every copy-to-item mapping.
     */
    public static final String[] FINISHES = {"Standard", "Holographic", "Full art", "Full art holographic"};
    /**
     * The catalogue index where the CORE support rows begin (150 to 199). The support constructor
     * derives tier from the distance past this index.
     */
    public static final int MONSTERS = 150;
    /**
     * The item id of copy index 0. item() and key() use it for the first 96 copies, giving ids
     * 31800 to 31895.
     */
    public static final int FIRST_ITEM = 31800;
    /**
     * PACK_ITEM (31900) and BOOSTER_BOX (31904) lie above 31895 and below 32000, so neither copy
     * range produced by item() returns them.
     */
    public static final int PACK_ITEM = 31900;
    public static final int BOOSTER_BOX = 31904;

    /**
     * The status attached to a move. detail() renders each one, and NONE adds no status text.
     */
    public enum Effect { NONE, POISON, BURN, ROOT, STUN, WEAKEN, SHIELD, HEAL, DRAIN, SPLASH, FORCE, SIPHON }
    public enum SupportEffect {
        MELEE_WARD, RANGED_WARD, MAGIC_WARD, REFLECT, TOTAL_WARD, RESCUE, CLEANSE, REST, BREW, BLOOD, ICE, ROOT,
        SMITE, COUNTER, DISPEL, WIND, FIRE, ENERGY, DEATH_CHARGE, THRALL, SHIELD, GUTHIX, EARTH, ZAMORAK, SHADOW,
        SMOKE, CLEANSE_TEAM, RESTORE, HEAL, ANTIDOTE, DRAGON_WARD, BASTION, SUFFERING, SWORD
    }
    /**
     * Immutable description of one monster move: the damage it deals, plus an optional status with
     * its strength (power) and turn count (duration).
     */
    public static final class Move {
        public final String name;
        public final int energy;
        public final int damage;
        public final Effect effect;
        public final int power;
        public final int duration;

        Move(String name, int energy, int damage, Effect effect, int power, int duration) {
            this.name = name;
            this.energy = energy;
            this.damage = damage;
            this.effect = effect;
            this.power = power;
            this.duration = duration;
        }

        /**
         * Builds display text from damage and effect. Either part is dropped when empty, and "; "
         * is inserted only when both exist. For example, Dragonfire (22 damage, BURN, power 5,
         * duration 2) gives "22 damage; 5 burn for 2 turns", while a 0-damage NONE move gives "".
         */
        public String detail() {
            String dealt = damage > 0 ? damage + " damage" : "";
            String statusText = "";
            // effect must not be null, because switching on a null enum throws
            // NullPointerException.
            switch (effect) {
                case POISON: statusText = power + " poison for " + duration + " turns"; break;
                case BURN: statusText = power + " burn for " + duration + " turns"; break;
                case ROOT: statusText = "Lock switching for " + duration + " turn"; break;
                // This text is fixed and uses neither power nor duration. The DRAIN and FORCE
                // texts below likewise use neither.
                case STUN: statusText = "Stun for 1 turn; 2-turn immunity"; break;
                case WEAKEN: statusText = "Next attack deals " + power + " less"; break;
                case SHIELD: statusText = "Gain " + power + " shield"; break;
                case HEAL: statusText = "Restore " + power + " HP"; break;
                case DRAIN: statusText = "Heal half the damage dealt"; break;
                case SPLASH: statusText = power + " damage to each reserve"; break;
                case FORCE: statusText = "Force next living reserve active"; break;
                case SIPHON: statusText = "Drain " + power + " enemy energy"; break;
                default: break;
            }
            // The separator depends on both lengths, so a status-only move such as a 0-damage HEAL
            // gives just "Restore N HP" with no leading "; ".
            return dealt + (dealt.length() > 0 && statusText.length() > 0 ? "; " : "") + statusText;
        }
    }

    /**
     * One catalogue entry. A monster has support false and three moves; a support card has support
     * true, no moves and one SupportEffect. Fields that one kind does not use get placeholder
     * values set in its constructor.
     */
    public static final class Card {
        public final int index;
        public final int npc;
        public final String name;
        public final String kind;
        public final int hp;
        public final int attack;
        public final int tier;
        public final int cost;
        public final int color;
        public final Move[] moves;
        public final boolean support;
        public final int energy;
        public final int power;
        public final int artItem;
        public final SupportEffect supportEffect;
        public final String description;

        /**
         * Monster constructor. Support-only fields get placeholders: energy and power 0, artItem
         * -1, no supportEffect and an empty description.
         */
        Card(int index, int npc, String name, String kind, int hp, int attack, int tier, int color, Move first, Move second) {
            support = false;
            power = 0;
            energy = 0;
            artItem = -1;
            supportEffect = null;
            description = "";
            this.index = index;
            this.npc = npc;
            this.name = name;
            this.kind = kind;
            this.hp = hp;
            this.attack = attack;
            this.tier = tier;
            // Cost follows tier, so tier 0 costs 2 and tier 2 costs 4.
            cost = tier + 2;
            this.color = color;
            // Slot 0 is always a free basic attack that deals the card's attack stat with no
            // effect, so the two given moves sit at slots 1 and 2. Hill Giant's slot 0 move deals
            // 21 damage.
            moves = new Move[] {new Move("Basic attack", 0, attack, Effect.NONE, 0, 0), first, second};
        }

        /**
         * Support constructor. npc is -1 and cost, attack and hp are 0; the card's own energy,
         * power, effect and description say what it does.
         */
        Card(int index, String name, String kind, int energy, SupportEffect effect, int power, int artItem,
                int color, String description) {
            this.index = index;
            this.name = name;
            this.kind = kind;
            support = true;
            npc = -1;
            cost = 0;
            attack = 0;
            hp = 0;
            // Tier comes from bands of 17 past MONSTERS: 150-166 give 0, 167-183 give 1 and
            // 184-199 give 2. Ring of recoil at 170 gives (170 - 150) / 17 = 1, and the min caps
            // any higher quotient at 2.
            tier = Math.min(2, (index - MONSTERS) / 17);
            this.color = color;
            this.energy = energy;
            this.power = power;
            this.artItem = artItem;
            this.supportEffect = effect;
            this.description = description;
            // An empty array rather than null, so code that loops over moves sees nothing for
            // support cards.
            moves = new Move[0];
        }
    }

    /**
     * Factory for the support rows of the CORE table; it gives the same result as calling the
     * support constructor.
     */
    private static Card support(int index, String name, String kind, int energy, SupportEffect effect, int power,
            int artItem, int color, String description) {
        return new Card(index, name, kind, energy, effect, power, artItem, color, description);
    }
    static Move move(String name, int energy, int damage, Effect effect, int power, int duration) {
        return new Move(name, energy, damage, effect, power, duration);
    }

    /**
     * Factory for monster rows, matching the monster constructor argument for argument.
     */
    static Card monster(int index, int npc, String name, String kind, int hp, int attack, int tier,
            int color, Move first, Move second) {
        return new Card(index, npc, name, kind, hp, attack, tier, color, first, second);
    }

    /**
     * Hand-written core set: monsters 0-23 and supports 150-199, each carrying its own catalogue
     * index. The order inside the array does not matter, because build() places entries by index.
     */
    private static final Card[] CORE = {
        monster(0, 2098, "Hill Giant", "Giant", 120, 21, 0, 10980443, move("Heavy club", 2, 33, Effect.NONE, 0, 0), move("Braced swing", 3, 28, Effect.SHIELD, 22, 0)),
        monster(1, 2090, "Moss giant", "Giant", 125, 19, 0, 7776348, move("Mossy guard", 2, 18, Effect.SHIELD, 24, 0), move("Crushing blow", 3, 43, Effect.NONE, 0, 0)),
        monster(2, 2005, "Lesser demon", "Demon", 105, 24, 0, 13264220, move("Demon claw", 2, 35, Effect.NONE, 0, 0), move("Savage flurry", 3, 45, Effect.NONE, 0, 0)),
        monster(3, 260, "Green dragon", "Dragon", 115, 21, 0, 7649653, move("Dragonfire", 2, 22, Effect.BURN, 5, 2), move("Raking claws", 3, 44, Effect.NONE, 0, 0)),
        monster(4, 104, "Hellhound", "Beast", 110, 23, 0, 13666140, move("Rending bite", 2, 34, Effect.NONE, 0, 0), move("Relentless maul", 3, 45, Effect.NONE, 0, 0)),
        monster(5, 465, "Skeletal Wyvern", "Undead", 115, 21, 0, 9091027, move("Icy breath", 2, 25, Effect.ROOT, 0, 1), move("Frozen bones", 3, 30, Effect.SHIELD, 25, 0)),
        monster(6, 6607, "Elder Chaos druid", "Mage", 100, 23, 0, 11635668, move("Chaos bolt", 2, 35, Effect.NONE, 0, 0), move("Blood spell", 3, 31, Effect.DRAIN, 0, 0)),
        monster(7, 7940, "Revenant dragon", "Spirit", 110, 22, 0, 9555387, move("Spectral breath", 2, 35, Effect.NONE, 0, 0), move("Revenant recovery", 3, 12, Effect.HEAL, 32, 0)),
        monster(8, 239, "King Black Dragon", "Dragon", 135, 23, 1, 11829981, move("Poison breath", 2, 22, Effect.POISON, 6, 3), move("Icy breath", 3, 34, Effect.STUN, 0, 1)),
        monster(9, 2054, "Chaos Elemental", "Chaos", 115, 24, 1, 13478109, move("Discord", 2, 23, Effect.FORCE, 0, 0), move("Disarming chaos", 3, 35, Effect.WEAKEN, 14, 1)),
        monster(10, 6618, "Crazy archaeologist", "Ranged", 115, 24, 1, 14393970, move("Book barrage", 2, 23, Effect.SPLASH, 10, 0), move("Rain of knowledge", 3, 37, Effect.BURN, 5, 2)),
        monster(11, 6615, "Scorpia", "Venom", 125, 21, 1, 12954218, move("Venom sting", 2, 21, Effect.POISON, 7, 3), move("Guardian mending", 3, 10, Effect.HEAL, 37, 0)),
        monster(12, 6619, "Chaos Fanatic", "Mage", 110, 25, 1, 8704672, move("Green blast", 2, 22, Effect.SPLASH, 10, 0), move("Disarm", 3, 36, Effect.WEAKEN, 15, 1)),
        monster(13, 2042, "Zulrah", "Ranged", 125, 22, 1, 5818544, move("Venom cloud", 2, 20, Effect.POISON, 7, 3), move("Snakeling swarm", 3, 29, Effect.SPLASH, 13, 0)),
        monster(14, 5862, "Cerberus", "Demon", 130, 23, 1, 15309411, move("Spectral souls", 2, 25, Effect.SIPHON, 1, 0), move("Lava pools", 3, 31, Effect.BURN, 7, 2)),
        monster(15, 2205, "Commander Zilyana", "Saradomin", 120, 24, 1, 14931356, move("Swift sword", 2, 38, Effect.NONE, 0, 0), move("Saradomin lightning", 3, 32, Effect.SPLASH, 12, 0)),
        monster(16, 6609, "Callisto", "Beast", 150, 24, 2, 13938037, move("Bear trap", 2, 26, Effect.ROOT, 0, 1), move("Roaring knockback", 3, 37, Effect.FORCE, 0, 0)),
        monster(17, 6610, "Venenatis", "Venom", 135, 25, 2, 12288201, move("Sticky web", 2, 26, Effect.ROOT, 0, 1), move("Spiderling drain", 3, 35, Effect.SIPHON, 2, 0)),
        monster(18, 6611, "Vet'ion", "Undead", 140, 24, 2, 14071404, move("Shield bash", 2, 24, Effect.STUN, 0, 1), move("Lightning strikes", 3, 32, Effect.SPLASH, 14, 0)),
        monster(19, 11246, "Revenant maledictus", "Spirit", 140, 25, 2, 9423577, move("Healing strike", 2, 27, Effect.DRAIN, 0, 0), move("Air rupture", 3, 33, Effect.SPLASH, 14, 0)),
        monster(20, 3162, "Kree'arra", "Armadyl", 130, 27, 2, 9157577, move("Wing buffet", 2, 27, Effect.FORCE, 0, 0), move("Cyclone", 3, 34, Effect.SPLASH, 13, 0)),
        monster(21, 2215, "General Graardor", "Bandos", 150, 26, 2, 11648378, move("Heavy punch", 2, 41, Effect.NONE, 0, 0), move("Ground slam", 3, 35, Effect.SPLASH, 12, 0)),
        monster(22, 3129, "K'ril Tsutsaroth", "Zamorak", 140, 26, 2, 14447214, move("Poison cleave", 2, 25, Effect.POISON, 6, 3), move("Prayer smash", 3, 36, Effect.SIPHON, 2, 0)),
        monster(23, 319, "Corporeal Beast", "Spirit", 155, 24, 2, 10137543, move("Dark core", 2, 28, Effect.DRAIN, 0, 0), move("Spirit burst", 3, 34, Effect.SPLASH, 13, 0)),
        support(150, "Protect from Melee", "Prayer", 1, SupportEffect.MELEE_WARD, 1, 9753, 10137557, "Negate the next melee hit and its status effect on your active monster."),
        support(151, "Protect from Missiles", "Prayer", 1, SupportEffect.RANGED_WARD, 1, 9757, 8567433, "Negate the next ranged hit and its status effect on your active monster."),
        support(152, "Protect from Magic", "Prayer", 1, SupportEffect.MAGIC_WARD, 1, 2412, 9550304, "Negate the next magic hit and its status effect on your active monster."),
        support(153, "Vengeance", "Counter", 2, SupportEffect.REFLECT, 50, 9075, 12224474, "The next hit reflects half its actual damage to the attacker. No reflection loops."),
        support(154, "Elysian spirit shield", "Counter", 2, SupportEffect.TOTAL_WARD, 1, 12817, 7915729, "Negate the next hit of any style and its status effect on your active monster."),
        support(155, "Redemption", "Counter", 2, SupportEffect.RESCUE, 30, 9759, 15124620, "The next lethal hit leaves your active monster alive with 30 HP instead."),
        support(156, "Cure Me", "Spell", 1, SupportEffect.CLEANSE, 0, 9075, 10016697, "Remove poison, burn, root and weakness from your active monster."),
        support(157, "Guthix rest", "Item", 1, SupportEffect.REST, 20, 4417, 9552267, "Heal your active monster for 20 HP and remove its poison."),
        support(158, "Saradomin brew", "Item", 2, SupportEffect.BREW, 35, 6685, 14729086, "Heal 35 HP. Your active monster's next attack deals 8 less damage."),
        support(159, "Blood Barrage", "Spell", 3, SupportEffect.BLOOD, 25, 565, 13991046, "Deal 25 magic damage to the opposing monster. Heal half the damage dealt."),
        support(160, "Ice Barrage", "Spell", 3, SupportEffect.ICE, 15, 555, 9160675, "Deal 15 magic damage. Prevent the opposing active monster switching for 2 turns."),
        support(161, "Entangle", "Spell", 2, SupportEffect.ROOT, 2, 557, 9550193, "Prevent the opposing active monster switching for 2 turns."),
        support(162, "Smite", "Prayer", 2, SupportEffect.SMITE, 2, 566, 11705569, "Remove 2 energy from your opponent, to a minimum of zero."),
        support(163, "Magic Imbue", "Counter", 1, SupportEffect.COUNTER, 1, 9075, 8637910, "Cancel your opponent's next Spell card. Its card and energy are still spent."),
        support(164, "Spellbook Swap", "Spell", 1, SupportEffect.DISPEL, 0, 564, 11965914, "Remove the opposing active monster's ward, reflection and rescue; disarm its spell counter."),
        support(165, "Wind Surge", "Spell", 2, SupportEffect.WIND, 22, 556, 13097180, "Deal 22 magic damage to the opposing active monster."),
        support(166, "Fire Surge", "Spell", 3, SupportEffect.FIRE, 20, 554, 15246188, "Deal 20 magic damage and burn for 5 HP after each of the opponent's next 2 turns."),
        support(167, "Humidify", "Spell", 0, SupportEffect.ENERGY, 2, 555, 8042191, "Gain 2 energy, up to the maximum of 5. Uses your support action this turn."),
        support(168, "Death Charge", "Spell", 1, SupportEffect.DEATH_CHARGE, 2, 560, 11571671, "The next time you defeat an opposing monster, gain 2 energy (maximum 5)."),
        support(169, "Lesser ghost thrall", "Spell", 2, SupportEffect.THRALL, 6, 566, 9550762, "Your active monster's next 2 damaging moves deal 6 additional damage."),
        support(170, "Ring of recoil", "Counter", 1, SupportEffect.REFLECT, 25, 2550, 12297424, "The next hit reflects one quarter of its actual damage to the attacker."),
        support(171, "Phoenix necklace", "Counter", 2, SupportEffect.RESCUE, 25, 11090, 14593912, "Survive the next lethal hit with 25 HP. Replaces any existing rescue effect."),
        support(172, "Blessed spirit shield", "Item", 1, SupportEffect.SHIELD, 25, 12831, 13161139, "Give your active monster 25 shield, up to a maximum of 50."),
        support(173, "Claws of Guthix", "Spell", 3, SupportEffect.GUTHIX, 18, 2413, 10995340, "Deal 18 magic damage. The opposing monster's next attack deals 12 less damage."),
        support(174, "Wind Strike", "Spell", 0, SupportEffect.WIND, 6, 556, 10205897, "Deal 6 magic damage. A low-cost opening spell."),
        support(175, "Water Bolt", "Spell", 1, SupportEffect.WIND, 12, 555, 10205897, "Deal 12 magic damage to the opposing active monster."),
        support(176, "Earth Blast", "Spell", 2, SupportEffect.EARTH, 18, 557, 10205897, "Deal 18 magic damage and grant your active monster 8 shield."),
        support(177, "Fire Blast", "Spell", 2, SupportEffect.FIRE, 14, 554, 10205897, "Deal 14 magic damage and burn for 5 HP over each of the next 2 turns."),
        support(178, "Iban Blast", "Spell", 3, SupportEffect.WIND, 32, 1409, 10205897, "Deal 32 magic damage to the opposing active monster."),
        support(179, "Flames of Zamorak", "Spell", 3, SupportEffect.ZAMORAK, 24, 2414, 10205897, "Deal 24 magic damage and drain 1 opposing energy."),
        support(180, "Saradomin Strike", "Spell", 2, SupportEffect.ZAMORAK, 17, 2412, 10205897, "Deal 17 magic damage and drain 1 opposing energy."),
        support(181, "Shadow Barrage", "Spell", 3, SupportEffect.SHADOW, 24, 560, 10205897, "Deal 24 magic damage. The opposing monster's next attack deals 10 less."),
        support(182, "Smoke Barrage", "Spell", 3, SupportEffect.SMOKE, 18, 562, 10205897, "Deal 18 magic damage and poison for 5 HP over 3 turns."),
        support(183, "Bind", "Spell", 0, SupportEffect.ROOT, 1, 557, 10205897, "Prevent the opposing monster switching for its next turn. Uses your support action."),
        support(184, "Snare", "Spell", 1, SupportEffect.ICE, 6, 557, 10205897, "Deal 6 magic damage and prevent switching for 1 turn."),
        support(185, "Blood Burst", "Spell", 2, SupportEffect.BLOOD, 17, 565, 10205897, "Deal 17 magic damage and heal half the actual damage dealt."),
        support(186, "Ice Burst", "Spell", 2, SupportEffect.ICE, 10, 555, 10205897, "Deal 10 magic damage and prevent switching for 1 turn."),
        support(187, "Cure Other", "Spell", 1, SupportEffect.CLEANSE_TEAM, 0, 9075, 10205897, "Remove poison, burn, root and weakness from all your living monsters."),
        support(188, "Super restore", "Item", 2, SupportEffect.RESTORE, 3, 3024, 10205897, "Gain 3 energy, up to 5. Remove weakness from your active monster."),
        support(189, "Prayer potion", "Item", 1, SupportEffect.ENERGY, 2, 2434, 10205897, "Gain 2 energy, up to 5. Uses your one support action this turn."),
        support(190, "Shark", "Item", 2, SupportEffect.HEAL, 35, 385, 10205897, "Heal your active monster for 35 HP, up to its maximum."),
        support(191, "Anglerfish", "Item", 3, SupportEffect.HEAL, 50, 13441, 10205897, "Heal your active monster for 50 HP, up to its maximum."),
        support(192, "Cooked karambwan", "Item", 1, SupportEffect.HEAL, 18, 3144, 10205897, "Heal your active monster for 18 HP, up to its maximum."),
        support(193, "Antidote++", "Item", 1, SupportEffect.ANTIDOTE, 3, 5952, 10205897, "Remove poison and prevent new poison for your next 3 turns."),
        support(194, "Antifire potion", "Item", 1, SupportEffect.DRAGON_WARD, 1, 2452, 10205897, "Negate the next hit from a Dragon card, including its status effect."),
        support(195, "Super combat potion", "Item", 2, SupportEffect.THRALL, 8, 12695, 10205897, "Your active monster's next 2 damaging moves deal 8 additional damage."),
        support(196, "Bastion potion", "Item", 2, SupportEffect.BASTION, 5, 22461, 10205897, "Gain 15 shield. Your active monster's next 2 damaging moves deal 5 more."),
        support(197, "Dragonfire shield", "Item", 2, SupportEffect.SHIELD, 40, 11283, 10205897, "Give your active monster 40 shield, up to a maximum of 50."),
        support(198, "Ring of suffering", "Counter", 2, SupportEffect.SUFFERING, 35, 19550, 10205897, "Gain 10 shield. The next hit reflects 35% of its actual damage."),
        support(199, "Saradomin godsword", "Item", 3, SupportEffect.SWORD, 26, 11806, 10205897, "Deal 26 melee damage and heal half the actual damage dealt.")
    };

    /**
     * Slots are filled by each card's index, so an index outside 0-199 raises
     * ArrayIndexOutOfBoundsException. With a repeated index the later write wins, and expansion
     * entries are written after CORE. Because this runs during class initialisation, any exception
     * here fails initialisation of the whole class.
     */
    private static Card[] build() {
        // This length fixes the catalogue size, and COPIES and valid() follow from it.
        Card[] all = new Card[200];
        for (Card card : CORE) {
            all[card.index] = card;
        }
        for (Card card : ExpandedMonsterCards613.cards()) {
            all[card.index] = card;
        }
        // Every slot must be filled by the core set or the expansion.
        for (Card card : all) {
            if (card == null) {
                throw new IllegalStateException("Incomplete card catalogue");
            }
        }
        return all;
    }

    /**
     * ALL must stay below CORE. Static fields initialise in textual order, so otherwise build()
     * would read a null CORE and throw NullPointerException.
     */
    public static final Card[] ALL = build();
    /**
     * 200 cards times 4 finishes gives 800 copy indices, 0 to 799.
     */
    public static final int COPIES = ALL.length * FINISHES.length;

    /**
     * Bounds a copy index, not a card index; card indices alone run from 0 to 199.
     */
    public static boolean valid(int index) {
        return index >= 0 && index < COPIES;
    }

    /**
     * Throws for any copy index outside 0-799, so callers never get null or an array error.
     */
    public static Card card(int index) {
        if (!valid(index)) {
            throw new IllegalArgumentException("Unknown card");
        }
        // Integer division drops the finish, so copy indices 12 to 15 all return card 3.
        return ALL[index / FINISHES.length];
    }

    /**
     * Worked values: copy 0 maps to 31800, copy 95 to 31895, copy 96 to 32000 and copy 799 to
     * 32703.
     */
    public static int item(int index) {
        if (!valid(index)) {
            throw new IllegalArgumentException("Unknown card");
        }
        // The first 96 copies keep the original item range; later copies start at 32000.
        return index < 96 ? FIRST_ITEM + index : 32000 + index - 96;
    }

    /**
     * Inverse of item(). Returns the copy index for a card item id, or -1 for any other id.
     */
    public static int key(int itemId) {
        // For example, 31805 returns 5.
        if (itemId >= FIRST_ITEM && itemId < FIRST_ITEM + 96) {
            return itemId - FIRST_ITEM;
        }
        // For example, 32010 gives 32010 - 32000 + 96 = 106.
        int index = itemId - 32000 + 96;
        // The itemId >= 32000 test keeps out ids between the two ranges. Without it, 31950 would
        // compute 46 and alias copy 46, whose real item is 31846. Ids past 32703 fail valid() and
        // return -1.
        return itemId >= 32000 && valid(index) ? index : -1;
    }

    /**
     * Card name plus finish name, so copy 13 gives card 3's name followed by " (Holographic)".
     */
    public static String title(int index) {
        // card(index) is evaluated first and throws for an invalid index, so a negative index
        // never reaches the modulo, which would produce a negative array index.
        return card(index).name + " (" + FINISHES[index % FINISHES.length] + ")";
    }

    /**
     * Returns 1 for melee, 2 for ranged or 3 for magic from three checks in a fixed order; the
     * first match wins.
     */
    public static int moveStyle(Card card, Move move) {
        // Locale.ROOT keeps lowercasing independent of the default locale, so keyword matches
        // behave the same everywhere.
        String name = move.name.toLowerCase(Locale.ROOT);
        // Ranged keywords are tested first so they beat the magic tests below. "Bolt rack" also
        // contains "bolt", and a move named with "shot" counts as ranged even on a Mage or Spirit
        // card.
        if (name.contains("bolt rack") || name.contains("projectile") || name.contains("wing buffet") || name.contains("volley") || name.contains("shot") || name.contains("boulder") || name.contains("barbed") || name.contains("book")) {
            return 2;
        }
        // Every Mage or Spirit move not caught above is magic, and keywords make moves of other
        // kinds magic. Green dragon's "Dragonfire" matches "fire" and Skeletal Wyvern's "Icy
        // breath" matches "breath", so both give 3. Kind names must match exactly, including case.
        if (card.kind.equals("Mage") || card.kind.equals("Spirit") || name.contains("spell")
                || name.contains("breath") || name.contains("fire") || name.contains("lightning")
                || name.contains("bolt") || name.contains("surge") || name.contains("blast")
                || name.contains("miasma") || name.contains("sphere") || name.contains("magic")
                || name.contains("crystal") || name.contains("flame") || name.contains("infernal")
                || name.contains("water")) {
            return 3;
        }
        // Reached only when no magic test matched, so a Ranged or Armadyl move with a magic
        // keyword stays magic. Zulrah's "Venom cloud" returns 2 here.
        if (card.kind.equals("Ranged") || card.kind.equals("Armadyl") || name.contains("book") || name.contains("volley") || name.contains("shot") || name.contains("boulder")) {
            return 2;
        }
        // Everything else is melee, for example Hill Giant's "Heavy club".
        return 1;
    }

    public static String styleName(int style) {
        // Any value other than 1 or 2, including 0 or a negative number, reads as "Magic".
        return style == 1 ? "Melee" : style == 2 ? "Ranged" : "Magic";
    }
}
