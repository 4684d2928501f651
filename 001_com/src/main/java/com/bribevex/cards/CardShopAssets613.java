/*
 * Supplies generated content for a card shop: two floor overlays, object definitions for the ids
 * in IDS, a shopkeeper copied from NPC 522, and procedurally built models. An object id's position
 * in IDS selects its name, size, collision, options and geometry, so ids and indices must stay
 * aligned. Definitions and base models are built on first request and cached. model then builds a
 * new Model from the cached base on each call, rotates it, lights it and tags it. Card art and
 * signs are drawn with Java2D, then turned into coloured quads, one per horizontal run of matching
 * pixels.
 */
package com.bribevex.cards;

import com.bribevex.cache.def.FloorDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.SkateDisplayDepth550;
import com.bribevex.expansion.SkatePark554;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Card shop objects, floor overlays, shopkeeper and their generated models.
 */
public final class CardShopAssets613 {

	/**
	 * Must stay sorted ascending because handles, object and model use binary search. Indices 0-7
	 * and 20 have their own geometry; indices 8-19 are framed cards.
	 */
	public static final int[] IDS = {
			32154, 32164, 32166, 32168, 32170,
			32298, 32300, 32302, 32306, 32310, 32328, 32332, 32336, 32354,
			32374, 32376, 32378, 32382, 32390,
			32504, 32540
	};
	public static final int NPC = 15421;

	private static final Map<Integer, ObjectDefinition> objects = new HashMap<>();
	private static final Map<Integer, Model> models = new HashMap<>();
	private static NpcDefinition keeper;

	/**
	 * Colours are stored already converted by SkatePark554.colour, so model code can compare them
	 * directly with triangle colours, as model does for GLASS.
	 */
	private static final int DARK = col(0x1c2229);
	private static final int METAL = col(0xbccbd1);
	private static final int GLASS = col(0x8bb5c5);
	private static final int RED = col(0xa92f3d);
	private static final int GOLD = col(0xcaa96b);

	private static int col(int rgb) {
		return SkatePark554.colour(rgb);
	}

	public static void floors() {
		try {
			// Throws rather than replace an overlay already present in slot 174 or 175.
			for (int i = 174; i < 176; i++) {
				if (FloorDefinition.overlays.length > i && FloorDefinition.overlays[i] != null) {
					throw new IllegalStateException("Card shop floor collision");
				}
			}
			// Sets the table length to exactly 176, padding with nulls when shorter or dropping
			// entries past index 175 when longer.
			FloorDefinition.overlays = Arrays.copyOf(FloorDefinition.overlays, 176);
			Constructor<FloorDefinition> ctor = FloorDefinition.class.getDeclaredConstructor();
			ctor.setAccessible(true);
			// generateHsl is called reflectively after rgb is set, so the derived colour values
			// follow the new rgb.
			Method hsl = FloorDefinition.class.getDeclaredMethod("generateHsl");
			hsl.setAccessible(true);
			int[] colours = { 0x17131f, 0x6c2b9d };
			for (int i = 0; i < 2; i++) {
				FloorDefinition floor = ctor.newInstance();
				floor.rgb = colours[i];
				floor.anotherRgb = -1;
				floor.texture = -1;
				floor.occlude = true;
				hsl.invoke(floor);
				FloorDefinition.overlays[174 + i] = floor;
			}
		} catch (Exception e) {
			throw new IllegalStateException("Card shop floor", e);
		}
	}

	public static boolean handles(int id) {
		return Arrays.binarySearch(IDS, id) >= 0;
	}

	public static ObjectDefinition object(int type) {
		if (!handles(type)) {
			return null;
		}
		ObjectDefinition definition = objects.get(type);
		if (definition != null) {
			return definition;
		}
		// Example: 32300 sits at index 6, so it becomes "Shop counter", 2 by 1 tiles, solid and
		// impenetrable.
		int index = Arrays.binarySearch(IDS, type);
		definition = new ObjectDefinition();
		definition.reset();
		definition.type = type;
		// Indices 8-19 have no case of their own and fall through to "Framed monster card".
		definition.name =
				index == 0 ? "Oak plank floor" :
						index == 1 ? "Card shop wall" :
								index == 2 ? "Card packs and deck boxes" :
										index == 3 ? "Glass card display" :
												index == 4 ? "Monster Cards table" :
														index == 5 ? "Card table chair" :
																index == 6 ? "Shop counter" :
																		index == 7 ? "Brightmoor Monster Cards" :
																				index == 20 ? "Employee only barrier" :
																						"Framed monster card";
		definition.description = "Brightmoor Monster Cards. Collect, build a team and play.";
		// The table (index 4) is 3 by 2 tiles. The shelves, display and counter are 2 wide, the
		// sign is 3 wide, and everything else is 1 by 1.
		definition.objectSizeX = index == 2 || index == 3 || index == 6 ? 2 : index == 4 || index == 7 ? 3 : 1;
		definition.objectSizeY = index == 4 ? 2 : 1;
		// Leaves no model ids or types on the definition; the geometry comes from model instead.
		definition.modelIds = null;
		definition.modelTypes = null;
		// The floor, chair, sign and framed cards (indices 0, 5, 7 and 8-19) are passable.
		definition.solid = index == 1 || index == 2 || index == 3 || index == 4 || index == 6 || index == 20;
		definition.impenetrable = definition.solid;
		definition.isInteractive = index == 4 || index == 5;
		definition.interactions = index == 5 ? new String[] { "Sit-down", null, null, null, null }
				: index == 4 ? new String[] { "Play", null, null, null, null }
				: null;
		definition.contouredGround = false;
		definition.occludes = false;
		definition.castsShadow = false;
		objects.put(type, definition);
		return definition;
	}

