/*
 * Draws a settings menu in immediate mode: on every frame the draw methods both paint and read the
 * current pointer state from uiPainter, so a widget call returns the user's new choice. The caller
 * then writes that choice to prefs and often calls gameSession.reconnect(). render enters
 * drawMenuFrame, which lays out a sidebar of tabs and a scrolling pane whose draw method is picked
 * by currentTab; drawMenu shows the same friends content in a sliding side panel. Row helpers
 * share and advance the layout fields contentX, contentWidth, cursorY and sectionTop, and card
 * backgrounds use heights measured on the frame before. Field text lives in fieldTexts between
 * frames and is edited by handleKeyPress and handleCharTyped, while serverClient callbacks fill
 * the volatile status strings shown on later frames.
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
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Keeps all menu state between frames: the tab and scroll position shown, the text typed into each
 * field, pending network statuses, and whether the friends panel is open or closing.
 */
final class MainMenuRenderer {

  /**
   * Operations the menu asks of its host. The default methods return neutral values (true, null,
   * 1.0, an empty array) or do nothing, so a host only overrides the ones it supports.
   */
  interface GameSession {
    int getCameraMode();

    void setCameraMode(int mode);

    void reconnect();

    void connectTo(String url);

    void joinRoom(String url);

    void pickFile(Consumer<Path> consumer);

    void setFullscreen(boolean fullscreen);

    boolean isFullscreen();

    int getRefreshRate();

    int getFrameSkip();

    void setRememberedName(String name, boolean withAccount);

    default void resume() {}

    default void showRoomList() {
    }

    String getLocalIp();

    boolean isConnected();

    /**
     * Used for stadium-mode clubs: drawStadiumList treats a club key as unlocked when this returns
     * true, and the default unlocks every club.
     */
    default boolean isValidName(String clubKey) {
      return true;
    }

    /**
     * drawStadiumList shows this value as a coin price under a locked club; null, the default,
     * shows no price.
     */
    default Double getFlagOverride(String clubKey) {
      return null;
    }

    default void setFlagOverride(String clubKey) {
    }

    /**
     * Used for pitch keys in drawStadiumPicker: a saved key rejected here falls back to the
     * built-in pitch, and a pitch card whose key is rejected is drawn locked.
     */
    default boolean isCountryCode(String code) {
      return true;
    }

    default void setFlag(String code) {
    }

    default void openControlsDialog() {
    }

    default double getUiScale() {
      return 1.0;
    }

    default void setUiScale(double scale) {
    }

    default void resetControlLayout() {
    }

    default String getDetectedFlag() {
      return null;
    }

    /**
     * An empty array makes drawGamepadSection show a single "nothing connected" row, worded by
     * getGamepadStatus or by a fixed hint.
     */
    default String[] getGamepadNames() {
      return new String[0];
    }

    default String getGamepadStatus() {
      return null;
    }

    default void changeKeyBindings() {
    }

    void signOut();

    boolean isLoggedIn();
  }

  private final UiPainter uiPainter;

  private final PreferenceStore prefs;

  private final NanduWebClient serverClient;

  GameSession gameSession;

  HomeScreen homeScreen;

  HaxballAssets spriteSheet;

  private Font smallFont;
  private Font bodyFont;
  private Font labelFont;

  private Font inputFont;
  private Font boldFont;

  private Font titleFont;

  private Font logoFont;

  private Font heroFont;

  private Font tinyFont;

  private Font captionFont;

  private final BufferedImage smallLogo;

  private final BufferedImage coinImage;

  /**
   * Card heights measured by endCard, keyed by tab times 100 plus the card's position in the frame
   * (tab 99 inside the friends panel). beginCard reads them on the next frame to paint a card's
   * background before its content has been laid out.
   */
  private final Map<Integer, Integer> heights = new HashMap<>();

  /**
   * Position of the next card in the current frame. It is reset to 0 at the start of drawMenuFrame
   * and drawFriendsPanel and advanced by endCard, so a card keeps its key only while cards are
   * drawn in the same order each frame.
   */
  private int itemCounter;

  /**
   * Set true by openTab and false by closeMenu.
   */
  boolean visible;

  /**
   * Index into TAB_NAMES of the tab whose content drawMenuFrame draws. Sidebar clicks, home-screen
   * actions and openTab change it, and each of them also resets scrollOffset and focusedField.
   */
  int currentTab = 0;

  /**
   * Pixels the main pane is scrolled. drawMenuFrame clamps it after each frame to the measured
   * content height, so a value set too large is cut back before the next frame.
   */
  private int scrollOffset;

  /**
   * Left edge and width of the column the row helpers draw into. drawMenuFrame centers it in the
   * pane, and drawFriendsPanel overwrites both values for the side panel.
   */
  private int contentX;

  private int contentWidth;

  /**
   * Vertical drawing position shared by all row helpers. Each helper draws at cursorY and then
   * moves it past what it drew, and the final value tells the caller how tall the content was.
   */
  private int cursorY;

  /**
   * Top of the card opened by the last beginCard. endCard uses it to measure and outline the card,
   * and row helpers skip their separator line when they start exactly at it.
   */
  private int sectionTop;

  /**
   * Text of every input field, by key. Entries survive frames and tab changes, so a field keeps
   * what was typed until some code clears its builder.
   */
  private final Map<String, StringBuilder> fieldTexts = new HashMap<>();

  /**
   * Key of the field that receives typed characters, or null. It is set by clicking a field, by
   * tab cycling and by the login screens.
   */
  private String focusedField;

  /**
   * Keys of the fields drawn this frame, in drawing order. The list is cleared at the start of
   * each screen's frame, so tab cycling reaches exactly the fields drawn last.
   */
  private final List<String> fieldOrder = new ArrayList<>();

  /**
   * Enter action for each field drawn this frame, cleared together with fieldOrder; a null action
   * makes Enter do nothing.
   */
  private final Map<String, Runnable> fieldActions = new HashMap<>();

  /**
   * Maximum length for each field key, read by handleCharTyped. Unlike fieldOrder it is never
   * cleared, so a limit stays known after its field stops being drawn.
   */
  private final Map<String, Integer> fieldLimits = new HashMap<>();

  /**
   * Status line under the player-two login. This and the other volatile fields are written by
   * server callbacks or by the photo thread and read by the drawing code, so volatile makes each
   * write visible to the next frame.
   */
  private volatile String loginStatus = "";

  /**
   * True while a player-two login request is pending; it blocks a second request and disables the
   * button.
   */
  private volatile boolean loginBusy;

  /**
   * Status for the account tab: login-form messages from submitLogin and the results of
   * openBrowserLink.
   */
  private volatile String accountStatus = "";

  /**
   * Result of the last loadout change in the store tab; syncTabData clears it whenever it reloads
   * the inventory.
   */
  private volatile String storeStatus = "";

  /**
   * Result of the last photo upload or download. PHOTO_FAILED is compared by value, so a later
   * successful download clears only that message.
   */
  private volatile String photoStatus = "";
  private static final String PHOTO_FAILED = "No se pudo cargar tu foto.";

  /**
   * Status of the last save of the goal-sound mode or percentages.
   */
  private volatile String goalSoundStatus = "";

  /**
   * Status for the login form on the two full-screen sign-in screens, used when submitLogin runs
   * with heroScreen true.
   */
  private volatile String loginStatusAlt = "";

  /**
   * Status for the guest and LAN buttons on drawLoginScreen.
   */
  private volatile String nameStatus = "";

  /**
   * True while submitLogin's request is pending. The account tab and both sign-in screens share
   * it, so only one login runs at a time.
   */
  private volatile boolean loginInProgress;

  /**
   * True while joinAsGuest waits for the server's name check.
   */
  private volatile boolean guestBusy;

  /**
   * The player's own photo already cut to a circle, or null while loading or after a failure; the
   * loadOwnPhoto worker thread writes it.
   */
  private volatile BufferedImage ownPhoto;

  /**
   * URL that ownPhoto belongs to or is being loaded from. loadOwnPhoto skips a URL equal to it, so
   * setting it to null lets the next call download again.
   */
  private volatile String ownPhotoUrl;

  /**
   * Goal-sound percentages being edited, in item order. They are copied from the server loadout
   * whenever goalSoundSet changes.
   */
  private final Map<String, Integer> goalSoundWeights = new LinkedHashMap<>();

  /**
   * Keys whose sliders the user has moved, oldest first; rebalanceWeights adjusts these keys last.
   */
  private final List<String> goalSoundOrder = new ArrayList<>();

  /**
   * Loadout object the local weights were copied from. When serverClient provides a different
   * object, goalSoundWeights and goalSoundOrder are reset.
   */
  private NanduWebClient.Loadout goalSoundSet;

  /**
   * uiPainter.frameTimeMs of the last slider change, or 0 when no change is waiting to be saved.
   */
  private long goalSoundChangedAt;

  /**
   * News id that drawNewsTab should scroll to once it draws that item, or -1 for none.
   */
  private int pendingScrollTarget = -1;

  /**
   * Id of the last news item reached through showNewsItem; it is written when the scroll to that
   * item happens.
   */
  volatile int lastSeenNewsId = -1;

  /**
   * Downscaled copies of news images, keyed weakly by the source image so an entry goes away once
   * nothing else holds the source. Each value holds the pixel width and the scaled image.
   */
  private final Map<BufferedImage, Object[]> photoCache = new WeakHashMap<>();

  /**
   * Supplies the pitch list and its miniatures; when it is null, the pitch picker only offers the
   * built-in card.
   */
  PitchRenderer pitchRenderer;

  /**
   * open is true while the friends panel is shown or animating; closing marks the slide-out, which
   * drawMenu ends by clearing both flags.
   */
  boolean open;
  private boolean closing;

  /**
   * True only while drawFriendsPanel runs drawFriendsTab. It moves row buttons under their text in
   * drawSliderRow and gives the panel's cards their own height keys.
   */
  private boolean inFriendsPanel;

  /**
   * Wall-clock start of the current slide animation, read by transitionProgress and by the delay
   * before an outside click can close the panel.
   */
  private long animStart;

  /**
   * Scroll offset of the friends panel, kept apart from scrollOffset and reset by openMenu.
   */
  private int friendsScroll;

  /**
   * Whether the country list under the flag section is shown; flagStatus holds the result of the
   * last applyFlag.
   */
  private boolean flagPickerOpen;
  private String flagStatus = "";

  static final String APP_VERSION = "0.68";

  /**
   * Sidebar labels. Position i is the tab whose TAB_ constant equals i, so the constants and this
   * array must stay in step.
   */
  static final String[] TAB_NAMES =
      {
          "Rendimiento",
          "Pantalla",
          "Controles",
          "Salas",
          "Tienda",
          "Mi cuenta",
          "Amigos",
          "Novedades"
      };

  /**
   * Values of currentTab. TAB_ACCOUNT is also drawn by the default branch of drawMenuFrame's tab
   * switch.
   */
  static final int TAB_PERFORMANCE = 0;
  static final int TAB_SCREEN = 1;
  static final int TAB_CONTROLS = 2;
  static final int TAB_ROOMS = 3;
  static final int TAB_STORE = 4;
  static final int TAB_ACCOUNT = 5;
  static final int TAB_FRIENDS = 6;
  static final int TAB_NEWS = 7;

  /**
   * Preference values for nh_modo, matched by position to FRAME_MODE_LABELS; drawDisplayTab maps
   * an unknown saved value to index 0.
   */
  static final String[] FRAME_MODE_KEYS = {"barra", "marco", "no"};

  /**
   * Values for nh_hinchada_movimiento, matched by position to CROWD_MOTION_LABELS.
   */
  private static final String[] CROWD_MOTION_KEYS = {"dinamico", "todo", "populares", "nada"};
  private static final String[]
      CROWD_MOTION_LABELS = {
      "Dinámico (según la cámara)",
      "Todos se mueven",
      "Saltan las populares",
      "Quietos (solo flashes)"
  };
  private static final String[]
      FRAME_MODE_LABELS =
      {
          "Barra al costado",
          "Marco alrededor del juego",
          "Apagada — HaxBall como viene"
      };

  /**
   * Render scales in descending order, matched by position to RESOLUTION_LABELS; the lookup loop
   * in drawPerformanceTab depends on the descending order.
   */
  private static final double[] RESOLUTION_SCALES = {1.0, 0.85, 0.75, 0.6, 0.5};

  private static final String[]
      RESOLUTION_LABELS =
      {
          "Nativa (como viene)",
          "85% — casi no se nota",
          "75% — más liviano",
          "60% — para una compu lenta",
          "50% — la mitad de los píxeles"
      };

  private static final Color backgroundColor = new Color(0x080F20);
  private static final Color panelFill = new Color(10, 22, 52, 190);
  private static final Color panelFillStrong = new Color(10, 22, 52, 215);
  private static final Color cardFill = new Color(11, 20, 44, 236);
  private static final Color textPrimary = new Color(0xEEF2F8);
  private static final Color textSecondary = new Color(0xA4AEC2);
  private static final Color textMuted = new Color(0x77839B);
  private static final Color textDim = new Color(0xD5DCEA);
  private static final Color lineColor = new Color(255, 255, 255, 26);
  private static final Color separatorColor = new Color(255, 255, 255, 14);
  private static final Color accentColor = new Color(0x38B6FF);
  private static final Color accentAlt = new Color(0x6CCBFF);
  private static final Color accentDeep = new Color(0x2FA3EA);
  private static final Color accentGlow = new Color(56, 182, 255, 110);
  private static final Color accentFaint = new Color(56, 182, 255, 34);
  private static final Color buttonFill = new Color(0x121D38);
  private static final Color buttonFillHover = new Color(0x16254A);
  private static final Color buttonBorder = new Color(255, 255, 255, 42);
  private static final Color buttonBorderStrong = new Color(255, 255, 255, 84);
  private static final Color toggleOffFill = new Color(255, 255, 255, 46);
  private static final Color toggleTrackOff = new Color(0x04121F);
  private static final Color buttonFillSoft = new Color(255, 255, 255, 16);
  private static final Color hoverFill = new Color(255, 255, 255, 34);
  private static final Color accentBorder = new Color(56, 182, 255, 60);
  private static final Color warnText = new Color(0xFFD166);
  private static final Color selectedFrom = new Color(0x1C5BD6);
  private static final Color selectedTo = new Color(0x2A6DF0);
  private static final Color dangerFill = new Color(0x164AB0);
  private static final Color primaryGlow = new Color(28, 91, 214, 110);
  /**
   * Color set passed to uiPainter.drawDropdown by every choice widget.
   */
  private static final Color[]
      buttonColors =
      {
          buttonFill,
          buttonFillHover,
          new Color(0x6E7B90),
          new Color(0x111B36),
          new Color(0x1D3D6B),
          new Color(0x17305A)
      };

  /**
   * Toolbar height used when no homeScreen supplies one, sidebar width, and the corner radius of
   * cards and fields.
   */
  private static final int TOOLBAR_HEIGHT = 64;
  private static final int SIDEBAR_WIDTH = 208;
  private static final int CORNER_RADIUS = 18;
  private static final int ITEM_HEIGHT = 38;

  private static final Color placeholderFill = new Color(0x2A3A40);
  private static final Color placeholderLine = new Color(0xB3B6B6);

  /**
   * Values for nh_control_j1 and nh_control_j2, matched by position to the labels in
   * drawTwoPlayerSection; index 0 is stored as null.
   */
  static final String[]
      CONTROL_CHOICES =
      {
          "auto", "teclado",
          "mando1", "mando2", "mando3", "mando4"
      };

  /**
   * Space reserved at the right of a row for a pair of buttons, used by friend and invitation
   * rows.
   */
  private static final int NARROW_CARD_WIDTH = 230;

  /**
   * Countries shown in the flag picker while its search box is empty, in this order.
   */
  private static final String[]
      COUNTRY_CODES =
      {
          "py", "ar", "br", "uy", "cl", "bo", "pe", "co", "ve", "ec",
          "mx", "us", "es", "it", "pt", "fr", "de", "gb"
      };
  /**
   * Every ISO country code sorted by its accent-folded Spanish name, built once by
   * sortedCountryCodes.
   */
  private static List<String> cachedCountryList;

  /**
   * Builds the fonts and loads the two images once; render and the other entry points call
   * initFonts again on each frame.
   */
  MainMenuRenderer(UiPainter uiPainter, PreferenceStore prefs, NanduWebClient serverClient) {
    this.uiPainter = uiPainter;
    this.prefs = prefs;
    this.serverClient = serverClient;
    initFonts();
    smallLogo = ImageScaler.loadImage("/img/logo-chico.png");
    coinImage = ImageScaler.loadImage("/img/moneda.png");
  }

  /**
   * Asks getScaledFont for every font again, so calling this at the start of a frame makes the
   * fonts match whatever uiPainter returns at that moment.
   */
  private void initFonts() {
    smallFont = uiPainter.getScaledFont(2, 10.5);
    bodyFont = uiPainter.getScaledFont(0, 12);

    labelFont = uiPainter.getScaledFont(0, 13);

    inputFont = uiPainter.getScaledFont(2, 13);

    boldFont = uiPainter.getScaledFont(2, 13.5);

    titleFont = uiPainter.getScaledFont(2, 17);

    logoFont = uiPainter.getScaledFont(3, 23);

    heroFont = uiPainter.getScaledFont(3, 29);

    tinyFont = uiPainter.getScaledFont(1, 12.5);

    captionFont = uiPainter.getScaledFont(1, 13);
  }

  /**
   * Asks serverClient to refresh what the shown tab needs; openTab and the tab switches in
   * drawMenuFrame call it. News is refreshed even when logged out; everything else needs a
   * session.
   */
  private void syncTabData() {
    long nowMs = System.currentTimeMillis();
    if (currentTab == TAB_NEWS) serverClient.refreshNews();
    if (!serverClient.isLoggedIn()) return;
    // The account is reloaded when it was never loaded or is more than 60 000 ms old. For example,
    // returning to the tab 45 s after the last refresh reuses the cached profile.
    if (currentTab == TAB_ACCOUNT
        && (serverClient.account == null || nowMs - serverClient.accountRefreshMs > 60_000L)) {
      serverClient.refreshAccount();
    }
    // Clearing the URL while no photo is held lets the next loadOwnPhoto call try the download
    // again.
    if (currentTab == TAB_ACCOUNT && ownPhoto == null) ownPhotoUrl = null;
    if (currentTab == TAB_FRIENDS) {
      serverClient.refreshFriendsFor("inicio");
    }
    // The inventory gets a 30 s freshness window, and its status line is cleared so an old result
    // is not shown over new data.
    if (currentTab == TAB_STORE
        && (serverClient.inventory == null
        || nowMs - serverClient.inventoryLoadedMs > 30_000L)) {
      storeStatus = "";
      serverClient.refreshInventory();
    }
  }

  /**
   * Returns the persistent builder for a field key, creating an empty one on first use.
   */
  private StringBuilder fieldBuilder(String key) {
    return fieldTexts.computeIfAbsent(key, k -> new StringBuilder());
  }

  /**
   * Draws the tab title in a large font over a shadow copy placed 2 px right and 2 px down. It
   * then moves cursorY down 46 px and, when a subtitle is given, draws it wrapped and adds 18 px.
   */
  private void drawHeaderWithSubtitle(Graphics2D g, String title, String subtitle) {
    Font f = uiPainter.getScaledFont(4, 30);
    g.setColor(new Color(0, 0, 0, 110));
    uiPainter.drawText(g, f, Localizer.translate(title).toUpperCase(),
        contentX + 2, cursorY + 32);
    g.setColor(textPrimary);
    uiPainter.drawText(g, f, Localizer.translate(title).toUpperCase(),
        contentX, cursorY + 30);
    cursorY += 46;
    if (subtitle != null) {
      cursorY = drawWrappedText(g, subtitle, labelFont, textSecondary, contentX, cursorY,
          contentWidth) + 18;
    }
  }

  /**
   * Draws text wrapped to maxWidth with its top at y and returns the y just below the last line.
   * For a 12 pt font each line steps by round(12 × 1.45) = 17 px, with the baseline 12 px below
   * the line top.
   */
  private int drawWrappedText(
      Graphics2D g,
      String text,
      Font font,
      Color color,
      int x,
      int y,
      int maxWidth) {
    g.setColor(color);
    int lineH = Math.round(font.getSize2D() * 1.45f);
    int baseline = Math.round(font.getSize2D());
    for (String line : uiPainter.wrapText(g, font, text, maxWidth)) {
      uiPainter.drawText(g, font, line, x, y + baseline);
      y += lineH;
    }
    return y;
  }

  /**
   * Draws an uppercase accent title and opens a card right under it. Each call must be matched by
   * an endCard in the same frame, or the card keys of later cards shift.
   */
  private void drawSectionTitle(Graphics2D g, String text) {
    g.setColor(accentColor);
    uiPainter.drawText(g, uiPainter.getScaledFont(4, 11.5),
        Localizer.translate(text).toUpperCase(),
        contentX + 2, cursorY + 11);
    cursorY += 22;
    beginCard(g);
  }

  /**
   * Starts a card at cursorY. Its background is filled with the height endCard recorded for the
   * same key on an earlier frame, because the content's height is only known after drawing it; on
   * the first frame only the outline appears.
   */
  private void beginCard(Graphics2D g) {
    sectionTop = cursorY;
    // Example: the third card of the account tab uses key 5 × 100 + 2 = 502; inside the friends
    // panel the tab part is 99.
    Integer prevH = heights.get((inFriendsPanel ? 99 : currentTab) * 100 + itemCounter);
    if (prevH != null && prevH > 0) {
      g.setColor(panelFillStrong);
      g.fillRoundRect(contentX, cursorY, contentWidth, prevH, CORNER_RADIUS, CORNER_RADIUS);
    }
  }

