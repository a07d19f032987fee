/*
 * Builds small 3D particle meshes along the goal lines of a Stadium, animates them, and draws them
 * with parallax, either through Graphics2D or directly into an int pixel buffer. update notices a
 * new field, or one flagged by setPendingTrack, and rebuilds the ropes through createRope or
 * createRopeFromArray and buildMesh. It then spends accumulated frame time in fixed steps, each
 * calling step. step integrates the particles with damping, a spring back to the rest pose and a
 * downward pull, lets discs shove them, then relaxes stretched edges. The drawing methods read the
 * resulting positions, and rasterise with fillSoftPolygon and drawAntialiasedLine when a pixel
 * buffer is given and clipBounds accepts the transform. One instance reuses path, tmpX/tmpY and
 * each rope's screen arrays from call to call.
 */
package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Decorative ropes attached to goals.
 *
 * Each rope is a small particle mesh held together by structural springs.
 * Discs push the particles around, but the ropes never act back on the discs.
 */
final class RopeSimulation {
    /**
     * Each physics step consumes this much accumulated frame time, whatever dt is passed to step.
     */
    private static final double fixedStep = 1.0 / 60.0;
    /**
     * Frame times are clamped to [0, 0.1] before accumulating. With at most 4 steps per update, no
     * more than 4/60 ≈ 0.067 s is simulated per call.
     */
    private static final double maximumFrameTime = 0.100;
    /**
     * Multiplies the per-step velocity (position minus previous position), so untouched motion
     * decays to 0.94^60 ≈ 0.025 of its size after 60 steps.
     */
    private static final double damping = 0.94;
    /**
     * Fraction of a particle's offset from its rest position removed each step, on top of damping.
     */
    private static final double springStiffness = 0.025;
    /**
     * Scales the disc velocity that step adds to particles lying ahead of a moving disc.
     */
    private static final double discImpulse = 1.10;
    /**
     * Parallax factor used by predictX/predictY: a point at height 65 lying 260 units right of the
     * camera is drawn 260 × 65 / 2600 = 6.5 units further right.
     */
    private static final double sagFactor = 1.0 / 2600.0;
    /**
     * Target spacing along the rope: a length of 130 gives round(6.5) = 7 divisions, kept within
     * [5, 10] by buildMesh.
     */
    private static final double preferredSegment = 20.0;

    /**
     * Per-thread coverage and span buffers for fillSoftPolygon; they are static, so every instance
     * drawing on one thread shares them, and they only ever grow.
     */
    private static final ThreadLocal<Scratch> scratch =
        ThreadLocal.withInitial(Scratch::new);

    /**
     * When false, update and all drawing methods return at once, leaving the ropes untouched.
     */
    boolean enabled = true;
    /**
     * When set, color() pulls each channel 70% of the way toward the colour's luminance.
     */
    boolean grayscale;
    /* When not negative, used as the frame time instead of the measured one. */
    double frameTimeOverride = -1.0;

    /**
     * Incremented on every rebuild in setTrack; nothing in this class reads it.
     */
    int version;

    /**
     * Field the current ropes were built for, compared by identity in update; null forces a
     * rebuild on the next update.
     */
    private Stadium track;
    private RopeBody[] ropes = new RopeBody[0];
    /**
     * Written by setPendingTrack and read by setTrack; the extra records are used only while
     * pendingTrack is the very field being built.
     */
    private volatile List<double[]> pendingPoints = Collections.emptyList();
    private volatile Stadium pendingTrack;
    /**
     * Frame time in seconds not yet spent on fixed steps.
     */
    private double accumulator;

