/*
 * Runs two headless self-checks that print one line per check and stop the JVM with a nonzero
 * status when any check fails. testTranslations switches the global Localizer language, compares
 * translations, then confirms that Renderer measures and wraps translated text; it always ends by
 * calling System.exit. testAvatar points user.home at a temporary folder, checks how
 * Action.readTag trims tags, and checks that avatar values survive a round trip through fresh
 * PreferenceStore instances. It restores user.home and deletes the folder in a finally block.
 */
package com.fenmenia.motor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Objects;

public final class SinVentana {
    private static void testTranslations() {
        // The flag stays 0 or 1 and is ANDed with every result, so one failure keeps it at 0 while
        // the remaining checks still print. At the end, ok ^ 1 turns 1 into exit status 0 and 0
        // into 1.
        int ok = 1;
        int[] counts = Localizer.getLoadedCounts();
        // Passes only when the table holds more than 500 entries and more than 50 assembled
        // fragments.
        ok &= printCheck(counts[0] > 500 && counts[1] > 50,
                "la tabla tiene " + counts[0] + " textos, " + counts[1] + " de ellos pedazos de textos armados") ? 1 : 0;

        Localizer.setLanguage("es");
        // Castellano is the source language, so translate must return its input unchanged.
        ok &= printCheck("Volver".equals(Localizer.translate("Volver"))
                        && "Listo. Te quedan 5 monedas.".equals(Localizer.translate("Listo. Te quedan 5 monedas.")),
                "en castellano no cambia nada") ? 1 : 0;

        // Rows are language, source and expected text. The padded row expects the surrounding
        // spaces to be kept. The last row expects an unknown phrase to come back as is.
        String[][] pares = {
                {"en", "Volver", "Back"},
                {"en", "Mi cuenta", "My account"},
                {"en", "Listo. Te quedan 5 monedas.", "Done. You have 5 coins left."},
                {"en", "Tus amigos · 3", "Your friends · 3"},
                {"en", "  Volver  ", "  Back  "},
                {"pt", "Mi cuenta", "Minha conta"},
                {"pt", "TOCÁ CUALQUIER BOTÓN", "TOQUE QUALQUER BOTÃO"},
                {"gn", "Mi cuenta", "Che kuénta"},
                {"gn", "Volver", "Ejevy"},
                {"fr", "Mi cuenta", "Mon compte"},
                {"fr", "Listo. Te quedan 5 monedas.", "C'est fait. Il te reste 5 pièces."},
                {"en", "Hola, ¿cómo va?", "Hola, ¿cómo va?"},
        };
        for (String[] par : pares) {
            Localizer.setLanguage(par[0]);
            String obtenido = Localizer.translate(par[1]);
            ok &= printCheck(par[2].equals(obtenido), par[0] + ": «" + par[1] + "» → «" + obtenido + "»") ? 1 : 0;
        }

        Localizer.setLanguage("en");
        String traducido = Localizer.translate("Volver");
        // Feeding already translated text back in must leave "Back" as it is.
        ok &= printCheck("Back".equals(Localizer.translate(traducido)), "lo ya traducido no se vuelve a traducir") ? 1 : 0;

        UiPainter probador = new UiPainter();
        Graphics2D pincel = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).createGraphics();
        Font fuente = probador.regularFont;

        // With English active, "Configuración" must measure exactly as wide as "Settings", proving
        // measureText translates before measuring. With noLayoutCache set, the width must differ,
        // meaning raw text is measured. The flag is reset before the third measurement.
        int anchoTraducido = probador.measureText(pincel, fuente, "Configuración");
        probador.noLayoutCache = true;
        int anchoCrudo = probador.measureText(pincel, fuente, "Configuración");
        probador.noLayoutCache = false;
        int anchoEnIngles = probador.measureText(pincel, fuente, "Settings");
        ok &= printCheck(anchoTraducido == anchoEnIngles && anchoCrudo != anchoTraducido,
                "lo que se mide es lo traducido (" + anchoTraducido + " px), y con ui.crudo (el chat) el castellano (" + anchoCrudo + " px)") ? 1 : 0;

        // The joined lines must start with the English sentence, so the whole paragraph is
        // translated before it is cut at width 120.
        java.util.List<String> lineas = probador.wrapText(pincel, fuente,
                "Menos cuadros, menos trabajo para tu máquina. En 0 se dibuja uno por cada pasada de tu monitor.", 120);
        ok &= printCheck(String.join(" ", lineas).startsWith("Fewer frames, less work"),
                "un párrafo se traduce entero antes de cortarlo en renglones (" + lineas.size() + ")") ? 1 : 0;