	public static NpcDefinition npc() {
		if (keeper != null) {
			return keeper;
		}
		try {
			// Copies the fields of NPC 522 with the same reflective, array-cloning scheme used for
			// card items. The fields below then override identity, name and menu.
			NpcDefinition source = NpcDefinition.lookup(522);
			NpcDefinition npc = new NpcDefinition();
			for (Field field : NpcDefinition.class.getDeclaredFields()) {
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
				field.set(npc, value);
			}
			npc.id = NPC;
			npc.interfaceType = NPC;
			npc.name = "Brightmoor Card Shop";
			npc.actions = new String[] { "Browse", null, "Trade", null, null };
			npc.combatLevel = 0;
			npc.drawMinimapDot = true;
			npc.clickable = true;
			keeper = npc;
			return keeper;
		} catch (Exception e) {
			throw new IllegalStateException("Card shopkeeper", e);
		}
	}

	private static void art(SkatePark554.Mesh mesh, BufferedImage image, int x, int y, int z,
			int width, int height) {
		// Downscales the art to 40 by 56 pixels. Each row is scanned for runs of equal converted
		// colour, and one quad is emitted per run. Row 0 is placed at the top (y + height). With
		// width 102, each column spans 2.55 units.
		BufferedImage pixels = new BufferedImage(40, 56, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = pixels.createGraphics();
		graphics.drawImage(image, 0, 0, 40, 56, null);
		graphics.dispose();
		for (int row = 0; row < 56; row++) {
			int column = 0;
			while (column < 40) {
				int colour = col(pixels.getRGB(column, row) & 0xffffff);
				int end = column + 1;
				while (end < 40 && col(pixels.getRGB(end, row) & 0xffffff) == colour) {
					end++;
				}
				double left = x + column * width / 40.0;
				double right = x + end * width / 40.0;
				double top = y + height - row * height / 56.0;
				double bottom = y + height - (row + 1) * height / 56.0;
				mesh.quad(left, bottom, z, right, bottom, z, right, top, z, left, top, z, colour);
				column = end;
			}
		}
	}

	private static BufferedImage card(int id) {
		BufferedImage image = new BufferedImage(120, 168, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = CardArt613.graphics(image);
		CardArt613.card(g, id, 0, 0, 120, 168, -1, 1000L);
		g.dispose();
		return image;
	}

	private static void words(SkatePark554.Mesh mesh, String value, int x, int y, int z,
			int width, int height) {
		// The text is drawn at half the requested size, and each pixel later becomes 2 by 2 units.
		// Example: width 235 and height 34 give a 117 by 17 image with a starting font size of
		// max(8, 14) = 14.
		BufferedImage text = new BufferedImage(Math.max(1, width / 2), height / 2,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = text.createGraphics();
		g.setFont(new Font("SansSerif", Font.BOLD, Math.max(8, height / 2 - 3)));
		g.setColor(Color.WHITE);
		// Shrinks the font one point at a time until the string fits the image width or the size
		// reaches 5.
		while (g.getFontMetrics().stringWidth(value) > text.getWidth() && g.getFont().getSize() > 5) {
			g.setFont(g.getFont().deriveFont(g.getFont().getSize() - 1f));
		}
		// Centres the text horizontally with its baseline 3 pixels above the bottom edge.
		g.drawString(value, (text.getWidth() - g.getFontMetrics().stringWidth(value)) / 2, text.getHeight() - 3);
		g.dispose();
		for (int row = 0; row < text.getHeight(); row++) {
			int column = 0;
			while (column < text.getWidth()) {
				// Pixels with alpha below 80 are skipped. Each run of opaque pixels becomes one
				// GOLD quad two units tall.
				if ((text.getRGB(column, row) >>> 24) < 80) {
					column++;
					continue;
				}
				int end = column + 1;
				while (end < text.getWidth() && (text.getRGB(end, row) >>> 24) >= 80) {
					end++;
				}
				mesh.quad(x + column * 2, y + height - row * 2 - 2, z,
						x + end * 2, y + height - row * 2 - 2, z,
						x + end * 2, y + height - row * 2, z,
						x + column * 2, y + height - row * 2, z, GOLD);
				column = end;
			}
		}
	}

	/**
	 * Builds one object's geometry in local units, choosing the branch by its index in IDS. The
	 * footprint passed to build is objectSize times 64 on each axis.
	 */
	private static Model make(int index) {
		SkatePark554.Mesh mesh = new SkatePark554.Mesh();
		int wood = col(0xb8aa8b);
		if (index == 0) {
			int[] colours = { 0xafa58e, 0xc3b79f, 0xb7ac94, 0xc9bea8 };
			for (int board = 0; board < 4; board++) {
				// Four 31-wide boards at 32-unit spacing, each with a darker seam quad just above
				// the surface at z 64.
				mesh.box(board * 32, 0, 0, board * 32 + 31, 2, 128, col(colours[board]));
				mesh.quad(board * 32, 2.2, 64, board * 32 + 31, 2.2, 64,
						board * 32 + 31, 2.2, 65, board * 32, 2.2, 65, col(0x928977));
			}
		} else if (index == 1) {
			mesh.box(0, 0, 108, 128, 254, 128, RED);
			mesh.box(0, 0, 105, 128, 80, 108, DARK);
			mesh.box(0, 4, 101, 128, 11, 108, METAL);
			mesh.box(0, 240, 100, 128, 246, 110, col(0xe4eddc));
		} else if (index == 2) {
			mesh.box(0, 0, 94, 256, 224, 120, DARK);
			for (int y = 18; y < 218; y += 14) {
				mesh.box(0, y, 92, 256, y + 2, 94, METAL);
			}
			for (int shelf = 20; shelf <= 170; shelf += 50) {
				mesh.box(2, shelf, 24, 254, shelf + 4, 96, DARK);
				for (int card = 0; card < 8; card++) {
					int x = 10 + card * 30;
					mesh.box(x, shelf + 4, 44, x + 22, shelf + 39, 77,
							col(CardCatalogue.ALL[(card + shelf / 50) % 24].color));
					mesh.box(x + 2, shelf + 8, 42, x + 20, shelf + 11, 44, METAL);
					mesh.box(x + 6, shelf + 15, 42, x + 16, shelf + 30, 44, DARK);
				}
			}
		} else if (index == 3) {
			mesh.box(0, 0, 8, 256, 20, 120, DARK);
			for (int x : new int[] { 3, 248 }) {
				for (int z : new int[] { 10, 114 }) {
					mesh.box(x, 18, z, x + 5, 108, z + 5, METAL);
				}
			}
			for (int y : new int[] { 25, 62, 104 }) {
				mesh.box(3, y, 10, 253, y + 3, 119, GLASS);
			}
			for (int y : new int[] { 28, 65 }) {
				for (int i = 0; i < 7; i++) {
					int x = 12 + i * 33;
					mesh.box(x, y, 20, x + 24, y + 2, 62,
							col(CardCatalogue.ALL[(i + y) % 24].color));
					mesh.box(x + 4, y + 2, 24, x + 19, y + 3, 51, DARK);
				}
			}
			mesh.quad(4, 22, 8, 252, 22, 8, 252, 103, 8, 4, 103, 8, GLASS);
			mesh.box(0, 108, 6, 256, 115, 12, DARK);
			mesh.box(0, 108, 116, 256, 115, 122, DARK);
			mesh.box(0, 108, 12, 6, 115, 116, DARK);
			mesh.box(250, 108, 12, 256, 115, 116, DARK);
			mesh.quad(6, 111, 12, 250, 111, 12, 250, 111, 116, 6, 111, 116, GLASS);
		} else if (index == 4) {
			for (int x : new int[] { 15, 352 }) {
				for (int z : new int[] { 15, 226 }) {
					mesh.box(x, 0, z, x + 16, 78, z + 16, DARK);
				}
			}
			mesh.box(0, 77, 0, 384, 90, 256, DARK);
			mesh.box(10, 90, 10, 374, 92, 246, col(0x284f57));
			for (int z : new int[] { 30, 145 }) {
				mesh.box(60, 93, z, 324, 94, z + 80, col(0x152e3d));
				for (int card = 0; card < 3; card++) {
					int x = 88 + card * 78;
					mesh.box(x, 95, z + 17, x + 40, 96, z + 67, GOLD);
					mesh.box(x + 3, 96, z + 20, x + 37, 97, z + 64,
							col(CardCatalogue.ALL[card * 8].color));
				}
			}
			mesh.box(20, 93, 105, 48, 109, 146, GOLD);
			mesh.box(337, 93, 105, 365, 109, 146, col(0xb8bfcb));
		} else if (index == 5) {
			for (int x : new int[] { 25, 94 }) {
				for (int z : new int[] { 20, 89 }) {
					mesh.box(x, 0, z, x + 6, 48, z + 6, METAL);
				}
			}
			mesh.box(20, 45, 16, 108, 55, 102, DARK);
			mesh.box(20, 54, 96, 108, 124, 106, RED);
		} else if (index == 6) {
			mesh.box(0, 0, 8, 256, 95, 120, DARK);
			mesh.box(0, 95, 2, 256, 105, 126, wood);
			mesh.box(155, 105, 44, 224, 113, 99, col(0x343942));
			mesh.box(173, 113, 79, 224, 157, 87, DARK);
			mesh.box(177, 117, 77, 220, 152, 79, col(0x5a918e));
			words(mesh, "CARD SHOP", 10, 30, 6, 235, 34);
		} else if (index == 7) {
			mesh.box(0, 80, 103, 384, 237, 118, DARK);
			mesh.box(4, 84, 100, 380, 233, 103, GOLD);
			mesh.box(10, 90, 98, 374, 227, 100, col(0x132b3b));
			words(mesh, "BRIGHTMOOR", 18, 174, 96, 348, 40);
			words(mesh, "MONSTER CARDS", 18, 126, 96, 348, 40);
			words(mesh, "COLLECT  /  BUILD  /  BATTLE", 18, 99, 96, 348, 24);
		} else if (index == 20) {
			mesh.box(0, 0, 10, 10, 102, 28, DARK);
			mesh.box(118, 0, 10, 128, 102, 28, DARK);
			mesh.box(8, 14, 14, 120, 93, 24, DARK);
			mesh.box(8, 89, 10, 120, 98, 28, wood);
			mesh.box(59, 96, 15, 69, 160, 25, METAL);
			mesh.box(8, 110, 10, 120, 178, 20, DARK);
			mesh.box(12, 114, 8, 116, 174, 10, RED);
			words(mesh, "EMPLOYEE", 16, 143, 6, 96, 25);
			words(mesh, "ONLY", 16, 117, 6, 96, 25);
		} else {
			// Maps indices 8-19 to a theme. The card drawn is theme * 4 + 1 for an even index and
			// theme * 4 + 3 for an odd one. Example: index 8 gives 8 * 4 + 1 = 33, and index 9
			// gives 16 * 4 + 3 = 67.
			int[] themes = { 8, 16, 18, 19, 21, 20, 22, 23, 13, 17, 14, 15 };
			mesh.box(6, 82, 98, 122, 238, 107, DARK);
			mesh.box(9, 85, 95, 119, 235, 98, GOLD);
			art(mesh, card(themes[index - 8] * 4 + ((index & 1) == 0 ? 1 : 3)),
					13, 89, 93, 102, 142);
		}
		// Calling object here also caches the definition if it was not yet built.
		Model model = mesh.build(object(IDS[index]).objectSizeX * 64,
				object(IDS[index]).objectSizeY * 64);
		// After building, pulls the shelves by 13 and the sign by 11 toward lower z. Distances are
		// then recomputed because the vertices moved.
		if (index == 2 || index == 7) {
			int forward = index == 2 ? 13 : 11;
			for (int vertex = 0; vertex < model.numVertices; vertex++) {
				model.vertexZ[vertex] -= forward;
			}
			model.calculateDistances();
		}
		return model;
	}

	/**
	 * Synchronized so that concurrent first requests for an id build and store only one base
	 * model.
	 */
	public static synchronized Model model(int id, int rotation) {
		if (!handles(id)) {
			return null;
		}
		Model base = models.get(id);
		if (base == null) {
			base = make(Arrays.binarySearch(IDS, id));
			models.put(id, base);
		}
		Model model = new Model(false, true, false, base);
		// rotation & 3 keeps 0-3 quarter turns; for example, 5 gives one turn.
		for (int i = 0; i < (rotation & 3); i++) {
			model.rotate90Degrees();
		}
		model.light(84, 1100, -30, -60, -40, true);
		// For the glass display, faces whose low 16 colour bits equal GLASS get alpha 180, and
		// every other face keeps 0.
		if (id == IDS[3]) {
			model.face_alpha = new int[model.numTriangles];
			for (int face = 0; face < model.numTriangles; face++) {
				if ((model.triangleColours[face] & 0xffff) == GLASS) {
					model.face_alpha[face] = 180;
				}
			}
		}
		model.calculateDistances();
		return SkateDisplayDepth550.tagRail(model);
	}

	private CardShopAssets613() {
	}
}
