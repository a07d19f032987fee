/*
 * Runs one match: it holds the players, copies the court's discs into a PhysicsWorld and steps a
 * four-state machine of kickoff, play, goal pause and finished. setup or read installs a court
 * first. After that, advance applies player input and kicks, records the pre-step positions of
 * scoring bodies, steps the world, then checks each scoring body's path against the court's goal
 * lines. The listener hears kicks, goals, time-up and the final result. write and read save and
 * restore the physics bodies and the match counters in the same field order.
 */
package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.List;

/**
 * Estado de un partido: jugadores, mundo de física y la máquina de saque,
 * juego, gol y final.
 */
final class Match {

    /** Estados de la máquina: 0 saque, 1 tiempo real, 2 gol, 3 se acabó. */
    static final int STATE_KICKOFF = 0;
    static final int STATE_PLAYING = 1;
    static final int STATE_GOAL = 2;
    static final int STATE_FINISHED = 3;

    /** Pausa después de un gol: al terminar vuelve al saque o cierra el partido. */
    private static final int GOAL_PAUSE_TICKS = 150;
    /** Pausa de fin de partido. */
    private static final int END_PAUSE_TICKS = 300;

    /**
     * Un encargado de sala usa esto para publicar el estado.
     */
    interface Listener {
        /**
         * Every callback has an empty default, so a listener overrides only the events it needs.
         */
        default void onGoal(Team anotador) {}
        default void onTimeUp() {}
        default void onMatchEnd(Team ganador) {}
        default void onKick(Player pateador) {}
    }

    // ── Configuración ─────────────────────────────────────────────────

    int kickCooldown = 2;
    /**
     * Subtracted from stamina on each landed kick. At 0, kicks never cost stamina.
     */
    int fatigueCost = 0;
    int staminaRecovery = 1;

    // ── Estado del partido ─────────────────────────────────────────────

    Stadium court;
    final PhysicsWorld world = new PhysicsWorld();
    List<Player> players = new ArrayList<>();

    /**
     * timer counts down the goal and end pauses. While countdown is positive, advance freezes the
     * match.
     */
    int redScore, blueScore, state, timer, countdown;
    /** Tiempo real acumulado del partido, en segundos. */
    double elapsedTime;

    /** Límite de tiempo en minutos y de goles; 0 lo desactiva. */
    int timeLimit = 3, goalLimit = 3;

    /**
     * Set to the team whose goal was crossed; its kickoffBit is added to player categories during
     * the next kickoff.
     */
    Team lastConcedingTeam = Team.ROJO;

    Team winner;
    Player lastKicker;
    long tickCount;

    Listener listener;

    /** Posiciones previas de los discos marcados, para detectar goles. */
    private final int[] flaggedIndexes = new int[256];
    /**
     * Parallel to flaggedIndexes. Capacity is 256, and scoring bodies beyond that are not checked
     * for goals.
     */
    private final double[] flaggedX = new double[256];
    private final double[] flaggedY = new double[256];

    /**
     * The world gets the court's own geometry lists by reference, not copies.
     */
    private void loadCourt(Stadium court) {
        this.court = court;
        world.vertexes = court.vertexes;
        world.planes = court.planes;
        world.segments = court.segments;
        world.joints = court.joints;
    }

    /** Reconstruye un match desde su instantánea. */
    static Match read(ByteReader z, Stadium court) {
        Match t = new Match();
        t.loadCourt(court);

        // The body count is one byte read unsigned, matching write, so 0 to 255 bodies round-trip.
        // Bodies come back in their saved order, so index 0 is still the ball.
        int u = z.readUnsignedByte();
        for (int i = 0; i < u; i++)
            t.world.bodies.add(Body.load(z));

        t.timer = z.readInt();
        t.state = z.readInt();
        t.redScore = z.readInt();
        t.blueScore = z.readInt();
        t.elapsedTime = z.readDouble();
        t.countdown = z.readInt();
        t.lastConcedingTeam = Team.fromId(z.readByte());
        // The winner is not serialized but derived again as in finish; a tie gives AZUL.
        if (t.state == STATE_FINISHED) {
            t.winner = t.redScore > t.blueScore ? Team.ROJO : Team.AZUL;
        }
        return t;
    }

    private void finish() {
        timer = END_PAUSE_TICKS;
        state = STATE_FINISHED;
        winner = redScore > blueScore ? Team.ROJO : Team.AZUL;
        if (listener != null) listener.onMatchEnd(winner);
    }

