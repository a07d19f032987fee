package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** La ventana del partido local (--local --cancha --prueba), como la corre un jugador. */
class VentanaTest {

    /**
     * Un partido local de dos segundos en su propia ventana: juega en la cancha pedida a 60 pasos
     * por segundo, se cierra solo y termina bien. Sin pantalla va con xvfb-run, si está.
     */
    @Test
    void aTimedLocalMatchPlaysInItsWindowAndEnds() throws Exception {
        boolean headless = GraphicsEnvironment.isHeadless();
        boolean xvfb = new File("/usr/bin/xvfb-run").canExecute();
        assumeTrue(!headless || xvfb, "sin pantalla y sin xvfb-run");
        List<String> command = new ArrayList<>();
        if (headless) command.addAll(List.of("/usr/bin/xvfb-run", "-a"));
        command.addAll(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), Ventana.class.getName(),
                "--local", "--cancha", "nanduti-futsal-x3", "--prueba", "2"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "la ventana no se cerró sola");
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), out);
        assertTrue(out.contains("[motor] cancha: Nanduti Futsal x3"), out);
        Matcher steps = Pattern.compile("f\u00edsica: ([0-9.,]+) por segundo").matcher(out);
        assertTrue(steps.find(), out);
        double perSecond = Double.parseDouble(steps.group(1).replace(',', '.'));
        assertTrue(perSecond > 50 && perSecond < 70, out);
    }
}
