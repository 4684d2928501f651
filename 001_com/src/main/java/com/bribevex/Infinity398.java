/*
 * Recognises a fixed set of item ids, and filter returns a new array of the input without those
 * ids, in the original order.
 */
package com.bribevex;

import java.util.Arrays;

/** Identifies infinity item ids and filters them out of item lists. */
public final class Infinity398 {

    public static boolean infinity(int id) {
        switch (id) {
            case 4417:case 4418:case 4419:case 4420:case 4421:case 4422:case 4423:case 4424:
            case 6916:case 6917:case 6918:case 6919:case 6920:case 6921:case 6922:case 6923:case 6924:case 6925:
            case 10605:case 12419:case 12420:case 12421:case 12457:case 12458:case 12459:case 12528:case 12529:
            case 12530:case 12531:case 12831:case 12832:case 20574:case 20575:case 23642:case 23643:
                return true;
            default: return false;
        }
    }

    /**
     * For example, {4417, 995, 6916} gives {995}; the output is allocated at full length and then
     * trimmed, and an empty input gives an empty array.
     */
    public static int[] filter(int[] items) {
        int[] output = new int[items.length];
        int kept = 0;
        for (int id : items) if (!infinity(id)) output[kept++] = id;
        return Arrays.copyOf(output, kept);
    }
}
