/*
 * Adds three animation definitions to the shared Animation.animations table at 11275, 11463 and
 * 11464, and loads the frame archives their frames come from into Frame.animationlist. install
 * builds each Animation through its no-argument constructor and sets its fields directly. It then
 * calls installFrames only if the frame list already exists; otherwise installFrames has to be
 * called once that list is set up. Each archive is read from a bundled resource and stored only
 * after it has been parsed in full.
 */
package com.bribevex.cache.anim;

import com.bribevex.io.Buffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;

/**
 * Registers Voidwaker animations 11464, 11275, and 11463.
 */
public final class VoidwakerAnimations {

	/**
	 * Frame archive ids loaded from the bundled Voidwaker resources.
	 */
	private static final int[] ARCHIVES = new int[]{30030, 30031, 30032};

	/**
	 * Installs Voidwaker's animation definitions.
	 */
	public static void install() {
		try {
			// Grows the table so that 11464, the highest index written below, is valid; the new
			// slots are null.
			if (Animation.animations.length <= 11464)
				Animation.animations = Arrays.copyOf(Animation.animations, 11465);
			// setAccessible lets the no-argument constructor be used even if it is not public; the
			// same constructor object is reused for all three animations.
			Constructor<Animation> constructor = Animation.class.getDeclaredConstructor();
			constructor.setAccessible(true);

			Animation animation = constructor.newInstance();
			animation.stretches = true;
			animation.forcedPriority = 6;
			animation.interleaveOrder = new int[]{1, 2, 9, 11, 13, 15, 17, 19, 37, 39, 41, 43, 45, 168, 169, 171, 172, 174, 175, 177, 178, 180, 181, 183, 184, 186, 188, 189, 191, 192, 197, 198, 199, 205, 207, 208, 219, 220, 221, 222, 9999999};
			animation.replayMode = 1;
			animation.durations = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
			animation.primaryFrames = new int[]{1968177153, 1968177154, 1968177155, 1968177156, 1968177157, 1968177158, 1968177159, 1968177160, 1968177161, 1968177162, 1968177163, 1968177164, 1968177166, 1968177165};
			// frameCount comes from the frame list, 14 here, which matches the 14 durations.
			animation.frameCount = animation.primaryFrames.length;
			// Each frame gets a secondary entry of -1, so frameCount and the array lengths stay
			// equal.
			animation.secondaryFrames = new int[animation.frameCount];
			Arrays.fill(animation.secondaryFrames, -1);
			// Replaces only a value still at -1: 2 when an interleave order exists, as it does
			// here, otherwise 0.
			if (animation.animatingPrecedence == -1) animation.animatingPrecedence = animation.interleaveOrder == null ? 0 : 2;
			if (animation.priority == -1) animation.priority = animation.interleaveOrder == null ? 0 : 2;
			Animation.animations[11275] = animation;

			Animation special = constructor.newInstance();
			special.stretches = true;
			special.durations = new int[]{5, 3, 2, 2, 3, 5, 5, 2, 3, 3, 2, 5, 5, 5, 5, 10};
			special.primaryFrames = new int[]{1968111621, 1968111618, 1968111622, 1968111623, 1968111624, 1968111625, 1968111626, 1968111627, 1968111628, 1968111630, 1968111617, 1968111631, 1968111632, 1968111633, 1968111634, 1968111635};
			special.frameCount = special.primaryFrames.length;
			special.secondaryFrames = new int[special.frameCount];
			Arrays.fill(special.secondaryFrames, -1);
			// No interleave order is set here, so unless the constructor supplies one, a -1
			// precedence and priority become 0.
			if (special.animatingPrecedence == -1) special.animatingPrecedence = special.interleaveOrder == null ? 0 : 2;
			if (special.priority == -1) special.priority = special.interleaveOrder == null ? 0 : 2;
			Animation.animations[11463] = special;

			Animation special03 = constructor.newInstance();
			special03.stretches = true;
			special03.durations = new int[]{30, 2, 2, 2, 2, 3, 2, 2, 3, 2, 2, 2, 2, 2, 2};
			special03.primaryFrames = new int[]{1968046092, 1968046081, 1968046125, 1968046097, 1968046098, 1968046099, 1968046100, 1968046101, 1968046102, 1968046103, 1968046104, 1968046105, 1968046106, 1968046107, 1968046108};
			special03.frameCount = special03.primaryFrames.length;
			special03.secondaryFrames = new int[special03.frameCount];
			Arrays.fill(special03.secondaryFrames, -1);
			if (special03.animatingPrecedence == -1) special03.animatingPrecedence = special03.interleaveOrder == null ? 0 : 2;
			if (special03.priority == -1) special03.priority = special03.interleaveOrder == null ? 0 : 2;
			Animation.animations[11464] = special03;
			// Frames can only go into an existing frame list, so this step is skipped until
			// Frame.animationlist is set up.
			if (Frame.animationlist != null) { installFrames(); }
		} catch (Exception exception) {
			// Any reflection or loading failure becomes an unchecked exception, so a caller is not
			// left with a half-built table.
			throw new IllegalStateException("Voidwaker animations", exception);
		}
	}

