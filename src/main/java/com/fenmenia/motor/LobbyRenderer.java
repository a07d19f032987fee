/*
 * Paints a fixed-width side menu once per frame through UiPainter, where each widget call both
 * draws and tests the pointer in the same pass. drawScreen returns one MenuAction per frame; when
 * several checks fire, the one assigned last wins. It draws the header with the coin pill and the
 * user row at the top. It then draws a room grid from client.rooms, and a score panel and team
 * lists inside a scrollable clip. Footer buttons are anchored upward from the bottom edge. Fields
 * carry state between frames: the selected room, the scroll offset, the join link chosen with
 * ENTRAR, and the two-tap arming used by logout and quit. The fields playerName, loggedIn,
 * userAvatar, avatarCache, liveScore and atTopLevel are only read here.
 */
package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pinta el menú lateral de la ventana. */
final class LobbyRenderer {
    /**
     * Full width of the panel; PADDING is taken off each side, which leaves 272 px of content
     * width for every row.
     */
    static final int PANEL_WIDTH = 300;
    private static final int PADDING = 14;
    private static final int HEADER_HEIGHT = 50;
    private static final int CORNER_RADIUS = 18;
    private static final int ROW_HEIGHT = 46;
    /**
     * Arming window for two-tap confirmations: a second tap must come within 3500 ms of frame time
     * after the first.
     */
    private static final int MESSAGE_TIMEOUT_MS = 3500;

    /**
     * The logout and quit labels also serve as pendingConfirm keys and as the ids drawButton
     * builds for animation, tooltip and hitbox, so changing their text renames those keys too.
     */
    static final String LOGIN_LABEL = "Iniciar sesión";
    static final String LOGOUT_LABEL = "Cerrar sesión";
    static final String QUIT_LABEL = "Cerrar la aplicación";

    /**
     * Panel background; the idle quit button also uses it as its fill, so that button only stands
     * out from the panel on hover.
     */
    private static final Color TOP_BAR_BG = new Color(0x0a1226);
    private static final Color TOP_BAR_EDGE = new Color(255, 255, 255, 28);
    private static final Color DIVIDER = new Color(255, 255, 255, 18);

    private static final Color TEXT_LIGHT = new Color(0xeef2f8);
    private static final Color TEXT_MUTED = new Color(0xa9b4c8);
    private static final Color TEXT_DIM = new Color(0x77839b);

    /**
     * Translucent whites laid over TOP_BAR_BG; the STRONG variants are the hover and press targets
     * that drawButton blends toward.
     */
    private static final Color BUTTON_FILL = new Color(255, 255, 255, 13);
    private static final Color BUTTON_FILL_STRONG = new Color(255, 255, 255, 28);
    private static final Color BUTTON_BORDER = new Color(255, 255, 255, 26);
    private static final Color BUTTON_BORDER_STRONG = new Color(255, 255, 255, 64);

    private static final Color ACCENT_BLUE = new Color(0x38b6ff);
    private static final Color ACCENT_BLUE_LIGHT = new Color(0x6ccbff);
    private static final Color ACCENT_NAVY = new Color(0x04121f);
    /**
     * Same RGB as ACCENT_BLUE with added alpha, so the selected room card reads as a tint of the
     * accent.
     */
    private static final Color SELECTED_ROOM_FILL = new Color(56, 182, 255, 40);
    private static final Color SELECTED_ROOM_BORDER = new Color(56, 182, 255, 190);
    private static final Color ACTION_FILL = new Color(56, 182, 255, 30);
    private static final Color ACTION_BORDER = new Color(56, 182, 255, 64);

    private static final Color COIN_TEXT = new Color(0xffe77c);
    private static final Color COIN_FILL = new Color(255, 231, 124, 20);
    private static final Color COIN_FILL_HOVER = new Color(255, 231, 124, 44);
    private static final Color COIN_BORDER = new Color(255, 231, 124, 70);

    // Colores de los puntitos de equipo.
    private static final Color TEAM_RED_DOT = new Color(0xe56e56);
    private static final Color TEAM_BLUE_DOT = new Color(0x5689e5);
    private static final Color ONLINE_GREEN = new Color(0x2fd680);

    /**
     * Base red for armed and recording states: it is used at full alpha as the border and through
     * withAlpha(…, 80) as the hover fill.
     */
    private static final Color RECORD_FILL = new Color(0xe5383b);
    private static final Color RECORD_ACCENT = new Color(0xf2555a);
    private static final Color DANGER_FILL = new Color(229, 56, 59, 46);
    private static final Color DANGER_FILL_SOFT = new Color(229, 56, 59, 50);

    private static final Color KICK_ACCENT = new Color(0x53fc18);
    private static final Color TWITCH_ACCENT = new Color(0x9146ff);

    /**
     * Icon codes understood by drawIconLabel; each code also fixes the slot width it reserves
     * before the label.
     */
    private static final int ICON_NONE = 0;
    private static final int ICON_SUN = 1;
    private static final int ICON_FULLSCREEN = 2;
    private static final int ICON_DOT_ROUND = 3;
    private static final int ICON_SQUARE = 4;
    private static final int ICON_DOT_SMALL = 5;
    private static final int ICON_COIN = 6;

    private final UiPainter ui;
    private final NanduWebClient client;

    private Font fontTitle;
    private Font fontLabel;
    private Font fontScore;
    private Font fontTiny;
    private Font fontBody;
    private Font fontPlain;
    private Font fontCaption;
    private Font fontButton;
    private Font fontButtonSmall;

