/*
 * Tests NanduWebClient and AutoUpdater against WebStub child processes. One stub starts before all
 * tests, and the first line it prints becomes the static NanduWebClient.BASE_URL, which every
 * client here shares. Results come back asynchronously, so tests either wait on a
 * CompletableFuture given as the callback or poll fields with waitFor. The updater test starts a
 * second stub that serves a temporary folder. It points BASE_URL and user.home at that stub and a
 * fresh folder, and restores both in finally.
 */
package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** NanduWebClient and AutoUpdater against the web stand-in (stubs/WebStub.java). */
public class WebClientTest {

    /**
     * This is the one stub process shared by every test in the class. It is started in
     * startStandIn and destroyed in stopStandIn.
     */
    static Process stub;

    static String start(Process p) throws Exception {
        String base = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertTrue(base != null && base.startsWith("http://127.0.0.1:"), "el sustituto dijo: " + base);
        return base;
    }

    static Process launch(String... extra) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The command is the running JDK's java launching the source file stubs/WebStub.java,
        // followed by "0" and any extra arguments. The path is relative, so the tests must run
        // from the project root.
        String[] cmd = new String[3 + extra.length];
        cmd[0] = java;
        cmd[1] = "stubs/WebStub.java";
        cmd[2] = "0";
        System.arraycopy(extra, 0, cmd, 3, extra.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        stub = launch();
        NanduWebClient.BASE_URL = start(stub);
    }