    /**
     * Shared by every Graphics2D drawing path; each use resets it first.
     */
    private final Path2D.Double path = new Path2D.Double();
    /**
     * Widths 0.7 and 1.6 are in user space; the pixel-buffer paths multiply them by the device
     * scale themselves.
     */
    private final BasicStroke thinStroke = new BasicStroke(0.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke thickStroke = new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /* Scratch arrays for points converted to device coordinates for the
       software renderer. */
    private final double[] tmpX = new double[4];
    private final double[] tmpY = new double[4];

    /**
     * State of one rope. x/y lie in the field plane and z is height above it. origin is one goal
     * endpoint and dir the unit vector along the goal. normal is the side the mesh extends to, sag
     * how far it extends, and topHeight/bottomHeight the heights of its upper and lower edges.
     */
    private static final class RopeBody {
        double originX;
        double originY;
        double dirX;
        double dirY;
        double normalX;
        double normalY;
        double length;
        double sag;
        double topHeight;
        double bottomHeight;
        double thickness = 4.0;
        int color = 0xFFFFFF;

        /**
         * Parallel arrays indexed by particle. prev* hold the positions of the previous step, so
         * their difference is the velocity. rest* hold the pose built by buildMesh. Pinned
         * particles are never moved by step.
         */
        double[] x;
        double[] y;
        double[] z;
        double[] prevX;
        double[] prevY;
        double[] prevZ;
        double[] restX;
        double[] restY;
        double[] restZ;
        boolean[] pinned;

        /**
         * edgeA, edgeB and restLength describe one distance constraint per index. quads holds four
         * node indices per mesh cell, flattened. grid lists the node polylines drawn as the weave.
         */
        int[] edgeA;
        int[] edgeB;
        double[] restLength;
        int[] quads;
        int[][] grid;

        /**
         * screenX/Y are refilled with the parallax projection on each detail draw. The min/max
         * fields are the rest-pose bounds padded by 20 units, used to cull discs in step and ropes
         * in overlaps.
         */
        double[] screenX;
        double[] screenY;
        double minX;
        double minY;
        double maxX;
        double maxY;
    }

    /**
     * Rebuilds every rope for a new field. The array is first sized to the goal count, and out
     * counts the slots actually filled because createRope can return null.
     */
    private void setTrack(Stadium next) {
        track = next;
        // Resetting the accumulator after the loop keeps time left over from the previous field
        // from stepping the new ropes.
        ropes = new RopeBody[next.goals.size()];
        int out = 0;
        for (Goal goal : next.goals) {
            RopeBody rope = createRope(next, goal);
            if (rope != null) ropes[out++] = rope;
        }
        // Pending records belong only to the field they were supplied with; for any other field
        // they are ignored.
        List<double[]> points = pendingTrack == next ? pendingPoints : Collections.emptyList();
        if (!points.isEmpty()) {
            // Grows the array to hold the filled goal ropes plus one rope per record.
            ropes = Arrays.copyOf(ropes, out + points.size());
            for (double[] raw : points) ropes[out++] = createRopeFromArray(raw);
        }
        // Trims slots left empty by skipped goals, so ropes holds no nulls; step and the draw
        // loops iterate it without null checks.
        if (out < ropes.length) ropes = Arrays.copyOf(ropes, out);
        accumulator = 0;
        version++;
    }

    /**
     * Example: a goal from (100, 0) to (100, 120) gives length 120 and u = (0, 1), so n starts as
     * (-1, 0). The midpoint (100, 60) dotted with n is -100, so n flips to (1, 0), facing away
     * from the origin.
     */
    private static RopeBody createRope(Stadium field, Goal goal) {
        double dx = goal.boundsRight - goal.boundsLeft;
        double dy = goal.boundsBottom - goal.boundsTop;
        double length = Math.hypot(dx, dy);
        // Goals shorter than 10 units get no rope.
        if (length < 10.0) return null;

        /* Orient the normal away from the origin; goals whose line passes
           too close to the origin get no rope. */
        double ux = dx / length;
        double uy = dy / length;
        double nx = -uy;
        double ny = ux;
        double midX = (goal.boundsLeft + goal.boundsRight) / 2.0;
        double midY = (goal.boundsTop + goal.boundsBottom) / 2.0;
        if (midX * nx + midY * ny < 0) {
            nx = -nx;
            ny = -ny;
        }
        // After the flip the dot product is never negative; a value under 1 means the goal line
        // passes within one unit of the origin.
        if (Math.abs(midX * nx + midY * ny) < 1.0) return null;

        /* The sag reaches the farthest solid wall endpoint beside the goal. */
        double wall = 0;
        // Only endpoints of visible segments count. Each must lie within 8 units beyond either end
        // of the goal, measured along it, and between 2 and 160 units out on the normal side,
        // measured from the goal's left/top corner. The largest such height becomes the sag.
        for (Segment segment : field.segments) {
            if (!segment.vis) continue;
            for (int endpoint = 0; endpoint < 2; endpoint++) {
                Point2 point = endpoint == 0 ? segment.start : segment.end;
                double relX = point.x - goal.boundsLeft;
                double relY = point.y - goal.boundsTop;
                double height = relX * nx + relY * ny;
                double along = relX * ux + relY * uy;
                if (along > -8.0 && along < length + 8.0 &&
                    height > 2.0 && height < 160.0) {
                    wall = Math.max(wall, height);
                }
            }
        }
        // Fallback when no wall qualifies: length 120 gives 0.35 × 120 = 42, kept within [15, 60].
        if (wall < 8.0) wall = Math.max(15.0, Math.min(60.0, length * 0.35));

        RopeBody rope = new RopeBody();
        rope.originX = goal.boundsLeft;
        rope.originY = goal.boundsTop;
        rope.dirX = ux;
        rope.dirY = uy;
        rope.normalX = nx;
        rope.normalY = ny;
        rope.length = length;
        rope.sag = wall;
        // Example: length 120 gives topHeight 50.4 (clamped to [28, 72]) and bottomHeight 27.72.
        rope.topHeight = Math.max(28.0, Math.min(72.0, length * 0.42));
        rope.bottomHeight = rope.topHeight * 0.55;

        // The first massless disc with radius in (0, 15] lying within 14 units of either goal
        // endpoint sets the rope thickness and, unless its color is -1, the rope colour; otherwise
        // the defaults 4.0 and white stay.
        for (Body disc : field.discs) {
            if (disc.mass != 0.0 || disc.radius <= 0.0 || disc.radius > 15.0) continue;
            double distance1 = Math.hypot(disc.x - goal.boundsLeft, disc.y - goal.boundsTop);
            double distance2 = Math.hypot(disc.x - goal.boundsRight, disc.y - goal.boundsBottom);
            if (distance1 < 14.0 || distance2 < 14.0) {
                rope.thickness = disc.radius;
                if (disc.color != -1) rope.color = disc.color;
                break;
            }
        }

        buildMesh(rope);
        return rope;
    }

    /** Builds a rope from a raw record: start x/y, end x/y, normal x/y,
     *  sag and thickness. */
    private static RopeBody createRopeFromArray(double[] raw) {
        // The normal is used exactly as given, neither normalised nor flipped, and colour keeps
        // its white default; the record needs at least eight values.
        double dx = raw[2] - raw[0];
        double dy = raw[3] - raw[1];
        double length = Math.hypot(dx, dy);
        double ux = dx / length;
        double uy = dy / length;
        RopeBody rope = new RopeBody();
        rope.originX = raw[0];
        rope.originY = raw[1];
        rope.dirX = ux;
        rope.dirY = uy;
        rope.normalX = raw[4];
        rope.normalY = raw[5];
        rope.length = length;
        rope.sag = raw[6];
        rope.topHeight = Math.max(28.0, Math.min(72.0, length * 0.42));
        rope.bottomHeight = rope.topHeight * 0.55;
        rope.thickness = raw[7];
        buildMesh(rope);
        return rope;
    }

    /**
     * The main mesh has rows along the rope and columns across it. Columns 0 to topDivisions run
     * from sideways 0 at topHeight out to sideways sag at bottomHeight. The remaining columns drop
     * from there to height 0 at sideways sag.
     */
    private static void buildMesh(RopeBody rope) {
        // Example with length 120, sag 42, bottomHeight 27.72: divisions = 6, topDivisions =
        // round(3.5) = 4, bottomDivisions = round(2.31) clamped up to 3.
        int divisions = Math.max(5, Math.min(10, (int) Math.round(rope.length / preferredSegment)));
        int topDivisions = Math.max(3, Math.min(5, (int) Math.round(rope.sag / 12.0)));
        int bottomDivisions = Math.max(3, Math.min(5, (int) Math.round(rope.bottomHeight / 12.0)));
        int rows = divisions + 1;
        int middleColumns = topDivisions + bottomDivisions + 1;
        int topRows = topDivisions + 1;
        int sideRows = bottomDivisions + 1;
        int[][] rect = new int[rows][middleColumns];
        int[][][] side = new int[2][topRows][sideRows];
        // Each end cap adds topDivisions × bottomDivisions new nodes; its other nodes are shared
        // with the main mesh. The example above gives 7 × 8 + 4 × 2 × 3 = 80 particles.
        int count = rows * middleColumns + topDivisions * 2 * bottomDivisions;
        rope.x = new double[count];
        rope.y = new double[count];
        rope.z = new double[count];
        rope.restX = new double[count];
        rope.restY = new double[count];
        rope.restZ = new double[count];
        rope.pinned = new boolean[count];
        int n = 0;
        for (int row = 0; row <= divisions; row++) {
            for (int col = 0; col < middleColumns; col++) {
                // along is the same for every column of a row: row / divisions of the rope length.
                double along = rope.length * row / divisions;
                double height;
                double sideways;
                // The top run moves outward and downward linearly. Beyond it, height falls
                // linearly to 0 at the last column, while sideways stays at sag.
                if (col <= topDivisions) {
                    sideways = rope.sag * col / topDivisions;
                    height = rope.topHeight - (rope.topHeight - rope.bottomHeight) * col / topDivisions;
                } else {
                    sideways = rope.sag;
                    height = rope.bottomHeight * (1 - (col - topDivisions) / (double) bottomDivisions);
                }
                // The first and last columns (top edge at the goal line, bottom edge on the
                // ground) are pinned.
                boolean pinned = col == 0 || col == middleColumns - 1;
                setNode(rope, n, along, sideways, height, pinned);
                rect[row][col] = n++;
            }
        }
        /* End caps fill the cross-section at both ends of the rope, sharing
           their border nodes with the main mesh. */
        for (int end = 0; end < 2; end++) {
            int row = end == 0 ? 0 : divisions;
            for (int a = 0; a <= topDivisions; a++) {
                for (int b = 0; b <= bottomDivisions; b++) {
                    // b == 0 reuses the top-run node of the end row, and a == topDivisions reuses
                    // the bottom-run node; only the remaining positions create new cap nodes.
                    if (b == 0) {
                        side[end][a][b] = rect[row][a];
                    } else if (a == topDivisions) {
                        side[end][a][b] = rect[row][topDivisions + b];
                    } else {
                        double sideways = rope.sag * a / topDivisions;
                        double top = rope.topHeight -
                            (rope.topHeight - rope.bottomHeight) * a / topDivisions;
                        double along = row == 0 ? 0.0 : rope.length;
                        // A cap node's height interpolates from the top-run height at its a down
                        // to 0 at b == bottomDivisions.
                        double height = top * (1 - b / (double) bottomDivisions);
                        // Cap nodes on the a == 0 line or on the ground (b == bottomDivisions) are
                        // pinned, like the border columns of the main mesh.
                        boolean edge = a == 0 || b == bottomDivisions;
                        setNode(rope, n, along, sideways, height, edge);
                        side[end][a][b] = n++;
                    }
                }
            }
        }

        // Copying the current positions into prev gives every particle zero initial velocity.
        rope.prevX = rope.x.clone();
        rope.prevY = rope.y.clone();
        rope.prevZ = rope.z.clone();
        rope.screenX = new double[count];
        rope.screenY = new double[count];
        // Shared border nodes make the caps produce pairs the main mesh already added; unique lets
        // addEdge store each pair once.
        HashSet<Long> unique = new HashSet<>();
        List<int[]> constraints = new ArrayList<>();
        List<int[]> quads = new ArrayList<>();
        // Connects row and column neighbours of the main mesh and records one quad per cell.
        for (int row = 0; row <= divisions; row++) {
            for (int col = 0; col < middleColumns; col++) {
                if (row < divisions) addEdge(rope, unique, constraints, rect[row][col], rect[row + 1][col]);
                if (col + 1 < middleColumns) addEdge(rope, unique, constraints, rect[row][col], rect[row][col + 1]);
                if (row < divisions && col + 1 < middleColumns) {
                    quads.add(new int[] {rect[row][col], rect[row + 1][col],
                        rect[row + 1][col + 1], rect[row][col + 1]});
                }
            }
        }
        // Same wiring for the cap grids; their border pairs coincide with main-mesh pairs and are
        // dropped as repeats.
        for (int end = 0; end < 2; end++) {
            for (int a = 0; a <= topDivisions; a++) {
                for (int b = 0; b <= bottomDivisions; b++) {
                    if (a < topDivisions) addEdge(rope, unique, constraints, side[end][a][b], side[end][a + 1][b]);
                    if (b < bottomDivisions) addEdge(rope, unique, constraints, side[end][a][b], side[end][a][b + 1]);
                    if (a < topDivisions && b < bottomDivisions) {
                        quads.add(new int[] {side[end][a][b], side[end][a + 1][b],
                            side[end][a + 1][b + 1], side[end][a][b + 1]});
                    }
                }
            }
        }
        rope.edgeA = new int[constraints.size()];
        rope.edgeB = new int[constraints.size()];
        rope.restLength = new double[constraints.size()];
        for (int i = 0; i < constraints.size(); i++) {
            int a = constraints.get(i)[0];
            int b = constraints.get(i)[1];
            /* Rest lengths get 3% slack over the rest pose. */
            rope.edgeA[i] = a;
            rope.edgeB[i] = b;
            // Example: nodes 20 units apart in the rest pose get a rest length of 20.6, so they
            // stay uncorrected until stretched beyond that.
            rope.restLength[i] = 1.03 * Math.sqrt(
                square(rope.restX[a] - rope.restX[b]) +
                square(rope.restY[a] - rope.restY[b]) +
                square(rope.restZ[a] - rope.restZ[b]));
        }

        // Weave lines: each main-mesh row across the cross-section and each column along the rope.
        // For each cap, only the inner lines are added (b from 1 to bottomDivisions - 1, a from 1
        // to topDivisions - 1).
        List<int[]> grid = new ArrayList<>();
        for (int row = 0; row <= divisions; row++) grid.add(rect[row].clone());
        for (int col = 0; col < middleColumns; col++) {
            int[] line = new int[rows];
            for (int row = 0; row <= divisions; row++) line[row] = rect[row][col];
            grid.add(line);
        }
        for (int end = 0; end < 2; end++) {
            for (int b = 1; b < bottomDivisions; b++) {
                int[] line = new int[topRows];
                for (int a = 0; a <= topDivisions; a++) line[a] = side[end][a][b];
                grid.add(line);
            }
            for (int a = 1; a < topDivisions; a++) {
                int[] line = new int[sideRows];
                for (int b = 0; b <= bottomDivisions; b++) line[b] = side[end][a][b];
                grid.add(line);
            }
        }
        rope.grid = grid.toArray(new int[0][]);
        rope.quads = new int[quads.size() * 4];
        for (int i = 0; i < quads.size(); i++) System.arraycopy(quads.get(i), 0, rope.quads, i * 4, 4);

        // The bounds come from the rest pose with a 20-unit pad; a particle that moves further
        // than that lies outside them.
        double pad = 20.0;
        rope.minX = Double.MAX_VALUE; rope.minY = Double.MAX_VALUE;
        rope.maxX = -Double.MAX_VALUE; rope.maxY = -Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            rope.minX = Math.min(rope.minX, rope.restX[i] - pad);
            rope.maxX = Math.max(rope.maxX, rope.restX[i] + pad);
            rope.minY = Math.min(rope.minY, rope.restY[i] - pad);
            rope.maxY = Math.max(rope.maxY, rope.restY[i] + pad);
        }
    }