    private final BufferedImage logoImage; // isotipo de la cabecera
    private final BufferedImage coinImage;
    /**
     * May be null, in which case drawTeamColumn lists players without avatars.
     */
    MatchOverlay avatarCache;
    /**
     * Key of the highlighted room card; drawScreen replaces it with the most populated room
     * whenever the key is absent from the current list.
     */
    String selectedRoomId;
    // Enlace de la sala elegida con el botón Entrar.
    String pendingJoinId;
    // Última sala pedida que el menú ya seleccionó.
    private String lastRoomId;
    /**
     * Pixels by which the team lists are shifted up; it is clamped every frame and reset to 0 when
     * a room card is clicked.
     */
    private int scrollOffset;
    String playerName;
    boolean loggedIn;
    BufferedImage userAvatar; // avatar del usuario logueado

    // true: la confirmación de salir dice "volver al inicio"; false: "cerrar el programa".
    boolean atTopLevel = true;
    // Armado de los botones que confirman: key del ítem + hora límite.
    private String pendingConfirm;
    /**
     * Compared against ui.frameTimeMs, so arming expires on the UI frame clock rather than on wall
     * time.
     */
    private long confirmDeadline;
    // Desplazamiento de un píxel del botón mientras se mantiene apretado.
    private int pressOffset;
    /**
     * Read as [red, blue], and only when the selected room's linkKey equals the visited room id.
     */
    int[] liveScore;

    /**
     * Loads the logo and coin images once; fonts are not loaded here but on every drawScreen call.
     */
    LobbyRenderer(UiPainter ui, NanduWebClient client) {
        this.ui = ui;
        this.client = client;
        logoImage = ImageScaler.loadImage("/img/logo-chico.png");
        coinImage = ImageScaler.loadImage("/img/moneda.png");
    }

    /**
     * Called at the top of each drawScreen, so fonts follow any scale change in UiPainter between
     * frames; every helper in this class reads these fields.
     */
    private void loadFonts() {
        fontTitle = ui.getScaledFont(2, 15.0);
        fontLabel = ui.getScaledFont(2, 11.0);
        fontScore = ui.getScaledFont(3, 28.0);
        fontTiny = ui.getScaledFont(2, 10.5);
        fontBody = ui.getScaledFont(1, 12.5);
        fontPlain = ui.getScaledFont(0, 11.0);
        fontCaption = ui.getScaledFont(0, 10.5);
        fontButton = ui.getScaledFont(2, 12.5);
        fontButtonSmall = ui.getScaledFont(1, 12.0);
    }

    /**
     * Draws a rounded button and returns true only when the button is enabled and both the click
     * and the drag release land inside it. With defaultHover false it never animates, registers no
     * hitbox and cannot return true. The fill blends from fill to hoverFill by the animation
     * progress keyed on "barra:" plus the label.
     */
    private boolean drawButton(Graphics2D g, int x, int y, int width, int height,
                               Color fill, Color hoverFill, Color border, boolean defaultHover, String hitboxLabel) {
        boolean hovered = defaultHover && ui.isHovered(x, y, width, height);
        boolean pressed = defaultHover && ui.isHoveredWithFocus(x, y, width, height);
        double progress = ui.animate("barra:" + hitboxLabel, hovered);
        // Stored in a field so that the label drawn right after this call, by drawIconLabel or
        // inline, sinks by the same pixel; another drawButton call in between would overwrite it.
        pressOffset = pressed ? 1 : 0;
        g.setColor(UiPainter.blendColor(fill, hoverFill, progress));
        g.fillRoundRect(x, y + pressOffset, width, height, CORNER_RADIUS, CORNER_RADIUS);
        if (border != null) {
            // While pressed the border jumps straight to the strong color instead of following the
            // hover animation.
            g.setColor(UiPainter.blendColor(border, BUTTON_BORDER_STRONG, pressed ? 1 : progress));
            g.drawRoundRect(x, y + pressOffset, width - 1, height - 1, CORNER_RADIUS, CORNER_RADIUS);
        }
        if (defaultHover) ui.recordHitbox(hitboxLabel, x, y, width, height);
        // The tooltip is registered even for a disabled button, with the enabled flag passed
        // along.
        ui.registerTooltip("barra:" + hitboxLabel, defaultHover, x, y, width, height);
        // Requiring the release inside as well means that pressing here and dragging out cancels
        // the action.
        if (defaultHover && ui.isClicked(x, y, width, height) && ui.isDragReleasedIn(x, y, width, height)) {
            return true;
        }
        return false;
    }

    /**
     * Armed only while the key matches and frame time is before the deadline; an expired arm reads
     * as off even though pendingConfirm still holds the key.
     */
    private boolean isConfirming(String actionKey) {
        return actionKey.equals(pendingConfirm) && ui.frameTimeMs < confirmDeadline;
    }

    // Acción armada: el primer toque arma el botón, el segundo (y solo ése) la dispara; si
    // se vence el plazo vuelve a estar apagado.
    private boolean confirmAction(String actionKey, boolean clicked) {
        if (!clicked) return false;
        if (isConfirming(actionKey)) {
            pendingConfirm = null;
            return true;
        }
        // A first tap on a different key re-arms for that key, so only one action is armed at a
        // time, and every first tap restarts the window. Example: a tap at frame time 10000 arms
        // until 13500; a second tap at 12000 fires, while one at 14000 only re-arms.
        pendingConfirm = actionKey;
        confirmDeadline = ui.frameTimeMs + MESSAGE_TIMEOUT_MS;
        return false;
    }

    /**
     * Same test as isConfirming, but returns the armed key, or null when nothing is armed or the
     * arm has expired.
     */
    String getPendingConfirm() {
        return pendingConfirm != null && ui.frameTimeMs < confirmDeadline ? pendingConfirm : null;
    }

