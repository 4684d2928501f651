/*
 * Checks an https properties manifest for a newer client version, downloads and verifies that JAR,
 * and starts it in a child JVM. launchNewerClient returns true when the caller should not start
 * the installed client, either because a newer one was handed off or the user chose Exit. It
 * returns false when the installed client should run. check reads the manifest through connection,
 * validates version, url and sha256, then either reuses a cached file whose hash matches or
 * downloads a new one. Every file is checked with hashFile and verifyJar before it is launched.
 * Each step appends a line to updater.log in a per-channel folder under the user's home.
 */
package com.bribevex;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

public final class ClientAutoUpdater {
	private static final String HOST = "updates.example";
	/**
	 * The download cap is 2 GiB (2^31 bytes). It is compared against a long running total, so the
	 * count cannot overflow.
	 */
	private static final long MAX_BYTES = 2147483648L;

	private ClientAutoUpdater() {
	}

	/**
	 * Passes a null manifestUrl, so check uses the channel manifest on HOST.
	 */
	public static boolean launchNewerClient(int installedVersion, boolean offline) {
		return launchNewerClient(installedVersion, offline, null);
	}

	/**
	 * manifestUrl (-updateurl), when set, replaces the channel manifest; it must be https, and the
	 * download must then come from its host, port and folder.
	 */
	public static boolean launchNewerClient(int installedVersion, boolean offline, String manifestUrl) {
		String channel = offline ? "offline" : "online";
		// Logs, cached JARs and download temp files all share this per-channel folder.
		Path logDirectory = Paths.get(System.getProperty("user.home"), ".planet-progress", "client-updates", channel);
		log(logDirectory, "START version=" + installedVersion + " channel=" + channel
				+ " source=" + source() + " fireCapeClassSha256=" + capeHash());
		// check launches the child JVM with this system property set to true. The handed-off
		// client therefore returns false here and runs itself instead of checking again.
		if (Boolean.getBoolean("dravatra.update.skip")) {
			log(logDirectory, "RUN version=" + installedVersion + " (verified updater handoff)");
			return false;
		}
		// Each pass makes two check attempts, and any exception, including a parse error, counts
		// as a failure. The loop repeats only when the user picks Retry. check's own result is
		// returned directly: true after a handoff, false when the client is up to date.
		for (;;) {
			Exception failure = null;
			for (int attempt = 1; attempt <= 2; attempt++) {
				try {
					return check(installedVersion, offline, logDirectory, manifestUrl);
				} catch (Exception exception) {
					failure = exception;
					log(logDirectory, "CHECK_FAILED attempt=" + attempt + " "
							+ exception.getClass().getSimpleName() + ": " + exception.getMessage());
				}
			}
			// With no display, no dialog can be shown, so the break leads to starting the
			// installed client unverified.
			if (GraphicsEnvironment.isHeadless())
				break;
			// showOptionDialog returns the index of the chosen button (0 Retry, 1 Start, 2 Exit),
			// or -1 if the window is closed. Closing the window therefore takes the Exit path.
			int choice = JOptionPane.showOptionDialog(null,
					"Could not verify the latest Planet Progress client.\nInstalled version: "
							+ installedVersion + "\n"
							+ (failure == null ? "" : failure.getMessage())
							+ "\n\nRetry, or start the installed client (it may be outdated).\nDetails: "
							+ logDirectory.resolve("updater.log"),
					"Planet Progress update check", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
					new Object[] { "Retry", "Start installed client", "Exit" }, "Retry");
			if (choice == 0)
				continue;
			if (choice == 1) {
				log(logDirectory, "RUN_UNVERIFIED version=" + installedVersion);
				return false;
			}
			// Exit, or a closed dialog, returns true so the caller does not start the installed
			// client.
			log(logDirectory, "STOP update check cancelled");
			return true;
		}
		log(logDirectory, "RUN_UNVERIFIED version=" + installedVersion);
		return false;
	}

