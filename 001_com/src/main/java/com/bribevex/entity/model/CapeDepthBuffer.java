/*
 * Keeps a per-pixel inverse-depth buffer and a per-pixel layer mask so that faces of tagged models
 * are drawn only where they are nearest and not hidden by certain equipment layers. tag, copy and
 * merge decide which models are tagged. begin clears the model's screen box and rasterises the
 * mask layers, then for each face before sets up a depth plane, pixel or spanPixel test and write
 * each pixel, and after and end close the face and the model. Pixels outside an active face go
 * straight to SceneDepth326, and all state is static, so only one model is buffered at a time.
 */
package com.bribevex.entity.model;

import com.bribevex.BarrowsHeadFit313;
import com.bribevex.CapeCollision312;
import com.bribevex.FastRows6;
import com.bribevex.Justiciar373;
import com.bribevex.SkillCapeEmblems379;
import com.bribevex.WeaponArmourDepthCompatibility;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.expansion.NeitiznotFit450;
import com.bribevex.expansion.Rasta487;
import com.bribevex.expansion.RastaRobe490;
import com.bribevex.expansion.SkateHats543;
import com.bribevex.expansion.SkeletonMask481;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-pixel depth buffer for capes.
 */
public final class CapeDepthBuffer {

    /**
     * Weak keys let a tagged model be collected once nothing else refers to it.
     */
    private static final Map<Model, Boolean> tagged = new WeakHashMap<>();

    private static Model active;
    private static boolean sceneOnly;
    private static float[] depth = new float[0];
    private static byte[] layers = new byte[0];
    private static int faceLayer, width;
    private static boolean maskPass, faceActive;
    private static int maskBit;
    /**
     * dx, dy and origin describe 1/z as a plane over screen x and y for the current face, minDepth
     * and maxDepth clamp it to the face's own vertex range, and spanYContribution caches dy times
     * the current row.
     */
    private static double dx, dy, origin, minDepth, maxDepth, spanYContribution;

    private CapeDepthBuffer() {}

    /**
     * When set, begin returns at once, so no model gets its own buffer and every pixel is passed
     * to SceneDepth326.
     */
    public static void sceneOnly(boolean value) { sceneOnly = value; }

    public static void tag(Model model, int[] equip) {
        CapeCollision312.hideCoveredRobeLegs(model, equip);
        if (model == null) return;
        // Equipment values are compared after subtracting 512; a model that matches none of these
        // tests is removed, so re-tagging with other gear clears an earlier tag.
        if (equip != null && (WeaponArmourDepthCompatibility.wearing(equip)
                || (equip.length > 1 && equip[1] >= 512)
                || (equip.length > 4 && equip[4] == 10850)
                || (equip.length > 0 && BarrowsHeadFit313.matches(equip[0] - 512))
                || (equip.length > 0 && NeitiznotFit450.matches(equip[0] - 512))
                || (equip.length > 0 && SkeletonMask481.matches(equip[0] - 512))
                || (equip.length > 0 && equip[0] - 512 == Rasta487.ID)
                || (equip.length > 4 && equip[4] - 512 == RastaRobe490.ID)
                || skatewear(equip))) tagged.put(model, true);
        else tagged.remove(model);
    }

    private static boolean skatewear(int[] equip) {
        return equip != null
                && ((equip.length > 0 && SkateHats543.handles(equip[0] - 512))
                || (equip.length > 4 && equip[4] - 512 >= 31276 && equip[4] - 512 <= 31282)
                || (equip.length > 7 && equip[7] - 512 >= 31266 && equip[7] - 512 <= 31275)
                || (equip.length > 10 && equip[10] - 512 >= 31261 && equip[10] - 512 <= 31265));
    }

    public static void enableForNeitiznot(Model model) { if (model != null) tagged.put(model, true); }

    public static void copy(Model target, Model source) {
        Justiciar373.copy(target, source);
        CapeCollision312.copy(target, source);
        // The target's tag is set or cleared to match the source, never left from its earlier
        // state.
        if (tagged.containsKey(source)) tagged.put(target, true); else tagged.remove(target);
        SkillCapeEmblems379.copy(target, source);
    }

    public static void merge(Model target, Model[] source) {
        CapeCollision312.merge(target, source);
        Justiciar373.merge(target, source);
        // The target is tagged if any non-null part is tagged; emblems are merged on both paths.
        for (Model part : source) if (part != null && tagged.containsKey(part)) { tagged.put(target, true); SkillCapeEmblems379.merge(target, source); return; }
        tagged.remove(target); SkillCapeEmblems379.merge(target, source);
    }

    public static int cameraData(Model model, int current) {
        // Returns 1 whenever SceneDepth326 is active, or when the caller passes zero or less for a
        // tagged model; otherwise the caller's value is kept.
        return SceneDepth326.active() ? 1 : current <= 0 && tagged.containsKey(model) ? 1 : current;
    }