    /**
     * Draws the avatar, the account button, and the name and status in a ROW_HEIGHT-tall row. It
     * returns INICIAR on a single tap when logged out, SALIR only on a confirmed second tap when
     * logged in, and NADA otherwise.
     */
    private MenuAction drawUserBar(Graphics2D g, int x, int y, int width) {
        MenuAction action = MenuAction.NADA;
        int left = x + PADDING;
        int contentWidth = width - PADDING * 2;
        int avatarSize = 28;
        int avatarY = y + 9;

        // Logueado y con avatar → su avatar; si no, la silueta.
        if (loggedIn && userAvatar != null) {
            ImageScaler.drawScaled(g, userAvatar, left, avatarY, avatarSize);
        } else {
            g.setColor(BUTTON_FILL_STRONG);
            g.fillOval(left, avatarY, avatarSize, avatarSize);
            g.setColor(TEXT_MUTED);
            IconDrawer.drawIcon(g, 3, left + 7, avatarY + 6.5, 14.0);
        }

        // Botón de cuenta: "Iniciar sesión" (logueado: "Cerrar sesión", que pide confirmación).
        boolean confirming = isConfirming(LOGOUT_LABEL);
        String accountLabel = loggedIn ? LOGOUT_LABEL : LOGIN_LABEL;
        String armedLabel = confirming ? "¿Seguro?" : accountLabel;
        // Sized to fit the longer of the account label and the "¿Seguro?" prompt, plus 22 px, so
        // the button keeps its width when it flips to the armed text.
        int buttonWidth = Math.max(
                ui.measureText(g, fontLabel, accountLabel),
                ui.measureText(g, fontLabel, "¿Seguro?")) + 22;
        int buttonHeight = 28;
        int buttonX = left + contentWidth - buttonWidth;
        // Three styles: armed uses the red danger colors, logged in is neutral, and logged out
        // uses the blue accent. The hitbox label stays accountLabel in every case, so the hover
        // animation carries over between styles.
        boolean clicked = confirming
                ? drawButton(g, buttonX, avatarY, buttonWidth, buttonHeight,
                DANGER_FILL, withAlpha(RECORD_FILL, 80), RECORD_FILL, true, accountLabel)
                : loggedIn
                ? drawButton(g, buttonX, avatarY, buttonWidth, buttonHeight,
                BUTTON_FILL, BUTTON_FILL_STRONG, BUTTON_BORDER, true, accountLabel)
                : drawButton(g, buttonX, avatarY, buttonWidth, buttonHeight,
                ACTION_FILL, ACTION_BORDER, SELECTED_ROOM_BORDER, true, accountLabel);
        g.setColor(confirming ? Color.WHITE : loggedIn ? TEXT_LIGHT : Color.WHITE);
        ui.drawCenteredText(g, fontLabel, armedLabel,
                buttonX, buttonWidth, UiPainter.centerTextY(g, fontLabel, avatarY, buttonHeight) + pressOffset);
        // Mientras está armado el botón dice "¿Seguro?" y registra además su hitbox como armado.
        if (confirming) ui.recordHitbox("armado:" + LOGOUT_LABEL, buttonX, avatarY, buttonWidth, buttonHeight);

        // isConfirming was read before this click is handled, so the armed look first shows on the
        // following frame.
        if (loggedIn) {
            if (confirmAction(LOGOUT_LABEL, clicked)) action = MenuAction.SALIR;
        } else if (clicked) {
            action = MenuAction.INICIAR;
        }

        // The name starts 37 px past the padding (28 px avatar plus a 9 px gap) and is clipped 8
        // px short of the account button.
        int nameX = x + PADDING + 37;
        int nameRight = buttonX - 8;
        int nameWidth = nameRight - nameX;
        String display = (playerName != null && !playerName.isEmpty()) ? playerName : "Sin nombre";
        // Three states: signed in, a name chosen without an account, or no name yet.
        String status = loggedIn ? "con tu cuenta" : (playerName != null && !playerName.isEmpty()) ? "sin cuenta" : "todavía no elegiste";
        g.setColor(TEXT_LIGHT);
        ui.drawClippedText(g, fontButton, display, nameX, y + 21, nameWidth);
        g.setColor(loggedIn ? ONLINE_GREEN : TEXT_DIM);
        ui.drawClippedText(g, fontCaption, status, nameX, y + 35, nameWidth);
        // The hitbox label embeds the shown name and status, and covers the row up to the text's
        // right edge.
        ui.recordHitbox("cuenta:" + display + " · " + status, x + PADDING, y, nameRight - (x + PADDING), ROW_HEIGHT);

        g.setColor(DIVIDER);
        g.fillRect(x + 1, y + ROW_HEIGHT - 1, width - 1, 1);
        return action;
    }

    /**
     * Centers the group of icon slot, 7 px gap and label inside the box, and sinks it by the
     * pressOffset left by the preceding drawButton. Example: an 80 px label with ICON_DOT_SMALL
     * gives 8 + 7 + 80 = 95, so in a 132 px box the group starts at x + 18.
     */
    private void drawIconLabel(Graphics2D g, int x, int y, int width, int height,
                               int icon, String label, Font font, Color textColor, Color iconColor, Color iconFill) {
        int iconWidth = icon == ICON_NONE ? 0
                : icon == ICON_DOT_SMALL ? 8
                : (icon == ICON_DOT_ROUND || icon == ICON_SQUARE) ? 10
                : 15;
        int iconGap = iconWidth == 0 ? 0 : 7;
        int totalWidth = iconWidth + iconGap + ui.measureText(g, font, label);
        int labelX = x + (width - totalWidth) / 2;
        int centerY = y + height / 2 + pressOffset;
        // The icon takes the text color unless its own color is given.
        g.setColor(iconColor != null ? iconColor : textColor);
        switch (icon) {
            case ICON_FULLSCREEN -> drawCornerBrackets(g, labelX + 1, centerY - 6, 12);
            // Sun radius is half its 15 px slot, 7.5 px.
            case ICON_SUN -> drawSun(g, labelX + iconWidth / 2.0, centerY, iconWidth / 2.0, iconFill);
            case ICON_DOT_ROUND -> g.fillOval(labelX, centerY - 5, 10, 10);
            case ICON_SQUARE -> g.fillRoundRect(labelX, centerY - 5, 10, 10, 3, 3);
            case ICON_DOT_SMALL -> g.fillOval(labelX, centerY - 4, 8, 8);
            case ICON_COIN -> ImageScaler.drawScaled(g, coinImage, labelX, centerY - 8, 16);
        }
        g.setColor(textColor);
        ui.drawText(g, font, label, labelX + iconWidth + iconGap, UiPainter.centerTextY(g, font, y, height) + pressOffset);
    }

