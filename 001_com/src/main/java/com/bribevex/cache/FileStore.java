package com.bribevex.cache;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One store of the disk cache: the index file holds 6 bytes per file (3-byte length, 3-byte first
 * sector); the data file holds 520-byte sectors, each an 8-byte header (u16 file id, u16 part,
 * 3-byte next sector, u8 store id) and 512 bytes of the file.
 */
public class FileStore {
    private static final int SECTOR = 520;
    private final RandomAccessFile data;
    private final RandomAccessFile index;
    private final int storeId;
    private final byte[] sector = new byte[SECTOR];

    public FileStore(RandomAccessFile data, RandomAccessFile index, int storeId) {
        this.data = data;
        this.index = index;
        this.storeId = storeId;
    }

    /** Number of file slots in the index. */
    public synchronized int count() {
        try {
            return (int) (index.length() / 6);
        } catch (IOException e) {
            return 0;
        }
    }

    /** The stored bytes of file id, or null when absent or damaged. */
    public synchronized byte[] decompress(int id) {
        try {
            if (id < 0 || (long) id * 6 + 6 > index.length()) return null;
            index.seek(id * 6L);
            index.readFully(sector, 0, 6);
            int length = (sector[0] & 255) << 16 | (sector[1] & 255) << 8 | sector[2] & 255;
            int next = (sector[3] & 255) << 16 | (sector[4] & 255) << 8 | sector[5] & 255;
            if (length <= 0 || next <= 0 || next > data.length() / SECTOR) return null;
            byte[] out = new byte[length];
            for (int read = 0, part = 0; read < length; part++) {
                if (next == 0) return null;
                data.seek((long) next * SECTOR);
                int chunk = Math.min(512, length - read);
                data.readFully(sector, 0, chunk + 8);
                int file = (sector[0] & 255) << 8 | sector[1] & 255;
                int sequence = (sector[2] & 255) << 8 | sector[3] & 255;
                next = (sector[4] & 255) << 16 | (sector[5] & 255) << 8 | sector[6] & 255;
                if (file != id || sequence != part || (sector[7] & 255) != storeId) return null;
                if (next > data.length() / SECTOR) return null;
                System.arraycopy(sector, 8, out, read, chunk);
                read += chunk;
            }
            return out;
        } catch (IOException e) {
            return null;
        }
    }
}
