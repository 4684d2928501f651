/*
 * Reads a version and channel from a bundled properties resource and writes them, with a magic
 * int, into a login buffer. This happens only while the bytes still fit in both the RSA block and
 * the payload. A missing resource or a bad version falls back to 283.
 */
package com.bribevex;

import com.bribevex.io.Buffer;

import java.io.InputStream;
import java.util.Properties;

public final class ClientReleaseInfo {
	public static final int LOGIN_MAGIC = 1347442225;
	private static final Properties RELEASE = new Properties();

	static {
		try (InputStream input = ClientReleaseInfo.class
				.getResourceAsStream("/planet-progress-client-version.properties")) {
			if (input != null)
				RELEASE.load(input);
		} catch (Exception ignored) {
		}
	}

	private ClientReleaseInfo() {
	}

	public static int version() {
		try {
			int value = Integer.parseInt(RELEASE.getProperty("version", "283"));
			return value >= 1 && value <= 9999 ? value : 283;
		} catch (Exception ignored) {
			return 283;
		}
	}

	/**
	 * Returns 2 when the launch-id property is set, 1 for the offline channel, and 0 otherwise.
	 */
	public static int channel() {
		if (System.getProperty("planet.progress.launch.id") != null)
			return 2;
		return "offline".equals(RELEASE.getProperty("channel")) ? 1 : 0;
	}

	public static void appendLoginVersion(Buffer buffer) {
		// RSA block size in bytes from the modulus, rounded up. For example, a 1024-bit modulus
		// gives 128.
		int maximumRsaBlock = (Buffer.RSA_MODULUS.bitLength() + 7) / 8;
		int nextPacket = buffer != null ? buffer.currentPosition + 7 : 0;
		// The 7 bytes are int, short and byte. If they would not fit, only BossDevice291.append
		// runs.
		if (buffer == null || buffer.currentPosition < 1 || nextPacket > maximumRsaBlock) {
			BossDevice291.append(buffer);
			return;
		}
		if (nextPacket > buffer.payload.length) {
			BossDevice291.append(buffer);
			return;
		}
		buffer.writeInt(LOGIN_MAGIC);
		buffer.writeShort(version());
		buffer.writeByte(channel());
		BossDevice291.append(buffer);
		int endpoint = 1347436849;
		int endpointFlag = 1;
		// The 5-byte trailer (int plus byte) is written only if it still fits in both limits.
		if (buffer.currentPosition + 5 <= maximumRsaBlock
				&& buffer.currentPosition + 5 <= buffer.payload.length) {
			buffer.writeInt(endpoint);
			buffer.writeByte(endpointFlag);
		}
	}
}