    /**
     * Draws on a copy of the Graphics so that the translate and the eight 45° rotations do not
     * leak to the caller. The rays reach out to r, a disc of radius 0.72r covers their inner ends,
     * and a 0.32r core in coreColor is painted on top.
     */
    private static void drawSun(Graphics2D g, double cx, double cy, double r, Color coreColor) {
        Graphics2D sun = (Graphics2D) g.create();
        sun.translate(cx, cy);
        for (int ray = 0; ray < 8; ray++) {
            sun.fill(new RoundRectangle2D.Double(-r * 0.2, -r, r * 0.4, r * 0.6, r * 0.16, r * 0.16));
            sun.rotate(Math.PI / 4);
        }
        sun.fill(new Ellipse2D.Double(-r * 0.72, -r * 0.72, r * 1.44, r * 1.44));
        sun.setColor(coreColor);
        sun.fill(new Ellipse2D.Double(-r * 0.32, -r * 0.32, r * 0.64, r * 0.64));
        sun.dispose();
    }

    /**
     * Four L-shaped corners with arms of size/3 (4 px for size 12); the caller's stroke is
     * restored afterwards.
     */
    private static void drawCornerBrackets(Graphics2D g, int x, int y, int size) {
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int notch = size / 3;
        g.drawPolyline(new int[]{x, x, x + notch}, new int[]{y + notch, y, y}, 3);
        g.drawPolyline(new int[]{x + size - notch, x + size, x + size}, new int[]{y, y, y + notch}, 3);
        g.drawPolyline(new int[]{x + size, x + size, x + size - notch}, new int[]{y + size - notch, y + size, y + size}, 3);
        g.drawPolyline(new int[]{x + notch, x, x}, new int[]{y + size, y + size, y + size - notch}, 3);
        g.setStroke(old);
    }

    private static Color withAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /**
     * Negative durations clamp to 0:00, and minutes never roll over into hours. Example: 125000 ms
     * gives "2:05", and 3725000 ms gives "62:05".
     */
    private static String formatTime(long ms) {
        long total = Math.max(0, ms / 1000);
        return (total / 60) + ":" + String.format("%02d", total % 60);
    }

    /**
     * Drops a leading "Futsal" (any case) and the spaces after it, then returns one line, or two
     * when the text is wider than maxWidth − 8 and contains a space. The first line is filled
     * greedily, and every remaining word goes onto the second line regardless of its width.
     */
    private List<String> wrapText(Graphics2D g, String text, int maxWidth) {
        String clean = text.replaceFirst("(?i)^Futsal\\s*", "");
        List<String> lines = new ArrayList<>();
        int available = maxWidth - 8;
        if (ui.measureText(g, fontLabel, clean) > available && clean.contains(" ")) {
            String[] words = clean.split(" ");
            StringBuilder first = new StringBuilder();
            int i = 0;
            // The loop stops before the last word, so the second line always gets at least one
            // word.
            for (; i < words.length - 1; i++) {
                String next = first.length() == 0 ? words[i] : first + " " + words[i];
                // The first word is always taken, even when it alone is too wide.
                if (first.length() > 0 && ui.measureText(g, fontLabel, next) > available) break;
                first.setLength(0);
                first.append(next);
            }
            lines.add(first.toString());
            lines.add(String.join(" ", Arrays.copyOfRange(words, i, words.length)));
            return lines;
        }
        lines.add(clean);
        return lines;
    }

    /**
     * Lists one team's players under a header made of a color square, the title and the player
     * count, then returns the y just below the list. Team code 1 is red and 2 is blue in
     * drawScreen; an empty team shows "nadie" and takes 20 px.
     */
    private int drawTeamColumn(Graphics2D g, int x, int y, int width, NanduWebClient.Room room,
                               int team, Color accent, String title) {
        List<NanduWebClient.RoomPlayer> teamPlayers = new ArrayList<>();
        for (NanduWebClient.RoomPlayer player : room.players) {
            if (player.team == team) teamPlayers.add(player);
        }
        g.setColor(accent);
        g.fillRoundRect(x, y + 5, 10, 10, 4, 4);
        g.setColor(TEXT_MUTED);
        int headerX = x + 17;
        headerX = ui.drawText(g, fontTiny, title, headerX, UiPainter.centerTextY(g, fontTiny, y, 20));
        g.setColor(TEXT_DIM);
        ui.drawText(g, fontTiny, String.valueOf(teamPlayers.size()),
                headerX + 6, UiPainter.centerTextY(g, fontTiny, y, 20));
        y += 22;
        if (teamPlayers.isEmpty()) {
            g.setColor(TEXT_DIM);
            ui.drawText(g, fontPlain, "nadie", x, y + 13);
            return y + 20;
        }
        for (NanduWebClient.RoomPlayer player : teamPlayers) {
            int textX = x;
            // Avatars are looked up by player name; the text is indented 27 px only when an avatar
            // is found.
            BufferedImage avatar = avatarCache == null ? null : avatarCache.getAvatarImage(player.name);
            if (avatar != null) {
                ImageScaler.drawScaled(g, avatar, x, y + 2, 20);
                textX = x + 27;
            }
            g.setColor(TEXT_LIGHT);
            if (player.emoji != null && !player.emoji.isEmpty()) {
                textX = ui.drawText(g, fontBody, player.emoji, textX, y + 17) + 6;
            }
            String elo = player.elo == null ? "" : String.valueOf(player.elo);
            int eloWidth = ui.measureText(g, fontPlain, elo);
            // The name is clipped so that it stops 10 px before the right-aligned elo value.
            ui.drawClippedText(g, fontBody, player.name, textX, y + 17,
                    x + width - textX - eloWidth - 10);
            g.setColor(TEXT_MUTED);
            ui.drawRightText(g, fontPlain, elo, x + width, y + 17);
            y += 24;
        }
        return y;
    }

