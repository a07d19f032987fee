package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/**
 * The Settings window, with four tabs.
 *
 * <ul>
 *   <li><b>Sound</b>: checkbox rows for the sound settings.</li>
 *   <li><b>Video</b>: viewport mode, FPS limit, resolution scaling, toggles and chat
 *       options.</li>
 *   <li><b>Input</b>: keys assigned to each game action (grouped by action). The "+"
 *       on each row starts a binding: press a key and it gets assigned to that action;
 *       the × on a key removes it.</li>
 *   <li><b>Misc</b>: the detected location.</li>
 * </ul>
 *
 * All values are saved through {@link PreferenceStore}. The panel is centered on screen.
 */
final class SettingsPanel {
    /**
     * Dark-mode backdrop behind the scrollable body.
     */
    private static final Color panelBackground = new Color(5, 12, 30, 128);
    /**
     * Dark-mode stripe for even rows in the key bindings.
     */
    private static final Color darkStripeColor = new Color(255, 255, 255, 10);

    private final UiPainter widgets;
    private final PreferenceStore settingsStore;

    /**
     * The selected tab: 0 sound, 1 video, 2 input, 3 misc.
     */
    int selectedTab;
    /**
     * The action waiting for a key to be pressed (drives the key-binding capture), or null.
     */
    String pendingBinding;
    /**
     * The detected location shown in "Misc", or null.
     */
    String detectedLocation;
    /**
     * Vertical scroll of the tab body.
     */
    private int scrollOffset;
    /**
     * Badge for the detected location (the country flag).
     */
    HaxballAssets locationBadge;
    /**
     * Tells the panel whether there is a second player. Defaults to false.
     */
    BooleanSupplier hasSecondPlayer = () -> false;
    /**
     * Which player's keys are being edited: 1 or 2. Each player has their own key map.
     */
    int activePlayer = 1;

    static final String[] tabNames = {"Sound", "Video", "Input", "Misc"};

    SettingsPanel(UiPainter widgets, PreferenceStore settingsStore) {
        this.widgets = widgets;
        this.settingsStore = settingsStore;
    }

    /**
     * Saves a setting and notifies that there were changes (so they can be persisted).
     */
    private void saveSetting(String id, Object value) {
        settingsStore.setValue(id, value);
        // Every saved value also runs onChange, so persistence follows each edit.
        onChange.run();
    }

    /**
     * Draws a checkbox row per sound setting and returns the height used.
     */
    private int drawSoundSection(Graphics2D g2, int x, int contentY, int contentWidth) {
        /* ID of the sound setting → label for its row. */
        String[][] rows = {{"sound_main", "Sounds enabled"},
                {"sound_chat", "Chat sound enabled"}, {"sound_highlight", "Nick highlight sound enabled"},
                {"sound_crowd", "Crowd sound enabled"}};
        int y = contentY;
        for (String[] row : rows) {
            // A sound setting that was never saved counts as enabled.
            boolean current = settingsStore.getBoolean(row[0], true);
            boolean checked = widgets.drawCheckbox(g2, x, y, contentWidth, row[1], current);
            if (checked != current) {
                saveSetting(row[0], checked);
            }
            y += 31;
        }
        // Rows advance 31 px, but the last one only needs its 25 px height: four rows give 3*31+25
        // = 118.
        return y - contentY - 6;
    }

    /**
     * Draws a row with a label and a dropdown after it. It returns the index
     * of the selected option.
     */
    private int drawDropdownRow(Graphics2D g2, int x, int y, String text, String[] options, int current) {
        /* The label goes on the left and the dropdown right after it, as wide as its longest option. */
        g2.setColor(UiPainter.whiteText);
        Font font = widgets.regularFont;
        int textY = UiPainter.centerTextY(g2, font, y, 25);
        // drawText returns the x where the text ends, which is used to place the dropdown.
        int gapX = widgets.drawText(g2, font, text, x, textY);
        int width = 0;
        for (String option : options) {
            width = Math.max(width, widgets.measureText(g2, widgets.regularFont, option));
        }
        // The dropdown starts 10 px after the label and is 30 px wider than its longest option.
        return widgets.drawDropdown(g2, text, gapX + 10, y, width + 30, 25, options, current, true, UiPainter.defaultMenuColors, widgets.regularFont);
    }