    @AfterAll
    static void stopStandIn() {
        stub.destroy();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    static NanduWebClient signedIn(String nick, String password) throws Exception {
        NanduWebClient client = new NanduWebClient(new PreferenceStore(true), true);
        CompletableFuture<String> result = new CompletableFuture<>();
        client.login(nick, password, result::complete);
        // The login callback receives null on success and an error message otherwise.
        assertNull(result.get(15, TimeUnit.SECONDS));
        return client;
    }

    @Test
    void signsInAndReadsTheAccount() throws Exception {
        NanduWebClient client = new NanduWebClient(new PreferenceStore(true), true);
        CompletableFuture<String> wrong = new CompletableFuture<>();
        client.login("prueba", "otra", wrong::complete);
        assertEquals("Nombre o contraseña equivocados", wrong.get(15, TimeUnit.SECONDS));
        assertFalse(client.isLoggedIn());

        // signedIn repeats the login with the right password. Its null result is checked inside.
        client = signedIn("prueba", "prueba123");
        assertEquals("prueba", client.currentNick());
        assertTrue(client.hoursLeft() >= 71);
        client.refreshAccount();
        NanduWebClient c = client;
        // refreshAccount only starts the request, so account and inventory appear later.
        waitFor(() -> c.account != null && c.inventory != null);
        assertEquals(150.0, client.account.coins);
        assertEquals("Plata", client.account.divisionName);
        assertEquals(70, client.account.pointsToNext);
        assertEquals(2, client.soundLoadout.items.size());
        assertTrue(client.online);
    }

    @Test
    void aFriendAddedShowsInTheList() throws Exception {
        NanduWebClient amiga = signedIn("amiga", "amiga123"), tercero = signedIn("tercero", "tercero123");
        amiga.sendFriendRequest("tercero");
        waitFor(() -> {
            tercero.refreshFriendsFor("inicio");
            return tercero.friendsState != null && !tercero.friendsState.received.isEmpty();
        });
        tercero.respondFriendRequest("amiga", true);
        waitFor(() -> {
            tercero.refreshFriendsFor("inicio");
            // After accepting, the pending request leaves the recipient's received list.
            return tercero.friendsState.received.isEmpty();
        });
        waitFor(() -> {
            amiga.refreshFriendsFor("inicio");
            return amiga.friendsState != null && amiga.friendsState.friends.size() == 1;
        });
        assertEquals("tercero", amiga.friendsState.friends.get(0).nick);
        // The accepted request no longer shows in the sender's sent list.
        assertTrue(amiga.friendsState.sent.isEmpty());
    }

    @Test
    void aPurchaseIsRefused() throws Exception {
        NanduWebClient client = signedIn("prueba", "prueba123");
        CompletableFuture<String> result = new CompletableFuture<>();
        client.buyShot("pase", result::complete);
        assertEquals("La compra no está paga: no se hizo", result.get(15, TimeUnit.SECONDS));
        client.refreshShots(true);
        // shotItem stays null until refreshShots has loaded the catalogue.
        waitFor(() -> client.shotItem("pase") != null);
        assertFalse(client.shotItem("pase").owned);
    }

    @Test
    void aTrainingScorePostedShowsOnTheLeaderboard() throws Exception {
        NanduWebClient client = signedIn("tercero", "tercero123");
        client.submitScore("arquero-pase", 1, 7);
        // The stored score is read back right away under the key formed by the mode, a hyphen and
        // the level, without waiting for the server.
        assertEquals(7, client.trainingScore("arquero-pase-1"));
        waitFor(() -> {
            client.refreshTrainingBoard("arquero-pase", 1, false);
            NanduWebClient.Leaderboard board = client.trainingBoard("arquero-pase", 1);
            return board != null && board.mine != null;
        });
        NanduWebClient.Leaderboard board = client.trainingBoard("arquero-pase", 1);
        assertEquals("tercero", board.entries.get(0).nick);
        assertEquals(7, board.mine.streak);
        assertEquals(1, board.mine.position);
    }

    @Test
    void twoSearchingForAOneASideMatchAreMatchedOnOppositeTeams() throws Exception {
        NanduWebClient prueba = signedIn("prueba", "prueba123"), amiga = signedIn("amiga", "amiga123");
        prueba.startSearch("x1");
        // With one player searching, the queue reports 1 found out of 2 needed.
        waitFor(() -> prueba.queue != null && prueba.queue.needed == 2 && prueba.queue.found == 1);
        amiga.startSearch("x1");
        // The second search completes the pair. The match becomes ready and the queue is cleared.
        waitFor(() -> prueba.match != null && prueba.match.isReady() && prueba.queue == null);
        int red = prueba.match.teamOf("prueba"), blue = prueba.match.teamOf("amiga");
        assertTrue(red > 0 && blue > 0 && red != blue);
        prueba.cancelSearch();
        // Cancelling the search also drops the formed match.
        waitFor(() -> prueba.match == null);
    }

    @Test
    void withTheWebOffNothingIsAskedAndTheListsStayEmpty() throws Exception {
        // With false as the second argument, nothing reaches the web. Login answers at once with
        // the no-connection message, and the lists and news stay empty.
        NanduWebClient client = new NanduWebClient(new PreferenceStore(true), false);
        CompletableFuture<String> result = new CompletableFuture<>();
        client.login("prueba", "prueba123", result::complete);
        assertEquals("Sin conexión con ÑandutíHax", result.get(1, TimeUnit.SECONDS));
        client.refreshNews();
        assertNull(client.fetchRoomsNow());
        assertTrue(client.rooms.isEmpty());
        assertEquals("", client.friendsMessage);
        assertNull(client.news);
        assertFalse(client.online);
    }

    @Test
    void autoUpdaterDownloadsTheVersionTheStandInPublishes() throws Exception {
        Path published = Files.createTempDirectory("publicado");
        Files.createDirectories(published.resolve("lib"));
        // Both jars get a version.txt holding the same text as their single entry. lib/extra.jar
        // therefore holds "x", and the main jar holds "0.69".
        jar(published.resolve("lib/extra.jar"), null, "dato.txt", "x");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The manifest's Class-Path names lib/extra.jar. The test expects that file to be
        // downloaded next to motor.jar.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "lib/extra.jar");
        jar(published.resolve("motor-0.69.jar"), manifest, "com/fenmenia/motor/Ventana.class", "0.69");
        Process updates = launch(published.toString());
        // Both globals are saved here and put back in finally, so later tests still talk to the
        // shared stub with the real home.
        String home = System.getProperty("user.home"), base = NanduWebClient.BASE_URL;
        try {
            NanduWebClient.BASE_URL = start(updates);
            System.setProperty("user.home", Files.createTempDirectory("casa").toString());
            assertTrue(AutoUpdater.downloadUpdate());
            assertEquals("0.69", AutoUpdater.readyVersion);
            Path dir = AutoUpdater.updateDirectory();
            assertEquals("0.69", AutoUpdater.readJarVersion(dir.resolve("motor.jar")));
            assertTrue(Files.isRegularFile(dir.resolve("lib/extra.jar")));
            // listo.txt begins with the version and a newline.
            assertTrue(Files.readString(dir.resolve("listo.txt")).startsWith("0.69\n"));
        } finally {
            updates.destroy();
            System.setProperty("user.home", home);
            NanduWebClient.BASE_URL = base;
        }
    }

    /** A jar with one entry and, when {@code text} is a version, its version.txt. */
    static void jar(Path file, Manifest manifest, String entry, String text) throws Exception {
        // The manifest is optional; without it the jar is written with no manifest.
        try (JarOutputStream out = manifest == null ? new JarOutputStream(Files.newOutputStream(file))
                : new JarOutputStream(Files.newOutputStream(file), manifest)) {
            out.putNextEntry(new JarEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("version.txt"));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
