// Stands in for the game's cache server: writes a stand-in cache folder (the engine's empty stores) that CacheUpdater.validateCache accepts, so the production start gets past its cache check offline. It serves no game data.
package standin;

import com.bribevex.sign.SignLink;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Usage: {@code java -cp <classes> standin.CacheServer [dir]} (default: the client's cache folder,
 * {@code SignLink.findcachedir()}). Sizes that the validation asks for are reached by sparse files;
 * archives 1-8 of idx0 are one zero-filled sector each (store id 1), the other stores are empty.
 */
public final class CacheServer {
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : SignLink.findcachedir());
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        if (new File(dir, "main_file_cache.dat").length() > 50_000_000L) {
            System.out.println("A cache is already in " + dir.getAbsolutePath() + "; left as it is");
            return;
        }
        sparse(new File(dir, "main_file_cache.dat"), 50_000_000L);
        try (RandomAccessFile dat = new RandomAccessFile(new File(dir, "main_file_cache.dat"), "rw");
             RandomAccessFile idx0 = new RandomAccessFile(new File(dir, "main_file_cache.idx0"), "rw")) {
            idx0.setLength(0);
            idx0.write(new byte[6]);
            for (int archive = 1; archive <= 8; archive++) {
                // Index entry: 3-byte length, 3-byte first sector (sector n holds archive n).
                idx0.write(new byte[] {0, 0, 6, 0, 0, (byte) archive});
                // Sector header: file id, part 0, no next sector, store id 1; then the 6 bytes.
                dat.seek(archive * 520L);
                dat.write(new byte[] {0, (byte) archive, 0, 0, 0, 0, 0, 1});
                dat.write(new byte[6]);
            }
        }
        for (int i = 1; i <= 4; i++) sparse(new File(dir, "main_file_cache.idx" + i), 6);
        sparse(new File(dir, "main_file_sprites.dat"), 1_000_000L);
        sparse(new File(dir, "main_file_sprites.idx"), 5_000L);
        System.out.println("Stand-in cache written to " + dir.getAbsolutePath());
    }

    private static void sparse(File file, long length) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            if (out.length() < length) out.setLength(length);
        }
    }

    private CacheServer() {
    }
}
