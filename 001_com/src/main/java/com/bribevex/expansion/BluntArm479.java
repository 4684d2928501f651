/*
 * Moves the vertices of an arm model in place so its hand reaches a target point during part of a
 * swing, using a two-bone shoulder, elbow and palm chain. The joint vertex sets come from skin
 * groups of frame 119 in Novelty469.GROUP and are cached per object Model in an access-ordered map
 * capped at 16 entries. pose turns rawBlend into a weight, places a target from the handle
 * direction and the cigar point, and solves a new elbow position. It then rotates each attached
 * vertex about its joint pivot with one of three Rotations.
 */
package com.bribevex.expansion;

import com.bribevex.cache.anim.Frame;
import com.bribevex.entity.model.Model;

import java.util.LinkedHashMap;

/** Bends an arm model with two-bone IK so the hand follows a held object through a swing. */
public final class BluntArm479 {
    /**
     * Access order is true, so get moves an entry to the end and the first key in iteration order
     * is the least recently used one, which is what eviction removes.
     */
    private static final LinkedHashMap<Model,Rig> rigs =
            new LinkedHashMap<Model,Rig>(16,.75f,true);
    private BluntArm479() {}
    /**
     * lower, hand and cigar are per-vertex flags; shoulder, elbow and palm are lists of vertex
     * indices whose centroids act as joint positions.
     */
    private static final class Rig {
        final boolean[] lower;
        final boolean[] hand;
        final boolean[] cigar;
        final int[] shoulder;
        final int[] elbow;
        final int[] palm;
        Rig(Model m, int[] objectVertices) {
            // The rig is built from the object model's vertex groups, but pose indexes its flags
            // and lists with the arm's vertices.
            Frame frame = Frame.animationlist[Novelty469.GROUP][119];
            lower = labels(m, frame.base.skinList[24]);
            hand = labels(m, frame.base.skinList[27]);
            cigar = new boolean[m.numVertices];
            // Object vertices are excluded from the joint lists so they do not pull the joint
            // centroids.
            for (int v : objectVertices) cigar[v] = true;
            shoulder = vertices(m, frame.base.skinList[20], cigar);
            elbow = vertices(m, frame.base.skinList[23], cigar);
            palm = vertices(m, frame.base.skinList[25], cigar);
        }
    }
    /**
     * Group indices at or past vertexGroups.length are skipped rather than throwing.
     */
    private static boolean[] labels(Model m, int[] groups) {
        boolean[] result = new boolean[m.numVertices];
        for (int group : groups)
            if (group < m.vertexGroups.length)
                for (int v : m.vertexGroups[group])
                    result[v] = true;
        return result;
    }
    /**
     * Two passes, counting and then filling, so the result array has exactly the matching size.
     */
    private static int[] vertices(Model m, int[] groups,
            boolean[] exclude) {
        boolean[] labels = labels(m, groups);
        int count = 0;
        for (int i = 0; i < labels.length; i++)
            if (labels[i] && !exclude[i]) count++;
        int[] result = new int[count];
        int cursor = 0;
        for (int i = 0; i < labels.length; i++)
            if (labels[i] && !exclude[i])
                result[cursor++] = i;
        return result;
    }
    private static double[] point(Model m, int v) {
        return new double[] { m.vertexX[v], m.vertexY[v], m.vertexZ[v] };
    }
    /**
     * An empty list would divide by zero and give NaN; pose returns before this can happen.
     */
    private static double[] centre(Model m, int[] vertices) {
        double[] result = new double[3];
        for (int v : vertices) {
            result[0] += m.vertexX[v];
            result[1] += m.vertexY[v];
            result[2] += m.vertexZ[v];
        }
        for (int i = 0; i < 3; i++) result[i] /= vertices.length;
        return result;
    }
    private static double[] sub(double[] a, double[] b) {
        return new double[] { a[0]-b[0], a[1]-b[1], a[2]-b[2] };
    }
    private static double dot(double[] a, double[] b) {
        return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
    }
    private static double length(double[] v) { return Math.sqrt(dot(v, v)); }
    private static double[] cross(double[] a, double[] b) {
        return new double[] {
            a[1]*b[2] - a[2]*b[1], a[2]*b[0] - a[0]*b[2],
            a[0]*b[1] - a[1]*b[0] };
    }
    /**
     * Vectors shorter than 0.00001 return the x axis instead of dividing by nearly zero.
     */
    private static double[] unit(double[] v) {
        double len = length(v);
        return len < .00001 ? new double[] {1,0,0}
            : new double[] {v[0]/len,v[1]/len,v[2]/len};
    }
    /**
     * Clamped smoothstep; for example, t = 0.25 gives 0.0625 × 2.5 = 0.15625, and t = 0.5 gives
     * 0.5.
     */
    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2*t);
    }
    /**
     * Axis-angle rotation by Rodrigues' formula, v·cos + (axis × v)·sin + axis·(axis · v)·(1 −
     * cos).
     */
    private static final class Rotation {
        final double[] axis;
        final double cosine;
        final double sine;
        Rotation(double[] source, double[] target, double amount) {
            source = unit(source);
            target = unit(target);
            double[] shaft = cross(source, target);
            // The dot product is clamped to [-1, 1] so rounding error cannot make acos return NaN.
            double angle = Math.acos(Math.max(-1,
                    Math.min(1, dot(source, target))));
            // Parallel or opposite vectors have a zero cross product, so a perpendicular axis is
            // built from whichever of the x or y axis is not nearly aligned with source.
            if (length(shaft) < .00001) {
                shaft = cross(source,
                    Math.abs(source[0]) < .8
                        ? new double[] {1,0,0}
                        : new double[] {0,1,0});
            }
            axis = unit(shaft);
            // amount scales the angle between the vectors: 1 turns fully onto target and 0.5 goes
            // halfway.
            angle *= amount;
            cosine = Math.cos(angle);
            sine = Math.sin(angle);
        }
        double[] apply(double[] v) {
            double projection =
                    dot(axis, v) * (1 - cosine);
            double[] shaft = cross(axis, v);
            return new double[] {
                v[0] * cosine + shaft[0] * sine + axis[0] * projection,
                v[1] * cosine + shaft[1] * sine + axis[1] * projection,
                v[2] * cosine + shaft[2] * sine + axis[2] * projection };
        }
    }
    public static void pose(Model arm, Model originalObject,
            int[] attachedVertices, int[] objectVertices,
            int handleBase, int handleFront, int[] cigar,
            int rawBlend) {
        // Negative handle indices or a rawBlend of 90 or more leave the arm unchanged.
        if (handleBase < 0 || handleFront < 0 || rawBlend >= 90) return;
        Rig rig = rigs.get(originalObject);
        if (rig == null) {
            rig = new Rig(originalObject, objectVertices);
            rigs.put(originalObject, rig);
            // Keep only the 16 most recently used rigs.
            while (rigs.size() > 16)
                rigs.remove(rigs.keySet().iterator().next());
        }
        if (rig.shoulder.length == 0 || rig.elbow.length == 0
                || rig.palm.length == 0)
            return;
        // The weight ramps up over 0 to 35, holds at 1 through 60 and ramps down to 90. For
        // example, 75 gives smooth(15/29) ≈ smooth(0.517) ≈ 0.525, while 0 gives 0 and returns at
        // once.
        double blend = rawBlend < 35 ? smooth(rawBlend / 35.)
            : rawBlend < 61 ? 1 : smooth((90 - rawBlend) / 29.);
        if (blend == 0) return;
        double[] shoulder = centre(arm, rig.shoulder);
        double[] elbow = centre(arm, rig.elbow);
        double[] palm = centre(arm, rig.palm);
        double[] base = point(arm, handleBase);
        // handle runs from the front point to the base. frontAngle turns it fully onto +z, while
        // frontPose turns it only by the blend weight and is later applied to the hand and object.
        double[] handle = sub(base, point(arm, handleFront));
        Rotation frontAngle =
                new Rotation(handle, new double[] {0,0,1}, 1);
        Rotation frontPose =
                new Rotation(handle, new double[] {0,0,1}, blend);
        // Placing the palm at cigar − turned puts the rotated handle base on the cigar point; the
        // target moves from the palm toward that spot in proportion to the blend.
        double[] turned = frontAngle.apply(sub(base, palm));
        double[] target = new double[3];
        for (int i = 0; i < 3; i++)
            target[i] = palm[i] + (cigar[i] - turned[i] - palm[i]) * blend;
        double upper = length(sub(elbow, shoulder));
        double lower = length(sub(palm, elbow));
        // Bones shorter than 1 unit stop the pose.
        if (upper < 1 || lower < 1) return;
        double[] reach = sub(target, shoulder);
        double[] normal = unit(reach);
        double minReach = Math.abs(upper - lower) + .001;
        double maxReach = upper + lower - .001;
        // The reach is clamped between |upper − lower| and upper + lower, with a 0.001 margin, so
        // a triangle always exists; the target is then moved along the same direction to that
        // distance.
        double reachLength = Math.max(minReach, Math.min(maxReach,
                length(reach)));
        for (int i = 0; i < 3; i++)
            target[i] = shoulder[i] + normal[i] * reachLength;
        // By the law of cosines, along is the distance from the shoulder to the elbow's foot on
        // the reach line and height is the elbow's offset from it. For example, upper 3, lower 4
        // and reach 5 give along 1.8 and height 2.4.
        double along = (upper*upper - lower*lower
                + reachLength*reachLength) / (2*reachLength);
        double height = Math.sqrt(Math.max(0,
                upper*upper - along*along));
        // The current elbow offset with its reach component removed sets the bend side, so the new
        // elbow bends the same way as before.
        double[] pole = sub(elbow, shoulder);
        double amount = dot(pole, normal);
        for (int i = 0; i < 3; i++)
            pole[i] -= normal[i] * amount;
        // When the elbow lies almost on the reach line, a fixed direction replaces the degenerate
        // pole.
        if (length(pole) < .1) {
            pole = new double[] {1,.3,0};
            amount = dot(pole, normal);
            for (int i = 0; i < 3; i++)
                pole[i] -= normal[i] * amount;
        }
        pole = unit(pole);
        double[] newElbow = new double[3];
        for (int i = 0; i < 3; i++)
            newElbow[i] = shoulder[i] + normal[i]*along + pole[i]*height;
        // Each bone's rotation turns its old direction onto its solved direction.
        Rotation upperPose = new Rotation(
                sub(elbow, shoulder), sub(newElbow, shoulder), 1);
        Rotation lowerPose = new Rotation(
                sub(palm, elbow), sub(target, newElbow), 1);
        // Hand and object vertices pivot about the palm and move to the target, lower-arm vertices
        // pivot about the elbow and move to the new elbow, and the rest turn about the fixed
        // shoulder. Each vertex is rotated about its old pivot and then placed relative to the new
        // one.
        for (int v : attachedVertices) {
            double[] oldPivot;
            double[] newPivot;
            Rotation rotation;
            if (rig.hand[v] || rig.cigar[v]) {
                oldPivot = palm;
                newPivot = target;
                rotation = frontPose;
            } else if (rig.lower[v]) {
                oldPivot = elbow;
                newPivot = newElbow;
                rotation = lowerPose;
            } else {
                oldPivot = shoulder;
                newPivot = shoulder;
                rotation = upperPose;
            }
            double relativeX =
                    arm.vertexX[v] - oldPivot[0];
            double relativeY =
                    arm.vertexY[v] - oldPivot[1];
            double relativeZ =
                    arm.vertexZ[v] - oldPivot[2];
            // This is the same formula as Rotation.apply written out per component, with each
            // result rounded back to integer coordinates.
            double projection = (rotation.axis[0]
                    * relativeX + rotation.axis[1]
                    * relativeY + rotation.axis[2]
                    * relativeZ)
                    * (1 - rotation.cosine);
            arm.vertexX[v] = (int) Math.round(
                    newPivot[0]
                    + relativeX * rotation.cosine
                    + (rotation.axis[1] * relativeZ
                    - rotation.axis[2] * relativeY)
                    * rotation.sine
                    + rotation.axis[0] * projection);
            arm.vertexY[v] = (int) Math.round(
                    newPivot[1]
                    + relativeY * rotation.cosine
                    + (rotation.axis[2] * relativeX
                    - rotation.axis[0] * relativeZ)
                    * rotation.sine
                    + rotation.axis[1] * projection);
            arm.vertexZ[v] = (int) Math.round(
                    newPivot[2]
                    + relativeZ * rotation.cosine
                    + (rotation.axis[0] * relativeY
                    - rotation.axis[1] * relativeX)
                    * rotation.sine
                    + rotation.axis[2] * projection);
        }
    }
}
