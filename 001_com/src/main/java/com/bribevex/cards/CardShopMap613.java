package com.bribevex.cards;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Map files of the card shop region, served from resources: /cards613/maps.tsv lists
 * "virtual region (high << 8 | low), terrain file id, locations file id" per line, and
 * /cards613/maps/<file id>.gz holds each file as stored (gzipped). Without the table no map is served.
 */
public final class CardShopMap613 {
    private static List<int[]> rows;

    private CardShopMap613() {
    }

    private static synchronized List<int[]> rows() {
        if (rows != null) {
            return rows;
        }
        List<int[]> read = new ArrayList<>();
        try (InputStream in = CardShopMap613.class.getResourceAsStream("/cards613/maps.tsv")) {
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] cells = line.split("\\s+");
                    read.add(new int[] {Integer.parseInt(cells[0]), Integer.parseInt(cells[1]), Integer.parseInt(cells[2])});
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Card shop map table", e);
        }
        return rows = read;
    }

    public static boolean mapFile(int fileId) {
        for (int[] row : rows()) {
            if (row[1] == fileId || row[2] == fileId) {
                return true;
            }
        }
        return false;
    }

    public static byte[] packed(int fileId) {
        if (!mapFile(fileId)) {
            return null;
        }
        try (InputStream in = CardShopMap613.class.getResourceAsStream("/cards613/maps/" + fileId + ".gz")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException("Card shop map " + fileId, e);
        }
    }

    /** Kind 0 gives the terrain file id, any other kind the locations file id; -1 when the region is not listed. */
    public static int resolve(int kind, int low, int high) {
        int region = high << 8 | low;
        for (int[] row : rows()) {
            if (row[0] == region) {
                return kind == 0 ? row[1] : row[2];
            }
        }
        return -1;
    }
}