    /**
     * Option lists for the Video tab dropdowns.
     */
    static final String[] fpsLimitOptions = {"None (Recommended)", "30"};
    static final String[] resolutionLabels = {"100%", "75%", "50%", "25%"};
    static final double[] resolutionScales = {1.0, 0.75, 0.5, 0.25};
    static final String[] chatBackgroundModes = {"Full", "Compact"};
    /**
     * Zebra-grid tone for even rows in the key bindings.
     */
    private static final Color stripeColor = new Color(0x222C31);
    /**
     * Classic-theme fill of the key chips and player buttons: idle and hovered.
     */
    private static final Color keyInactiveColor = new Color(0x2F3C43);
    private static final Color keyActiveColor = new Color(0x3A4952);

    /**
     * Supplies the current viewport mode; -1 maps to the first option.
     */
    IntSupplier viewportModeSupplier = () -> -1;
    /**
     * Applies the chosen viewport mode index.
     */
    IntConsumer viewportModeSetter = index -> {
    };
    /**
     * Runs whenever a setting is changed, so it can be saved.
     */
    Runnable onChange = () -> {
    };

    private int drawVideoSection(Graphics2D g2, int x, int contentY, int contentWidth) {
        /* Viewport Mode and FPS Limit: dropdowns with the real option list, right after the label. */
        int currentV = viewportModeSupplier.getAsInt();
        // The stored mode is shifted by one and clamped to the list. -1 shows "Dynamic", 0 shows
        // "Restricted 840x410", and out-of-range values stick to either end.
        int selectedMode = Math.max(0, Math.min(PreferenceStore.viewportModes.length - 1, currentV + 1));
        int chosenMode = drawDropdownRow(g2, x, contentY, "Viewport Mode:", PreferenceStore.viewportModes, selectedMode);
        if (chosenMode != selectedMode) {
            // Inverse of the shift above: option index 0 is handed back as -1.
            viewportModeSetter.accept(chosenMode - 1);
            onChange.run();
        }
        int fpsRow = contentY + 31;
        // Only a stored 1 shows "30". Any other value shows "None (Recommended)".
        int fpsSelected = (settingsStore.getInt("fps_limit", 0) == 1) ? 1 : 0;
        int chosenFps = drawDropdownRow(g2, x, fpsRow, "FPS Limit:", fpsLimitOptions, fpsSelected);
        if (chosenFps != fpsSelected) {
            saveSetting("fps_limit", chosenFps);
        }

        int resolutionRow = contentY + 62;
        double resolutionScale = settingsStore.getDouble("resolution_scale", 1.0);
        int resolutionSelected = 0;
        // Picks the first scale not above the stored one. Stored 0.6 skips 1.0 and 0.75 and stops
        // at "50%". Stored 1.2 gives "100%". Anything below 0.25, or NaN (every comparison is
        // false), ends on the last entry, "25%".
        for (int index = 0; index < resolutionScales.length - 1 && !(resolutionScales[index] <= resolutionScale); index++) {
            resolutionSelected = index + 1;
        }
        int chosenResolution = drawDropdownRow(g2, x, resolutionRow, "Resolution Scaling:", resolutionLabels, resolutionSelected);
        if (chosenResolution != resolutionSelected) {
            saveSetting("resolution_scale", resolutionScales[chosenResolution]);
        }

        /* Toggles: checkbox rows.*/
        int y = contentY + 93;
        String[][] toggles = {{"team_colors", "Custom team colors enabled"},
                {"show_indicators", "Show chat indicators"}, {"show_avatars", "Show player avatars"}};
        for (String[] toggle : toggles) {
            boolean current = settingsStore.getBoolean(toggle[0], true);
            boolean checked = widgets.drawCheckbox(g2, x, y, contentWidth, toggle[1], current);
            if (checked != current) {
                saveSetting(toggle[0], checked);
            }
            y += 31;
        }
        /* Chat opacity: the value goes after the label and the slider after it.*/
        double opacity = settingsStore.getDouble("chat_opacity", 0.80);
        g2.setColor(UiPainter.whiteText);
        Font font = widgets.regularFont;
        int textY = UiPainter.centerTextY(g2, font, y, 25);
        widgets.drawText(g2, font, "Chat opacity", x, textY);
        // The number and the slider sit further right in Dark Mode. Both chat rows share these
        // offsets.
        int numX = UiPainter.darkTheme ? x + 142 : x + 125;
        int sliderX = UiPainter.darkTheme ? x + 182 : x + 165;
        widgets.drawText(g2, widgets.regularFont, formatPercent(opacity), numX, UiPainter.centerTextY(g2, widgets.regularFont, y, 25));
        double newOpacity = widgets.drawSlider(g2, "Chat opacity", sliderX, y, 120, 25, 0.5, 1.0, 0.01, opacity, UiPainter.fieldFill);
        // Saves only on a real move, so floating-point noise does not trigger onChange every
        // frame.
        if (Math.abs(newOpacity - opacity) > 1e-9) {
            // Stored rounded to two decimals, e.g. 0.934 is saved as 0.93.
            saveSetting("chat_opacity", Math.round(newOpacity * 100) / 100.0);
        }
        /* Chat focus height: fixed-range slider, the value goes before it.*/
        y += 31;
        int focusHeight = settingsStore.getInt("chat_focus_height", 140);
        g2.setColor(UiPainter.whiteText);
        font = widgets.regularFont;
        textY = UiPainter.centerTextY(g2, font, y, 25);
        widgets.drawText(g2, font, "Chat focus height", x, textY);
        widgets.drawText(g2, widgets.regularFont, String.valueOf(focusHeight), numX, UiPainter.centerTextY(g2, widgets.regularFont, y, 25));
        // The slider returns a double, rounded so focusHeight stays an int and is compared
        // exactly.
        int newFocus = (int) Math.round(widgets.drawSlider(g2, "Chat focus height", sliderX, y, 120, 25, 0, 400, 10, focusHeight, UiPainter.fieldFill));
        if (newFocus != focusHeight) {
            saveSetting("chat_focus_height", newFocus);
        }
        /* Chat background width: full↔compact dropdown.*/
        y += 31;
        // Only the exact string "full" selects Full. Missing or unknown values show Compact.
        int chatBgSelected = "full".equals(settingsStore.getString("chat_bg_mode", "compact")) ? 0 : 1;
        int chatBgChoice = drawDropdownRow(g2, x, y, "Chat background width:", chatBackgroundModes, chatBgSelected);
        if (chatBgChoice != chatBgSelected) {
            saveSetting("chat_bg_mode", chatBgChoice == 0 ? "full" : "compact");
        }
        // The last row is 25 px tall, so its bottom is y + 25.
        return y + 25 - contentY;
    }

