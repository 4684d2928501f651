/*
 * Builds and animates a single-zero roulette table and a two-die percentile dice game for the
 * client. install() builds two interfaces out of widgets and fills their image widgets with a
 * first frame. receive() takes server messages that set the winning pocket or dice roll and a
 * start time. tick() redraws the wheel and dice images into widget sprites at up to about 30
 * frames a second, and world() draws a small dice sprite above the host NPC. definition() and
 * table() relabel object 13297 and add a coloured wheel model on top of its base model.
 */
package com.bribevex;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.Npc;
import com.bribevex.entity.model.Model;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.graphics.widget.Widget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Roulette401 {

	/**
	 * Pockets in wheel order, clockwise from zero. Slice i of the drawn wheel and slot i of the
	 * table model both take their colour from ORDER[i].
	 */
	static final int[] ORDER = {
		0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11,
		30, 8, 23, 10, 5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18,
		29, 7, 28, 12, 35, 3, 26
	};

	static final Set<Integer> RED = new HashSet<>(Arrays.asList(
		1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36));

	/**
	 * begin() sets root, which node() gives every new widget as its parent. decoration is a
	 * running id counter for frames and button labels, so ids are taken in the order the helpers
	 * are called.
	 */
	static int root, decoration;
	static List<int[]> children;
	/**
	 * spinStart and diceStart stay 0 until a message arrives, and seconds() turns 0 into 99 so
	 * that both animations show their resting pose.
	 */
	static long spinId = -1, diceId = -1, spinStart, diceStart, lastFrame;
	static int pocket = 0, diceNumber = 100, npcIndex = -1;
	static Field npcs;
	static Sprite worldDice;

	/**
	 * Creates a widget and registers it directly in Widget.interfaceCache at the given id,
	 * replacing any entry already there.
	 */
	static Widget node(int id, int type, int w, int h) {
		Widget widget = new Widget();
		widget.id = id;
		widget.parent = root;
		widget.type = type;
		widget.width = w;
		widget.height = h;
		widget.hoverType = -1;
		Widget.interfaceCache[id] = widget;
		return widget;
	}

	/**
	 * Only queues the id and offset. The root widget receives its children when finish() runs.
	 */
	static void child(int id, int x, int y) {
		children.add(new int[] {id, x, y});
	}

	static void rect(int id, int x, int y, int w, int h, int color) {
		Widget widget = node(id, 3, w, h);
		widget.filled = true;
		widget.textColor = color;
		child(id, x, y);
	}

	/**
	 * x is the centre of the text. The widget is w wide and placed at x - w/2, so centred text
	 * lands on x.
	 */
	static void text(int id, int x, int y, int w, String string, int font, int color) {
		Widget widget = node(id, 4, w, 14);
		widget.defaultText = string;
		widget.secondaryText = "";
		widget.textDrawingAreas = Widget.fonts[font];
		widget.centerText = true;
		widget.textColor = color;
		widget.textShadow = true;
		child(id, x - w / 2, y);
	}

	/**
	 * The label is a separate text widget centred over the rectangle. Its y of y + (h - 11) / 2
	 * centres a line about 11 pixels high, for example y + 3 for a 16-pixel button.
	 */
	static void button(int id, int x, int y, int w, int h, String label, int color) {
		rect(id, x, y, w, h, color);
		Widget widget = Widget.interfaceCache[id];
		widget.atActionType = 1;
		widget.tooltip = label;
		text(decoration++, x + w / 2, y + (h - 11) / 2, w, label, 0, 0xFFFFFF);
	}

	static void image(int id, int x, int y, int w, int h) {
		Widget widget = node(id, 5, w, h);
		widget.disabledSprite = widget.enabledSprite = new Sprite(w, h);
		child(id, x, y);
	}

	/**
	 * Must come before any rect, text, button or image call for an interface. It resets the child
	 * list and adds three nested frame rectangles, each one inset from the last.
	 */
	static void begin(int id) {
		root = id;
		children = new ArrayList<>();
		node(id, 0, 512, 334).scrollMax = 334;
		rect(decoration++, 5, 5, 502, 324, 0x18251F);
		rect(decoration++, 9, 9, 494, 316, 0x9D7942);
		rect(decoration++, 12, 12, 488, 310, 0x144B39);
	}

	/**
	 * Uses the root and children left by the latest begin(), so each interface needs exactly one
	 * begin/finish pair around its elements.
	 */
	static void finish() {
		Widget parent = Widget.interfaceCache[root];
		parent.totalChildren(children.size());
		for (int i = 0; i < children.size(); i++) {
			int[] child = children.get(i);
			parent.child(i, child[0], child[1], child[2]);
		}
	}

	public static void install() {
		// Grows the cache so that ids up to 65999 fit. The check below covers only the roulette
		// decoration ids from 65600; the dice decorations start at 64900.
		if (Widget.interfaceCache.length < 66000)
			Widget.interfaceCache = Arrays.copyOf(Widget.interfaceCache, 66000);
		for (int i = 65600; i < 65800; i++)
			if (Widget.interfaceCache[i] != null)
				throw new IllegalStateException("Roulette decoration collision " + i);
		decoration = 65600;
		begin(64400);
		text(64401, 256, 17, 480, "SINGLE-ZERO ROULETTE", 2, 0xFFDC86);
		text(64402, 256, 36, 480, "Place your bets", 0, 0xFFFFFF);
		image(64500, 26, 62, 200, 200);
		// Number buttons use id 64420 + n. Zero spans the full width of the grid above row one.
		button(64420, 243, 61, 246, 19, "0", 0x218A59);
		// Three columns 62 pixels apart and rows 13 pixels apart. For example, 14 gives column (13
		// % 3) = 1 and row 13 / 3 = 4, so it sits at x 305, y 135.
		for (int i = 1; i <= 36; i++)
			button(64420 + i, 243 + (i - 1) % 3 * 62, 83 + (i - 1) / 3 * 13, 59,
				12, Integer.toString(i), RED.contains(i) ? 0xA1353A : 0x22282B);
		// Each column bet button is 49 pixels tall and so sits beside four 13-pixel number rows.
		for (int i = 0; i < 3; i++)
			button(64466 + i, 431, 83 + i * 52, 58, 49,
				new String[] {"1st col", "2nd col", "3rd col"}[i], 0x286E51);
		String[] outside = {
			"Red", "Black", "Odd", "Even", "1-18", "19-36",
			"1st12", "2nd12", "3rd12"
		};
		// Nine outside bets with ids 64457 to 64465, three to a row. Only Red and Black take their
		// own colours.
		for (int i = 0; i < outside.length; i++)
			button(64457 + i, 243 + i % 3 * 83, 242 + i / 3 * 16, 80, 14,
				outside[i], i == 0 ? 0xA1353A : i == 1 ? 0x22282B : 0x286E51);
		text(64404, 126, 278, 215, "Your bets: 0 BM", 0, 0xFFDC86);
		text(64405, 126, 291, 215, "Chip: 100 BM", 0, 0xFFFFFF);
		text(64406, 126, 264, 215, "Last payout: 0 BM", 0, 0xFFDC86);
		text(64407, 256, 51, 480, "Recent: []", 0, 0xC2D7CB);
		text(64408, 256, 309, 480, "", 0, 0xD8E5DB);
		button(64484, 243, 294, 80, 16, "Chip size", 0x2D7159);
		button(64480, 326, 294, 60, 16, "Clear", 0x2D7159);
		button(64481, 389, 294, 47, 16, "Rules", 0x2D7159);
		button(64482, 439, 294, 50, 16, "Close", 0x794440);
		// These two empty 1-pixel texts lie below the 334-pixel panel. receive() accepts messages
		// only for 64409.
		text(64403, 0, 340, 1, "", 0, 0xFFFFFF);
		text(64409, 0, 355, 1, "", 0, 0xFFFFFF);
		finish();
		decoration = 64900;
		begin(64800);
		text(64801, 256, 23, 480, "55x2 - PERCENTILE DICE", 2, 0xFFDC86);
		text(64802, 256, 48, 480, "55 through 100 wins x2 | 1 through 54 loses", 0,
			0xFFFFFF);
		image(64820, 76, 69, 360, 171);
		text(64803, 256, 248, 470, "Click Wager to roll with the host", 1,
			0xFFDC86);
		text(64804, 256, 269, 470, "Tens + ones dice | 00 + 0 means 100", 0,
			0xC2D7CB);
		button(64810, 144, 293, 108, 23, "Wager", 0x2D7159);
		button(64811, 260, 293, 108, 23, "Close", 0x794440);
		finish();
		// A null client makes tick() render both the wheel and the dice whatever interface is
		// open, so the image widgets start with a frame.
		tick(null);
		PlayerDice403.install();
		Slots405.install();
	}

	// Messages: roul:spin:<event>:<pocket>:<age in 600ms ticks> or roul:dice:<event>:<npc>:<roll>
	public static boolean receive(Client client, String message, int widgetId) {
		// Any "roul:" message for 64409 returns true even when it is malformed. Parse errors and
		// missing pieces are caught as RuntimeException and the message is dropped.
		if (widgetId == 64409 && message != null && message.startsWith("roul:")) {
			try {
				String[] pieces = message.split(":");
				long event = Long.parseLong(pieces[2]);
				if (pieces[1].equals("spin")) {
					int result = Integer.parseInt(pieces[3]);
					int age = Integer.parseInt(pieces[4]);
					// An age of 14 ticks is 14 × 0.6 s = 8.4 s, the full spin length. Repeating
					// the last event id is ignored, so a resent message does not restart the spin.
					if (result >= 0 && result <= 36 && age >= 0 && age <= 14
						&& event != spinId) {
						spinId = event;
						pocket = result;
						// Backdates the start so that a late receiver joins the spin part-way. An
						// age of 5 puts the start 3.0 s in the past.
						spinStart = System.nanoTime() - age * 600_000_000L;
					}
				} else if (pieces[1].equals("dice")) {
					int person = Integer.parseInt(pieces[3]);
					int result = Integer.parseInt(pieces[4]);
					if (result >= 1 && result <= 100 && person >= 0
						&& event != diceId) {
						diceId = event;
						npcIndex = person;
						diceNumber = result;
						diceStart = System.nanoTime();
					}
				}
			} catch (RuntimeException ignored) {
			}
			return true;
		}
		return false;
	}

	static double seconds(long start) {
		// Negative elapsed time is clamped to zero, so a start in the future shows the first
		// frame.
		return start == 0 ? 99 : Math.max(0.0, (System.nanoTime() - start) / 1_000_000_000.0);
	}

	public static void tick(Client client) {
		Slots405.tick(client);
		// Skips drawing until install() has registered the image widgets. Slots405 still ticks
		// first on every call.
		if (Widget.interfaceCache == null || Widget.interfaceCache.length <= 64820
			|| Widget.interfaceCache[64500] == null)
			return;
		long now = System.nanoTime();
		// Limits redraws to one every 33 ms, about 30 per second. Calls in between return without
		// drawing.
		if (now - lastFrame < 33_000_000L)
			return;
		lastFrame = now;
		if (client == null || Client.openInterfaceId == 64400)
			put(64500, wheel(seconds(spinStart)));
		if (client == null || Client.openInterfaceId == 64800)
			put(64820, dice(360, 171, seconds(diceStart)));
		// The world sprite is kept for 12 seconds after a roll, the same cutoff world() uses.
		if (seconds(diceStart) < 12)
			worldDice = sprite(dice(116, 76, seconds(diceStart)));
	}

	static void put(int id, BufferedImage image) {
		Widget widget = Widget.interfaceCache[id];
		if (widget == null)
			return;
		// Stretches the image when its size differs from the widget. The 218×218 wheel is drawn
		// into the 200×200 widget 64500, while the 360×171 dice image matches 64820.
		if (image.getWidth() != widget.width || image.getHeight() != widget.height) {
			BufferedImage resized = new BufferedImage(widget.width,
				widget.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = graphics(resized);
			graphics.drawImage(image, 0, 0, widget.width, widget.height, null);
			graphics.dispose();
			image = resized;
		}
		widget.disabledSprite = widget.enabledSprite = sprite(image);
	}

	static Sprite sprite(BufferedImage image) {
		Sprite sprite = new Sprite(image.getWidth(), image.getHeight());
		image.getRGB(0, 0, image.getWidth(), image.getHeight(),
			sprite.myPixels, 0, image.getWidth());
		return sprite;
	}

	static Graphics2D graphics(BufferedImage image) {
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setFont(new Font("SansSerif", Font.BOLD, 10));
		return graphics;
	}

	/**
	 * Linear search over the 37 pockets. A number not in ORDER maps to slot 0, the zero pocket.
	 */
	static int index(int number) {
		for (int i = 0; i < 37; i++)
			if (ORDER[i] == number)
				return i;
		return 0;
	}

	/**
	 * Eases over 8.4 s with a cubic ease-out, adding 12π (six turns) in total. At the end the
	 * angle is -π/2 - (index + 0.5) × slice plus six full turns, so the middle of the winning
	 * slice stops at the top. For pocket 32 (index 1), the offset is -π/2 - 1.5 × 2π/37.
	 */
	public static double rotation(double seconds) {
		double timed = Math.min(1.0, seconds / 8.4);
		return -Math.PI / 2 - (index(pocket) + 0.5) * Math.PI * 2 / 37
			+ 12 * Math.PI * (1 - Math.pow(1 - timed, 3));
	}

	public static BufferedImage wheel(double seconds) {
		BufferedImage image = new BufferedImage(218, 218, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = graphics(image);
		graphics.setColor(new Color(0x144B39));
		graphics.fillRect(0, 0, 218, 218);
		graphics.setColor(new Color(0x473022));
		graphics.fillOval(0, 0, 218, 218);
		graphics.setColor(new Color(0xD3B46A));
		graphics.setStroke(new BasicStroke(3));
		graphics.drawOval(3, 3, 211, 211);
		double base = rotation(seconds), slice = Math.PI * 2 / 37;
		for (int i = 0; i < 37; i++) {
			// Slice i runs from base + i × slice, so slice i and the pocket order in ORDER[i] turn
			// together with the wheel.
			double angle = base + i * slice;
			graphics.setColor(ORDER[i] == 0 ? new Color(0x218A59)
				: RED.contains(ORDER[i]) ? new Color(0xB63237)
				: new Color(0x20252C));
			graphics.fill(new Arc2D.Double(12, 12, 194, 194,
				-Math.toDegrees(angle), -Math.toDegrees(slice), Arc2D.PIE));
			graphics.setColor(new Color(0xDFC47F));
			graphics.setStroke(new BasicStroke(0.5f));
			graphics.draw(new Line2D.Double(109, 109, 109 + 97 * Math.cos(angle),
				109 + 97 * Math.sin(angle)));
			double mid = angle + slice / 2;
			String label = ORDER[i] + "";
			int lx = (int) (109 + 83 * Math.cos(mid));
			int ly = (int) (109 + 83 * Math.sin(mid));
			graphics.setColor(Color.WHITE);
			graphics.drawString(label,
				lx - graphics.getFontMetrics().stringWidth(label) / 2, ly + 3);
		}
		graphics.setColor(new Color(0x68472B));
		graphics.fillOval(50, 50, 118, 118);
		graphics.setColor(new Color(0xCFA95A));
		graphics.setStroke(new BasicStroke(3));
		graphics.drawOval(51, 51, 116, 116);
		graphics.fillOval(98, 98, 22, 22);
		// Crossed handles on the hub, turning with the wheel.
		graphics.setStroke(new BasicStroke(5));
		graphics.draw(new Line2D.Double(109 + 34 * Math.cos(base),
			109 + 34 * Math.sin(base), 109 - 34 * Math.cos(base),
			109 - 34 * Math.sin(base)));
		graphics.draw(new Line2D.Double(109 + 34 * Math.sin(base),
			109 - 34 * Math.cos(base), 109 - 34 * Math.sin(base),
			109 + 34 * Math.cos(base)));
		// Uses the same 8.4 s as the wheel. At the end the angle is -π/2 and the radius is 68, so
		// the ball rests at the top, over the winning slice.
		double ballTime = Math.min(1, seconds / 8.4);
		double angle = -Math.PI / 2 + 16 * Math.PI * Math.pow(1 - ballTime, 3);
		double radius = 68 + 30 * Math.pow(1 - ballTime, 2);
		int ballX = (int) (109 + radius * Math.cos(angle));
		int ballY = (int) (109 + radius * Math.sin(angle));
		graphics.setColor(new Color(0x222222));
		// A dark disc offset down-right of the white one draws the ball's shadow.
		graphics.fillOval(ballX - 3, ballY - 2, 8, 8);
		graphics.setColor(Color.WHITE);
		graphics.fillOval(ballX - 4, ballY - 4, 7, 7);
		graphics.dispose();
		return image;
	}

	public static BufferedImage dice(int width, int height, double seconds) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = graphics(image);
		graphics.setColor(new Color(0x144B39));
		graphics.fillRect(0, 0, width, height);
		// Everything is laid out in a 360×171 space and scaled. The 116×76 world sprite uses the
		// same code at a smaller size.
		graphics.scale(width / 360.0, height / 171.0);
		boolean rolling = seconds < 3;
		// For the first 3 seconds, chaos shrinks from 25 to 0 and tilts the dice through drawDie,
		// while bounce is a shrinking bounce up to 22 pixels.
		double chaos = rolling ? Math.pow(1 - seconds / 3, 2) * 25 : 0;
		double bounce = rolling ? Math.abs(Math.sin(seconds * 13))
			* (1 - seconds / 3) * 22 : 0;
		for (int i = 0; i < 2; i++) {
			double fall = (i == 0 ? 1 : -1) * chaos;
			int cx = 124 + i * 112;
			int cy = (int) (96 - bounce);
			graphics.setColor(new Color(0x0B3025));
			graphics.fillOval(cx - 42, 132, 84, 13);
			drawDie(graphics, cx, cy, fall, i == 0);
			graphics.setColor(new Color(0xF8F0D9));
			graphics.fillOval(cx - 23, cy - 23, 46, 46);
			graphics.setColor(new Color(0x302A20));
			graphics.setFont(new Font("SansSerif", Font.BOLD, 25));
			// While rolling, each die shows a digit cycling about 23 times a second, with the
			// second die three digits ahead. Afterwards, a roll of 57 shows "50" and "7", and 100
			// shows "00" and "0".
			int shown = rolling ? ((int) (seconds * 23) + i * 3) % 10
				: (i == 0 ? diceNumber % 100 / 10 : diceNumber % 10);
			String label = i == 0 ? shown + "0" : shown + "";
			graphics.drawString(label,
				cx - graphics.getFontMetrics().stringWidth(label) / 2, cy + 9);
		}
		graphics.setFont(new Font("SansSerif", Font.BOLD, 16));
		graphics.setColor(new Color(0xFFDC86));
		String status = diceStart == 0 ? "PERCENTILE DICE" : rolling ? "ROLLING..."
			: "ROLLED " + diceNumber;
		graphics.drawString(status,
			180 - graphics.getFontMetrics().stringWidth(status) / 2, 22);
		graphics.dispose();
		return image;
	}

	static void drawDie(Graphics2D graphics, int cx, int cy, double fall,
		boolean tens) {
		// Points 0 to 9 form a zigzag ring around the equator, with y alternating between -0.19
		// and 0.19. Points 10 and 11 are the two poles.
		double[][] points = new double[12][3];
		points[10] = new double[] {0, -1.28, 0};
		points[11] = new double[] {0, 1.28, 0};
		for (int i = 0; i < 10; i++)
			points[i] = new double[] {
				Math.cos(i * Math.PI / 5), i % 2 == 0 ? -0.19 : 0.19,
				Math.sin(i * Math.PI / 5)
			};
		// The die is rotated about x, then y, then z, each angle a fixed tilt plus a share of
		// fall. fall has opposite signs for the two dice, so they tumble in opposite directions.
		double ax = 0.45 + fall * 0.7, ay = 0.32 + fall, az = 0.13 + fall * 0.4;
		for (double[] point : points) {
			double y = point[1] * Math.cos(ax) - point[2] * Math.sin(ax);
			double z = point[1] * Math.sin(ax) + point[2] * Math.cos(ax);
			point[1] = y;
			point[2] = z;
			double x = point[0] * Math.cos(ay) + point[2] * Math.sin(ay);
			z = -point[0] * Math.sin(ay) + point[2] * Math.cos(ay);
			point[0] = x;
			point[2] = z;
			x = point[0] * Math.cos(az) - point[1] * Math.sin(az);
			y = point[0] * Math.sin(az) + point[1] * Math.cos(az);
			point[0] = x;
			point[1] = y;
		}
		Integer[] faces = new Integer[10];
		final double[] depth = new double[10];
		for (int i = 0; i < 10; i++) {
			faces[i] = i;
			// Each face joins three neighbouring ring points with the pole on the same side as the
			// first. Its depth is the mean z of those four points.
			depth[i] = (points[i][2] + points[(i + 1) % 10][2]
				+ points[(i + 2) % 10][2] + points[i % 2 == 0 ? 10 : 11][2]) / 4;
		}
		// Sorting by rising depth draws far faces first (painter's order). A larger z enlarges the
		// projection below, so it counts as nearer.
		Arrays.sort(faces, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(depth[a], depth[b]);
			}
		});
		for (int triangle : faces) {
			int[] face = {
				triangle, (triangle + 1) % 10, (triangle + 2) % 10,
				triangle % 2 == 0 ? 10 : 11
			};
			Polygon polygon = new Polygon();
			for (int point : face) {
				double scale = 38 / (1 - points[point][2] * 0.12);
				polygon.addPoint(cx + (int) (points[point][0] * scale),
					cy + (int) (points[point][1] * scale));
			}
			// Nearer faces are brighter. For depths from -1 to 1 the shade runs from 170 to 215,
			// and the tens die takes a warmer tint than the ones die.
			int shade = (int) (170 + 45 * (depth[triangle] + 1) / 2);
			graphics.setColor(tens
				? new Color(Math.min(255, shade + 25), shade,
				Math.max(0, shade - 65))
				: new Color(Math.min(255, shade + 30), Math.min(255, shade + 25),
				shade));
			graphics.fill(polygon);
			graphics.setColor(new Color(0x72532A));
			graphics.setStroke(new BasicStroke(1.5f));
			graphics.draw(polygon);
		}
	}

	public static void world(Client client) {
		// Draws nothing until a roll has arrived, and stops 12 seconds after it.
		if (client == null || worldDice == null || seconds(diceStart) >= 12)
			return;
		try {
			if (npcs == null) {
				// The npcs field is found by reflection once and kept in a static field. The array
				// is read again every call, so the index is bounds-checked each time.
				npcs = Client.class.getDeclaredField("npcs");
				npcs.setAccessible(true);
			}
			Object[] entities = (Object[]) npcs.get(client);
			if (npcIndex < 0 || npcIndex >= entities.length || entities[npcIndex] == null)
				return;
			Npc npc = (Npc) entities[npcIndex];
			// The point is 80 units above the NPC's height. The sprite is 116×76, so the offsets
			// centre it horizontally with its bottom on the projected point.
			client.calcEntityScreenPos(npc.x, npc.height + 80, npc.y);
			if (client.spriteDrawX >= 0)
				worldDice.drawSprite(client.spriteDrawX - 58,
					client.spriteDrawY - 76);
		} catch (ReflectiveOperationException ignored) {
		}
	}

	public static ObjectDefinition definition(ObjectDefinition definition, int id) {
		// Changes the definition it is given and returns that same object. Any other id or a null
		// definition passes through unchanged.
		if (definition == null || id != 13297)
			return definition;
		definition.name = "Roulette table";
		definition.description = "A single-zero roulette wheel. Place your bets.";
		definition.interactions = new String[] {"Play", null, null, null, null};
		definition.isInteractive = true;
		return definition;
	}

	/**
	 * Keyed weakly by the base model, so a cached table is dropped once its base is no longer
	 * referenced.
	 */
	static final Map<Model, Model> wheelModels = new WeakHashMap<Model, Model>();

	public static Model table(Model base, ObjectDefinition definition, int id) {
		// Unlike definition(), this tests definition.type against 13297 and ignores the id
		// parameter.
		if (base == null || definition.type != 13297)
			return base;
		Model cached = wheelModels.get(base);
		if (cached != null)
			return cached;
		Model wheel = new Model(0, new Model[0]);
		wheel.face_priority = 3;
		int slots = 37;
		// Three rings of 37 vertices plus one hub vertex, 112 in total. Vertex ring × 37 + slot is
		// slot's vertex on that ring.
		wheel.numVertices = slots * 3 + 1;
		wheel.vertexX = new int[wheel.numVertices];
		wheel.vertexY = new int[wheel.numVertices];
		wheel.vertexZ = new int[wheel.numVertices];
		int topY = 0;
		// Starts from 0, so topY is the smallest y in the base and never above 0. The rings and
		// hub are offset from it by 8, 9, 12 and 24.
		for (int y : base.vertexY)
			topY = Math.min(topY, y);
		int cx = 0, cz = 0;
		// The centre is the integer mean of the base's vertex x and z.
		for (int i = 0; i < base.numVertices; i++) {
			cx += base.vertexX[i];
			cz += base.vertexZ[i];
		}
		cx /= base.numVertices;
		cz /= base.numVertices;
		for (int ring = 0; ring < 3; ring++)
			for (int slot = 0; slot < slots; slot++) {
				int vertex = ring * slots + slot;
				double angle = slot * Math.PI * 2 / slots;
				// The outer rim runs from radius 69 to 57, the coloured pockets from 57 to 31, and
				// the inner cone from 31 to the hub.
				int radius = ring == 0 ? 69 : ring == 1 ? 57 : 31;
				wheel.vertexX[vertex] = cx + (int) (radius * Math.cos(angle));
				wheel.vertexY[vertex] = topY - (ring == 0 ? 8 : ring == 1 ? 9 : 12);
				wheel.vertexZ[vertex] = cz + (int) (radius * Math.sin(angle));
			}
		int hub = slots * 3;
		wheel.vertexX[hub] = cx;
		wheel.vertexY[hub] = topY - 24;
		wheel.vertexZ[hub] = cz;
		// Each slot adds 5 face() calls of two triangles each, so 10 per slot.
		wheel.numTriangles = slots * 10;
		wheel.facePointA = new int[wheel.numTriangles];
		wheel.facePointB = new int[wheel.numTriangles];
		wheel.facePointC = new int[wheel.numTriangles];
		wheel.triangleColours = new short[wheel.numTriangles];
		int triangle = 0;
		for (int slot = 0; slot < slots; slot++) {
			int next = (slot + 1) % slots;
			int color = ORDER[slot] == 0 ? 0x57A8
				: RED.contains(ORDER[slot]) ? 0x3B6 : 0xC;
			triangle = face(wheel, triangle, slot, next, slots + slot, 0x1FB8);
			triangle = face(wheel, triangle, next, slots + next,
				slots + slot, 0x1FB8);
			triangle = face(wheel, triangle, slots + slot, slots + next,
				slots * 2 + slot, color);
			triangle = face(wheel, triangle, slots + next,
				slots * 2 + next, slots * 2 + slot, color);
			triangle = face(wheel, triangle, slots * 2 + slot,
				slots * 2 + next, hub, 0x1FB8);
		}
		// Lighting is applied to the wheel alone before it is merged with the base.
		wheel.light(84, 768, -50, -10, -50, true);
		Model combined = new Model(new Model[] {base, wheel});
		wheelModels.put(base, combined);
		return combined;
	}

	/**
	 * Writes the triangle twice, with opposite winding, so it shows from both sides. Returns the
	 * index after the pair, which the caller feeds into the next call.
	 */
	static int face(Model model, int triangle, int a, int b, int c, int color) {
		model.facePointA[triangle] = a;
		model.facePointB[triangle] = b;
		model.facePointC[triangle] = c;
		model.triangleColours[triangle++] = (short) color;
		model.facePointA[triangle] = c;
		model.facePointB[triangle] = b;
		model.facePointC[triangle] = a;
		model.triangleColours[triangle++] = (short) color;
		return triangle;
	}
}
