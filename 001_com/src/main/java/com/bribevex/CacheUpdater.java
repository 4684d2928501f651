/*
 * Keeps a local game cache directory in step with a version published in an online JSON manifest.
 * updateIfNeeded drives the whole flow: it fetches the manifest, compares its version with the
 * local cache.version file, and checks that the local files are present and readable. If the
 * versions differ or the cache is invalid, it downloads the ZIP and checks its SHA-256. It then
 * unpacks the ZIP into a staging directory, validates it there, and swaps it into place, keeping a
 * backup that is restored if the swap fails. Downloads, staging and backup live in a sibling
 * directory, and failures end in a dialog and exit only when no valid cache remains.
 */
package com.bribevex;

import com.bribevex.cache.FileStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

public final class CacheUpdater {

    private static final String API_BASE = "https://updates.example";
    /**
     * The manifest is read as JSON carrying string fields named version, url and sha256; a missing
     * or non-string field comes back as an empty string.
     */
    private static final String MANIFEST_URL = API_BASE + "/cache/manifest";

    // Staged beside the cache, so the moves that swap it in stay on one file system.
    private static final Path TEMP_ROOT =
            Paths.get(Configuration.CACHE_DIRECTORY).toAbsolutePath().normalize().resolveSibling("ppstage");

    /**
     * Absolute and normalized, so it matches the root that TEMP_ROOT is resolved from and the
     * paths that the moves and the zip checks compare.
     */
    private static final Path CACHE_DIR =
            Paths.get(Configuration.CACHE_DIRECTORY).toAbsolutePath().normalize();

    /**
     * Kept inside the cache directory, so it moves together with the cache during a swap.
     * replaceCache writes it into the new root before that move.
     */
    private static final Path VERSION_FILE = CACHE_DIR.resolve("cache.version");
    private static final Path DOWNLOAD_FILE = TEMP_ROOT.resolve("cache-update.zip");
    private static final Path STAGING_DIR = TEMP_ROOT.resolve("cache-update-staging");
    private static final Path BACKUP_DIR = TEMP_ROOT.resolve("Cache.backup");

    private CacheUpdater() {
    }

    /**
     * Must run before the cache is opened for use, because a successful update moves the whole
     * directory away and replaces it.
     */
    public static void updateIfNeeded() {
        try {
            Files.createDirectories(TEMP_ROOT);
            Files.createDirectories(CACHE_DIR);
            markHidden(CACHE_DIR);

            System.out.println("[CacheUpdater] Cache directory: " + CACHE_DIR);
            System.out.println("[CacheUpdater] Checking online cache manifest...");

            Manifest manifest = fetchManifest();
            // A manifest lacking a version or a url ends the call here without validating or
            // touching the local cache.
            if (manifest == null || manifest.version.isEmpty() || manifest.url.isEmpty()) {
                return;
            }

            // Becomes "none" when the file is absent or unreadable, which never matches a real
            // manifest version, so an update is attempted.
            String localVersion = readLocalVersion();
            boolean cacheValid = validateCache(CACHE_DIR);

            // A matching version only skips the download when the local cache is
            // also valid; otherwise the cache is downloaded again to repair it.
            if (manifest.version.equals(localVersion) && cacheValid) {
                System.out.println("[CacheUpdater] Local cache verified: " + manifest.version);
                return;
            }

            if (manifest.version.equals(localVersion) && !cacheValid) {
                System.out.println("[CacheUpdater] Cache version matches, but required files are missing/corrupt. Forcing repair download.");
            } else {
                System.out.println("[CacheUpdater] Cache update available: " + localVersion + " -> " + manifest.version);
            }
            System.out.println("[CacheUpdater] Download URL: " + manifest.url);

            download(withCacheBust(manifest.url, manifest.version), DOWNLOAD_FILE);
            System.out.println("[CacheUpdater] Download complete: " + Files.size(DOWNLOAD_FILE) + " bytes");

            // An empty sha256 field skips the integrity check, and the ZIP is then accepted on the
            // later content validation alone.
            if (!manifest.sha256.isEmpty()) {
                String actualSha = sha256(DOWNLOAD_FILE);
                if (!actualSha.equalsIgnoreCase(manifest.sha256)) {
                    throw new IOException("Cache SHA-256 mismatch. Expected " + manifest.sha256 + " but got " + actualSha);
                }
            }

            replaceCache(DOWNLOAD_FILE, manifest.version);
            System.out.println("[CacheUpdater] Cache updated successfully to " + manifest.version);
        } catch (Exception e) {
            System.err.println("[CacheUpdater] Update skipped: " + e.getMessage());

            // A valid existing cache lets the game continue; without one the
            // user is told what happened and the client exits.
            if (!validateCache(CACHE_DIR)) {
                JOptionPane.showMessageDialog(
                        null,
                        "Planet-Progress could not download the game cache.\n\n"
                                + e.getMessage()
                                + "\n\nPlease check your internet connection and try again.",
                        "Cache download failed",
                        JOptionPane.ERROR_MESSAGE
                );
                System.exit(1);
            }
        } finally {
            // Runs after the early returns and after any failure the client survives, so no
            // partial ZIP or staging tree lingers into the next start.
            tryDelete(DOWNLOAD_FILE);
            tryDeleteTree(STAGING_DIR);
        }
    }

