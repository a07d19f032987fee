/*
 * Tests GameFrame room state through its binary form. sala builds a fixed room with three players
 * on a bundled futsal stadium, and bytes serializes a room. send pushes an Action through write
 * and read before applying it for a given sender, as it would travel between peers. Tests compare
 * byte arrays and checksums to show that round trips are exact, that rejected actions change
 * nothing and that a CHECKSUM action matches only an equal copy. A recorded goal written to a
 * replay file must play back in MatchAnalyzer to the same score and checksum.
 */
package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** El estado de la sala: sus bytes, las acciones que manda la sala y las repeticiones. */
class RoomStateTest {

    /** El host (id 0, admin, mirando) y uno por equipo (ids 1 y 2) en la cancha de futsal. */
    static GameFrame sala() throws Exception {
        GameFrame room = new GameFrame();
        room.name = "prueba";
        // Reads the stadium from the test classpath; try-with-resources closes the stream even
        // when parsing fails.
        try (InputStream in = RoomStateTest.class.getResourceAsStream("/canchas/nanduti-futsal-x3.hbs")) {
            room.stadium = Stadium.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Player host = new Player("Host", Team.ESPECTADOR);
        host.admin = true;
        room.players.add(host);
        Team[] teams = { Team.ROJO, Team.AZUL };
        // With i = 1 the room gets J1 on ROJO with id 1, and with i = 2 it gets J2 on AZUL with id
        // 2, because teams[i - 1] maps the loop index to a team.
        for (int i = 1; i <= 2; i++) {
            Player p = new Player("J" + i, teams[i - 1]);
            p.id = i;
            room.players.add(p);
        }
        return room;
    }

    /**
     * The whole room goes through one writer, so the resulting array is what tests compare byte
     * for byte.
     */
    static byte[] bytes(GameFrame room) {
        BinaryWriter out = new BinaryWriter();
        room.write(out);
        return out.toByteArray();
    }

    /** La acción viaja en bytes, como la manda la sala, y se aplica con su remitente. */
    static void send(GameFrame room, int from, Action action) {
        BinaryWriter out = new BinaryWriter();
        action.write(out);
        // Decoding the written bytes means any field that Action.write leaves out is lost here
        // too, just as on a real connection.
        Action received = Action.read(new ByteReader(out.toByteArray()));
        // The sender is set on the decoded copy, so the apply uses from no matter what the bytes
        // carried.
        received.target = from;
        received.apply(room);
    }

    @Test
    void roomWithARunningMatchReadsBackByteExact() throws Exception {
        GameFrame room = sala();
        room.startMatch();
        // 8 | 16 gives 24, two input bits set together on player 1.
        room.findPlayer(1).setInput(8 | 16);
        for (int i = 0; i < 90; i++)
            room.step();
        byte[] written = bytes(room);
        GameFrame back = GameFrame.read(new ByteReader(written));
        // Writing the decoded room must give identical bytes. This catches any field that is read
        // but not written, or written but not read.
        assertArrayEquals(written, bytes(back));
        assertEquals(room.checksum(), back.checksum());
        // Los discos quedan enganchados: las dos siguen al mismo paso.
        for (int i = 0; i < 30; i++) {
            room.step();
            back.step();
        }
        assertEquals(room.checksum(), back.checksum());
    }

    @Test
    void roomActionsChangeTheRoomAsTheySay() throws Exception {
        GameFrame room = sala();
        // A SPECTATE action adds player 7 with the name from text and the country from
        // secondaryText. Sender 0 is the admin host.
        Action join = new Action();
        join.type = Action.SPECTATE;
        join.primary = 7;
        join.text = "Nuevo";
        join.secondaryText = "py";
        join.tertiaryText = "ab";
        send(room, 0, join);
        Player nuevo = room.findPlayer(7);
        assertEquals(Team.ESPECTADOR, nuevo.team);
        assertEquals("py", nuevo.country);

        send(room, 0, Action.ofTeam(7, Team.AZUL));
        assertEquals(Team.AZUL, nuevo.team);

        send(room, 0, Action.ofStart());
        assertNotNull(room.match);
        // Moving 7 onto AZUL before the start means the match gives it a body in the world.
        assertTrue(room.match.world.bodies.contains(nuevo.body));

        // Sent by 7 itself, so the input lands on the sender's own player; after 20 steps its x
        // has dropped.
        send(room, 7, Action.ofIndex(4));
        assertEquals(4, nuevo.input);
        double x = nuevo.body.x;
        for (int i = 0; i < 20; i++)
            room.step();
        assertTrue(nuevo.body.x < x);

        send(room, 0, Action.ofStop());
        // Stopping removes the match and clears every player's body.
        assertNull(room.match);
        assertNull(nuevo.body);
    }

    @Test
    void actionsFailingTheirCheckLeaveTheRoomAlone() throws Exception {
        GameFrame room = sala();
        room.startMatch();
        // The snapshot is taken after the match starts, so each of the four actions below must be
        // refused outright to keep the bytes equal.
        byte[] before = bytes(room);
        send(room, 0, Action.ofTeam(99, Team.AZUL));            // nadie tiene ese id
        send(room, 0, Action.ofImage(Stadium.forIndex(1)));     // cancha nueva con partido en curso
        send(room, 1, Action.ofStop());                         // no es admin
        send(room, 1, Action.ofTeam(1, Team.AZUL));             // cambiarse con partido en curso
        assertArrayEquals(before, bytes(room));
    }

    @Test
    void hostChecksumMatchesOnlyAnEqualCopy() throws Exception {
        GameFrame host = sala();
        host.startMatch();
        // The guest starts as an exact copy, so the first check must pass.
        GameFrame guest = host.copy();
        // La suma como la manda el host: un int en los datos de una acción CHECKSUM.
        Action beat = new Action();
        beat.type = Action.CHECKSUM;
        // A 4-byte writer holds the host's checksum as one int, the payload a CHECKSUM action
        // carries.
        beat.data = new BinaryWriter(4).writeInt(host.checksum()).toByteArray();
        BinaryWriter out = new BinaryWriter();
        beat.write(out);
        Action received = Action.read(new ByteReader(out.toByteArray()));
        List<Boolean> checks = new ArrayList<>();
        Action.ActionSink sink = new Action.ActionSink() {
            @Override
            public void onCheck(boolean ok) {
                checks.add(ok);
            }
        };
        // The first apply compares against the unchanged copy and reports true. The copy then
        // steps with input 8, so its state moves away from the host's and the second apply of the
        // same action reports false.
        received.applyWith(guest, sink);
        guest.findPlayer(1).setInput(8);
        guest.step();
        received.applyWith(guest, sink);
        assertEquals(List.of(true, false), checks);
    }

    @Test
    void recordedMatchReadsBackWithItsGoals(@TempDir Path dir) throws Exception {
        GameFrame room = sala();
        room.startMatch();
        // One-element arrays let the anonymous listener read the frame counter and the recorder,
        // which a captured local could not be reassigned for.
        long[] frame = { 0 };
        ReplayRecorder[] recorder = new ReplayRecorder[1];
        room.setListener(new Match.Listener() {
            @Override
            public void onGoal(Team team) {
                recorder[0].recordEvent(frame[0], team.opponent());
            }
        });
        // La pelota sale derecho al arco azul.
        Goal blue = room.stadium.goals.get(0).team == Team.AZUL ? room.stadium.goals.get(0) : room.stadium.goals.get(1);
        Body ball = room.match.getBall();
        // The ball starts 60 units short of the blue goal's left bound moving at 6 per step, so
        // without any slowing it would take 10 steps to reach it.
        ball.x = blue.boundsLeft - 60;
        ball.vx = 6;
        // The recorder is built only after the ball is placed, so whatever it reads from the room
        // now already includes that setup.
        recorder[0] = new ReplayRecorder(room, 0);
        Action input = Action.ofIndex(2);
        input.target = 1;
        for (; frame[0] < 200; frame[0]++) {
            // At frame 5 the input is applied and recorded under the same frame number before that
            // step, so a replay can apply it at the same point.
            if (frame[0] == 5) {
                input.apply(room);
                recorder[0].recordFrame(frame[0], input);
            }
            room.step();
        }
        // Exactly one goal in the 200 frames; a second goal would have reset play and changed the
        // scores compared below.
        assertEquals(1, room.match.blueScore + room.match.redScore);
        Path file = dir.resolve("partido.hbr2");
        // toBytes gets the final frame count, 200.
        Files.write(file, recorder[0].toBytes(frame[0]));

        MatchAnalyzer.replayMatch(file.toFile());
        assertEquals(room.match.blueScore, MatchAnalyzer.state.match.blueScore);
        assertEquals(room.match.redScore, MatchAnalyzer.state.match.redScore);
        // The replay must end on the same scores and checksum as the live room, so the recorded
        // events and input reproduce the run exactly.
        assertEquals(room.checksum(), MatchAnalyzer.state.checksum());
    }
}