    /**
     * y is the bottom edge: the 30 px bar is drawn upward from it. Returns true when the brand
     * text area is clicked; this check tests the click alone, with no drag release test.
     */
    private boolean drawFooter(Graphics2D g, int x, int y, int width, String footerRight) {
        int left = x + PADDING;
        int contentWidth = width - PADDING * 2;
        int barHeight = 30;
        int barTop = y - barHeight;
        g.setColor(TOP_BAR_BG);
        g.fillRect(x + 1, barTop, width - 1, barHeight);

        String brandName = "pampabol.example";
        int brandWidth = ui.measureText(g, fontCaption, brandName);
        int brandX = left + contentWidth - brandWidth;
        boolean hovered = ui.isHovered(brandX - 6, barTop + 4, brandWidth + 12, barHeight - 6);
        g.setColor(hovered ? ACCENT_BLUE_LIGHT : ACCENT_BLUE);
        ui.drawText(g, fontCaption, brandName, brandX,
                UiPainter.centerTextY(g, fontCaption, barTop + 2, barHeight - 2));
        if (hovered) {
            g.fillRect(brandX, UiPainter.centerTextY(g, fontCaption, barTop + 2, barHeight - 2) + 2, brandWidth, 1);
        }
        g.setColor(TEXT_DIM);
        ui.drawClippedText(g, fontCaption, footerRight != null ? footerRight : "",
                left, UiPainter.centerTextY(g, fontCaption, barTop + 2, barHeight - 2), contentWidth - brandWidth - 12);
        ui.recordHitbox(brandName, brandX - 6, barTop + 4, brandWidth + 12, barHeight - 6);
        return ui.isClicked(brandX - 6, barTop + 4, brandWidth + 12, barHeight - 6);
    }

    /**
     * NADA means nothing was triggered this frame.
     */
    enum MenuAction { NADA, CONFIG, TIENDA, GRABAR, COMPLETA, KICK, TWITCH, WEB, ENTRAR, INICIAR, SALIR, CERRAR_APP }

