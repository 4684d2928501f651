/*
 * Derives a per-machine identity and appends it to an outgoing buffer. On the browser channel the
 * id comes from a system property; otherwise the OS name picks the Windows registry MachineGuid,
 * the macOS IOPlatformUUID, or a Linux machine-id file. The id is prefixed with its platform,
 * salted and hashed with SHA-256 into 32 bytes, and cached. append writes those bytes only after a
 * "PPV1" tag and only when they fit.
 */
package com.bribevex;

import com.bribevex.io.Buffer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class BossDevice291 {

    /**
     * Either the 32-byte digest or an empty array; the empty result from a failed lookup is cached
     * too, so the lookup is never retried.
     */
    private static byte[] cached;

    private BossDevice291() {
    }

    /**
     * Synchronized so only one thread runs the lookup. Callers get a copy, so they cannot alter
     * the cache.
     */
    public static synchronized byte[] identity() {
        if (cached != null) return cached.clone();
        try {
            String source = null;
            String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // A browser id counts only if it has 16–128 letters, digits or hyphens; otherwise
            // source stays null.
            if (ClientReleaseInfo.channel() == 2) {
                String id = System.getProperty("planet.progress.device.id", "");
                if (id.matches("[a-zA-Z0-9-]{16,128}")) source = "browser:" + id;
            } else if (name.contains("win")) {
                // Queries the 64-bit registry view. The value is the text after "REG_SZ" (6
                // characters), and if several lines match, the last one wins.
                for (String line : command("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid", "/reg:64").split("\\r?\\n")) {
                    if (line.contains("MachineGuid") && line.contains("REG_SZ")) {
                        source = "windows:" + line.substring(line.indexOf("REG_SZ") + 6).trim().toLowerCase(Locale.ROOT);
                    }
                }
            } else if (name.contains("mac")) {
                for (String line : command("ioreg", "-rd1", "-c", "IOPlatformExpertDevice").split("\\r?\\n")) {
                    if (line.contains("IOPlatformUUID")) {
                        source = "mac:" + line.substring(line.indexOf('=') + 1).replace("\"", "").trim().toLowerCase(Locale.ROOT);
                    }
                }
            } else {
                for (String path : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
                    if (!Files.isReadable(Paths.get(path))) continue;
                    String id = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
                    if (id.matches("[a-fA-F0-9]{32}")) {
                        source = "linux:" + id.toLowerCase(Locale.ROOT);
                        break;
                    }
                }
            }
            // A source ending in ":" has an empty id after its prefix, for example "mac:" when
            // nothing follows '=', and is treated like no source.
            cached = source == null || source.endsWith(":")
                    ? new byte[0]
                    : MessageDigest.getInstance("SHA-256").digest(("Planet Progress boss device v1:" + source).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            cached = new byte[0];
        }
        return cached.clone();
    }

    /**
     * Waits at most 3 seconds, then kills the process and returns "". It merges stderr into stdout
     * and does one read of up to 8192 bytes, so output may be cut to whatever that read returns.
     */
    private static String command(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (!process.waitFor(3, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return "";
        }
        byte[] buffer = new byte[8192];
        int read = process.getInputStream().read(buffer);
        return read <= 0 ? "" : new String(buffer, 0, read, StandardCharsets.UTF_8);
    }

    public static void append(Buffer buffer) {
        // The tag sits in the 4 bytes ending 3 bytes before the current position. The 36 bytes
        // written (4-byte marker plus 32-byte digest) must fit in both the RSA modulus byte length
        // and the payload; with a 1024-bit modulus that allows a position up to 92.
        if (buffer == null || buffer.currentPosition < 7) return;
        int offset = buffer.currentPosition;
        byte[] data = buffer.payload;
        if (data[offset - 7] != 'P' || data[offset - 6] != 'P' || data[offset - 5] != 'V' || data[offset - 4] != '1' ||
                offset + 34 + 2 > (Buffer.RSA_MODULUS.bitLength() + 7) / 8 || offset + 34 + 2 > data.length) return;
        byte[] device = identity();
        // Skips the write when identity() returned the empty failure array.
        if (device.length != 32) return;
        buffer.writeInt(0x50504831);
        for (byte value : device) buffer.writeByte(value & 0xFF);
    }
}
