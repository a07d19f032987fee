/*
 * Checks Localizer on a whole text and on an assembled sentence with a number, in four languages,
 * and checks that Spanish returns the input unchanged. It also checks that PreferenceStore writes
 * values and key maps to a settings file under a temporary home, and that a new store reads them
 * back. The language and user.home are static, so both are put back in finally blocks.
 */
package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** La tabla de textos en cada idioma y las preferencias guardadas en disco. */
class TextSettingsTest {

    @Test
    void traduceTextosEnterosYArmadosEnCadaIdioma() {
        // Contains a number inside a sentence, so it tests translation of assembled text, not only
        // whole-string lookup.
        String armado = "Listo. Te quedan 5 monedas.";
        String[][] esperado = {
                {"en", "Back", "Done. You have 5 coins left."},
                {"pt", "Voltar", "Pronto. Restam 5 moedas."},
                {"gn", "Ejevy", "Oĩma. Opyta ndéve 5 viru."},
                {"fr", "Retour", "C'est fait. Il te reste 5 pièces."},
        };
        try {
            for (String[] fila : esperado) {
                Localizer.setLanguage(fila[0]);
                assertEquals(fila[1], Localizer.translate("Volver"), fila[0]);
                assertEquals(fila[2], Localizer.translate(armado), fila[0]);
            }
            Localizer.setLanguage("es");
            assertEquals("Volver", Localizer.translate("Volver"));
            assertEquals(armado, Localizer.translate(armado));
            int[] cuentas = Localizer.getLoadedCounts();
            // Over 500 whole texts and over 50 pieces must have been loaded, so a partly read
            // table fails.
            assertTrue(cuentas[0] > 500 && cuentas[1] > 50, cuentas[0] + " textos, " + cuentas[1] + " pedazos");
        } finally {
            Localizer.setLanguage("es");
        }
    }

    @Test
    void guardaYLeeAjustesYTeclasEnUnaCarpetaNueva(@TempDir Path casa) throws Exception {
        String antes = System.getProperty("user.home");
        // settingsFile resolves under this temporary home, which keeps the real preferences
        // untouched.
        System.setProperty("user.home", casa.toString());
        try {
            PreferenceStore prefs = new PreferenceStore(false);
            prefs.setValue("nh_idioma", "pt");
            prefs.setValue("sound_main", false);
            prefs.setValue("chat_opacity", 0.75);
            // The loaded map is changed and saved back, so the comparison below checks the full
            // map, not just the added key.
            Map<String, String> teclas = prefs.getKeyMap(1);
            teclas.put("KeyJ", "Kick");
            prefs.setKeyMap(1, teclas);
            prefs.setKeyMap(2, Map.of("KeyI", "Up"));
            assertTrue(Files.isRegularFile(PreferenceStore.settingsFile()));

            PreferenceStore leidas = new PreferenceStore(false);
            // Each default differs from the saved value, so a passing check proves the value was
            // read from disk.
            assertEquals("pt", leidas.getString("nh_idioma", "es"));
            assertFalse(leidas.getBoolean("sound_main", true));
            assertEquals(0.75, leidas.getDouble("chat_opacity", 0.8));
            assertEquals(teclas, leidas.getKeyMap(1));
            assertEquals(Map.of("KeyI", "Up"), leidas.getKeyMap(2));
            // Solo lectura: no lee lo guardado, todo vuelve a lo de fábrica.
            assertEquals(PreferenceStore.defaultKeys(), new PreferenceStore(true).getKeyMap(1));
        } finally {
            System.setProperty("user.home", antes);
        }
    }
}