        pincel.dispose();
        Localizer.setLanguage("es");
        System.out.println(ok == 1 ? "IDIOMA BIEN" : "IDIOMA NO ANDA");
        System.exit(ok ^ 1);
    }

    /**
     * Returns the condition so callers can fold it straight into their flag.
     */
    private static boolean printCheck(boolean condition, String detail) {
        System.out.println((condition ? "IDIOMA ok: " : "IDIOMA MAL: ") + detail);
        return condition;
    }

    private static void testAvatar() throws Exception {
        // The real file's modification time, or -1 if it is absent, is compared at the end to show
        // it was never written.
        java.nio.file.Path genuino = PreferenceStore.settingsFile();
        long marcaOriginal = java.nio.file.Files.exists(genuino)
                ? java.nio.file.Files.getLastModifiedTime(genuino).toMillis() : -1L;

        // user.home points to a temporary folder so the real settings file stays untouched
        java.nio.file.Path sandbox = java.nio.file.Files.createTempDirectory("motor-avatar-");
        String hogarGenuino = System.getProperty("user.home");
        boolean passes = true;
        try {
            System.setProperty("user.home", sandbox.toString());
            java.nio.file.Path propio = PreferenceStore.settingsFile();
            // Stops at once if settingsFile does not follow user.home into the sandbox, so no
            // check can write the real file.
            if (propio.equals(genuino) || !propio.startsWith(sandbox)) {
                System.out.println("AVATAR MAL: no se pudo apartar la carpeta de prueba");
                System.exit(1);
            }
            // medio is a lone high surrogate, while fuego is a full surrogate pair.
            String medio = "\uD83D";
            String fuego = "\uD83D\uDD25";

            // Tags keep at most two UTF-16 units without splitting a pair. For "a"+fuego, the
            // first two units would split the pair, so only "a" remains. "⚽9" fits in two units. A
            // lone surrogate or an empty string gives null.
            String[][] etiquetas = {
                    {"xy", "xy"},
                    {"abc", "ab"},
                    {"a", "a"},
                    {fuego, fuego},
                    {fuego + fuego, fuego},
                    {"a" + fuego, "a"},
                    {medio, null},
                    {"", null},
                    {"⚽" + "9", "⚽" + "9"},
            };
            for (String[] caso : etiquetas) {
                String obtenida = Action.readTag(caso[0]);
                passes &= logAvatarCheck(Objects.equals(obtenida, caso[1]),
                        "/avatar " + escapeNonAscii(caso[0]) + " queda en " + escapeNonAscii(obtenida));
            }
            passes &= logAvatarCheck(Action.readTag(null) == null, "sin nada, no hay avatar");

            String[] valores = {"xy", fuego, "⚽", "ñá", "#!", "=:", "\\x", "!a", ":)"};
            for (String valor : valores) {
                // Every read uses a new instance, so the value must come back from the file, not
                // from memory.
                PreferenceStore siSale = new PreferenceStore(false);
                siSale.setValue("avatar", valor);
                String deVuelta = new PreferenceStore(false).getString("avatar", null);
                passes &= logAvatarCheck(valor.equals(deVuelta),
                        "guardado " + escapeNonAscii(valor) + ": al abrir de nuevo se lee " + escapeNonAscii(deVuelta));
            }

            // Setting null must remove the key entirely.
            new PreferenceStore(false).setValue("avatar", null);
            passes &= logAvatarCheck(new PreferenceStore(false).getString("avatar", null) == null,
                    "al borrarlo no queda ninguno guardado");

            // "a" plus a half emoji must be stored as just "a". A later setValue on the same
            // instance must still reach the file.
            PreferenceStore unaLinea = new PreferenceStore(false);
            unaLinea.setValue("avatar", "a" + medio);
            unaLinea.setValue("nh_despues", "1");
            PreferenceStore releido = new PreferenceStore(false);
            passes &= logAvatarCheck("a".equals(releido.getString("avatar", null)),
                    "medio emoji: se guarda sin la mitad suelta (" + escapeNonAscii(releido.getString("avatar", null)) + ")");
            passes &= logAvatarCheck("1".equals(releido.getString("nh_despues", null)),
                    "y los ajustes que se cambian después se siguen guardando");
            passes &= logAvatarCheck(!java.nio.file.Files.exists(propio.resolveSibling("ajustes.properties.tmp")),
                    "sin dejar un archivo a medias");

            long marcaDespues = java.nio.file.Files.exists(genuino)
                    ? java.nio.file.Files.getLastModifiedTime(genuino).toMillis() : -1L;
            passes &= logAvatarCheck(marcaDespues == marcaOriginal,
                    "y todo en una carpeta aparte: lo guardado de verdad no se tocó");
        } finally {
            // Children sort after their parents, so reverse order deletes files before the folders
            // that hold them.
            System.setProperty("user.home", hogarGenuino);
            try (java.util.stream.Stream<java.nio.file.Path> caminos = java.nio.file.Files.walk(sandbox)) {
                caminos.sorted(java.util.Comparator.reverseOrder()).forEach(camino -> camino.toFile().delete());
            }
        }
        // Only a failure exits here; on success the method simply returns.
        System.out.println(passes ? "AVATAR BIEN" : "AVATAR CON FALLAS");
        if (!passes) {
            System.exit(1);
        }
    }
}
