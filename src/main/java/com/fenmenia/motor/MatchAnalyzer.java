/*
 * Replays recorded .hbr2 match files through the engine and accumulates statistics on what teams
 * do, grouped by team size, then prints them as a report. runReplays walks pairs of directory and
 * sampling stride and calls replayMatch on each chosen file. replayMatch decodes the file and
 * steps the GameFrame frame by frame. On each playing frame it sends kicks to onBallTouch and
 * calls updateTracking, and on every sixth frame it also calls recordLineStats. These methods
 * share their tracking state through static fields, so replays must run one at a time and in
 * order.
 */
package com.fenmenia.motor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * ANÁLISIS: reproduce partidos grabados (.hbr2) en el motor y reporta, por
 * tamaño de equipo, lo que efectivamente hacen los equipos.
 */
final class MatchAnalyzer {

    // ---- estado del recorrido del replay ----
    static GameFrame state;

    // ---- posesión ----
    static int lastSide = -1;            // 0 = rojo, 1 = azul

    // ---- pases / autopases ----
    static Player pendingTouch;          // último jugador en tocar
    /**
     * Frame count at the most recent touch seen by onBallTouch. updateTracking waits at least 4
     * frames after it before resolving a pass, and it drops a pending touch after 300 frames with
     * nobody on the ball.
     */
    static long lastTouchFrame = -1;
    /**
     * Ball x,y at the moment of the touch; it is the start of the segment checked by isNearSegment
     * for dribbles past an opponent.
     */
    static double[] lastBall;            // posición previa de la pelota
    /**
     * Set by updateTracking when the ball's velocity flips near a wall with no player within 12 of
     * it; every touch resets it; it decides between plain and wall passes.
     */
    static boolean directionChanged;     // la pelota cambió de dirección
    static int bestGap;

    // ---- acumuladores por tamaño de equipo ----
    static final Map<Integer, TeamStats> statsByTeamSize = new TreeMap<Integer, TeamStats>();

    /**
     * Parallel to snapshotPlayers: entry j holds x, y, vx, vy of player j at the last touch.
     */
    static List<double[]> snapshotPositions; // posiciones de todos al momento del toque
    static List<Player> snapshotPlayers;

    /**
     * Counts every stepped frame of the current replay, not just playing frames.
     */
    static long frameCount;
    /**
     * Same-team passes since the last change of possession; it is added to passesPerPossessionSum
     * when the controlling side switches.
     */
    static int carryCount;
    /**
     * The player chosen as keeper (closest to its own goal) in the previous line sample, one per
     * side.
     */
    static Player lastRedDefender;
    static Player lastBlueDefender;
    /**
     * Only shots set this, and onGoal credits a goal only if the scorer matches it within 240
     * frames. updateTracking clears it once anyone controls the ball more than 3 frames after the
     * shot.
     */
    static Team lastPossessionTeam;
    static long possessionStartFrame;

    /**
     * Ball velocity on the previous tracked frame; a sign flip against the current value marks a
     * bounce.
     */
    static double prevVy;
    static double prevVx;
    /**
     * Largest |y| the ball has reached this replay; it stands in for the side wall position.
     */
    static double maxAbsY;               // mayor |y| alcanzado por la pelota

    private MatchAnalyzer() {}

    /**
     * Arguments from index 2 are read in pairs of directory and stride. For example, with "dir 3",
     * files 0, 3, 6 and so on are replayed in sorted name order. Stats for every team size are
     * printed after all directories are done.
     */
    static void runReplays(String[] args) throws Exception {
        for (int i = 2; i + 1 < args.length; i += 2) {
            // listFiles returns null when the path is not a readable directory; the sort below
            // then throws and ends the whole run.
            File[] dir = new File(args[i]).listFiles(new java.io.FilenameFilter() {
                @Override
                public boolean accept(File parent, String name) { return name.endsWith(".hbr2"); }
            });
            // Sorting makes stride sampling pick the same files on every run.
            Arrays.sort(dir);
            // Stride 1 replays every file.
            int every = Integer.parseInt(args[i + 1]);
            int ok = 0, fail = 0;
            for (int k = 0; k < dir.length; k += every) {
                // Any Throwable is counted as a failure and the loop moves on; stats already added
                // by the partly replayed match remain.
                try { replayMatch(dir[k]); ok++; }
                catch (Throwable t) { fail++; }
            }
            System.out.println(args[i] + ": " + ok + " partidos rejugados, " + fail + " no se pudieron");
        }
        for (Map.Entry<Integer, TeamStats> e : statsByTeamSize.entrySet())
            printStats(e.getKey(), e.getValue());
    }