    private static void setNode(RopeBody rope, int index, double along,
                                double sideways, double height, boolean pinned) {
        // Rest position = origin + dir × along + normal × sideways, with z = height; the current
        // position starts equal to it.
        rope.restX[index] = rope.originX + rope.dirX * along + rope.normalX * sideways;
        rope.x[index] = rope.restX[index];
        rope.restY[index] = rope.originY + rope.dirY * along + rope.normalY * sideways;
        rope.y[index] = rope.restY[index];
        rope.restZ[index] = height;
        rope.z[index] = height;
        rope.pinned[index] = pinned;
    }

    private static void addEdge(RopeBody rope, Set<Long> unique,
                                List<int[]> edges, int a, int b) {
        // Self-pairs are ignored. Pairs with both ends pinned are still stored; step skips them
        // during relaxation.
        if (a == b) return;
        // The key orders the pair so (5, 3) and (3, 5) match: the smaller index goes in the high
        // 32 bits, e.g. (3 << 32) | 5.
        long key = a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
        if (unique.add(key)) {
            if (!(rope.pinned[a] && rope.pinned[b])) edges.add(new int[] {a, b});
            else edges.add(new int[] {a, b});
        }
    }

    private static double square(double value) { return value * value; }

    /**
     * For each rope, runs integration, disc contact, then edge relaxation, all updating positions
     * in place. dt is used only to predict each disc centre one step ahead.
     */
    private void step(List<Body> discs, double dt) {
        for (RopeBody rope : ropes) {
            int n = rope.x.length;
            for (int i = 0; i < n; i++) {
                if (rope.pinned[i]) continue;
                // Velocity is implied by the previous position and damped before being reapplied.
                double vx = (rope.x[i] - rope.prevX[i]) * damping;
                double vy = (rope.y[i] - rope.prevY[i]) * damping;
                double vz = (rope.z[i] - rope.prevZ[i]) * damping;
                rope.prevX[i] = rope.x[i];
                rope.prevY[i] = rope.y[i];
                rope.prevZ[i] = rope.z[i];
                // Adds the damped velocity plus a pull toward rest. z also loses 0.035 per step
                // and is floored at 0, so particles never go below the ground.
                rope.x[i] += vx + (rope.restX[i] - rope.x[i]) * springStiffness;
                rope.y[i] += vy + (rope.restY[i] - rope.y[i]) * springStiffness;
                rope.z[i] += vz + (rope.restZ[i] - rope.z[i]) * springStiffness - 0.035;
                if (rope.z[i] < 0) rope.z[i] = 0;
            }

            for (int d = 0; d < discs.size(); d++) {
                Body disc = discs.get(d);
                // Massless discs and discs without a positive radius never touch the ropes.
                if (disc.mass == 0.0 || disc.radius <= 0) continue;
                double centreX = disc.x + disc.vx * dt;
                double centreY = disc.y + disc.vy * dt;
                /* Broadphase: skip discs outside the rope's bounds. */
                if (centreX < rope.minX || centreX > rope.maxX ||
                    centreY < rope.minY || centreY > rope.maxY) continue;
                // Particles are tested in 3D against a point at the disc's centre raised to height
                // disc.radius. Only those within clearance + 7 are affected.
                double clearance = disc.radius + 3.0;
                double speed = Math.hypot(disc.vx, disc.vy);
                for (int i = 0; i < n; i++) {
                    if (rope.pinned[i]) continue;
                    double dx = rope.x[i] - centreX;
                    double dy = rope.y[i] - centreY;
                    double dz = rope.z[i] - disc.radius;
                    double slice = clearance + 7.0;
                    double slice2 = slice * slice;
                    if (dx * dx + dy * dy + dz * dz >= slice2) continue;
                    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    /* A moving disc drags the particles ahead of it. */
                    if (speed > 0.05 && dx * disc.vx + dy * disc.vy > 0.0) {
                        double strength = Math.min(1.0, (slice - distance) / 7.0);
                        double drive = discImpulse * strength;
                        rope.x[i] += disc.vx * drive;
                        rope.y[i] += disc.vy * drive;
                    }
                    if (distance < clearance && distance > 1.0e-6) {
                        // push scales the offset so the particle lands on the clearance sphere:
                        // distance 10 with clearance 13 gives push 0.3 and a new offset of 13.
                        // Near-zero distances are skipped to avoid dividing by zero.
                        double push = (clearance - distance) / distance;
                        /* Push the particle out of the disc's clearance radius. */
                        rope.x[i] += dx * push;
                        rope.y[i] += dy * push;
                        rope.z[i] += dz * push;
                        if (rope.z[i] < 0) rope.z[i] = 0;
                    }
                }
            }

            /* Relax the structural edges four times per step. */
            for (int relax = 0; relax < 4; relax++) {
                // Corrections are applied in place, so later edges in the same pass see earlier
                // moves; four passes spread each correction through the mesh.
                for (int e = 0; e < rope.edgeA.length; e++) {
                    int a = rope.edgeA[e];
                    int b = rope.edgeB[e];
                    double dx = rope.x[b] - rope.x[a];
                    double dy = rope.y[b] - rope.y[a];
                    double dz = rope.z[b] - rope.z[a];
                    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    /* Only stretched edges are corrected; shorter ones may fold. */
                    if (distance <= rope.restLength[e] || distance < 1.0e-6) continue;
                    // Example: distance 22 with rest 20.6 gives correction 1.4 / 22. Two free ends
                    // each move half of the 1.4 toward each other; if one end is pinned, the other
                    // moves the whole 1.4.
                    double correction = (distance - rope.restLength[e]) / distance;
                    boolean pinnedA = rope.pinned[a];
                    boolean pinnedB = rope.pinned[b];
                    // Edges between two pinned particles, which addEdge still stores, are skipped
                    // here.
                    if (pinnedA && pinnedB) continue;
                    double weightA = pinnedA ? 0.0 : pinnedB ? 1.0 : 0.5;
                    double weightB = pinnedB ? 0.0 : pinnedA ? 1.0 : 0.5;
                    rope.x[a] += dx * correction * weightA;
                    rope.y[a] += dy * correction * weightA;
                    rope.z[a] += dz * correction * weightA;
                    rope.x[b] -= dx * correction * weightB;
                    rope.y[b] -= dy * correction * weightB;
                    rope.z[b] -= dz * correction * weightB;
                }
            }
        }
    }

