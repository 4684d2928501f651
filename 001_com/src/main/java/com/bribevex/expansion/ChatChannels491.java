package com.bribevex.expansion;

import java.util.Locale;

public final class ChatChannels491 {

	/**
	 * Wilderness hotspot and breach notices are routed to public chat; public
	 * messages starting with "[yell]" are routed to the yell channel.
	 */
	public static int classify(final String clean, final int channel) {
		// Only channels 0, 16 and 21 are reclassified; null text or any other channel passes
		// through unchanged.
		if (clean == null || (channel != 0 && channel != 16 && channel != 21))
			return channel;
		// Prefixes are matched case-insensitively after stripping angle-bracket tags and
		// three-character @...@ codes.
		final String normalised = clean.replaceAll("<[^>]*>|@[A-Za-z0-9]{3}@", "").trim().toLowerCase(Locale.ROOT);
		if (normalised.startsWith("[wilderness hotspot]") || normalised.startsWith("[wilderness breach]"))
			return 0;
		if (channel == 0 && normalised.startsWith("[yell]"))
			return 21;
		return channel;
	}

	public static int publicRows(final int channel, final int mode, final int count) {
		return count + (channel == 21 && mode == 0 ? 1 : 0);
	}

	public static int yellView(final int mode) {
		return mode == 1 ? 12 : mode;
	}
}
