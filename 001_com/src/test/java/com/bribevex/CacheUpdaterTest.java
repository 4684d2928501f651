/*
 * Checks CacheUpdater.replaceCache, called by reflection, with a tiny generated cache zip inside a
 * temporary folder. CacheUpdater reads its folders into static fields when it loads, so the set-up
 * sets the cache properties and Configuration.CACHE_DIRECTORY first and then forces the class to
 * load. Each test skips itself through an assumption if the class had already loaded with another
 * folder. The first test expects the old contents gone, the version file written and no backup
 * left behind. The second makes the move into the backup impossible by pointing the temporary root
 * at another file system, and expects the old cache to stay in place.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CacheUpdater swaps a downloaded cache in. Its folders are fixed when the class loads, so the cache
 * folder is set first; java.io.tmpdir then points at another file system (/dev/shm) while it loads.
 */
class CacheUpdaterTest {
    /**
     * dir holds everything the tests create; cache is the folder handed to CacheUpdater.
     */
    private static Path dir, cache;
    private static String oldCache, oldPrefs, oldTmp, oldDirectory;

    @BeforeAll
    static void temporaryCacheFolder() throws Exception {
        dir = Files.createTempDirectory("cache-updater-test");
        cache = dir.resolve("Cache");
        // setProperty returns the previous value, or null when the property was unset; restore
        // uses that null to clear the property again.
        oldCache = System.setProperty("zenith.cacheDir", cache.toString());
        oldPrefs = System.setProperty("dravatra.preferencesDirectory", dir.resolve("prefs").toString());
        oldDirectory = Configuration.CACHE_DIRECTORY;
        Configuration.CACHE_DIRECTORY = cache + "/";
        oldTmp = System.getProperty("java.io.tmpdir");
        // tmpdir points at /dev/shm only while the class is forced to load, and is put back on the
        // next line.
        if (Files.isDirectory(Path.of("/dev/shm"))) System.setProperty("java.io.tmpdir", "/dev/shm");
        // Class.forName initialises the class, so its static folders are fixed here from the
        // properties set above.
        Class.forName("com.bribevex.CacheUpdater");
        System.setProperty("java.io.tmpdir", oldTmp);
    }

    @AfterAll
    static void restore() throws Exception {
        restore("zenith.cacheDir", oldCache);
        restore("dravatra.preferencesDirectory", oldPrefs);
        Configuration.CACHE_DIRECTORY = oldDirectory;
        delete(dir);
        // TEMP_ROOT is removed separately only when this set-up loaded the class. If it lay under
        // dir it is already gone, and delete returns at once.
        if (((Path) field("CACHE_DIR")).startsWith(dir)) delete((Path) field("TEMP_ROOT"));
    }

    private static void delete(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            // Files.walk lists a parent before its children, so reverse order deletes children
            // first and each directory is empty when its turn comes. Failed File.delete calls are
            // ignored.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    private static Object field(String name) throws Exception {
        Field field = CacheUpdater.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void entry(ZipOutputStream zip, String name, byte[] head, long size) throws IOException {
        zip.putNextEntry(new ZipEntry("Cache/" + name));
        zip.write(head);
        byte[] zeros = new byte[1 << 16];
        // Pads the entry with zeros in 64 KiB chunks until it reaches size bytes. For example, the
        // data file gets 50,000,000 minus 4,680 bytes of padding. If head is already at least
        // size, nothing is added.
        for (long left = size - head.length; left > 0; left -= zeros.length) zip.write(zeros, 0, (int) Math.min(left, zeros.length));
        zip.closeEntry();
    }

    /** The smallest cache CacheUpdater accepts: sizes at its minimums, archives 1-8 readable from idx0 (store 1). */
    private static Path cacheZip() throws IOException {
        // Room for ids 0 to 8: a 6-byte index row at id*6 and a 520-byte block at id*520. Row 0
        // and block 0 stay all zero.
        byte[] data = new byte[9 * 520], index = new byte[9 * 6];
        for (int id = 1; id <= 8; id++) {
            index[id * 6 + 2] = 4;
            index[id * 6 + 5] = (byte) id;
            data[id * 520 + 1] = (byte) id;
            data[id * 520 + 7] = 1;
            data[id * 520 + 8] = (byte) ('a' + id);
        }
        Path zip = dir.resolve("download.zip");
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
            // Only the data file and idx0 carry content. The idx1 to idx4 files are single empty
            // rows, and the sprite files are zeros padded to their fixed sizes.
            entry(out, "main_file_cache.dat", data, 50_000_000L);
            entry(out, "main_file_cache.idx0", index, index.length);
            for (int i = 1; i <= 4; i++) entry(out, "main_file_cache.idx" + i, new byte[6], 6);
            entry(out, "main_file_sprites.dat", new byte[0], 1_000_000L);
            entry(out, "main_file_sprites.idx", new byte[0], 5_000L);
        }
        return zip;
    }

