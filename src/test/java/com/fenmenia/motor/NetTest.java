/*
 * Tests networked rooms end to end. startRelay launches a stub signalling process and stores the
 * address it prints in the static RoomConnection.relayUrl, which every room reads. Each relay test
 * opens a RoomHost and waits for it to join. It then runs a RemoteRoom guest through a handshake
 * by room code and polls the host's state under host.lock. The LAN test takes the relay link from
 * a RoomList entry instead. Shared static state (relayUrl, user.home) is put back in finally
 * blocks so later tests do not inherit it.
 */
package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * Rooms over the network (inside ../shared/netns-run): a host and a guest meet through the
 * signalling stand-in (stubs/CarteroStub.java) and play over the WebRTC data channel; a LAN
 * room shows in the room list and is joined through its own relay.
 */
public class NetTest {

    /**
     * Polls every 20 ms for up to 20 seconds, then asserts the condition once more. A condition
     * that never holds fails the test instead of hanging it.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads under host.lock because other threads change the host's room. NaN covers both "no such
     * player yet" and "no body yet", so callers can wait on !isNaN until the match gives the guest
     * a body.
     */
    static double guestY(RoomHost host, int id) {
        synchronized (host.lock) {
            Player p = host.roomState.findPlayer(id);
            return p == null || p.body == null ? Double.NaN : p.body.y;
        }
    }

    /** Starts the signalling stand-in and points the rooms at it. */
    static Process startRelay() throws Exception {
        // Runs the stub with the same JVM as the tests through the single-file source launcher, so
        // the stub needs no separate build.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process stub = new ProcessBuilder(java, "stubs/CarteroStub.java", "0").redirectErrorStream(true).start();
        // Blocks for the stub's first printed line. Because stderr is merged into stdout, a
        // startup error becomes that line and appears in the assertion message.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("cartero en ws://127.0.0.1:"), "el sustituto dijo: " + line);
        RoomConnection.relayUrl = line.substring("cartero en ".length());
        return stub;
    }

    @Test
    void guestJoinsThroughTheRelayAndMovesOnTheHost() throws Exception {
        Process stub = startRelay();
        RoomHost host = new RoomHost();
        RemoteRoom guest = new RemoteRoom();
        try {
            host.clientName = "Anfitrión";
            host.roomName = "Prueba";
            host.openRoom();
            // The host must have joined before the guest starts, because the guest handshakes with
            // host.roomCode, which the host only has once it is in.
            assertTrue(host.awaitJoin(15_000), host.exitReason);

            guest.relayUrl = RoomConnection.relayUrl;
            guest.clientName = "Visita";
            guest.avatar = "V";
            guest.startHandshake(host.roomCode);
            assertTrue(guest.awaitJoin(20_000), guest.exitReason);
            int id = guest.localPlayerId;
            assertTrue(id > 0);
            // The name and avatar appearing on the host's copy of the player shows that the
            // guest's join data crossed the connection.
            waitFor(() -> { synchronized (host.lock) { Player p = host.roomState.findPlayer(id);
                return p != null && "Visita".equals(p.name) && "V".equals(p.avatar); } });

            // The guest is put on a team before the start so that the match gives it a body whose
            // y can be watched.
            host.sendPlayerTeam(id, Team.ROJO);
            host.sendStart();
            waitFor(() -> !Double.isNaN(guestY(host, id)));
            double before = guestY(host, id);
            // The input is sent from the guest's own executor while holding guest.lock. The y on
            // the host moving by more than 20 units shows the guest's input reached the host's
            // simulation.
            guest.submit(() -> { synchronized (guest.lock) { guest.sendInputPacket(Action.ofIndex(1)); } });
            waitFor(() -> guestY(host, id) < before - 20);
        } finally {
            // Shuts down the guest, then the host, then clears the shared URL and kills the stub.
            guest.shutdown();
            host.shutdown();
            RoomConnection.relayUrl = null;
            stub.destroy();
        }
    }

    @Test
    void theInstallationKeyThatSignsTheJoinIsReadableByItsOwnerAlone() throws Exception {
        String antes = System.getProperty("user.home");
        // A fresh temporary home makes loadDefault create a new key file instead of reading the
        // real user's key.
        System.setProperty("user.home", Files.createTempDirectory("casa").toString());
        try {
            String id = IdentityKey.loadDefault().publicKeyX;
            Path file = Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "llave.txt");
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
            // A second load must give the same public key, so the key is read back from the file
            // and not generated again.
            assertEquals(id, IdentityKey.loadDefault().publicKeyX);
        } finally {
            System.setProperty("user.home", antes);
        }
    }

    @Test
    void aWrongPasswordIsRefused() throws Exception {
        Process stub = startRelay();
        RoomHost host = new RoomHost();
        RemoteRoom guest = new RemoteRoom();
        try {
            // The host's password2 and the guest's password differ on purpose, so the join must be
            // refused.
            host.password2 = "secreta";
            host.openRoom();
            assertTrue(host.awaitJoin(15_000), host.exitReason);
            guest.relayUrl = RoomConnection.relayUrl;
            guest.password = "otra";
            guest.startHandshake(host.roomCode);
            assertFalse(guest.awaitJoin(20_000));
            assertEquals("la clave no es esa", guest.exitReason);
            // Zero peers shows that a refused guest leaves nothing behind on the host.
            assertEquals(0, host.peerCount());
        } finally {
            guest.shutdown();
            host.shutdown();
            RoomConnection.relayUrl = null;
            stub.destroy();
        }
    }

    @Test
    void lanRoomIsListedAndJoinedThroughItsOwnRelay() throws Exception {
        RoomList list = new RoomList();
        // The list is refreshed before any room exists, so the test covers a room appearing later,
        // asynchronously.
        list.localOnly = true;
        list.refresh();
        RoomHost host = new RoomHost();
        host.roomName = "Sala del barrio";
        host.maxPlayers = 6;
        // Announces the host on the LAN. The returned LanRoom carries the port that the listed
        // link must point at.
        LanSession.LanRoom announced = LanSession.open(host);
        RemoteRoom guest = new RemoteRoom();
        try {
            host.openRoom();
            assertTrue(host.awaitJoin(15_000), host.exitReason);
            waitFor(() -> !list.rooms.isEmpty());
            RoomList.RoomEntry entry = list.rooms.get(0);
            assertEquals("Sala del barrio", entry.name);
            assertEquals(6, entry.capacity);
            // The link must end in the announced port, which means the guest connects to the
            // host's own relay rather than to RoomConnection.relayUrl.
            assertTrue(entry.link.endsWith(":" + announced.info.port() + "/"), entry.link);

            guest.relayUrl = entry.link;
            guest.startHandshake(entry.id);
            assertTrue(guest.awaitJoin(20_000), guest.exitReason);
            // After the guest joins, the listed player count rises to 2, so the listing follows
            // live occupancy.
            waitFor(() -> !list.rooms.isEmpty() && list.rooms.get(0).players == 2);
        } finally {
            guest.shutdown();
            host.shutdown();
            // Both the announcement and the list's LAN listener are closed along with the rooms.
            announced.close();
            list.lan.close();
        }
    }
}
