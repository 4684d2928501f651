package com.bribevex;

import java.util.LinkedHashSet;

/*
 * Adds skill cape item ids to a spawn list.
 *
 * Ids 9747 to 9811 come in groups of three; the first two of each group
 * are added and the third skipped. Id 9763 is left out entirely.
 */
public final class SkillCapeSpawns339 {

    private SkillCapeSpawns339() {
    }

    public static int[] add(int[] ids) {
        // Insertion order keeps the given ids first, duplicates collapse, and 9763 is dropped from
        // the input too.
        LinkedHashSet<Integer> set = new LinkedHashSet<>();
        for (int id : ids) {
            if (id != SKIPPED) {
                set.add(id);
            }
        }
        for (int base = FIRST; base <= LAST; base++) {
            // In each group starting at 9747, offsets 0 and 1 are added and 2 is skipped. For
            // example, 9747 and 9748 are added while 9749 is not. 9763 sits at offset 1 but is
            // still excluded.
            if (base != SKIPPED && (base - FIRST) % 3 < 2) {
                set.add(base);
            }
        }
        set.add(EXTRA);
        set.add(EXTRA + 1);
        set.add(21880);
        int[] result = new int[set.size()];
        int i = 0;
        for (int id : set) {
            result[i++] = id;
        }
        return result;
    }

    private static final int FIRST = 9747;
    private static final int LAST = 9811;
    private static final int SKIPPED = 9763;
    private static final int EXTRA = 9948;
}
