/*
 * Adds up logic, CPU draw, scene and blit times, then once per second turns them into per-call
 * averages in a label and resets the totals.
 */
package com.bribevex;

public final class FpsMetrics {
	public static volatile boolean enabled;
	private static long logicNanos, drawNanos, displayNanos, last = System.nanoTime();
	private static int logicCount, drawCount, displayCount;

	private static long frameBlits;

	private static long frameScene;
	private static long sceneNanos;
	private static String label = "Collecting timings...";

	static void logic(long nanos) { logicNanos += nanos; logicCount++; }
	static void beginDraw() { frameBlits = 0; frameScene = 0; }
	public static void scene(long nanos) { frameScene += nanos; }
	public static void blit(long nanos) { frameBlits += nanos; }
	/**
	 * Blit time recorded during the frame is taken out of the draw total and counted as display
	 * time instead, clamped so a draw never adds a negative amount.
	 */
	static void draw(long totalDrawNanos) {
		drawNanos += Math.max(0, totalDrawNanos - frameBlits);
		sceneNanos += frameScene; drawCount++;
		displayNanos += frameBlits; displayCount++;
		frameBlits = 0;
	}
	/**
	 * Adds time without bumping displayCount, so it raises the average of the current blit
	 * samples.
	 */
	static void display(long nanos) { displayNanos += nanos; }

	static void publish(long now) {
		if (now - last < 1_000_000_000L) return;
		last = now;
		label = "Logic " + ms(logicNanos, logicCount) + "ms | CPU draw " + ms(drawNanos, drawCount)
			+ "ms | Scene " + ms(sceneNanos, drawCount) + "ms | Blit " + ms(displayNanos, displayCount) + "ms";
		sceneNanos = displayNanos = drawNanos = logicNanos = 0;
		displayCount = drawCount = logicCount = 0;
	}

	private static String ms(long nanos, int count) {
		// Average in tenths of a millisecond: 33,000,000 ns over 2 calls gives 165, shown as
		// "16.5".
		long tenths = count == 0 ? 0 : nanos / count / 100_000;
		return tenths / 10 + "." + tenths % 10;
	}

	public static String label() { return label; }
}