	private static boolean check(int installedVersion, boolean offline, Path logDirectory, String manifestUrl) throws Exception {
		Properties manifest = new Properties();
		// A supplied manifestUrl replaces the default channel manifest.
		URL source = new URL(manifestUrl != null ? manifestUrl : "https://" + HOST
				+ "/downloads/client-current-" + (offline ? "offline" : "online") + ".properties");
		if (!"https".equalsIgnoreCase(source.getProtocol()) || source.getUserInfo() != null)
			throw new IOException("Unexpected update manifest URL");
		// The folder keeps its trailing slash. For example,
		// /downloads/client-current-online.properties gives /downloads/, which the download path
		// must start with.
		String folder = source.getPath().substring(0, source.getPath().lastIndexOf('/') + 1);
		// A t=<millis> parameter is appended, with & if a query already exists, so each request
		// has a distinct URL. The 15 s read timeout applies to the small manifest.
		try (InputStream input = connection(new URL(source + (source.getQuery() == null ? "?" : "&")
				+ "t=" + System.currentTimeMillis()), 15000).getInputStream()) {
			manifest.load(input);
		}
		// A missing version becomes "" and throws NumberFormatException, which the retry loop
		// treats as a failure.
		int version = Integer.parseInt(manifest.getProperty("version", "").trim());
		if (version < 1 || version > 9999)
			throw new IOException("Invalid update version");
		// For example, offline version 284 ends in -Offline-v284.jar. This exact name must match
		// the download path and is also the cache file name.
		String fileName = "Planet-Progress-" + (offline ? "Offline-" : "") + "v" + version + ".jar";
		// A missing url becomes new URL(""), which throws. getPort is -1 when no port is written,
		// so a URL with :443 and one without count as different.
		URL url = new URL(manifest.getProperty("url", ""));
		// The download URL must be https on the manifest's host and port, with no user info. Its
		// path must be exactly the manifest's folder plus the file name built from the manifest version.
		if (!"https".equalsIgnoreCase(url.getProtocol()) || !source.getHost().equalsIgnoreCase(url.getHost())
				|| url.getPort() != source.getPort() || url.getUserInfo() != null
				|| !url.getPath().equals(folder + fileName))
			throw new IOException("Unexpected client download URL");
		// Uppercase hex in the manifest is accepted after lowercasing. Anything other than exactly
		// 64 hex digits is rejected.
		String expected = manifest.getProperty("sha256", "").trim().toLowerCase(Locale.ROOT);
		if (!expected.matches("[0-9a-f]{64}"))
			throw new IOException("Invalid update checksum");
		log(logDirectory, "MANIFEST latest=" + version + " installed=" + installedVersion
				+ " sha256=" + expected);
		// Only a strictly newer version is downloaded. An equal or lower manifest version runs the
		// installed client.
		if (version <= installedVersion) {
			log(logDirectory, "RUN version=" + installedVersion + " (up to date)");
			return false;
		}
		Files.createDirectories(logDirectory);
		Path target = logDirectory.resolve(fileName);
		// A cached file is reused only if its SHA-256 matches the manifest, and it is still
		// checked as a client JAR.
		if (Files.isRegularFile(target) && expected.equals(hashFile(target))) {
			verifyJar(target);
			log(logDirectory, "CACHED version=" + version + " verified=" + expected);
		} else {
			// The temp file is created in the target's own directory, keeping it on the same file
			// system, which ATOMIC_MOVE needs.
			Path temporary = Files.createTempFile(logDirectory, "download-", ".part");
			try {
				long bytes = 0;
				try (InputStream input = connection(url, 60000).getInputStream();
						OutputStream output = Files.newOutputStream(temporary)) {
					byte[] buffer = new byte[65536];
					// The limit is checked before each write, so the part file never grows past
					// MAX_BYTES.
					for (int read; (read = input.read(buffer)) != -1;) {
						bytes += read;
						if (bytes > MAX_BYTES)
							throw new IOException("Update exceeds size limit");
						output.write(buffer, 0, read);
					}
				}
				// An empty body is rejected outright. Otherwise the whole written file must hash
				// to the manifest value.
				if (bytes == 0 || !expected.equals(hashFile(temporary)))
					throw new IOException("Update checksum mismatch");
				verifyJar(temporary);
				// If the file system cannot move atomically, this falls back to a plain replacing
				// move.
				try {
					Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException ignored) {
					Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
				}
				log(logDirectory, "DOWNLOADED version=" + version + " bytes=" + bytes
						+ " verified=" + expected);
			} finally {
				// After a successful move the temp file is gone, so this only removes a partial or
				// rejected download.
				Files.deleteIfExists(temporary);
			}
		}
		// Uses the running JVM's own java.home. On Windows it picks javaw.exe, which opens no
		// console window.
		String javaName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "javaw.exe" : "java";
		Path java = Paths.get(System.getProperty("java.home"), "bin", javaName);
		Path launchLog = logDirectory.resolve("client-launch.log");
		// The child's stdout and stderr are merged and appended to client-launch.log.
		Process launched = new ProcessBuilder(java.toString(), "-Ddravatra.update.skip=true", "-jar", target.toString())
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(launchLog.toFile()))
				.start();
		// Waits at most one second. Only a nonzero exit within that time counts as failure. A
		// child that is still running, or that exited with 0, is treated as a successful handoff.
		if (launched.waitFor(1, TimeUnit.SECONDS) && launched.exitValue() != 0)
			throw new IOException("Updated client failed to start. See " + launchLog);
		log(logDirectory, "HANDOFF version=" + version + " path=" + target);
		return true;
	}

	/**
	 * Headers must be set before getResponseCode, which sends the request. Redirects are not
	 * followed, so any 3xx, like every other non-200 status, throws.
	 */
	private static URLConnection connection(URL url, int readTimeout) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setUseCaches(false);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(readTimeout);
		connection.setRequestProperty("User-Agent", "DravaTra-ClientUpdater/1.0");
		connection.setRequestProperty("Cache-Control", "no-cache, no-store");
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			http.setInstanceFollowRedirects(false);
			int code = http.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("Update server returned HTTP " + code);
		}
		return connection;
	}

	/**
	 * Accepts only a JAR whose manifest main class is com.bribevex.GameWindow and which contains
	 * that class.
	 */
	private static void verifyJar(Path path) throws IOException {
		try (JarFile jar = new JarFile(path.toFile())) {
			if (jar.getManifest() == null
					|| !"com.bribevex.GameWindow"
							.equals(jar.getManifest().getMainAttributes().getValue("Main-Class"))
					|| jar.getEntry("com/bribevex/GameWindow.class") == null)
				throw new IOException("Downloaded file is not a Planet Progress client JAR");
		}
	}

	private static String hashFile(Path path) throws Exception {
		try (InputStream input = Files.newInputStream(path)) {
			return hash(input);
		}
	}

	/**
	 * The result is 64 lowercase hex characters. value & 255 stops sign extension: byte -1 prints
	 * as ff, not ffffffff.
	 */
	private static String hash(InputStream input) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] buffer = new byte[65536];
		for (int read; (read = input.read(buffer)) != -1;)
			digest.update(buffer, 0, read);
		StringBuilder result = new StringBuilder();
		for (byte value : digest.digest())
			result.append(String.format(Locale.ROOT, "%02x", value & 255));
		return result.toString();
	}

	/**
	 * Hashes a bundled class file for the START log line. It returns "missing" when the resource
	 * is absent and "unavailable" on any read error.
	 */
	private static String capeHash() {
		try (InputStream input = ClientAutoUpdater.class.getResourceAsStream(
				"/com/bribevex/FireCapeCompatibility.class")) {
			return input == null ? "missing" : hash(input);
		} catch (Exception exception) {
			return "unavailable";
		}
	}

	/**
	 * A null protection domain, code source or location throws inside the try and yields
	 * "unknown".
	 */
	private static String source() {
		try {
			return ClientAutoUpdater.class.getProtectionDomain().getCodeSource().getLocation().toString();
		} catch (Exception exception) {
			return "unknown";
		}
	}

	/**
	 * Once updater.log is over 1,000,000 bytes it is moved to updater.previous.log, replacing the
	 * older copy. All errors are swallowed so that logging never stops the update.
	 */
	private static void log(Path directory, String message) {
		try {
			Files.createDirectories(directory);
			Path path = directory.resolve("updater.log");
			if (Files.exists(path) && Files.size(path) > 1000000)
				Files.move(path, directory.resolve("updater.previous.log"),
						StandardCopyOption.REPLACE_EXISTING);
			Files.write(path, (new Date() + " " + message + System.lineSeparator())
					.getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception ignored) {
		}
	}
}