    /**
     * visitedRoomId is a room matched through client.findRoom and through linkKey,
     * recordingStartedMs > 0 means a recording is running, and footerRight is optional text for
     * the footer. Checks run top to bottom, and a later hit overwrites action.
     */
    MenuAction drawScreen(Graphics2D g, int x, int y, int height, String visitedRoomId,
                          long recordingStartedMs, boolean recordingAvailable, String footerRight) {
        UiPainter.setAntialiasing(g);
        loadFonts();
        MenuAction action = MenuAction.NADA;

        int width = PANEL_WIDTH;
        int left = x + PADDING;
        int contentWidth = width - PADDING * 2;

        // Fondo del panel y borde izquierdo.
        g.setColor(TOP_BAR_BG);
        g.fillRect(x, y, width, height);
        g.setColor(TOP_BAR_EDGE);
        g.fillRect(x, y, 1, height);
        // The whole-panel hitbox is recorded first, before the widget hitboxes inside it.
        ui.recordHitbox("barra", x, y, width, height);

        // Cabecera: isotipo + marca.
        int brandX = left;
        if (logoImage != null) {
            ImageScaler.drawScaled(g, logoImage, left, y + 12, 26);
            // The title moves right to make room only when the logo loaded.
            brandX = x + 48;
        }
        g.setColor(TEXT_LIGHT);
        ui.drawText(g, fontTitle, "PampaBol", brandX, UiPainter.centerTextY(g, fontTitle, y, HEADER_HEIGHT));

        // Píldora de monedas a la derecha del título.
        // Si hay perfil con saldo usa ése; si no, el del inventario.
        // Sin saldo la pastilla no se pinta.
        NanduWebClient.AccountProfile profile = client.account;
        NanduWebClient.Inventory invForCoins = client.inventory;
        // Profile coins take precedence over inventory coins; when both are missing the pill is
        // skipped.
        Double coins = profile != null && profile.coins != null ? profile.coins
                : invForCoins != null ? invForCoins.coins : null;
        if (coins != null) {
            String coinLabel = NanduWebClient.formatCoins(coins);
            int textWidth = ui.measureText(g, fontButton, coinLabel);
            // 16 px coin + 18 px padding + 9 px, plus the text; the text starts at pillX + 31,
            // just past the coin.
            int pillWidth = 16 + 18 + 9 + textWidth;
            int pillX = x + width - PADDING - pillWidth;
            int pillY = y + 11;
            g.setColor(ui.isHovered(pillX, pillY, pillWidth, 28) ? COIN_FILL_HOVER : COIN_FILL);
            g.fillRoundRect(pillX, pillY, pillWidth, 28, 28, 28);
            g.setColor(COIN_BORDER);
            g.drawRoundRect(pillX, pillY, pillWidth - 1, 27, 28, 28);
            ImageScaler.drawScaled(g, coinImage, pillX + 9, y + 17, 16);
            g.setColor(COIN_TEXT);
            ui.drawText(g, fontButton, coinLabel, pillX + 31, UiPainter.centerTextY(g, fontButton, pillY, 28));
            ui.recordHitbox("pastilla-de-monedas", pillX, pillY, pillWidth, 28);
            if (ui.isClicked(pillX, pillY, pillWidth, 28)) action = MenuAction.TIENDA;
        }

        g.setColor(DIVIDER);
        g.fillRect(x + 1, y + HEADER_HEIGHT - 1, width - 1, 1);

        // Fila de usuario.
        MenuAction userAction = drawUserBar(g, x, y + HEADER_HEIGHT, width);
        // The user row replaces the coin pill's TIENDA only when it produced an action of its own.
        if (userAction != MenuAction.NADA) action = userAction;

        // Pie fijo: cerrar aplicación, tienda, configuración, Kick y Twitch.
        int footerTop = y + height - 44;
        int rowWidth = 132;
        int rightRowWidth = 132;
        int rightRowX = x + width - PADDING - rightRowWidth;

        boolean quitConfirming = isConfirming(QUIT_LABEL);
        // Same armed/idle switch as the logout button; the hitbox label stays QUIT_LABEL so the
        // animation continues.
        boolean quitClicked = quitConfirming
                ? drawButton(g, left, footerTop, contentWidth, 30,
                DANGER_FILL, withAlpha(RECORD_FILL, 80), RECORD_FILL, true, QUIT_LABEL)
                : drawButton(g, left, footerTop, contentWidth, 30,
                TOP_BAR_BG, BUTTON_FILL_STRONG, BUTTON_BORDER, true, QUIT_LABEL);
        String quitLabel = !quitConfirming ? QUIT_LABEL
                : atTopLevel ? "¿Volver al inicio? Tocá otra vez"
                : "¿Cerrar el programa? Tocá otra vez";
        int quitLabelWidth = ui.measureText(g, fontButtonSmall, quitLabel);
        // The quit icon gets a 22 px slot, and the icon plus label are centered together.
        int quitContentX = left + (contentWidth - (22 + quitLabelWidth)) / 2;
        g.setColor(quitConfirming ? Color.WHITE : TEXT_MUTED);
        IconDrawer.drawIcon(g, 27, quitContentX, footerTop + 7.5 + pressOffset, 15.0);
        ui.drawText(g, fontButtonSmall, quitLabel, quitContentX + 22,
                UiPainter.centerTextY(g, fontButtonSmall, footerTop, 30) + pressOffset);
        if (quitConfirming) ui.recordHitbox("armado:" + QUIT_LABEL, left, footerTop, contentWidth, 30);
        if (confirmAction(QUIT_LABEL, quitClicked)) action = MenuAction.CERRAR_APP;

        int row3Y = y + height - 92;
        if (drawButton(g, left, row3Y, rowWidth, 40,
                BUTTON_FILL, BUTTON_FILL_STRONG, BUTTON_BORDER, true, "Tienda")) {
            action = MenuAction.TIENDA;
        }
        drawIconLabel(g, left, row3Y, rowWidth, 40, ICON_COIN, "Tienda", fontButton, TEXT_LIGHT, null, null);
        boolean configHovered = ui.isHovered(rightRowX, row3Y, rightRowWidth, 40);
        if (drawButton(g, rightRowX, row3Y, rightRowWidth, 40,
                ACCENT_BLUE, ACCENT_BLUE_LIGHT, null, true, "Configuración")) {
            action = MenuAction.CONFIG;
        }
        // The sun is shown only if the label plus 22 px fits in 120 px, so at larger font scales
        // the icon drops out.
        int configIcon = ui.measureText(g, fontButton, "Configuración") + 22 <= 120 ? ICON_SUN : ICON_NONE;
        drawIconLabel(g, rightRowX, row3Y, rightRowWidth, 40, configIcon, "Configuración",
                fontButton, ACCENT_NAVY, null, configHovered ? ACCENT_BLUE_LIGHT : ACCENT_BLUE);

        int row2Y = y + height - 140;
        if (drawButton(g, left, row2Y, rowWidth, 32,
                BUTTON_FILL, BUTTON_FILL_STRONG, BUTTON_BORDER, true, "Kick")) {
            action = MenuAction.KICK;
        }
        drawIconLabel(g, left, row2Y, rowWidth, 32,
                ICON_DOT_SMALL, "Kick", fontButtonSmall, TEXT_LIGHT, KICK_ACCENT, null);
        if (drawButton(g, rightRowX, row2Y, rightRowWidth, 32,
                BUTTON_FILL, BUTTON_FILL_STRONG, BUTTON_BORDER, true, "Twitch")) {
            action = MenuAction.TWITCH;
        }
        drawIconLabel(g, rightRowX, row2Y, rightRowWidth, 32,
                ICON_DOT_SMALL, "Twitch", fontButtonSmall, TEXT_LIGHT, TWITCH_ACCENT, null);

        // Título del bloque de streams.
        int row1Y = y + height - 162;
        g.setColor(TEXT_MUTED);
        ui.drawText(g, fontTiny, "STREAMS", left, UiPainter.centerTextY(g, fontTiny, row1Y, 16));
        g.setColor(TEXT_DIM);
        ui.drawRightText(g, fontCaption, "transmitir lo hace OBS", x + width - PADDING,
                UiPainter.centerTextY(g, fontCaption, row1Y, 16));

        int row0Y = y + height - 208;
        if (drawButton(g, left, row0Y, contentWidth, 32,
                BUTTON_FILL, BUTTON_FILL_STRONG, BUTTON_BORDER, true, "Pantalla completa")) {
            action = MenuAction.COMPLETA;
        }
        drawIconLabel(g, left, row0Y, contentWidth, 32,
                ICON_FULLSCREEN, "Pantalla completa", fontButtonSmall, TEXT_LIGHT, null, null);
        List<String> grabHint = ui.wrapText(g, fontCaption,
                "Guarda la repetición en Descargas: se mira en haxball.com/replay. No es un video.",
                contentWidth);
        // The hint grows upward: its top sits at height − 217 − 14 px per line. With 3 lines that
        // is height − 259, and every item above is placed relative to this value.
        int grabHintY = y + height - 217 - grabHint.size() * 14;
        g.setColor(TEXT_DIM);
        for (int i = 0; i < grabHint.size(); i++) {
            ui.drawText(g, fontCaption, grabHint.get(i), left, grabHintY + 11 + i * 14);
        }
        // The record button sits 46 px above the hint; the room list's divider sits 60 px above
        // it.
        int grabberY = grabHintY - 46;
        boolean recording = recordingStartedMs > 0;
        boolean grabberUsable = recording || recordingAvailable;
        if (recording) {
            if (drawButton(g, left, grabberY, contentWidth, 40,
                    DANGER_FILL, withAlpha(RECORD_FILL, 80), RECORD_FILL, true, "Grabar")) {
                action = MenuAction.GRABAR;
            }
            // Blinks every 500 ms of frame time.
            boolean blinkOn = ui.frameTimeMs / 500 % 2 == 0;
            drawIconLabel(g, left, grabberY, contentWidth, 40, ICON_SQUARE,
                    "Detener   " + formatTime(System.currentTimeMillis() - recordingStartedMs),
                    fontButton, Color.WHITE, blinkOn ? RECORD_ACCENT : withAlpha(RECORD_ACCENT, 90), null);
        } else {
            // When no recording can start, the button is drawn disabled, and drawButton then
            // cannot report a click.
            if (drawButton(g, left, grabberY, contentWidth, 40,
                    grabberUsable ? RECORD_FILL : DANGER_FILL_SOFT, RECORD_ACCENT, null,
                    grabberUsable, "Grabar")) {
                action = MenuAction.GRABAR;
            }
            drawIconLabel(g, left, grabberY, contentWidth, 40, ICON_DOT_ROUND,
                    "Grabar", fontButton, grabberUsable ? Color.WHITE : new Color(255, 255, 255, 120), null, null);
        }

        // Divisor y lista de salas.
        int dividerY = grabHintY - 60;
        g.setColor(DIVIDER);
        g.fillRect(x + 1, dividerY, width - 1, 1);

        List<NanduWebClient.Room> rooms = client.rooms;
        // The list starts at y + 96, just under the 50 px header and the 46 px user row.
        int listTop = y + 96;
        int yy = listTop + 12;
        Shape previousClip = g.getClip();
        // Clips the list to the band between its top and the divider; Math.max keeps the height at
        // 0 when the panel is too short.
        g.clipRect(x + 1, listTop, width - 1, Math.max(0, dividerY - listTop));

        // Message precedence: disabled, then offline, then failed, then still searching. The clip
        // is restored and the footer drawn before the early return, so the brand link still works.
        if (rooms.isEmpty()) {
            g.setColor(TEXT_MUTED);
            String emptyMessage;
            if (client.disabled) emptyMessage = "Sin internet: jugando en tu red (LAN).";
            else if (!client.online) emptyMessage = "Sin conexión con PampaBol.";
            else if (client.roomsFailed) emptyMessage = "No se pudo hablar con PampaBol.";
            else emptyMessage = "Buscando las salas…";
            ui.drawText(g, fontButtonSmall, emptyMessage, left, y + 122);
            g.setClip(previousClip);
            if (drawFooter(g, x, dividerY, width, footerRight)) action = MenuAction.WEB;
            return action;
        }

        // Sala pedida desde afuera: se selecciona una vez por id; si no está en la
        // lista queda la selección normal.
        if (visitedRoomId != null && !visitedRoomId.equals(lastRoomId)) {
            NanduWebClient.Room visited = client.findRoom(visitedRoomId);
            if (visited != null) {
                selectedRoomId = visited.key;
                lastRoomId = visitedRoomId;
            }
        }
        if (visitedRoomId == null) lastRoomId = null;

        NanduWebClient.Room selected = null;
        NanduWebClient.Room best = null;
        for (NanduWebClient.Room room : rooms) {
            if (room.key.equals(selectedRoomId)) selected = room;
            // Strict > keeps the first room when player counts tie.
            if (best == null || room.playerCount > best.playerCount) best = room;
        }
        // rooms is non-empty here, so best is never null.
        if (selected == null) { selectedRoomId = best.key; selected = best; }

        // Grilla de salas (hasta cuatro por fila).
        int perRow = Math.min(4, rooms.size());
        int shiftWidth = contentWidth;
        int shiftHeight = 38;
        int rowCount = (rooms.size() + perRow - 1) / perRow;
        for (int row = 0; row < rowCount; row++) {
            int inRow = Math.min(perRow, rooms.size() - row * perRow);
            int cardWidth = (shiftWidth - (inRow - 1) * 6) / inRow;
            for (int col = 0; col < inRow; col++) {
                NanduWebClient.Room room = rooms.get(row * perRow + col);
                int cardX = left + col * (cardWidth + 6);
                boolean isActive = room == selected;
                boolean hovered = ui.isHovered(cardX, yy, cardWidth, shiftHeight);
                g.setColor(isActive ? SELECTED_ROOM_FILL
                        : hovered ? BUTTON_FILL_STRONG : BUTTON_FILL);
                g.fillRoundRect(cardX, yy, cardWidth, shiftHeight, 16, 16);
                g.setColor(isActive ? SELECTED_ROOM_BORDER
                        : hovered ? BUTTON_BORDER_STRONG : BUTTON_BORDER);
                g.drawRoundRect(cardX, yy, cardWidth - 1, shiftHeight - 1, 16, 16);
                Color label = isActive ? Color.WHITE : TEXT_MUTED;
                // Closed rooms keep their label color at reduced alpha.
                if (!room.open) label = withAlpha(label, 105);
                g.setColor(label);
                List<String> lines = wrapText(g, room.name, cardWidth);
                // Lines are 13 px apart and centered vertically in the 38 px card.
                int lineY = yy + (shiftHeight - lines.size() * 13) / 2;
                for (int i = 0; i < lines.size(); i++) {
                    ui.drawCenteredText(g, fontLabel, lines.get(i),
                            cardX, cardWidth, lineY + 10 + i * 13);
                }
                ui.recordHitbox("sala:" + room.key, cardX, yy, cardWidth, shiftHeight);
                // Picking another card resets the scroll so the new room's lists start at the top.
                if (ui.isClicked(cardX, yy, cardWidth, shiftHeight)) {
                    selectedRoomId = room.key;
                    scrollOffset = 0;
                }
            }
            yy += shiftHeight + 6;
        }

        int panel = yy + 4;
        int panelWidth = contentWidth;
        int panelHeight = 64;
        // The live score applies only to the visited room. That room counts as in game only when a
        // live score exists; any other room relies on its own inGame flag.
        int[] live = selected.linkKey != null && selected.linkKey.equals(visitedRoomId) ? liveScore : null;
        boolean inGame = live != null || (selected.inGame
                && !(selected.linkKey != null && selected.linkKey.equals(visitedRoomId)));
        g.setColor(BUTTON_FILL);
        g.fillRoundRect(left, panel, panelWidth, panelHeight, 22, 22);
        g.setColor(BUTTON_BORDER);
        g.drawRoundRect(left, panel, panelWidth - 1, panelHeight - 1, 22, 22);
        int red = live != null ? live[0] : selected.redScore;
        int blue = live != null ? live[1] : selected.blueScore;
        String redText = String.valueOf(red);
        String blueText = String.valueOf(blue);
        int redWidth = ui.measureText(g, fontScore, redText);
        int blueWidth = ui.measureText(g, fontScore, blueText);
        // Red dot 12 + 14 + red + 14 + dash 10 + 14 + blue + 14 + blue dot 12 = red + blue + 90,
        // matching 64 + 26.
        int groupWidth = redWidth + 64 + blueWidth + 26;
        int groupX = left + (panelWidth - groupWidth) / 2;
        // The score row is laid out from yy + 6, which is 2 px above the panel's top at yy + 4.
        int scoreY = UiPainter.centerTextY(g, fontScore, yy + 6, 42);
        g.setColor(TEAM_RED_DOT);
        g.fillRoundRect(groupX, yy + 21, 12, 12, 5, 5);
        g.setColor(TEXT_LIGHT);
        ui.drawText(g, fontScore, redText, groupX + 12 + 14, scoreY);
        g.setColor(TEXT_DIM);
        g.fillRoundRect(groupX + 12 + 14 + redWidth + 14, yy + 26, 10, 2, 2, 2);
        g.setColor(TEXT_LIGHT);
        ui.drawText(g, fontScore, blueText, groupX + 12 + 14 + redWidth + 38, scoreY);
        g.setColor(TEAM_BLUE_DOT);
        g.fillRoundRect(groupX + groupWidth - 12, yy + 21, 12, 12, 5, 5);
        ui.recordHitbox("marcador:" + red + "-" + blue, left, panel, panelWidth, panelHeight);

        String status = !selected.open ? "cerrada"
                : inGame ? "jugando"
                : "sin partido";
        int statusWidth = ui.measureText(g, fontCaption, status);
        // The green dot adds 6 px plus a 5 px gap to the status text, and the pair is centered
        // together.
        int statusSpace = inGame ? 11 : 0;
        int statusX = left + (panelWidth - (statusWidth + statusSpace)) / 2;
        if (inGame) {
            g.setColor(ONLINE_GREEN);
            g.fillOval(statusX, yy + 51, 6, 6);
            statusX += 6 + 5;
        }
        g.setColor(inGame ? ONLINE_GREEN : TEXT_DIM);
        ui.drawText(g, fontCaption, status, statusX, yy + 58);

        yy += 76;
        // The join button appears only for an open room with a link and a linkKey that is not the
        // room already visited; a click stores the link in pendingJoinId.
        if (selected.open && selected.link != null && selected.linkKey != null
                && !selected.linkKey.equals(visitedRoomId)) {
            int buttonHeight = 34;
            if (drawButton(g, left, yy, contentWidth, buttonHeight,
                    ACTION_FILL, ACTION_BORDER, SELECTED_ROOM_BORDER, true, "Entrar a esta sala")) {
                pendingJoinId = selected.link;
                action = MenuAction.ENTRAR;
            }
            drawIconLabel(g, left, yy, contentWidth, buttonHeight,
                    ICON_NONE, "Entrar a esta sala", fontButton, Color.WHITE, null, null);
            yy += buttonHeight + 8;
        }

        int scrollTop = yy + 4;
        // The scroll area ends 90 px above the hint top, which is 30 px above the divider, leaving
        // room for the footer bar.
        int scrollAreaHeight = Math.max(0, grabHintY - 90 - scrollTop);
        // clipRect intersects with the list clip, so the team lists cannot draw over the room grid
        // or past the divider.
        g.clipRect(x + 1, scrollTop, width - 1, scrollAreaHeight);
        int teamTop = scrollTop - scrollOffset;
        int afterRed = drawTeamColumn(g, left, teamTop, shiftWidth, selected, 1, TEAM_RED_DOT, "ROJO");
        int afterBlue = drawTeamColumn(g, left, afterRed + 8, shiftWidth, selected, 2, TEAM_BLUE_DOT, "AZUL");
        int spectators = 0;
        for (NanduWebClient.RoomPlayer player : selected.players) {
            // Team code 0 counts as a spectator.
            if (player.team == 0) spectators++;
        }
        g.setColor(TEXT_DIM);
        ui.drawText(g, fontPlain, spectators + " mirando · " + selected.playerCount + " en la sala",
                left, afterBlue + 20);
        afterBlue += 30;

        // Total height of the lists before scrolling; the offset is clamped to [0, content −
        // area]. Example: content 300 and area 200 give [0, 100]. Each wheel step moves 40 px and
        // takes effect on the next frame.
        int contentHeight = afterBlue + scrollOffset - scrollTop;
        if (ui.isHovered(x, scrollTop, width, scrollAreaHeight)) {
            scrollOffset += ui.frameWheel * 40;
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - scrollAreaHeight)));

        g.setClip(previousClip);
        // Passing dividerY as the bottom puts the footer bar in the 30 px gap between the scroll
        // area and the divider.
        if (drawFooter(g, x, dividerY, width, footerRight)) action = MenuAction.WEB;
        return action;
    }
}
