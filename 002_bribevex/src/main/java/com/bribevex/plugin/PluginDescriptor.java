package com.bribevex.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Parsed manifest read from the {@code plugin.properties} file inside a plugin JAR.
 * Format (key=value):
 *
 * <pre>
 * main=com.example.myplugin.MyPlugin      (required)
 * name=My Cool Plugin                     (optional; defaults to file name)
 * version=1.0.0                           (optional)
 * author=someone                          (optional)
 * </pre>
 */
public final class PluginDescriptor {

	public final String mainClass;
	public final String name;
	public final String version;
	public final String author;
	public final File jar;

	private PluginDescriptor(String mainClass, String name, String version, String author, File jar) {
		this.mainClass = mainClass;
		this.name = name;
		this.version = version;
		this.author = author;
		this.jar = jar;
	}

	/**
	 * Reads the manifest out of {@code jarFile}. Returns null if the JAR cannot
	 * be read, has no {@code plugin.properties}, or does not define a {@code main} entry.
	 */
	public static PluginDescriptor read(File jarFile) {
		// Closes the JAR on every return path.
		try (JarFile jar = new JarFile(jarFile)) {
			ZipEntry entry = jar.getEntry("plugin.properties");
			if (entry == null) {
				System.err.println("[plugins] " + jarFile.getName() + " has no plugin.properties; skipping.");
				return null;
			}
			Properties props = new Properties();
			try (InputStream in = jar.getInputStream(entry)) {
				props.load(in);
			}
			String main = props.getProperty("main");
			// A blank or whitespace-only main is rejected. The trimmed value is stored.
			if (main == null || main.trim().isEmpty()) {
				System.err.println("[plugins] " + jarFile.getName() + " plugin.properties missing 'main'; skipping.");
				return null;
			}
			// Only main is trimmed. The name, version and author defaults are used when their keys
			// are absent.
			return new PluginDescriptor(
				main.trim(),
				props.getProperty("name", jarFile.getName()),
				props.getProperty("version", "0.0.0"),
				props.getProperty("author", "unknown"),
				jarFile);
		} catch (IOException e) {
			System.err.println("[plugins] Failed reading " + jarFile.getName() + ": " + e.getMessage());
			return null;
		}
	}

	@Override
	public String toString() {
		return name + " v" + version + " by " + author;
	}
}