    /**
     * Devuelve el equipo del arco cuya línea cruza el segmento dado, o
     * ESPECTADOR si no cruza ninguno.
     */
    private Team findGoalTeam(double x1, double y1, double x2, double y2) {
        // Two sign tests per goal decide the crossing. First, the goal's two endpoints must lie on
        // opposite sides of the motion segment. Second, the motion's two endpoints must lie on
        // opposite sides of the goal line. Only when both hold do the two segments intersect.
        for (int i = 0; i < court.goals.size(); i++) {
            Goal g = court.goals.get(i);
            double dx = x2 - x1, dy = y2 - y1;
            boolean sideStart = 0 < -(g.boundsTop - y1) * dx + (g.boundsLeft - x1) * dy;
            boolean sideEnd = 0 < -(g.boundsBottom - y1) * dx + (g.boundsRight - x1) * dy;
            if (sideStart == sideEnd) continue;
            double wx = g.boundsRight - g.boundsLeft, wy = g.boundsBottom - g.boundsTop;
            boolean crossStart = 0 < -(y1 - g.boundsTop) * wx + (x1 - g.boundsLeft) * wy;
            boolean crossEnd = 0 < -(y2 - g.boundsTop) * wx + (x2 - g.boundsLeft) * wy;
            if (crossStart == crossEnd) continue;
            return g.team;
        }
        return Team.ESPECTADOR;
    }

    void write(BinaryWriter out) {
        // The field order here must match read exactly.
        out.writeByte(world.bodies.size());
        for (Body b : world.bodies)
            b.save(out);
        out.writeInt(timer).writeInt(state).writeInt(redScore)
                .writeInt(blueScore).writeDouble(elapsedTime)
                .writeInt(countdown).writeByte(lastConcedingTeam.id);
    }

    // ── Patada inicial ─────────────────────────────────────────────────

    /**
     * Instala una cancha y prepara una nueva ronda.
     */
    void setup(Stadium court) {
        // Clearing the bodies also drops player bodies, so each player's body is nulled and
        // rebuilt by resetPositions through createBody. The court's discs are copied first, which
        // puts the ball at index 0.
        loadCourt(court);
        world.bodies.clear();
        for (Body disc : court.discs)
            world.bodies.add(disc.copy());
        for (Player p : players) {
            p.body = null;
            p.order = 0;
        }
        redScore = blueScore = 0;
        timer = countdown = state = 0;
        elapsedTime = 0;
        winner = null;
        lastConcedingTeam = Team.ROJO;
        resetPositions();
    }

    Body getBall() {
        // Assumes the court's first disc is the ball, as setup and read keep it at index 0.
        return world.bodies.get(0);
    }

    void addPlayer(Player p) {
        players.add(p);
        // Before a court is installed, the body is deferred until setup builds it.
        if (court == null) return;
        createBody(p);
    }

    void createBody(Player p) {
        // Spectators have no body. Switching to spectator removes any existing one from the world.
        if (p.team == Team.ESPECTADOR) {
            if (p.body != null)
                world.bodies.remove(p.body);
            p.body = null;
            return;
        }
        p.input = 0; // no hereda keys agarradas

        // An existing body is reused in place, so its world index stays the same; only a new body
        // is appended.
        Body slot = p.body;
        if (slot == null) {
            slot = new Body();
            p.body = slot;
            world.bodies.add(slot);
        }
        PlayerPhysics stats = court.playerPhysics;
        slot.color = 0;
        slot.radius = stats.radius;
        slot.mass = stats.invMass;
        slot.bounce = stats.damping;
        slot.friction = stats.bCoef;
        // The same category that players are reset to once play starts.
        slot.categoryBits = CollisionMasks.SOLIDS;
        // The mask combines the team's own bit with the court's player collision group.
        slot.maskBits = p.team.bit | stats.cGroup;
        // Sin puntos de salida del equipo, nace en su costado.
        List<double[]> zone = p.team == Team.ROJO ? court.redSpawnPoints : court.blueSpawnPoints;
        // Without spawn points the player starts at the team's side times the court width, on the
        // centre line. Otherwise the player takes the last listed point; resetPositions then
        // places players one by one.
        if (zone.isEmpty()) {
            slot.x = p.team.side * court.width;
            slot.y = 0;
        } else {
            double[] punto = zone.get(zone.size() - 1);
            slot.x = punto[0];
            slot.y = punto[1];
        }
        slot.vx = slot.vy = 0;
        slot.accelX = stats.gravityX;
        slot.accelY = stats.gravityY;
    }

