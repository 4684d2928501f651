/*
 * Adds a one-frame looping sitting sequence at animation slot SIT and a custom frame group used to
 * bend a model into a seated pose. install must run before SIT is played. It grows the animation
 * table when it is too short and refuses to replace an existing entry. pose builds the frame group
 * lazily on first use, applies it to a model and offsets it. active tells whether a player is
 * currently idling in that sequence.
 */
package com.bribevex.cards;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.FrameBase;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.Novelty469;

import java.lang.reflect.Constructor;
import java.util.Arrays;

/**
 * Sitting animation and pose for card table chairs.
 */
public final class CardSeats618 {

	public static final int SIT = 23_009;
	public static final int GROUP = 32_748;

	public static boolean active(Player player) {
		// True only when the idle animation is SIT and no path steps remain. The player must also
		// either have no health pool (maxHealth <= 0) or still be alive.
		return player != null && player.idleAnimation == SIT && player.remainingPath == 0
				&& (player.maxHealth <= 0 || player.currentHealth > 0);
	}

	public static void install() {
		try {
			// Grows the table to exactly SIT + 1 entries, padding with nulls, only when the slot
			// lies beyond the current length.
			if (Animation.animations.length <= SIT) {
				Animation.animations = Arrays.copyOf(Animation.animations, SIT + 1);
			}
			if (Animation.animations[SIT] != null) {
				throw new IllegalStateException("Chair sequence collision");
			}
			Constructor<Animation> ctor = Animation.class.getDeclaredConstructor();
			ctor.setAccessible(true);
			Animation s = ctor.newInstance();
			s.frameCount = 1;
			// Reuses the first primary frame of sequence 808, so that sequence must already be
			// present when install runs.
			s.primaryFrames = new int[] { Animation.animations[808].primaryFrames[0] };
			s.secondaryFrames = new int[] { -1 };
			s.durations = new int[] { 20 };
			s.loopOffset = 1;
			s.maximumLoops = 99;
			s.forcedPriority = 1;
			s.animatingPrecedence = 0;
			s.priority = 0;
			Animation.animations[SIT] = s;
		} catch (Exception e) {
			throw new IllegalStateException("Card chair animation", e);
		}
	}

	/**
	 * Converts degrees to a 256-step full turn. Examples: 90 gives 64, -16 gives -11 (from
	 * -11.38), 8 gives 6 (from 5.69) and -65 gives -46.
	 */
	private static int angle(double degrees) {
		return (int) Math.round(degrees * 256.0 / 360.0);
	}

	private static void frames() {
		// A non-null GROUP slot marks the group as already built, so the work below runs only
		// once.
		if (Frame.animationlist[GROUP] != null) {
			return;
		}
		Novelty469.frames(0x7ff70000);
		// Takes the base of frame 119 in group 32759 after calling Novelty469.frames.
		FrameBase base = Frame.animationlist[32759][119].base;
		Frame frame = new Frame();
		frame.base = base;
		frame.transformationCount = 36;
		frame.transformationIndices = new int[36];
		frame.transformX = new int[36];
		frame.transformY = new int[36];
		frame.transformZ = new int[36];
		// Each of the 36 transforms targets the group with the same index. Entries not set below
		// stay zero, so only groups 9, 11, 15, 17, 22, 24, 30 and 32 move.
		for (int i = 0; i < 36; i++) {
			frame.transformationIndices[i] = i;
		}
		frame.transformX[9] = frame.transformX[15] = angle(-90.0);
		frame.transformX[11] = frame.transformX[17] = angle(90.0);
		frame.transformX[22] = frame.transformX[30] = angle(-16.0);
		frame.transformZ[22] = angle(8.0);
		frame.transformZ[30] = angle(-8.0);
		frame.transformX[24] = frame.transformX[32] = angle(-65.0);
		Frame.animationlist[GROUP] = new Frame[] { frame };
	}

	public static void pose(Model model) {
		frames();
		model.applyTransform(0x7fec0000);
		// Shifts the transformed model by 35 on y, then recomputes distances because the vertices
		// moved.
		model.translate(0, 35, 0);
		model.calculateDistances();
	}

	private CardSeats618() {
	}
}