    // ------------------------------------------------------------------
    // Reproducción con instrumentación
    // ------------------------------------------------------------------
    static void replayMatch(File f) throws Exception {
        byte[] bytes = Files.readAllBytes(f.toPath());
        ByteReader br = new ByteReader(bytes);
        // Header layout: 4 skipped bytes, a long that is ignored, then the total frame count; the
        // rest is one zlib-compressed block holding the body.
        br.skip(4); br.readLong(); long totalFrames = br.readLong();
        ByteReader r = new ByteReader(ZlibCodec.inflate(br.readBytes()));
        int nP = r.readInt();
        // Player entries of the header are read only to advance past them; the roster comes from
        // GameFrame.read.
        for (int i = 0; i < nP; i++) { r.readVarInt(); r.readString(); }
        // Builds the initial state from the same reader, leaving r at the start of the action
        // stream.
        state = GameFrame.read(r);

        // Resets the per-match tracking before any frame is stepped.
        lastSide = -1; pendingTouch = null; frameCount = 0;
        carryCount = 0; maxAbsY = 0;
        lastPossessionTeam = null; lastRedDefender = null; lastBlueDefender = null;

        // One-element array so the anonymous listener can write to it; it is cleared before each
        // step, so it only holds a kick from that step.
        final Player[] kicked = new Player[1];
        state.setListener(new Match.Listener() {
            @Override
            public void onKick(Player p) { kicked[0] = p; }
            @Override
            public void onGoal(Team team) { MatchAnalyzer.onGoal(team); }
        });

        // The sink has no overrides, so actions change the state and nothing else is notified.
        Action.ActionSink noop = new Action.ActionSink() {};
        HashSet<Integer> seen = new HashSet<Integer>();

        // Largest team size seen by line samples; the match and its playing time are credited to
        // that size only.
        int maxTeam = 0;
        long playingFrames = 0;
        // The stream is a series of (varint frame delta, int player id, action). Each delta of
        // frames is simulated before its action is applied. Once the stream is used up, the
        // remaining frames up to totalFrames run in one batch. For example, with 1000 total frames
        // and the last action at frame 940, a final delta of 60.
        while (r.remaining() > 0 || frameCount < totalFrames) {
            int delta = (r.remaining() > 0) ? r.readVarInt() : (int) (totalFrames - frameCount);
            for (int f2 = 0; f2 < delta; f2++) {
                kicked[0] = null;
                state.step();
                frameCount++;
                // Only frames where a match exists and its state field is 1 are instrumented and
                // counted as playing time.
                if (state.match != null && state.match.state == 1) {
                    playingFrames++;
                    Player kicker = kicked[0];
                    // The touch is recorded before tracking, so this frame's snapshot is in place;
                    // pass resolution still waits at least 4 frames.
                    if (kicker != null) onBallTouch(kicker);
                    updateTracking();
                    // métricas de línea cada 6 frames
                    if (frameCount % 6L == 0) {
                        int t = recordLineStats();
                        if (t > 0) maxTeam = Math.max(maxTeam, t);
                    }
                }
            }
            if (r.remaining() <= 0) break;
            int id = r.readInt();
            Action a = Action.read(r);
            a.target = id;
            a.applyWith(state, noop);
        }
        // A match where no sample had both teams non-empty is not counted under any size.
        if (maxTeam > 0) {
            TeamStats st = statsFor(maxTeam);
            st.matches++;
            // playingFrames / 60 is accumulated here and printStats divides by 60 again. For
            // example, 216000 playing frames add 3600 here and print as 60.
            st.minutesPlayed += playingFrames / 60.0 ;
        }
    }