    /* Parallax projection of a point at the given height, relative to the camera. */
    private double predictX(double x, double height, double cameraX) {
        // The horizontal offset from the camera grows by height × sagFactor, so higher points
        // spread further from it.
        return x + (x - cameraX) * height * sagFactor;
    }

    private double predictY(double y, double height, double cameraY) {
        // Also lifts the point up the screen by 0.55 × height: a point at height 50 directly below
        // the camera is drawn 27.5 units higher.
        return y - height * 0.55 + (y - cameraY) * height * sagFactor;
    }

    /**
     * The horizontal test uses the padded rest-pose bounds unchanged.
     */
    private static boolean overlaps(RopeBody rope, double left, double top,
                                    double right, double bottom) {
        // Both vertical bounds are extended by topHeight: drawing lifts points upward by up to
        // that much, and the shadow is drawn up to 0.65 × topHeight below the rope.
        return rope.maxX > left && rope.minX < right &&
            rope.maxY > top - rope.topHeight && rope.minY < bottom + rope.topHeight;
    }

    /**
     * Walks the major axis one pixel at a time. At each pixel centre it finds the line's centre on
     * the minor axis and covers half a width either side. That half-width is widened by sqrt(1 +
     * slope²) so the perpendicular width stays as requested. Pixels are blended by the covered
     * fraction. Clip bounds are half-open.
     */
    static void drawAntialiasedLine(int[] pixels, int stride, double x1, double y1,
                            double x2, double y2, double width,
                            int rgb, int alpha, boolean capBothEnds,
                            int minX, int minY, int maxX, int maxY) {
        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        double startMajor = steep ? y1 : x1;
        double endMajor = steep ? y2 : x2;
        double startMinor = steep ? x1 : y1;
        double endMinor = steep ? x2 : y2;
        double dx = endMajor - startMajor;
        double slope = dx == 0.0 ? 0.0 : (endMinor - startMinor) / dx;
        // Example: width 1.4 at slope 1 gives half ≈ 1.4 × 1.414 / 2 ≈ 0.99 pixels on the minor
        // axis.
        double half = width * Math.sqrt(slope * slope + 1.0) / 2.0;
        int first = (int) Math.floor(startMajor);
        int last = (int) Math.floor(endMajor);
        int direction = last >= first ? 1 : -1;
        // With capBothEnds true the pixel at the end is omitted; the weave draws non-final
        // segments this way, so the next segment draws the joint pixel rather than both.
        int count = Math.abs(last - first) + (capBothEnds ? 0 : 1);
        int sr = (rgb >> 16) & 255, sg = (rgb >> 8) & 255, sb = rgb & 255;
        int majorMin = steep ? minY : minX, majorMax = steep ? maxY : maxX;
        int minorMin = steep ? minX : minY, minorMax = steep ? maxX : maxY;
        for (int index = 0; index < count; index++) {
            int major = first + index * direction;
            if (major < majorMin || major >= majorMax) continue;
            double centre = startMinor + (major + 0.5 - startMajor) * slope;
            double lower = centre - half, upper = centre + half;
            int start = Math.max(minorMin, (int) Math.floor(lower));
            int end = Math.min(minorMax - 1, (int) Math.floor(upper));
            for (int minor = start; minor <= end; minor++) {
                // fragment is the part of this pixel's unit span inside [lower, upper]: a span
                // from 3.4 to 5.2 gives 0.6 for pixel 3 and 0.2 for pixel 5.
                double fragment = Math.min(upper, minor + 1) - Math.max(lower, minor);
                if (fragment <= 0) continue;
                if (fragment > 1) fragment = 1;
                int coverage = (int) (alpha * fragment + 0.5);
                if (coverage <= 0) continue;
                // pixels is row-major with stride entries per row; the blended value is written
                // without an alpha byte.
                int offset = steep ? major * stride + minor
                                   : minor * stride + major;
                int old = pixels[offset];
                int oldRed = (old >> 16) & 255;
                int oldGreen = (old >> 8) & 255;
                int oldBlue = old & 255;
                int inverse = 255 - coverage;
                // Linear blend by coverage out of 255; e.g. coverage 128 mixes white over black to
                // 128.
                int red = (sr * coverage + oldRed * inverse) / 255;
                int green = (sg * coverage + oldGreen * inverse) / 255;
                int blue = (sb * coverage + oldBlue * inverse) / 255;
                pixels[offset] = red << 16 | green << 8 | blue;
            }
        }
    }