    /**
     * Formats a value rounded to at most 2 decimals, without a trailing ".0" (0.93 → "0.93", 1.0 → "1").
     */
    private static String formatPercent(double value) {
        // Rounds to two decimals: 0.934 becomes 93.4, then 93, then 0.93. A whole value like 1.0
        // loses its ".0".
        String text = String.valueOf(Math.round(value * 100.0) / 100.0);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /**
     * Which player's keys are being edited right now: {@code activePlayer} if there is a
     * second player, or player 1 if not.
     */
    private int getActivePlayer() {
        // activePlayer may stay 2 after the second player is gone. Editing falls back to player 1
        // until the supplier reports a second player again.
        return (activePlayer == 2 && hasSecondPlayer.getAsBoolean()) ? 2 : 1;
    }

    /**
     * Draws the key bindings of the edited player (with a player selector when there is a
     * second player) and returns the height they use.
     */
    private int drawInputSection(Graphics2D g2, int x, int contentY, int contentWidth) {
        int y = contentY;
        int player = getActivePlayer();
        // The map goes key → action, so one action may own several keys but a key belongs to at
        // most one action.
        Map<String, String> bindings = settingsStore.getKeyMap(player);
        /* Player selector row, only when there is a second player.*/
        if (hasSecondPlayer.getAsBoolean()) {
            String[] labels = {"Player 1", "Player 2"};
            // 6 px margins on both sides and between the two buttons take 18 px. A 360 px content
            // width gives two 171 px buttons.
            int buttonWidth = (contentWidth - 18) / 2;
            for (int player2 = 0; player2 < 2; player2++) {
                int tabX = x + 6 + player2 * (buttonWidth + 6);
                int tabY = y + 4;
                boolean activeTab = (player == player2 + 1);
                boolean hovered = widgets.isHovered(tabX, tabY, buttonWidth, 25);
                /* The chosen player takes the accent fill (with dark text in Dark Mode); the others the button fill.*/
                g2.setColor(activeTab
                        ? (UiPainter.darkTheme ? UiPainter.whiteText : new Color(0x244967))
                        : (UiPainter.darkTheme ? (hovered ? UiPainter.buttonGradient[1] : UiPainter.buttonGradient[0])
                        : (hovered ? keyActiveColor : keyInactiveColor)));
                g2.fillRoundRect(tabX, tabY, buttonWidth, 25, 14, 14);
                g2.setColor(activeTab && UiPainter.darkTheme ? new Color(0x0B1A33) : UiPainter.whiteText);
                widgets.drawCenteredText(g2, widgets.boldFont, labels[player2], tabX, buttonWidth, UiPainter.centerTextY(g2, widgets.boldFont, tabY, 25));
                widgets.recordHitbox("jugador:" + (player2 + 1), tabX, tabY, buttonWidth, 25);
                if (widgets.isClicked(tabX, tabY, buttonWidth, 25)) {
                    // The switch shows from the next frame. This frame's rows were already read
                    // with the earlier player.
                    activePlayer = player2 + 1;
                }
            }
            y += 35;
            if (player == 1) {
                /* Note shown while editing player 1.*/
                g2.setColor(new Color(255, 255, 255, 160));
                widgets.drawText(g2, widgets.regularFont, "Las que tenga el Player 2 no le valen al 1.", x + 6, UiPainter.centerTextY(g2, widgets.regularFont, y, 20));
                y += 24;
            }
        }
        /* One row per action: the action name on the left, then its key chips and a "+" button,
         * wrapping to more lines when the row runs out of width.
         * Even rows get a background stripe.*/
        String clicked = null;
        for (int actionIndex = 0; actionIndex < PreferenceStore.ACTIONS.length; actionIndex++) {
            String action = PreferenceStore.ACTIONS[actionIndex];
            List<String> keys = new ArrayList<>();
            for (Map.Entry<String, String> entry : bindings.entrySet()) {
                if (action.equals(entry.getValue())) {
                    keys.add(entry.getKey());
                }
            }
            /* The chips to draw and where each one ends up, so the row can be made as tall as needed before painting it.*/
            int labelWidth = Math.max(50, widgets.measureText(g2, widgets.boldFont, action)) + 10;
            int cursor = x + 6 + labelWidth;
            int column = 1;
            /* Where each chip goes: some to the right, others wrapped to the line below, all before any is drawn.*/
            int[] keyX = new int[keys.size() + 1];
            int[] keyRow = new int[keys.size() + 1];
            int[] keyWidth = new int[keys.size() + 1];
            for (int index = 0; index <= keys.size(); index++) {
                /* Size of this chip: key text plus room for its × (the last slot is the "+" button).*/
                int chipWidth = index < keys.size()
                        ? widgets.measureText(g2, widgets.regularFont, PreferenceStore.stripKeyPrefix(keys.get(index))) + 26 : 20;
                int chipRight = x + contentWidth - 6;
                // A chip wraps only if the cursor has moved past the label. A chip that is too
                // wide for an empty line stays there instead of opening endless empty lines.
                if (cursor + chipWidth + 4 > chipRight && cursor > x + 6 + labelWidth) {
                    /* It does not fit: back to the left, one line down.*/
                    column++;
                    cursor = x + 6 + labelWidth;
                    /* (a single chip wider than the whole row still overflows) */
                }
                keyX[index] = cursor + 2;
                keyRow[index] = column - 1;
                keyWidth[index] = chipWidth;
                cursor = keyX[index] + chipWidth + 2;
            }
            // Each chip line is 29 px, plus 6 px above and 6 below. Two lines give 2*29+12 = 70.
            int rowHeight = column * 29 + 12;
            /* Background stripe on even rows: rounded translucent white in Dark Mode, a flat gray otherwise.*/
            if (actionIndex % 2 == 0) {
                g2.setColor(UiPainter.darkTheme ? darkStripeColor : stripeColor);
                if (UiPainter.darkTheme) {
                    g2.fillRoundRect(x, y, contentWidth, rowHeight, 14, 14);
                } else {
                    g2.fillRect(x, y, contentWidth, rowHeight);
                }
            }
            /* a) The action name.*/
            g2.setColor(UiPainter.whiteText);
            Font nameFont = widgets.boldFont;
            widgets.drawText(g2, nameFont, action, x + 6, UiPainter.centerTextY(g2, nameFont, y + 6, 29));
            /* b) Its key chips, each with a × to remove it.*/
            for (int index = 0; index < keys.size(); index++) {
                int keyLeft = keyX[index];
                int rowY = y + 6 + keyRow[index] * 29;
                int capTop = rowY + 2;
                boolean keyHovered = widgets.isHovered(keyLeft, capTop, keyWidth[index], 25);
                /* Chip fill for each state in Default/Dark Mode.*/
                g2.setColor(UiPainter.darkTheme ? (keyHovered ? UiPainter.buttonGradient[1] : UiPainter.buttonGradient[0])
                        : (keyHovered ? keyActiveColor : keyInactiveColor));
                g2.fillRoundRect(keyLeft, capTop, keyWidth[index], 25, 14, 14);
                if (UiPainter.darkTheme) {
                    /* Outline in Dark Mode.*/
                    g2.setColor(keyHovered ? UiPainter.focusOutline : UiPainter.outlineColor);
                    g2.drawRoundRect(keyLeft, capTop, keyWidth[index] - 1, 24, 14, 14);
                }
                g2.setColor(UiPainter.whiteText);
                // The × is placed after the key text, using the end x that drawText returns.
                int gripX = widgets.drawText(g2, widgets.regularFont, PreferenceStore.stripKeyPrefix(keys.get(index)), keyLeft + 5, UiPainter.centerTextY(g2, widgets.regularFont, capTop, 25));
                /* The ×, dimmer when the mouse is not over the chip.*/
                if (!keyHovered) {
                    g2.setColor(new Color(255, 255, 255, 153));
                }
                Stroke oldGripStroke = g2.getStroke();
                g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.drawLine(gripX + 5, rowY + 11, gripX + 11, rowY + 17);
                g2.drawLine(gripX + 5, rowY + 17, gripX + 11, rowY + 11);
                g2.setStroke(oldGripStroke);
                /* Hit areas: the whole chip, and the part from the × on, which removes the key when clicked.*/
                widgets.recordHitbox("tecla:" + action + ":" + keys.get(index), keyLeft, capTop, keyWidth[index], 25);
                // The remove area runs from just past the text to the chip's right edge, covering
                // the ×.
                widgets.recordHitbox("sacar:" + action + ":" + keys.get(index), gripX + 1, capTop, keyWidth[index] - (gripX + 1 - keyLeft), 25);
                if (widgets.isClicked(gripX + 1, capTop, keyWidth[index] - (gripX + 1 - keyLeft), 25)) {
                    // Only the clicked key is remembered here. It is removed after every row is
                    // drawn, so the whole frame paints from one unchanged map. If several hitboxes
                    // report a click, the last one drawn wins.
                    clicked = keys.get(index);
                }
            }
            /* c) The "+", after its keys: click it and press any key to bind it to this action.*/
            int plusX = keyX[keys.size()];
            int plusRowY = y + 6 + keyRow[keys.size()] * 29;
            g2.setColor(widgets.isHovered(plusX, plusRowY + 2, 20, 25) ? UiPainter.whiteText : new Color(255, 255, 255, 190));
            Stroke oldPlusStroke = g2.getStroke();
            g2.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int plusCenterY = plusRowY + 14;
            g2.drawLine(plusX + 5, plusCenterY, plusX + 15, plusCenterY);
            g2.drawLine(plusX + 10, plusCenterY - 5, plusX + 10, plusCenterY + 5);
            g2.setStroke(oldPlusStroke);
            widgets.recordHitbox("mas:" + action, plusX, plusRowY + 2, 20, 25);
            if (widgets.isClicked(plusX, plusRowY + 2, 20, 25)) {
                // Setting this locks the panel's input from the next frame and shows the "Press a
                // key" overlay.
                pendingBinding = action;
            }

            y += rowHeight;
        }
        /* We remove the key clicked from its action and save.*/
        if (clicked != null) {
            bindings.remove(clicked);
            // The edited map is written back through the store before the change is announced.
            settingsStore.setKeyMap(player, bindings);
            onChange.run();
        }
        return y - contentY;
    }

    /* ───────────── "Misc" tab ───────────── */
    private int drawMiscSection(Graphics2D g2, int x, int contentY, int contentWidth) {
        g2.setColor(UiPainter.whiteText);
        int textY = UiPainter.centerTextY(g2, widgets.regularFont, contentY, 25);
        // A null or empty location shows a dash and still takes the usual 25 px row.
        if (detectedLocation == null || detectedLocation.isEmpty()) {
            widgets.drawText(g2, widgets.regularFont, "Detected location: —", x, textY);
            return 25;
        }
        /* Text + country flag; if the flag is not drawn, only the text remains.*/
        int afterLabel = widgets.drawText(g2, widgets.regularFont, "Detected location: ", x, textY);
        /* The flag sits inside the 25 px row.*/
        if (locationBadge != null && locationBadge.drawFlag(g2, detectedLocation, afterLabel, contentY + 7)) {
            afterLabel += 20;
        }
        g2.setColor(UiPainter.whiteText);
        widgets.drawText(g2, widgets.regularFont, detectedLocation.toUpperCase(), afterLabel, textY);
        widgets.recordHitbox("Detected location", x, contentY, contentWidth, 25);
        return 25;
    }

    /**
     * Escape handling: cancels a pending key binding if there is one, otherwise defers
     * to the widgets (open dropdowns).
     */
    boolean cancelKeyBinding() {
        // Returning true tells the caller that Escape was used up here.
        if (pendingBinding != null) {
            pendingBinding = null;
            return true;
        }
        /* It also closes the dropdowns when they are open.*/
        return widgets.consumeDropdownOpen();
    }

    /**
     * Assigns the captured key to the waiting action and saves.
     */
    void bindKey(String key) {
        String action = pendingBinding;
        // Cleared before the checks, so a null key or a missing action still ends the capture.
        pendingBinding = null;
        if (action == null || key == null) {
            return;
        }
        int player = getActivePlayer();
        Map<String, String> bindings = settingsStore.getKeyMap(player);
        /* The same key is not assigned to two actions, so if it was already used we let it go.*/
        if (!bindings.containsKey(key)) {
            bindings.put(key, action);
            settingsStore.setKeyMap(player, bindings);
            onChange.run();
        }
    }

    /**
     * Draws the centered panel. When it returns true, the user closed it.
     */
    boolean drawPanel(Graphics2D g2, int screenWidth, int screenHeight) {
        MenuRenderer.applyRenderHints(g2);
        /* Centered panel.*/
        int panelWidth = Math.min(400, screenWidth - 10);
        int panelHeight = Math.min(500, screenHeight - 10);
        int panelX = (screenWidth - panelWidth) / 2;
        // Top margin never below 5 px, so the header stays on screen.
        int panelY = Math.max(5, (screenHeight - panelHeight) / 2);
        int innerPad = 10;
        int contentX = panelX + innerPad;
        int contentWidth = panelWidth - innerPad * 2;

        /* While a key is being pressed to bind it, the rest of the UI does not react (no button can be clicked); pressing esc is captured separately.*/
        boolean savedInputLocked = widgets.inputLocked;
        if (pendingBinding != null) {
            widgets.inputLocked = true;
        }

        /* Surface and header: the settings title and, to its right, a Close button.*/
        widgets.drawPanel(g2, panelX, panelY, panelWidth, panelHeight);
        int closeButtonWidth = widgets.getButtonWidth(g2, "Close");
        int tabY = widgets.drawSectionHeader(
                g2, "Settings", contentX, panelY + innerPad, contentWidth,
                contentWidth - closeButtonWidth - 10);
        boolean closed = widgets.drawButton(g2, panelX + panelWidth - innerPad - closeButtonWidth,
                panelY + innerPad + 2 - (UiPainter.getRowHeight() - 25) / 2, closeButtonWidth, UiPainter.getRowHeight(), "Close", true);

        /* Tabs: their width follows the text, with a small gap between them.*/
        int[] tabWidths = new int[tabNames.length];
        // Starts with the 2 px gaps between the tabs, then adds each tab's width.
        int tabsTotal = (tabNames.length - 1) * 2;
        for (int index = 0; index < tabNames.length; index++) {
            tabWidths[index] = widgets.getButtonWidth(g2, tabNames[index]);
            tabsTotal += tabWidths[index];
        }
        int tabX = panelX + (panelWidth - tabsTotal) / 2;
        if (UiPainter.darkTheme) {
            /* In Dark Mode the tabs take the menu's full width: equal width, gap, and the last one ending exactly at the content's edge.*/
            int tabGap = 6;
            // Equal widths after the 6 px gaps. Integer division can leave pixels over, so the
            // last tab takes the rest: with 380 px, three tabs of 90 and a last one of 380 - 3*96
            // = 92.
            int tabEqual = (contentWidth - tabGap * (tabNames.length - 1)) / tabNames.length;
            for (int index = 0; index < tabNames.length; index++) {
                tabWidths[index] = index == tabNames.length - 1
                        ? contentX + contentWidth - (contentX + index * (tabEqual + tabGap))
                        : tabEqual;
            }
            tabX = contentX;
        }
        int tabHeight = UiPainter.getRowHeight();
        for (int index = 0; index < tabNames.length; index++) {
            boolean tabHovered = widgets.isHovered(tabX, tabY, tabWidths[index], tabHeight);
            double tabHover = widgets.animate("pestaña:" + tabNames[index],
                    tabHovered && index != selectedTab);
            if (UiPainter.darkTheme) {
                /* The standard pill: the active tab uses the menu accent and the others their gradient.*/
                boolean activeTab = index == selectedTab;
                g2.setColor(activeTab ? UiPainter.primaryGradient[0]
                        : UiPainter.blendColor(UiPainter.buttonGradient[0], UiPainter.buttonGradient[1], tabHover));
                g2.fillRoundRect(tabX, tabY, tabWidths[index], tabHeight, tabHeight, tabHeight);
                g2.setColor(activeTab ? UiPainter.primaryGradient[0]
                        : UiPainter.blendColor(UiPainter.outlineColor, UiPainter.focusOutline, tabHover));
                g2.drawRoundRect(tabX, tabY, tabWidths[index] - 1, tabHeight - 1, tabHeight, tabHeight);
                g2.setColor(widgets.pickTextColor(activeTab ? UiPainter.primaryGradient : UiPainter.buttonGradient, true, UiPainter.whiteText));
                widgets.drawCenteredText(g2, widgets.boldFont, tabNames[index], tabX, tabWidths[index],
                        UiPainter.centerTextY(g2, widgets.boldFont, tabY, tabHeight));
            } else {
                g2.setColor(index == selectedTab
                        ? UiPainter.buttonGradient[1]
                        : UiPainter.blendColor(UiPainter.buttonGradient[0], UiPainter.buttonGradient[1], tabHover));
                if (index == 0) {
                    /* Left-rounded.*/
                    g2.fillRoundRect(tabX, tabY, tabWidths[index], tabHeight, 10, 10);
                    g2.fillRect(tabX + 6, tabY, tabWidths[index] - 6, tabHeight);
                } else if (index == tabNames.length - 1) {
                    /* Right-rounded.*/
                    g2.fillRoundRect(tabX, tabY, tabWidths[index], tabHeight, 10, 10);
                    g2.fillRect(tabX, tabY, tabWidths[index] - 6, tabHeight);
                } else {
                    g2.fillRect(tabX, tabY, tabWidths[index], tabHeight);
                }
                g2.setColor(UiPainter.whiteText);
                widgets.drawCenteredText(g2, widgets.boldFont, tabNames[index], tabX, tabWidths[index],
                        UiPainter.centerTextY(g2, widgets.boldFont, tabY, tabHeight) - 1);
            }
            widgets.recordHitbox("pestaña:" + tabNames[index], tabX, tabY, tabWidths[index], tabHeight);
            if (widgets.isClicked(tabX, tabY, tabWidths[index], tabHeight)) {
                selectedTab = index;
                // A new tab starts at the top, because the old offset may exceed the new content.
                scrollOffset = 0;
            }
            // The step matches the gap used for the total: 6 px in Dark Mode, 2 px otherwise.
            tabX += tabWidths[index] + (UiPainter.darkTheme ? 6 : 2);
        }

        /* Scrollable body: in Dark Mode a dark transparent backdrop with a rounded outline.*/
        int bodyY = tabY + tabHeight + (UiPainter.darkTheme ? 12 : 20);
        int bodyHeight = panelY + panelHeight - innerPad - bodyY;
        if (UiPainter.darkTheme) {
            g2.setColor(panelBackground);
            g2.fillRoundRect(contentX, bodyY, contentWidth, bodyHeight, 20, 20);
            g2.setColor(UiPainter.outlineColor);
            // The outline uses the full body width, drawn before contentX and contentWidth shrink
            // for padding.
            g2.drawRoundRect(contentX, bodyY, panelWidth - innerPad * 2 - 1, bodyHeight - 1, 20, 20);
            /* The texts get a little breathing room inside the box.
             *The scroll bar below stays in the same place, near the panel's edge.*/
            contentX = panelX + innerPad * 2;
            contentWidth = panelWidth - innerPad * 4;
            bodyY += 10;
            bodyHeight -= innerPad * 2;
        }
        Shape previousClip = g2.getClip();
        // The body is clipped so that scrolled rows never paint over the tabs or the panel edge.
        g2.clipRect(contentX, bodyY, contentWidth, bodyHeight);
        int contentHeight = switch (selectedTab) {
            case 0 -> drawSoundSection(g2, contentX, bodyY - scrollOffset, contentWidth);
            case 1 -> drawVideoSection(g2, contentX, bodyY - scrollOffset, contentWidth);
            case 2 -> drawInputSection(g2, contentX, bodyY - scrollOffset, contentWidth);
            default -> drawMiscSection(g2, contentX, bodyY - scrollOffset, contentWidth);
        };
        g2.setClip(previousClip);
        /* Scrolling never hides the last row: it stops right where its bottom reaches the body's bottom.*/
        if (widgets.isHovered(contentX, bodyY, contentWidth, bodyHeight)) {
            // Each wheel notch moves the body 40 px. Scrolling only happens with the pointer over
            // the body.
            scrollOffset += widgets.frameWheel * 40;
        }
        int maxScroll = Math.max(0, contentHeight - bodyHeight);
        // The clamp runs after drawing, so an offset left too large by a wheel turn or shorter
        // content is corrected on the next frame.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        if (contentHeight > bodyHeight) {
            /* A small rounded scroll bar.*/
            long bodyHeightLong = bodyHeight;
            // The cast to long keeps bodyHeight squared from overflowing int. The bar is
            // proportional to the visible share but never shorter than 25 px: a 300 px body over
            // 600 px of content gives 300*300/600 = 150.
            int barHeight = Math.max(25, (int) (bodyHeightLong * bodyHeightLong / contentHeight));
            int barTravel = bodyHeight - barHeight;
            g2.setColor(UiPainter.pressedFill);
            // maxScroll is positive here because contentHeight exceeds bodyHeight, so the division
            // is defined. The bar moves from the top at offset 0 to the bottom at maxScroll.
            g2.fillRoundRect(panelX + panelWidth - 8, bodyY + (int) ((long) barTravel * scrollOffset / maxScroll), 5, barHeight, 5, 5);
        }

        // Restoring before drawDropdownList lets the open list use the caller's own lock state.
        widgets.inputLocked = savedInputLocked;
        widgets.drawDropdownList(g2, screenHeight);
        /* While we wait for a key to be pressed we darken the panel and show what to do.*/
        if (pendingBinding != null) {
            g2.setColor(new Color(0, 0, 0, 178));
            g2.fillRoundRect(panelX, panelY, panelWidth, panelHeight, UiPainter.getSmallRadius(), UiPainter.getSmallRadius());
            g2.setColor(UiPainter.whiteText);
            widgets.drawCenteredText(g2, widgets.boldFont, "Press a key", panelX, panelWidth, panelY + panelHeight / 2);
            /* The whole panel is registered as the capture area.*/
            widgets.recordHitbox("Press a key", panelX, panelY, panelWidth, panelHeight);
        }
        return closed;
    }
}
