package com.bribevex;

/** Pixel index of column 0 of the scanline row being filled; the rasteriser's row fill sets it per row. */
public final class FastRows6 {
    public static int scanStart;

    private FastRows6() {
    }
}