    void removePlayer(Player p) {
        players.remove(p);
        if (p.body != null) {
            world.bodies.remove(p.body);
            p.body = null;
        }
    }

    void resetPositions() {
        state = STATE_KICKOFF;
        // Unless the court asks for a full reset, only disc 0, the ball, is put back.
        int discCount = court.kickOffReset ? court.discs.size() : 1;
        for (int i = 0; i < discCount; i++)
            court.discs.get(i).copyTo(world.bodies.get(i));

        // Indexed by team id; each slot counts players already placed for that team and becomes
        // their order.
        int[] rank = new int[3]; // jugadores ya ubicados por equipo
        for (Player p : players) {
            createBody(p);
            Team team = p.team;
            if (team == Team.ESPECTADOR)
                continue;
            int puesto = rank[team.id];

            List<double[]> ronda = team == Team.ROJO ? court.redSpawnPoints : court.blueSpawnPoints;
            double px, py;
            if (ronda.isEmpty()) {
                // alterna arriba y abajo del centro, cada vez más lejos
                int tick = (puesto + 1) >> 1;
                if ((puesto & 1) == 0)
                    tick = -tick;
                px = court.spawnDistance * team.side;
                py = tick * 55;
            } else {
                // Extra players share the last spawn point.
                if (puesto >= ronda.size())
                    puesto = ronda.size() - 1;
                px = ronda.get(puesto)[0];
                py = ronda.get(puesto)[1];
            }
            p.body.x = px;
            p.body.y = py;
            p.order = ++rank[team.id];
        }
    }

    // ── Tick ────────────────────────────────────────────────────────

    void tick() {
        advance(1);
    }