  /**
   * Records this card's height for the next frame, outlines the card and leaves a 22 px gap below
   * it. itemCounter advances here, so the next beginCard gets the next key.
   */
  private void endCard(Graphics2D g) {
    heights.put((inFriendsPanel ? 99 : currentTab) * 100 + itemCounter++,
        cursorY - sectionTop);
    g.setColor(lineColor);
    g.drawRoundRect(contentX, sectionTop, contentWidth - 1, cursorY - sectionTop - 1,
        CORNER_RADIUS, CORNER_RADIUS);
    cursorY += 22;
  }

  /**
   * Draws a body-text paragraph inset 2 px and leaves 14 px below it.
   */
  private void drawParagraph(Graphics2D g, String text) {
    cursorY = drawWrappedText(g, text, bodyFont, textSecondary, contentX + 2, cursorY,
        contentWidth - 4) + 14;
  }

  /**
   * Draws a settings row: a bold title, a wrapped subtitle and an optional hover highlight,
   * keeping rightWidth pixels free at the right for the caller's widget. It returns {rowTop,
   * rowHeight} so the caller can center that widget, and leaves cursorY below the row.
   */
  private int[] drawSliderRow(
      Graphics2D g,
      String title,
      String subtitle,
      int rightWidth,
      boolean hoverable) {
    // The friends panel has no room beside the text, so a row that wants a widget switches to
    // drawInfoRow, which leaves room under the text instead.
    if (inFriendsPanel && rightWidth > 0) return drawInfoRow(g, title, subtitle);
    int textWidth = contentWidth - 36;
    int widgetGap = rightWidth > 0 ? rightWidth + 18 : 0;
    // The subtitle wraps to the text width minus the widget width and an 18 px gap.
    List<String> textLines = uiPainter.wrapText(g, bodyFont, subtitle, textWidth - widgetGap);
    int textHeight = textLines.isEmpty() ? 0 : textLines.size() * 17 + 3;
    int blockHeight = textHeight + 20;
    // Rows are at least 58 px tall. Example: a two-line subtitle gives textHeight 2 × 17 + 3 = 37,
    // blockHeight 57 and rowHeight 81, so the text block starts (81 − 57) / 2 = 12 px below the
    // row top; an empty subtitle gives rowHeight 58 and a 19 px offset.
    int rowHeight = Math.max(textHeight + 44, 58);
    int rowTop = cursorY;
    int textTop = rowTop + (rowHeight - blockHeight) / 2;
    // The first row of a card starts exactly at sectionTop and gets no separator line.
    if (rowTop > sectionTop) {
      g.setColor(separatorColor);
      g.fillRect(contentX + 1, rowTop, contentWidth - 2, 1);
    }
    if (hoverable && uiPainter.isHovered(contentX, rowTop, contentWidth, rowHeight)) {
      g.setColor(separatorColor);
      g.fillRoundRect(contentX + 5, rowTop + 5, contentWidth - 10, rowHeight - 9, 14, 14);
    }
    g.setColor(textPrimary);
    uiPainter.drawClippedText(g, boldFont, title, contentX + 18, textTop + 15, textWidth - widgetGap);
    g.setColor(textSecondary);
    for (int i = 0; i < textLines.size(); i++) {
      uiPainter.drawText(g, bodyFont, textLines.get(i), contentX + 18,
          textTop + 35 + i * 17);
    }
    cursorY += rowHeight;
    return new int[]{rowTop, rowHeight};
  }

  private int[] drawChoiceRow(Graphics2D g, String title, String subtitle, int rightWidth) {
    return drawSliderRow(g, title, subtitle, rightWidth, false);
  }

  /**
   * Stacked row for the friends panel: title and subtitle on top, plus 92 px of extra height so
   * buttons fit below them. The third returned value is where drawRowWithButtons places those
   * buttons; with one subtitle line it is rowTop + 14 + 40 + 10 = rowTop + 64, so 34 px buttons
   * end 14 px above the 112 px row's bottom.
   */
  private int[] drawInfoRow(Graphics2D g, String title, String subtitle) {
    int textWidth = contentWidth - 36;
    List<String> textLines = uiPainter.wrapText(g, bodyFont, subtitle, textWidth);
    int textHeight = textLines.isEmpty() ? 0 : textLines.size() * 17 + 3;
    int blockHeight = textHeight + 20;
    int rowHeight = textHeight + 92;
    int rowTop = cursorY;
    if (rowTop > sectionTop) {
      g.setColor(separatorColor);
      g.fillRect(contentX + 1, rowTop, contentWidth - 2, 1);
    }
    int textTop = rowTop + 14;
    g.setColor(textPrimary);
    uiPainter.drawClippedText(g, boldFont, title, contentX + 18, textTop + 15, textWidth);
    g.setColor(textSecondary);
    for (int i = 0; i < textLines.size(); i++) {
      uiPainter.drawText(g, bodyFont, textLines.get(i), contentX + 18, textTop + 35 + i * 17);
    }
    cursorY += rowHeight;
    return new int[]{rowTop, rowHeight, textTop + blockHeight + 10};
  }

  /**
   * Draws a row with an on/off switch and returns the value the switch should have after this
   * frame: a click anywhere on the row returns !enabled, otherwise enabled comes back unchanged.
   */
  private boolean drawToggleRow(Graphics2D g, String title, String subtitle, boolean enabled) {
    int[] row = drawSliderRow(g, title, subtitle, 44, true);
    // The 44 × 24 track sits 18 px inside the right edge, and the knob sits 3 px from its left end
    // when off and 23 px when on.
    int trackX = contentX + contentWidth - 62;
    int trackY = row[0] + (row[1] - 24) / 2;
    g.setColor(enabled ? accentColor : toggleOffFill);
    g.fillRoundRect(trackX, trackY, 44, 24, 24, 24);
    g.setColor(enabled ? Color.WHITE : textDim);
    g.fillOval(trackX + (enabled ? 23 : 3), trackY + 3, 18, 18);
    uiPainter.recordHitbox(title, trackX, trackY, 44, 24);
    // The inequality flips the value only on a click: clicked while on gives false, not clicked
    // while on gives true.
    return uiPainter.isClicked(contentX, row[0], contentWidth, row[1]) != enabled;
  }

  /**
   * Draws a row with a dropdown on the right and returns the index that uiPainter.drawDropdown
   * reports; callers compare it with selectedIndex to detect a new pick.
   */
  private int drawChoiceWidget(
      Graphics2D g,
      String title,
      String subtitle,
      String[] labels,
      int selectedIndex,
      boolean enabled) {
    // The dropdown takes a third of the column, kept between 200 and 290 px: an 880 px column
    // gives 290 and a 500 px column gives 200.
    int widgetWidth = Math.min(290, Math.max(200, contentWidth / 3));
    int[] row = drawChoiceRow(g, title, subtitle, widgetWidth);
    return uiPainter.drawDropdown(
        g,
        title,
        contentX + contentWidth - 18 - widgetWidth,
        row[0] + (row[1] - 34) / 2,
        widgetWidth,
        34,
        labels,
        selectedIndex,
        enabled,
        buttonColors,
        tinyFont);
  }

  /**
   * Draws a row with a 180 px slider followed by a right-aligned value label, reserving 300 px. It
   * returns the value from uiPainter.drawSliderWithMode, which callers round and compare with the
   * old value.
   */
  private double drawSliderWidget(
      Graphics2D g,
      String title,
      String subtitle,
      double min,
      double max,
      double step,
      double value,
      String valueLabel) {
    int[] row = drawChoiceRow(g, title, subtitle, 300);
    // The slider starts 318 px from the right edge (an 18 px margin plus the 300 px reserve) and
    // ends 138 px from it, leaving 120 px for the label.
    int trackX = contentX + contentWidth - 318;
    int trackY = row[0] + (row[1] - 26) / 2;
    double newValue = uiPainter.drawSliderWithMode(g, title, trackX, trackY, 180, 26, min, max, step,
        value, accentColor, true);
    g.setColor(textPrimary);
    uiPainter.drawRightText(g, tinyFont, valueLabel, contentX + contentWidth - 18,
        UiPainter.centerTextY(g, tinyFont, trackY, 26));
    return newValue;
  }

  /**
   * Draws a rounded button, animates its hover fill under the key "app:" + hitboxKey and returns
   * true for a click whose press and release both fall inside it. A disabled button is drawn
   * dimmed, registers no hitbox and returns false.
   */
  private boolean drawButton(
      Graphics2D g,
      int x,
      int y,
      int width,
      int height,
      String label,
      boolean primary,
      boolean enabled,
      String hitboxKey) {
    boolean hovered = enabled && uiPainter.isHovered(x, y, width, height);
    boolean hoverOnly = enabled && uiPainter.isHoverOnly(x, y, width, height);
    double hoverProgress = uiPainter.animate("app:" + hitboxKey, hovered);
    Color fillColor =
        primary
            ? enabled
            ? UiPainter.blendColor(selectedFrom, selectedTo, hoverProgress)
            : primaryGlow
            : UiPainter.blendColor(buttonFillSoft, hoverFill, hoverProgress);
    // When uiPainter.isHoverOnly reports true, the fill switches to a fixed color and the button
    // is drawn 1 px lower.
    if (hoverOnly) fillColor = primary ? dangerFill : accentBorder;

    int offset = hoverOnly ? 1 : 0;
    g.setColor(fillColor);
    g.fillRoundRect(x, y + offset, width, height, 18, 18);
    if (!primary) {
      g.setColor(
          UiPainter.blendColor(buttonBorder, buttonBorderStrong, hoverOnly ? 1 : hoverProgress));
      g.drawRoundRect(x, y + offset, width - 1, height - 1, 18, 18);
    }
    Color fg = textPrimary;
    if (!enabled) {
      fg = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 130);
    }
    g.setColor(fg);

    // Ícono delante de la frase, centrado junto al texto; si no entra en el botón,
    // va la frase sola.
    int iconIndex = IconDrawer.indexOfLabel(label);
    int textW = iconIndex < 0 ? 0 : uiPainter.measureText(g, inputFont, label);
    // An icon known to IconDrawer is drawn 14 px wide with an 8 px gap before the label, but only
    // if both fit with 6 px left on each side; otherwise the label is centered alone. Example: a
    // 120 px label needs a button of at least 154 px to show its icon.
    if (iconIndex >= 0 && textW + 14 + 8 <= width - 12) {
      int startX = x + (width - textW - 14 - 8) / 2;
      IconDrawer.drawIcon(g, iconIndex, startX, y + offset + (height - 15) / 2.0, 15);
      uiPainter.drawText(g, inputFont, label, startX + 14 + 8,
          UiPainter.centerTextY(g, inputFont, y + offset, height));
    } else {
      uiPainter.drawCenteredText(g, inputFont, label, x,
          width, UiPainter.centerTextY(g, inputFont, y + offset, height));
    }

