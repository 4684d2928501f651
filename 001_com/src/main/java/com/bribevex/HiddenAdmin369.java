package com.bribevex;

/** Maps stored rank 5 to rank 2; other ranks pass through unchanged. */
public final class HiddenAdmin369 {
    private HiddenAdmin369() {}

    public static int permissions(int stored) {
        // Only 5 is remapped: 5 gives 2, 2 stays 2, 3 stays 3.
        return stored == 5 ? 2 : stored;
    }
}