    public static void begin(Model model) {
        active = null; faceActive = false;
        if (sceneOnly) return;
        if (!tagged.containsKey(model) || Rasterizer2D.pixels == null) return;
        // Minimums start at the clip rectangle's far edges and maximums at its near edges, so the
        // first vertex replaces them.
        int x0 = Rasterizer2D.bottomX, x1 = Rasterizer2D.leftX, y0 = Rasterizer2D.bottomY, y1 = Rasterizer2D.topY;
        for (int v = 0; v < model.numVertices; v++) {
            // One unprojected vertex (-5000) or one closer than 50 aborts the whole model with
            // active still null, so its faces draw with no depth test.
            if (Model.projected_vertex_x[v] == -5000 || Model.camera_vertex_z[v] < 50) return;
            x0 = Math.min(x0, Model.projected_vertex_x[v]); x1 = Math.max(x1, Model.projected_vertex_x[v]);
            y0 = Math.min(y0, Model.projected_vertex_y[v]); y1 = Math.max(y1, Model.projected_vertex_y[v]);
        }
        width = Rasterizer2D.width;
        // Buffers grow to the pixel array's size and never shrink; both are indexed like
        // Rasterizer2D.pixels.
        if (depth.length < Rasterizer2D.pixels.length) depth = new float[Rasterizer2D.pixels.length];
        if (layers.length < Rasterizer2D.pixels.length) layers = new byte[Rasterizer2D.pixels.length];
        // The box gets one pixel of margin on the low side and two on the high side as an
        // exclusive end; for x from 10 to 20 the cleared columns are 9 to 21, clipped to the
        // drawing area.
        int fx0 = Math.max(Rasterizer2D.leftX, x0 - 1), fx1 = Math.min(Rasterizer2D.bottomX, x1 + 2);
        int fy0 = Math.max(Rasterizer2D.topY, y0 - 1), fy1 = Math.min(Rasterizer2D.bottomY, y1 + 2);
        if (fx1 <= fx0 || fy1 <= fy0) return;
        // Zero means farther than any positive 1/z, so the first face pixel always passes the
        // depth test.
        for (int y = fy0; y < fy1; y++) { Arrays.fill(depth, y * width + fx0, y * width + fx1, 0f); Arrays.fill(layers, y * width + fx0, y * width + fx1, (byte) 0); }
        active = model;
        // Layer 4 faces mark bit 0x10, layer 0x10 faces mark bit 0x20, and layer 0x40 marks 0x40
        // only for Justiciar373 models; these must run after active is set so before accepts the
        // faces.
        maskEquipment(model, 4, 0x10);
        maskEquipment(model, 0x10, 0x20);
        if (Justiciar373.has(model)) maskEquipment(model, 0x40, 0x40);
    }

    private static void maskEquipment(Model model, int layer, int bit) {
        int oldAlpha = Rasterizer3D.alpha; boolean oldClip = Rasterizer3D.textureOutOfDrawingBounds;
        try {
            // While maskPass is set, pixel and spanPixel OR maskBit into layers and write no
            // colour or depth.
            maskPass = true; maskBit = bit; Rasterizer3D.alpha = 0;
            for (int f = 0; f < model.numTriangles; f++) {
                // Skips faces from other layers, translucent or hidden faces, and textured faces
                // unless they are skatewear faces.
                if (CapeCollision312.layer(model, f) != layer
                        || (model.face_alpha != null && (model.face_alpha[f] & 255) != 0)
                        || (model.faceDrawType != null && model.faceDrawType[f] == -1)
                        || (model.texture != null && model.texture[f] != -1 && !CapeCollision312.skatewearFace(model, f))) continue;
                int a = model.facePointA[f], b = model.facePointB[f], cc = model.facePointC[f];
                int cx1 = Model.projected_vertex_x[a], cx2 = Model.projected_vertex_x[b], cx3 = Model.projected_vertex_x[cc];
                int cy1 = Model.projected_vertex_y[a], cy2 = Model.projected_vertex_y[b], cy3 = Model.projected_vertex_y[cc];
                // A zero or negative cross product of the projected edges means the face is
                // back-facing or degenerate, so it is culled.
                if ((cx1 - cx2) * (cy3 - cy2) - (cy1 - cy2) * (cx3 - cx2) <= 0) continue;
                Rasterizer3D.textureOutOfDrawingBounds = cx1 < 0 || cx2 < 0 || cx3 < 0 || cx1 > Rasterizer2D.lastX || cx2 > Rasterizer2D.lastX || cx3 > Rasterizer2D.lastX;
                before(model, f);
                int type = model.faceDrawType == null ? 0 : model.faceDrawType[f] & 3;
                if (type == 0 || type == 1 || CapeCollision312.skatewearFace(model, f)) Rasterizer3D.drawFlatTriangle(cy1, cy2, cy3, cx1, cx2, cx3, 0);
                after(model, f);
            }
        } finally { maskPass = false; faceActive = false; Rasterizer3D.alpha = oldAlpha; Rasterizer3D.textureOutOfDrawingBounds = oldClip; }
    }

