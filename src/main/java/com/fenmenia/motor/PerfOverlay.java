package com.fenmenia.motor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * El medidor de arriba a la izquierda. Normalmente muestra los cuadros y el
 * ping; tras un cuadro lento o un ping alto muestra el aviso durante 6 s.
 */
final class PerfOverlay {
        // Los colores fijos se crean una vez.
        private static final Color BG   = new Color(6, 12, 26, 170);
        private static final Color TEXT = new Color(0xDCE6F5);
        private static final Color WARN = new Color(0xFFD166);

    private String lastMessage = "";
    private long messageUntil;
    private long resetAt;

    // El último aviso mostrado, para leerlo desde otro hilo.
    volatile String shownText = "";

    void reset() {
        resetAt = System.nanoTime();
        lastMessage = "";
        messageUntil = 0;
    }

    /**
     * Dibuja el medidor. Pasados 3 s desde reset(), avisa de un cuadro lento (tu equipo
     * trabó al juego) o de un ping alto (tu conexión).
     */
    void draw(Graphics2D g2, UiPainter ui, int fps, double drawMs, double pingMs) {
        long now = System.nanoTime();
        // Only reset sets resetAt. This becomes true 3 s after reset and stays true, so no
        // warning is raised before then.
        boolean armed = (now - resetAt) > 3_000_000_000L;

        // Cuadro lento: su equipo trabó al juego.
        if (armed && drawMs >= 120) {
            lastMessage = "🐢 Tu equipo se trabó " + Math.round(drawMs) + " ms";
            messageUntil = now + 6_000_000_000L;
            // shownText keeps the last warning even after it leaves the screen.
            shownText = lastMessage;
        }
        // Ping alto: se contiene si ya hay un aviso a la vista (uno avisa a la vez).
        else if (armed && pingMs >= 200 && now > messageUntil) {
            lastMessage = "🌐 Tu conexión: ping de " + Math.round(pingMs);
            messageUntil = now + 6_000_000_000L;
            shownText = lastMessage;
        }

        boolean onMessage = now < messageUntil;

        String txt;
        if (onMessage) { txt = lastMessage; }
        else {
            // A negative ping means there is none to show, and the ping part is left out.
            String pingPart = (pingMs >= 0) ? " · ping " + Math.round(pingMs) : "";
            txt = fps + " cuadros" + pingPart;
        }
        Font font = ui.getScaledFont(Font.BOLD, 11.5);
        int tw = ui.measureText(g2, font, txt);
        int w = tw + 22, h = 23, x = 8, y = 6;
        g2.setColor(BG);
        // An arc equal to the height gives fully rounded ends. The extra 22 px of width is 11 px
        // of padding on each side.
        g2.fillRoundRect(x, y, w, h, h, h);
        g2.setColor(onMessage ? WARN : TEXT);
        ui.drawText(g2, font, txt, x + 11, UiPainter.centerTextY(g2, font, y, h));
        ui.recordHitbox("medidor", x, y, w, h);
    }
}
