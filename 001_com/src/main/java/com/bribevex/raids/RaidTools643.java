/*
 * Returns a new array holding the given ids in order, followed by each of ten fixed tool ids that
 * is not already present. The input is left untouched, and duplicates already in it are kept.
 */
package com.bribevex.raids;

import java.util.Arrays;

/** Appends the required tool item ids that the given array doesn't already contain. */
public final class RaidTools643 {
    private RaidTools643() {}

    public static int[] add(int[] inventoryTools) {
        int[] required = {
                2347,
                6739,
                11920,
                307,
                10010,
                590,
                5341,
                952,
                5343,
                1523,
        };

        // Sized for the worst case, where none of the required ids is present, then trimmed to
        // count on return.
        int[] expanded = Arrays.copyOf(inventoryTools, inventoryTools.length + required.length);
        int count = inventoryTools.length;
        for (int item : required) {
            boolean present = false;
            for (int i = 0; i < count; i++) {
                if (expanded[i] == item) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                expanded[count++] = item;
            }
        }
        return Arrays.copyOf(expanded, count);
    }
}