    /**
     * Sends one GET with short timeouts and returns the three trimmed fields. Any non-200 status
     * throws, and updateIfNeeded treats that like any other failure.
     */
    private static Manifest fetchManifest() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", "Planet-Progress-Client/1.0");
        connection.setRequestProperty("Accept", "application/json");

        int responseCode = connection.getResponseCode();
        if (responseCode != 200) {
            throw new IOException("Manifest returned HTTP " + responseCode);
        }

        String body;
        try (InputStream inputStream = connection.getInputStream()) {
            body = readAll(inputStream);
        } finally {
            connection.disconnect();
        }

        return new Manifest(
                jsonString(body, "version"),
                jsonString(body, "url"),
                jsonString(body, "sha256")
        );
    }

    /**
     * Returns the trimmed contents of cache.version. Trimming drops a trailing newline, so a file
     * holding "7\n" still equals a manifest version of "7".
     */
    private static String readLocalVersion() {
        try {
            if (!Files.exists(VERSION_FILE)) {
                return "none";
            }
            return new String(Files.readAllBytes(VERSION_FILE), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "none";
        }
    }

    private static String withCacheBust(String url, String version) {
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + "v=" + version + "&t=" + System.currentTimeMillis();
    }

    /**
     * Streams the response into target, truncating any earlier file there. It asks every cache
     * along the way to bypass stored copies, so a stale ZIP is not served for a new version.
     */
    private static void download(String url, Path target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(120000);
        connection.setRequestProperty("User-Agent", "Planet-Progress-Client/1.0");
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        connection.setRequestProperty("Pragma", "no-cache");

        int responseCode = connection.getResponseCode();
        if (responseCode != 200) {
            throw new IOException("Cache download returned HTTP " + responseCode);
        }

        // This is -1 when the server sends no length, and in that case no progress lines are
        // printed.
        long contentLengthLong = connection.getContentLengthLong();
        long totalRead = 0;
        long lastPercent = -1;

        try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
             BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                totalRead += read;
                if (contentLengthLong > 0) {
                    // Example: with 1,000,000 bytes expected and 250,000 read, percent is 25 and
                    // is printed once. A jump past a multiple of 5 within one 64 KiB chunk prints
                    // nothing for that step.
                    long percent = totalRead * 100 / contentLengthLong;
                    if (percent != lastPercent && percent % 5 == 0) {
                        System.out.println("[CacheUpdater] Downloading cache: " + percent + "%");
                        lastPercent = percent;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The staging tree must be valid before the live cache is touched. The live cache is then
     * renamed to the backup, the new root is renamed into its place, and the backup is deleted.
     */
    private static void replaceCache(Path zipFile, String version) throws IOException {
        PersistentPreferences.prepareLoad();
        Files.createDirectories(TEMP_ROOT);
        // Clears leftovers from an earlier interrupted run, so old files cannot mix with the new
        // extraction.
        tryDeleteTree(STAGING_DIR);
        Files.createDirectories(STAGING_DIR);

        unzipSafely(zipFile, STAGING_DIR);
        Path cacheRoot = locateExtractedCache(STAGING_DIR);
        System.out.println("[CacheUpdater] Extracted cache root: " + cacheRoot);

        if (!validateCache(cacheRoot)) {
            throw new IOException("Downloaded cache is incomplete or has invalid required files.");
        }

        // Written into the new root before the move, so VERSION_FILE matches the manifest once the
        // swap succeeds and the next start skips the download.
        Files.write(cacheRoot.resolve("cache.version"), version.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        // Removes a stale backup first, so the rename of the live cache into that path does not
        // collide with an old tree.
        tryDeleteTree(BACKUP_DIR);
        boolean hadBackup = false;
        boolean hadCache = Files.exists(CACHE_DIR);
        try {
            if (hadCache) {
                Files.move(CACHE_DIR, BACKUP_DIR, StandardCopyOption.REPLACE_EXISTING);
                hadBackup = true;
            }
            Files.move(cacheRoot, CACHE_DIR, StandardCopyOption.REPLACE_EXISTING);
            markHidden(CACHE_DIR);
            tryDeleteTree(BACKUP_DIR);
        } catch (IOException e) {
            // The live cache is deleted only once it has been moved to the backup.
            if (hadBackup || !hadCache) tryDeleteTree(CACHE_DIR);
            // The backup is moved back only if it was created, which restores the previous cache
            // after a failed swap.
            if (hadBackup && Files.exists(BACKUP_DIR)) {
                Files.move(BACKUP_DIR, CACHE_DIR, StandardCopyOption.REPLACE_EXISTING);
            }
            // Rethrown so updateIfNeeded reports the failure and re-checks whatever cache is now
            // in place.
            throw e;
        }
    }

    /**
     * Tries the staging root itself, then a "Cache" and a "cache" subfolder, then the only
     * subdirectory if there is exactly one. It falls back to the root, whose failed validation
     * then aborts replaceCache.
     */
    private static Path locateExtractedCache(Path root) throws IOException {
        if (validateCache(root)) return root;

        Path upperCache = root.resolve("Cache");
        if (validateCache(upperCache)) return upperCache;

        Path lowerCache = root.resolve("cache");
        if (validateCache(lowerCache)) return lowerCache;

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            Path result = null;
            int dirCount = 0;
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    result = entry;
                    dirCount++;
                }
            }
            // Plain files at the top level are ignored. Two or more directories make the choice
            // ambiguous, so none of them is picked.
            if (dirCount == 1 && validateCache(result)) {
                return result;
            }
        }

        return root;
    }

    /**
     * Each entry name is resolved under the target and normalized. A name such as "../x" lands
     * outside the target, fails startsWith and aborts the whole extraction.
     */
    private static void unzipSafely(Path zipFile, Path targetDir) throws IOException {
        Path normalizedTarget = targetDir.toAbsolutePath().normalize();
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                Path outPath = normalizedTarget.resolve(entry.getName()).normalize();
                if (!outPath.startsWith(normalizedTarget)) {
                    throw new IOException("Unsafe path in cache ZIP: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(outPath);
                } else {
                    Path parent = outPath.getParent();
                    if (parent != null) Files.createDirectories(parent);
                    // Copies only the current entry's bytes, because the zip stream reports end of
                    // data at the entry boundary.
                    Files.copy(zin, outPath, StandardCopyOption.REPLACE_EXISTING);
                }
                zin.closeEntry();
            }
        }
    }

    /**
     * Returns false for a null or missing directory. It also requires all eight files to be
     * non-empty, enforces minimum sizes on three of them, and requires archives 1 to 8 to load
     * through FileStore. Read errors count as invalid.
     */
    private static boolean validateCache(Path dir) {
        try {
            if (dir == null || !Files.isDirectory(dir)) {
                return false;
            }

            String[] requiredFiles = {
                    "main_file_cache.dat",
                    "main_file_cache.idx0",
                    "main_file_cache.idx1",
                    "main_file_cache.idx2",
                    "main_file_cache.idx3",
                    "main_file_cache.idx4",
                    "main_file_sprites.dat",
                    "main_file_sprites.idx"
            };

            for (String name : requiredFiles) {
                Path requiredPath = dir.resolve(name);
                // A zero-length file fails here just like an absent one, which catches files
                // created but never written.
                if (!Files.isRegularFile(requiredPath) || Files.size(requiredPath) <= 0L) {
                    System.out.println("[CacheUpdater] Cache validation failed: " + requiredPath);
                    return false;
                }
            }

            // A complete main_file_cache.dat is large; a smaller one is treated
            // as a failed download or extraction.
            if (Files.size(dir.resolve("main_file_cache.dat")) < 50_000_000L) {
                System.out.println("[CacheUpdater] Cache validation failed: main_file_cache.dat is too small");
                return false;
            }

            // Minimum sizes for the sprite dat/idx files.
            if (Files.size(dir.resolve("main_file_sprites.dat")) < 1_000_000L) {
                System.out.println("[CacheUpdater] Cache validation failed: main_file_sprites.dat is too small");
                return false;
            }
            if (Files.size(dir.resolve("main_file_sprites.idx")) < 5_000L) {
                System.out.println("[CacheUpdater] Cache validation failed: main_file_sprites.idx is too small");
                return false;
            }

            // Archives 1 to 8 of idx0 must be readable, which catches truncated
            // entries that the size checks would miss.
            Path datPath = dir.resolve("main_file_cache.dat");
            Path idx0Path = dir.resolve("main_file_cache.idx0");
            try (RandomAccessFile datFile = new RandomAccessFile(datPath.toFile(), "r");
                 RandomAccessFile idxFile = new RandomAccessFile(idx0Path.toFile(), "r")) {
                FileStore store = new FileStore(datFile, idxFile, 1);
                for (int i = 1; i <= 8; i++) {
                    byte[] archive = store.decompress(i);
                    // A null or empty result for any of the eight archives rejects the whole
                    // directory.
                    if (archive == null || archive.length == 0) {
                        System.out.println("[CacheUpdater] Cache validation failed: archive " + i + " could not be read from main_file_cache.idx0");
                        return false;
                    }
                }
            }

            return true;
        } catch (IOException e) {
            System.out.println("[CacheUpdater] Cache validation error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sets the DOS hidden attribute where the file system supports it. Elsewhere the call throws
     * and the exception is ignored, so it has no effect there.
     */
    private static void markHidden(Path path) {
        try {
            Files.setAttribute(path, "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hashes the file in 64 KiB chunks and returns 64 lower-case hex characters. The caller
     * compares them ignoring case, so an upper-case manifest hash also matches.
     */
    private static String sha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(path))) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking turns a negative byte into its unsigned value, for example -1 becomes 255
            // and prints as "ff" rather than a sign-extended value.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Finds the first "key": "string" pair anywhere in the text, nested or not, and allows escaped
     * quotes inside the value. Only \/, \" and \\ are unescaped, so "a\/b" yields "a/b". Numbers,
     * booleans and nulls do not match and give "".
     */
    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"").matcher(json);
        if (!matcher.find()) {
            return "";
        }
        return matcher.group(1)
                .replace("\\/", "/")
                .replace("\\\"", "\"")
                .replace("\\\\", "\\");
    }

    /**
     * Buffers the whole body in memory and decodes it as UTF-8. That suits the small manifest, not
     * the cache ZIP, which download streams to disk instead.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void tryDelete(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    /**
     * Walks the tree and deletes in reverse path order, so children come before their parents and
     * each directory is empty when its turn comes. Files that cannot be deleted are skipped
     * silently.
     */
    private static void tryDeleteTree(Path path) {
        try {
            if (!Files.exists(path)) {
                return;
            }
            Files.walk(path)
                    .sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                        }
                    });
        } catch (IOException ignored) {
        }
    }

    /**
     * Holds the three manifest fields with nulls turned into empty strings and whitespace trimmed.
     * This lets updateIfNeeded test them with isEmpty and equals without null checks.
     */
    private static final class Manifest {
        private final String version;
        private final String url;
        private final String sha256;

        private Manifest(String version, String url, String sha256) {
            this.version = version == null ? "" : version.trim();
            this.url = url == null ? "" : url.trim();
            this.sha256 = sha256 == null ? "" : sha256.trim();
        }
    }
}