    /**
     * Only the model that begin activated can end the pass.
     */
    public static void end(Model model) { if (active == model) { active = null; faceActive = false; } }

    public static void before(Model model, int face) {
        SceneDepth326.before(model, face); faceActive = false;
        if (active != model || (model.face_alpha != null && (model.face_alpha[face] & 255) != 0)) return;
        int a = model.facePointA[face], b = model.facePointB[face], c = model.facePointC[face];
        double ax = Model.projected_vertex_x[a], ay = Model.projected_vertex_y[a];
        double bx = Model.projected_vertex_x[b], by = Model.projected_vertex_y[b];
        double cx = Model.projected_vertex_x[c], cy = Model.projected_vertex_y[c];
        // den is twice the signed screen area; near zero the plane is undefined and the face stays
        // inactive.
        double den = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
        if (Math.abs(den) < 1e-8) return;
        double az = 1.0 / Model.camera_vertex_z[a], bz = 1.0 / Model.camera_vertex_z[b], cz = 1.0 / Model.camera_vertex_z[c];
        minDepth = Math.min(az, Math.min(bz, cz)); maxDepth = Math.max(az, Math.max(bz, cz));
        // Example: a (0,0) z 100, b (10,0) z 50, c (0,10) z 100 gives den 100, dx 0.001, dy 0 and
        // origin 0.01, so x 10 yields 1/z 0.02, matching b.
        dx = ((by - cy) * (az - cz) + (cy - ay) * (bz - cz)) / den;
        dy = ((cx - bx) * (az - cz) + (ax - cx) * (bz - cz)) / den;
        origin = cz - dx * cx - dy * cy;
        faceLayer = CapeCollision312.layer(model, face);
        faceActive = true;
    }

    /**
     * Ends the face, so pixels drawn after this call skip the depth test.
     */
    public static void after(Model model, int face) { SceneDepth326.after(); faceActive = false; }

    public static void pixel(int[] target, int index, int color) {
        if (!faceActive || target != Rasterizer2D.pixels) { SceneDepth326.pixel(target, index, color); return; }
        // x and y are recovered from the flat index using the width saved in begin.
        int y = index / width, x = index - y * width;
        double z = Math.max(minDepth, Math.min(maxDepth, origin + dx * x + dy * y));
        if (maskPass) { layers[index] |= maskBit; return; }
        // A layer 0x40 or 0x80 face is hidden under the layer 4 mask, a layer 0x80 face also under
        // the 0x40 mask, layer 8 under the layer 4 mask and layer 0x20 under the layer 0x10 mask.
        if ((faceLayer == 0x40 || faceLayer == 0x80) && (layers[index] & 0x10) != 0) return;
        if (faceLayer == 0x80 && (layers[index] & 0x40) != 0) return;
        if (faceLayer == 8 && (layers[index] & 0x10) != 0) return;
        if (faceLayer == 0x20 && (layers[index] & 0x20) != 0) return;
        // Larger 1/z is nearer; a pixel is kept if it is at least as near as the stored one within
        // 1e-8, then its depth is recorded.
        if (z + 1e-8 < depth[index]) return;
        depth[index] = (float) z; SceneDepth326.pixel(target, index, color);
    }

    /**
     * Must be called for each row before its spanPixel calls, after before has set dy.
     */
    public static void beginSpan(int y) { spanYContribution = dy * y; }

    public static void spanPixel(int[] target, int index, int color) {
        if (!faceActive || target != Rasterizer2D.pixels) { SceneDepth326.spanPixel(target, index, color); return; }
        if (maskPass) { layers[index] |= maskBit; return; }
        // x is taken relative to FastRows6.scanStart, and y comes from beginSpan, so no division
        // is needed per pixel.
        int x = index - FastRows6.scanStart;
        double z = Math.max(minDepth, Math.min(maxDepth, origin + dx * x + spanYContribution));
        if ((faceLayer == 0x40 || faceLayer == 0x80) && (layers[index] & 0x10) != 0) return;
        if (faceLayer == 0x80 && (layers[index] & 0x40) != 0) return;
        if (faceLayer == 8 && (layers[index] & 0x10) != 0) return;
        if (faceLayer == 0x20 && (layers[index] & 0x20) != 0) return;
        if (z + 1e-8 < depth[index]) return;
        depth[index] = (float) z; SceneDepth326.spanPixel(target, index, color);
    }
}