    if (enabled) uiPainter.recordHitbox(hitboxKey, x, y, width, height);
    // Requiring isDragReleasedIn as well means a press that is dragged off the button does not
    // count.
    return enabled
        && uiPainter.isClicked(x, y, width, height)
        && uiPainter.isDragReleasedIn(x, y, width, height);
  }

  /**
   * Row with one button on the right, sized to its label plus 32 px, and 22 px more when an icon
   * is shown; returns true when the button is clicked. The label also serves as the hitbox key.
   */
  private boolean drawTextRow(Graphics2D g, String title, String subtitle, String buttonLabel) {
    int buttonWidth = uiPainter.measureText(g, inputFont, buttonLabel) + 32
        + (IconDrawer.indexOfLabel(buttonLabel) >= 0 ? 14 + 8 : 0);
    int[] row = drawChoiceRow(g, title, subtitle, buttonWidth);
    return drawButton(
        g,
        contentX + contentWidth - 18 - buttonWidth,
        row[0] + (row[1] - 34) / 2,
        buttonWidth,
        34,
        buttonLabel,
        false,
        true,
        buttonLabel);
  }

  /**
   * Draws a single-line input and returns its current text. Drawing also registers the field's tab
   * order, Enter action and length limit, so tab cycling and Enter only reach fields drawn this
   * frame.
   */
  private String drawTextField(
      Graphics2D g,
      int x,
      int y,
      int width,
      String key,
      String placeholder,
      boolean password,
      int maxLength,
      Runnable onEnter) {
    int height = 38;
    StringBuilder sb = fieldBuilder(key);
    fieldOrder.add(key);
    fieldActions.put(key, onEnter);
    fieldLimits.put(key, maxLength);
    // A click on the field moves focus to it; a click elsewhere does not clear focus here.
    if (uiPainter.isClicked(x, y, width, height)) focusedField = key;
    boolean focused = key.equals(focusedField);
    boolean hovered = uiPainter.isHovered(x, y, width, height);
    if (focused) uiPainter.drawEmptyHint(g, y, height);
    g.setColor(hovered || focused ? buttonFillHover : buttonFill);
    g.fillRoundRect(x, y, width, height, CORNER_RADIUS, CORNER_RADIUS);
    g.setColor(focused ? accentColor : hovered ? buttonBorderStrong : buttonBorder);
    g.drawRoundRect(x, y, width - 1, height - 1, CORNER_RADIUS, CORNER_RADIUS);
    // A password shows one bullet per code point, so a character outside the basic plane still
    // counts as one bullet.
    String shown = password ? "•".repeat(sb.codePointCount(0, sb.length())) : sb.toString();
    Shape savedClip = g.getClip();
    // The clip keeps long text inside the border, with 10 px margins.
    g.clipRect(x + 10, y, width - 20, height);
    int baseline = UiPainter.centerTextY(g, labelFont, y, height);
    int caretX = x + 12;
    if (shown.isEmpty()) {
      g.setColor(textMuted);
      uiPainter.drawText(g, labelFont, placeholder, x + (focused ? 19 : 14), baseline);
    } else {
      // Text wider than the field minus 30 px is shifted left so its end stays visible; for
      // example, 300 px of text in a 250 px field is drawn 300 − 220 = 80 px to the left. The
      // caret goes where the drawn text ended.
      int offset = uiPainter.measureText(g, labelFont, shown) - (width - 30);
      g.setColor(textPrimary);
      caretX = uiPainter.drawText(g, labelFont, shown, x + 14 - Math.max(0, offset),
          baseline);
    }
    // The caret is on for 500 ms of frameTimeMs and off for the next 500.
    if (focused && (uiPainter.frameTimeMs / 500L) % 2 == 0) {
      g.setColor(accentColor);
      g.fillRect(caretX, y + 10, 2, 18);
    }
    g.setClip(savedClip);
    // The "campo:" hitbox is recorded for every field, whether focused or not.
    uiPainter.recordHitbox("campo:" + key, x, y, width, height);
    return sb.toString();
  }

  /**
   * Draws one frame of the full menu: the background, the home-screen toolbar or a plain close
   * button, the tab sidebar, the scrolling content pane and, last, any open dropdown list.
   */
  private void drawMenuFrame(Graphics2D g, int x, int y, int w, int h) {
    // The per-frame registries start empty, so only this frame's fields and cards are counted.
    fieldOrder.clear();
    fieldActions.clear();
    itemCounter = 0;
    int toolbarHeight = homeScreen != null ? HomeScreen.scaledUnit(w, h) : TOOLBAR_HEIGHT;
    // With a home screen and no connected game the darkened backdrop is drawn; otherwise the menu
    // gets a solid background.
    if (homeScreen != null
        && (gameSession == null || !gameSession.isConnected())) {
      g.drawImage(homeScreen.renderDarkenedBackdrop(w, h, g.getTransform().getScaleX()), x, y,
          w, h, null);
    } else {
      g.setColor(backgroundColor);
      g.fillRect(x, y, w, h);
    }
    uiPainter.recordHitbox("app", x, y, w, h);

    if (homeScreen != null) {
      AffineTransform saved = g.getTransform();
      g.translate(x, y);
      HomeScreen.MenuAction action;
      try {
        // The home screen draws its own toolbar in local coordinates and reports what the user
        // chose; the per-tab number tells it which entry to mark as active. The finally block
        // restores the transform even if drawing throws.
        action =
            homeScreen.drawMenu(g, w, h,
                currentTab == TAB_STORE ? 2
                    : currentTab == TAB_ACCOUNT ? 5
                    : currentTab == TAB_FRIENDS ? 4
                    : currentTab == TAB_NEWS ? 6
                    : 3,
                gameSession != null && gameSession.isConnected(),
                true);
      } finally {

        g.setTransform(saved);
      }
      // Close, play and rooms hide the menu and end this frame at once; the tab actions switch
      // tabs only when needed and let the frame go on.
      switch (action) {
        case CERRAR -> {
          closeMenu();
          return;
        }
        case JUGAR -> {
          closeMenu();
          if (gameSession != null) gameSession.resume();
          return;
        }

        case SALAS -> {
          closeMenu();
          if (gameSession != null) gameSession.showRoomList();
          return;
        }
        case TIENDA -> {
          if (currentTab != TAB_STORE) {
            currentTab = TAB_STORE;
            scrollOffset = 0;
            focusedField = null;
            syncTabData();
          }
        }
        // The settings action moves from the store, account, friends or news tab to the first
        // settings tab; from a settings tab it keeps the current one.
        case CONFIGURACION -> {
          if (currentTab == TAB_STORE
              || currentTab == TAB_ACCOUNT
              || currentTab == TAB_FRIENDS
              || currentTab == TAB_NEWS) {
            currentTab = TAB_PERFORMANCE;
            scrollOffset = 0;
            focusedField = null;
            syncTabData();
          }
        }
        case CUENTA -> {
          if (currentTab != TAB_ACCOUNT) {
            currentTab = TAB_ACCOUNT;
            scrollOffset = 0;
            focusedField = null;
            syncTabData();
          }
        }
        case AMIGOS -> {
          if (currentTab != TAB_FRIENDS) {
            currentTab = TAB_FRIENDS;
            scrollOffset = 0;
            focusedField = null;
            syncTabData();
          }
        }
        case NOVEDADES -> {
          if (currentTab != TAB_NEWS) {
            currentTab = TAB_NEWS;
            scrollOffset = 0;
            focusedField = null;
            syncTabData();
          }
        }
        default -> {
        }
      }
    } else {

      // Without a home screen the toolbar is only a 36 px close button, drawn as an X in the top
      // right.
      int closeX = x + w - 56;
      int closeY = y + 16;
      uiPainter.recordHitbox("Cerrar la app", closeX, closeY, 36, 36);
      if (uiPainter.isClicked(closeX, closeY, 36, 36)) {
        closeMenu();
        return;
      }
      g.setColor(textPrimary);
      int cx = x + w - 43, cy = y + 29, cs = 10;
      g.drawLine(cx, cy, cx + cs, cy + cs);
      g.drawLine(cx, cy + cs, cx + cs, cy);
    }

    g.setColor(panelFill);
    int bodyTop = y + toolbarHeight + 1;
    int bodyH = h - toolbarHeight - 1;
    g.fillRect(x, bodyTop, SIDEBAR_WIDTH, bodyH);
    g.setColor(lineColor);
    g.fillRect(x + SIDEBAR_WIDTH, bodyTop, 1, bodyH);

    int tx = x + 20;
    if (homeScreen == null) {
      if (smallLogo != null) {
        ImageScaler.drawScaled(g, smallLogo, tx, y + 19, 30);
        tx = x + 60;
      }
      g.setColor(textPrimary);
      uiPainter.drawText(g, titleFont, "ÑandutíHax", tx,
          UiPainter.centerTextY(g, titleFont, y + 2, TOOLBAR_HEIGHT));
    }

    // Sidebar rows are 42 px tall on a 48 px pitch, starting 18 px below the toolbar. Clicking a
    // row that is not already selected switches tabs and refreshes the new tab's data.
    int sy = y + toolbarHeight + 18;
    Font tabNavFont = uiPainter.getScaledFont(4, 13.5);
    for (int i = 0; i < TAB_NAMES.length; i++) {
      int rowY = sy + i * 48;
      int rowX = x + 12;
      int rowWidth = SIDEBAR_WIDTH - 24;
      boolean selected = i == currentTab;
      boolean hovered = uiPainter.isHovered(rowX, rowY, rowWidth, 42);
      if (selected) {
        g.setColor(Color.WHITE);
        g.fillRoundRect(rowX, rowY, rowWidth, 42, 16, 16);
      } else if (hovered) {
        g.setColor(new Color(255, 255, 255, 30));
        g.fillRoundRect(rowX, rowY, rowWidth, 42, 16, 16);
      }
      int iconIndex = IconDrawer.indexOfLabel(TAB_NAMES[i]);
      g.setColor(selected ? new Color(0x0B1A33) : hovered ? textPrimary : textDim);
      if (iconIndex >= 0) IconDrawer.drawIcon(g, iconIndex, x + 28, rowY + 13, 16);
      uiPainter.drawText(g, tabNavFont, Localizer.translate(TAB_NAMES[i]).toUpperCase(),
          rowX + (iconIndex >= 0 ? 42 : 16),
          UiPainter.centerTextY(g, tabNavFont, rowY, 42));
      uiPainter.recordHitbox("hoja:" + TAB_NAMES[i], rowX, rowY, rowWidth, 42);
      if (uiPainter.isClicked(rowX, rowY, rowWidth, 42) && !selected) {
        currentTab = i;
        scrollOffset = 0;
        focusedField = null;
        syncTabData();
      }
    }

    g.setColor(textMuted);
    uiPainter.drawText(g, bodyFont, "motor " + APP_VERSION, x + 28, y + h - 22);

    // The content column is centered in the pane with a margin of one twelfth of the pane width,
    // held between 24 and 64 px, and is at most 880 px wide; a 1000 px pane gives a margin of 64
    // and a width of 872.
    int paneX = x + SIDEBAR_WIDTH + 1;
    int paneWidth = w - SIDEBAR_WIDTH - 1;
    int margin = Math.max(24, Math.min(64, paneWidth / 12));
    contentWidth = Math.min(880, paneWidth - margin * 2);
    contentX = paneX + (paneWidth - contentWidth) / 2;
    // Content starts 35 px below the toolbar and moves up by scrollOffset.
    cursorY = y + toolbarHeight + 35 - scrollOffset;

    Shape savedClip = g.getClip();
    g.clipRect(paneX, bodyTop, paneWidth, bodyH);
    switch (currentTab) {
      case TAB_PERFORMANCE -> drawPerformanceTab(g);
      case TAB_SCREEN -> drawDisplayTab(g);
      case TAB_CONTROLS -> drawControlsTab(g);
      case TAB_ROOMS -> drawRoomsTab(g);
      case TAB_STORE -> drawStoreTab(g);
      case TAB_FRIENDS -> drawFriendsTab(g);
      case TAB_NEWS -> drawNewsTab(g, bodyTop);
      default -> drawAccountTab(g);
    }
    g.setClip(savedClip);

    // Content height is measured after drawing, from where cursorY ended, independent of the
    // scroll, plus 14 px of bottom padding.
    int contentHeight = cursorY + scrollOffset - bodyTop + 14;
    if (uiPainter.isHovered(paneX, bodyTop, paneWidth, bodyH)) {
      // Wheel input counts only while the pointer is over the pane, 60 px per step, and is then
      // clamped to the scrollable range; the new offset shows on the next frame.
      scrollOffset += uiPainter.frameWheel * 60;
    }
    scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - bodyH)));
    if (contentHeight > bodyH) {
      // The thumb is proportional to the visible share and at least 36 px: a 600 px pane over 1500
      // px of content gives 600 × 600 / 1500 = 240 px. The long casts keep the products from
      // overflowing int.
      int barH = Math.max(36, (int) ((long) bodyH * bodyH / contentHeight));
      int barY = y + toolbarHeight + 5
          + (int) ((long) (h - toolbarHeight - 9 - barH) * scrollOffset / (contentHeight - bodyH));
      g.setColor(new Color(255, 255, 255, 50));
      g.fillRoundRect(x + w - 9, barY, 5, barH, 5, 5);
    }

    // The dropdown list is drawn last and outside the pane clip, so it lies over everything else.
    uiPainter.drawDropdownList(g, y + h);
  }

  /**
   * Draws an image at w × h. When that area is fewer device pixels wide than the image, it draws a
   * downscaled copy that is made once and reused while the pixel width stays the same.
   */
  private void drawCachedImage(Graphics2D g, BufferedImage image, int x, int y, int w, int h) {
    AffineTransform t = g.getTransform();
    int pw = Math.max(1, (int) Math.round(w * t.getScaleX()));
    int ph = Math.max(1, (int) Math.round(h * t.getScaleY()));
    if (pw < image.getWidth()) {
      Object[] cached = photoCache.get(image);
      // The cache checks only the width, so a later draw at the same width but a different height
      // reuses the same copy.
      if (cached != null && (Integer) cached[0] == pw) {
        image = (BufferedImage) cached[1];
      } else {
        BufferedImage scaled = ImageScaler.resize(image, pw, ph);
        photoCache.put(image, new Object[]{pw, scaled});
        image = scaled;
      }
    }
    g.drawImage(image, x, y, w, h, null);
  }

  /**
   * Formats a millisecond timestamp as day, Spanish month name and year in the America/Asuncion
   * zone; zero or negative input gives an empty string.
   */
  static String formatDate(long ms) {
    if (ms <= 0) return "";
    LocalDate day =
        Instant.ofEpochMilli(ms)
            .atZone(ZoneId.of("America/Asuncion"))
            .toLocalDate();
    String[]
        months =
        {
            "enero", "febrero", "marzo", "abril", "mayo", "junio",
            "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"
        };
    return day.getDayOfMonth() + " de " + months[day.getMonthValue() - 1] + " de " + day.getYear();
  }

  // Texto con tramos en negrita marcados con **; un tramo pegado al anterior no lleva espacio.
  private int drawRichText(
      Graphics2D g, String text, Font font, Font boldFont, Color color, int x, int y, int maxWidth) {
    // Lines step by 1.5 × the font size, and a blank paragraph adds half a line.
    int lineH = Math.round(font.getSize2D() * 1.50f);
    int baseline = Math.round(font.getSize2D());
    int spaceW = uiPainter.measureText(g, font, " ");
    g.setColor(color);
    for (String paragraph : text.split("\n", -1)) {
      if (paragraph.isBlank()) {
        y += lineH / 2;
        continue;
      }
      List<String> words = new ArrayList<>();
      List<Boolean> strongs = new ArrayList<>();
      List<Boolean> glue = new ArrayList<>();
      boolean bold = false, spaceBefore = true;
      // Splitting on ** with limit -1 keeps empty parts, so each part after the first flips bold
      // even when two markers touch.
      String[] parts = paragraph.split("\\*\\*", -1);
      for (int p = 0; p < parts.length; p++) {
        if (p > 0) bold = !bold;
        String part = parts[p];
        boolean first = true;
        // Words are split on single spaces. Empty pieces from double or leading spaces are skipped
        // but still clear first, so a part that begins with a space never glues its first word.
        for (String word : part.split(" ")) {
          if (!word.isEmpty()) {
            // A word is glued to the previous one when it starts its part and the previous part
            // did not end in a space. Example: "**Hola**, mundo" gives bold Hola, then "," glued
            // to it, then mundo after a space.
            glue.add(first && !spaceBefore && !words.isEmpty());
            words.add(word);
            strongs.add(bold);
          }
          first = false;
        }
        // An empty part leaves spaceBefore unchanged, so the glue rule looks past an empty bold
        // span.
        if (!part.isEmpty()) spaceBefore = part.endsWith(" ");
      }
      int cx = x;
      for (int i = 0; i < words.size(); i++) {
        Font f = strongs.get(i) ? boldFont : font;
        String word = words.get(i);
        int wordW = uiPainter.measureText(g, f, word);
        boolean join = glue.get(i);
        // A glued word takes back the space added after the previous word and never wraps. Other
        // words wrap when they would cross maxWidth, unless they are first on the line, so a
        // single over-long word is still drawn.
        if (join) cx -= spaceW;
        else if (cx > x && cx + wordW > x + maxWidth) {
          cx = x;
          y += lineH;
        }
        uiPainter.drawText(g, f, word, cx, y + baseline);
        cx += wordW + spaceW;
      }
      y += lineH;
    }
    return y;
  }

  /**
   * Lists news items as cards with an optional image, a date, a title and a rich-text body; the
   * loading, offline and empty cases each show a single paragraph instead.
   */
  private void drawNewsTab(Graphics2D g, int bodyTop) {
    // A refresh is requested on every frame this tab is drawn; whether that reaches the network is
    // up to serverClient.
    serverClient.refreshNews();
    drawHeaderWithSubtitle(g, "Novedades",
        "Lo que cambió en ÑandutíHax: lo mismo que sale en el Discord y en canchaweb.example.");
    List<NanduWebClient.NewsItem> items = serverClient.news;
    if (items == null) {
      drawParagraph(g, serverClient.online
          ? "Buscando las novedades…"
          : "Sin internet no se pueden traer las novedades.");
      return;
    }
    if (items.isEmpty()) {
      drawParagraph(g, "Todavía no hay novedades.");
      return;
    }
    Font meta = uiPainter.getScaledFont(2, 12);
    Font heading = uiPainter.getScaledFont(4, 20);
    Font body = uiPainter.getScaledFont(0, 13.5);
    Font bodyBold = uiPainter.getScaledFont(3, 13.5);
    int inset = 18;
    int textW = contentWidth - inset * 2;
    for (NanduWebClient.NewsItem item : items) {
      // When the loop reaches a requested item, scrollOffset is set so that the card sits 14 px
      // below the pane top, or to 0 for the first item. scrollOffset is applied at the start of a
      // frame, so the jump shows on the next one.
      if (pendingScrollTarget == item.id) {
        scrollOffset = item == items.get(0)
            ? 0
            : Math.max(0, cursorY + scrollOffset - bodyTop - 14);
        pendingScrollTarget = -1;
        lastSeenNewsId = item.id;
      }
      int top = cursorY;
      beginCard(g);
      cursorY += inset;
      if (item.imageUrl != null) {
        BufferedImage img = serverClient.imageFor(item.imageUrl);
        // The image keeps its aspect ratio at the text width. Until it arrives, a placeholder
        // 630/1200 of the width tall is drawn, e.g. 315 px at a 600 px width.
        int imgH =
            img != null
                ? (int) Math.round((double) (textW * img.getHeight()) / img.getWidth())
                : (int) Math.round(textW * 630 / 1200.0);
        if (img != null) {
          drawCachedImage(g, img, contentX + inset, cursorY, textW, imgH);
        } else {
          g.setColor(buttonFill);
          g.fillRoundRect(contentX + inset, cursorY, textW, imgH, 12, 12);
        }
        cursorY += imgH + 16;
      }
      g.setColor(accentColor);
      uiPainter.drawText(g, meta, formatDate(item.timeMs).toUpperCase(),
          contentX + inset, cursorY + 12);
      cursorY += 22;
      cursorY = drawWrappedText(g, item.title, heading, textPrimary, contentX + inset, cursorY,
          textW) + 6;
      if (item.body != null && !item.body.isEmpty()) {
        cursorY = drawRichText(g, item.body, body, bodyBold, textDim,
            contentX + inset, cursorY, textW);
      }
      cursorY += 14;
      // The hitbox spans the whole card, from its top to the end of the body.
      uiPainter.recordHitbox("novedad:" + item.id, contentX, top, contentWidth, cursorY - top);
      endCard(g);
    }
    drawParagraph(g, "Todas están también en canchaweb.example/frm/novedades.");
  }

  /**
   * Performance tab: frame limit, camera zoom, render resolution and drawing toggles. Each change
   * is saved, and most are followed by reconnect.
   */
  private void drawPerformanceTab(Graphics2D g) {
    drawHeaderWithSubtitle(g, "Rendimiento",
        "Para que el juego te vaya más liviano. Nada de esto frena el partido.");

    drawSectionTitle(g, "Cuántos cuadros se dibujan");
    int savedMode = prefs.getInt("nh_fps", 0);
    int mode = savedMode;
    // Frame-rate limit from 0 to 240 in steps of 5; 0 is labelled as no limit.
    int newMode =
        (int)
            Math.round(
                drawSliderWidget(
                    g,
                    "Límite de cuadros por segundo",
                    "Menos cuadros, menos trabajo para tu máquina. En 0 se dibuja uno por cada pasada de tu monitor.",
                    0,
                    240,
                    5,
                    savedMode,
                    savedMode == 0 ? "sin límite" : mode + " por segundo"));
    if (newMode != mode) {
      prefs.setValue("nh_fps", newMode);
      gameSession.reconnect();
    }
    int cameraMode = gameSession.getCameraMode();
    String[] cams = PreferenceStore.viewportModes;
    // The value from getCameraMode is offset by one into CAMERA_LABELS and clamped to its range;
    // choosing index i stores i - 1.
    int camIdx = Math.max(0, Math.min(cams.length - 1, cameraMode + 1));
    int newCam =
        drawChoiceWidget(
            g, "Cámara",
            "Cuánto de la cancha entra en pantalla. Es el zoom del propio HaxBall.",
            cams, camIdx, true);
    if (newCam != camIdx) gameSession.setCameraMode(newCam - 1);

    endCard(g);
    cursorY -= 12;
    drawParagraph(g, "Tu monitor muestra " + gameSession.getRefreshRate()
        + " por segundo: de ahí no pasa, se ponga lo que se ponga. El partido va siempre a 60 pasos por segundo.");
    // Shown only while getFrameSkip is above 1; the rate quoted is the refresh rate divided by the
    // skip, e.g. 144 / 2 = 72.
    if (gameSession.getFrameSkip() > 1) {
      drawParagraph(g, "Ahora mismo tu equipo no llega a dibujar un cuadro en cada pasada del monitor: va uno cada "
          + gameSession.getFrameSkip() + ", parejo (" + Math.round((double) gameSession.getRefreshRate()
          / gameSession.getFrameSkip())
          + " por segundo), que se ve mejor que ir a los saltos. Con la ventana más chica o la resolución más baja vuelve a todos.");
    }

    drawSectionTitle(g, "Cómo se dibuja la cancha");
    double savedScale = prefs.getDouble("nh_resolucion", 1.0);
    // Picks the first listed scale not above the saved one, with 1e-9 of slack for rounding. A
    // saved 0.7 gives index 3 (60 %), anything at or above 1.0 gives 0, and anything below 0.5
    // ends on the last entry.
    int scaleIdx = 0;
    while (scaleIdx < RESOLUTION_SCALES.length - 1
        && RESOLUTION_SCALES[scaleIdx] > savedScale + 1e-9) scaleIdx++;
    int newScaleIdx =
        drawChoiceWidget(g, "Resolución",
            "La cancha se dibuja más chica y se estira: se ve igual de grande, con menos píxeles.",
            RESOLUTION_LABELS, scaleIdx, true);
    if (newScaleIdx != scaleIdx) {
      prefs.setValue("nh_resolucion", RESOLUTION_SCALES[newScaleIdx]);
      gameSession.reconnect();
    }
    drawToggleWithHelp(g, "nh_suavizado", true, "Suavizado",
        "Los bordes de los jugadores, la pelota y las líneas salen lisos, sin escalerita. Apagalo solo si tu equipo no llega a los cuadros.");
    drawToggleWithHelp(g, "nh_liviano", false, "Dibujo liviano",
        "Las líneas de la cancha, finas: un poco menos de trabajo por cuadro.");

    endCard(g);
    drawSectionTitle(g, "Cuando el juego se traba");
    drawToggleWithHelp(g, "nh_medidor", false, "Medidor",
        "Arriba a la izquierda de la cancha: tus cuadros, tu ping y cómo viene la sala. Si el juego se traba, dice de dónde vino: tu equipo, tu conexión o la sala.");

    endCard(g);
    drawSectionTitle(g, "Que pese menos");
    drawToggleWithHelp(g, "nh_ahorro", false, "Ahorro de datos",
        "La barra pregunta cada 15 segundos en vez de cada 4. Los goles, el sonido y las fotos siguen igual.");
    endCard(g);
  }

  /**
   * Draws a toggle bound to a boolean preference, saves the flipped value and calls reconnect on a
   * change, and returns the value now in effect.
   */
  private boolean drawToggleWithHelp(
      Graphics2D g, String key, boolean defaultValue, String title, String subtitle) {
    boolean current = prefs.getBoolean(key, defaultValue);
    boolean newValue = drawToggleRow(g, title, subtitle, current);
    if (newValue != current) {
      prefs.setValue(key, newValue);
      gameSession.reconnect();
    }
    return newValue;
  }

  /**
   * Slot 0 is the built-in "Normal" pitch with an empty key; the rest come from pitchRenderer. A
   * saved key that the session rejects is treated as "Normal".
   */
  private void drawStadiumPicker(Graphics2D g) {
    // Without a pitchRenderer only the built-in card is shown.
    List<PitchRenderer.StadiumInfo> stadiums =
        pitchRenderer == null ? new ArrayList<>() : pitchRenderer.getStadiums();
    String chosen = prefs.getString("nh_cancha", "");
    if (!gameSession.isCountryCode(chosen)) chosen = "";
    int slots = stadiums.size() + 1;
    int gap = 10;
    // The cards share the column width evenly, 80 to 176 px each. With 4 pitches in an 880 px
    // column they are (880 − 32 − 40) / 5 = 161 px wide and round(161 × 0.484) = 78 px tall.
    int cardWidth = Math.max(80, Math.min(176, (contentWidth - 32 - gap * (slots - 1)) / slots));
    int cardHeight = (int) Math.round(cardWidth * 0.484);
    int top = cursorY + 14;
    Stroke savedStroke = g.getStroke();
    for (int i = 0; i < slots; i++) {
      PitchRenderer.StadiumInfo stadium = i == 0 ? null : stadiums.get(i - 1);
      String key = stadium == null ? "" : stadium.key;
      String label = stadium == null ? "Normal" : stadium.name;
      int cardX = contentX + 16 + i * (cardWidth + gap);
      boolean selected = key.equals(chosen);
      boolean hovered = uiPainter.isHovered(cardX, top, cardWidth, cardHeight + 24);

      Shape saved = g.getClip();
      // Clipping to the rounded card keeps the miniature and the lock veil inside its corners.
      g.clip(new RoundRectangle2D.Double(cardX, top, cardWidth, cardHeight, 12, 12));
      // pitchRenderer is non-null whenever stadium is, since stadiums is empty when it is null.
      BufferedImage mini =
          stadium == null ? null : pitchRenderer.requestMiniature(stadium, 352);
      if (mini != null) {
        g.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(mini, cardX, top, cardWidth, cardHeight, null);
      } else {
        g.setColor(placeholderFill);
        g.fillRect(cardX, top, cardWidth, cardHeight);
        if (stadium == null) {
          g.setColor(placeholderLine);
          int padding1 = cardWidth / 9, padding2 = cardHeight / 7;
          int fieldLeft = cardX + padding1, fieldTop = top + padding2;
          g.drawRect(fieldLeft, fieldTop, cardWidth - padding1 * 2,
              cardHeight - padding2 * 2);
          int middle = cardX + cardWidth / 2;
          g.drawLine(middle, fieldTop, middle, top + cardHeight - padding2);
          int radius = cardHeight / 6;
          g.drawOval(middle - radius, top + cardHeight / 2 - radius, cardHeight / 3,
              cardHeight / 3);
        }
      }

      // A pitch card other than the built-in one is locked when the session rejects its key. A
      // locked card gets a dark veil, a padlock and, when known, its price.
      boolean unlocked = stadium == null || gameSession.isCountryCode(key);
      if (!unlocked) {
        g.setColor(new Color(4, 9, 20, 165));
        g.fillRect(cardX, top, cardWidth, cardHeight);
        int cx2 = cardX + cardWidth / 2, cy2 = top + cardHeight / 2;
        g.setColor(textPrimary);
        g.fillRoundRect(cx2 - 6, cy2 - 2, 12, 10, 3, 3);
        Stroke savedS = g.getStroke();
        g.setStroke(new BasicStroke(1.8f));
        g.drawArc(cx2 - 4, cy2 - 9, 8, 14, 0, 180);
        g.setStroke(savedS);
        // stadium is non-null here because the built-in card is never locked.
        if (stadium.price != null) {
          g.setColor(warnText);
          uiPainter.drawCenteredText(g, smallFont, NanduWebClient.formatCoins(stadium.price),
              cardX, cardWidth, cy2 + 23);
        }
      }
      g.setClip(saved);

      g.setColor(selected ? accentColor : hovered ? buttonBorder : lineColor);
      if (selected) g.setStroke(new BasicStroke(2f));
      g.drawRoundRect(cardX, top, cardWidth - 1, cardHeight - 1, 12, 12);
      g.setStroke(savedStroke);
      g.setColor(selected ? textPrimary : textSecondary);
      uiPainter.drawCenteredText(g, selected ? inputFont : labelFont, label, cardX, cardWidth,
          top + cardHeight + 17);
      // Hitbox keys mark locked cards with a ":candado" suffix and name the built-in card
      // "normal".
      String id = key.isEmpty() ? "normal" : key;
      uiPainter.recordHitbox("estadio:" + id + (unlocked ? "" : ":candado"),
          cardX, top, cardWidth, cardHeight + 24);
      // Clicking a locked card opens that pitch's store page through connectTo. Clicking an
      // unlocked one saves its key (null for the built-in card), tells the session and reconnects.
      if (uiPainter.isClicked(cardX, top, cardWidth, cardHeight + 24) && !selected) {
        if (!unlocked) {
          gameSession.connectTo(NanduWebClient.baseUrl() + "/frm/cancha/?c=" + key);
        } else {

          prefs.setValue("nh_cancha", key.isEmpty() ? null : key);
          gameSession.setFlag(key);
          gameSession.reconnect();
        }
      }
    }
    // Leaves 34 px below the cards for the name labels, whose baseline is 17 px under each card.
    cursorY = top + cardHeight + 34;
  }

  /**
   * Display tab: frame mode, fullscreen, theme, pitch, pitch effects, sound, start-up screens,
   * scoreboard, stadium mode, weather and language, each group in its own card.
   */
  private void drawDisplayTab(Graphics2D g) {
    drawHeaderWithSubtitle(g, "Pantalla", "Qué se ve alrededor de la cancha.");

    drawSectionTitle(g, "Dónde va el juego");
    String savedMode = prefs.getString("nh_modo", "barra");
    // An unknown saved frame mode counts as the first entry.
    int modeIdx = "marco".equals(savedMode) ? 1
        : "no".equals(savedMode) ? 2 : 0;
    int newModeIdx =
        drawChoiceWidget(g, "Cómo se ve ÑandutíHax",
            "El juego adentro de ÑandutíHax, con la barra al costado o con el marco alrededor.",
            FRAME_MODE_LABELS, modeIdx, true);
    if (newModeIdx != modeIdx) {
      prefs.setValue("nh_modo", FRAME_MODE_KEYS[newModeIdx]);
      gameSession.reconnect();
    }
    // Fullscreen is read from and written to the session directly, with no preference and no
    // reconnect.
    boolean savedFullscreen = gameSession.isFullscreen();
    if (drawToggleRow(g, "Pantalla completa",
        "El juego ocupa toda la pantalla, sin el borde de la ventana. También con la tecla F11.",
        savedFullscreen) != savedFullscreen) {
      gameSession.setFullscreen(!savedFullscreen);
    }

    endCard(g);
    drawSectionTitle(g, "Cómo se ve HaxBall");
    drawToggleWithHelp(g, "nh_tema", true, "Tema de ÑandutíHax",
        "La lista de salas, los cuadros, el menú de la sala, el chat y el marcador, con los colores y la letra de nuestra web. Apagado, se ven como en HaxBall.");

    endCard(g);
    drawSectionTitle(g, "La cancha");
    drawStadiumPicker(g);
    endCard(g);
    cursorY -= 12;
    drawParagraph(g, "Se ve en nuestras canchas de futsal (x3, x4, x5 y x7). Solo la ves vos: los demás siguen viendo la de siempre.");

    drawSectionTitle(g, "Lo de la cancha");
    drawToggleWithHelp(g, "nh_arcos3d", true, "Arcos en 3D",
        "Los postes y el travesaño de pie, con su sombra, y la red que se infla cuando entra la pelota. Es solo cómo se ve: la pelota sigue rebotando igual que en HaxBall.");
    drawToggleWithHelp(g, "nh_repeticion", true, "Repetición de tu gol",
        "Cuando el gol lo hacés vos, arriba a la derecha sale un recuadro que vuelve a pasar la jugada y se va solo. Con los goles de los demás no sale.");
    drawToggleWithHelp(g, "nh_sin_caras", false, "Ocultar las fotos de perfil en la cancha",
        "Cada jugador con foto la muestra sobre su disco. Apagalo si preferís los avatares de siempre.");
    drawToggleWithHelp(g, "nh_sin_chat", false, "Ocultar el chat",
        TouchOverlay.tactilEnabled
            ? "Se esconde la caja entera. Con el globito de arriba la mostrás un momento para leer o escribir."
            : "Se esconde la caja entera. Al escribir (Enter) vuelve mientras escribís.");
    endCard(g);
    drawSectionTitle(g, "El sonido");
    drawToggleWithHelp(g, "nh_sonido_gol", true, "Sonido de gol de la tienda",
        "El que compró el que hizo el gol. Suena en las salas de ÑandutíHax.");
    // Volume is stored as 0.0–1.0 and edited as a whole percent; raising it above 0 also switches
    // sound_main on.
    int vol = (int) Math.round(prefs.getDouble("sound_volume", 1.0) * 100);
    int newVol =
        (int) Math.round(drawSliderWidget(g, "Volumen",
            "El mismo del parlante de arriba a la derecha.",
            0, 100, 1, vol, vol + "%"));
    if (newVol != vol) {
      prefs.setValue("sound_volume", newVol / 100.0);
      if (newVol > 0) prefs.setValue("sound_main", true);
      gameSession.reconnect();
    }

    endCard(g);
    drawSectionTitle(g, "Al abrir el programa");
    drawToggleWithHelp(g, "nh_portada", true, "Pantalla de inicio",
        "«Tocá cualquier botón»: lo primero que se ve al abrir, y a donde se vuelve al cerrar sesión. Desde ahí también se inicia sesión o se cierra el programa.");
    drawToggleWithHelp(g, "nh_presentacion", true, "Presentación",
        TouchOverlay.tactilEnabled
            ? "Los ocho segundos de animación con el escudo, después de tocar la pantalla de inicio. Tocando la pantalla (o con atrás) se saltea; apagada, se pasa derecho al programa."
            : "Los ocho segundos de animación con el escudo, después de tocar un botón en la pantalla de inicio. Con Esc o con un clic se saltea; apagada, se pasa derecho al programa.");

    endCard(g);
    drawSectionTitle(g, "El marcador");
    drawToggleWithHelp(g, "nh_encabezado", true, "Encabezado de ÑandutíHax",
        "Arriba, al medio: RED y BLUE con los goles, el escudo y el reloj colgando. Apagado, va el marcador de HaxBall.");

    endCard(g);
    drawSectionTitle(g, "Modo estadio");
    drawStadiumList(g);
    // The store hint appears only while at least one club is still locked.
    if (Arrays.stream(StadiumRenderer.TEAMS).anyMatch(club -> !gameSession.isValidName(club.key))) {
      drawParagraph(g,
          "Los estadios se consiguen en la tienda, con ÑanduCoins. Los que todavía no tenés salen con candado: tocalos para verlos en la tienda.");
    }
    // The crowd volume and motion rows appear only when the saved club exists and is unlocked.
    if (StadiumRenderer.findTeam(prefs.getString("nh_hinchada", "")) != null
        && gameSession.isValidName(prefs.getString("nh_hinchada", ""))) {
      int crowdVol = (int) Math.round(prefs.getDouble("nh_hinchada_volumen", 0.35) * 100);
      int newCrowdVol =
          (int) Math.round(drawSliderWidget(g, "Volumen de la hinchada",
              "Suena por debajo de todo y sube en los goles y en las jugadas de peligro. Con «Crowd» apagado en Settings no suena.",
              0, 100, 1, crowdVol, crowdVol + "%"));
      if (newCrowdVol != crowdVol) {
        prefs.setValue("nh_hinchada_volumen", newCrowdVol / 100.0);
        gameSession.reconnect();
      }
      String savedMoves = prefs.getString("nh_hinchada_movimiento", "dinamico");
      // An unknown motion value falls back to the dynamic mode at index 0.
      int movesIdx =
          "todo".equals(savedMoves)
              ? 1
              : "populares".equals(savedMoves) ? 2 : "nada".equals(savedMoves) ? 3 : 0;
      int newMovesIdx =
          drawChoiceWidget(g, "Movimiento de la hinchada",
              "Dinámico mira cuánta tribuna entra en la cámara y lo que aguanta tu máquina: con la cámara cerca se mueven todos, con la cancha entera saltan las populares. El festejo de tu gol sale igual.",
              CROWD_MOTION_LABELS, movesIdx, true);
      if (newMovesIdx != movesIdx) {
        prefs.setValue("nh_hinchada_movimiento", CROWD_MOTION_KEYS[newMovesIdx]);
        gameSession.reconnect();
      }
    }
    endCard(g);
    cursorY -= 12;
    drawParagraph(g,
        "Las tribunas llenas con los colores del club, flashes de fotos, bufandas, la ola y la hinchada "
            + "sonando. Cuando mete un gol tu equipo, el grito de gol de la hinchada y el festejo de ese estadio. "
            + "Lo ves y lo escuchás solo vos, y la cancha se ve un poco más chica para que entren las tribunas. "
            + "Los sonidos son grabaciones libres de Freesound (el del Camp Nou es de grabador_sur y los gritos "
            + "de Belgrano de sonidista_norte, CC BY 4.0); no son los cantos de cada hinchada en su estadio.");

    drawSectionTitle(g, "Clima");
    // The saved weather id is normalized by WeatherEffects.resolveWeather before the lookup; an id
    // missing from WEATHER_IDS is shown as entry 0.
    String weather = WeatherEffects.resolveWeather(prefs.getString("nh_clima", ""));
    String[] weatherIds = WeatherEffects.WEATHER_IDS;
    int weatherIdx = Arrays.asList(weatherIds).indexOf(weather);
    int newWeatherIdx =
        drawChoiceWidget(g, "Clima",
            "Lluvia, tormenta con relámpagos y truenos, nieve sobre la cancha blanqueada, niebla, hojas de otoño volando o la noche.",
            WeatherEffects.WEATHER_NAMES, Math.max(0, weatherIdx), true);
    // A pick at index 0 stores null rather than weatherIds[0].
    if (newWeatherIdx != weatherIdx) {
      prefs.setValue("nh_clima", newWeatherIdx <= 0 ? null
          : weatherIds[newWeatherIdx]);
      gameSession.reconnect();
    }
    // The weather volume slider appears only while some weather is active.
    if (!weather.isEmpty()) {
      int weatherVol = (int) Math.round(prefs.getDouble("nh_clima_volumen", 0.5) * 100);
      int newWeatherVol =
          (int) Math.round(drawSliderWidget(g, "Volumen del clima",
              "La lluvia, el viento, los truenos o los grillos: suenan solo con un partido en pantalla. En 0 no suena nada.",
              0, 100, 1, weatherVol, weatherVol + "%"));
      if (newWeatherVol != weatherVol) {
        prefs.setValue("nh_clima_volumen", newWeatherVol / 100.0);
        gameSession.reconnect();
      }
    }
    endCard(g);
    cursorY -= 12;
    drawParagraph(g,
        "Lo ves y lo escuchás solo vos: no cambia el partido (la pelota rueda igual con lluvia que sin ella). "
            + "Los sonidos los arma el programa, no son grabaciones.");

    drawSectionTitle(g, "El idioma");
    // The language is saved as the code from Localizer.LANG_CODES at the chosen index, then
    // reconnect is called.
    int langIdx = Localizer.getCurrentIndex();
    int newLangIdx =
        drawChoiceWidget(g, "Idioma",
            "En qué idioma se ven los textos del programa. Las pantallas que son de HaxBall (la lista de salas, el menú de la sala) siguen en inglés.",
            Localizer.LANG_NAMES, langIdx, true);
    if (newLangIdx != langIdx) {
      prefs.setValue("nh_idioma", Localizer.LANG_CODES[newLangIdx]);
      gameSession.reconnect();
    }

    endCard(g);
  }

  /**
   * Shorter card labels for some club keys; any other club uses its stadiumName.
   */
  private static String stadiumDisplayName(StadiumRenderer.TeamStyle club) {
    switch (club.key) {
      case "olimpia":
        return "M. Ferreira";
      case "madrid":
        return "Bernabéu";
      case "hg":
        return "Arena HG";
      case "boca":
        return "Bombonera";
      case "cerro":
        return "Nueva Olla";
      case "river":
        return "Monumental";
      case "barcelona":
        return "Camp Nou";
      case "nanduti":
        return "El Ñandutí";
      default:
        return club.stadiumName;
    }
  }

  /**
   * Stadium-mode picker: a "no stadium" card followed by one card per club in
   * StadiumRenderer.TEAMS. A click selects an unlocked club or opens the store page for a locked
   * one.
   */
  private void drawStadiumList(Graphics2D g) {
    StadiumRenderer.TeamStyle[] clubs = StadiumRenderer.TEAMS;
    String chosen = prefs.getString("nh_hinchada", "");
    // A saved club that no longer exists, or is locked, is shown as no selection.
    if (StadiumRenderer.findTeam(chosen) == null || !gameSession.isValidName(chosen)) chosen = "";
    int slots = clubs.length + 1;
    int gap = 8;
    // Cards are 72 to 150 px wide with 8 px gaps, and 0.62 times as tall as they are wide.
    int cardWidth = Math.max(72, Math.min(150, (contentWidth - 32 - gap * (slots - 1)) / slots));
    int cardHeight = (int) Math.round(cardWidth * 0.62);
    int rowTop = cursorY, top = rowTop + 14;
    Stroke savedStroke = g.getStroke();
    for (int s = 0; s < slots; s++) {
      StadiumRenderer.TeamStyle stadium = s == 0 ? null : clubs[s - 1];
      String key = stadium == null ? "" : stadium.key;
      String label = stadium == null ? "Sin estadio" : stadiumDisplayName(stadium);
      int cardX = contentX + 16 + s * (cardWidth + gap);
      boolean selected = key.equals(chosen);
      boolean hovered = uiPainter.isHovered(cardX, top, cardWidth, cardHeight + 24);

      Shape saved = g.getClip();
      g.clip(new RoundRectangle2D.Double(cardX, top, cardWidth, cardHeight, 12, 12));
      g.setColor(stadium == null ? placeholderFill : new Color(0x070B16));
      g.fillRect(cardX, top, cardWidth, cardHeight);
      int padding1 = Math.max(6, cardWidth / 6), padding2 = Math.max(6, cardHeight / 5);
      if (stadium != null) {
        int[] colors = stadium.colors;
        // Four nested rounded bands in club colors, each inset 3 px more than the last. Band i
        // normally uses color i modulo the color count; pattern 1 shifts band 2 by one, so with
        // two colors the bands go 0, 1, 1, 1 instead of 0, 1, 0, 1.
        for (int band = 0; band < 4; band++) {
          int inset = band * 3;
          g.setColor(new Color(colors[(band + (stadium.pattern == 1 && band == 2 ? 1 : 0)) % colors.length]));
          g.fillRoundRect(cardX + 2 + inset / 2, rowTop + 16 + inset / 2,
              cardWidth - 4 - inset, cardHeight - 4 - inset, 14 - inset, 14 - inset);
        }
        // Twelve thin blocks, cycling through the club colors, line the top and bottom strips of
        // the card.
        for (int i = 0; i < 12; i++) {
          g.setColor(new Color(colors[i % colors.length]));
          int bx = cardX + 4 + i * (cardWidth - 8) / 12;
          g.fillRect(bx, rowTop + 17, Math.max(2, (cardWidth - 8) / 24), padding2 - 4);
          g.fillRect(bx, top + cardHeight - padding2 + 1, Math.max(2, (cardWidth - 8) / 24),
              padding2 - 4);
        }
        g.setColor(placeholderFill);
        g.fillRect(cardX + padding1, top + padding2, cardWidth - padding1 * 2,
            cardHeight - padding2 * 2);
      }
      g.setColor(placeholderLine);
      g.drawRect(cardX + padding1, top + padding2, cardWidth - padding1 * 2,
          cardHeight - padding2 * 2);
      int middle = cardX + cardWidth / 2;
      g.drawLine(middle, top + padding2, middle, top + cardHeight - padding2);

      // Whether a club is locked comes from gameSession.isValidName, and the price under the
      // padlock from getFlagOverride.
      boolean unlocked = stadium == null || gameSession.isValidName(key);
      if (!unlocked) {
        g.setColor(new Color(4, 9, 20, 165));
        g.fillRect(cardX, top, cardWidth, cardHeight);
        int cx2 = cardX + cardWidth / 2, cy2 = top + cardHeight / 2;
        g.setColor(textPrimary);
        g.fillRoundRect(cx2 - 6, cy2 - 2, 12, 10, 3, 3);
        Stroke savedS = g.getStroke();
        g.setStroke(new BasicStroke(1.8f));
        g.drawArc(cx2 - 4, cy2 - 9, 8, 14, 0, 180);
        g.setStroke(savedS);
        Double price = gameSession.getFlagOverride(key);
        if (price != null) {
          g.setColor(warnText);
          uiPainter.drawCenteredText(g, smallFont, NanduWebClient.formatCoins(price),
              cardX, cardWidth, cy2 + 23);
        }
      }
      g.setClip(saved);

      g.setColor(selected ? accentColor : hovered ? buttonBorder : lineColor);
      if (selected) g.setStroke(new BasicStroke(2f));
      g.drawRoundRect(cardX, top, cardWidth - 1, cardHeight - 1, 12, 12);
      g.setStroke(savedStroke);
      g.setColor(selected ? textPrimary : textSecondary);
      uiPainter.drawCenteredText(g, selected ? inputFont : labelFont, label, cardX, cardWidth,
          top + cardHeight + 17);
      String id = key.isEmpty() ? "ninguno" : key;
      uiPainter.recordHitbox("hinchada:" + id + (unlocked ? "" : ":candado"), cardX, top, cardWidth,
          cardHeight + 24);
      // Selecting saves null for the no-stadium card, passes the key (empty for that card) to
      // setFlagOverride, then reconnects.
      if (uiPainter.isClicked(cardX, top, cardWidth, cardHeight + 24) && !selected) {
        if (!unlocked) gameSession.connectTo(NanduWebClient.baseUrl() + "/frm/estadio/?c=" + key);
        else {

          prefs.setValue("nh_hinchada", key.isEmpty() ? null : key);
          gameSession.setFlagOverride(key);
          gameSession.reconnect();
        }
      }
    }
    cursorY = top + cardHeight + 34;
  }

  /**
   * Keyboard controls tab, or the touch version while TouchOverlay.tactilEnabled is set.
   */
  private void drawControlsTab(Graphics2D g) {
    if (TouchOverlay.tactilEnabled) {
      drawTouchControlsTab(g);
      return;
    }
    drawHeaderWithSubtitle(g, "Controles",
        "Con qué teclas se juega. Son las de HaxBall, y se cambian en su cuadro Settings → Input.");

    drawSectionTitle(g, "Tus teclas");
    // These labels are matched by index to PreferenceStore.ACTIONS, so both arrays must keep the
    // same length and order.
    String[]
        actions =
        {
            "Arriba", "Abajo", "Izquierda", "Derecha", "Patear", "Esconder el chat"
        };
    // The key map goes from key name to action; each action row lists every key whose value equals
    // that action, with the key prefix removed.
    Map<?, ?> keys = prefs.getPlayerKeys();
    for (int a = 0; a < PreferenceStore.ACTIONS.length; a++) {
      List<String> names = new ArrayList<>();
      for (Map.Entry<?, ?> entry : keys.entrySet()) {
        if (PreferenceStore.ACTIONS[a].equals(entry.getValue())) {
          names.add(PreferenceStore.stripKeyPrefix((String) entry.getKey()));
        }
      }
      drawChoiceRow(g, actions[a],
          names.isEmpty() ? "Sin ninguna tecla" : String.join("  ·  ", names), 0);
    }
    if (drawTextRow(g, "Cambiarlas",
        "Se abre el cuadro de HaxBall: la crucecita saca una tecla y el + agrega otra.",
        "Cambiar las teclas")) {
      closeMenu();
      gameSession.changeKeyBindings();
    }

    endCard(g);
    drawGamepadSection(g);
    drawTwoPlayerSection(g);
    drawParagraph(g,
        "Además: Enter o Tab para escribir en el chat, Esc para el menú de la sala, P para la pausa "
            + "y los números del 0 al 8 para la cámara. "
            + (TouchOverlay.tactilEnabled
            ? "En el teléfono: el palo para correr y la X para patear; arriba, AJUSTES, la cámara con su + y su −, el escudo (la barra de ÑandutíHax) y el globito del chat."
            : "Los controles táctiles son del teléfono: acá se juega con el teclado."));
  }

  /**
   * Lists each gamepad as a row with its own hitbox, or one explanatory row when none is
   * connected, then the stick-inversion toggle.
   */
  private void drawGamepadSection(Graphics2D g) {
    drawSectionTitle(g, "Mandos");
    String[] names = gameSession.getGamepadNames();
    String status = gameSession.getGamepadStatus();
    if (names.length == 0) {
      drawChoiceRow(g, "No hay ningún mando conectado",
          status == null
              ? "Enchufá uno (Xbox, PS4, PS5 o uno de PC) o conectalo por Bluetooth: aparece acá solo. El de PS3 necesita el driver DsHidMini."
              : status,
          0);
    }
    for (int i = 0; i < names.length; i++) {
      int[] row = drawChoiceRow(g, "Mando " + (i + 1), names[i], 0);
      uiPainter.recordHitbox("mando:" + (i + 1), contentX, row[0], contentWidth, row[1]);
    }
    boolean savedInvert = prefs.getBoolean("nh_mando_invertir", false);
    boolean newInvert =
        drawToggleRow(g, "Invertir arriba y abajo de la palanca",
            "Para un mando que corre para arriba cuando se empuja la palanca para abajo.",
            savedInvert);
    if (newInvert != savedInvert) {
      // The toggle stores TRUE or null, never false.
      prefs.setValue("nh_mando_invertir", newInvert ? Boolean.TRUE : null);
      gameSession.reconnect();
    }
    endCard(g);
    drawParagraph(g,
        "Con el mando: la palanca izquierda o la cruz para correr; cualquier botón de adelante (A, B, X, Y "
            + "o la cruz, el círculo, el cuadrado y el triángulo) o los de arriba para patear; Start (Options) "
            + "abre el menú de la sala. Jugando solo, cualquier mando mueve a tu jugador.");
  }

  /**
   * Split-screen section: a toggle and, while it is on, a control choice for each player and a
   * card for player two's name or account. The first card is closed inside the on branch, or by
   * the endCard at the end when the mode is off.
   */
  private void drawTwoPlayerSection(Graphics2D g) {
    drawSectionTitle(g, "Jugar de a dos");
    boolean on = prefs.getBoolean("nh_dos", false);
    boolean newOn =
        drawToggleRow(g, "Jugar de a dos (pantalla partida)",
            "Los dos entran juntos a la sala que elijas, cada uno con su jugador. La pantalla se parte al medio: "
                + "cada mitad sigue a su jugador.",
            on);
    if (newOn != on) {
      prefs.setValue("nh_dos", newOn ? Boolean.TRUE : null);
      gameSession.reconnect();
    }
    if (newOn) {
      String[] controlNames =
          {"Automático", "Teclado", "Mando 1", "Mando 2", "Mando 3", "Mando 4"};
      for (int player = 1; player <= 2; player++) {
        String key = "nh_control_j" + player;
        // An unknown saved value maps to index 0, Automatic.
        int idx =
            Math.max(
                0,
                Arrays.asList(CONTROL_CHOICES).indexOf(prefs.getString(key, "auto")));
        int newIdx =
            drawChoiceWidget(
                g,
                "Jugador " + player + " juega con",
                player == 1
                    ? "Su teclado anda siempre (sin las teclas del 2). Automático: con dos mandos, el primero."
                    : "Automático: con dos mandos, el segundo; con uno, ese; sin mandos, el teclado (las flechas y el 0 del numérico).",
                controlNames,
                idx,
                true);
        if (newIdx != idx) {
          prefs.setValue(key, newIdx == 0 ? null : CONTROL_CHOICES[newIdx]);
          gameSession.reconnect();
        }
      }
      if (drawTextRow(g, "Las teclas del jugador 2",
          "Se cambian en Settings → Input, eligiendo Player 2 arriba.",
          "Teclas del 2")) {
        closeMenu();
        gameSession.changeKeyBindings();
      }
      endCard(g);
      drawSectionTitle(g, "El jugador 2");
      int leafX = contentX + 18,
          leafWidth = contentWidth - 36;
      String linked = serverClient.player2Nick();
      if (linked != null) {
        if (drawTextRow(g, "Entró con su cuenta: " + linked,
            "Juega con ese nombre, entra a nuestras salas sin escribir la clave y le suma a SU cuenta.",
            "Salir")) {
          serverClient.clearSession2();
        }
      } else {
        cursorY += 16;
        g.setColor(textSecondary);
        uiPainter.drawText(g, bodyFont,
            "Su nombre si juega sin cuenta (sin cuenta no suma puntaje ni monedas)", leafX,
            cursorY + 11);
        // The field is seeded from the saved name only while no builder exists for it, so later
        // typing is not overwritten on each frame.
        if (!fieldTexts.containsKey("j2-nombre")) {
          fieldBuilder("j2-nombre").append(prefs.getString("nh_nick_j2", ""));
        }
        String name =
            drawTextField(g, leafX, cursorY + 18, leafWidth, "j2-nombre",
                "Si queda vacío: tu nombre y un 2", false, 25, null).trim();
        // On every frame the trimmed text is compared with the saved name and written when they
        // differ; an empty name is stored as null.
        if (!name.equals(prefs.getString("nh_nick_j2", ""))) {
          prefs.setValue("nh_nick_j2", name.isEmpty() ? null : name);
        }
        cursorY += 52 + 18;
        g.setColor(textPrimary);
        uiPainter.drawText(g, boldFont, "O que entre con su cuenta", leafX, cursorY + 15);
        cursorY += 26;
        // Shared by Enter in either field and by the button. It checks both fields, ignores a
        // second call while a login is pending, and clears the password when the login succeeds.
        Runnable tryLogin =
            () -> {
              String nick = fieldBuilder("j2-nick").toString().trim();
              String password = fieldBuilder("j2-clave").toString();
              if (nick.isEmpty() || password.isEmpty()) {
                loginStatus = "Poné su nombre y su contraseña";
                return;
              }
              if (loginBusy) return;
              loginBusy = true;
              loginStatus = "Entrando…";
              serverClient.loginPlayer2(
                  nick,
                  password,
                  err -> {
                    loginBusy = false;
                    loginStatus = err == null ? "" : err;
                    if (err == null) fieldBuilder("j2-clave").setLength(0);
                  });
            };
        // The two fields split the column with a 12 px gap.
        int half = (contentWidth - 48) / 2;
        drawTextField(g, leafX, cursorY, half, "j2-nick", "Su cuenta", false, 25, tryLogin);
        drawTextField(
            g, leafX + half + 12,
            cursorY,
            leafWidth - half - 12,
            "j2-clave", "Su contraseña", true, 60, tryLogin);
        cursorY += 48;
        if (drawButton(g, leafX, cursorY, 200, 38, loginBusy ? "Entrando…" : "Entrar",
            true, !loginBusy, "Entrar el 2")) {
          tryLogin.run();
        }
        cursorY += 46;
        if (!loginStatus.isEmpty()) {
          uiPainter.recordHitbox("aviso2:" + loginStatus, leafX, cursorY, leafWidth, 18);
          cursorY = drawWrappedText(g, loginStatus, bodyFont, warnText, leafX, cursorY,
              leafWidth);
        }
        cursorY += 12;
      }
    }
    // Closes whichever card is still open: the first card when two-player mode is off, the
    // player-two card otherwise.
    endCard(g);
    if (newOn) {
      drawParagraph(g,
          "La sala la elige el jugador 1, y el chat, el menú y la tienda son suyos. Cada uno entra "
              + "con su propia llave: para la sala son dos personas. Vale para las salas (las nuestras y "
              + "las de HaxBall); en una que abras con Create Room entra solo el 1.");
    }
  }

  /**
   * Touch controls tab: layout editor, a scale for all controls, a reset, and a reference list of
   * the on-screen controls.
   */
  private void drawTouchControlsTab(Graphics2D g) {
    drawHeaderWithSubtitle(g, "Controles",
        "Cómo se juega con el dedo. Los controles salen solos cuando estás en la cancha.");
    drawSectionTitle(g, "Acomodarlos a tu mano");
    if (drawTextRow(g, "Moverlos y cambiarles el tamaño",
        "Arrastrás cada uno a donde lo quieras y lo agrandás o lo achicás.",
        "Acomodar los controles")) {
      closeMenu();
      gameSession.openControlsDialog();
    }
    double savedScale = gameSession.getUiScale();
    double newScale =
        drawSliderWidget(g, "Tamaño de todos",
            "Ya vienen agrandados según el tamaño de tu pantalla; desde acá los cambiás todos juntos.",
            0.6, 1.8, 0.05, savedScale, Math.round(savedScale * 100) + " %");
    // The comparison allows 1e-9 of slack, so floating-point noise from the slider is not treated
    // as a change.
    if (Math.abs(newScale - savedScale) > 1e-9) gameSession.setUiScale(newScale);
    if (drawTextRow(g, "Volver a como venían", "Cada uno vuelve a su lugar y a su tamaño de fábrica.",
        "Como venían")) {
      gameSession.resetControlLayout();
    }
    endCard(g);
    drawSectionTitle(g, "Para jugar");
    drawChoiceRow(g, "Correr", "El palo de la izquierda: lo arrastrás para donde querés ir.", 0);
    drawChoiceRow(g, "Patear", "La X de la derecha. Podés correr y patear a la vez, con un dedo en cada lado.", 0);
    drawChoiceRow(g, "Emojis",
        "El botón de arriba de la X: con uno a mano sale de una; con varios, elegís en la tira cuál mostrar.", 0);
    endCard(g);
    drawSectionTitle(g, "Arriba de la cancha");
    drawChoiceRow(g, "AJUSTES", "Abre esta configuración.", 0);
    drawChoiceRow(g, "La cámara, + y −",
        "La cámara vuelve a la de siempre; con + y − la acercás o la alejás.", 0);
    drawChoiceRow(g, "El escudo", "Muestra y esconde la barra de ÑandutíHax.", 0);
    drawChoiceRow(g, "El globito", "Muestra y esconde el chat (un punto dorado avisa que alguien escribió).", 0);
    endCard(g);
    drawParagraph(g, "La tecla atrás del teléfono cierra lo que esté abierto, como el menú de la sala.");
  }

  /**
   * Rooms tab: rooms grouped by country, home country first and the rest by accent-folded Spanish
   * name; each joinable room is clickable.
   */
  private void drawRoomsTab(Graphics2D g) {
    drawHeaderWithSubtitle(g, "Salas",
        "Todas las salas de ÑandutíHax, las de acá y las que abren los hosters en otros países. Tocá una para cambiarte sin salir del juego.");
    List<NanduWebClient.Room> rooms = serverClient.rooms;
    // With no rooms, one line explains why: network disabled, offline, a failed read, or still
    // loading, checked in that order.
    if (rooms.isEmpty()) {
      drawParagraph(g, serverClient.disabled
          ? "Sin internet: las salas de tu red (LAN) están en la lista de salas."
          : !serverClient.online
              ? "Sin conexión con ÑandutíHax."
              : serverClient.roomsFailed
                  ? "No se pudieron leer las salas."
                  : "Buscando las salas…");
      return;
    }

    String mine = gameSession.getLocalIp();
    Map<String, List<NanduWebClient.Room>>
        byCountry = new LinkedHashMap<>();
    String home = null;
    // The home country is that of the first room whose open flag is false; if there is none, no
    // country is put first.
    for (NanduWebClient.Room r : rooms) {
      if (!r.open) {
        home = r.country;
        break;
      }
    }

    List<NanduWebClient.Room> orderedRooms = new ArrayList<>(rooms);
    final String home0 = home;
    // List.sort is stable, so rooms of one country keep the server's order, and the LinkedHashMap
    // below keeps the sorted country order.
    orderedRooms.sort(
        (a, b) -> {
          boolean ahome = a.country.equals(home0);
          if (ahome != b.country.equals(home0)) return ahome ? -1 : 1;
          return foldAccents(countryName(a.country))
              .compareTo(foldAccents(countryName(b.country)));
        });
    for (NanduWebClient.Room r : orderedRooms) {
      byCountry.computeIfAbsent(r.country, k -> new ArrayList<>()).add(r);
    }
    // The totals count only rooms flagged inGame and the players in them.
    int totalPlaying = 0, totalRooms = 0;
    for (NanduWebClient.Room r : rooms) {
      if (r.inGame) {
        totalRooms++;
        totalPlaying += r.playerCount;
      }
    }
    uiPainter.recordHitbox("salas:" + byCountry.size() + ":" + totalRooms,
        contentX, cursorY, contentWidth, 18);
    drawParagraph(g, byCountry.size() + " país" + (byCountry.size() == 1 ? "" : "es") + " · "
        + totalRooms + " sala" + (totalRooms == 1 ? "" : "s") + " abierta" + (totalRooms == 1 ? "" : "s")
        + " · " + totalPlaying + " jugando");

    for (Map.Entry<String, List<NanduWebClient.Room>> bucket :
        byCountry.entrySet()) {
      String code = bucket.getKey();
      List<NanduWebClient.Room> countryRooms = bucket.getValue();
      int countryPlaying = 0, countryRoomCount = 0;
      for (NanduWebClient.Room r : countryRooms) {
        if (r.inGame) {
          countryRoomCount++;
          countryPlaying += r.playerCount;
        }
      }
      // Banderita junto al nombre del país.
      drawFlagSprite(g, code, contentX + 2, cursorY + 1, 1.4);
      g.setColor(accentColor);
      uiPainter.drawText(g, uiPainter.getScaledFont(4, 11.5),
          (countryName(code) + " · " + countryRoomCount + (countryRoomCount == 1 ? " sala" : " salas")
          + (countryPlaying > 0 ? " · " + countryPlaying + " jugando" : "")).toUpperCase(),
          contentX + 2 + (int) Math.round(16 * 1.4) + 8, cursorY + 13);
      uiPainter.recordHitbox("pais:" + code + ":" + countryRooms.size(), contentX, cursorY, contentWidth,
          18);
      cursorY += 26;

      for (NanduWebClient.Room r : countryRooms) {
        // A room is the current one when its link equals the session's local IP string; it is
        // outlined in the accent color and cannot be joined again.
        boolean current = r.link != null && r.link.equals(mine);
        boolean joinable = r.inGame && r.joinUrl != null && !current;
        g.setColor(
            joinable && uiPainter.isHovered(contentX, cursorY, contentWidth, 46)
                ? new Color(56, 182, 255, 26)
                : new Color(255, 255, 255, 8));
        g.fillRoundRect(contentX, cursorY, contentWidth, 46, 12, 12);
        g.setColor(current ? accentColor : lineColor);
        g.drawRoundRect(contentX, cursorY, contentWidth - 1, 45, 12, 12);

        int max = r.capacity;
        // The status reads "players de capacity" when capacity is positive and otherwise just the
        // player count; a room with lastGoal set also shows its score.
        String status =
            current
                ? "estás acá · " + (max > 0 ? r.playerCount + " de " + max : r.playerCount + " adentro")
                : !r.inGame
                    ? "cerrada"
                    : (max > 0 ? r.playerCount + " de " + max : r.playerCount + " adentro")
                        + (r.lastGoal ? " · " + r.redScore + "-" + r.blueScore : "");
        int statusW = uiPainter.measureText(g, bodyFont, status) + 28;
        g.setColor(r.inGame ? textPrimary : textMuted);
        String name = r.name;
        String suffix = " · " + countryName(code);
        // Drops a trailing " · country" from the room name, since the group header already shows
        // it, unless that would leave nothing; e.g. "Futsal x4 · Paraguay" becomes "Futsal x4".
        if (name.endsWith(suffix) && name.length() > suffix.length()) {
          name = name.substring(0, name.length() - suffix.length());
        }
        uiPainter.drawClippedText(g, boldFont, name, contentX + 14,
            UiPainter.centerTextY(g, boldFont, cursorY, 46), contentWidth - 28 - statusW);
        g.setColor(textSecondary);
        uiPainter.drawRightText(g, bodyFont, status, contentX + contentWidth - 14,
            UiPainter.centerTextY(g, bodyFont, cursorY, 46));

        if (joinable) uiPainter.recordHitbox("ir:" + r.key, contentX, cursorY, contentWidth, 46);
        if (joinable && uiPainter.isClicked(contentX, cursorY, contentWidth, 46)) {
          closeMenu();
          gameSession.joinRoom(r.joinUrl);
        }
        // Rows are 46 px tall on a 54 px pitch.
        cursorY += 54;
      }
      cursorY += 12;
    }
    drawParagraph(g,
        "Las de otros países las abren los hosters de la comunidad: el ping depende de lo lejos que estés. "
            + "El ranking, los clubes y los torneos están en canchaweb.example.");
  }

  /**
   * Draws an action button and an optional deny button at the right of a row and returns 0 for no
   * click, 1 for the action and 2 for deny. Hitbox keys combine the label with the row key, so
   * each row animates its own buttons.
   */
  private int drawRowWithButtons(
      Graphics2D g, int[] row, String buttonLabel, boolean primary, boolean enabled,
      String denyLabel, String key) {
    int buttonWidth = uiPainter.measureText(g, inputFont, buttonLabel) + 32
        + (IconDrawer.indexOfLabel(buttonLabel) >= 0 ? 14 + 8 : 0);
    int denyWidth = denyLabel == null ? 0 : uiPainter.measureText(g, inputFont, denyLabel) + 32;
    int denyX = contentX + contentWidth - 18 - denyWidth;
    // The deny button sits at the right edge with the action button 8 px to its left; without a
    // deny button the action button takes the right edge.
    int buttonX = (denyLabel == null ? contentX + contentWidth - 18 : denyX - 8) - buttonWidth;
    int topY;
    // A three-value row comes from drawInfoRow, so the buttons go at its third value, under the
    // text; otherwise they are centered in the row.
    if (row.length > 2) topY = row[2];
    else topY = row[0] + (row[1] - 34) / 2;
    int result = drawButton(g, buttonX, topY, buttonWidth, 34, buttonLabel, primary, enabled,
        buttonLabel + ":" + key) ? 1 : 0;
    if (denyLabel != null && drawButton(g, denyX, topY, denyWidth,
        34, denyLabel, false, true, denyLabel + ":" + key)) return 2;
    return result;

  }

  /**
   * In the friends panel the hint is plain wrapped text; in the main pane it becomes the tab
   * header.
   */
  private void drawFriendsHint(Graphics2D g, String text) {
    if (inFriendsPanel) {
      cursorY = drawWrappedText(g, text, bodyFont, textSecondary, contentX + 2, cursorY, contentWidth - 4) + 16;
    } else {
      drawHeaderWithSubtitle(g, "Amigos", text);
    }
  }

  /**
   * Friends content, drawn as a tab and inside the side panel: a login prompt, group invitations,
   * the current group, friend search, received requests, the friend list and sent requests.
   */
  private void drawFriendsTab(Graphics2D g) {
    if (!serverClient.isLoggedIn()) {
      drawFriendsHint(g, "Entrá con tu cuenta para agregar amigos, armar un grupo y buscar partida juntos.");
      if (drawButton(g, contentX, cursorY, contentWidth, 38, "Entrar con mi cuenta",
          true, true, "Entrar con mi cuenta")) {
        // From the panel, the login button closes the panel and opens the account tab through
        // openTab; in the tab it only changes currentTab, without syncTabData.
        if (inFriendsPanel) {
          beginClose();
          openTab(TAB_ACCOUNT);
        } else {
          currentTab = TAB_ACCOUNT;
          scrollOffset = 0;
        }
      }
      cursorY += 52;
      return;
    }
    NanduWebClient.FriendsState state;
    // state is assigned inside the message; while it is null the group size shown is 4.
    drawFriendsHint(g,
        "Invitá a tus amigos a tu grupo y buscan partida juntos. En el grupo entran hasta " + (
            ((state = serverClient.friendsState) == null ? 4 : state.maxGroup)) + ".");
    if (!serverClient.friendsMessage.isEmpty()) {
      uiPainter.recordHitbox("aviso:" + serverClient.friendsMessage, contentX, cursorY, contentWidth,
          18);
      cursorY = drawWrappedText(g, serverClient.friendsMessage, inputFont, warnText, contentX + 2,
          cursorY, contentWidth - 4) + 12;
    }
    if (state == null) {
      drawParagraph(g, "Trayendo tus amigos…");
      return;
    }
    String me = serverClient.currentNick();

    if (!state.invitations.isEmpty()) {
      drawSectionTitle(g, "Te invitan a un grupo");
      List<NanduWebClient.FriendInvite> out = state.invitations;
      for (NanduWebClient.FriendInvite invite : out) {
        int action = drawRowWithButtons(g,
            drawChoiceRow(g, invite.from + " te invita a su grupo",
                "Si entrás, salís del grupo en el que estés.", NARROW_CARD_WIDTH),
            "Unirme", true, true, "No", invite.id);
        if (action == 1) serverClient.respondGroupInvite(invite.id, true);
        else if (action == 2) serverClient.respondGroupInvite(invite.id, false);
      }
      endCard(g);
    }

    // isBusy chooses between the solo message and the member list with its count.
    drawSectionTitle(g,
        !state.isBusy() ? "Tu grupo" : "Tu grupo · " + state.members.size()
            + " de " + state.maxGroup);
    if (!state.isBusy()) {
      drawChoiceRow(g, "Estás solo",
          "Invitá a un amigo conectado (abajo, en tus amigos) y se arma el grupo, con vos de líder.",
          0);
    } else {
      // Nicks are compared ignoring case. The local player gets a leave button, a leader sees a
      // remove button on the other members, and everyone else gets plain rows.
      boolean leaderMe = state.isLeader(me);
      for (NanduWebClient.GroupMember member : state.members) {
        boolean leader = member.nick.equalsIgnoreCase(state.leader);
        boolean isMe = member.nick.equalsIgnoreCase(me);
        String memberStatus = (leader ? "Líder del grupo · " : "")
            + (member.online ? "Conectado" : "Sin conexión");
        String name = member.nick + (isMe ? " (vos)" : "");
        if (isMe) {
          int action =
              drawRowWithButtons(g, drawChoiceRow(g, name, memberStatus, 160), "Salir del grupo",
                  false, true, null, "yo");
          if (action == 1) serverClient.leaveGroup();
        } else if (leaderMe) {
          int action =
              drawRowWithButtons(g, drawChoiceRow(g, name, memberStatus, 100), "Sacar", false,
                  true, null, member.nick);
          if (action == 1) serverClient.kickFromGroup(member.nick);
        } else {
          drawChoiceRow(g, name, memberStatus, 0);
        }
      }
    }
    endCard(g);

    drawSectionTitle(g, "Agregar un amigo");
    int leafX = contentX + 18,
        leafWidth = contentWidth - 36;
    cursorY += 14;
    String typed =
        drawTextField(g, leafX, cursorY, contentWidth - 206, "amigo",
            "El nombre de su cuenta", false, 25,
            () -> {
              String n = fieldText("amigo").trim();
              if (!n.isEmpty()) {
                serverClient.sendFriendRequest(n);
                fieldBuilder("amigo").setLength(0);
              }
            });
    if (drawButton(g, leafX + leafWidth - 160, cursorY + 2, 160, 34, "Mandar pedido", true,
        !typed.trim().isEmpty(), "Mandar pedido")) {
      serverClient.sendFriendRequest(typed.trim());
      fieldBuilder("amigo").setLength(0);
    }
    cursorY += 52;

    String query = typed.trim();
    // The search is requested every frame with the current text; results are used only when
    // friendSearchQuery equals that text, so replies to an older query are not shown.
    serverClient.searchFriends(query);
    // Searching starts at two characters.
    if (query.length() >= 2) {
      // Lower-cased nicks of friends and of received and sent requests; a hit found here shows a
      // note instead of the add button.
      Set<String> taken = new HashSet<>();
      for (NanduWebClient.Friend f : state.friends) taken.add(f.nick.toLowerCase());
      for (NanduWebClient.Friend f : state.received) taken.add(f.nick.toLowerCase());
      for (String nick : state.sent) taken.add(nick.toLowerCase());
      List<String> hits =
          query.equals(serverClient.friendSearchQuery) ? serverClient.friendSearchResults : Collections.emptyList();
      if (hits.isEmpty()) {
        g.setColor(textSecondary);
        uiPainter.drawText(g, bodyFont, serverClient.friendSearching
                || !query.equals(serverClient.friendSearchQuery)
                ? "Buscando…"
                : "No hay ninguna cuenta con «" + query + "»",
            leafX, cursorY + 12);
        cursorY += 28;
      }
      int shown = 0;
      for (String nick : hits) {
        // At most 8 hits are drawn: shown reaches 8 after the eighth, and the ninth breaks the
        // loop.
        if (shown++ >= 8) break;
        boolean alreadyListed = taken.contains(nick.toLowerCase());
        int[] r = drawChoiceRow(g, nick,
            alreadyListed ? "Ya está en tu lista" : "Cuenta de ÑandutíHax",
            120);
        if (!alreadyListed && drawRowWithButtons(g, r, "Agregar", true, true, null,
            "buscado:" + nick) == 1) {
          serverClient.sendFriendRequest(nick);
          fieldBuilder("amigo").setLength(0);
        }
      }
    }
    endCard(g);

    if (!state.received.isEmpty()) {
      drawSectionTitle(g, "Te quieren agregar");
      List<NanduWebClient.Friend> out = state.received;
      for (NanduWebClient.Friend f : out) {
        int action =
            drawRowWithButtons(g, drawChoiceRow(g, f.nick, "Quiere ser tu amigo", NARROW_CARD_WIDTH),
                "Aceptar", true, true, "Rechazar", f.nick);
        if (action == 1) serverClient.respondFriendRequest(f.nick, true);
        else if (action == 2) serverClient.respondFriendRequest(f.nick, false);
      }
      endCard(g);
    }

    int onlineFriends = 0;
    for (NanduWebClient.Friend f : state.friends) {
      if (f.online) onlineFriends++;
    }
    drawSectionTitle(g, "Tus amigos · " + onlineFriends + " conectado"
        + (onlineFriends == 1 ? "" : "s") + " de " + state.friends.size());
    if (state.friends.isEmpty()) {
      drawChoiceRow(g, "Todavía no tenés amigos",
          "Escribí arriba el nombre de la cuenta de alguien y mandale un pedido.", 0);
    }
    // A full group disables the invite button on every friend row.
    boolean groupIsFull = state.members.size() >= state.maxGroup;
    for (NanduWebClient.Friend f : state.friends) {
      String presence =
          !f.online
              ? "Sin conexión"
              : "sala".equals(f.where)
                  ? "Conectado · en una sala"
                  : "buscando".equals(f.where)
                      ? "Conectado · buscando partida"
                      : "Conectado · en el inicio";
      if (f.inMyGroup) presence += " · en tu grupo";
      int[] r = drawChoiceRow(g, f.nick, presence, NARROW_CARD_WIDTH);
      boolean canInvite = f.online && !f.inMyGroup && !groupIsFull;
      int action =
          drawRowWithButtons(g, r, f.inMyGroup ? "En tu grupo" : "Invitar", true, canInvite,
              "Quitar", f.nick);
      if (action == 1) serverClient.inviteToGroup(f.nick);
      else if (action == 2) serverClient.removeFriend(f.nick);
    }
    endCard(g);
    if (!state.sent.isEmpty()) {
      drawSectionTitle(g, "Pedidos que mandaste");
      for (String nick : state.sent) {
        if (drawRowWithButtons(g, drawChoiceRow(g, nick, "Esperando que acepte", 120),
            "Cancelar", false, true, null, nick) == 1) {
          serverClient.removeFriend(nick);
        }
      }
      endCard(g);
    }
  }

  /**
   * Slide progress over 230 ms with a cubic ease-out, reversed while closing. At 115 ms the
   * progress is 0.5 and the result is 1 − 0.5³ = 0.875 when opening or 0.125 when closing.
   */
  private double transitionProgress() {
    double progress = Math.min(1, (System.currentTimeMillis() - animStart) / 230.0);
    double eased = 1 - Math.pow(1 - progress, 3);
    return closing ? 1 - eased : eased;
  }

  /**
   * The panel is 36 % of the frame width, between 360 and 500 px; 1200 px gives 432.
   */
  static int friendsPanelWidth(int width) {
    return Math.max(360, Math.min(500, (int) (width * 0.36)));
  }

  /**
   * Draws the sliding friends panel at animation value t, with a dimmed scrim over the rest of the
   * frame, a header with a close button and the scrolled friends content.
   */
  private void drawFriendsPanel(Graphics2D g, int x, int y, int w, int h, double t) {
    fieldOrder.clear();
    fieldActions.clear();
    itemCounter = 0;
    int panelWidth = friendsPanelWidth(w);
    // At t = 0.5 a 432 px panel shows its left 216 px at the frame's right edge.
    int panelLeft = x + w - (int) Math.round(panelWidth * t);

    g.setColor(new Color(2, 6, 18, (int) Math.round(t * 120)));
    g.fillRect(x, y, w, h);

    // A click on the scrim closes the panel only after the opening animation has run 230 ms, and
    // then sets uiPainter.inputLocked.
    if (!closing && panelLeft > x && uiPainter.isClicked(x, y, panelLeft - x, h)
        && System.currentTimeMillis() - animStart > 230) {
      beginClose();
      uiPainter.inputLocked = true;
    }
    uiPainter.recordHitbox("cajón", panelLeft, y, panelWidth, h);
    uiPainter.recordHitbox("afuera del cajón", x, y, Math.max(1, panelLeft - x), h);

    // Six 3 px strips to the left of the panel, with alpha falling from 19 to 4, form its shadow.
    for (int s = 1; s <= 6; s++) {
      g.setColor(new Color(0, 0, 0, 22 - s * 3));
      g.fillRect(panelLeft - s * 3, y, 3, h);
    }
    g.setColor(backgroundColor);
    g.fillRect(panelLeft, y, panelWidth, h);
    g.setColor(lineColor);
    g.fillRect(panelLeft, y, 1, h);

    NanduWebClient.FriendsState state = serverClient.friendsState;
    int onlineFriends = 0;
    if (state != null) {
      for (NanduWebClient.Friend f : state.friends) {
        if (f.online) onlineFriends++;
      }
    }

    Font titleFont = uiPainter.getScaledFont(4, 24);
    g.setColor(textPrimary);
    uiPainter.drawText(g, titleFont, "AMIGOS", panelLeft + 24, y + 46);
    g.setColor(textSecondary);
    uiPainter.drawText(g, bodyFont,
        state != null && serverClient.isLoggedIn()
            ? onlineFriends + " conectado" + (onlineFriends == 1 ? "" : "s") + " de "
            + state.friends.size()
            : "Tus amigos y tu grupo",
        panelLeft + 24, y + 68);

    int closeX = panelLeft + panelWidth - 56, closeY = y + 22;
    boolean closeHovered = uiPainter.isHovered(closeX, closeY, 34, 34);
    if (closeHovered) {
      g.setColor(new Color(255, 255, 255, 28));
      g.fillRoundRect(closeX, closeY, 34, 34, 12, 12);
    }
    g.setColor(textPrimary);
    g.setStroke(new BasicStroke(2f, 1, 1));
    int cx2 = panelLeft + panelWidth - 45, cy2 = y + 33, cs2 = 12;
    g.drawLine(cx2, cy2, cx2 + cs2, cy2 + cs2);
    g.drawLine(cx2, cy2 + cs2, cx2 + cs2, cy2);
    uiPainter.recordHitbox("Cerrar los amigos", closeX, closeY, 34, 34);
    uiPainter.hoverChanged |= closeHovered;
    if (!closing && uiPainter.isClicked(closeX, closeY, 34, 34)) {
      beginClose();
      return;
    }

    g.setColor(lineColor);
    g.fillRect(panelLeft + 1, y + 88, panelWidth - 1, 1);
    int bodyY = y + 89;
    int bodyH = h - 89;

    // Reuses the main-pane layout fields for the panel so that drawFriendsTab's helpers draw into
    // it; drawMenuFrame sets them again on its next frame.
    contentWidth = panelWidth - 40;
    contentX = panelLeft + 20;
    cursorY = y + 89 + 18 - friendsScroll;
    Shape savedClip = g.getClip();
    g.clipRect(panelLeft + 1, bodyY, panelWidth - 1, bodyH);
    // The finally clears inFriendsPanel even if drawing throws, so main-pane rows are not left in
    // the stacked layout.
    inFriendsPanel = true;
    try {
      drawFriendsTab(g);
    } finally {
      inFriendsPanel = false;
    }
    g.setClip(savedClip);

    // Scroll is measured, adjusted by the wheel and clamped as in the main pane; here the thumb is
    // at least 40 px.
    int contentHeight = cursorY + friendsScroll - bodyY + 14;
    if (uiPainter.isHovered(panelLeft, bodyY, panelWidth, bodyH)) {
      friendsScroll += uiPainter.frameWheel * 60;
    }
    friendsScroll = Math.max(0, Math.min(friendsScroll, Math.max(0, contentHeight - bodyH)));
    if (contentHeight > bodyH) {
      int barH = Math.max(40, bodyH * bodyH / contentHeight);
      int barY = bodyY + (int) ((long) (bodyH - barH) * friendsScroll
          / Math.max(1, contentHeight - bodyH));
      g.setColor(new Color(255, 255, 255, 40));
      g.fillRoundRect(panelLeft + panelWidth - 7, barY, 4, barH, 4, 4);
    }
  }

  /**
   * Store tab: a login prompt, a loading or error state, then the coin balance and one dropdown
   * per loadout slot for choosing among owned items.
   */
  private void drawStoreTab(Graphics2D g) {
    if (!serverClient.isLoggedIn()) {
      drawHeaderWithSubtitle(g, "Tienda",
          "Entrá con tu cuenta para ver tus monedas y lo que tenés puesto.");
      if (drawButton(g, contentX, cursorY, contentWidth, 38, "Entrar con mi cuenta",
          true, true, "Entrar con mi cuenta")) {
        currentTab = TAB_ACCOUNT;
        scrollOffset = 0;
      }
      cursorY += 46;
      if (drawButton(g, contentX, cursorY, contentWidth, 38, "Mirar la tienda",
          false, true, "Mirar la tienda")) {
        gameSession.connectTo(NanduWebClient.baseUrl() + "/frm/tienda/");
      }
      cursorY += 52;
      return;
    }
    NanduWebClient.Inventory inventory;
    // A failed load is retried when nothing is loading and more than 5 000 ms have passed since
    // the last load.
    if ((inventory = serverClient.inventory) == null) {
      drawHeaderWithSubtitle(g, "Tienda",
          serverClient.inventoryLoading
              ? "Buscando tus cosas…"
              : "No se pudieron traer tus cosas. Probá de nuevo en un rato.");
      if (!serverClient.inventoryLoading
          && System.currentTimeMillis() - serverClient.inventoryLoadedMs > 5_000L) {
        serverClient.refreshInventory();
      }
      return;
    }
    drawHeaderWithSubtitle(g, "Tienda",
        "Tus monedas y lo que llevás puesto en las salas. Lo cambiás acá y vale desde el próximo gol o partido.");

    // The balance card is opened with beginCard directly, without a section title.
    beginCard(g);
    int balanceTop = cursorY;
    ImageScaler.drawScaled(g, coinImage, contentX + 16, balanceTop + 14, 46);
    g.setColor(textPrimary);
    uiPainter.drawText(g, heroFont, NanduWebClient.formatCoins(inventory.coins), contentX + 76,
        balanceTop + 40);
    g.setColor(textSecondary);
    uiPainter.drawText(g, smallFont, "ÑANDUCOINS", contentX + 76, balanceTop + 58);
    uiPainter.recordHitbox("saldo:" + NanduWebClient.formatCoins(inventory.coins),
        contentX, balanceTop, contentWidth, 74);
    int goWidth = uiPainter.measureText(g, inputFont, "Abrir la tienda") + 28;
    if (drawButton(g, contentX + contentWidth - 16 - goWidth, balanceTop + 19, goWidth, 36,
        "Abrir la tienda", true, true, "Abrir la tienda")) {
      gameSession.connectTo(NanduWebClient.baseUrl() + "/frm/tienda/");
    }
    cursorY += 74;
    endCard(g);

    drawSectionTitle(g, "Lo que tenés puesto");
    String[]
        icon =
        {"👕", "🎉", "👟", "🥅", "🔊", "⚽", "⏱️", "🏟️", "🟩"};
    // The icon array is read by slot index, so it needs at least as many entries as LOADOUT_SLOTS.
    // In each slot row, column 0 is the slot id, column 1 its title and column 6 the label used
    // when nothing is chosen.
    for (int slot = 0; slot < NanduWebClient.LOADOUT_SLOTS.length; slot++) {
      NanduWebClient.Loadout loadout = inventory.loadouts[slot];
      String title = icon[slot] + " " + NanduWebClient.LOADOUT_SLOTS[slot][1];
      if (loadout == null) {
        drawChoiceRow(g, title, "No se pudo traer. Probá de nuevo en un rato.", 0);
        continue;
      }
      NanduWebClient.LoadoutItem wearing = null;
      for (NanduWebClient.LoadoutItem item : loadout.items) {
        if (item.key.equals(loadout.selected)) wearing = item;
      }
      // The scoreboard slot has a built-in default, so with nothing chosen it reads as wearing
      // that default instead of wearing nothing.
      boolean defaultCanvas = "marcador".equals(NanduWebClient.LOADOUT_SLOTS[slot][0]);
      String subtitle =
          loadout.randomMode != null
              ? "Puesto: al azar entre los tuyos (se cambia en Mi cuenta)"
              : wearing != null
                  ? "Puesto: " + wearing.name
                  : defaultCanvas
                      ? "Puesto: " + NanduWebClient.LOADOUT_SLOTS[slot][6]
                      : loadout.items.isEmpty()
                          ? "Todavía no compraste ninguno"
                          : "No tenés nada puesto";
      List<NanduWebClient.LoadoutItem> owned = new ArrayList<>();
      for (NanduWebClient.LoadoutItem item : loadout.items) if (item.canUse) owned.add(item);
      // Entry 0 is the default label and the rest are usable items, with ×count for duplicates. In
      // random mode the selection stays on entry 0, and the dropdown is disabled when nothing is
      // owned.
      String[] choices = new String[owned.size() + 1];
      choices[0] = NanduWebClient.LOADOUT_SLOTS[slot][6];
      int chosen = 0;
      for (int o = 0; o < owned.size(); o++) {
        NanduWebClient.LoadoutItem item = owned.get(o);
        choices[o + 1] = item.name + (item.count > 1 ? " ×" + item.count : "");
        if (loadout.randomMode == null && item.key.equals(loadout.selected)) chosen = o + 1;
      }
      int picked =
          drawChoiceWidget(g, title, subtitle, choices, chosen, !owned.isEmpty());
      // Sends the chosen item's key, or null for entry 0, and lets the callback write the result
      // line.
      if (picked != chosen) {
        NanduWebClient.LoadoutItem want = picked == 0 ? null : owned.get(picked - 1);
        storeStatus = "Guardando…";
        int finalSlot = slot;
        serverClient.chooseLoadoutItem(
            slot,
            want == null ? null : want.key,
            err -> {
              storeStatus =
                  err != null
                      ? err
                      : want != null
                          ? "Listo: ahora tenés «" + want.name + "»."
                          : defaultCanvas
                              ? "Listo: vuelve el marcador de fábrica."
                              : "Listo: sin " + NanduWebClient.LOADOUT_SLOTS[finalSlot][1].toLowerCase() + ".";
            });
      }
    }
    endCard(g);
    cursorY -= 8;
    if (!storeStatus.isEmpty()) {
      cursorY = drawWrappedText(g, storeStatus, bodyFont, warnText, contentX + 2, cursorY,
          contentWidth - 4) + 8;
      // The hitbox sits just above the new cursorY, over the message just drawn.
      uiPainter.recordHitbox("aviso:" + storeStatus, contentX, cursorY - 24, contentWidth, 20);
    }
    drawParagraph(g,
        "Acá elegís entre lo que ya es tuyo. Para comprar, vender o cambiar con otros jugadores: "
            + "Abrir la tienda, que la abre en tu navegador.");
  }

  /**
   * Logs in with the text of the two given fields and reports on accountStatus, or on
   * loginStatusAlt for the sign-in screens. On success it clears the password and both statuses,
   * records the account entry, remembers the name and loads the profile.
   */
  private void submitLogin(String nickKey, String passKey, boolean heroScreen) {
    String nick = fieldBuilder(nickKey).toString().trim(),
        password = fieldBuilder(passKey).toString();
    if (nick.isEmpty() || password.isEmpty()) {
      if (heroScreen) loginStatusAlt = "Poné tu nombre y tu contraseña";
      else accountStatus = "Poné tu nombre y tu contraseña";
      return;
    }
    // While a login is pending, further calls return without a message.
    if (loginInProgress) return;
    loginInProgress = true;
    if (heroScreen) loginStatusAlt = "Entrando…";
    else accountStatus = "Entrando…";
    serverClient.login(
        nick,
        password,
        err -> {
          loginInProgress = false;
          if (err != null) {
            if (heroScreen) loginStatusAlt = err;
            else accountStatus = err;
            return;
          }
          fieldBuilder(passKey).setLength(0);
          loginStatusAlt = accountStatus = "";
          String accountNick = serverClient.currentNick();
          serverClient.setEntry("cuenta", accountNick);
          gameSession.setRememberedName(accountNick, true);
          serverClient.refreshAccount();
        });
  }

  /**
   * Account tab: a login form and the flag section when logged out; otherwise the profile with
   * stats, photo, flag, goal sound, linked services and sign-out.
   */
  private void drawAccountTab(Graphics2D g) {
    if (!serverClient.isLoggedIn()) {
      drawHeaderWithSubtitle(g, "Mi cuenta",
          "Entrá con la misma cuenta de ÑandutíHax con la que jugás. La sesión te queda abierta tres días, y en las salas entrás sin escribir la clave.");
      // A guest entry is noted above the form, with the name in use.
      String guestNick = "invitado".equals(serverClient.entryMode()) ? serverClient.entryNick() : null;
      if (guestNick != null) {
        drawParagraph(g,
            "Estás jugando sin cuenta como " + guestNick
                + ": no sumás puntaje ni monedas. Entrá con tu cuenta para que cuente.");
      }
      beginCard(g);
      int leafX = contentX + 18,
          fieldWidth = contentWidth - 36;
      cursorY += 16;
      Runnable tryLogin = () -> submitLogin("nick", "clave", false);
      g.setColor(textSecondary);
      uiPainter.drawText(g, bodyFont, "Tu nombre", leafX, cursorY + 11);
      drawTextField(g, leafX, cursorY + 18, fieldWidth, "nick",
          "Como entrás a la sala",
          false,
          25,
          tryLogin);
      cursorY += 68;
      g.setColor(textSecondary);
      uiPainter.drawText(g, bodyFont, "Tu contraseña", leafX, cursorY + 11);
      drawTextField(g, leafX, cursorY + 18, fieldWidth, "clave", "",
          true,
          60,
          tryLogin);
      cursorY += 70;
      if (drawButton(g, leafX, cursorY, fieldWidth, 40,
          loginInProgress ? "Entrando…" : "Entrar", true, !loginInProgress,
          "Entrar")) {
        tryLogin.run();
      }
      cursorY += 48;
      if (!accountStatus.isEmpty()) {
        uiPainter.recordHitbox("aviso:" + accountStatus, leafX, cursorY, fieldWidth, 18);
        cursorY = drawWrappedText(g, accountStatus, bodyFont, warnText, leafX, cursorY,
            fieldWidth);
      }
      cursorY += 12;
      endCard(g);
      drawParagraph(g,
          "¿Todavía no tenés cuenta? Creala en canchaweb.example — es la misma que usás con !clave adentro de la sala.");
      if (drawButton(g, contentX, cursorY, 220, 34, "Crear una cuenta", false, true,
          "Crear una cuenta")) {
        gameSession.connectTo(NanduWebClient.baseUrl() + "/frm/registro/");
      }
      cursorY += 46;
      drawFlagTab(g, null);
      return;
    }
    NanduWebClient.AccountProfile account;
    // While the profile is not loaded, the header shows the error if there is one, and a retry is
    // made after 5 000 ms when nothing is loading.
    if ((account = serverClient.account) == null) {
      drawHeaderWithSubtitle(g, "Mi cuenta",
          serverClient.accountLoading || serverClient.accountError == null
              ? "Buscando tus datos…"
              : serverClient.accountError);
      if (!serverClient.accountLoading
          && System.currentTimeMillis() - serverClient.accountRefreshMs > 5_000L) {
        serverClient.refreshAccount();
      }
      return;
    }

    // From 48 hours on, the remaining time reads in whole days (71 h gives 2 days); below that it
    // reads in hours.
    String nick = serverClient.currentNick(),
        left =
            serverClient.hoursLeft() >= 48 ? serverClient.hoursLeft() / 24 + " días más." : serverClient.hoursLeft()
                + " horas más.";
    drawHeaderWithSubtitle(g, "Mi cuenta",
        "Entraste como " + nick + ". La sesión te queda abierta " + left);

    drawSectionTitle(g, "Cómo venís");
    // Seven stat tiles in one row when the column is at least 700 px, otherwise in rows of four: 4
    // columns give (7 + 3) / 4 = 2 rows, 120 px in all.
    int stats = 7, columns = contentWidth >= 700 ? stats : 4, tileWidth = contentWidth / columns;
    String[][]
        cells =
        {
            {
                "PUNTAJE",
                account.elo != null ? String.valueOf(account.elo) : "—"
            },
            {
                "DIVISIÓN",
                account.divisionName
            },
            {
                "PARTIDOS",
                account.matches != null ? String.valueOf(account.matches) : "—"
            },
            {
                "GANADOS",
                account.wins != null ? String.valueOf(account.wins) : "—"
            },
            {
                "PERDIDOS",
                account.losses != null ? String.valueOf(account.losses) : "—"
            },
            {
                "GOLES",
                account.goals != null ? String.valueOf(account.goals) : "—"
            },
            {
                "MONEDAS",
                NanduWebClient.formatCoins(account.coins)
            }
        };
    for (int i = 0; i < stats; i++) {
      int cellX = contentX + i % columns * tileWidth,
          cellY = cursorY + i / columns * 60;
      g.setColor(textPrimary);
      uiPainter.drawCenteredText(g, titleFont, cells[i][1], cellX, tileWidth, cellY + 28);
      g.setColor(textSecondary);
      uiPainter.drawCenteredText(g, smallFont, cells[i][0], cellX, tileWidth, cellY + 46);
      uiPainter.recordHitbox("dato:" + cells[i][0] + "=" + cells[i][1], cellX, cellY, tileWidth, 56);
    }
    cursorY += ((stats + columns - 1) / columns) * 60;
    endCard(g);

    drawSectionTitle(g, "Tu foto de perfil");
    int photoTop = cursorY;
    int photoSize = 72, photoX = contentX + 16;
    g.setColor(new Color(255, 255, 255, 18));
    g.fillOval(photoX, photoTop + 14, photoSize, photoSize);
    // Called every frame; loadOwnPhoto returns at once for a URL it already has.
    if (account.avatarUrl != null && serverClient.online) {
      loadOwnPhoto(NanduWebClient.baseUrl() + account.avatarUrl);
    }
    // Once the profile has no avatar, an old photo is no longer shown.
    BufferedImage avatar = account.avatarUrl != null ? ownPhoto : null;
    if (avatar != null) {
      ImageScaler.drawScaled(g, avatar, photoX, photoTop + 14, photoSize);
      uiPainter.recordHitbox("mi foto", photoX, photoTop + 14, photoSize, photoSize);
    } else {
      g.setColor(textSecondary);
      uiPainter.drawCenteredText(g, smallFont, account.avatarUrl == null ? "sin foto" : "…",
          photoX, photoSize, photoTop + 54);
    }
    int textX = contentX + 104, textWidth = contentWidth - 120;
    int textY = drawWrappedText(g,
        "En las salas de ÑandutíHax va sobre tu disco, y la ven todos los que usan la extensión o este programa. PNG, JPEG o WebP, hasta 3 MB. "
        + (account.flagValid
            ? "Con tu rango es gratis."
            : "Cambiarla cuesta " + account.coinPrice + " monedas."), bodyFont,
        textSecondary, textX, photoTop + 14, textWidth);
    if (drawButton(g, textX, textY + 6, 170, 32, "Elegir una imagen", false, true,
        "Elegir una imagen")) {
      // The file picker hands the chosen file to uploadProfilePhoto.
      gameSession.pickFile(this::uploadProfilePhoto);
    }
    textY += 44;
    if (!photoStatus.isEmpty()) {
      textY = drawWrappedText(g, photoStatus, bodyFont, warnText, textX, textY, textWidth) + 4;
    }
    // The card ends below whichever is lower, the photo or the text column.
    cursorY = Math.max(photoTop + photoSize + 14, textY) + 14;
    endCard(g);

    drawFlagTab(g, account);
    drawGoalSoundTab(g);

    drawSectionTitle(g, "Discord");
    String discord = account.discordUser;
    if (discord != null) {
      drawChoiceRow(g, "Vinculado como " + discord, "Ya estás adentro del Discord de ÑandutíHax.", 0);
    } else if (drawTextRow(g, "Sin vincular",
        "Te suma al Discord y deja tu cuenta atada a él. Se abre en tu navegador.",
        "Vincular Discord")) {
      openBrowserLink("discord");
    }
    endCard(g);

    drawSectionTitle(g, "Twitch");
    String twitch = account.twitchUser;
    if (twitch != null) {
      drawChoiceRow(g, "Vinculado como " + twitch,
          "Al salir en vivo, el título se le pone solo a tu canal.", 0);
    } else if (account.twitchAvailable) {
      if (drawTextRow(g, "Sin vincular",
          "Vinculalo y el título que escribas al salir en vivo se le pone solo a tu canal. Transmitir lo hace OBS.",
          "Vincular Twitch")) {
        openBrowserLink("twitch");
      }
    } else {
      drawChoiceRow(g, "Sin vincular", "Todavía no se puede vincular desde acá.", 0);
    }
    endCard(g);

    if (!accountStatus.isEmpty()) {
      cursorY = drawWrappedText(g, accountStatus, bodyFont, warnText, contentX, cursorY - 8, contentWidth)
          + 10;
    }
    // The note about leaving the room shows only when the session is both logged in and connected.
    if (gameSession.isLoggedIn() && gameSession.isConnected()) {
      cursorY = drawWrappedText(g, "Al cerrar sesión salís de la sala y volvés a la pantalla de inicio.",
          bodyFont, textMuted, contentX + 2, cursorY, contentWidth - 4) + 8;
    }
    // Local session data is cleared first, then the session signs out.
    if (drawButton(g, contentX, cursorY, contentWidth, 38, "Cerrar sesión", false, true,
        "Cerrar sesión")) {
      signOut();
      gameSession.signOut();
    }
    cursorY += 50;
  }

  /**
   * Spanish display name of a two-letter country code. null or empty gives a dash, and a code the
   * JDK cannot name comes back upper-cased.
   */
  static String countryName(String code) {
    if (code == null || code.isEmpty()) return "—";
    String name = new Locale("", code.toUpperCase()).getDisplayCountry(
        new Locale("es"));
    return name == null || name.isEmpty() || name.equalsIgnoreCase(code) ? code.toUpperCase() : name;
  }

  /**
   * Decomposes to NFD, drops combining marks and lower-cases, so "Perú" and "peru" compare equal.
   */
  private static String foldAccents(String text) {
    return Normalizer.normalize(text, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "").toLowerCase();
  }

  /**
   * Built on first use and kept in a static field.
   */
  private static List<String> sortedCountryCodes() {
    if (cachedCountryList == null) {
      List<String> codes = new ArrayList<>();
      for (String code : Locale.getISOCountries()) codes.add(code.toLowerCase());
      codes.sort(
          (a, b) -> foldAccents(countryName(a)).compareTo(foldAccents(countryName(b))));
      cachedCountryList = codes;
    }
    return cachedCountryList;
  }

  /**
   * Draws a country flag from the sprite sheet, scaled by size with nearest-neighbor sampling. If
   * spriteSheet is missing or cannot draw the code, a 16 × 11 grey box with the upper-cased code
   * is drawn instead.
   */
  private void drawFlagSprite(Graphics2D g, String code, int x, int y, double size) {
    if (code == null) return;
    // Works on a copy of the context so that translate, scale and hints do not leak. The finally
    // disposes the copy on every path, including the early return.
    Graphics2D fg = (Graphics2D) g.create();
    try {
      fg.translate(x, y);
      fg.scale(size, size);
      fg.setRenderingHint(
          RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      if (spriteSheet != null && spriteSheet.drawFlag(fg, code, 0, 0)) return;

      fg.setColor(hoverFill);
      fg.fillRect(0, 0, 16, 11);
      fg.setColor(textPrimary);
      fg.setFont(uiPainter.getScaledFont(2, 7));
      fg.drawString(code.toUpperCase(), 2, 9);
    } finally {
      fg.dispose();
    }
  }

  /**
   * Country button for the flag picker; returns true for a click released inside it.
   */
  private boolean drawCountryChip(Graphics2D g, int x, int y, int w, String code, boolean highlight) {
    int h = 32;
    boolean hovered = uiPainter.isHovered(x, y, w, h);
    g.setColor(highlight ? accentFaint : hovered ? hoverFill : buttonFillSoft);
    g.fillRoundRect(x, y, w, h, 16, 16);
    g.setColor(highlight ? accentColor : hovered ? buttonBorderStrong : buttonBorder);
    g.drawRoundRect(x, y, w - 1, h - 1, 16, 16);
    drawFlagSprite(g, code, x + 10, y + 10, 1.0);
    Shape savedClip = g.getClip();
    g.clipRect(x + 32, y, w - 40, h);
    g.setColor(textPrimary);
    uiPainter.drawText(g, bodyFont, countryName(code), x + 32,
        UiPainter.centerTextY(g, bodyFont, y, h));
    g.setClip(savedClip);
    uiPainter.recordHitbox("pais:" + code, x, y, w, h);
    return uiPainter.isClicked(x, y, w, h) && uiPainter.isDragReleasedIn(x, y, w, h);
  }

  /**
   * Saves the flag locally, with an empty string meaning "use the detected one", then closes and
   * clears the picker. When logged in it also sends the flag to the server, whose answer replaces
   * the interim status.
   */
  private void applyFlag(String code) {
    prefs.setValue("nh_bandera", code == null ? "" : code);
    flagPickerOpen = false;
    fieldBuilder("bandera").setLength(0);
    if ("bandera".equals(focusedField)) focusedField = null;
    String notice = "Listo. HaxBall la recibe la próxima vez que entres a una sala.";
    if (serverClient.isLoggedIn()) {
      flagStatus = "Guardando…";
      serverClient.setCountry(
          code,
          err -> {
            flagStatus = err != null ? err : notice;
          });
    } else {
      flagStatus = notice;
    }
  }

  /**
   * Flag section, shown with or without an account: the flag in effect and why, the detected flag,
   * and a searchable country picker.
   */
  private void drawFlagTab(Graphics2D g, NanduWebClient.AccountProfile account) {

    // The session's detection takes precedence over the one stored in the profile.
    String detected = gameSession == null ? null : gameSession.getDetectedFlag();
    if (detected == null && account != null) detected = account.flagDetected;
    String assigned = account == null ? null : account.flagAssigned;
    String own = account != null ? account.flagChosen : null;
    // Without an account, the locally saved two-letter code counts as the player's own choice.
    if (own == null && account == null) {
      String local = savedFlagOverrideText();
      if (!local.isEmpty()) own = local;
    }
    // Precedence: the assigned flag, then the chosen one, then the detected one.
    String active = assigned != null ? assigned : own != null ? own : detected;

    drawSectionTitle(g, "Tu bandera");
    int topY = cursorY, leafX = contentX + 18, leafWidth = contentWidth - 36;
    int flagX = leafX, flagY = cursorY + 16;
    // "xx" is passed when no flag is known.
    drawFlagSprite(g, active == null ? "xx" : active, flagX, flagY, 3);
    int textX = contentX + 82, textWidth = leafWidth - (textX - leafX);
    g.setColor(textPrimary);
    uiPainter.drawText(g, titleFont, active == null ? "Todavía no se sabe" : countryName(active),
        textX, topY + 32);
    uiPainter.recordHitbox("bandera:" + (active == null ? "nada" : active), flagX, flagY, leafWidth,
        34);
    String status =
        assigned != null
            ? "Te la asignó "
            + (account.flagAssignedBy == null ? "un OWNER" : account.flagAssignedBy)
            + " para las Selecciones: mientras la tengas asignada, esa es la que se ve."
            : own != null
                ? "La elegiste vos."
                : "Es la de donde te conectás.";
    int infoY = drawWrappedText(g, status, bodyFont, textSecondary, textX, topY + 40, textWidth);
    g.setColor(textMuted);
    int iconY = infoY + 14;
    int labelEnd = uiPainter.drawText(g, bodyFont, "Detectada: ", textX, iconY);
    int textShiftX = labelEnd + 2;
    if (detected != null) {
      drawFlagSprite(g, detected, textShiftX, infoY + 4, 1);
      textShiftX = labelEnd + 24;
    }
    g.setColor(textSecondary);
    uiPainter.drawText(g, bodyFont,
        detected == null
            ? "todavía no se sabe"
            : countryName(detected) + " (se detecta cada vez que abrís el programa)",
        textShiftX, iconY);
    uiPainter.recordHitbox("detectada:" + (detected == null ? "nada" : detected), textX, infoY,
        textWidth, 18);
    int bottom = Math.max(topY + 50, infoY + 22);
    int buttonY = bottom + 10, buttonWidth = 190, buttonHeight = 34;
    if (drawButton(g, flagX, buttonY, buttonWidth, buttonHeight,
        flagPickerOpen ? "Cerrar la lista" : "Cambiar la bandera", false, true,
        "Cambiar la bandera")) {
      flagPickerOpen = !flagPickerOpen;
      if (flagPickerOpen) focusedField = "bandera";
      else if ("bandera".equals(focusedField)) focusedField = null;
    }
    // Returning to the detected flag is offered only when the player has chosen one.
    if (own != null && drawButton(g, contentX + 218, buttonY,
        190, buttonHeight, "Usar la detectada", false, true, "Usar la detectada")) {
      applyFlag(null);
    }
    cursorY = bottom + 56;

    if (flagPickerOpen) {
      String typed =
          foldAccents(
              drawTextField(g, flagX, cursorY, leafWidth, "bandera", "Buscá un país…",
                  false, 30, () -> {
                    // Enter applies a country only when the search matches exactly one.
                    List<String> match =
                        matchCountries(foldAccents(fieldBuilder("bandera").toString().trim()));
                    if (match.size() == 1) applyFlag(match.get(0));
                  }).trim());
      cursorY += 50;
      List<String> shownOnes =
          typed.isEmpty() ? Arrays.asList(COUNTRY_CODES) : matchCountries(typed);
      // Columns depend on width: 4 from 640 px, 3 from 420 px, otherwise 2. At most five rows of
      // chips are drawn, and a note asks for more letters when more countries match.
      int columns = leafWidth >= 640 ? 4 : leafWidth >= 420 ? 3 : 2, chipGap = 8;
      int chipWidth = (leafWidth - chipGap * (columns - 1)) / columns;
      int maxChips = Math.min(shownOnes.size(), columns * 5);
      for (int i = 0; i < maxChips; i++) {
        String code = shownOnes.get(i);
        if (drawCountryChip(g, leafX + i % columns * (chipWidth + chipGap),
            cursorY + i / columns * 40,
            chipWidth, code, code.equals(active))) {
          // Picking the detected country while no flag is assigned stores null, so the flag keeps
          // following detection.
          applyFlag(code.equals(detected) && assigned == null ? null : code);
        }
      }
      cursorY += ((maxChips + columns - 1) / columns) * 40;
      if (shownOnes.isEmpty()) {
        cursorY = drawWrappedText(g, "No hay ningún país con ese nombre.", bodyFont, textSecondary,
            leafX, cursorY, leafWidth);
      } else if (shownOnes.size() > maxChips) {
        cursorY = drawWrappedText(g,
            "Hay " + shownOnes.size() + ": escribí más para achicar la lista.", bodyFont,
            textMuted, leafX, cursorY, leafWidth);
      }
      cursorY += 6;
    }
    if (!flagStatus.isEmpty()) {
      uiPainter.recordHitbox("aviso de bandera:" + flagStatus, leafX, cursorY, leafWidth, 18);
      cursorY = drawWrappedText(g, flagStatus, bodyFont, warnText, leafX, cursorY, leafWidth);
    }
    cursorY = drawWrappedText(g,
        account == null
            ? "Sin cuenta se guarda en esta computadora. Con tu cuenta, la ven también en el ranking y en las salas de ÑandutíHax."
            : "La ven en las salas, en el ranking y en la web. Para las Selecciones cuenta la detectada.",
        bodyFont, textMuted, leafX, cursorY + 4, leafWidth) + 10;
    endCard(g);
  }

  /**
   * Returns codes whose folded name starts with the query, or whose code equals it, followed by
   * those whose name only contains it, each group in name order; an empty query returns an empty
   * list. For example, "uay" lists both Paraguay and Uruguay in the second group.
   */
  private static List<String> matchCountries(String query) {
    List<String> starts = new ArrayList<>(), contains = new ArrayList<>();
    if (query.isEmpty()) return starts;
    for (String code : sortedCountryCodes()) {
      String key = foldAccents(countryName(code));
      if (code.equals(query) || key.startsWith(query)) {
        starts.add(code);
      } else if (key.contains(query)) {
        contains.add(code);
      }
    }
    starts.addAll(contains);
    return starts;
  }

  /**
   * Requests a link URL for provider; the callback array holds the URL at index 0 and an error at
   * index 1. On success the URL opens through connectTo, and zeroing the refresh time makes the
   * next syncTabData reload the profile.
   */
  private void openBrowserLink(String provider) {
    accountStatus = "Abriendo tu navegador…";
    serverClient.linkAccount(
        provider,
        urlAndError -> {
          if (urlAndError[1] != null) {
            accountStatus = urlAndError[1];
            return;
          }
          accountStatus = "Se abrió en tu navegador: terminá ahí y volvé.";
          gameSession.connectTo(urlAndError[0]);
          serverClient.accountRefreshMs = 0;
        });
  }

  /**
   * Checks the extension and size, reads the file and uploads it. Each problem sets a message and
   * leaves the labelled block early, and any exception while reading sets the "could not read"
   * message.
   */
  private void uploadProfilePhoto(Path file) {
    excep:
    {
      try {
        String type;
        String name = file.getFileName().toString().toLowerCase();
        if (name.endsWith(".png")) type = "image/png";
        else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) type = "image/jpeg";
        else if (name.endsWith(".webp")) type = "image/webp";
        else {
          type = null;
        }
        if (type == null) {
          photoStatus = "Tiene que ser una imagen PNG, JPEG o WebP.";
          break excep;
        }
        // The size cap is 3 200 000 bytes.
        if (Files.size(file) > 3_200_000L) {
          photoStatus = "La imagen pesa más de 3 MB.";
          break excep;
        }
        byte[] bytes = Files.readAllBytes(file);
        photoStatus = "Revisando la imagen…";
        serverClient.uploadAvatar(bytes, type,
            error -> {
              photoStatus = error == null ? "" : error;
              // Clearing the URL makes the next frame download the new photo.
              ownPhotoUrl = null;
            });
      } catch (Exception ignored) {
        photoStatus = "No se pudo leer ese archivo.";
      }
    }
  }

  /**
   * Downloads the profile photo and cuts it to a circle on a daemon thread named "foto-propia";
   * only the most recently requested URL may publish its result.
   */
  private void loadOwnPhoto(String url) {
    if (url.equals(ownPhotoUrl)) return;
    ownPhotoUrl = url;
    ownPhoto = null;
    Thread worker =
        new Thread(
            () -> {
              try {
                BufferedImage image = ImageScaler.readOrientedImage(serverClient.loadImageBytes(url));
                BufferedImage circle = image == null ? null : ImageScaler.toCircleClamped(image);
                // A result for a URL that was replaced in the meantime is dropped.
                if (url.equals(ownPhotoUrl)) {
                  ownPhoto = circle;
                  if (circle == null) photoStatus = PHOTO_FAILED;
                  else if (PHOTO_FAILED.equals(photoStatus)) photoStatus = "";
                }
              } catch (Throwable ignored) {
                if (url.equals(ownPhotoUrl)) photoStatus = PHOTO_FAILED;
              }
            },
            "foto-propia");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Splits an integer total over keys in proportion to their weights, using largest remainders so
   * the parts add up to total. Missing or negative weights count as 0, all-zero weights split
   * evenly, and an empty key list gives an empty map.
   */
  static Map<String, Integer> distributeByWeight(
      int total, List<String> keys, Map<String, Integer> weights) {
    Map<String, Integer> result = new LinkedHashMap<>();
    if (keys.isEmpty()) return result;
    double[] share = new double[keys.size()];
    double sum = 0;
    for (int i = 0; i < share.length; i++) {
      Integer value = weights.get(keys.get(i));
      share[i] = Math.max(0, value == null ? 0 : value);
      sum += share[i];
    }
    if (sum == 0) {
      Arrays.fill(share, 1.0);
      sum = share.length;
    }
    int[] amount = new int[share.length];
    double[] rest = new double[share.length];
    int allocated = total;
    for (int i = 0; i < share.length; i++) {
      // Example: a total of 100 over three equal weights gives 33.33 each, floored to 33 with 1
      // left over.
      double exact = share[i] * total / sum;
      amount[i] = (int) Math.floor(exact);
      rest[i] = exact - amount[i];
      allocated -= amount[i];
    }
    Integer[] byRest = new Integer[share.length];
    for (int i = 0; i < byRest.length; i++) byRest[i] = i;
    // Leftover units go to the largest remainders, with ties going to the earlier key, so in the
    // example the first key gets 34.
    Arrays.sort(
        byRest, (a, b) -> rest[b] != rest[a] ? Double.compare(rest[b], rest[a]) : a - b);
    for (int i = 0; i < byRest.length && allocated > 0; i++, allocated--) amount[byRest[i]]++;
    for (int i = 0; i < share.length; i++) result.put(keys.get(i), amount[i]);
    return result;
  }

  // Fija el peso elegido y reparte el resto para que sumen 100: primero se ajustan
  // los que no se tocaron; si no alcanza, los tocados antes, en orden.
  static Map<String, Integer> rebalanceWeights(
      Map<String, Integer> current, List<String> keys, String editedKey, int value, List<String> order) {
    // A single key always gets 100; otherwise the edited value is clamped to 0..100.
    int target = keys.size() == 1 ? 100 : Math.min(100, Math.max(0, value));
    List<String> pinned = new ArrayList<>(), free = new ArrayList<>();

    // Keys edited before stay pinned, in edit order; keys never edited are free.
    for (String other : order) {
      if (!other.equals(editedKey) && keys.contains(other)) pinned.add(other);
    }
    for (String key : keys) {
      if (!key.equals(editedKey) && !pinned.contains(key)) free.add(key);
    }

    int rest = 100 - target;
    int pinnedSum = 0;
    Map<String, Integer> next = new LinkedHashMap<>();
    for (String key : pinned) {
      int weight = current.getOrDefault(key, 0);
      next.put(key, weight);
      pinnedSum += weight;
    }
    // With no free keys, or pinned weights above what remains, free keys drop to 0 and the
    // difference is taken from or given to pinned keys in edit order. Example: a = 70 and b = 25
    // pinned and c set to 50 leaves 50, so left = −45 cuts a to 25 and gives 25/25/50.
    if (free.isEmpty() || pinnedSum > rest) {
      for (String key : free) next.put(key, 0);
      int left = rest - pinnedSum;
      for (String key : pinned) {
        if (left == 0) break;
        int before = next.get(key), after = Math.max(0, before + left);
        next.put(key, after);
        left -= after - before;
      }
    } else {
      // Otherwise the free keys share what remains in proportion to their current weights:
      // 50/30/20 with the first set to 70 leaves 30, split 30:20 into 18 and 12.
      next.putAll(distributeByWeight(rest - pinnedSum, free, current));
    }
    next.put(editedKey, target);

    // The order list is rewritten in place: the pinned keys, then the edited key last.
    order.clear();
    order.addAll(pinned);
    order.add(editedKey);
    Map<String, Integer> ordered = new LinkedHashMap<>();
    for (String key : keys) ordered.put(key, next.getOrDefault(key, 0));
    return ordered;
  }

  /**
   * Goal-sound section, shown only when the server sent a sound loadout. It offers a fixed sound,
   * random with equal chances, or random by percentages, with one slider per sound in the last
   * mode.
   */
  private void drawGoalSoundTab(Graphics2D g) {
    NanduWebClient.Loadout set;
    if ((set = serverClient.soundLoadout) == null) return;
    drawSectionTitle(g, "Sonido de gol");
    if (set.items.isEmpty()) {
      drawChoiceRow(g, "Todavía no tenés sonidos de gol",
          "Se compran con monedas en canchaweb.example.", 0);
      endCard(g);
      return;
    }
    // Compared by identity: a new loadout object from the server replaces the local weights and
    // forgets the edit order.
    if (set != goalSoundSet) {
      goalSoundSet = set;
      goalSoundWeights.clear();
      goalSoundWeights.putAll(set.weights);
      goalSoundOrder.clear();
    }
    List<String> keys = new ArrayList<>();
    NanduWebClient.LoadoutItem wearing = null;
    for (NanduWebClient.LoadoutItem item : set.items) {
      keys.add(item.key);
      if (item.key.equals(set.selected)) wearing = item;
    }
    String[]
        choices =
        {
            "El que tengo puesto (" + (wearing == null ? "ninguno" : wearing.name) + ")",
            "Al azar — todos con la misma chance",
            "Al azar — elijo los porcentajes"
        };
    int activeIdx =
        "auto".equals(set.randomMode) ? 1 : "manual".equals(set.randomMode) ? 2 : 0;
    int newIdx =
        drawChoiceWidget(g, "Cuál suena en tus goles",
            "Uno fijo, o uno distinto de los tuyos en cada gol.", choices,
            activeIdx, true);
    if (newIdx != activeIdx) {
      String mode = newIdx == 1 ? "auto" : newIdx == 2 ? "manual" : null;
      // Before a mode is saved, empty weights, or manual weights that do not add up to 100, are
      // redistributed to add up to 100.
      if (goalSoundWeights.isEmpty()
          || (mode != null && "manual".equals(mode)
          && goalSoundWeights.values().stream().mapToInt(Integer::intValue).sum() != 100)) {
        Map<String, Integer> split = distributeByWeight(100, keys, goalSoundWeights);
        goalSoundWeights.clear();
        goalSoundWeights.putAll(split);
      }
      goalSoundStatus = "Guardando…";
      serverClient.rollRandomSound(
          mode,
          goalSoundWeights,
          error ->
              goalSoundStatus =
                  error != null
                      ? error
                      : mode == null
                          ? "Listo: suena el que tenés puesto."
                          : "auto".equals(mode)
                              ? "Listo: en cada gol suena uno de los tuyos, todos con la misma chance."
                              : "Porcentajes guardados.");
    }
    if (activeIdx == 2) {
      boolean dragging = false;
      for (NanduWebClient.LoadoutItem item : set.items) {
        int weight = goalSoundWeights.getOrDefault(item.key, 0);
        String sliderLabel = "🔊 " + item.name;
        int newWeight =
            (int) Math.round(drawSliderWidget(g, sliderLabel, "", 0, 100, 1, weight,
                weight + "%"));
        // While any slider is being held, saving waits.
        if (uiPainter.isSelected(sliderLabel)) dragging = true;
        if (newWeight != weight) {
          Map<String, Integer> split =
              rebalanceWeights(goalSoundWeights, keys, item.key, newWeight, goalSoundOrder);
          goalSoundWeights.clear();
          goalSoundWeights.putAll(split);
          // The change time uses uiPainter.frameTimeMs, the same clock as the save check below.
          goalSoundChangedAt = uiPainter.frameTimeMs;
        }
      }
      int sum = 0;
      for (int value : goalSoundWeights.values()) sum += value;
      drawChoiceRow(g, "Total: " + sum + "%",
          "Movés uno y los demás se acomodan solos (primero los que no tocaste): siempre suman 100. Se guarda solo; el que dejes en 0% no suena nunca.",
          0);
      long changedAt = goalSoundChangedAt;
      // Saves the percentages once 600 ms of frameTimeMs have passed since the last change and
      // nothing is being dragged. Clearing goalSoundChangedAt first prevents a second save.
      if (changedAt > 0 && !dragging && uiPainter.frameTimeMs - changedAt > 600) {
        goalSoundChangedAt = 0;
        goalSoundStatus = "Guardando…";
        serverClient.rollRandomSound(
            "manual",
            goalSoundWeights,
            error -> goalSoundStatus = error != null ? error : "Guardado ✓");
      }
    }
    if (!goalSoundStatus.isEmpty()) {
      cursorY += 8;
      cursorY = drawWrappedText(g, goalSoundStatus, bodyFont, warnText, contentX + 16, cursorY,
          contentWidth - 32) + 8;
    }
    endCard(g);
  }

  /**
   * Draws a large card with a two-layer shadow, a title and a wrapped description, and returns the
   * y 14 px below the description for the caller's fields.
   */
  private int drawCardHeader(
      Graphics2D g, int x, int y, int w, int h, String title, String description) {
    g.setColor(new Color(0, 0, 0, 34));
    g.fillRoundRect(x + 2, y + 8, w - 4, h, 26, 26);
    g.fillRoundRect(x + 6, y + 14, w - 12, h - 4, 26, 26);
    g.setColor(cardFill);
    g.fillRoundRect(x, y, w, h, CORNER_RADIUS + 6, CORNER_RADIUS + 6);
    g.setColor(buttonBorder);
    g.drawRoundRect(x, y, w - 1, h - 1, CORNER_RADIUS + 6, CORNER_RADIUS + 6);
    g.setColor(textPrimary);
    uiPainter.drawText(g, titleFont, title, x + 22, y + 40);
    return drawWrappedText(g, description, bodyFont, textSecondary, x + 22, y + 52,
        w - 44) + 14;
  }

  /**
   * Guest entry: the name must have at least two code points. The server is asked whether the name
   * belongs to an account, and the guest entry is recorded only if it does not.
   */
  private void joinAsGuest() {
    String nick = fieldBuilder("p-nombre").toString().trim(), playerName = nick;
    if (playerName.codePointCount(0, playerName.length()) < 2) {
      nameStatus = "Poné un nombre de dos letras o más";
      return;
    }
    if (guestBusy) return;
    guestBusy = true;
    nameStatus = "";
    serverClient.checkNickTaken(
        playerName,
        taken -> {
          guestBusy = false;
          if (taken) {
            nameStatus = "Ese nombre tiene cuenta. Si es tuyo, entrá con tu contraseña; si no, elegí otro.";
            return;
          }
          serverClient.setEntry("invitado", playerName);
          gameSession.setRememberedName(playerName, false);
        });
  }

  /**
   * LAN entry: the same name-length check, with no server call.
   */
  private void joinLan() {
    String nick = fieldBuilder("p-nombre").toString().trim(), playerName = nick;
    if (playerName.codePointCount(0, playerName.length()) < 2) {
      nameStatus = "Poné un nombre de dos letras o más";
      return;
    }
    nameStatus = "";
    serverClient.setEntry("lan", playerName);
    gameSession.setRememberedName(playerName, false);
  }

  /**
   * Shows the menu on a tab (an out-of-range tab keeps the current one), resets scroll and focus,
   * and refreshes the tab's data.
   */
  void openTab(int tab) {
    visible = true;
    if (tab >= 0 && tab < TAB_NAMES.length) currentTab = tab;
    scrollOffset = 0;
    focusedField = null;
    syncTabData();
  }

  /**
   * Hides the menu, drops focus and closes any open dropdown.
   */
  void closeMenu() {
    visible = false;
    focusedField = null;
    uiPainter.consumeDropdownOpen();
  }

  /**
   * Result of drawSignInScreen: NADA while staying on it, VOLVER after the back button.
   */
  enum LoginAction {
    NADA,
    VOLVER
  }

  /**
   * Returns true only when code 27 arrives with no dropdown open and no field focused; otherwise
   * that code closes the dropdown or, failing that, drops focus. Other codes act on the focused
   * field: 8 removes its last code point, 9 moves focus to the next field drawn this frame,
   * wrapping around, and 10 runs the field's Enter action.
   */
  boolean handleKeyPress(int key) {
    if (key == 27) {
      if (uiPainter.consumeDropdownOpen()) return false;
      if (focusedField != null) {
        focusedField = null;
        return false;
      }
      return true;
    }
    if (focusedField == null) return false;
    if (key == 8) {
      StringBuilder sb = fieldBuilder(focusedField);
      // offsetByCodePoints(length, -1) removes a surrogate pair as a single character.
      if (sb.length() > 0) sb.setLength(sb.offsetByCodePoints(sb.length(), -1));
    } else if (key == 9 && !fieldOrder.isEmpty()) {
      int idx = fieldOrder.indexOf(focusedField);
      focusedField = fieldOrder.get((idx + 1) % fieldOrder.size());
    } else if (key == 10) {
      Runnable action = fieldActions.get(focusedField);
      if (action != null) action.run();
    }
    return false;
  }

  /**
   * Appends to the focused field while its length in UTF-16 units is below the limit registered
   * when it was drawn, or 60 if none was. With a limit of 25, the 25th char is accepted and the
   * 26th rejected.
   */
  void handleCharTyped(char ch) {
    if (focusedField == null) return;
    StringBuilder sb = fieldBuilder(focusedField);
    Integer limit = fieldLimits.get(focusedField);
    if (sb.length() < (limit == null ? 60 : limit)) sb.append(ch);
  }

  /**
   * Returns a field's text without creating a builder for it.
   */
  String fieldText(String key) {
    StringBuilder sb = fieldTexts.get(key);
    return sb == null ? "" : sb.toString();
  }

  /**
   * Main-menu entry point: sets antialiasing and bilinear sampling, rebuilds the fonts and draws
   * one frame with uiPainter.compactMode on; the finally turns it off again.
   */
  void render(Graphics2D g, int x, int y, int w, int h) {
    UiPainter.setAntialiasing(g);
    g.setRenderingHint(
        RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    initFonts();
    uiPainter.compactMode = true;
    try {
      drawMenuFrame(g, x, y, w, h);
    } finally {
      uiPainter.compactMode = false;
    }
  }

  /**
   * Opens the news tab and records the id; drawNewsTab scrolls to that item once it draws it.
   */
  void showNewsItem(int newsId) {
    openTab(TAB_NEWS);
    pendingScrollTarget = newsId;
  }

  /**
   * Starts the panel's slide-in; ignored while the panel is open and not closing. Called during a
   * close, it restarts the slide from 0.
   */
  void openMenu() {
    if (open && !closing) return;
    open = true;
    closing = false;
    animStart = System.currentTimeMillis();
    friendsScroll = 0;
    focusedField = null;
    if (serverClient.isLoggedIn()) serverClient.refreshFriendsFor("inicio");
  }

  /**
   * Starts the slide-out if the panel is open and not already closing.
   */
  void beginClose() {
    if (!open || closing) return;
    closing = true;
    animStart = System.currentTimeMillis();
    focusedField = null;
    uiPainter.consumeDropdownOpen();
  }

  /**
   * Panel entry point: draws at the current animation value and, once a close has run out, marks
   * the panel shut without drawing.
   */
  void drawMenu(Graphics2D g, int x, int y, int w, int h) {
    if (!open) return;
    double t = transitionProgress();
    if (closing && t <= 0) {
      open = false;
      closing = false;
      return;
    }
    // Friends data is requested on every drawn frame while logged in.
    if (serverClient.isLoggedIn()) serverClient.refreshFriendsFor("inicio");
    UiPainter.setAntialiasing(g);
    initFonts();
    uiPainter.compactMode = true;
    try {
      drawFriendsPanel(g, x, y, w, h, t);
    } finally {
      uiPainter.compactMode = false;
    }
  }

  /**
   * The saved flag counts only when it is exactly two letters after trimming and lower-casing.
   */
  String savedFlagOverrideText() {
    String code = prefs.getString("nh_bandera", "").trim().toLowerCase();
    return code.matches("[a-z]{2}") ? code : "";
  }

  /**
   * Local part of signing out: clears the server session and entry, the account status and the
   * cached photo.
   */
  void signOut() {
    serverClient.clearSession();
    serverClient.clearEntry();
    accountStatus = "";
    ownPhoto = null;
    ownPhotoUrl = null;
  }

  /**
   * Returns the player's own photo for other screens and starts its download when needed. It
   * returns null while offline, without a profile or avatar, or until the photo has loaded.
   */
  BufferedImage ownAvatarImage() {
    NanduWebClient.AccountProfile account;
    if ((account = serverClient.account) == null
        || account.avatarUrl == null
        || !serverClient.online) {
      return null;
    }
    loadOwnPhoto(NanduWebClient.baseUrl() + account.avatarUrl);
    return ownPhoto;
  }

  /**
   * A 72 px copy made through ImageScaler.scaleCached, or null when there is no photo.
   */
  BufferedImage ownAvatarScaled() {
    BufferedImage raw = ownPhoto;
    return raw == null ? null : ImageScaler.scaleCached(raw, 72);
  }

  /**
   * Full-screen entry screen with a login card and a guest card, side by side from 820 px wide and
   * stacked below that; focus defaults to the login name.
   */
  void drawLoginScreen(Graphics2D g, int w, int h) {
    UiPainter.setAntialiasing(g);
    initFonts();
    fieldOrder.clear();
    fieldActions.clear();
    uiPainter.fillBackground(g, 0, 0, w, h);
    uiPainter.recordHitbox("puerta", 0, 0, w, h);

    boolean twoColumns = w >= 820;
    int cardWidth = twoColumns ? Math.min(392, (w - 64) / 2) : Math.min(430, w - 32);
    int cardHeight = 360;
    int gap = 20;
    int headerHeight = 126;
    int totalWidth = twoColumns ? cardWidth * 2 + gap : cardWidth;
    int totalHeight = twoColumns ? cardHeight : 736;
    int x = (w - totalWidth) / 2;
    // Example: w = 1000 gives cards of min(392, 468) = 392 px, a total width of 804 and x = 98; y
    // is at least 140.
    int y = Math.max(140, (h - totalHeight - headerHeight) / 2 + 116);

    ImageScaler.drawScaled(g, smallLogo, w / 2 - 28, y - headerHeight, 56);
    g.setColor(textPrimary);
    uiPainter.drawCenteredText(g, heroFont, "ÑandutíHax", 0, w, y - 38);
    g.setColor(textSecondary);
    uiPainter.drawCenteredText(g, labelFont, "Elegí cómo querés entrar a jugar", 0, w, y - 16);

    int leftY = drawCardHeader(g, x, y, cardWidth, cardHeight, "Entrar con tu cuenta",
        "La de canchaweb.example. La sesión dura tres días y en las salas entrás sin escribir la clave.");
    Runnable tryLogin = () -> submitLogin("p-nick", "p-clave", true);
    int leafX = x + 22,
        fieldWidth = cardWidth - 44;
    // Fields start at least 112 px into the card, and the guest card's field uses the same offset
    // so both cards line up.
    int shiftY = Math.max(leftY, y + 112);
    drawTextField(g, leafX, shiftY, fieldWidth, "p-nick", "Tu nombre", false, 25, tryLogin);
    drawTextField(g, leafX, shiftY + 48, fieldWidth, "p-clave", "Tu contraseña", true,
        60,
        tryLogin);
    int loginY = shiftY + 100;
    if (drawButton(g, leafX, loginY, fieldWidth, 40, loginInProgress ? "Entrando…" : "Entrar",
        true, !loginInProgress, "Entrar")) {
      tryLogin.run();
    }
    if (!loginStatusAlt.isEmpty()) {
      uiPainter.recordHitbox("aviso:" + loginStatusAlt, leafX, shiftY + 150, fieldWidth, 18);
      drawWrappedText(g, loginStatusAlt, bodyFont, warnText, leafX, shiftY + 150,
          fieldWidth);
    }
    int rightX = twoColumns ? x + cardWidth + gap : x,
        rightY = twoColumns ? y : y + 376;
    drawCardHeader(g, rightX, rightY, cardWidth, cardHeight, "Jugar sin cuenta",
        "Con el nombre que quieras. Jugás igual, pero no sumás puntaje ni monedas.");
    Runnable guest = this::joinAsGuest;
    int guestLeaf = rightX + 22, guestY = rightY + (shiftY - y);
    drawTextField(g, guestLeaf, guestY, fieldWidth, "p-nombre", "Tu nombre en la sala",
        false, 25, guest);
    drawWrappedText(g,
        "Si ese nombre tiene cuenta, la sala te va a pedir la clave: entrá con ella o elegí otro.",
        bodyFont, textMuted, guestLeaf + 2, guestY + 50, cardWidth - 48);
    int guestBtnY = guestY + 100;
    if (drawButton(g, guestLeaf, guestBtnY,
        fieldWidth, 40,
        guestBusy ? "Mirando el nombre…" : "Jugar", false, !guestBusy, "Jugar")) {
      guest.run();
    }
    if (drawButton(g, guestLeaf, guestY + 148, fieldWidth, 40, "Sin internet (LAN)", false,
        !guestBusy, "Sin internet (LAN)")) {
      joinLan();
    }
    if (!nameStatus.isEmpty()) {
      uiPainter.recordHitbox("aviso:" + nameStatus, guestLeaf, guestY + 196, fieldWidth, 18);
      drawWrappedText(g, nameStatus, bodyFont, warnText, guestLeaf, guestY + 196,
          fieldWidth);
    }

    // Focus defaults to the login name only when no field holds it.
    if (focusedField == null) focusedField = "p-nick";
  }

  /**
   * Login-only screen with back and create-account buttons; returns VOLVER when the back button is
   * clicked.
   */
  LoginAction drawSignInScreen(Graphics2D g, int w, int h) {
    UiPainter.setAntialiasing(g);
    initFonts();
    fieldOrder.clear();
    fieldActions.clear();
    uiPainter.recordHitbox("ingreso", 0, 0, w, h);

    // The card grows from 272 to 314 px while a status message is shown.
    int cardWidth = Math.min(400, w - 32), cardHeight = loginStatusAlt.isEmpty() ? 272 : 314;
    int x = (w - cardWidth) / 2, y = Math.max(140, (h - 496) / 2 + 126);

    ImageScaler.drawScaled(g, smallLogo, w / 2 - 28, y - 126, 56);
    g.setColor(textPrimary);
    uiPainter.drawCenteredText(g, heroFont, "ÑandutíHax", 0, w, y - 38);
    g.setColor(textSecondary);
    uiPainter.drawCenteredText(g, labelFont, "Entrá con tu cuenta de canchaweb.example", 0, w, y - 16);

    int shiftY =
        drawCardHeader(g, x, y, cardWidth, cardHeight, "Iniciar sesión",
            "La sesión dura tres días y en las salas entrás sin escribir la clave.");
    Runnable tryLogin = () -> submitLogin("p-nick", "p-clave", true);
    int leafX = x + 22, fieldWidth = cardWidth - 44;
    int fieldY = Math.max(shiftY, y + 100);
    drawTextField(g, leafX, fieldY, fieldWidth, "p-nick", "Tu nombre", false, 25, tryLogin);
    drawTextField(g, leafX, fieldY + 48, fieldWidth, "p-clave", "Tu contraseña", true,
        60,
        tryLogin);
    int loginY = fieldY + 100;
    if (drawButton(g, leafX, loginY, fieldWidth, 40, loginInProgress ? "Entrando…" : "Entrar",
        true, !loginInProgress, "Entrar")) {
      tryLogin.run();
    }
    if (!loginStatusAlt.isEmpty()) {
      uiPainter.recordHitbox("aviso:" + loginStatusAlt, leafX, fieldY + 150, fieldWidth, 18);
      drawWrappedText(g, loginStatusAlt, bodyFont, warnText, leafX, fieldY + 150,
          fieldWidth);
    }
    int buttonsY = y + cardHeight + 18, cancelWidth = (cardWidth - 12) / 2;
    LoginAction action = LoginAction.NADA;
    if (drawButton(g, x, buttonsY, cancelWidth, 38, "Volver", false, true, "Volver")) {
      action = LoginAction.VOLVER;
    }
    if (drawButton(g, x + (cancelWidth + 12), buttonsY,
        cardWidth - cancelWidth - 12, 38, "Crear una cuenta", false, true,
        "Crear una cuenta")) {
      gameSession.connectTo(NanduWebClient.baseUrl() + "/frm/registro/");
    }
    // Keeps focus on one of this screen's "p-" fields.
    if (focusedField == null || !focusedField.startsWith("p-")) focusedField = "p-nick";
    return action;
  }

  /**
   * Prepares the entry screens: clears their messages and the password, fills in the guest name
   * when one is given, and focuses the login name.
   */
  void setPrefilledName(String name) {
    loginStatusAlt = nameStatus = "";
    fieldBuilder("p-clave").setLength(0);
    if (name != null) {
      fieldBuilder("p-nombre").setLength(0);
      fieldBuilder("p-nombre").append(name);
    }
    focusedField = "p-nick";
  }

}
