package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The full client in its own window (inside ../shared/netns-run), driven by a script (--guion):
 * hosting a room, entering a LAN room from the list and the self-update against the stand-ins.
 */
class VentanaJobsTest {

    /** Runs the window with that script until it ends by itself; gives its output. */
    static String runWindow(Map<String, String> env, String script, String... options) throws Exception {
        return runWindow(0, env, script, options);
    }

    /** The same, ending with that exit code. */
    static String runWindow(int exit, Map<String, String> env, String script, String... options) throws Exception {
        boolean headless = GraphicsEnvironment.isHeadless();
        assumeTrue(!headless || new File("/usr/bin/xvfb-run").canExecute(), "sin pantalla y sin xvfb-run");
        List<String> command = new ArrayList<>();
        if (headless) command.addAll(List.of("/usr/bin/xvfb-run", "-a"));
        command.addAll(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-Duser.home=" + Files.createTempDirectory("casa"),
                "-cp", System.getProperty("java.class.path"), Ventana.class.getName(), "--guion", script));
        command.addAll(List.of(options));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("MOTOR_PREFS", "nh_portada=false,nh_presentacion=false");
        builder.environment().putAll(env);
        Process process = builder.start();
        byte[] out = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "la ventana no se cerró sola");
        String text = new String(out, StandardCharsets.UTF_8);
        assertEquals(exit, process.exitValue(), text);
        return text;
    }

    /** Starts a stand-in from stubs/ and gives the address it prints. */
    static Process stub(String file, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/" + file));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    static String firstLine(Process p) throws Exception {
        return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    }

    /**
     * CREAR: the window hosts a room, its admin drags itself to red and starts the match; red's
     * goal shows its banner, which then passes, leaving the room's banners free for the next.
     */
    @Test
    void theHostMovesItselfToRedStartsTheMatchAndItsGoalBannerPasses() throws Exception {
        Process relay = stub("CarteroStub.java", "0");
        try {
            String line = firstLine(relay);
            assertTrue(line != null && line.startsWith("cartero en "), line);
            String out = runWindow(Map.of("MOTOR_CARTERO", line.substring("cartero en ".length())),
                    "hasta:LISTA;toca:Create Room;espera:300;toca:Create;hasta:ADENTRO;espera:300;"
                            + "arrastra:jugador:Motor>Red;hasta:equipo:Motor=rojo;toca:Start game;hasta:PARTIDO;"
                            + "baja:ArrowRight;hasta:cartel:Red Scores!;hasta:sincartel;fin",
                    "--sin-lista", "--nick", "Motor");
            assertTrue(out.contains("[guion] \u2713 hasta:sincartel"), out);
        } finally {
            relay.destroy();
        }
    }

    /**
     * CREAR against a cartero that asks for the check: a wrong permit typed in the TOKEN dialog is
     * refused, and the permit the CHECK dialog's box gives (RoomSession) opens the room.
     */
    @Test
    void theRoomOpensWithThePermitOfTheCheck() throws Exception {
        assumeTrue(RoomSession.isAvailable(), "sin SWT");
        Process relay = stub("CarteroStub.java", "0", "--casilla");
        try {
            String line = firstLine(relay);
            assertTrue(line != null && line.startsWith("cartero en "), line);
            String out = runWindow(Map.of("MOTOR_CARTERO", line.substring("cartero en ".length())),
                    "hasta:LISTA;toca:Create Room;espera:300;toca:Create;hasta:cuadro:CHECK;toca:By hand;hasta:cuadro:TOKEN;"
                            + "escribe:noEsUnPermiso;toca:Create;hasta:zona:token rechazado;toca:Try the check again;hasta:ADENTRO;fin",
                    "--sin-lista", "--nick", "Motor");
            assertTrue(out.contains("[casilla] permiso le\u00eddo de la p\u00e1gina"), out);
        } finally {
            relay.destroy();
        }
    }

    /** LISTA: a room of the local network shows in the window's list and is entered from it. */
    @Test
    void aLanRoomIsEnteredFromTheList() throws Exception {
        RoomHost host = new RoomHost();
        host.clientName = "Anfitri\u00f3n";
        host.roomName = "Sala del barrio";
        LanSession.LanRoom announced = LanSession.open(host);
        try {
            host.openRoom();
            assertTrue(host.awaitJoin(15_000), host.exitReason);
            String out = runWindow(Map.of(),
                    "hasta:SALAS;toca:fila:Sala del barrio;espera:300;toca:Join Room;hasta:ADENTRO;fin",
                    "--sin-lista", "--nick", "Visita");
            assertTrue(out.contains("por ws://") && out.contains("\u00abSala del barrio\u00bb"), out);
        } finally {
            host.shutdown();
            announced.close();
        }
    }

    /** The presentation after the start: Esc skips it. */
    @Test
    void escapeSkipsThePresentation() throws Exception {
        String out = runWindow(Map.of("MOTOR_PREFS", "nh_portada=false"), "espera:1200;tecla:ESC;espera:800;fin");
        assertTrue(out.contains("[motor] presentaci\u00f3n: salteada"), out);
    }

    /** A step the script does not understand ends the run as an unreached one does: its message, exit 2. */
    @Test
    @Timeout(value = 150, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aStepTheScriptDoesNotUnderstandEndsTheRun() throws Exception {
        String out = runWindow(2, Map.of(), "hasta:LISTA;volar:alto;fin", "--sin-lista", "--nick", "Motor");
        assertTrue(out.contains("guion: no entiendo \u00abvolar:alto\u00bb"), out);
    }

    /** ACTUALIZAR: the window asks the web for a newer version and leaves it ready. */
    @Test
    void aNewerVersionIsDownloadedAndReady() throws Exception {
        Path folder = Files.createTempDirectory("publicada");
        Files.createDirectories(folder.resolve("lib"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("motor.jar")));
             InputStream ventana = Ventana.class.getResourceAsStream("Ventana.class")) {
            jar.putNextEntry(new JarEntry("com/fenmenia/motor/Ventana.class"));
            jar.write(ventana.readAllBytes());
            jar.putNextEntry(new JarEntry("version.txt"));
            jar.write("0.69".getBytes(StandardCharsets.UTF_8));
        }
        Process web = stub("WebStub.java", "0", folder.toString());
        try {
            String address = firstLine(web);
            assertTrue(address != null && address.startsWith("http://"), address);
            String out = runWindow(Map.of("MOTOR_WEB", address, "MOTOR_ACTUALIZAR", "si",
                            "MOTOR_ACTUALIZACION_DIR", folder.resolve("bajada").toString()),
                    "hasta:actualizacion:0.69;fin", "--sin-lista", "--nick", "Motor");
            assertTrue(out.contains("quedó lista"), out);
            assertTrue(Files.isRegularFile(folder.resolve("bajada").resolve("listo.txt")));
        } finally {
            web.destroy();
        }
    }
}
