package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** La herramienta de consola (SinVentana main palabra ...), corrida como la corre quien la mantiene. */
class SinVentanaTest {

    /** Corre la herramienta en su propio proceso (main sale con System.exit) y da {código, salida}. */
    private static Object[] run(String... words) throws Exception {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), SinVentana.class.getName()));
        command.addAll(List.of(words));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "la herramienta no terminó");
        return new Object[] { process.exitValue(), new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8) };
    }

    /** La palabra idioma: las traducciones pasan todos sus chequeos y sale con 0. */
    @Test
    void theLanguageChecksPass() throws Exception {
        Object[] result = run("idioma");
        String out = (String) result[1];
        assertEquals(0, result[0], out);
        assertTrue(out.contains("IDIOMA ok: en castellano no cambia nada"), out);
        assertFalse(out.contains("MAL"), out);
    }

    /**
     * La palabra entrenamiento da la vuelta a los once circuitos con sus ayudantes (el slalom, los
     * puntos y las puertas en orden, las estaciones) y cada vuelta se cierra con gol; con las
     * jugadas y todo lo demás, ningún chequeo sale MAL y la palabra sale con 0.
     */
    @Test
    void theTrainingWordLapsEveryCircuitToItsGoal() throws Exception {
        Object[] result = run("entrenamiento");
        String out = (String) result[1];
        assertEquals(0, result[0], out);
        assertFalse(out.contains("ENTRENAMIENTO MAL"), out);
        for (int n = 1; n <= 11; n++)
            assertTrue(out.contains("ENTRENAMIENTO ok: circuito " + n + ": "), out);
        assertTrue(out.contains("ENTRENAMIENTO ok: las puertas son cuadrados y van en orden"), out);
    }

    /** Una palabra conocida con menos argumentos de los que pide muestra el uso y sale con 2. */
    @Test
    void aKnownWordWithTooFewArgumentsExitsWithTwo() throws Exception {
        Object[] result = run("tiro", "nanduti-futsal-x3");
        assertEquals(2, result[0], (String) result[1]);
        assertTrue(((String) result[1]).startsWith("Uso: tiro"), (String) result[1]);
    }
}
