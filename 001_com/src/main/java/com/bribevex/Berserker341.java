/*
 * Registers custom assets in the client's static tables: sequences 11505 and 11506, frame groups
 * 19340 and 19341 read from classpath resources, and graphic 6044 using model 94310. graphics
 * reads Animation.animations[11506], so animations must run before it. Each step wraps any failure
 * in IllegalStateException.
 */
package com.bribevex;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.FrameBase;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.entity.model.Model;
import com.bribevex.io.Buffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class Berserker341 {

	private Berserker341() {}

	/**
	 * Reads a whole resource from /berserker/ in 8192-byte chunks. A missing resource throws
	 * IOException carrying the name.
	 */
	private static byte[] bytes(String name) throws IOException {
		try (var input = Berserker341.class.getResourceAsStream("/berserker/" + name)) {
			if (input == null) {
				throw new IOException(name);
			}
			var output = new ByteArrayOutputStream();
			var buffer = new byte[8192];
			for (int count; (count = input.read(buffer)) != -1;) {
				output.write(buffer, 0, count);
			}
			return output.toByteArray();
		}
	}

	public static void animations() {
		try {
			// Grows the table to 11507 entries so index 11506 fits; Arrays.copyOf keeps the
			// existing entries.
			if (Animation.animations.length <= 11506) {
				Animation.animations = Arrays.copyOf(Animation.animations, 11507);
			}
			// Sequences are created through the declared no-argument constructor and filled field
			// by field, not decoded from cache data.
			var constructor = Animation.class.getDeclaredConstructor();
			constructor.setAccessible(true);

			var running = constructor.newInstance();
			running.frameCount = 30;
			running.primaryFrames = new int[] {1267466271, 1267466437, 1267466379,
					1267466444, 1267466354, 1267466347, 1267466328, 1267466452,
					1267466280, 1267466381, 1267466338, 1267466295, 1267466244,
					1267466370, 1267466284, 1267466286, 1267466339, 1267466418,
					1267466316, 1267466406, 1267466260, 1267466325, 1267466301,
					1267466252, 1267466323, 1267466254, 1267466383, 1267466348,
					1267466272, 1267466463};
			// There are thirty durations of 3, matching frameCount. primaryFrames, durations and
			// secondaryFrames must all have frameCount entries.
			running.durations = new int[] {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
					3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
			running.secondaryFrames = new int[running.frameCount];
			// Every secondary frame is -1.
			Arrays.fill(running.secondaryFrames, -1);
			running.playerOffhand = 0;
			running.playerMainhand = 0;
			running.animatingPrecedence = 3;
			running.priority = 1;
			Animation.animations[11505] = running;

			var idle = constructor.newInstance();
			idle.frameCount = 20;
			idle.primaryFrames = new int[] {1267531777, 1267531777, 1267531777,
					1267531776, 1267531793, 1267531782, 1267531790, 1267531781,
					1267531788, 1267531783, 1267531792, 1267531784, 1267531787,
					1267531791, 1267531778, 1267531785, 1267531780, 1267531779,
					1267531786, 1267531789};
			idle.durations = new int[] {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
					4, 4, 4, 4, 4, 4};
			idle.secondaryFrames = new int[idle.frameCount];
			Arrays.fill(idle.secondaryFrames, -1);
			idle.playerOffhand = -1;
			idle.playerMainhand = -1;
			idle.animatingPrecedence = 0;
			idle.priority = 0;
			Animation.animations[11506] = idle;
		} catch (Exception exception) {
			throw new IllegalStateException("Berserker sequences", exception);
		}
	}

	public static void frames() {
		try {
			// The table is created with 31000 slots if absent, then widened if needed so index
			// 19341 fits.
			if (Frame.animationlist == null) {
				Frame.animationlist = new Frame[31000][];
			}
			if (Frame.animationlist.length <= 19341) {
				Frame.animationlist = Arrays.copyOf(Frame.animationlist, 19342);
			}
			for (int id : new int[] {19340, 19341}) {
				// Ids already loaded are skipped, so a second call reads no resources.
				if (Frame.animationlist[id] != null) {
					continue;
				}

				var raw = bytes("frames-" + id + ".bin");
				var buffer = new Buffer(raw);
				// The FrameBase is decoded first, and the buffer's position after it marks where
				// the frame records start in the same bytes.
				var base = new FrameBase(buffer);
				var input = new DataInputStream(new ByteArrayInputStream(raw,
						buffer.currentPosition, raw.length - buffer.currentPosition));
				// Next comes a record count. Each record holds a frame index and a transform
				// count, and each transform holds a two-byte index and three four-byte values, all
				// big-endian.
				int sequences = input.readUnsignedShort();
				var frames = new Frame[1];
				for (int index = 0; index < sequences; index++) {
					int frame = input.readUnsignedShort();
					int transforms = input.readUnsignedShort();
					// Frame indices may arrive in any order or with gaps. The array grows to the
					// highest index plus one and leaves gaps null, so indices 0, 4 and 2 give
					// length 5.
					if (frame >= frames.length) {
						frames = Arrays.copyOf(frames, frame + 1);
					}

					var next = new Frame();
					next.base = base;
					next.transformationCount = transforms;
					next.transformationIndices = new int[transforms];
					next.transformX = new int[transforms];
					next.transformY = new int[transforms];
					next.transformZ = new int[transforms];
					for (int transform = 0; transform < transforms; transform++) {
						next.transformationIndices[transform] = input.readUnsignedShort();
						next.transformX[transform] = input.readInt();
						next.transformY[transform] = input.readInt();
						next.transformZ[transform] = input.readInt();
					}
					frames[frame] = next;
				}
				Frame.animationlist[id] = frames;
			}
		} catch (Exception exception) {
			throw new IllegalStateException("Berserker frames", exception);
		}
	}

	public static void graphics() {
		try {
			// Model 94310 is registered from bundled bytes before the graphic refers to it.
			Model.register(bytes("94310.dat"), 94310);
			var constructor = Graphic.class.getDeclaredConstructor();
			constructor.setAccessible(true);

			var graphic = constructor.newInstance();
			// modelId, animationId and anInt404 are set by reflection. anInt404 receives 6044, the
			// same index used in Graphic.cache.
			var model = Graphic.class.getDeclaredField("modelId");
			var animation = Graphic.class.getDeclaredField("animationId");
			var slot = Graphic.class.getDeclaredField("anInt404");
			model.setAccessible(true);
			animation.setAccessible(true);
			slot.setAccessible(true);
			model.setInt(graphic, 94310);
			animation.setInt(graphic, 11506);
			slot.setInt(graphic, 6044);
			// This reads the sequence stored by animations, which must have run first.
			graphic.animationSequence = Animation.animations[11506];
			graphic.resizeXY = 128;
			graphic.resizeZ = 128;
			Graphic.cache[6044] = graphic;
		} catch (Exception exception) {
			throw new IllegalStateException("Berserker graphic", exception);
		}
	}
}