    /**
     * Creates buckets lazily. Size 0 gets a bucket from touches with an empty team, but it never
     * gets matches or samples, so printStats skips it.
     */
    static TeamStats statsFor(int teamSize) {
        TeamStats st = statsByTeamSize.get(teamSize);
        if (st == null) {
            st = new TeamStats();
            statsByTeamSize.put(teamSize, st);
        }
        return st;
    }

    // ------------------------------------------------------------------
    // Helpers de campo
    // ------------------------------------------------------------------
    /** dirección hacia el arco atacado, determinada por la posición real de los
        arcos del estadio (+x para rojo, -x para azul si no hay arcos) */
    static double sideSign(Team t) {
        // The team whose goal has a negative boundsLeft attacks toward +x. For example, boundsLeft
        // -370 gives 1.0. Without goals the colour decides.
        for (Goal g : state.stadium.goals) {
            if (g.team == t) return (g.boundsLeft < 0) ? 1.0 : -1.0;
        }
        return (t == Team.ROJO) ? 1.0 : -1.0;
    }

    static double fieldHalfLength() {
        // Uses the first goal's |boundsLeft|, or 400 when there are no goals.
        for (Goal g : state.stadium.goals) return Math.abs(g.boundsLeft);
        return 400;
    }

    static double fieldHalfWidth() {
        // Half the vertical extent of the first goal's bounds, or 70; the shot test uses it as the
        // half width of the goal mouth.
        for (Goal g : state.stadium.goals) return Math.abs(g.boundsBottom - g.boundsTop) / 2.0;
        return 70;
    }

    static List<Player> playersOf(Team t) {
        List<Player> out = new ArrayList<Player>();
        for (Player p : state.players) {
            // Team is compared by identity; players without a body are left out.
            if (p.team == t && p.body != null) out.add(p);
        }
        return out;
    }

    static boolean isNear(Body a, Body b, double extra) {
        // True when the two circles, each grown by extra, would overlap; comparing squares avoids
        // a square root. For example, radii 15 and 10 with extra 12 give true below a distance of
        // 37.
        double want = a.radius + b.radius + extra;
        double dx = a.x - b.x, dy = a.y - b.y;
        return dx * dx + dy * dy < want * want;
    }

    static int minTeamSize() {
        // Returns 0 when either team has no players with bodies.
        return Math.min(playersOf(Team.ROJO).size(), playersOf(Team.AZUL).size());
    }

