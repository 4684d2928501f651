/*
 * Registers models with Model from three sources in order: .dat files in the external folder, two
 * legacy resources, then a fixed list of fallback resources. The later two skip ids already
 * loaded, so the external folder takes precedence. Each source goes through registerModel(), which
 * checks the id range and the data size, parses with Model and unregisters the entry when the
 * parse throws or yields no model. After all three sources, load() calls installModels() on three
 * other classes.
 */
package com.bribevex.entity.model;

import com.bribevex.Configuration;
import com.bribevex.cache.def.BloodMoneyClient;
import com.bribevex.cache.def.LootingBagClient;
import com.bribevex.cache.def.MaledictusAssets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads custom 3D models from an external folder, from bundled legacy
 * resources and from bundled fallback resources.
 *
 * File format: a .dat file containing a model in the format Model parses.
 * The filename, without the .dat extension, must be the numeric model id.
 *
 * The external folder lives next to the cache, under:
 *   <cache root>/custom_models/
 */
public final class CustomModelLoader {

	private CustomModelLoader() {
	}

	/**
	 * Ids registered successfully during the current load(); it is cleared at the start of each
	 * load and read by isLoaded().
	 */
	private static final Set<Integer> LOADED_MODELS = new HashSet<Integer>();
	/**
	 * Each id is looked up as the resource /bundled_models/<id>.dat.
	 */
	private static final int[] BUNDLED_FALLBACK_MODELS = { 35084, 35085, 35086, 35087, 35088, 35089, 35090, 35091, 35092, 35093, 35094, 35095, 35096, 35097, 60831, 57780, 57784, 62710, 62736, 62755, 62704, 62748, 62764, 62700, 62742, 62758 };

	public static void load() {
		LOADED_MODELS.clear();
		int external = loadExternalModels();
		int legacy = loadLegacySnowmanModels();
		int bundled = loadBundledFallbackModels();
		System.out.println(
				"Custom models loaded: " + LOADED_MODELS.size()
						+ " (external=" + external
						+ ", snowman=" + legacy
						+ ", bundled fallback=" + bundled + ")"
		);
		BloodMoneyClient.installModels();
		MaledictusAssets.installModels();
		LootingBagClient.installModels();
	}

	private static int loadExternalModels() {
		File dir = new File(Configuration.CACHE_DIRECTORY, "custom_models");
		if (!dir.exists()) {
			System.out.println("Custom models: external directory not found; using bundled fallbacks where available: " + dir.getAbsolutePath());
			return 0;
		}
		File[] files = dir.listFiles(
				(d, name) -> name.toLowerCase().endsWith(".dat"));
		// listFiles() returns null when the path is not a directory or cannot be read.
		if (files == null) {
			return 0;
		}
		int loaded = 0;
		for (File file : files) {
			String name = file.getName();
			int modelId;
			try {
				// Removes the four-character extension; the filter ignores case, so 12.DAT gives
				// id 12. Names such as 1.dat and 01.dat both give id 1 and are both counted, so
				// the external count can exceed the number of distinct ids.
				modelId = Integer.parseInt(
						name.substring(0, name.length() - 4));
			} catch (NumberFormatException e) {
				System.out.println("Custom model skipped (filename must be numeric): " + name);
				continue;
			}
			try {
				if (registerModel(modelId, Files.readAllBytes(file.toPath()), "external " + name)) {
					loaded++;
				}
			} catch (IOException e) {
				System.out.println("Custom model failed: " + name + " - " + e.getMessage());
			}
		}
		return loaded;
	}

	private static int loadLegacySnowmanModels() {
		int loaded = 0;
		// A missing or failing resource is only logged, and the count covers only successful
		// registrations.
		if (loadLegacyBundledModel(79000, "/s")) loaded++;
		if (loadLegacyBundledModel(79001, "/w")) loaded++;
		return loaded;
	}

	private static boolean loadLegacyBundledModel(int modelId, String resourcePath) {
		// An id already loaded from the external folder wins.
		if (LOADED_MODELS.contains(Integer.valueOf(modelId))) {
			return false;
		}
		InputStream in = CustomModelLoader.class.getResourceAsStream(resourcePath);
		if (in == null) {
			System.out.println("Bundled legacy custom model missing: " + resourcePath + " (id " + modelId + ")");
			return false;
		}
		try {
			return registerModel(modelId, readFully(in), "bundled legacy " + resourcePath);
		} catch (IOException e) {
			System.out.println("Bundled legacy custom model failed: " + modelId + " - " + e.getMessage());
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				/*
				 * ignore
				 */
			}
		}
	}

	private static int loadBundledFallbackModels() {
		int loaded = 0;
		for (int modelId : BUNDLED_FALLBACK_MODELS) {
			if (LOADED_MODELS.contains(Integer.valueOf(modelId))) {
				continue;
			}
			String resourcePath = "/bundled_models/" + modelId + ".dat";
			InputStream in = CustomModelLoader.class.getResourceAsStream(resourcePath);
			if (in == null) {
				System.out.println("Bundled custom model missing: " + resourcePath);
				continue;
			}
			try {
				if (registerModel(modelId, readFully(in), "bundled " + resourcePath)) {
					loaded++;
				}
			} catch (IOException e) {
				System.out.println("Bundled custom model failed: " + modelId + " - " + e.getMessage());
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					/*
					 * ignore
					 */
				}
			}
		}
		return loaded;
	}

	/**
	 * Reads until end of stream and leaves closing the stream to the caller.
	 */
	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static boolean registerModel(int modelId, byte[] data, String source) {
		// Only ids 0 through 79999 are accepted.
		if (modelId < 0 || modelId >= 80000) {
			System.out.println("Custom model skipped (id out of range): " + modelId);
			return false;
		}
		// Data shorter than 18 bytes is rejected before parsing.
		if (data == null || data.length < 18) {
			System.out.println("Custom model skipped (file too small): " + source);
			return false;
		}

		try {
			/*
			 * Parse with Model's own loader and drop the entry again if it yields no model.
			 */
			Model.register(data, modelId);
			if (Model.getModel(modelId) == null) {
				Model.unregister(modelId);
				System.out.println("Custom model failed validation: " + modelId + " from " + source);
				return false;
			}
			LOADED_MODELS.add(modelId);
			return true;
		} catch (RuntimeException ex) {
			// Removes any partial entry left by the failed parse.
			Model.unregister(modelId);
			System.out.println("Custom model failed: " + modelId + " from " + source + " - " + ex.getMessage());
			return false;
		}
	}

	/*
	 * Whether a model id has been loaded as a custom model.
	 */
	public static boolean isLoaded(int modelId) {
		return LOADED_MODELS.contains(modelId);
	}
}
