/*
 * Draws names, value totals and rarity glows over ground item piles, and recolours ground-item
 * menu entries. Three bundled resources load at class initialisation in declaration order: a
 * binary catalogue of visibility and value ratios, a byte table marking which items get a name
 * line, and a CSV of rarity tiers. Any read error fails class initialisation. render scans one
 * plane tile by tile, sums values, stacks labels, then passes the pile's highest tier to sparkles.
 * sparkles sizes and animates glows that glow either queues for the GPU or blends into the
 * software pixel buffer.
 */
package com.bribevex.expansion;

import com.dravatra.hd.HdRuntime;
import com.dravatra.hd.LootGlow625;
import com.bribevex.Client;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.collection.Deque;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.entity.Item;
import com.bribevex.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GroundLoot484 {
	/**
	 * Ids 0 to 65535 are covered; ids outside that range read as hidden, worth nothing and tier 0.
	 */
	private static final int LIMIT = 65536;
	private static final boolean[] SHOW = new boolean[LIMIT];
	private static final boolean[] GOLD = new boolean[LIMIT];
	private static final int[] BM = new int[LIMIT];
	private static final int[] BD = new int[LIMIT];
	private static final int[] BH = new int[LIMIT];
	private static final int[] HD = new int[LIMIT];
	public static final int RARE = 1;
	public static final int MEGA_RARE = 2;
	public static final int JACKPOT = 3;

	static {
		try (DataInputStream in = new DataInputStream(GroundLoot484.class.getResourceAsStream("/ground-loot484.bin"))) {
			// Rejects a file whose leading int is not the expected marker.
			if (in.readInt() != 0x4C543438) {
				throw new IOException("Loot catalogue version");
			}
			int rows = in.readInt();
			// Each row is an int id, two booleans and four ints, 22 bytes; out-of-range rows are
			// still read in full so the next row starts in place.
			for (int i = 0; i < rows; i++) {
				int id = in.readInt();
				boolean show = in.readBoolean();
				boolean gold = in.readBoolean();
				int bm = in.readInt(), bd = in.readInt(), bh = in.readInt(), hd = in.readInt();
				if (id < 0 || id >= LIMIT) {
					continue;
				}
				SHOW[id] = show;
				GOLD[id] = gold;
				BM[id] = bm;
				BD[id] = bd;
				BH[id] = bh;
				HD[id] = hd;
			}
		} catch (IOException exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}

	private static final byte[] NAMED = loadNamed();

	private static byte[] loadNamed() {
		try (InputStream input = GroundLoot484.class.getResourceAsStream("/ground-labels486.bin")) {
			if (input == null) {
				throw new IOException("Missing loot tiers");
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int amount;
			while ((amount = input.read(chunk)) != -1) {
				output.write(chunk, 0, amount);
			}
			return output.toByteArray();
		} catch (IOException exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}

	/**
	 * Needs both visibility and a nonzero byte in NAMED; ids past the end of NAMED get no name
	 * line.
	 */
	public static boolean labelled(int id) {
		return visible(id) && id < NAMED.length && NAMED[id] != 0;
	}

	public static boolean visible(int id) {
		return id >= 0 && id < LIMIT && SHOW[id];
	}

	// Rarity per item id: 0 none, 1 rare, 2 mega rare, 3 jackpot.
	private static final byte[] TIERS = loadTiers();

	/**
	 * Text after # and surrounding spaces are dropped, and blank lines are skipped. Each row must
	 * be id,tier with no spaces by the comma, since parseInt rejects them. A duplicate id, an id
	 * out of range or a tier outside 1 to 3 fails initialisation.
	 */
	private static byte[] loadTiers() {
		byte[] tiers = new byte[LIMIT];
		try (InputStream input = GroundLoot484.class.getResourceAsStream("/loot-tiers626.csv")) {
			if (input == null) {
				throw new IOException("Missing loot rarity table");
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.split("#", 2)[0].trim();
					if (line.isEmpty()) {
						continue;
					}
					String[] fields = line.split(",");
					if (fields.length != 2) {
						throw new IOException("Invalid loot rarity row");
					}
					int id = Integer.parseInt(fields[0]);
					int tier = Integer.parseInt(fields[1]);
					if (id < 0 || id >= LIMIT || tier < RARE || tier > JACKPOT || tiers[id] != 0) {
						throw new IOException("Invalid loot rarity entry");
					}
					tiers[id] = (byte) tier;
				}
			}
		} catch (IOException | NumberFormatException exception) {
			throw new ExceptionInInitializerError(exception);
		}
		return tiers;
	}

	public static int tier(int id) {
		return id >= 0 && id < LIMIT ? TIERS[id] : 0;
	}

	public static boolean gold(int id) {
		return tier(id) != 0;
	}

	/**
	 * Tier 0 or any unknown value gives 0, which sparkles treats as nothing to draw.
	 */
	public static int colour(int tier) {
		return tier == RARE ? 0x40_ed70 : tier == MEGA_RARE ? 0xff_3838 : tier == JACKPOT ? 0xff_b830 : 0;
	}

	/**
	 * Running maximum over a pile, so one jackpot item makes the whole pile jackpot.
	 */
	public static int pileTier(int highest, int id) {
		return Math.max(highest, tier(id));
	}

	/**
	 * BM times quantity over BD in long arithmetic, truncated, with a zero BD treated as 1: BM 3,
	 * BD 2 and quantity 5 give 15 / 2 = 7. Hidden items and quantities of zero or less give 0; bh
	 * works the same with BH and HD.
	 */
	public static long bm(int id, int quantity) {
		return !visible(id) || quantity <= 0 ? 0L : (long) BM[id] * quantity / Math.max(1, BD[id]);
	}

	public static long bh(int id, int quantity) {
		return !visible(id) || quantity <= 0 ? 0L : (long) BH[id] * quantity / Math.max(1, HD[id]);
	}

	/**
	 * Divides by the largest of a thousand, a million or a billion the value reaches, keeps two
	 * decimals rounded down and drops trailing zeros: 1,234,567 gives 1.23m, 1,500 gives 1.5k and
	 * 2,000 gives 2k.
	 */
	public static String compact(long value) {
		if (value < 1_000L) {
			return Long.toString(value);
		}
		long scale = value >= 1_000_000_000L ? 1_000_000_000L : value >= 1_000_000L ? 1_000_000L : 1_000L;
		String number = BigDecimal.valueOf(value)
				.divide(BigDecimal.valueOf(scale), 2, RoundingMode.DOWN)
				.stripTrailingZeros()
				.toPlainString();
		return number + (scale == 1_000_000_000L ? "b" : scale == 1_000_000L ? "m" : "k");
	}

	/**
	 * Empty when neither total is positive; otherwise only the positive totals appear, so bm 1,500
	 * and bh 0 give " [1.5k bm]".
	 */
	public static String values(long bm, long bh) {
		return bm <= 0 && bh <= 0 ? "" : " [" + (bm > 0 ? compact(bm) + " bm" : "") + (bm > 0 && bh > 0 ? ", " : "") + (bh > 0 ? compact(bh) + " bh" : "") + "]";
	}

	/**
	 * Access-ordered, and drops its least recently used entry once it holds more than 2,048
	 * labels.
	 */
	private static final LinkedHashMap<Long, String> LABELS = new LinkedHashMap<Long, String>(256, .75f, true) {
		protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) {
			return size() > 2_048;
		}
	};

	public static String label(int id, int quantity) {
		// Id in the high 32 bits and the quantity's bits unsigned in the low 32, so a negative
		// quantity cannot spill into the id half of the key.
		long key = (long) id << 32 | quantity & 0xffff_ffffL;
		String cached = LABELS.get(key);
		if (cached == null) {
			cached = ItemDefinition.lookup(id).name + (quantity > 1 ? " (" + StringUtils.insertCommasToNumber(Integer.toString(quantity)) + ")" : "") + values(bm(id, quantity), bh(id, quantity));
			LABELS.put(key, cached);
		}
		return cached;
	}

	/**
	 * Saturating sum: when b would carry a past Long.MAX_VALUE, the result stays at
	 * Long.MAX_VALUE.
	 */
	public static long add(long a, long b) {
		return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
	}

	/**
	 * Holder class, so the Client fields are looked up on the first menu call rather than when
	 * GroundLoot484 loads; a missing field fails there.
	 */
	private static final class Access {
		static final Field TEXT, TYPES, IDS, ROW;
		static {
			try {
				TEXT = field("menuActionText");
				TYPES = field("menuActionTypes");
				IDS = field("selectedMenuActions");
				ROW = field("menuActionRow");
			} catch (Exception exception) {
				throw new ExceptionInInitializerError(exception);
			}
		}

		static Field field(String name) throws Exception {
			Field field = Client.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		}
	}

	/**
	 * Tiles are 128 world units wide, so (x << 7) + 64 is a tile's centre; each pile is projected
	 * at most once for labels, at height 64.
	 */
	public static void render(Client client, Deque[][][] deques, int z) {
		LootGlow625.beginFrame();
		for (int x = 0; x < 104; x++)
			for (int y = 0; y < 104; y++) {
				Deque floor = deques[z][x][y];
				if (floor == null) {
					continue;
				}
				// The first label sits 12 pixels above the projected point, and each label adds 12
				// more, so names stack upward with the total above them.
				int lines = 12;
				long bm = 0L, bh = 0L;
				boolean projected = false;
				int tier = 0;
				for (Item item = (Item) floor.getFirst(); item != null; item = (Item) floor.getNext()) {
					// The tier is taken before the visibility check, so hidden items still raise
					// the pile's glow.
					tier = pileTier(tier, item.ID);
					if (!visible(item.ID)) {
						continue;
					}
					bm = add(bm, bm(item.ID, item.itemCount));
					bh = add(bh, bh(item.ID, item.itemCount));
					if (labelled(item.ID)) {
						if (!projected) {
							client.calcEntityScreenPos((x << 7) + 64, 64, (y << 7) + 64);
							projected = true;
						}
						if (client.spriteDrawX >= 0) {
							client.newSmallFont.drawCenteredString(label(item.ID, item.itemCount), client.spriteDrawX, client.spriteDrawY - lines, 0xff_0000, 1);
							lines += 12;
						}
					}
				}
				// sparkles overwrites spriteDrawX and spriteDrawY, so projected is cleared to
				// force a fresh projection for the total.
				if (tier > 0) {
					sparkles(client, x, y, System.nanoTime() / 1_000_000L, tier);
					projected = false;
				}
				if (bm > 0 || bh > 0) {
					if (!projected) {
						client.calcEntityScreenPos((x << 7) + 64, 64, (y << 7) + 64);
					}
					if (client.spriteDrawX >= 0) {
						client.newSmallFont.drawCenteredString("Pile total" + values(bm, bh), client.spriteDrawX, client.spriteDrawY - lines, 0xff_0000, 1);
					}
				}
			}
	}

	public static void sparkles(Client client, int x, int y, long time) {
		sparkles(client, x, y, time, JACKPOT);
	}

	/**
	 * The glow ellipse is sized from four points 54 units out along the axes, clamped to 5..38 by
	 * 2..20 pixels. Each of five sparks runs a 1,800-unit cycle offset per tile and per spark,
	 * rising from height 8 to 72 with alpha sin(cycle times pi) times 0.6; at cycle 0.5 it is at
	 * height 40 with alpha 0.6.
	 */
	public static void sparkles(Client client, int x, int y, long time, int tier) {
		int colour = colour(tier);
		if (colour == 0) {
			return;
		}
		int sx = (x << 7) + 64, sy = (y << 7) + 64;
		client.calcEntityScreenPos(sx, 0, sy);
		if (client.spriteDrawX < 0) {
			return;
		}
		int centreX = client.spriteDrawX, centreY = client.spriteDrawY;
		float width = 0.0F, height = 0.0F;
		for (int i = 0; i < 4; i++) {
			double angle = i * Math.PI / 2.0;
			client.calcEntityScreenPos(sx + (int) (Math.cos(angle) * 54.0), 0, sy + (int) (Math.sin(angle) * 54.0));
			if (client.spriteDrawX >= 0) {
				width = Math.max(width, Math.abs(client.spriteDrawX - centreX));
				height = Math.max(height, Math.abs(client.spriteDrawY - centreY));
			}
		}
		width = Math.max(5.0F, Math.min(38.0F, width));
		height = Math.max(2.0F, Math.min(20.0F, height));
		glow(centreX, centreY, width, height, 0.38F, colour);
		for (int i = 0; i < 5; i++) {
			double cycle = Math.floorMod(time + x * 193L + y * 89L + i * 359L, 1_800) / 1_800.0;
			double angle = i * 2.399963 + cycle * 0.8;
			int radius = 30;
			client.calcEntityScreenPos(sx + (int) (Math.cos(angle) * radius), 8 + (int) (cycle * 64.0), sy + (int) (Math.sin(angle) * radius));
			if (client.spriteDrawX >= 0) {
				float alpha = (float) (Math.sin(cycle * Math.PI) * .6);
				float spark = Math.max(1.8F, Math.min(3.8F, width * .13F));
				glow(client.spriteDrawX, client.spriteDrawY, spark, spark, alpha, colour);
			}
		}
	}

	public static void glow(float centreX, float centreY, float width, float height, float alpha) {
		glow(centreX, centreY, width, height, alpha, colour(JACKPOT));
	}

	public static void glow(float centreX, float centreY, float width, float height, float alpha, int colour) {
		// Non-finite input or non-positive alpha draws nothing, and the alpha used is capped at
		// 0.8.
		if (!Float.isFinite(centreX) || !Float.isFinite(centreY) || !Float.isFinite(width) || !Float.isFinite(height) || !Float.isFinite(alpha) || alpha <= 0.0F) {
			return;
		}
		float maxAlpha = Math.min(.8F, alpha);
		if (HdRuntime.gpu) {
			LootGlow625.add(centreX, centreY, width, height, maxAlpha, colour);
			return;
		}
		int viewWidth = Rasterizer2D.width;
		int[] pixels = Rasterizer2D.pixels;
		if (pixels == null || viewWidth < 1 || width <= 0.0F || height <= 0.0F) {
			return;
		}
		// The ellipse's bounding box is clipped to the Rasterizer2D clip bounds before any pixel
		// is touched.
		int left = Math.max(Rasterizer2D.leftX, (int) Math.floor(centreX - width));
		int right = Math.min(Rasterizer2D.bottomX, (int) Math.ceil(centreX + width));
		int top = Math.max(Rasterizer2D.topY, (int) Math.floor(centreY - height));
		int bottom = Math.min(Rasterizer2D.bottomY, (int) Math.ceil(centreY + height));
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				double nx = (x + .5 - centreX) / width;
				double ny = (y + .5 - centreY) / height;
				double distance = nx * nx + ny * ny;
				if (distance >= 1.0) {
					continue;
				}
				// d is the squared normalised distance from the centre, and pixels with d of 1 or
				// more are skipped; the weight is 256 times alpha times e^(-4d) times (1-d)², so a
				// centre pixel at alpha 0.38 gets 97.
				int glow = (int) Math.round(256.0F * maxAlpha * Math.exp(-4.0 * distance) * (1.0 - distance) * (1.0 - distance));
				if (glow <= 0) {
					continue;
				}
				int offset = y * viewWidth + x;
				int destination = pixels[offset];
				int inverse = 256 - glow;
				// Each channel becomes (destination times (256 minus weight) plus colour times
				// weight) shifted right by 8.
				pixels[offset] = (((destination >> 16 & 255) * inverse + (colour >> 16 & 255) * glow) >> 8 << 16)
						| (((destination >> 8 & 255) * inverse + (colour >> 8 & 255) * glow) >> 8 << 8)
						| (((destination & 255) * inverse + (colour & 255) * glow) >> 8);
			}
		}
	}

	public static String colourMenu(String name, int id) {
		return name.replace("@lre@", visible(id) ? "@red@" : "@whi@");
	}

	/**
	 * Codes of 2000 or more have 2000 removed first, so 2511 matches the same as 511.
	 */
	public static boolean groundAction(int action) {
		if (action >= 2000) {
			action -= 2000;
		}
		return action == 511 || action == 94 || action == 652 || action == 567 || action == 234
				|| action == 244 || action == 213 || action == 1448;
	}

	/**
	 * Only the first menuActionRow entries are checked, and matching text is rewritten in the
	 * client's own array.
	 */
	public static void menu(Client client) {
		try {
			String[] text = (String[]) Access.TEXT.get(client);
			int[] actions = (int[]) Access.TYPES.get(client);
			int[] ids = (int[]) Access.IDS.get(client);
			int rows = Access.ROW.getInt(client);
			for (int i = 0; i < rows; i++)
				if (groundAction(actions[i]) && text[i] != null)
					text[i] = colourMenu(text[i], ids[i]);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException("Ground menu access", exception);
		}
	}
}