    static void onBallTouch(final Player p) {
        Body ball = state.match.getBall();
        // Every touch is counted under the current smaller team size, which can be 0.
        TeamStats st = statsFor(minTeamSize());
        st.kicks++;

        // A goalward touch has the ball more than 30% of the half length into the attacking
        // direction and moving that way faster than 0.5 per frame. With a half length of 400, the
        // relative x must exceed 120.
        boolean isGoalward = sideSign(p.team) * ball.x > fieldHalfLength() * 0.3
                && sideSign(p.team) * ball.vx > 0.5;
        if (isGoalward) {
            // Straight-line extrapolation of ball y where it reaches the attacked goal line. With
            // relative x 200, vx 4, y 10, vy -1 and half length 400: 50 frames, so y is -40.
            double yAtGoal = ball.y + ball.vy * (fieldHalfLength() - sideSign(p.team) * ball.x) / (sideSign(p.team) * ball.vx);
            // It counts as a shot within 1.6 goal half widths and as on target within 1. With 70,
            // that means |y| below 112 and below 70.
            if (Math.abs(yAtGoal) < fieldHalfWidth() * 1.6) {
                st.shots++;
                if (Math.abs(yAtGoal) < fieldHalfWidth()) st.shotsOnTarget++;
                // Opens the window in which onGoal may credit this shot.
                lastPossessionTeam = p.team;
                possessionStartFrame = frameCount;
                // los tiros no entran al conteo de autopases
                pendingTouch = null;
                // The snapshot is refreshed as for any touch, though no pass will be judged from
                // it.
                lastTouchFrame = frameCount;
                lastBall = new double[] { ball.x, ball.y };
                directionChanged = false;
                snapshotPositions = new ArrayList<double[]>();
                snapshotPlayers = new ArrayList<Player>();
                for (Player q : state.players) {
                    if (q.body != null && q.team != null) {
                        snapshotPlayers.add(q);
                        snapshotPositions.add(new double[] { q.body.x, q.body.y, q.body.vx, q.body.vy });
                    }
                }
                return;
            }
        }
        // Any touch that is not a shot becomes the pending touch, replacing an unresolved earlier
        // one.
        pendingTouch = p;
        lastTouchFrame = frameCount;
        lastBall = new double[] { ball.x, ball.y };
        directionChanged = false;
        snapshotPositions = new ArrayList<double[]>();
        snapshotPlayers = new ArrayList<Player>();
        // Snapshots everyone with a body and a team, spectators included; the receiver is later
        // found by indexOf.
        for (Player q : state.players) {
            if (q.body != null && q.team != null) {
                snapshotPlayers.add(q);
                snapshotPositions.add(new double[] { q.body.x, q.body.y, q.body.vx, q.body.vy });
            }
        }
    }

    static void onGoal(Team scorer) {
        // Counts only if the scoring team took the last shot less than 240 frames ago and no one
        // controlled the ball in between.
        if (lastPossessionTeam != null && frameCount - possessionStartFrame < 240 && lastPossessionTeam == scorer) {
            statsFor(minTeamSize()).goals++;
        }
        // Clearing means one shot credits at most one goal, and the touch before the goal is not
        // judged as a pass.
        lastPossessionTeam = null;
        pendingTouch = null;
    }

