package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

/** UiPainter mide y corta en renglones el texto ya traducido. */
class UiPaintTest {

    @Test
    void measuresAndWrapsTranslatedText() {
        System.setProperty("java.awt.headless", "true");
        Localizer.setLanguage("en");
        Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).createGraphics();
        try {
            UiPainter ui = new UiPainter();
            Font font = ui.regularFont;
            // Se mide lo traducido; con noLayoutCache (el chat) se mide el castellano crudo.
            int translated = ui.measureText(g, font, "Configuración");
            assertEquals(ui.measureText(g, font, "Settings"), translated);
            ui.noLayoutCache = true;
            assertNotEquals(translated, ui.measureText(g, font, "Configuración"));
            ui.noLayoutCache = false;

            // El párrafo se traduce entero antes de cortarlo, y cada renglón entra en el ancho.
            List<String> lines = ui.wrapText(g, font, "Menos cuadros, menos trabajo para tu máquina. "
                    + "En 0 se dibuja uno por cada pasada de tu monitor.", 120);
            assertTrue(lines.size() > 2, lines.toString());
            assertTrue(String.join(" ", lines).startsWith("Fewer frames, less work"), lines.toString());
            for (String line : lines) {
                assertTrue(ui.measureText(g, font, line) <= 120, line);
            }
        } finally {
            g.dispose();
            Localizer.setLanguage("es");
        }
    }
}