    /* Draws an antialiased polyline of the given width into the pixel
       buffer; each pixel takes the highest coverage of any segment. */
    static void fillSoftPolygon(int[] pixels, int stride, double[] xs, double[] ys,
                            int count, double lineWidth, int rgb, int alpha,
                            int clipMinX, int clipMinY, int clipMaxX,
                            int clipMaxY) {
        // Works in two passes. It first writes the maximum coverage per pixel into the scratch
        // buffer, over the bounding box of the points padded by half the width and clipped. It
        // then blends the colour into the pixel buffer.
        if (count < 2 || alpha <= 0) return;
        double clearance = lineWidth / 2.0;
        double left = Double.MAX_VALUE, top = Double.MAX_VALUE;
        double right = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            left = Math.min(left, xs[i]);
            top = Math.min(top, ys[i]);
            right = Math.max(right, xs[i]);
            bottom = Math.max(bottom, ys[i]);
        }
        int minX = Math.max(clipMinX,
            (int) Math.floor(left - clearance - 1));
        int minY = Math.max(clipMinY,
            (int) Math.floor(top - clearance - 1));
        int maxX = Math.min(clipMaxX,
            (int) Math.ceil(right + clearance + 1));
        int maxY = Math.min(clipMaxY,
            (int) Math.ceil(bottom + clearance + 1));
        // An empty box means the polyline lies entirely outside the clip.
        if (maxX <= minX || maxY <= minY) return;