    /** toque, cambio de posesión y direccionalidad de la pelota */
    static void updateTracking() {
        Body ball = state.match.getBall();
        // Any player with a body and a team within 12 of the ball, spectators included, counts as
        // touching and blocks bounce detection.
        boolean touchingNow = false;
        for (Player p : state.players) {
            if (p.body == null || p.team == null) continue;
            if (isNear(p.body, ball, 12)) { touchingNow = true; break; }
        }

        // The side wall counts as near above 0.85 of max(150, maxAbsY). For example, maxAbsY 200
        // gives |y| over 170. The end wall counts as near within 30 of the half length.
        maxAbsY = Math.max(maxAbsY, Math.abs(ball.y));

        // la pelota cambió de dirección contra pared (no contra jugadores)
        boolean nearSideWall = Math.abs(ball.y) > Math.max(150.0, maxAbsY) * 0.85;
        boolean nearEndWall = Math.abs(ball.x) > fieldHalfLength() - 30;
        // A velocity component changes sign from a speed above 0.4 near the matching wall while no
        // player is touching: a wall bounce.
        if (!touchingNow && (prevVy * ball.vy < 0 && Math.abs(prevVy) > 0.4 && nearSideWall
                || prevVx * ball.vx < 0 && Math.abs(prevVx) > 0.4 && nearEndWall)) {
            directionChanged = true;
        }
        // Stored every tracked frame, so the next frame compares against this one.
        prevVy = ball.vy;
        prevVx = ball.vx;

        // quién controla la pelota: el jugador más cercano con ball+player a 3 px de márgen
        Player closest = null;
        // Controller: among non-spectators within 3 of contact, the one whose centre is closest to
        // the ball.
        double closestDist = 1e18;
        for (Player p : state.players) {
            if (p.body == null || p.team == null || p.team == Team.ESPECTADOR) continue;
            if (isNear(p.body, ball, 3)) {
                double dx = p.body.x - ball.x, dy = p.body.y - ball.y;
                double d = dx * dx + dy * dy;
                if (d < closestDist) { closestDist = d; closest = p; }
            }
        }

        // With nobody on the ball, possession stays as is and only the pending-touch timeout runs.
        if (closest == null) {
            if (pendingTouch != null && frameCount - lastTouchFrame > 300) pendingTouch = null;
            return;
        }

        // Any team other than red maps to side 1.
        int bs = (closest.team == Team.ROJO) ? 0 : 1;
        // A side switch closes the possession's pass count; the first control only sets lastSide.
        if (lastSide >= 0 && bs != lastSide) {
            TeamStats st = statsFor(minTeamSize());
            st.passesPerPossessionSum += carryCount;
            st.possessionCount++;
            carryCount = 0;
        }
        lastSide = bs;
        if (lastPossessionTeam != null && frameCount - possessionStartFrame > 3) lastPossessionTeam = null;

        // The touch is resolved at the first control at least 4 frames after it, so a kicker still
        // in contact is not read as a self-pass. It is cleared first, so each touch resolves once.
        if (pendingTouch != null && frameCount - lastTouchFrame >= 4) {
            TeamStats st = statsFor(minTeamSize());
            Player toucher = pendingTouch;
            pendingTouch = null;
            if (closest == toucher) {
                if (!directionChanged) {
                    st.selfPasses++;
                } else {
                    st.selfWallPasses++;
                    // ¿pasó una pierna? (un rival cerca del segmento lastBall -> ahora)
                    double ax = lastBall[0], ay = lastBall[1];
                    double bx = ball.x, by = ball.y;
                    boolean legHit = false;
                    for (int j = 0; j < snapshotPlayers.size(); j++) {
                        Player q = snapshotPlayers.get(j);
                        if (q.team == toucher.team) continue;
                        double[] pos = snapshotPositions.get(j);
                        if (isNearSegment(pos[0], pos[1], ax, ay, bx, by, 60)) { legHit = true; break; }
                    }
                    if (legHit) st.bypassedDribbles++;
                }
            } else {
                // ¿pase o intercepción, y para dónde iba el segundo que recibió?
                st.passes++;
                // -1 when the receiver had no body or team at the touch; its distance and heading
                // stats are then skipped.
                int ri = snapshotPlayers.indexOf(closest);
                double[] rsnap = (ri >= 0) ? snapshotPositions.get(ri) : null;
                if (closest.team == toucher.team) {
                    st.goodPasses++;
                    carryCount++;
                    if (directionChanged) st.wallPasses++;
                    if (rsnap != null) {
                        // dist is how far the receiver's touch-time spot is from where it got the
                        // ball; cos compares that displacement with its velocity at the touch.
                        // Velocity (1,0) and displacement (30,30) give 0.707, counted as heading
                        // there (cos above 0.5, within 60 degrees).
                        double dx = ball.x - rsnap[0], dy = ball.y - rsnap[1];
                        double dist = Math.hypot(dx, dy);
                        double sp = Math.hypot(rsnap[2], rsnap[3]);
                        st.receiverDistanceSum += dist;
                        st.receiverCount++;
                        // Direction is skipped for receivers that were barely moving or already
                        // within 20.
                        if (sp > 0.3 && dist > 20) {
                            double cos = (dx * rsnap[2] + dy * rsnap[3]) / (dist * sp);
                            st.receiverCosSum += cos;
                            if (cos > 0.5) st.receiverHeadingCount++;
                        }
                    }
                } else {
                    // Same measurement as for receivers, but for the opponent who cut the pass.
                    st.interceptedPasses++;
                    if (rsnap != null) {
                        double dx = ball.x - rsnap[0], dy = ball.y - rsnap[1];
                        double dist = Math.hypot(dx, dy);
                        double sp = Math.hypot(rsnap[2], rsnap[3]);
                        st.interceptDistanceSum += dist;
                        st.interceptCount++;
                        if (sp > 0.3 && dist > 20) {
                            double cos = (dx * rsnap[2] + dy * rsnap[3]) / (dist * sp);
                            st.interceptCosSum += cos;
                            if (cos > 0.5) st.interceptHeadingCount++;
                        }
                    }
                }
            }
        }
    }