    @Test
    void aDownloadedCacheReplacesTheOldOneBesideIt() throws Exception {
        Path folder = (Path) field("CACHE_DIR");
        // The comparison uses the absolute, normalised form because that is the form CACHE_DIR is
        // held in. A mismatch skips the test instead of touching another folder.
        assumeTrue(folder.equals(cache.toAbsolutePath().normalize()), "CacheUpdater was loaded earlier with another folder");
        Files.createDirectories(cache);
        Files.writeString(cache.resolve("old.txt"), "old cache");
        Method replace = CacheUpdater.class.getDeclaredMethod("replaceCache", Path.class, String.class);
        replace.setAccessible(true);

        // The method is static, hence the null receiver. "7" is the version, expected back as the
        // content of cache.version.
        replace.invoke(null, cacheZip(), "7");

        assertEquals("7", Files.readString(cache.resolve("cache.version")));
        assertEquals(50_000_000L, Files.size(cache.resolve("main_file_cache.dat")));
        assertFalse(Files.exists(cache.resolve("old.txt")));
        assertFalse(Files.exists((Path) field("BACKUP_DIR")));
        assertTrue(((Path) field("TEMP_ROOT")).startsWith(dir));
    }

    @Test
    void aCacheThatCannotBeMovedToTheBackupStaysWhereItWas() throws Exception {
        Path folder = (Path) field("CACHE_DIR"), temp = (Path) field("TEMP_ROOT");
        assumeTrue(folder.equals(cache.toAbsolutePath().normalize()), "CacheUpdater was loaded earlier with another folder");
        assumeTrue(Files.isDirectory(Path.of("/dev/shm")), "no second file system at /dev/shm");
        // A second temporary folder on /dev/shm. The next line skips the test when it shares a
        // file store with dir, since then the rename could succeed.
        Path otherDisk = Files.createTempDirectory(Path.of("/dev/shm"), "cache-updater-test");
        assumeFalse(Files.getFileStore(otherDisk).equals(Files.getFileStore(dir)), "/dev/shm is on the same file system");
        Path zip = cacheZip();
        Files.createDirectories(cache);
        Files.writeString(cache.resolve("old.txt"), "old cache");
        // The temporary folder on another file system: the cache folder cannot be renamed into it.
        delete(temp);
        // TEMP_ROOT is replaced by a link to the other file system, so renaming the cache folder
        // into it fails.
        Files.createSymbolicLink(temp, otherDisk);
        Method replace = CacheUpdater.class.getDeclaredMethod("replaceCache", Path.class, String.class);
        replace.setAccessible(true);
        try {
            // Reflection wraps whatever replaceCache throws in InvocationTargetException.
            assertThrows(InvocationTargetException.class, () -> replace.invoke(null, zip, "8"));
            assertEquals("old cache", Files.readString(cache.resolve("old.txt")));
        } finally {
            // Files.delete on the link removes only the link; the linked folder is removed by the
            // next call.
            Files.delete(temp);
            delete(otherDisk);
        }
    }
}
