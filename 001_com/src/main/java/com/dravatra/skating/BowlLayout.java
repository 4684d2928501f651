/*
 * Models a skate bowl laid over world tiles and turns encoded animation ids into timed board poses
 * inside it. Heights come from an elliptical bowl with a pinched outline and a flat floor, and
 * most riding lines follow a figure-eight through it. geometry places the board at a path
 * parameter. clock measures each path and retimes it to whole ticks using a speed-from-height
 * model. sample maps an elapsed fraction to that parameter and adds yaw, pitch, roll and load.
 * Clocks are cached per kind and sector, so geometry has to stay a pure function of the id.
 */
package com.dravatra.skating;

public final class BowlLayout {
    public static final int OBJECT = 21274;
    /**
     * X, Y, WIDTH and LENGTH give the bowl's tile rectangle, and all positions use tile units.
     * Heights and speeds use 128 units per tile, as length and sample show.
     */
    public static final int X = -16, Y = 17, WIDTH = 16, LENGTH = 24;
    public static final int ANIM = 24_000, KINDS = 34, END = 32_704;
    public static final int PARTS = 24, PART_WIDTH = 4, PART_LENGTH = 4;
    public static final double CX = -8, CY = 29, RX = 6.5, RY = 10, TAU = Math.PI * 2;
    public static final int DROP = 0, CARVE = 1, LONG = 2, HIGH = 3, HIP = 4, DEEP = 9, GRIND = 16, EXIT = 27;
    public static final String[] GRINDS = { "50-50 grind", "Boardslide", "5-0 grind", "Tailslide", "Disaster grind", "Blunt slide", "Nose blunt slide", "Crook grind", "Nose crook grind", "Feeble grind", "Smith grind" };
    public static final String[] AIRS = { "Hip ollie", "Hip kickflip", "Hip heelflip", "Hip treflip", "Hip 360 air", "Deep-end ollie", "Deep-end kickflip", "Deep-end heelflip", "Deep-end treflip", "Deep-end 540 air", "Deep-end McTwist", "Deep-end nose-grab backflip", "Hip McTwist", "Deep-end Air Walk", "Deep-end Christ Air", "Hip kickflip 360" };
    public static final int[] AIR_KINDS = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 30, 31, 32, 33 };
    public static final double GRAVITY = 550, ENERGY_SPEED = 450;

    /**
     * Part ids count from OBJECT, four per row and four tiles apart. For example, OBJECT + 5 is
     * column 1, row 1, at (-12, 21).
     */
    public static int partX(int id) { return X + ((id - OBJECT) % (WIDTH / PART_WIDTH)) * PART_WIDTH; }
    public static int partY(int id) { return Y + ((id - OBJECT) / (WIDTH / PART_WIDTH)) * PART_LENGTH; }
    /**
     * The 24 parts fill rows starting at y = 17, 21, 25, 29, 33 and 37, so each gets length 4. A
     * row starting at 41 would get 0.
     */
    public static int partLength(int id) { return Math.min(PART_LENGTH, Y + LENGTH - partY(id)); }
    private static final int SAMPLES = 2048;

    private BowlLayout() { }
    public static double clamp(double v) { return Math.max(0, Math.min(1, v)); }
    public static double smooth(double v) { v = clamp(v); return v * v * (3 - 2 * v); }
    public static double lerp(double a, double b, double v) { return a + (b - a) * v; }
    public static boolean animation(int id) { return id >= ANIM && id < END; }
    /**
     * Packs the kind in steps of 256, entry and exit (each 0 to 3) into bits 6-7 and 4-5, and the
     * sector into the low four bits. For example, id(16, 3, 2, 1) = 24000 + 4096 + 144 + 3 =
     * 28243, which the decoders turn back into 16, 3, 2 and 1. END is ANIM + KINDS * 256.
     */
    public static int id(int kind, int sector, int entry, int exit) { return ANIM + kind * 256 + (entry * 4 + exit) * 16 + (sector & 15); }
    public static int kind(int id) { return (id - ANIM) / 256; }
    public static int sector(int id) { return (id - ANIM) & 15; }
    public static int entry(int id) { return ((id - ANIM) % 256) / 64; }
    public static int exit(int id) { return ((id - ANIM) % 64) / 16; }
    /**
     * Kinds 16 to 26 are grinds, matching the 11 GRINDS names, and 27 to 29 are exits. Hip and
     * deep airs also claim the extra kinds 30 to 33 listed in AIR_KINDS.
     */
    public static boolean grind(int kind) { return kind >= GRIND && kind < EXIT; }
    public static boolean exiting(int kind) { return kind >= EXIT && kind <= EXIT + 2; }
    public static boolean hip(int kind) { return (kind >= HIP && kind <= HIP + 4) || kind == 30 || kind == 33; }
    public static boolean deep(int kind) { return (kind >= DEEP && kind <= DEEP + 6) || kind == 31 || kind == 32; }
    /**
     * Gives how many sixteenths of the figure-eight a kind covers: 0 for the drop, 2 for a carve,
     * 1 for HIGH, 8 for deep airs and 4 for the rest.
     */
    public static int sectors(int kind) { return kind == DROP ? 0 : kind == CARVE ? 2 : kind == HIGH ? 1 : (deep(kind) ? 8 : 4); }
    public static double theta(int sector) { return Math.PI - TAU * sector / 16; }

    /**
     * Shrinks the outline where cos(theta) is near zero, more strongly on the side where
     * sin(theta) is positive. At theta = PI/2 the factor is .76, at -PI/2 it is .904, and at theta
     * = 0 it is almost 1.
     */
    public static double radius(double theta) {
        double run = Math.cos(theta) / .27;
        return 1 - .24 * Math.exp(-run * run) * (.4 + .6 * Math.max(0, Math.sin(theta)));
    }

    public static double[] point(double theta, double rho) {
        rho *= radius(theta);
        return new double[] { CX + RX * Math.sin(theta) * rho, CY + RY * Math.cos(theta) * rho };
    }

    /**
     * Inverts point: the normalised elliptical distance divided by the pinch factor. A value of 1
     * lies on the lip, and values above 1 are outside the bowl.
     */
    public static double rho(double x, double y) {
        double u = (x - CX) / RX, v = (y - CY) / RY;
        return Math.hypot(u, v) / radius(Math.atan2(u, v));
    }

    /**
     * The floor is 220 deep up to y = 24 and 390 from y = 35, with a smoothstep blend between.
     */
    public static double depth(double y) { return 220 + 170 * smooth((y - 24) / 11); }

    /**
     * Up to rho .52 the floor is flat at -depth. From there to the lip the wall follows a quarter
     * circle. For example, rho .76 gives vertical .5 and a height of -depth * .866.
     */
    public static double height(double x, double y) {
        double rho = rho(x, y);
        if (rho >= 1) return 0;
        double vertical = clamp((rho - .52) / .48);
        return -depth(y) * Math.sqrt(Math.max(0, 1 - vertical * vertical));
    }

    /**
     * Traces the figure-eight riding line, 16 sectors per loop. Sector 0 is (CX, CY - 9.3), sector
     * 8 is (CX, CY + 9.3), and sectors 4 and 12 both pass through (CX, CY), where the lobes cross.
     */
    private static double[] eight(double sector) {
        double theta = Math.PI + TAU * sector / 16;
        return new double[] { CX + 3.9 * Math.sin(2 * theta), CY + 9.3 * Math.cos(theta) };
    }

    public static double[] node(int sector) { return eight(sector); }

    public static double[] approach() { return new double[] { CX + .5, CY - 12.5 }; }

    public static double[] exitPoint(int entry) { return new double[] { 1.5, 29.5 }; }

    public static boolean exitTakeoff(int phase) { return (phase & 15) == 2 || (phase & 15) == 10; }

    public static final class Sample {
        /**
         * air is -1 on the ground and otherwise the 0 to 1 fraction of a flight. contact is how
         * far a grind is on the rail. speedWeight says how strongly clock retiming may change
         * speed at this point.
         */
        public double x, y, h, yaw, pitch, roll, air = -1, load, contact, trickProgress, speedWeight = 1;
        public int flip;
    }

    /**
     * Quintic smootherstep, clamped to 0 below 0 and to 1 above 1, with flat ends.
     */
    private static double ease(double value) {
        value = clamp(value);
        return value * value * value * (10 + value * (-15 + 6 * value));
    }

    private static double[] bezier(double[] a, double[] b, double[] c, double[] d, double value) {
        double inverse = 1 - value;
        return new double[] { inverse * inverse * inverse * a[0] + 3 * inverse * inverse * value * b[0] + 3 * inverse * value * value * c[0] + value * value * value * d[0], inverse * inverse * inverse * a[1] + 3 * inverse * inverse * value * b[1] + 3 * inverse * value * value * c[1] + value * value * value * d[1] };
    }

    private static double[] tangent(int sector) {
        double[] previous = eight(sector - .00001), next = eight(sector + .00001);
        double x = next[0] - previous[0], y = next[1] - previous[1], length = Math.hypot(x, y);
        return new double[] { x / length, y / length };
    }

    private static double[] add(double[] point, double[] direction, double amount) { return new double[] { point[0] + direction[0] * amount, point[1] + direction[1] * amount }; }
    private static double distance(double[] a, double[] b) { return Math.hypot(a[0] - b[0], a[1] - b[1]); }
    /**
     * Applies energy conservation from a speed of 450 at height 0, so deeper points are faster.
     * For example, height -220 gives sqrt(202500 + 242000), about 667. The speed never falls below
     * 100.
     */
    private static double speed(double height) { return Math.sqrt(Math.max(10_000, ENERGY_SPEED * ENERGY_SPEED - 2 * GRAVITY * height)); }

    /**
     * Computes the time for a projectile leaving a at speed(a) to land on b, using distances
     * scaled by 128. It solves the fixed-speed launch equation for the squared time and keeps the
     * larger root, the higher lob. It throws when b is out of reach.
     */
    private static double flightTime(double[] a, double[] b) {
        double height = height(a[0], a[1]), rise = height(b[0], b[1]) - height, run = distance(a, b) * 128, speed = speed(height);
        double energy = speed * speed - GRAVITY * rise, discriminant = energy * energy - (GRAVITY * GRAVITY) * (run * run + rise * rise);
        if (discriminant < 0) throw new IllegalStateException("Bowl flight exceeds available speed");
        return Math.sqrt(2 * (energy + Math.sqrt(discriminant)) / (GRAVITY * GRAVITY));
    }

    /**
     * Bisects 45 times between the centre and the right edge for the x where rho reaches .985,
     * just inside the lip. This relies on rho growing outward along the row.
     */
    private static double[] hipLip(double y) {
        double left = CX, right = CX + RX;
        for (int i = 0; i < 45; i++) {
            double middle = (left + right) / 2;
            if (rho(middle, y) > .985) right = middle; else left = middle;
        }
        return new double[] { (left + right) / 2, y };
    }

    /**
     * Returns the sign of the wall two sectors ahead, which sets the lean direction in flight.
     * Sector 0 gives cos(5PI/4) < 0, so the result is 1.
     */
    public static int wallSide(int id) { return Math.cos(Math.PI + TAU * (sector(id) + 2) / 16) > 0 ? -1 : 1; }
    /**
     * Uses the phase's low four bits. Takeoffs are 2 or 10 for exits and hips, 6 for deep airs,
     * and 6 or 14 for grinds; every phase counts for other kinds.
     */
    public static boolean takeoff(int kind, int phase) { return exiting(kind) ? exitTakeoff(phase) : hip(kind) ? (phase & 15) == 2 || (phase & 15) == 10 : deep(kind) ? (phase & 15) == 6 : !grind(kind) || (phase & 15) == 6 || (phase & 15) == 14; }
    public static boolean crossing(int phase) { return (phase & 15) == 2 || (phase & 15) == 10; }
    public static int cruise(int phase) { return (phase & 3) == 2 ? 2 : 1; }
    public static int endPhase(int id) { return (sector(id) + sectors(kind(id))) & 15; }

    /**
     * Returns the board position at path parameter 0 to 1, before any retiming. Flight sections
     * return early with an absolute h. Every other branch adds the bowl height at the end, on top
     * of any pop height already in h.
     */
    private static Sample geometry(int id, double parameter) {
        int kind = kind(id), start = sector(id);
        double value = clamp(parameter);
        Sample sample = new Sample();
        double[] startPoint = node(start), endPoint = node(start + sectors(kind)), startDirection = tangent(start), endDirection = tangent(start + sectors(kind));
        double[] result;
        if (kind == DROP) {
            double[] approach = approach(), anchor = node(0), anchorDirection = tangent(0);
            // The drop-in curves from the approach point into node 0 and arrives along that node's
            // tangent.
            result = bezier(approach, new double[] { approach[0] - .7, approach[1] + 2 }, add(anchor, anchorDirection, -1.1), anchor, value);
        } else if (exiting(kind)) {
            double[] exit = exitPoint(start), lip = hipLip(29.5), gap = new double[] { -.5, 29.5 }, fall = new double[] { 1, 0 };
            double runup = .46, land = .88;
            // An exit runs up to the lip until .46, flies to the gap until .88, then slides
            // straight to the exit point. speedWeight fades to 0 just before the flight and back
            // to 1 just after it.
            if (value < runup) {
                result = bezier(startPoint, add(startPoint, startDirection, 1.5), add(lip, fall, -.7), lip, value / runup);
                sample.speedWeight = ease((runup - value) / .1);
            } else if (value > land) { result = new double[] { lerp(gap[0], exit[0], (value - land) / (1 - land)), exit[1] }; sample.trickProgress = 1; sample.speedWeight = ease((value - land) / .1); }
            else {
                // The launch speed v = -a/t + g*t/2 makes a + v*t - g*t*t/2 equal 0 at the flight
                // time t, so the board lands at ground height on the gap.
                double phase = (value - runup) / (land - runup), time = flightTime(lip, gap); double entryHeight = height(lip[0], lip[1]), vertical = -entryHeight / time + .5 * GRAVITY * time, horizontal = lerp(lip[0], gap[0], phase), y = lip[1];
                sample.x = horizontal; sample.y = y; sample.h = entryHeight + vertical * (phase * time) - .5 * GRAVITY * (phase * time) * (phase * time);
                sample.air = phase; sample.trickProgress = phase; sample.speedWeight = 0; sample.flip = kind == 28 ? 1 : 0; return sample;
            }
        } else if (grind(kind)) {
            // A grind follows the figure-eight but pulls the radius toward 1 between about .28 and
            // .72, so the middle of the path rides the lip.
            double[] onRail = eight(start + sectors(kind) * value); result = point(Math.atan2((onRail[0] - CX) / RX, (onRail[1] - CY) / RY), lerp(rho(onRail[0], onRail[1]), 1, ease(value / .28) * (1 - ease((value - .72) / .28))));
            // Contact rises from 0 at .17 to 1 at .28 and falls back between .72 and .83, adding
            // up to 5 to h.
            sample.contact = ease((value - .17) / .11) * (1 - ease((value - .72) / .11)); sample.h = 5 * sample.contact;
            // The pop arcs are 144 * a * (1 - a), peaking at 36 when a is .5. flip comes from the
            // id's entry or exit field.
            if (value < .28) { sample.air = value / .28; sample.flip = entry(id); sample.h += 144 * sample.air * (1 - sample.air); }
            else if (value > .72) { sample.air = (value - .72) / .28; sample.flip = exit(id); sample.h += 144 * sample.air * (1 - sample.air); }
        } else if (hip(kind) || deep(kind)) {
            double[] leftLip, rightLip; double runup, land;
            if (hip(kind)) {
                // Hip airs jump between two lip points 2.6 tiles apart in y, mirrored by whether
                // the start sector is below 8. Deep airs use fixed lip points instead.
                double side = start < 8 ? 1 : -1;
                leftLip = hipLip(CY - side * 1.3); rightLip = hipLip(CY + side * 1.3); runup = .3; land = .52;
            } else { leftLip = point(-.2, .985); rightLip = new double[] { -6.4, 36.8 }; runup = .18; land = .43; }
            double gap = distance(leftLip, rightLip), dx = (rightLip[0] - leftLip[0]) / gap, dy = (rightLip[1] - leftLip[1]) / gap;
            double[] departure = { dx, dy };
            if (value < runup) {
                result = bezier(startPoint, add(startPoint, startDirection, distance(startPoint, leftLip) * .38), add(leftLip, departure, -Math.min(hip(kind) ? 1 : .2, distance(startPoint, leftLip) * .28)), leftLip, value / runup);
                sample.speedWeight = ease((runup - value) / .1);
            } else if (value > land) { result = bezier(rightLip, add(rightLip, departure, distance(rightLip, endPoint) * .36), add(endPoint, endDirection, -distance(rightLip, endPoint) * .32), endPoint, (value - land) / (1 - land)); sample.speedWeight = ease((value - land) / .1); sample.trickProgress = 1; }
            else {
                // The launch speed v = (right - a) / t + g*t/2 lands the board at exactly the
                // right lip's height when the flight time t ends.
                double phase = (value - runup) / (land - runup), time = flightTime(leftLip, rightLip); double a = height(leftLip[0], leftLip[1]), vertical = (height(rightLip[0], rightLip[1]) - a) / time + .5 * GRAVITY * time;
                double seconds = phase * time; double[] point = { lerp(leftLip[0], rightLip[0], phase), lerp(leftLip[1], rightLip[1], phase) }; sample.h = a + vertical * seconds - .5 * GRAVITY * seconds * seconds; sample.x = point[0]; sample.y = point[1]; sample.air = phase; sample.trickProgress = phase; sample.speedWeight = 0; sample.flip = kind == 5 || kind == 10 || kind == 33 ? 1 : kind == 6 || kind == 11 ? 2 : kind == 7 || kind == 12 ? 3 : 0; return sample;
            }
        } else result = eight(start + sectors(kind) * value);
        sample.x = result[0]; sample.y = result[1]; sample.h += height(sample.x, sample.y); return sample;
    }

    /**
     * Holds one clock per kind and start sector. Entry and exit only set flip in geometry, never
     * the position, so ids that differ only there share a timing.
     */
    private static final Clock[] CLOCKS = new Clock[KINDS * 16];

    private static final class Clock {
        final double[] time; final int ticks;
        Clock(double[] time, int ticks) { this.time = time; this.ticks = ticks; }
    }

    private static double length(Sample a, Sample b) { return Math.sqrt(Math.pow((a.x - b.x) * 128, 2) + Math.pow((a.y - b.y) * 128, 2) + Math.pow(a.h - b.h, 2)); }
    private static double duration(double[] lengths, double[] speeds, double[] weights, double offset) {
        double result = 0;
        for (int i = 0; i < SAMPLES; i++) result += lengths[i] / Math.max(60, speeds[i] + offset * weights[i]);
        return result;
    }

    /**
     * Samples the path in 2048 segments, recording each segment's 3D length, the speed at its
     * midpoint height, and a weight. The weight is the midpoint's speedWeight faded to 0 over the
     * first and last 12% of the path. The method is synchronized because the CLOCKS cache is
     * shared.
     */
    private static synchronized Clock clock(int id) {
        int index = kind(id) * 16 + sector(id); if (CLOCKS[index] != null) return CLOCKS[index];
        double[] lengths = new double[SAMPLES], speeds = new double[SAMPLES], weights = new double[SAMPLES], times = new double[SAMPLES + 1];
        Sample previous = geometry(id, 0);
        for (int i = 0; i < SAMPLES; i++) {
            double middle = (i + .5) / SAMPLES; Sample next = geometry(id, (i + 1.0) / SAMPLES), sample = geometry(id, middle);
            lengths[i] = length(previous, next); speeds[i] = speed(sample.h); weights[i] = sample.speedWeight * ease(middle / .12) * (1 - ease((middle - .88) / .12)); previous = next;
        }
        // Rounds the natural ride time to whole ticks of .6, with at least 2. For example, a raw
        // 3.9 becomes 7 ticks with a target of 4.2.
        int ticks = Math.max(2, (int) Math.round(duration(lengths, speeds, weights, 0) / .6));
        double low = -10_000, high = 10_000, target = ticks * .6;
        // Bisects a speed offset applied to weighted segments until the total time meets the
        // target. A larger offset shortens the ride, so when the duration is too long, low moves
        // up. Speeds never drop below 60.
        for (int i = 0; i < 55; i++) { double middle = (low + high) / 2; if (duration(lengths, speeds, weights, middle) > target) low = middle; else high = middle; }
        double offset = (low + high) / 2;
        for (int i = 0; i < SAMPLES; i++) times[i + 1] = times[i] + lengths[i] / Math.max(60, speeds[i] + offset * weights[i]);
        // Normalises the cumulative times to 0 to 1, so progress can turn an elapsed fraction into
        // a path parameter.
        double total = times[SAMPLES]; for (int i = 1; i <= SAMPLES; i++) times[i] /= total; return CLOCKS[index] = new Clock(times, ticks);
    }

    public static int durationTicks(int id) { return clock(id).ticks; }

    /**
     * Binary-searches for the segment whose normalised times bracket value, then interpolates
     * linearly inside it. For example, a value halfway between times[10] and times[11] gives 10.5
     * / 2048.
     */
    private static double progress(int id, double value) {
        value = clamp(value); double[] times = clock(id).time; int low = 0, high = SAMPLES;
        while (high - low > 1) { int middle = (high + low) / 2; if (times[middle] > value) high = middle; else low = middle; }
        return (low + (value - times[low]) / Math.max(1e-12, times[high] - times[low])) / SAMPLES;
    }

    private static Sample position(int id, double value) { return geometry(id, progress(id, value)); }

    public static Sample sample(int id, double value) {
        Sample result = position(id, value), before = position(id, Math.max(0, value - .0001)), after = position(id, Math.min(1, value + .0001));
        // Heading comes from small steps back and forward along the timed path. At either end, one
        // of those steps is the point itself.
        result.yaw = Math.atan2(-(after.x - before.x), -(after.y - before.y));
        double cosine = Math.cos(result.yaw), sine = Math.sin(result.yaw), center = .025;
        // Takes central differences .025 tiles to each side, scaled by 128, so each slope is
        // height per height unit.
        double slopeX = (height(result.x + center, result.y) - height(result.x - center, result.y)) / (2 * center * 128);
        double slopeY = (height(result.x, result.y + center) - height(result.x, result.y - center)) / (2 * center * 128);
        result.roll = -Math.atan(slopeX * cosine - slopeY * sine);
        result.pitch = Math.atan((-slopeX * sine - slopeY * cosine) * Math.cos(result.roll));
        // In the air, 1 - sin^4(PI * air) levels the board, reaching 0 at air .5. A lean of up to
        // .16 toward wallSide is added. Grinds then flatten the board in proportion to rail
        // contact.
        double airMix = result.air < 0 ? 1 : 1 - Math.pow(Math.sin(Math.PI * result.air), 4);
        result.pitch *= airMix; result.roll *= airMix; if (result.air >= 0) result.roll += wallSide(id) * .16 * Math.sin(Math.PI * result.air);
        if (grind(kind(id))) { result.pitch *= 1 - result.contact; result.roll *= 1 - result.contact; }
        // Load falls from .76 at rho .3 or below to .12 at rho .9 or above.
        result.load = .12 + .64 * (1 - smooth((rho(result.x, result.y) - .3) / .6));
        return result;
    }
}