    /** ¿el punto (px,py) está a menos de reach del tramo central del segmento (ax,ay)-(bx,by)? */
    static boolean isNearSegment(double px, double py, double ax, double ay,
                                 double bx, double by, double reach) {
        // Projects the point onto the segment: t in 0..1 runs from a to b, and the squared
        // perpendicular distance is compared with reach. A(0,0), B(100,0), P(50,40): t 0.5,
        // distance 40, true for reach 60.
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // Segments shorter than 1 are ignored.
        if (len2 < 1) return false;
        double t = ((px - ax) * dx + (py - ay) * dy) / len2;
        // Points that project near either end are rejected, so the ball's own start and end are
        // not counted.
        if (t < 0.05 || t > 0.95) return false;
        double cx = (px - ax) - t * dx, cy = (py - ay) - t * dy;
        return cx * cx + cy * cy < reach * reach;
    }

    // ------------------------------------------------------------------
    // MÉTRICAS DE LÍNEA (frecuentes)
    // ------------------------------------------------------------------
    static int recordLineStats() {
        // Returns the smaller team size, or 0 with nothing recorded when a team is empty.
        List<Player> red = playersOf(Team.ROJO);
        List<Player> blue = playersOf(Team.AZUL);
        int t = Math.min(red.size(), blue.size());
        if (t < 1) return 0;
        int bigt = Math.max(red.size(), blue.size());
        TeamStats st = statsFor(t);
        Body ball = state.match.getBall();
        double half = fieldHalfLength();

        for (int side = 0; side < 2; side++) {
            List<Player> mine = side == 0 ? red : blue;
            List<Player> rival = side == 0 ? blue : red;
            // Flips x so each side attacks toward positive relative x; -half is its own goal line.
            double toward = sideSign(side == 0 ? Team.ROJO : Team.AZUL);
            double ballRel = toward * ball.x;
            // Incremented once per side, so twice per call.
            st.samplesTotal++;

            // arquero: el más cercano a su arco
            Player keeper = null;
            double keeperDist = 1e18;
            // Keeper: the player closest to the point (-half, 0) of its own goal.
            for (Player p : mine) {
                double rel = toward * p.body.x;
                double d = Math.hypot(rel + half, p.body.y);
                if (d < keeperDist) { keeperDist = d; keeper = p; }
            }
            // Within 18% of the half length; with 400, that is 72.
            if (keeperDist < half * 0.18) st.keeperFrames++;

            // último defensor: ¿es el mismo que en la muestra anterior?
            Player lastDef = side == 0 ? lastRedDefender : lastBlueDefender;
            if (lastDef != null) {
                st.deepestTotal++;
                if (lastDef == keeper) st.deepestSameFrames++;
            }
            if (side == 0) lastRedDefender = keeper; else lastBlueDefender = keeper;
            if (keeper != null) {
                // Normalized depth: 0 at its own goal line, 1 at midfield. For example, relative x
                // -300 with half 400 gives 0.25.
                st.deepestDefenderDistSum += (toward * keeper.body.x + half) / half;
                st.deepestDefenderCount++;
            }

            // jugadores cerca de la pelota
            int nearBall = 0;
            for (Player p : mine) {
                if (Math.hypot(p.body.x - ball.x, p.body.y - ball.y) < 110) nearBall++;
            }
            st.nearbyPlayersSum += nearBall;
            if (nearBall > 2) st.crowdedFrames++;

            // detrás de la pelota / roles según posesión / forma del equipo
            int behind = 0;
            double minX = 1e18, maxX = -1e18, minY = 1e18, maxY = -1e18, rearDefenderRel = 1e18;
            for (Player p : mine) {
                double rel = toward * p.body.x;
                // Counts teammates closer to their own goal than the ball.
                if (rel < ballRel) behind++;
                rearDefenderRel = Math.min(rearDefenderRel, rel);
                minX = Math.min(minX, rel);
                maxX = Math.max(maxX, rel);
                minY = Math.min(minY, p.body.y);
                maxY = Math.max(maxY, p.body.y);
            }
            // Possession is the side that last controlled the ball in updateTracking; at -1,
            // before anyone has, neither branch runs.
            int bs = lastSide;
            if (bs == side) {
                st.behindBallWithBall += behind;
                st.withBallFrames++;
                st.widthWithBall += maxY - minY;
                st.lengthWithBall += maxX - minX;
            } else if (bs >= 0) {
                st.behindBallWithoutBall += behind;
                st.withoutBallFrames++;
                st.widthWithoutBall += maxY - minY;
                st.lengthWithoutBall += maxX - minX;
                // rearDefenderRel equals minX, normalized as for the keeper.
                st.defenderDistWithoutBallSum += (rearDefenderRel + half) / half;
                st.defenderDistCount++;
                // marca: solo cuando la pelota está en su campo
                if (ballRel < 0) {
                    // The rival nearest the ball is taken as the carrier and is not counted as
                    // someone to mark.
                    Player carrier = null;
                    double cd = 1e18;
                    for (Player ri : rival) {
                        double d = (ri.body.x - ball.x) * (ri.body.x - ball.x) + (ri.body.y - ball.y) * (ri.body.y - ball.y);
                        if (d < cd) { cd = d; carrier = ri; }
                    }
                    for (Player ri : rival) {
                        if (ri == carrier) continue;
                        double rrel = toward * ri.body.x;
                        if (rrel > 0) continue;          // está en su mitad
                        st.markingOpportunities++;
                        boolean marked = false;
                        for (Player me : mine) {
                            double mrel = toward * me.body.x;
                            // A marker must be no more than 10 past the rival toward the rival's
                            // goal and within 110 of it.
                            if (mrel >= rrel + 10) continue;                 // tiene el cuerpo delante (lado rival)
                            if (Math.hypot(me.body.x - ri.body.x, me.body.y - ri.body.y) < 110) { marked = true; break; }
                        }
                        if (marked) st.markedCount++;
                    }
                }
            }
        }
        return t;
    }

