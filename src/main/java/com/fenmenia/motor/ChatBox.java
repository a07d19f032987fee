/*
 * Draws and drives an in-game chat panel. It wraps and caches message layouts, stacks them upward
 * from an input bar with wheel scrolling and a scrollbar, animates the panel's height toward the
 * value from currentWidth, lets a grip be dragged to change that value, and offers @name / #id
 * completion from a player list. The host calls renderSafely each frame, which runs renderChat
 * with the painter's layout cache switched off; renderChat reads mouse state from the painter,
 * lays out only messages at or after visibleFrom, then paints the input bar and suggestion popup.
 * Key input arrives separately through typeChar and handleKey, which edit the shared input buffer
 * and rebuild suggestions.
 */
package com.fenmenia.motor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatBox {
    static final String HELP_TEXT = "Controls:\nMove: WASD or Arrows\nKick: X, Space, Ctrl, Shift, Numpad 0\nView: Numbers 1 to 4";

    static final int COMPACT_WIDTH = 140;
    private static final int MIN_WIDTH = 66;
    static final int DEFAULT_WIDTH = 160;
    /**
     * typeChar refuses further characters once the buffer holds this many chars, so a surrogate
     * pair counts as two.
     */
    static final int MAX_INPUT_LENGTH = 140;

    private static final int INPUT_BAR_HEIGHT = 19;
    private static final int INPUT_LINE_HEIGHT = 14;
    private static final int COMPACT_LINE_HEIGHT = 12;

    private static final Color PANEL_BACKGROUND_LIGHT = new Color(26, 33, 37, 204);
    private static final Color TEXT_COLOR_LIGHT = new Color(0x8ED2AB);

    private static final Color PANEL_BACKGROUND_DARK = new Color(9, 18, 42);
    private static final Color TEXT_COLOR_DARK = new Color(0x7FE0B0);
    private static final Color INPUT_BACKGROUND_DARK = new Color(4, 10, 26, 217);
    private static final Color SUGGESTION_BACKGROUND_DARK = new Color(0x121C36);
    private static final Color SUGGESTION_BORDER_DARK = new Color(255, 255, 255, 56);
    private static final Color SELECTED_ROW_DARK = new Color(56, 182, 255, 82);
    private static final Color HOVER_ROW_DARK = new Color(56, 182, 255, 46);

    private static final Color SCROLLBAR_THUMB = new Color(255, 255, 255, 51);
    private static final Color SCROLLBAR_THUMB_ACTIVE = new Color(255, 255, 255, 128);
    private static final Color SCROLLBAR_TRACK = new Color(0, 0, 0, 51);
    private static final Color SELECTED_ROW_LIGHT = new Color(0xB3C6FF);
    private static final Color HOVER_ROW_LIGHT = new Color(0xD1E2FE);

    private static final int ANIM_DURATION_MS = 200;

    private static final Pattern TRAILING_TOKEN_PATTERN =
            Pattern.compile("[#@][^\\s@#]*$");

    private final UiPainter game;

    /**
     * Passed through clampWidth (66 to 400) by currentWidth; a grip drag rewrites it and
     * currentHeight animates toward it.
     */
    int panelWidth = DEFAULT_WIDTH;

    /**
     * Clamped to 0..1 before it is scaled to an alpha; the default 0.8 gives 204.
     */
    double backgroundAlpha = 0.8;

    int compactWidth = COMPACT_WIDTH;
    boolean fullWidth;
    boolean hidden;
    /**
     * Subtracted from the screen width before the box width is clamped to 300..800.
     */
    int sideMargin = 242;
    boolean wasOpen;

    boolean active;
    final StringBuilder input = new StringBuilder();
    /**
     * Pixels scrolled up from the newest message; 0 keeps the newest message at the bottom edge.
     * It is clamped to [0, maxScroll] every frame.
     */
    private double scrollOffset;
    /**
     * Timestamp of the newest message seen by the last render, or -1 before any; a different
     * newest timestamp means new messages arrived.
     */
    private long lastMessageTime = -1;
    /**
     * Messages whose timestamp is below this are not laid out; renderChat only ever raises it, and
     * reset returns it to 0.
     */
    private long visibleFrom;

    /**
     * Keyed by ChatLine identity, so two lines with equal text get separate entries. Cleared when
     * the text width changes, when it grows past 400 entries, or when fonts are rebuilt.
     */
    private final IdentityHashMap<ChatLine, WrappedLayout> layoutCache =
            new IdentityHashMap<>();
    private int cachedWidth = -1;
    /**
     * Number of messages at or after visibleFrom, or the whole list when the panel is too short to
     * draw.
     */
    int visibleCount;

    private double animFrom;
    /**
     * -1 means no animation has been seeded; currentHeight then snaps to the current width.
     */
    private double animTarget = -1;
    private long animStartTime;
    private boolean dragging;
    private boolean wasPressed;
    private int dragMouseX;
    private int dragOffset;

    private List<Player> players;
    private List<Suggestion> suggestions;
    private int selectedSuggestion;
    /**
     * replaceStart and replaceLength locate the trailing token inside textBeforeEdit;
     * applySuggestion swaps that span for the chosen name or id.
     */
    private int replaceStart;
    private int replaceLength;
    private int suggestionScroll;
    private boolean commandMode;
    /**
     * Snapshot of the input when suggestions were built; applySuggestion rebuilds the buffer from
     * it.
     */
    private String textBeforeEdit;

    private Font baseFont;
    private Font boldFont;
    private Font italicFont;
    private Font smallFont;
    private Font smallBoldFont;
    private Font smallItalicFont;

    /**
     * Compared by reference with the painter's fonts each frame, so any new Font object triggers
     * refreshFonts.
     */
    private Font lastBaseFont;
    private Font lastFallbackFont;

    private boolean lastDarkMode;

    ChatBox(UiPainter game) {
        this.game = game;
        refreshFonts();
    }

    /**
     * In the dark theme the bold variants come from the painter's bold font, resized to the base
     * size or to 12 pt; in the light theme they are the base fonts with the BOLD style. Clearing
     * the layout cache is required because cached layouts hold the old Font objects and line
     * breaks measured with them.
     */
    private void refreshFonts() {
        lastBaseFont = game.regularFont;
        lastFallbackFont = game.boldFont;

        baseFont = lastBaseFont;
        boldFont = UiPainter.darkTheme
                ? lastFallbackFont.deriveFont(baseFont.getSize2D())
                : baseFont.deriveFont(Font.BOLD);
        italicFont = baseFont.deriveFont(Font.ITALIC);
        smallFont = baseFont.deriveFont(12f);
        smallBoldFont = UiPainter.darkTheme
                ? game.boldFont.deriveFont(12f)
                : smallFont.deriveFont(Font.BOLD);
        smallItalicFont = smallFont.deriveFont(Font.ITALIC);

        layoutCache.clear();
        lastDarkMode = UiPainter.darkTheme;
    }

    /**
     * Keeps a size within 66..400: 50 becomes 66, 500 becomes 400.
     */
    static int clampWidth(int width) {
        if (width < MIN_WIDTH) return MIN_WIDTH;
        if (width > 400) return 400;
        return width;
    }

    /**
     * While typing, the size never falls below the clamped compact width: panelWidth 100 with
     * compactWidth 140 gives 140. When not active, hidden gives 0, which renderChat treats as too
     * short to draw. An active panel ignores hidden.
     */
    private int currentWidth() {
        int width = clampWidth(panelWidth);
        if (active) {
            int compact = clampWidth(compactWidth);
            if (width <= compact) return compact;
        } else if (hidden) {
            return 0;
        }
        return width;
    }

    /**
     * Progress is the elapsed fraction of the 200 ms animation, so 100 ms gives 0.5. It is floored
     * at 0, eased, and used to interpolate from animFrom to animTarget; from 1.0 on, the exact
     * target is returned.
     */
    private double valueAt(long now) {
        double progress = (now - animStartTime) / (double) ANIM_DURATION_MS;
        if (progress >= 1.0) return animTarget;
        return animFrom + (animTarget - animFrom)
                * bezierEase(Math.max(0, progress));
    }

    // Solves the curve's x(t) = x with Newton's method, then evaluates y(t).
    private static double bezierEase(double x) {
        // Starts Newton's method at t = x and runs at most eight steps, stopping early when the
        // slope is near zero.
        double t = x;

        for (int i = 0; i < 8; i++) {
            double inverse = 1 - t;
            double error = 3 * inverse * inverse * t * 0.25
                    + 3 * inverse * t * t * 0.25
                    + t * t * t - x;
            double slope = 3 * inverse * inverse * 0.25
                    + 6 * inverse * t * 0.0
                    + 3 * t * t * 0.75;
            if (Math.abs(slope) < 1e-6) break;
            t -= error / slope;
        }

        double inverse = 1 - t;
        // The y curve is 0 at t = 0 and 1 at t = 1, so the eased value spans the full range.
        return 3 * inverse * inverse * t * 0.1
                + 3 * inverse * t * t
                + t * t * t;
    }

    /**
     * The rectangle is half-open: with x = 10 and w = 5, px 10 to 14 hit and 15 does not.
     */
    private static boolean contains(
            int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Wraps in both directions: with 3 suggestions, up from 0 goes to 2 and down from 2 goes to 0.
     * It does nothing while no list is open.
     */
    private void moveSelection(int delta) {
        if (suggestions == null) return;
        selectedSuggestion += delta;
        if (selectedSuggestion < 0) {
            selectedSuggestion = suggestions.size() - 1;
        } else if (selectedSuggestion >= suggestions.size()) {
            selectedSuggestion = 0;
        }
    }

    private void updateSuggestions() {
        // Cleared first, so input without a trailing token, a missing player list, or no matching
        // name all leave the popup closed.
        suggestions = null;

        String text = input.toString();
        Matcher matcher = TRAILING_TOKEN_PATTERN.matcher(text);
        if (players == null || !matcher.find()) return;

        String token = matcher.group();
        String tokenCopy = token;

        // Fuzzy pattern: the typed characters in order, anything in between.
        StringBuilder pattern = new StringBuilder();
        // Builds a subsequence pattern from the token without its sign: "@jn" gives j.*?n, which
        // finds "John" with the match ending at 4. A bare "@" gives an empty pattern that matches
        // every name at offset 0.
        tokenCopy.substring(1).codePoints().forEach(cp -> {
            if (pattern.length() > 0) pattern.append(".*?");
            pattern.append(
                    Pattern.quote(
                            new String(Character.toChars(cp))));
        });

        Pattern filter = Pattern.compile(
                pattern.toString(),
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        // A '#' token switches labels and replacements to player ids; an '@' token uses names.
        commandMode = token.charAt(0) == '#';
        replaceStart = matcher.start();
        replaceLength = tokenCopy.length();
        textBeforeEdit = text;

        List<Suggestion> matches = new ArrayList<>();
        for (Player player : players) {
            String name = player.name;
            if (name == null) continue;

            Matcher nameMatcher = filter.matcher(name);
            if (!nameMatcher.find()) continue;

            Suggestion suggestion = new Suggestion();
            suggestion.name = player.name;
            suggestion.id = player.id;
            suggestion.matchEnd = nameMatcher.end();
            suggestion.label = commandMode
                    ? "(" + player.id + ") " + player.name
                    : player.name;
            matches.add(suggestion);
        }

        // Names whose match finishes earliest come first; List.sort is stable, so ties keep the
        // player-list order.
        matches.sort((first, second) ->
                Integer.compare(first.matchEnd, second.matchEnd));

        // The selection and scroll reset only when a new list opens.
        if (!matches.isEmpty()) {
            suggestions = matches;
            selectedSuggestion = 0;
            suggestionScroll = 0;
        }
    }

    private void applySuggestion(int index) {
        if (suggestions == null || index < 0 || index >= suggestions.size()) {
            return;
        }

        Suggestion suggestion = suggestions.get(index);
        // In name mode, spaces become underscores so the inserted name stays one token: "hi @jo"
        // with "John Smith" becomes "hi @John_Smith ". The appended space also ends the token, so
        // the pattern no longer matches.
        String replacement = commandMode
                ? "#" + suggestion.id
                : "@" + suggestion.name.replace(" ", "_");

        input.setLength(0);
        input.append(textBeforeEdit, 0, replaceStart)
                .append(replacement)
                .append(' ')
                .append(textBeforeEdit.substring(replaceStart + replaceLength));
        suggestions = null;
    }

    /**
     * Greedy word wrap on spaces. A word wider than maxWidth sits alone on its own line and is not
     * broken.
     */
    private void wrapText(
            Graphics2D g, Font font, String original,
            int maxWidth, List<String> output,
            boolean keepSpacing) {
        // Without keepSpacing, the text is trimmed and every whitespace run collapses to a single
        // space before measuring.
        String text = keepSpacing
                ? original
                : original.trim().replaceAll("\\s+", " ");

        // Empty text still yields one empty line, so the message keeps one line of height.
        if (text.isEmpty()) {
            output.add("");
            return;
        }

        StringBuilder line = new StringBuilder();
        int lineWidth = 0;
        int length = text.length();

        for (int pos = 0; pos < length;) {
            int wordEnd = pos;
            while (wordEnd < length && text.charAt(wordEnd) != ' ') {
                wordEnd++;
            }

            int spaceEnd = wordEnd;
            while (spaceEnd < length && text.charAt(spaceEnd) == ' ') {
                spaceEnd++;
            }

            String word = text.substring(pos, wordEnd);
            String gap = text.substring(wordEnd, spaceEnd);

            int wordWidth = game.measureText(g, font, word);
            // Only the word's width is tested against the limit: with maxWidth 100, a 60 px word
            // plus a 4 px gap, then a 50 px word, breaks before the second word. The gap still
            // counts toward the width of later words and stays at the end of the line.
            if (line.length() > 0 && lineWidth + wordWidth > maxWidth) {
                output.add(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }

            line.append(word).append(gap);
            lineWidth += wordWidth + game.measureText(g, font, gap);
            pos = spaceEnd;
        }

        output.add(line.toString());
    }

    private WrappedLayout layoutMessage(
            Graphics2D g, ChatLine message, int maxWidth) {
        WrappedLayout layout = new WrappedLayout();

        // For colored lines, styles 3 to 5 use the 12 pt fonts, styles 1 and 4 are bold, and 2 and
        // 5 are italic; style 4 gives smallBoldFont. TYPE_BOLD lines are bold at the normal size.
        boolean special = message.type == ChatLine.TYPE_COLORED;
        boolean compactStyle = special
                && message.style >= 3
                && message.style <= 5;
        boolean bold = message.type == ChatLine.TYPE_BOLD
                || special && (message.style == 1
                || message.style == 4);
        boolean italic = special
                && (message.style == 2 || message.style == 5);

        layout.font = compactStyle
                ? (bold ? smallBoldFont : italic ? smallItalicFont : smallFont)
                : bold ? boldFont : italic ? italicFont : baseFont;

        // Colored lines keep only the low 24 bits of their color, so the result is opaque; a
        // negative color gives white. Translated lines use the theme's text green.
        layout.color = special
                ? (message.color >= 0
                        ? new Color(message.color & 0xFFFFFF)
                        : Color.WHITE)
                : message.type == ChatLine.TYPE_TRANSLATED
                ? UiPainter.darkTheme ? TEXT_COLOR_DARK : TEXT_COLOR_LIGHT
                : Color.WHITE;

        // Line boxes are 1.3 times the nominal size: 15.6 px compact, 18.2 px otherwise.
        layout.lineHeight = compactStyle
                ? COMPACT_LINE_HEIGHT * 1.3
                : INPUT_LINE_HEIGHT * 1.3;
        layout.indented = special;

        List<String> output = new ArrayList<>();

        // Colored and special lines honour embedded newlines. CRLF is normalised, one trailing
        // newline is dropped, and split with -1 keeps empty inner lines as blank lines. Colored
        // lines keep their spacing and wrap 8 px narrower to leave room for the indent bar.
        if (special || message.type == ChatLine.TYPE_SPECIAL) {
            String text = message.text.replace("\r\n", "\n");
            if (text.endsWith("\n")) {
                text = text.substring(0, text.length() - 1);
            }

            if (!text.isEmpty()) {
                for (String part : text.split("\n", -1)) {
                    wrapText(
                            g,
                            layout.font,
                            part,
                            maxWidth - (special ? 8 : 0),
                            output,
                            special);
                }
            }
        } else {
            String text = message.type == ChatLine.TYPE_TRANSLATED
                    ? Localizer.translate(message.text)
                    : message.text;
            wrapText(g, layout.font, text, maxWidth, output, false);
        }

        layout.lines = output.toArray(new String[0]);

        // Two normal lines give 36.4 px. Colored lines are at least 12 px tall even with no lines,
        // and an empty special line is 0 px.
        layout.height = Math.max(
                layout.lines.length * layout.lineHeight,
                special ? 12 : 0);

        return layout;
    }

    private void drawMessage(
            Graphics2D g, WrappedLayout layout, int x, double y) {
        // Colored layouts get a 3 px divider bar spanning their height, with the text shifted 8 px
        // right.
        int textX = x;

        if (layout.indented) {
            g.setColor(UiPainter.dividerColor);
            g.fill(new Rectangle2D.Double(textX, y, 3, layout.height));
            textX += 8;
        }

        g.setColor(layout.color);
        FontMetrics metrics = g.getFontMetrics(layout.font);
        // Places the baseline so the font's ascent plus descent is centred in each line box: with
        // lineHeight 18.2, ascent 11 and descent 3, the baseline is 13.1 px below the line top.
        double centering = (layout.lineHeight
                - metrics.getAscent() - metrics.getDescent()) / 2.0
                + metrics.getAscent();

        for (int index = 0; index < layout.lines.length; index++) {
            game.drawText(
                    g,
                    layout.font,
                    layout.lines[index],
                    textX,
                    (int) Math.round(y + index * layout.lineHeight + centering));
        }
    }

    private void renderChat(
            Graphics2D g, int screenWidth, int screenHeight,
            List<ChatLine> messages, List<Player> players) {
        // Stored for updateSuggestions, which runs from key input between frames.
        this.players = players;

        if (lastBaseFont != game.regularFont
                || lastFallbackFont != game.boldFont
                || lastDarkMode != UiPainter.darkTheme) {
            refreshFonts();
        }

        g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // For a 1280 px screen with a 242 px margin, 1038 clamps to 800; for a 500 px screen, 258
        // rises to 300. boxX then centres the box.
        int boxWidth = Math.max(300, Math.min(800, screenWidth - sideMargin));
        int boxX = (screenWidth - boxWidth) / 2;
        // Height before any drag update, used to place the grip hit area.
        int panelHeight = currentHeight();

        // Pressing on the grip above the panel starts a resize drag.
        if (game.mousePressed && !wasPressed && !game.inputLocked
                && !game.inputBlocked
                && contains(
                        game.hoverX, game.hoverY,
                        boxX + 10, screenHeight - panelHeight - 5,
                        boxWidth - 20, 15)) {
            // Only the press edge starts a drag (wasPressed was false), so holding the button does
            // not restart it. The grip is a strip 15 px tall starting 5 px above the panel top,
            // inset 10 px on each side, and starting a drag closes the input.
            dragging = true;
            dragMouseX = game.hoverY;
            dragOffset = panelHeight;
            deactivate();
        }
        wasPressed = game.mousePressed;

        if (dragging) {
            // While dragging, the value follows vertical mouse movement: it is the starting value
            // plus the recorded start coordinate minus the current mouseY, clamped to 66..400.
            panelWidth = clampWidth(
                    dragOffset + (dragMouseX - game.mouseY));
            // On release, clearing framePressed also keeps the deactivate check at the end of this
            // frame from firing.
            if (!game.mousePressed) {
                dragging = false;
                wasOpen = true;
                game.hasFrame = false;
                game.framePressed = false;
            }
        }

        // Recomputed because a drag may have changed the value; while dragging, currentHeight
        // snaps without animating.
        panelHeight = currentHeight();
        int panelY = screenHeight - panelHeight;

        // Panels under 40 px, including a hidden one at 0, draw nothing.
        if (panelHeight < 40) {
            visibleCount = messages.size();
            return;
        }

        Shape clip = g.getClip();
        Color baseColor = UiPainter.darkTheme
                ? PANEL_BACKGROUND_DARK
                : PANEL_BACKGROUND_LIGHT;
        Color panelColor = new Color(
                baseColor.getRed(),
                baseColor.getGreen(),
                baseColor.getBlue(),
                (int) Math.round(
                        Math.max(0, Math.min(1, backgroundAlpha)) * 255));

        if (fullWidth) {
            g.setColor(panelColor);
            g.fillRect(0, panelY, screenWidth, panelHeight);
        } else {
            int radius = UiPainter.darkTheme ? 28 : 10;
            // The rounded rectangle is drawn 20 px taller than the clip so its lower corners fall
            // outside it, leaving only the top corners rounded.
            g.clipRect(boxX, panelY, boxWidth, panelHeight);
            g.setColor(panelColor);
            g.fillRoundRect(
                    boxX,
                    panelY,
                    boxWidth,
                    panelHeight + 20,
                    radius,
                    radius);
            if (UiPainter.darkTheme) {
                g.setColor(UiPainter.outlineColor);
                g.drawRoundRect(
                        boxX,
                        panelY,
                        boxWidth - 1,
                        panelHeight + 20,
                        radius,
                        radius);
            }
            g.setClip(clip);
        }

        boolean gripHovered = dragging || game.isHovered(
                boxX + 10, panelY - 5, boxWidth - 20, 15);
        g.setColor(gripHovered ? SCROLLBAR_THUMB_ACTIVE : SCROLLBAR_THUMB);
        int gripX = boxX + (boxWidth / 2) - 10;
        g.fillRoundRect(gripX, panelY, 20, 5, 5, 5);

        game.recordHitbox("chat:agarre", boxX + 10, panelY - 5, boxWidth - 20, 15);

        int contentX = boxX + 10;
        int contentY = panelY + 10;
        int contentWidth = boxWidth - 20;
        // Leaves 10 px of top padding plus room for the input bar at the bottom: a 160 px panel
        // gives a 121 px log.
        int contentHeight = panelHeight - 39;

        long newestTime = messages.isEmpty()
                ? -1
                : messages.get(messages.size() - 1).timestamp;
        boolean hasNewMessage = newestTime != lastMessageTime;
        boolean nearBottom = false;

        // A new message keeps the view pinned to the bottom if it was scrolled no more than half
        // the log height, or if the mouse is not over the log. visibleFrom then rises to drop
        // messages whose timestamps are more than 49 (or 99 when reading back) below the newest.
        if (hasNewMessage) {
            nearBottom = scrollOffset <= Math.max(0, contentHeight) * 0.5
                    || !game.isHovered(
                            contentX, contentY, contentWidth, contentHeight);
            visibleFrom = Math.max(
                    visibleFrom,
                    newestTime - (nearBottom ? 49 : 99));
        }

        int textWidth = boxWidth - 25;
        // Wrapping depends on the text width, so a width change invalidates every cached layout.
        if (textWidth != cachedWidth || layoutCache.size() > 400) {
            layoutCache.clear();
            cachedWidth = textWidth;
        }

        // The scan stops at the first message not older than visibleFrom, which relies on messages
        // being in ascending timestamp order.
        int firstVisible = 0;
        while (firstVisible < messages.size()
                && messages.get(firstVisible).timestamp < visibleFrom) {
            firstVisible++;
        }

        int totalVisible = messages.size() - firstVisible;
        visibleCount = totalVisible;
        WrappedLayout[] layouts = new WrappedLayout[totalVisible];
        double totalHeight = 0;
        double newestHeight = 0;

        for (int index = 0; index < totalVisible; index++) {
            ChatLine line = messages.get(firstVisible + index);
            WrappedLayout layout = layoutCache.get(line);
            if (layout == null) {
                layout = layoutMessage(g, line, textWidth);
                layoutCache.put(line, layout);
            }

            layouts[index] = layout;
            // Messages are separated by 3 px gaps, with none after the last. newestHeight sums the
            // messages newer than the previous render, each with its gap.
            totalHeight += layout.height
                    + (index < totalVisible - 1 ? 3 : 0);

            if (line.timestamp > lastMessageTime) {
                newestHeight += layout.height + 3;
            }
        }

        if (hasNewMessage) {
            // Pinned views snap to the bottom. Otherwise the offset grows by the height of the new
            // messages so the same messages stay on screen. This is skipped on the first render,
            // while lastMessageTime is still -1.
            if (nearBottom) {
                scrollOffset = 0;
            } else if (lastMessageTime >= 0) {
                scrollOffset += newestHeight;
            }
            lastMessageTime = newestTime;
        }

        double maxScroll = Math.max(0, totalHeight - Math.max(0, contentHeight));
        if (contentHeight > 0) {
            boolean hovered = game.isHovered(
                    contentX, contentY, contentWidth, contentHeight);

            if (hovered && game.frameWheel != 0) {
                // One wheel notch moves 100 px, and positive wheel values move toward the newest
                // message; zeroing the wheel stops other widgets from also scrolling.
                scrollOffset -= game.frameWheel * 100;
                game.frameWheel = 0;
            }

            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            g.clipRect(contentX, contentY, contentWidth, contentHeight);

            // Messages are stacked upwards from the bottom edge.
            double cursorY = contentY + contentHeight + scrollOffset;
            for (int index = totalVisible - 1;
                    index >= 0 && cursorY > contentY;
                    index--) {
                WrappedLayout layout = layouts[index];
                cursorY -= layout.height;
                if (cursorY < contentY + contentHeight) {
                    drawMessage(g, layout, contentX, cursorY);
                }
                cursorY -= 3;
            }

            if (hovered) {
                g.setColor(SCROLLBAR_TRACK);
                g.fillRect(
                        contentX + contentWidth - 5,
                        contentY,
                        5,
                        contentHeight);

                if (totalHeight > contentHeight) {
                    // The thumb height is proportional to the visible share, with a minimum of 12:
                    // a 121 px log over 400 px of content gives about 36.6 px. At offset 0 the
                    // thumb sits at the bottom, and at the maximum offset it sits at the top.
                    double thumbHeight = Math.max(
                            12,
                            contentHeight * contentHeight
                                    / totalHeight);
                    double remaining = totalHeight - contentHeight;
                    double thumbY = contentY
                            + (remaining - scrollOffset) / remaining
                            * (contentHeight - thumbHeight);

                    g.setColor(SCROLLBAR_THUMB);
                    g.fill(new Rectangle2D.Double(
                            contentX + contentWidth - 5,
                            thumbY,
                            5,
                            thumbHeight));
                }
            }

            g.setClip(clip);
            game.recordHitbox(
                    "chat:registro",
                    contentX,
                    contentY,
                    contentWidth,
                    contentHeight);
        } else {
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
        }

        // The 19 px input bar ends 5 px above the panel bottom.
        int inputY = panelY + panelHeight - 24;
        g.setColor(
                UiPainter.darkTheme
                        ? INPUT_BACKGROUND_DARK
                        : UiPainter.buttonColor);
        g.fillRoundRect(
                contentX,
                inputY,
                contentWidth,
                INPUT_BAR_HEIGHT,
                UiPainter.darkTheme ? 14 : 10,
                UiPainter.darkTheme ? 14 : 10);

        if (UiPainter.darkTheme) {
            g.setColor(active ? UiPainter.focusRing : UiPainter.outlineColor);
            g.drawRoundRect(
                    contentX,
                    inputY,
                    boxWidth - 21,
                    INPUT_BAR_HEIGHT - 1,
                    14,
                    14);
        } else if (active) {
            g.setColor(UiPainter.buttonGradient[0]);
            g.drawRoundRect(
                    contentX,
                    inputY,
                    boxWidth - 21,
                    INPUT_BAR_HEIGHT - 1,
                    10,
                    10);
        }

        g.clipRect(
                boxX + 18,
                inputY,
                boxWidth - 36,
                INPUT_BAR_HEIGHT);

        String inputText = input.toString();
        int textInputWidth = game.measureText(g, baseFont, inputText);
        int visibleWidth = boxWidth - 38;
        // When the text is wider than the visible area, it shifts left by the overflow so its end,
        // where the caret is, stays visible: 300 px of text in 262 px shifts 38 px.
        int cursorX = boxX + 18 - Math.max(0, textInputWidth - visibleWidth);

        g.setColor(Color.WHITE);
        int textEnd = game.drawText(
                g,
                baseFont,
                inputText,
                cursorX,
                UiPainter.centerTextY(
                        g, baseFont, inputY, INPUT_BAR_HEIGHT));

        // The caret blinks on alternate 500 ms periods and is drawn at the x position returned by
        // drawText.
        if (active && (game.frameTimeMs / 500) % 2 == 0) {
            g.fillRect(textEnd, panelY + panelHeight - 21, 1, 13);
        }

        if (active) {
            game.drawEmptyHint(g, inputY, INPUT_BAR_HEIGHT);
        }

        g.setClip(clip);

        game.recordHitbox("chat", contentX, inputY, contentWidth, INPUT_BAR_HEIGHT);

        boolean suggestionClicked = false;
        if (suggestions != null && active) {
            int count = suggestions.size();
            int rowHeight = 25;
            // Rows are 25 px, and the list height is capped at 200 px (eight rows): 3 suggestions
            // give 75 px. The list sits just above the input bar.
            int displayHeight = Math.min(200, count * rowHeight);
            int maxLabelWidth = 0;

            for (Suggestion suggestion : suggestions) {
                maxLabelWidth = Math.max(
                        maxLabelWidth,
                        game.measureText(g, baseFont, suggestion.label));
            }

            int listX = boxX + 5;
            int listY = panelY + panelHeight - 30 - displayHeight;
            int popupWidth = maxLabelWidth + 35;
            int listInnerX = listX + 1;
            int listInnerY = listY - 1;

            // Keep the selected row inside the visible part of the list.
            if (selectedSuggestion * rowHeight < suggestionScroll) {
                suggestionScroll = selectedSuggestion * rowHeight;
            } else if (selectedSuggestion * rowHeight + rowHeight
                    > suggestionScroll + displayHeight) {
                suggestionScroll = selectedSuggestion * rowHeight
                        + rowHeight - displayHeight;
            }

            g.setColor(
                    UiPainter.darkTheme
                            ? SUGGESTION_BACKGROUND_DARK
                            : Color.WHITE);
            g.fillRect(listX, listY - 2, maxLabelWidth + 37, displayHeight + 2);

            g.setColor(
                    UiPainter.darkTheme
                            ? SUGGESTION_BORDER_DARK
                            : Color.BLACK);
            g.drawRect(listX, listY - 2, maxLabelWidth + 36, displayHeight + 1);

            g.clipRect(listInnerX, listInnerY, popupWidth, displayHeight);

            for (int index = 0; index < count; index++) {
                int rowY = listInnerY
                        + index * rowHeight - suggestionScroll;
                // Rows lying wholly outside the list viewport are skipped before drawing or hit
                // testing.
                if (rowY + rowHeight <= listInnerY
                        || rowY >= listInnerY + displayHeight) {
                    continue;
                }

                Suggestion suggestion = suggestions.get(index);
                if (index == selectedSuggestion) {
                    g.setColor(
                            UiPainter.darkTheme
                                    ? SELECTED_ROW_DARK
                                    : SELECTED_ROW_LIGHT);
                    g.fillRect(listInnerX, rowY, popupWidth, rowHeight);
                } else if (game.isHovered(
                        listInnerX, rowY, popupWidth, rowHeight)) {
                    g.setColor(
                            UiPainter.darkTheme
                                    ? HOVER_ROW_DARK
                                    : HOVER_ROW_LIGHT);
                    g.fillRect(listInnerX, rowY, popupWidth, rowHeight);
                }

                g.setColor(
                        UiPainter.darkTheme
                                ? Color.WHITE
                                : Color.BLACK);
                game.drawText(
                        g,
                        baseFont,
                        suggestion.label,
                        boxX + 11,
                        UiPainter.centerTextY(
                                g, baseFont, rowY, rowHeight));
                game.recordHitbox(
                        "sugerencia:" + suggestion.label,
                        listInnerX,
                        rowY,
                        popupWidth,
                        rowHeight);

                // Applying a suggestion clears the list, so the loop must stop here.
                if (game.isClicked(
                        listInnerX, rowY, popupWidth, rowHeight)) {
                    applySuggestion(index);
                    suggestionClicked = true;
                    break;
                }
            }

            g.setClip(clip);
        }

        // A click on the input bar opens it; any other press while open closes it. Both are
        // skipped in a frame where a suggestion was clicked.
        if (!game.inputLocked && !suggestionClicked) {
            if (game.consumeClick(
                    contentX,
                    inputY,
                    contentWidth,
                    INPUT_BAR_HEIGHT)) {
                activate();
            } else if (active && game.framePressed
                    && !contains(
                            game.frameX,
                            game.frameY,
                            contentX,
                            inputY,
                            contentWidth,
                            INPUT_BAR_HEIGHT)) {
                deactivate();
            }
        }
    }

    /**
     * Setting animTarget to -1 makes the next currentHeight call snap instead of animating.
     */
    void reset() {
        active = false;
        input.setLength(0);
        scrollOffset = 0;
        lastMessageTime = -1;
        visibleFrom = 0;
        layoutCache.clear();
        suggestions = null;
        animTarget = -1;
        dragging = false;
    }

    /**
     * Uses the same newest-timestamp test as renderChat but changes no state.
     */
    boolean hasNewMessages(List<ChatLine> messages) {
        long newestTime = messages.isEmpty()
                ? -1
                : messages.get(messages.size() - 1).timestamp;
        return newestTime != lastMessageTime;
    }

    /**
     * Returns null while the panel is interactive or too short to draw; otherwise it returns x, y,
     * width and height, extended 6 px upward to cover the grip.
     */
    int[] chatBounds(int screenWidth, int screenHeight) {
        if (active || dragging || suggestions != null) return null;

        int panelHeight = currentHeight();
        if (panelHeight < 40) return null;

        int boxWidth = Math.max(300, Math.min(800, screenWidth - sideMargin));
        int boxX = (screenWidth - boxWidth) / 2;

        return fullWidth
                ? new int[] {
                        0,
                        screenHeight - panelHeight - 6,
                        screenWidth,
                        panelHeight + 6
                }
                : new int[] {
                        boxX,
                        screenHeight - panelHeight - 6,
                        boxWidth,
                        panelHeight + 6
                };
    }

    /**
     * The first call (animTarget -1) and any call during a drag snap to the width. Backdating the
     * start by 1000 ms makes valueAt return the target immediately.
     */
    int currentHeight() {
        long now = System.nanoTime() / 1_000_000;
        int width = currentWidth();

        if (animTarget < 0 || dragging) {
            animTarget = width;
            animFrom = animTarget;
            animStartTime = now - 1000;
            return width;
        }

        // A target change starts a new animation from the current interpolated value, so a
        // reversal mid-animation continues smoothly.
        if (width != animTarget) {
            animFrom = valueAt(now);
            animTarget = width;
            animStartTime = now;
        }

        return (int) Math.round(valueAt(now));
    }

    void activate() {
        active = true;
    }

    void deactivate() {
        active = false;
        suggestions = null;
    }

    /**
     * Enter submits and closes the input, returning the text or null when it is empty. Every other
     * key returns null.
     */
    String handleKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.VK_ENTER:
                String text = input.toString();
                input.setLength(0);
                deactivate();
                return text.isEmpty() ? null : text;

            case KeyEvent.VK_BACK_SPACE:
                if (input.length() > 0) {
                    // Removes one code point, so a surrogate pair is deleted whole.
                    input.setLength(
                            input.offsetByCodePoints(
                                    input.length(), -1));
                    updateSuggestions();
                }
                return null;

            case KeyEvent.VK_ESCAPE:
                // The first Escape only closes the popup; a second clears the text and closes the
                // input.
                if (suggestions != null) {
                    suggestions = null;
                } else {
                    input.setLength(0);
                    deactivate();
                }
                return null;

            case KeyEvent.VK_UP:
                moveSelection(-1);
                return null;

            case KeyEvent.VK_DOWN:
                moveSelection(1);
                return null;

            case KeyEvent.VK_TAB:
                // Tab accepts the highlighted suggestion, or closes the input when no list is
                // open.
                if (suggestions != null) {
                    applySuggestion(selectedSuggestion);
                } else {
                    deactivate();
                }
                return null;
        }

        return null;
    }

    void typeChar(char character) {
        if (input.length() >= MAX_INPUT_LENGTH) return;

        input.append(character);
        updateSuggestions();
    }

    List<String> getSuggestionLabels() {
        if (suggestions == null) return null;

        List<String> labels = new ArrayList<>();
        for (Suggestion suggestion : suggestions) {
            labels.add(suggestion.label);
        }
        return labels;
    }

    double getScrollOffset() {
        return scrollOffset;
    }

    /**
     * The painter's noLayoutCache flag is restored in finally, even if rendering throws.
     */
    void renderSafely(
            Graphics2D g, int screenWidth, int screenHeight,
            List<ChatLine> messages, List<Player> players) {
        boolean previous = game.noLayoutCache;
        game.noLayoutCache = true;
        try {
            renderChat(g, screenWidth, screenHeight, messages, players);
        } finally {
            game.noLayoutCache = previous;
        }
    }

    /**
     * One chat message. timestamp is set by the caller, must rise along the message list, and
     * drives both visibility and new-message detection.
     */
    static final class ChatLine {
        static final int TYPE_PLAIN = 0;
        static final int TYPE_TRANSLATED = 1;
        static final int TYPE_BOLD = 2;
        static final int TYPE_COLORED = 3;
        static final int TYPE_SPECIAL = 4;

        final String text;
        final int type;
        final int color;
        final int style;
        long timestamp;

        ChatLine(String text, int type) {
            // The short form uses color -1, which renders as white for colored lines, and style 0.
            this(text, type, -1, 0);
        }

        ChatLine(String text, int type, int color, int style) {
            // A null text becomes an empty string, so layout never sees null.
            this.text = text == null ? "" : text;
            this.type = type;
            this.color = color;
            this.style = style;
        }
    }

    /**
     * One completion candidate; matchEnd is its sort key.
     */
    private static final class Suggestion {
        String name;
        int id;
        String label;
        int matchEnd;
    }

    /**
     * Cached wrapping result for one ChatLine at the current text width and fonts; height is the
     * total the stacking loop subtracts per message.
     */
    private static final class WrappedLayout {
        String[] lines;
        Font font;
        Color color;
        double lineHeight;
        double height;
        boolean indented;
    }
}
