package com.bribevex;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Miasmic spell sequences and frames, chained by CurseAnimations310 like Berserker341. The
 * sequence data ships as /miasmic342/sequences.bin (big-endian u16 count; per sequence u16 id,
 * u16 frame count, then per frame s32 frame id and u16 duration) and each frame group the
 * sequences use as /miasmic342/frames-<group>.bin in the Berserker341 frame archive layout.
 * A missing sequences file installs nothing (reported once).
 */
public final class Miasmic342 {
	private static final TreeSet<Integer> groups = new TreeSet<>();

	private Miasmic342() {}

	public static void animations() {
		install("miasmic342", "Miasmic", groups);
	}

	public static void frames() {
		frames("miasmic342", "Miasmic", groups);
	}

	static byte[] bytes(String path) throws IOException {
		try (var input = Miasmic342.class.getResourceAsStream(path)) {
			if (input == null) {
				return null;
			}
			var output = new ByteArrayOutputStream();
			input.transferTo(output);
			return output.toByteArray();
		}
	}

	/** Reads the sequence file of dir into Animation.animations; records the frame groups used. */
	static void install(String dir, String name, TreeSet<Integer> used) {
		try {
			byte[] data = bytes("/" + dir + "/sequences.bin");
			if (data == null) {
				System.out.println(name + " sequences missing: /" + dir + "/sequences.bin");
				return;
			}
			var in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readUnsignedShort();
			var constructor = Animation.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			for (int i = 0; i < count; i++) {
				int id = in.readUnsignedShort();
				var sequence = constructor.newInstance();
				sequence.frameCount = in.readUnsignedShort();
				sequence.primaryFrames = new int[sequence.frameCount];
				sequence.durations = new int[sequence.frameCount];
				for (int frame = 0; frame < sequence.frameCount; frame++) {
					sequence.primaryFrames[frame] = in.readInt();
					sequence.durations[frame] = in.readUnsignedShort();
					used.add(sequence.primaryFrames[frame] >>> 16);
				}
				sequence.secondaryFrames = new int[sequence.frameCount];
				Arrays.fill(sequence.secondaryFrames, -1);
				if (Animation.animations.length <= id) {
					Animation.animations = Arrays.copyOf(Animation.animations, id + 1);
				}
				Animation.animations[id] = sequence;
			}
			if (in.available() != 0) {
				throw new IOException("trailing sequence data");
			}
		} catch (Exception exception) {
			throw new IllegalStateException(name + " sequences", exception);
		}
	}

	/** Loads /dir/frames-<group>.bin for each group the sequences use, skipping loaded groups. */
	static void frames(String dir, String name, TreeSet<Integer> used) {
		try {
			for (int group : used) {
				if (Frame.animationlist != null && group < Frame.animationlist.length
						&& Frame.animationlist[group] != null) {
					continue;
				}
				byte[] data = bytes("/" + dir + "/frames-" + group + ".bin");
				if (data == null) {
					throw new IOException("frames-" + group + ".bin");
				}
				Frame.load(group, data);
			}
		} catch (Exception exception) {
			throw new IllegalStateException(name + " frames", exception);
		}
	}
}