	/**
	 * Installs the frame definitions supplied by the bundled resources.
	 */
	public static void installFrames() {
		if (Frame.animationlist == null) { return; }
		// Grows the list so that 30032, the highest archive id, fits; earlier slots are kept.
		if (Frame.animationlist.length <= 30032) { Frame.animationlist = Arrays.copyOf(Frame.animationlist, 30033); }
		for (int archive : ARCHIVES) { load(archive); }
	}

	private static void load(int archive) {
		// For example, archive 30030 is read from /voidwaker/frames-30030.bin; try-with-resources
		// closes the stream.
		try (InputStream source = VoidwakerAnimations.class.getResourceAsStream("/voidwaker/frames-" + archive + ".bin")) {
			if (source == null) { throw new IOException("Missing frame archive " + archive); }
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int length;
			// Reads the whole resource into memory in 8 KB chunks.
			while ((length = source.read(chunk)) != -1) { buffer.write(chunk, 0, length); }
			byte[] bytes = buffer.toByteArray();
			Buffer base = new Buffer(bytes);
			// FrameBase reads its part from the start of the buffer, and the frame list begins at
			// the position it stops at.
			FrameBase frameBase = new FrameBase(base);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes, base.currentPosition, bytes.length - base.currentPosition));
			// DataInputStream reads big-endian values: a 16-bit frame count, then for each frame
			// an id and a transformation count.
			int frameCount = input.readUnsignedShort();
			// Starts with three slots per frame, at least 3; for 14 frames that is 42 slots.
			Frame[] frames = new Frame[Math.max(3, frameCount * 3)];
			for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
				int id = input.readUnsignedShort();
				int count = input.readUnsignedShort();
				// An id past the end grows the array to exactly id + 1, so id 50 gives 51 slots.
				if (id >= frames.length) { frames = Arrays.copyOf(frames, id + 1); }
				Frame frame = new Frame();
				frame.base = frameBase;
				frame.transformationCount = count;
				frame.transformationIndices = new int[count];
				frame.transformX = new int[count];
				frame.transformY = new int[count];
				frame.transformZ = new int[count];
				// Each transformation is 8 bytes: an unsigned index, then signed x, y and z
				// offsets.
				for (int index = 0; index < count; index++) {
					frame.transformationIndices[index] = input.readUnsignedShort();
					frame.transformX[index] = input.readShort();
					frame.transformY[index] = input.readShort();
					frame.transformZ[index] = input.readShort();
				}
				frames[id] = frame;
			}
			// Short data already fails with an EOFException, and this check rejects extra bytes,
			// so only an exact-length archive is accepted.
			if (input.available() != 0) { throw new IOException("Trailing frame data"); }
			// The archive is stored only after a full parse, so a failed load leaves its slot as
			// it was.
			Frame.animationlist[archive] = frames;
		} catch (IOException exception) {
			throw new IllegalStateException("Voidwaker frames could not load", exception);
		}
	}
}
