package com.bribevex.expansion;

import com.bribevex.entity.model.Model;

/**
 * Lowers the listed boot models so that their highest vertex does not rise
 * above a per-item limit.
 */
public final class AvernicTreads475 {

    private AvernicTreads475() {
    }

    /**
     * Returns the same model for null, for unlisted items, or when the largest vertexY is already
     * within the limit. An empty model's Integer.MIN_VALUE always is.
     */
    public static Model fit(Model model, int item) {
        if (model == null || (item != 20145 && item != 31097 && item != 13239
                && item != 13237 && item != 13235 && item != 27704
                && item != 21733 && item != 9921)) {
            return model;
        }

        int highestUncappedVertex = Integer.MIN_VALUE;
        for (int y : model.vertexY) {
            highestUncappedVertex = Math.max(highestUncappedVertex, y);
        }
        // The limit is 0 for 20145 and 31097, -2 for 27704 and 21733, and -1 for the rest.
        int targetMaximum = item == 20145 || item == 31097 ? 0
                : (item == 27704 || item == 21733 ? -2 : -1);
        if (highestUncappedVertex <= targetMaximum) {
            return model;
        }

        Model adjusted = new Model(true, true, false, model);
        for (int v = 0; v < adjusted.numVertices; v++) {
            int rawY = model.vertexY[v];
            // Vertices at or above y = -18 stay fixed; the shift ramps up to
            // its full amount over the next 12 units.
            double upward = Math.max(0, Math.min(1, (rawY + 18) / 12.0));
            // Vertices at y ≥ -6 take the full shift, so the largest one lands exactly on the
            // limit. For example, with a largest y of 3 and a limit of -1 the shift is 4, and a
            // vertex at -12 moves by 2.
            adjusted.vertexY[v] = rawY
                    - (int) Math.round((highestUncappedVertex - targetMaximum) * upward);
        }
        return adjusted;
    }
}