        int width = maxX - minX, height = maxY - minY;
        Scratch s = scratch.get();
        // The coverage buffer is indexed by (y - minY) × width + (x - minX). It must be all zero
        // on entry; the blend pass below resets every cell it reads, which keeps it zero for the
        // next call.
        s.ensureCapacity(width * height, height);
        float[] coverage = s.coverage;
        int[] rowMin = s.spanMin, rowMax = s.spanMax;
        for (int row = 0; row < height; row++) {
            rowMin[row] = Integer.MAX_VALUE;
            rowMax[row] = Integer.MIN_VALUE;
        }

        // Coverage is radius minus distance, capped at 1: full within clearance - 0.5 of the
        // segment, zero from clearance + 0.5. With width 2, a pixel centre 1.2 away gets 0.3.
        double radius = clearance + 0.5, radius2 = radius * radius;
        double searchRadius = clearance + 1.0;
        for (int edge = 0; edge + 1 < count; edge++) {
            double x0 = xs[edge], y0 = ys[edge];
            double dx = xs[edge + 1] - x0, dy = ys[edge + 1] - y0;
            double lengthSquared = dx * dx + dy * dy;
            // A segment of zero length gets inverse 0, so fraction stays 0 and the coverage
            // becomes a round dot around its start point.
            double inverse = lengthSquared > 1.0e-12 ? 1.0 / lengthSquared : 0.0;
            int rowStart = Math.max(minY, (int) Math.floor(
                Math.min(y0, y0 + dy) - searchRadius));
            int rowEnd = Math.min(maxY, (int) Math.ceil(
                Math.max(y0, y0 + dy) + searchRadius));
            for (int cy = rowStart; cy < rowEnd; cy++) {
                double py = cy + 0.5 - y0, t0 = 0.0, t1 = 1.0;
                // For non-horizontal segments, t0..t1 is the part of the segment within
                // searchRadius vertically of this row's centre, clamped to [0, 1]. A horizontal
                // segment is kept only if the row lies within searchRadius of it.
                if (Math.abs(dy) > 1.0e-9) {
                    t0 = (py - searchRadius) / dy;
                    t1 = (py + searchRadius) / dy;
                    if (t0 > t1) {
                        double swap = t0;
                        t0 = t1;
                        t1 = swap;
                    }
                    if (t0 < 0.0) t0 = 0.0;
                    if (t1 > 1.0) t1 = 1.0;
                    if (t0 > t1) continue;
                } else if (Math.abs(py) > searchRadius) {
                    continue;
                }
                // Only columns near the x extent of that part of the segment are examined, plus
                // the search radius on each side.
                double rowLeft = x0 + dx * t0, rowRight = x0 + dx * t1;
                int startX = Math.max(minX, (int) Math.floor(
                    Math.min(rowLeft, rowRight) - searchRadius));
                int endX = Math.min(maxX, (int) Math.ceil(
                    Math.max(rowLeft, rowRight) + searchRadius));
                if (endX <= startX) continue;
                int row = cy - minY, rowOffset = row * width - minX;
                // Per-row spans record which cells any segment touched, so the blend pass scans
                // only those.
                if (startX < rowMin[row]) rowMin[row] = startX;
                if (endX > rowMax[row]) rowMax[row] = endX;
                for (int cx = startX; cx < endX; cx++) {
                    double px = cx + 0.5 - x0;
                    // Projects the pixel centre onto the segment, clamped to its ends, to get the
                    // distance to the nearest point. Taking the maximum over segments keeps joints
                    // from being painted twice.
                    double fraction = (px * dx + py * dy) * inverse;
                    if (fraction < 0.0) fraction = 0.0;
                    else if (fraction > 1.0) fraction = 1.0;
                    double ox = px - dx * fraction, oy = py - dy * fraction;
                    double distance2 = ox * ox + oy * oy;
                    if (distance2 >= radius2) continue;
                    float value = (float) (radius - Math.sqrt(distance2));
                    if (value > 1f) value = 1f;
                    int offset = rowOffset + cx;
                    if (value > coverage[offset]) coverage[offset] = value;
                }
            }
        }