    // ------------------------------------------------------------------
    // REPORTE
    // ------------------------------------------------------------------
    static String percentOf(double numerator, double denominator) {
        // An empty denominator prints "-". Locale.ROOT keeps a dot decimal. 3 of 8 gives 37.5,
        // printed "38 %".
        if (denominator == 0) return "-";
        return String.format(Locale.ROOT, "%.0f %%", numerator * 100.0 / denominator);
    }

    static String ratioOf(double numerator, double denominator) {
        // Two decimals; 5 over 3 prints "1.67".
        if (denominator == 0) return "-";
        return String.format(Locale.ROOT, "%.2f", numerator / denominator);
    }

    static void printStats(int teamSize, TeamStats st) {
        // Skips buckets with no credited match and fewer than 100 side samples (under 50 sampling
        // calls).
        if (st.matches == 0 && st.samplesTotal < 100) return;
        System.out.println();
        System.out.println("=== " + teamSize + " POR EQUIPO · " + st.matches + " partidos · "
                + String.format(Locale.ROOT, "%.0f", st.minutesPlayed / 60.0) + " min jugados ===");

        // --- arquero ---
        System.out.println("  alguien de arquero (a menos del 18% del largo de su arco): "
                + percentOf(st.keeperFrames, st.samplesTotal)
                + " del tiempo; el que está más atrás es el mismo de hace 0,1 s: " + percentOf(st.deepestSameFrames, st.deepestTotal)
                + "; el más atrás está en promedio a " + ratioOf(st.deepestDefenderDistSum, st.deepestDefenderCount)
                + " L de su arco");
        // --- forma / roles ---
        System.out.println("  detrás de la pelota: con la pelota " + ratioOf(st.behindBallWithBall, st.withBallFrames)
                + " · sin la pelota " + ratioOf(st.behindBallWithoutBall, st.withoutBallFrames)
                + " (de " + teamSize + ")");
        // Averaged per side sample, not per frame.
        System.out.println("  a menos de 110 de la pelota: " + ratioOf(st.nearbyPlayersSum, st.samplesTotal)
                + " en promedio; más de 2 del mismo equipo: " + percentOf(st.crowdedFrames, st.samplesTotal));
        System.out.println("  el equipo ocupa (largo x ancho): con la pelota "
                + ratioOf(st.lengthWithBall, st.withBallFrames) + " x " + ratioOf(st.widthWithBall, st.withBallFrames)
                + " · sin " + ratioOf(st.lengthWithoutBall, st.withoutBallFrames) + " x "
                + ratioOf(st.widthWithoutBall, st.withoutBallFrames)
                + "; sin la pelota el último está a " + ratioOf(st.defenderDistWithoutBallSum, st.defenderDistCount)
                + " L de su arco");
        // --- marca ---
        System.out.println("  marca: rivales sin la pelota en mi campo con alguien encima (goal-side, <110): "
                + percentOf(st.markedCount, st.markingOpportunities));
        // --- pases ---
        System.out.println("  patadas " + st.kicks + " · pases " + st.passes
                + " (buenos " + percentOf(st.goodPasses, st.passes)
                + ", cortados " + percentOf(st.interceptedPasses, st.passes) + ", por la pared "
                + percentOf(st.wallPasses, st.goodPasses) + " de los buenos) · pases por posesión "
                + ratioOf(st.passesPerPossessionSum, st.possessionCount));
        System.out.println("  autopases " + st.selfPasses + " · autopases contra la pared " + st.selfWallPasses
                + " (olés con un rival en el medio: " + st.bypassedDribbles + ")");
        // --- tiros / recepción ---
        System.out.println("  tiros " + st.shots + " (a la boca " + percentOf(st.shotsOnTarget, st.shots)
                + ", gol " + percentOf(st.goals, st.shots) + ")");
        System.out.println("  el que recibe: estaba a " + ratioOf(st.receiverDistanceSum, st.receiverCount)
                + " de donde la recibió; ya iba para ahí al patear: " + percentOf(st.receiverHeadingCount, st.receiverCount)
                + " (cos medio " + ratioOf(st.receiverCosSum, st.receiverCount) + ")");
        System.out.println("  el que corta: estaba a " + ratioOf(st.interceptDistanceSum, st.interceptCount)
                + "; ya iba para ahí: " + percentOf(st.interceptHeadingCount, st.interceptCount)
                + " (cos medio " + ratioOf(st.interceptCosSum, st.interceptCount) + ")");
    }

    /**
     * Sums kept as doubles where the report averages them, counters as longs. Each printed average
     * divides a sum by its own count, so the denominators differ between lines.
     */
    static final class TeamStats {
        long samplesTotal;
        long keeperFrames, deepestSameFrames, deepestTotal;
        double behindBallWithBall, behindBallWithoutBall;
        long withBallFrames, withoutBallFrames;
        double nearbyPlayersSum; long crowdedFrames;
        long markingOpportunities, markedCount;
        long kicks, passes, goodPasses, interceptedPasses, wallPasses;
        long selfPasses, selfWallPasses, bypassedDribbles;
        long shots, shotsOnTarget, goals;
        double receiverDistanceSum, receiverCosSum; long receiverCount, receiverHeadingCount;
        double interceptDistanceSum, interceptCosSum; long interceptCount, interceptHeadingCount;
        double deepestDefenderDistSum; long deepestDefenderCount;
        double widthWithBall, lengthWithBall, widthWithoutBall, lengthWithoutBall, defenderDistWithoutBallSum;
        long defenderDistCount;
        double passesPerPossessionSum; long possessionCount;
        long matches;
        double minutesPlayed;
    }
}
