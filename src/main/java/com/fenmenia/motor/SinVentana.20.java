/*
 * Runs the engine without a window. runHost opens a room as host from command-line options and
 * environment variables, then polls it about every 16 ms for a fixed number of seconds. During
 * that time it drives a scripted countdown, team fill, match start and kick, plus optional bot
 * input, and exits 0 only if the room stayed open with no desync. inspectSaved reads a saved
 * GameFrame, writes it back, compares bytes and checksums, then walks the pending actions stored
 * after it. ShotDrill steps and records a four-player local room, and botInput turns the current
 * view into a chase-the-ball input bitmask.
 */
package com.fenmenia.motor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class SinVentana {

    /** Crea una sala como host sin ventana, la tiene abierta unos segundos y reporta lo que pasó. */
    private static void runHost(String[] args) throws Exception {
        // Defaults before parsing are a host named "Host", an unlisted room and 30 seconds. A
        // value of -1 in startAt or kickAt means no start or kick is scheduled.
        HostRoom host = new HostRoom();
        host.nick = "Host";
        host.roomName = "Sala del motor";
        host.listed = false;
        int seconds = 30;
        int startAt = -1;
        int kickAt = -1;
        boolean play = false;
        boolean red = false;
        boolean redSent = false;
        boolean lan = false;
        String greeting = null;
        String kickName = null;
        String startFlag = null;
        String stadiumFile = null;
        // Parsing starts at index 1, so args[0] is never read here. Options that take a value
        // consume the next argument by setting i = next. When such an option comes last its value
        // is the empty string, which --clave and --token turn into null and Integer.parseInt
        // rejects with NumberFormatException.
        for (int i = 1; i < args.length; i++) {
            String option = args[i];
            int next = i + 1;
            String value;
            if (next < args.length) {
                value = args[next];
            } else {
                value = "";
            }
            if ("--nombre".equals(option)) {
                host.roomName = value;
                i = next;
            } else if ("--nick".equals(option)) {
                host.nick = value;
                i = next;
            } else if ("--pais".equals(option)) {
                host.country = value;
                i = next;
            } else if ("--clave".equals(option)) {
                if (value.isEmpty()) {
                    value = null;
                }
                host.password = value;
                i = next;
            } else if ("--cupo".equals(option)) {
                host.maxPlayers = Integer.parseInt(value);
                i = next;
            } else if ("--segundos".equals(option)) {
                seconds = Integer.parseInt(value);
                i = next;
            } else if ("--arrancar".equals(option)) {
                startAt = Integer.parseInt(value);
                i = next;
            } else if ("--arrancar-cuando".equals(option)) {
                startFlag = value;
                i = next;
            } else if ("--decir".equals(option)) {
                greeting = value;
                i = next;
            } else if ("--cancha".equals(option)) {
                stadiumFile = value;
                i = next;
            } else if ("--origen".equals(option)) {
                if ("nada".equals(value)) {
                    value = null;
                }
                host.origin = value;
                i = next;
            } else if ("--token".equals(option)) {
                if (value.isEmpty()) {
                    value = null;
                }
                host.token = value;
                i = next;
            } else if ("--lista".equals(option)) {
                // --lista expects "lat,lon" and also marks the room as listed. For example
                // "-34.6,-58.4" gives latitude -34.6 and longitude -58.4. A value without a comma
                // throws ArrayIndexOutOfBoundsException at coords[1].
                String[] coords = value.split(",");
                host.listed = true;
                host.latitude = Double.parseDouble(coords[0]);
                host.longitude = Double.parseDouble(coords[1]);
                i = next;
            } else if ("--echar".equals(option)) {
                // --echar NICK SEGUNDO
                kickAt = Integer.parseInt(args[i += 2]);
                kickName = value;
            } else if ("--jugar".equals(option)) {
                play = true;
            } else if ("--rojo".equals(option)) {
                red = true;
            } else if ("--lan".equals(option)) {
                lan = true;
            }
        }
        // Non-empty MOTOR_NICK and MOTOR_SALA override both the defaults and --nick or --nombre,
        // because they are applied after parsing.
        String envNick;
        if ((envNick = System.getenv("MOTOR_NICK")) != null && !envNick.isEmpty()) {
            host.nick = envNick;
        }
        String envRoom;
        if ((envRoom = System.getenv("MOTOR_SALA")) != null && !envRoom.isEmpty()) {
            host.roomName = envRoom;
        }
        // With --lan, LanPostman.start runs before the room is opened. Here the route is used only
        // to print its local and public addresses.
        if (lan) {
            LanPostman.Route route = LanPostman.start(host);
            System.out.println("CARTERO LAN: " + route.server.addressFor("127.0.0.1") + " \u00b7 por la red se entra por " + route.publicAddress());
        }
        host.log = System.out::println;
        System.out.println("creando la sala \u00ab" + host.roomName + "\u00bb como \u00ab" + host.nick + "\u00bb \u00b7 permiso en "
                + Permission.location());
        // After open(), the wait is bounded at 40 s. On failure the error is printed, the room is
        // closed and the process exits with status 1 before any stadium or loop work.
        host.open();
        if (!host.awaitOpen(40000L)) {
            System.out.println("NO SE ABRI\u00d3: " + host.error);
            host.close();
            System.exit(1);
        }
        // The stadium file is decoded as UTF-8 JSON and applied only once the room is confirmed
        // open.
        if (stadiumFile != null) {
            host.setStadium(Stadium.fromJson(new String(Files.readAllBytes(Paths.get(stadiumFile)), StandardCharsets.UTF_8)));
        }
        System.out.println("SALA ABIERTA: " + host.roomLink());
        // end is an absolute nanoTime deadline. seconds * 1000000000L is computed as a long, so
        // large --segundos values don't overflow int. nextReport fires once a second, and begin is
        // the origin of elapsed, the script's clock in seconds.
        long end = System.nanoTime() + seconds * 1000000000L;
        long nextReport = System.nanoTime() + 1000000000L;
        long begin = System.nanoTime();
        int reported = 0;
        int countdownSent = 0;
        // The cursor is held in a one-element array starting at -1, and the same array is passed
        // to every drainMessages call.
        long[] messageCursor = new long[1];
        messageCursor[0] = -1L;
        boolean started = false;
        boolean greeted = false;
        boolean kicked = false;
        boolean desynced = false;
        boolean teamsFilled = false;
        // The loop ends at the deadline or as soon as the status leaves ADENTRO. Each scheduled
        // event fires on the first pass at or after its time, and its flag (greeted, redSent,
        // teamsFilled, started, kicked) keeps it to one firing.
        while (System.nanoTime() < end && host.status == RoomLink.Status.ADENTRO) {
            Thread.sleep(16L);
            double elapsed = (System.nanoTime() - begin) / 1E09;
            // Cuando aparece el archivo de aviso, el partido arranca en 4 s.
            if (startFlag != null && startAt < 0 && Files.exists(Paths.get(startFlag))) {
                // elapsed is truncated, so a flag first seen at 7.9 s gives startAt 11. The
                // startAt < 0 guard means an --arrancar value wins over the flag file.
                startAt = (int) elapsed + 4;
            }
            if (play) {
                // With --jugar, a freshly computed bot input is sent on every pass.
                host.sendInput(botInput(host));
            }
            // The greeting is sent once, on the first pass that sees at least one guest.
            if (greeting != null && !greeted && host.guestCount() > 0) {
                greeted = true;
                host.say(greeting);
            }
            // With --rojo, the host moves itself to red 3.6 s before the start. That is earlier
            // than the countdown (3 s) and the team fill (0.6 s), so it is already counted as red
            // when spectators are split.
            if (red && !redSent && startAt >= 0 && elapsed >= startAt - 3.6) {
                redSent = true;
                host.moveToTeam(host.myId, Team.ROJO);
            }
            // Cuenta regresiva: hasta 7 avisos, uno cada 0,4 s desde 3 s antes del arranque.
            double countdownFrom;
            // The due count is (elapsed - countdownFrom) / 0.4, truncated. With startAt 10,
            // countdownFrom is 7: at 7.2 s nothing is due, and at 7.4 s one signal is due. Only
            // one signal goes out per pass, so a late loop catches up gradually. The seventh
            // signal is due at 9.8 s, just before the start.
            if (startAt >= 0 && !started && elapsed >= (countdownFrom = startAt - 3) && countdownSent < (int) ((elapsed - countdownFrom) / 0.4) && countdownSent < 7) {
                countdownSent++;
                host.signalCountdown();
            }
            // Justo antes de arrancar, reparte a los mirones entre rojo y azul.
            if (startAt >= 0 && !teamsFilled && elapsed >= startAt - 0.6) {
                teamsFilled = true;
                RoomLink.View view;
                // teamsFilled is already true at this point, so if no view exists yet the fill is
                // skipped for good.
                if ((view = host.view()) != null) {
                    // Red and blue are counted first. Then each spectator goes to the side with
                    // fewer players, with red winning ties. For example, 1 red, 2 blue and two
                    // spectators: the first goes red (1 <= 2, now 2-2), the second also red (2 <=
                    // 2), ending 3 red and 2 blue.
                    int reds = 0;
                    int blues = 0;
                    for (Player player : view.state.players) {
                        Team team;
                        if ((team = player.team) == Team.ROJO) {
                            reds++;
                            continue;
                        }
                        if (team == Team.AZUL) {
                            blues++;
                        }
                    }
                    for (Player player : view.state.players) {
                        if (player.team == Team.ESPECTADOR) {
                            Team team;
                            if (reds <= blues) {
                                team = Team.ROJO;
                            } else {
                                team = Team.AZUL;
                            }
                            if (team == Team.ROJO) {
                                reds++;
                            } else {
                                blues++;
                            }
                            host.moveToTeam(player.id, team);
                        }
                    }
                }
            }
            // The match starts once. Both the countdown and the fill check !started or their own
            // flag, so they stop acting after this.
            if (startAt >= 0 && !started && elapsed >= startAt) {
                started = true;
                host.startMatch();
            }
            // The kick is attempted once at kickAt. If several players share the nick, the last
            // one in the list is the target. If none matches, only a message is printed.
            if (kickAt >= 0 && !kicked && elapsed >= kickAt) {
                kicked = true;
                RoomLink.View view = host.view();
                Player target = null;
                if (view != null) {
                    for (Player player : view.state.players) {
                        if (player.name.equals(kickName)) {
                            target = player;
                        }
                    }
                }
                String line;
                if (target == null) {
                    line = "  no est\u00e1 \u00ab" + kickName + "\u00bb para echarlo";
                } else {
                    line = "  echo a \u00ab" + target.name + "\u00bb (#" + target.id + ")";
                }
                System.out.println(line);
                if (target != null) {
                    host.kick(target.id, "prueba del motor", false);
                }
            }
            // desynced latches: a single desynced pass makes the run fail at exit even if it later
            // recovers.
            if (host.isDesynced()) {
                desynced = true;
            }
            if (System.nanoTime() >= nextReport) {
                // nextReport advances by exactly one second from its previous value rather than
                // from now. reported counts reports, not true elapsed time.
                nextReport += 1000000000L;
                reported++;
                System.out.println("  " + reported + " s \u00b7 " + host.summary() + " \u00b7 " + host.people());
                for (String message : host.drainMessages(messageCursor)) {
                    System.out.println("      sala dice: " + message);
                }
            }
        }
        // Drains messages that arrived after the last report before the final summary.
        for (String message : host.drainMessages(messageCursor)) {
            System.out.println("      sala dice: " + message);
        }
        boolean stillOpen = host.status == RoomLink.Status.ADENTRO;
        System.out.println("GENTE AL FINAL: " + host.people());
        System.out.println("DESPEGADOS: "
                + (desynced ? "S\u00cd, alguien dej\u00f3 de ver lo mismo que el host" : "ninguno"));
        String verdict;
        if (stillOpen) {
            verdict = "LA SALA ESTUVO ABIERTA " + seconds + " s \u00b7 " + host.summary();
        } else {
            verdict = "LA SALA SE CAY\u00d3: " + host.error;
        }
        System.out.println(verdict);
        host.close();
        // Exit status is 0 only when the room was still open at the end and no desync was ever
        // seen.
        System.exit(stillOpen && !desynced ? 0 : 1);
    }

    /**
     * Entrada de un jugador automático que persigue la pelota: bits de dirección
     * hacia ella (8 derecha, 4 izquierda, 2 abajo, 1 arriba) y patada 10 ticks de cada 20.
     */
    private static int botInput(RoomLink link) {
        RoomLink.View view;
        GameFrame state;
        // Returns 0, meaning no input, when there is no view, no match, or the host has no player
        // or no disc yet.
        if ((view = link.view()) != null && (state = view.state).match != null) {
            Player me;
            if ((me = state.playerById(link.myId)) != null && me.disc != null) {
                Body ball = view.state.match.getBall();
                Body mine = me.disc;
                int input = 0;
                // Each axis has a 4-unit dead zone: with the ball at x 100 and the player at 97,
                // no horizontal bit is set. The two horizontal bits exclude each other, as do the
                // two vertical ones. For example, the ball to the right and at smaller y gives 8 |
                // 1 = 9.
                if (ball.x > mine.x + 4.0) {
                    input = 8;
                } else if (ball.x < mine.x - 4.0) {
                    input = 4;
                }
                if (ball.y > mine.y + 4.0) {
                    input |= 2;
                } else if (ball.y < mine.y - 4.0) {
                    input |= 1;
                }
                // 0x10 is added on ticks 0-9 of every 20. Tick 45 (45 % 20 = 5) sets it, tick 55
                // (15) does not.
                if (view.tick % 20L < 10L) {
                    return input | 0x10;
                }
                return input;
            }
            return 0;
        }
        return 0;
    }

    /** Lee un estado guardado, lo vuelve a escribir y compara bytes, acciones pendientes y sumas. */
    private static void inspectSaved(String path) throws Exception {
        // GameFrame.read consumes a prefix of the file, and consumed records where the state ends.
        // Any bytes after it are read later as pending actions.
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        ByteReader reader = new ByteReader(bytes);
        GameFrame room = GameFrame.read(reader);
        int consumed = reader.position();
        BinaryWriter writer = new BinaryWriter(bytes.length);
        room.write(writer);
        byte[] rewritten;
        // Bytes are compared only when the rewrite has exactly consumed bytes. On a length
        // mismatch, same is false and firstDiff stays -1, so the result shows no byte offset.
        boolean same = (rewritten = writer.toBytes()).length == consumed;
        int firstDiff = -1;
        // Setting same to false ends the loop, so firstDiff is the first differing byte.
        for (int i = 0; same && i < consumed; i++) {
            if (rewritten[i] != bytes[i]) {
                same = false;
                firstDiff = i;
            }
        }
        Stadium stadium = room.stadium;
        String matchText;
        if (room.match == null) {
            matchText = "sin partido";
        } else {
            matchText = "partido en curso";
        }
        System.out.println("sala \u00ab" + room.name + "\u00bb \u00b7 cancha \u00ab" + stadium.name + "\u00bb (" + stadium.vertexes.size() + " esquinas, " + room.stadium.segments.size()
                + " paredes, " + room.stadium.discs.size() + " discos, " + room.stadium.joints.size() + " uniones) \u00b7 " + room.players.size() + " jugadores \u00b7 " + matchText);
        for (Player player : room.players) {
            String adminText;
            if (player.admin) {
                adminText = " \u00b7 admin";
            } else {
                adminText = "";
            }
            System.out.println("   #" + player.id + " " + player.name + " \u00b7 " + String.valueOf(player.team) + adminText + " \u00b7 avatar " + player.avatar() + " \u00b7 " + player.country);
        }
        System.out.println("l\u00edmites: " + room.goalLimit + " goles, " + room.timeLimit + " min \u00b7 patadas " + room.kickRate + "/" + room.kickBurst
                + "/" + room.kickMax + " \u00b7 suma " + Integer.toHexString(room.checksum()));
        String comparison;
        if (same) {
            comparison = "IGUAL";
        } else {
            comparison = "DISTINTA" + (firstDiff >= 0 ? " (desde el byte " + firstDiff + ")" : "");
        }
        System.out.println("le\u00edda en " + consumed + " de " + bytes.length + " bytes \u00b7 vuelta a escribir: " + rewritten.length
                + " bytes \u00b7 " + comparison);
        int pending = 0;
        // Everything after the state is parsed as pending actions. Each has a header of int,
        // short, byte and int that is read and discarded before Action.read parses the action
        // itself.
        while (reader.remaining() > 0) {
            // Encabezado de cada acción pendiente, antes de la acción misma.
            reader.readInt();
            reader.readShort();
            reader.readByte();
            reader.readInt();
            Action action = Action.read(reader);
            pending++;
            System.out.println("   acci\u00f3n pendiente: tipo " + action.type);
        }
        System.out.println(pending + " acciones pendientes atr\u00e1s del estado \u00b7 sobran " + reader.remaining() + " bytes");
        // Exit status is 0 only if both the byte round trip and the copy's checksum match the
        // original.
        GameFrame copy = room.copy();
        String copyText;
        if (copy.checksum() == room.checksum()) {
            copyText = " (igual que la original)";
        } else {
            copyText = " (DISTINTA)";
        }
        System.out.println("la copia suma " + Integer.toHexString(copy.checksum()) + copyText);
        System.exit(same && copy.checksum() == room.checksum() ? 0 : 1);
    }

    /** Sala local de cuatro jugadores que corre sola, grabando cada paso, para probar tiros al arco. */
    private static final class ShotDrill {
        /**
         * The drill owns this room. Every step advances it and hands it to the recorder with the
         * fixed input.
         */
        final GameFrame room = new GameFrame();
        final Recorder recorder;
        final int input;
        /**
         * Largest absolute x among the stadium's goals, or 0 if there are none. shoot places the
         * ball 120 units inside it.
         */
        final double goalX;
        /**
         * Incremented by the listener on every goal. shoot compares it with a saved value to
         * detect its shot scoring.
         */
        int goals;

        ShotDrill(Stadium stadium, Recorder recorder, int input) {
            this.recorder = recorder;
            this.input = input;
            double farthest = 0.0;
            for (Goal goal : stadium.goals) {
                farthest = Math.max(farthest, Math.abs(goal.x));
            }
            goalX = farthest;
            room.stadium = stadium;
            room.goalLimit = 0;
            room.timeLimit = 0;
            String[] names = {"Vos", "Compa", "Rival", "Mir\u00f3n"};
            Team[] teams = {Team.ROJO, Team.ROJO, Team.AZUL, Team.ESPECTADOR};
            // Ids run 1 to 4 in list order (Vos 1, Compa 2, Rival 3, Mirón 4), because i indexes
            // names and teams before being pre-incremented into the id.
            int i = 0;
            while (i < 4) {
                Player player = new Player(names[i], teams[i]);
                player.id = ++i;
                room.players.add(player);
            }
            // The listener counts goals for shoot and forwards goals and kicks to the room, and
            // goalScored also receives the recorder. It is set before begin() so the first ticks
            // are covered.
            room.setListener(new Match.Listener() {
                @Override
                public void onGoal(Team team) {
                    goals++;
                    room.goalScored(team, recorder);
                }

                @Override
                public void onKick(Player player) {
                    room.playerKicked(player);
                }
            });
            room.begin();
        }

        void step() {
            // The room is recorded after it steps, giving one recorded frame per tick.
            room.step();
            recorder.record(room, input);
        }

        void shoot(int playTicks, int focusId, int side) {
            Match match = room.match;
            // Steps until phase is 0, the kickoff wait, for at most 2000 ticks.
            for (int t = 0; t < 2000 && match.phase != 0; t++) {
                step();
            }
            int played = 0;
            // Only ticks outside phase 0 count toward playTicks, with at most 4000 passes in
            // total. Every player with a disc alternates input 1 and 2 each 45 ticks: t 0-44 gives
            // 1, t 45-89 gives 2.
            for (int t = 0; t < 4000 && played < playTicks; t++) {
                // Mientras espera el saque, un empujón mínimo a la pelota lo destraba.
                if (match.phase == 0) {
                    match.getBall().ySpeed = 0.01;
                } else {
                    played++;
                }
                for (Player player : room.players) {
                    if (player.disc != null) {
                        player.input = t / 45 % 2 == 0 ? 1 : 2;
                    }
                }
                step();
            }
            // A focusId of 0 or below leaves the recorder's follow target unchanged.
            if (focusId > 0) {
                recorder.follow(room.playerById(focusId));
            }
            Body ball = match.getBall();
            // The sign of side picks the goal, since it scales both position and speed. With goalX
            // 550 and side 1, the ball starts at x 430 moving +9 per tick. Stepping then stops at
            // the next goal or after 200 ticks.
            ball.x = side * (goalX - 120.0);
            ball.y = 30.0;
            ball.xSpeed = side * 9;
            ball.ySpeed = -1.2;
            int goalsBefore = goals;
            for (int t = 0; t < 200 && goals == goalsBefore; t++) {
                step();
            }
        }
    }
}