        int sr = (rgb >> 16) & 255, sg = (rgb >> 8) & 255, sb = rgb & 255;
        for (int row = 0; row < height; row++) {
            // Rows no segment reached still hold their initial MAX/MIN values and are skipped.
            if (rowMax[row] <= rowMin[row]) continue;
            int rowOffset = row * width - minX, start = rowMin[row];
            int pixelOffset = (row + minY) * stride;
            for (int x = start; x < rowMax[row]; x++) {
                int offset = rowOffset + x;
                float value = coverage[offset];
                if (value <= 0f) continue;
                coverage[offset] = 0f;
                int pixel = pixelOffset + x;
                int blend = (int) (alpha * value + 0.5);
                if (blend <= 0) continue;
                // Full coverage at full alpha writes the colour directly, without a blend.
                if (blend >= 255) {
                    pixels[pixel] = rgb;
                    continue;
                }
                int old = pixels[pixel];
                int oldRed = (old >> 16) & 255;
                int oldGreen = (old >> 8) & 255;
                int oldBlue = old & 255;
                int inverse = 255 - blend;
                int red = (sr * blend + oldRed * inverse) / 255;
                int green = (sg * blend + oldGreen * inverse) / 255;
                int blue = (sb * blend + oldBlue * inverse) / 255;
                pixels[pixel] = red << 16 | green << 8 | blue;
            }
        }
    }

    /**
     * Grow-only buffers: ensureCapacity reallocates only when too small, and old contents are not
     * copied.
     */
    private static final class Scratch {
        float[] coverage = new float[0];
        int[] spanMin = new int[0], spanMax = new int[0];

        void ensureCapacity(int cells, int rows) {
            if (coverage.length < cells) coverage = new float[cells];
            if (spanMin.length < rows) {
                spanMin = new int[rows];
                spanMax = new int[rows];
            }
        }
    }

    /**
     * Applies only the scale and translation of the transform. Callers use it only after
     * clipBounds has rejected shear and unequal scales. Always returns 4, the point count for
     * fillSoftPolygon.
     */
    private int storeTransformedPoints(AffineTransform transform,
                               double x1, double y1, double x2, double y2,
                               double x3, double y3, double x4, double y4) {
        double scaleX = transform.getScaleX(), scaleY = transform.getScaleY();
        double translateX = transform.getTranslateX();
        double translateY = transform.getTranslateY();
        tmpX[0] = translateX + x1 * scaleX; tmpY[0] = translateY + y1 * scaleY;
        tmpX[1] = translateX + x2 * scaleX; tmpY[1] = translateY + y2 * scaleY;
        tmpX[2] = translateX + x3 * scaleX; tmpY[2] = translateY + y3 * scaleY;
        tmpX[3] = translateX + x4 * scaleX; tmpY[3] = translateY + y4 * scaleY;
        return 4;
    }

    /**
     * Returns the device-space clip as {minX, minY, maxX, maxY}, intersected with the buffer size.
     * It gives null for a sheared transform, non-positive or unequal scales, or an empty result,
     * which sends callers to the Graphics2D path.
     */
    private static int[] clipBounds(Graphics2D g, int width, int height) {
        AffineTransform device = g.getTransform();
        if (device.getShearX() != 0 || device.getShearY() != 0 ||
            device.getScaleX() <= 0 ||
            Math.abs(device.getScaleX() - device.getScaleY()) > 1.0e-9) return null;
        // The identity transform is set briefly so getClipBounds reports device pixels; the
        // original transform is restored right after.
        g.setTransform(new AffineTransform());
        Rectangle clip = g.getClipBounds();
        g.setTransform(device);
        int minX = 0, minY = 0, maxX = width, maxY = height;
        if (clip != null) {
            minX = Math.max(minX, clip.x);
            minY = Math.max(minY, clip.y);
            maxX = Math.min(maxX, clip.x + clip.width);
            maxY = Math.min(maxY, clip.y + clip.height);
        }
        return maxX > minX && maxY > minY
            ? new int[] {minX, minY, maxX, maxY} : null;
    }

    private Color color(int rgb, int alpha) {
        // Example with grayscale on: pure red 255 has luminance 54.2 and becomes (114, 38, 38).
        int r = (rgb >> 16) & 255, gr = (rgb >> 8) & 255, bl = rgb & 255;
        if (grayscale) {
            double l = r * 0.2126 + gr * 0.7152 + bl * 0.0722;
            r = (int) Math.round(r * 0.30 + l * 0.70);
            gr = (int) Math.round(gr * 0.30 + l * 0.70);
            bl = (int) Math.round(bl * 0.30 + l * 0.70);
        }
        return new Color(r, gr, bl, alpha);
    }

    /** Supplies extra rope records for the given field; the ropes are
     *  rebuilt on the next update. */
    void setPendingTrack(Stadium field, List<double[]> points) {
        // A null list is stored as empty.
        pendingPoints = points == null ? Collections.emptyList() : points;
        pendingTrack = field;
        // Clearing track makes the next update rebuild, even when it passes the same field object.
        track = null;
    }

    /**
     * Rebuilds if the field changed, then runs at most four fixed steps from the accumulated time.
     */
    void update(Stadium field, List<Body> discs, double dt, double frameTime) {
        if (!enabled || field == null) return;
        if (field != track) setTrack(field);
        if (ropes.length == 0) return;
        if (frameTimeOverride >= 0) frameTime = frameTimeOverride;
        // Example: a frame of 0.04 s runs 2 steps and leaves about 0.0067 s. A frame of 0.2 s is
        // clamped to 0.1 s, which asks for 6 steps; only 4 run.
        accumulator += Math.max(0, Math.min(frameTime, maximumFrameTime));
        int steps = 0;
        while (accumulator >= RopeSimulation.fixedStep && steps < 4) {
            accumulator -= RopeSimulation.fixedStep;
            steps++;
            step(discs, dt);
        }
        // Reaching the step cap discards the rest of the backlog, so slow frames do not pile up
        // unspent time.
        if (steps == 4) accumulator = 0;
    }

    void drawRopes(Graphics2D g, double left, double top, double right, double bottom) {
        // Graphics2D-only variant: without a pixel buffer, the shadow is always stroked through g.
        drawRopesClipped(g, left, top, right, bottom,
            null, 0, 0);
    }

    /**
     * Draws each visible rope's shadow: a round-joined outline from the goal start, out along the
     * normal and down-right, across, and back to the goal end, in black at alpha 46. The pixel
     * buffer is used when targetPixels is given and clipBounds accepts the transform.
     */
    void drawRopesClipped(Graphics2D g, double left, double top,
                          double right, double bottom,
                          int[] targetPixels, int targetStride,
                          int targetHeight) {
        if (!enabled || ropes.length == 0) return;
        int[] base = targetPixels == null ? null
            : clipBounds(g, targetStride, targetHeight);
        Stroke saved = g.getStroke();
        for (RopeBody rope : ropes) {
            if (!overlaps(rope, left, top, right, bottom)) continue;
            double originX = rope.originX, originY = rope.originY;
            double endX = originX + rope.dirX * rope.length;
            double endY = originY + rope.dirY * rope.length;
            /* The shadow offset grows with the rope's top height. */
            double shadowX = 0.12, shadowY = 0.20;
            double topHeight = rope.topHeight;
            // Example: topHeight 50 with normal (1, 0) offsets the shadow by (0.57 × 50, 0.20 ×
            // 50) = (28.5, 10).
            double shadowDx = (rope.normalX * 0.45 + shadowX) * topHeight;
            double shadowDy = (rope.normalY * 0.45 + shadowY) * topHeight;
            if (base != null) {
                AffineTransform transform = g.getTransform();
                int count = storeTransformedPoints(transform,
                    originX, originY,
                    originX + shadowDx, originY + shadowDy,
                    endX + shadowDx, endY + shadowDy,
                    endX, endY);
                // Points are already in device pixels, so the stroke width is scaled by the device
                // scale to match.
                fillSoftPolygon(targetPixels, targetStride, tmpX, tmpY, count,
                    rope.thickness * 1.7 * transform.getScaleX(),
                    color(0, 255).getRGB() & 16777215, 46,
                    base[0], base[1], base[2], base[3]);
            } else {
                g.setColor(color(0, 46));
                g.setStroke(new BasicStroke((float) (rope.thickness * 1.7), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                path.reset();
                path.moveTo(originX, originY);
                path.lineTo(originX + shadowDx, originY + shadowDy);
                path.lineTo(endX + shadowDx, endY + shadowDy);
                path.lineTo(endX, endY);
                g.draw(path);
            }
        }
        // Only the stroke is restored; the colour set here stays on g.
        g.setStroke(saved);
    }

    void drawRopeDetails(Graphics2D g, double cameraX, double cameraY, double left,
                         double top, double right, double bottom) {
        drawRopeDetailsClipped(g, cameraX, cameraY, left, top,
            right, bottom, null, 0, 0);
    }

    /**
     * Per visible rope: projects the particles, outlines the ground pad out to the sag, draws the
     * weave along grid, then draws the anchor frame. The frame is drawn twice, a dark wider stroke
     * and then a lighter narrower one over it.
     */
    void drawRopeDetailsClipped(Graphics2D g, double cameraX, double cameraY,
                                double left, double top,
                                double right, double bottom,
                                int[] targetPixels, int targetStride,
                                int targetHeight) {
        if (!enabled || ropes.length == 0) return;
        Stroke saved = g.getStroke();
        AffineTransform device = g.getTransform();
        int[] base = targetPixels == null ? null
            : clipBounds(g, targetStride, targetHeight);
        // Valid only when clipBounds accepted the transform, so the transform holds only
        // translation and equal scales.
        boolean exactDevice = base != null;
        for (RopeBody rope : ropes) {
            if (!overlaps(rope, left, top, right, bottom)) continue;
            int n = rope.x.length;
            /* Project every particle with parallax for this frame. */
            for (int i = 0; i < n; i++) {
                // The projection uses each particle's current height, so lifted particles shift
                // with the camera.
                rope.screenX[i] = predictX(rope.x[i], rope.z[i], cameraX);
                rope.screenY[i] = predictY(rope.y[i], rope.z[i], cameraY);
            }
            double originX = rope.originX, originY = rope.originY;
            double endX = originX + rope.dirX * rope.length;
            double endY = originY + rope.dirY * rope.length;
            double sagX = rope.normalX * rope.sag;
            double sagY = rope.normalY * rope.sag;
            // Outline colour for the pixel path, passed without alpha; alpha 140 is given
            // separately.
            int padColor = color(0xE8E8E8, 255).getRGB() & 16777215;
            if (exactDevice) {
                int count = storeTransformedPoints(device,
                    originX, originY, originX + sagX, originY + sagY,
                    endX + sagX, endY + sagY, endX, endY);
                fillSoftPolygon(targetPixels, targetStride, tmpX, tmpY, count,
                    thickStroke.getLineWidth() * device.getScaleX(),
                    padColor, 140,
                    base[0], base[1], base[2], base[3]);
            } else {
                g.setStroke(thickStroke);
                g.setColor(color(0xE8E8E8, 140));
                path.reset();
                path.moveTo(originX, originY);
                path.lineTo(originX + sagX, originY + sagY);
                path.lineTo(endX + sagX, endY + sagY);
                path.lineTo(endX, endY);
                g.draw(path);
            }

            if (exactDevice) {
                double scaleX = device.getScaleX();
                double scaleY = device.getScaleY();
                double offsetX = device.getTranslateX();
                double offsetY = device.getTranslateY();
                // The scales are equal on this path, so the geometric mean equals the device
                // scale.
                double threadWidth = thinStroke.getLineWidth() *
                    Math.sqrt(scaleX * scaleY);
                int weave = color(0xFFFFFF, 255).getRGB() & 16777215;
                for (int[] line : rope.grid) {
                    for (int i = 1; i < line.length; i++) {
                        int from = line[i - 1], to = line[i];
                        // Every segment but the last omits its final pixel, so joints are blended
                        // once.
                        drawAntialiasedLine(targetPixels, targetStride,
                            offsetX + rope.screenX[from] * scaleX,
                            offsetY + rope.screenY[from] * scaleY,
                            offsetX + rope.screenX[to] * scaleX,
                            offsetY + rope.screenY[to] * scaleY,
                            threadWidth, weave, 150, i < line.length - 1,
                            base[0], base[1], base[2], base[3]);
                    }
                }
            } else {
                path.reset();
                for (int[] line : rope.grid) {
                    path.moveTo(rope.screenX[line[0]], rope.screenY[line[0]]);
                    for (int i = 1; i < line.length; i++) {
                        path.lineTo(rope.screenX[line[i]], rope.screenY[line[i]]);
                    }
                }
                g.setStroke(thinStroke);
                g.setColor(color(0xFFFFFF, 150));
                g.draw(path);
            }
            // Both anchor tops are projected at topHeight. The frame runs from the ground at the
            // goal start, up to the lifted top, across, and down to the ground at the goal end.
            double topX = predictX(originX, rope.topHeight, cameraX);
            double topY = predictY(originY, rope.topHeight, cameraY);
            double bottomX = predictX(endX, rope.topHeight, cameraX);
            double bottomY = predictY(endY, rope.topHeight, cameraY);
            float anchor = (float) (rope.thickness * 1.6);
            if (exactDevice) {
                int count = storeTransformedPoints(device,
                    originX, originY, topX, topY, bottomX, bottomY, endX, endY);
                double[] px = tmpX, py = tmpY;
                // Dark pass at width anchor + 1.5 first, then the light pass at width anchor on
                // top, leaving a thin dark rim.
                fillSoftPolygon(targetPixels, targetStride, px, py, count,
                    (anchor + 1.5) * device.getScaleX(),
                    color(0x30363C, 255).getRGB() & 16777215, 255,
                    base[0], base[1], base[2], base[3]);
                fillSoftPolygon(targetPixels, targetStride, px, py, count,
                    anchor * device.getScaleX(),
                    color(0xF2F2F2, 255).getRGB() & 16777215, 255,
                    base[0], base[1], base[2], base[3]);
            } else {
                path.reset();
                path.moveTo(originX, originY);
                path.lineTo(topX, topY);
                path.lineTo(bottomX, bottomY);
                path.lineTo(endX, endY);
                g.setStroke(new BasicStroke(anchor + 1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(color(0x30363C, 255));
                g.draw(path);
                g.setStroke(new BasicStroke(anchor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(color(0xF2F2F2, 255));
                g.draw(path);
            }
        }
        // Restores the stroke; the colour is left as last set.
        g.setStroke(saved);
    }

    /**
     * Largest 3D distance of any particle from its rest position across all ropes; 0 when there
     * are no ropes.
     */
    double maxStretch() {
        double maximum = 0.0;
        for (RopeBody rope : ropes) for (int i = 0; i < rope.x.length; i++) maximum = Math.max(maximum, Math.sqrt(square(rope.x[i] - rope.restX[i]) + square(rope.y[i] - rope.restY[i]) + square(rope.z[i] - rope.restZ[i])));
        return maximum;
    }

    /**
     * Number of ropes built for the current field, goal ropes and pending records together.
     */
    int ropeCount() { return ropes.length; }
}