    void advance(double steps) {
        // While the countdown is positive nothing else runs. Values below 120 drop by one per
        // call, and 120 or more hold unchanged.
        if (countdown > 0) {
            if (120 > countdown)
                countdown--;
            return;
        }
        tickCount++;

        for (int i = 0; i < players.size(); i++) {
            Player p = players.get(i);
            if (p.body == null)
                continue;
            // Bit 16 of the input mask is the kick key, and releasing it cancels kicking.
            if ((p.input & 16) == 0)
                p.kicking = false;
            PlayerPhysics rules = court.playerPhysics;
            if (p.cooldown > 0)
                p.cooldown--;
            // Stamina climbs by one per tick up to staminaRecovery. With the default cost of 0 it
            // never drops, so it never blocks a kick.
            if (p.stamina < staminaRecovery)
                p.stamina++;

            // Patada: empuja los discos pateables que estén a menos de 4 unidades.
            if (p.kicking && p.cooldown <= 0 && p.stamina >= 0) {
                boolean golpeo = false;
                for (int b = 0; b < world.bodies.size(); b++) {
                    Body o = world.bodies.get(b);
                    // Only bodies with the KICK mask bit can be kicked.
                    if ((o.maskBits & CollisionMasks.KICK) == 0)
                        continue;
                    if (o == p.body)
                        continue;
                    double dx = o.x - p.body.x;
                    double dy = o.y - p.body.y;
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    // The gap between the two edges, not between the centres, must be under 4
                    // units.
                    if (dist - o.radius - p.body.radius < 4) {
                        double nx = dx / dist, ny = dy / dist;
                        // The disc is pushed along the unit vector from player to disc. The player
                        // gets the opposite push scaled by kickback.
                        o.vx += nx * rules.kickStrength * o.mass;
                        o.vy += ny * rules.kickStrength * o.mass;
                        p.body.vx += nx * -rules.kickback * p.body.mass;
                        p.body.vy += ny * -rules.kickback * p.body.mass;
                        golpeo = true;
                    }
                }
                // A kick that lands sets cooldown to kickCooldown and clears kicking. With the
                // default 2, the cooldown falls to 1 on the next tick and to 0 on the one after,
                // when kicking is allowed again.
                if (golpeo) {
                    if (listener != null)
                        listener.onKick(p);
                    lastKicker = p;
                    p.kicking = false;
                    p.cooldown = kickCooldown;
                    p.stamina -= fatigueCost;
                }
            }

            // Bits 1, 2, 4 and 8 mean up, down, left and right. Opposite keys cancel out.
            int mask = p.input;
            double dx = 0, dy = 0;
            if ((mask & 1) != 0)
                dy -= 1;
            if ((mask & 2) != 0)
                dy += 1;
            if ((mask & 4) != 0)
                dx -= 1;
            if ((mask & 8) != 0)
                dx += 1;
            // Diagonals are normalized so they accelerate no faster than straight moves: (1, 1)
            // becomes about (0.707, 0.707).
            if (0 != dx && 0 != dy) {
                double norma = Math.sqrt(dx * dx + dy * dy);
                dx /= norma;
                dy /= norma;
            }
            double impulso = p.kicking ? rules.kickingAcceleration : rules.acceleration;
            p.body.vx += dx * impulso;
            p.body.vy += dy * impulso;
            // Damping, stored in bounce, also switches while kicking.
            p.body.bounce = p.kicking ? rules.kickingDamping : rules.damping;
        }

        // Positions of SCORE bodies are saved before the step, so each body's path this tick can be
        // tested against the goal lines. The saved indexes assume the step adds or removes no
        // bodies.
        int flaggedCount = 0;
        for (int b = 0; b < world.bodies.size() && flaggedCount < flaggedIndexes.length; b++) {
            Body body = world.bodies.get(b);
            if ((body.maskBits & CollisionMasks.SCORE) == 0)
                continue;
            flaggedIndexes[flaggedCount] = b;
            flaggedX[flaggedCount] = body.x;
            flaggedY[flaggedCount] = body.y;
            flaggedCount++;
        }

        // ── Física del mundo ────────────────────────────────────────
        world.step(steps);

        // ── Máquina de partido ──────────────────────────────────────
        switch (state) {

            // During kickoff, players' collision category also carries the bit of lastConcedingTeam.
            // Any ball movement starts play and the clock.
            case STATE_KICKOFF -> {
                // Every kickoff tick re-applies the conceding team's kickoff bit, and play removes
                // it again below.
                for (Player p : players) {
                    if (p.body != null)
                        p.body.categoryBits = lastConcedingTeam.kickoffBit | CollisionMasks.SOLIDS;
                }
                Body bola = getBall();
                // Any nonzero ball speed after the step starts play and the clock.
                if (0 < bola.vx * bola.vx + bola.vy * bola.vy)
                    state = STATE_PLAYING;// arranca el tiempo
            }

            case STATE_PLAYING -> {
                // One sixtieth of a second is added per call whatever steps is, so a 3-minute
                // limit is reached after 10800 playing calls.
                elapsedTime += 1 / 60d;
                for (Player p : players) {
                    if (p.body != null)
                        p.body.categoryBits = CollisionMasks.SOLIDS;
                }
                Team crossedGoal = Team.ESPECTADOR;
                for (int b = 0; b < flaggedCount; b++) {
                    Body body = world.bodies.get(flaggedIndexes[b]);
                    // Passes the new position first and the saved one second. The first scoring
                    // body found crossing a goal decides the goal.
                    crossedGoal = findGoalTeam(body.x, body.y, flaggedX[b], flaggedY[b]);
                    if (crossedGoal != Team.ESPECTADOR)
                        break;
                }
                if (crossedGoal != Team.ESPECTADOR) {
                    state = STATE_GOAL;
                    timer = GOAL_PAUSE_TICKS;
                    lastConcedingTeam = crossedGoal;
                    if (crossedGoal == Team.ROJO)
                        blueScore++;
                    else
                        redScore++;
                    // Crossing ROJO's goal scores for the other side. The time-up check below only
                    // runs when no goal happened this tick, and it needs unequal scores, so a tie
                    // keeps play going.
                    if (listener != null)
                        listener.onGoal(crossedGoal.opponent());
                } else if (timeLimit > 0 && elapsedTime >= timeLimit * 60 && redScore != blueScore) {
                    if (listener != null)
                        listener.onTimeUp();
                    finish();
                }
            }

            case STATE_GOAL -> {
                // With the 150-tick pause, the decision below is made on the 150th call after the
                // goal.
                timer--;
                if (0 < timer)
                    return;
                // After the pause, the goal limit or an expired clock with unequal scores ends the
                // match; otherwise the next kickoff is set up.
                boolean alLimite = goalLimit > 0 && (redScore >= goalLimit || blueScore >= goalLimit);
                boolean agotado = timeLimit > 0 && elapsedTime >= timeLimit * 60
                        && redScore != blueScore;
                if (alLimite || agotado) {
                    finish();
                } else {
                    resetPositions();
                }
            }

            case STATE_FINISHED -> {
                // Counts down the 300-tick end pause that isFinished waits for.
                timer--;
            }
        }
    }

    boolean isFinished() {
        // True only once the end pause has run out, not as soon as the state changes.
        return state == STATE_FINISHED && timer <= 0;
    }
}
