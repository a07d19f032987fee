/*
 * Immediate-mode painter for a Java2D interface, where each widget call both paints itself and
 * reports interaction for the current frame. Input setters store pointer and wheel events under a
 * lock. endFrame latches them into per-frame fields, and widget methods test those fields against
 * their own rectangles and consume a click once one widget takes it. Theme colours are static and
 * shared by every instance, while fonts, hitboxes, the open dropdown, slider drags, animation
 * progress and tooltip state belong to each instance. An open dropdown list and a tooltip are
 * painted afterwards as overlays by drawDropdownList and drawTooltip, using state the widget calls
 * left behind.
 */
package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class UiPainter
{
  /**
   * Label colour in both themes; several dark-theme widgets override it with primaryText,
   * secondaryText or mutedText instead.
   */
  static final Color whiteText = Color.WHITE;

  /** Global theme switch, set by applyTheme(). */
  static boolean darkTheme = false;

  // ── Palette ([idle, hover, pressed] gradient triplets) ──
  static Color flatBackground;

  static Color panelColor;

  static Color buttonColor;

  static Color disabledFill;

  static Color dividerColor;

  static Color hoverFill;

  static Color highlightColor;

  static Color pressedFill;

  static Color borderColor;

  static Color warnColor;

  static Color mutedText;

  static Color[] buttonGradient;

  static Color[] selectedGradient;

  static Color[] pressedGradient;

  static Color[] disabledGradient;

  static Color[] dangerGradient;

  static Color[] toggleGradient;

  static Color[] primaryGradient;

  static Color primaryText;

  static Color secondaryText;

  static Color outlineColor;

  static Color focusOutline;

  /**
   * Reused by applyTheme for the dark divider, field fill and dropdown border, and by hovered or
   * open dark widgets as their outline.
   */
  static Color focusRing = new Color(0x38B6FF);

  static Color goldColor = new Color(0xFFE77C);

  static Color checkColor = new Color(0x00BF63);

  /**
   * Text colour pickTextColor returns for enabled dark buttons painted with primaryGradient.
   */
  private static final Color darkCheckFill = new Color(0x071A36);

  /**
   * Text colour pickTextColor returns for enabled dark buttons painted with disabledGradient.
   */
  private static final Color darkSelectedFill = new Color(0x04210F);

  /**
   * Colour adaptColor substitutes for every caller colour while the dark theme is on.
   */
  private static final Color dimOverlay = new Color(4, 10, 26, 184);

  /**
   * Rewrites every static palette field in one pass, so every instance repaints with the new theme
   * on its next frame. Fonts are instance state and are switched separately by setDarkMode.
   */
  static void applyTheme(boolean dark)
  {
    darkTheme = dark;
    if (!dark) {
      flatBackground = new Color(0x939E7F);
      panelColor = new Color(0x1A2125);
      buttonColor = new Color(0x111619);
      disabledFill = new Color(0x3E3E3E);
      dividerColor = new Color(0xC13535);
      hoverFill = new Color(0x2F3C43);
      highlightColor = new Color(0x3A4952);
      pressedFill = new Color(0x708B9B);
      borderColor = new Color(0x1B2328);
      warnColor = new Color(0xFFDB72);
      mutedText = new Color(0xBFBFBF);
      buttonGradient = new Color[] {
        new Color(0x244967), new Color(0x2F5E85), new Color(0x193449)
      };
      selectedGradient = new Color[] {
        new Color(0xDB2A2A), new Color(0xE14D4D), new Color(0xBC2020)
      };
      pressedGradient = new Color[] {
        new Color(0x4444DD), new Color(0x6767E3), new Color(0x2626D2)
      };
      disabledGradient = new Color[] {
        new Color(0x3A9933), new Color(0x46B83D), new Color(0x2E7A29)
      };
      dangerGradient = new Color[] {
        new Color(0xC13535), new Color(0xCF5050), new Color(0xA12C2C)
      };
      toggleGradient = new Color[] {
        new Color(0x2F3C43), new Color(0x3A4952), new Color(0x3A4952)
      };
      // In the light theme primaryGradient is the same array as buttonGradient, so identity checks
      // such as gradient == primaryGradient also match plain buttons.
      primaryGradient = buttonGradient;
      primaryText = whiteText;
      secondaryText = whiteText;
      outlineColor = null;
      focusOutline = null;
      fieldFill = new Color(0x389CDB);
      // Dropdown colour slots as read by drawDropdown and drawDropdownList: [0] idle box, [1]
      // hovered box, [2] light-theme outline base, [3] list fill, [4] hovered row, [5] current
      // row.
      defaultMenuColors = new Color[] {
        buttonColor, buttonColor, buttonGradient[0], buttonColor,
        buttonGradient[1], highlightColor
      };
      menuHoverColors = new Color[] {
        buttonGradient[0], buttonGradient[1], buttonGradient[0], panelColor,
        buttonGradient[1], highlightColor
      };
    }
    else {
      flatBackground = new Color(0x0B1430);
      panelColor = new Color(0x0D1834);
      buttonColor = new Color(0x0A1330);
      disabledFill = new Color(255, 255, 255, 8);
      dividerColor = focusRing;
      hoverFill = new Color(255, 255, 255, 15);
      highlightColor = new Color(56, 182, 255, 51);
      pressedFill = new Color(255, 255, 255, 61);
      borderColor = new Color(255, 255, 255, 20);
      warnColor = goldColor;
      mutedText = new Color(0x8B96AE);
      buttonGradient = new Color[] {
        new Color(255, 255, 255, 15),
        new Color(56, 182, 255, 46),
        new Color(56, 182, 255, 71)
      };
      // The dark theme aliases selected, pressed and toggle gradients to the buttonGradient array,
      // so identity comparisons against buttonGradient are true for all four.
      selectedGradient = buttonGradient;
      pressedGradient = buttonGradient;
      toggleGradient = buttonGradient;
      disabledGradient = new Color[] {
        checkColor, new Color(0x2FD680), new Color(0x00A857)
      };
      dangerGradient = new Color[] {
        new Color(0xFF3131), new Color(0xFF5C5C), new Color(0xE02626)
      };
      primaryGradient = new Color[] {
        Color.WHITE, new Color(0xDBEAFF), new Color(0xC6DBFA)
      };
      primaryText = new Color(0xB7C0D6);
      secondaryText = new Color(0x8B96AE);
      outlineColor = new Color(255, 255, 255, 28);
      focusOutline = new Color(56, 182, 255, 140);
      fieldFill = focusRing;
      defaultMenuColors =
        new Color[] { buttonColor, new Color(0x0E1A3D), focusRing,
                      new Color(0x121C36), new Color(56, 182, 255, 46),
                      new Color(56, 182, 255, 82) };
      menuHoverColors = defaultMenuColors;
    }
  }

  /**
   * The seven font fields are assigned only by setFonts, from lightThemeFonts or darkThemeFonts.
   */
  Font regularFont;

  Font mediumFont;

  Font smallFont;

  Font boldFont;

  Font titleFont;

  Font semiboldFont;

  Font heavyFont;

  private final Font[] lightThemeFonts;

  private final Font[] darkThemeFonts;

  /**
   * Turns on shape and text antialiasing plus fractional metrics, which makes stringWidth results
   * fractional-accurate for the later measurement calls.
   */
  static void setAntialiasing(Graphics2D g)
  {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                       RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                       RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                       RenderingHints.VALUE_FRACTIONALMETRICS_ON);
  }

  /**
   * Array order is fixed: regular, medium, small, bold, title, semibold, heavy. Both theme font
   * arrays built in the constructor follow it.
   */
  private void setFonts(Font[] fonts)
  {
    regularFont = fonts[0];
    mediumFont = fonts[1];
    smallFont = fonts[2];
    boldFont = fonts[3];
    titleFont = fonts[4];
    semiboldFont = fonts[5];
    heavyFont = fonts[6];
  }

  /**
   * Shared by all instances; null when any face could not be read.
   */
  private static Font[] fontCache;

  /**
   * Set before the load is attempted, so a failed load is not retried and later calls return the
   * same null.
   */
  private static boolean fontsLoaded;

  /**
   * Reads five faces in weight order Regular, Medium, SemiBold, Bold, ExtraBold from the class
   * path. A missing resource returns null at once, and any exception while creating a font also
   * leaves the cache null. Synchronized so concurrent constructors load the faces once.
   */
  private static synchronized Font[] loadPoppinsFonts()
  {
    if (fontsLoaded)
      return fontCache;
    fontsLoaded = true;
    String[] weights =
      { "Regular", "Medium", "SemiBold", "Bold", "ExtraBold" };
    Font[] fonts = new Font[weights.length];
    try {
      for (int i = 0; i < weights.length; i++) {
        try (InputStream in = UiPainter.class.getResourceAsStream(
          "/letras/Poppins-" + weights[i] + ".ttf")) {
          if (in == null)
            return null;
          fonts[i] = Font.createFont(Font.TRUETYPE_FONT, in);
        }
      }
      fontCache = fonts;
    }
    catch (Exception ex) {
      fontCache = null;
    }
    return fontCache;
  }

  /**
   * Returns the caller's colour in the light theme and the shared translucent overlay in the dark
   * theme.
   */
  static Color adaptColor(Color light)
  {
    return darkTheme ? dimOverlay : light;
  }

  /**
   * Arc size for buttons, fields and dropdown boxes: 16 dark, 10 light.
   */
  static int getCornerRadius()
  {
    return darkTheme ? 16 : 10;
  }

  /**
   * Arc size for panels: 30 dark, 10 light.
   */
  static int getSmallRadius()
  {
    return darkTheme ? 0x1e : 10;
  }

  /**
   * Installed font families tried in order when the base font cannot show a code point; the list
   * always ends with Font.SANS_SERIF.
   */
  private final String[] fallbackFontNames;

  /**
   * Maps font size, style, name and text to the font runs splitByFallbackFont produced. Each entry
   * is an Object[] of {Font, String}. endFrame clears the whole map once it exceeds 3000 entries.
   */
  private final Map<String, List<Object[]>> layoutCache =
    new ConcurrentHashMap<>();

  /**
   * Current pointer position, -1 until first set. Volatile, so writes from another thread are
   * visible here without taking stateLock.
   */
  volatile int mouseX = -1;

  volatile int mouseY = -1;

  volatile int clickX, clickY;

  volatile boolean mousePressed;

  /**
   * Point where the current press began; isHoverOnly and isHoveredWithFocus compare it with a
   * widget's rectangle to tell a press that started inside.
   */
  volatile int hoverX = -1, hoverY = -1;

  /**
   * Guards pendingFrame, pendingPoint and wheelDelta between the event setters and endFrame.
   */
  private final Object stateLock = new Object();

  /**
   * Latest pointer event as {x, y, click flag, pressX, pressY}. A newer event replaces an older
   * one that endFrame has not yet latched.
   */
  private int[] pendingFrame;

  /**
   * Latest secondary-button position; endFrame turns it into secondaryClicked.
   */
  private int[] pendingPoint;

  private int wheelDelta;

  /**
   * True while this frame's click is still unclaimed. isClicked clears it for the first widget
   * whose rectangle contains frameX/frameY.
   */
  boolean hasFrame;

  boolean clicked;

  boolean secondaryClicked;

  /**
   * Unlike hasFrame this is not consumed by widgets, so drawTooltip can still see that the frame
   * had a pointer event.
   */
  boolean framePressed;

  int frameX, frameY;

  int secondaryX, secondaryY;

  int frameWheel;

  /**
   * When false, text passes through Localizer.translate before it is measured, split or wrapped.
   */
  boolean noLayoutCache;

  /**
   * inputLocked is cleared by every endFrame, while inputBlocked keeps its value until the caller
   * changes it. Either one disables hover, click, tooltip and hitbox recording.
   */
  boolean inputLocked;
  boolean inputBlocked;
  final Map<String, int[]> hitboxes = new HashMap<>();

  /**
   * Optional second map that receives the same bounds arrays as hitboxes; endFrame sets it back to
   * null.
   */
  Map<String, int[]> hitboxSink;

  boolean timedRepaintDone;

  long frameTimeMs;

  /**
   * Raised when the pointer is over an interactive rectangle or a hovered list row, and reset by
   * endFrame.
   */
  boolean hoverChanged;

  boolean clickPending;

  /**
   * Press position of the latched event; buttons require both press and click inside them before
   * they report a click.
   */
  int dragX, dragY;

  /**
   * Vertical 1 px shift of a pressed button, written by drawToggleButton and read straight after
   * by drawIconButtonColored.
   */
  int pressOffset;

  /**
   * Raised by animate and drawTooltip while a transition is unfinished, and reset by endFrame.
   */
  boolean animating;

  /**
   * Faces used by getScaledFont: the five Poppins weights, or five system fonts at 12 pt when
   * Poppins is unavailable.
   */
  private final Font[] baseFonts;

  private final Map<Integer, Font> derivedFontCache =
    new ConcurrentHashMap<>();

  /**
   * Cached dark gradient background; rebuilt when the requested size changes and dropped on theme
   * change or invalidateBackground.
   */
  private BufferedImage backgroundImage;

  /**
   * Switches dropdowns to the rounded style: larger radius, chevron, 30 px rows and a list that
   * sits 4 px below the box.
   */
  boolean compactMode;

  static final int DEFAULT_ITEM_HEIGHT = 20;

  private int dropdownItemHeight = DEFAULT_ITEM_HEIGHT;

  private boolean dropdownRounded;

  /**
   * Id of the dropdown whose list is open. While it is non-null, isHovered, isClicked and tooltips
   * ignore the pointer.
   */
  private String openDropdownId;

  /**
   * Set by endFrame when a click lands on a list row; the next drawDropdown with this id returns
   * dropdownSelected and clears it.
   */
  private String pendingDropdownId;

  private String[] dropdownItems = new String[0];

  private int dropdownX, dropdownY, dropdownWidth;

  private int dropdownSelected, dropdownIndex;

  private int dropdownAnchorHeight;

  /**
   * Set by drawDropdown while its list is open. endFrame closes any list whose dropdown was not
   * drawn during the previous frame.
   */
  private boolean dropdownKeep;

  static Color[] defaultMenuColors;

  static Color[] menuHoverColors;

  /**
   * Takes the menu array current when the instance is built and is replaced by the colours of each
   * opened dropdown.
   */
  private Color[] dropdownColors = defaultMenuColors;

  private Font dropdownFont;

  /**
   * Slider currently being dragged; claimed by the first slider whose area contains the press
   * point, and released by endFrame once the button is up.
   */
  private String sliderId;

  double sliderLastValue = -1;

  /**
   * Per-id animation state for animate: {progress 0..1, frame time of last update}.
   */
  private final Map<String, double[]> sliderValues = new HashMap<>();

  static final int STATE_IDLE = 0;

  static final int STATE_HOVER = 1;

  static final int STATE_PRESSED = 2;

  static final int STATE_DISABLED = 3;

  static final int STATE_SELECTED = 4;

  private static final Stroke thickStroke = new BasicStroke(2.6f);

  /**
   * Alphas for the five dark panel shadow rings, innermost first.
   */
  private static final Color[] shadowColors;

  private static final Color surfaceHighlight = new Color(255, 255, 255, 42);

  static Color fieldFill;

  /**
   * Milliseconds a full 0→1 animation takes, since each call advances by elapsed / 120.
   */
  private static final double ANIMATION_RATE = 120.0;

  private static final Color subtleOverlay = new Color(255, 255, 255, 15);

  private static final int TOOLTIP_DELAY_MS = 550;

  private static final int TOOLTIP_WIDTH = 290;

  private static final Color tooltipFill = new Color(0x0A1228);

  private static final Color tooltipBorder = new Color(0x2C3A5E);

  private static final Color tooltipText = new Color(0xE8F1FF);

  private static final Color tooltipAccent = new Color(0x1C2947);

  private static final Color tooltipFooterText = new Color(0xB7C0D6);

  private static final Color tooltipShadow = new Color(0, 0, 0, 70);

  String tooltipId;

  String tooltipTitle;

  String tooltipBadge;

  int[] tooltipBounds;

  /**
   * Tooltip target seen on the previous drawTooltip call; a change restarts the delay.
   */
  private String lastTooltipId;

  /**
   * Frame time at which the current tooltip target was first seen.
   */
  private long tooltipStartMs;

  /**
   * Set by any press during the hover and then keeps the tooltip hidden until the target changes.
   */
  private boolean tooltipShown;

  boolean tooltipVisible;

  String shownTooltipText;

  String shownTooltipTitle;

  static {
    // Runs after the static colour initializers above, which applyTheme reads for dark values, and
    // fills the palette with the light theme before any instance exists.
    applyTheme(false);

    shadowColors = new Color[] {
      new Color(0, 0, 0, 70), new Color(0, 0, 0, 52), new Color(0, 0, 0, 36),
      new Color(0, 0, 0, 22), new Color(0, 0, 0, 10)
    };
  }

  /**
   * Chooses installed font families, builds the light and dark font sets and the base set for
   * getScaledFont, starts in the light fonts, and lists fallback families for glyphs the main font
   * lacks.
   */
  UiPainter()
  {
    List<String> families =
      Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
        .getAvailableFontFamilyNames());
    // Prefers Open Sans, then Segoe UI, then the logical SansSerif family.
    String family = families.contains("Open Sans") ? "Open Sans"
                                                   : (families.contains(
                                                       "Segoe UI") ? "Segoe UI"
                                                                   : "SansSerif");
    String semiFamily =
      families.contains("Open Sans Semibold") ? "Open Sans Semibold"
                                              : (families.contains(
                                                  "Segoe UI Semibold")
                                                  ? "Segoe UI Semibold"
                                                  : family);
    // A dedicated semibold family is used plain; without one the regular family is made bold
    // instead.
    int semiBoldStyle = families.contains("Open Sans Semibold")
      || families.contains("Segoe UI Semibold") ? Font.PLAIN : Font.BOLD;
    Font semiBold = new Font(semiFamily, semiBoldStyle, 20);
    lightThemeFonts = new Font[] {
      new Font(family, Font.PLAIN, 14), new Font(family, Font.PLAIN, 15),
      new Font(family, Font.PLAIN, 11), new Font(family, Font.BOLD, 15),
      semiBold, new Font(family, Font.PLAIN, 14),
      new Font("Arial Black", Font.PLAIN, 20)
    };
    // Null when any Poppins face failed to load, which selects the system-font variants below.
    Font[] poppins = loadPoppinsFonts();
    darkThemeFonts = poppins == null
      ? new Font[] { new Font(family, Font.PLAIN, 14),
                     new Font(family, Font.PLAIN, 14),
                     new Font(family, Font.PLAIN, 11),
                     new Font(family, Font.BOLD, 13),
                     new Font(family, Font.BOLD, 21),
                     new Font(family, Font.PLAIN, 13),
                     new Font(family, Font.BOLD, 20) }
      : new Font[] { poppins[0].deriveFont(13.5f), poppins[0].deriveFont(14f),
                     poppins[0].deriveFont(11f), poppins[2].deriveFont(13f),
                     poppins[3].deriveFont(21f), poppins[1].deriveFont(13f),
                     poppins[4].deriveFont(20f) };
    setFonts(lightThemeFonts);
    String fallbackSemiBold =
      families.contains("Segoe UI Semibold") ? "Segoe UI Semibold" : null;
    // Poppins supplies all five weights directly; otherwise five 12 pt system fonts stand in, the
    // third using a Segoe UI Semibold family when one is installed.
    baseFonts = poppins == null
      ? new Font[] { new Font(family, Font.PLAIN, 12),
                     new Font(family, Font.PLAIN, 12),
                     fallbackSemiBold != null
                       ? new Font(fallbackSemiBold, Font.PLAIN, 12)
                       : new Font(family, Font.BOLD, 12),
                     new Font(family, Font.BOLD, 12),
                     new Font(family, Font.BOLD, 12) }
      : poppins;
    String[] candidates = { "Segoe UI Emoji", "Segoe UI Symbol", "Malgun Gothic",
                            "Microsoft YaHei", "Yu Gothic" };
    List<String> fallbacks = new ArrayList<>();
    for (String name : candidates) {
      if (families.contains(name))
        fallbacks.add(name);
    }
    // Always appended last, so splitByFallbackFont has a final font to use for any code point.
    fallbacks.add(Font.SANS_SERIF);
    fallbackFontNames = fallbacks.toArray(new String[0]);
  }

  /**
   * Splits text into runs of consecutive code points drawn by the same font. The base font is used
   * where it can display the code point; otherwise the first fallback family that can, or the last
   * one if none can. Results are cached per font and text.
   */
  private List<Object[]> splitByFallbackFont(Font base, String text)
  {
    if (!noLayoutCache)
      text = Localizer.translate(text);
    // The key is built after translation, so it reflects the text actually drawn.
    String key = base.getSize2D() + "|" + base.getStyle() + "|"
      + base.getFontName() + ":" + text;
    List<Object[]> cached = layoutCache.get(key);
    if (cached != null)
      return cached;
    List<Object[]> segments = new ArrayList<>();
    Font[] fallbackFonts = new Font[fallbackFontNames.length];
    StringBuilder run = new StringBuilder();
    Font runFont = base;
    int offset = 0;
    List<Object[]> result;
    while (offset < text.length()) {
      int codePoint = text.codePointAt(offset);
      // Advancing by charCount keeps supplementary characters whole; only lone surrogate halves
      // fall into the skipped surrogate range below.
      offset += Character.charCount(codePoint);
      // Skip variation selectors, invisible format characters, control
      // characters, surrogates and the replacement character.
      if (codePoint == 0xfe0f || codePoint == 0xfe0e
        || codePoint >= 0x200b && codePoint <= 0x200f
        || codePoint >= 0x2060 && codePoint <= 0x2064
        || codePoint < 0x20 || codePoint >= 0xd800 && codePoint <= 0xdfff
        || codePoint == 0xfffd)
        continue;
      // Fallback fonts are created lazily at the base size rounded to whole points and reused for
      // the rest of this string.
      Font target = base;
      if (!base.canDisplay(codePoint)) {
        for (int i = 0; i < fallbackFonts.length; i++) {
          if (fallbackFonts[i] == null)
            fallbackFonts[i] = new Font(fallbackFontNames[i], Font.PLAIN,
              Math.round(base.getSize2D()));
          if (fallbackFonts[i].canDisplay(codePoint) || i == fallbackFonts.length - 1) {
            target = fallbackFonts[i];
            break;
          }
        }
      }
      // A new run starts only when the font changes. For example, "ab☺c" with ☺ missing from the
      // base font yields three runs: base "ab", fallback "☺", base "c".
      if (target != runFont && run.length() > 0) {
        segments.add(new Object[] { runFont, run.toString() });
        run.setLength(0);
      }
      run.appendCodePoint(codePoint);
      runFont = target;
    }
    if (run.length() > 0)
      segments.add(new Object[] { runFont, run.toString() });
    result = segments;
    layoutCache.put(key, result);
    return result;
  }

  /**
   * Derives a font of the given size from baseFonts, clamping variant into 0..4, and caches it.
   * The key packs variant and hundredths of a pixel: variant 1 at 12.0 px gives 100000 + 1200 =
   * 101200.
   */
  Font getScaledFont(int variant, double sizePx)
  {
    int key = variant * 100000 + (int) Math.round(sizePx * 100);
    Font cached = derivedFontCache.get(key);
    if (cached == null) {
      cached = baseFonts[Math.max(0, Math.min(baseFonts.length - 1,
                                                variant))].deriveFont((float) sizePx);
      derivedFontCache.put(key, cached);
    }
    return cached;
  }

  /**
   * Greedy word wrap on whitespace runs. A word is added while the joined line fits maxWidth, and
   * a single word wider than maxWidth still occupies its own line. Null or empty text returns an
   * empty list.
   */
  List<String> wrapText(Graphics2D g, Font font, String text, int maxWidth)
  {
    List<String> lines = new ArrayList<>();
    if (text == null || text.isEmpty())
      return lines;
    if (!noLayoutCache)
      text = Localizer.translate(text);
    StringBuilder line = new StringBuilder();
    for (String word : text.trim().split("\\s+")) {
      String candidate = line.length() == 0 ? word : line + " " + word;
      // The line.length() > 0 test keeps the first word of each line from ever being pushed to a
      // new line, which would produce an empty line.
      if (line.length() > 0
        && measureText(g, font, candidate) > maxWidth) {
        lines.add(line.toString());
        line.setLength(0);
        line.append(word);
      }
      else {
        line.setLength(0);
        line.append(candidate);
      }
    }
    if (line.length() > 0)
      lines.add(line.toString());
    return lines;
  }

  /**
   * Applies the palette, this instance's font set, and drops the cached background. The early
   * return needs both checks because the static darkTheme may already match after another instance
   * switched it, while this instance's fonts are still the other set.
   */
  void setDarkMode(boolean dark)
  {
    if (dark == darkTheme
      && regularFont == (dark ? darkThemeFonts : lightThemeFonts)[0])
      return;
    applyTheme(dark);
    setFonts(dark ? darkThemeFonts : lightThemeFonts);
    backgroundImage = null;
  }

  /**
   * Light theme paints a flat colour; dark theme draws the cached gradient image.
   */
  void fillBackground(Graphics2D g, int x, int y, int width, int height)
  {
    if (!darkTheme) {
      g.setColor(flatBackground);
      g.fillRect(x, y, width, height);
      return;
    }
    paintGradientBackground(g, x, y, width, height);
  }

  void invalidateBackground()
  {
    backgroundImage = null;
  }

  /**
   * Builds the image once per size: a three-stop vertical gradient, then two radial glows centred
   * on the bottom-left and bottom-right corners that fade to transparent at 70% of their radius.
   * Non-positive sizes draw nothing.
   */
  void paintGradientBackground(Graphics2D g, int x, int y, int width, int height)
  {
    if (width <= 0 || height <= 0)
      return;
    // Only width and height decide reuse; x and y merely place the cached image.
    if (backgroundImage == null || backgroundImage.getWidth() != width
      || backgroundImage.getHeight() != height) {
      BufferedImage image =
        new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D draw = image.createGraphics();
      draw.setPaint(new LinearGradientPaint(0, 0, 0, height,
                                            new float[] { 0f, 0.55f, 1f },
                                            new Color[] {
                                              new Color(0x051533),
                                              new Color(0x0B1430),
                                              new Color(0x35275B) }));
      draw.fillRect(0, 0, width, height);
      // Pass 0 anchors the first glow at the bottom-left corner and pass 1 the second at the
      // bottom-right.
      for (int i = 0; i < 2; i++) {
        Color glow = i == 0 ? new Color(110, 31, 74, 217)
                            : new Color(10, 58, 114, 230);
        AffineTransform saved = draw.getTransform();
        draw.translate(i == 0 ? 0 : width, height);
        // Scaling a unit-radius paint turns it into an ellipse 900 px wide and 620 px tall around
        // the corner.
        draw.scale(900, 620);
        draw.setPaint(new RadialGradientPaint(
          0, 0, 1, new float[] { 0f, 0.7f },
          new Color[] { glow,
                        new Color(glow.getRed(), glow.getGreen(), glow.getBlue(),
                                  0) }));
        // In scaled space the 2×2 square from -1 to 1 covers the whole ellipse; the transform is
        // restored right after so later drawing is unscaled.
        draw.fill(new Rectangle2D.Double(-1, -1, 2, 2));
        draw.setTransform(saved);
      }
      draw.dispose();
      backgroundImage = image;
    }
    g.drawImage(backgroundImage, x, y, null);
  }

  /**
   * Text colour for a button. In the dark theme, disabled buttons use secondaryText, and enabled
   * ones on primaryGradient or disabledGradient use their dark fills, compared by array identity.
   * Every other case returns fallback.
   */
  Color pickTextColor(Color[] gradient, boolean enabled, Color fallback)
  {
    if (darkTheme) {
      if (!enabled)
        return secondaryText;
      if (gradient == primaryGradient)
        return darkCheckFill;
      if (gradient == disabledGradient)
        return darkSelectedFill;
    }
    return fallback;
  }

  /**
   * Light theme lifts bold labels 1 px above the centred baseline.
   */
  int centerBoldTextY(Graphics2D g, int y, int height)
  {
    return centerTextY(g, boldFont, y, height) - (darkTheme ? 0 : 1);
  }

  void setPointer(int x, int y, boolean pressed)
  {
    setPointerEvent(x, y, pressed, x, y);
  }

  /**
   * Stores the event for the next endFrame; the third parameter is kept as a 1/0 flag that
   * endFrame reads as clicked.
   */
  void setPointerEvent(int x, int y, boolean released,
                       int pressX, int pressY)
  {
    synchronized (stateLock) {
      pendingFrame = new int[] { x, y, released ? 1 : 0, pressX, pressY };
    }
  }

  /**
   * Secondary-button position; endFrame latches it as secondaryClicked.
   */
  void setPointerPosition(int x, int y)
  {
    synchronized (stateLock) {
      pendingPoint = new int[] { x, y };
    }
  }

  /**
   * Notches add up until endFrame copies the total to frameWheel and resets it to zero.
   */
  void addWheelDelta(int notches)
  {
    synchronized (stateLock) {
      wheelDelta += notches;
    }
  }

  /**
   * Starts a new frame of widget calls. It latches pending input under the lock, resets per-frame
   * flags and tooltip candidates, clears hitboxes, and stamps frameTimeMs. It then resolves a
   * click against an open dropdown list. It must run before the widgets of a frame are drawn,
   * since they read the latched values.
   */
  void endFrame()
  {
    synchronized (stateLock) {
      // Without a pending event hasFrame is false and clicked is reset; frameX, frameY and
      // dragX/dragY keep their previous values.
      hasFrame = pendingFrame != null;
      framePressed = hasFrame;
      if (hasFrame) {
        frameX = pendingFrame[0];
        frameY = pendingFrame[1];
        clicked = pendingFrame[2] != 0;
        dragX = pendingFrame[3];
        dragY = pendingFrame[4];
      }
      else
        clicked = false;
      // Clearing both pending slots means each event is delivered to one frame only.
      pendingFrame = null;
      secondaryClicked = pendingPoint != null;
      if (secondaryClicked) {
        secondaryX = pendingPoint[0];
        secondaryY = pendingPoint[1];
      }
      pendingPoint = null;
      frameWheel = wheelDelta;
      wheelDelta = 0;
    }
    // Done outside the lock because only the painting side reads these fields.
    inputLocked = false;
    hitboxes.clear();
    hitboxSink = null;
    timedRepaintDone = false;
    frameTimeMs = System.nanoTime() / 1_000_000;
    hoverChanged = false;
    clickPending = false;
    animating = false;
    pressOffset = 0;
    tooltipId = null;
    tooltipTitle = null;
    tooltipBadge = null;
    tooltipBounds = null;
    // Bounds memory: the text-run cache is dropped wholesale once it grows past 3000 entries.
    if (layoutCache.size() > 3000)
      layoutCache.clear();
    // Lists kept open by the previous frame's drawDropdown survive here; any other open list
    // closes.
    if (openDropdownId != null && !dropdownKeep)
      openDropdownId = null;
    dropdownKeep = false;
    // A click while a list is open either picks an item or just closes it.
    if (openDropdownId != null && hasFrame) {
      // Rows start 1 px below dropdownY, which is the position drawDropdownList used, including a
      // flip above the box. Example: 5 items of 20 px give listHeight 102, and a click 45 px below
      // dropdownY selects row (45 - 1) / 20 = 2.
      int listHeight = dropdownItems.length * dropdownItemHeight + 2;
      if (frameX >= dropdownX && frameX < dropdownX + dropdownWidth
        && frameY >= dropdownY + 1 && frameY < dropdownY + listHeight - 1) {
        pendingDropdownId = openDropdownId;
        // The clamp keeps the index inside the item array even at the list edge.
        dropdownSelected = Math.max(0, Math.min(dropdownItems.length - 1,
          (frameY - dropdownY - 1) / dropdownItemHeight));
      }
      openDropdownId = null;
      hasFrame = false;
      clicked = false;
    }
    // Releasing the button ends any slider drag.
    if (!mousePressed)
      sliderId = null;
  }

  boolean isDropdownOpen()
  {
    return openDropdownId != null;
  }

  /**
   * Reports whether a list was open and closes it in the same call.
   */
  boolean consumeDropdownOpen()
  {
    boolean open = openDropdownId != null;
    openDropdownId = null;
    return open;
  }

  /**
   * Draws the closed box with the current item and a chevron or triangle, and opens the list when
   * clicked. It returns the chosen index, which is the caller's selected value unless endFrame
   * recorded a pick for this id. While open it stores geometry for drawDropdownList and endFrame,
   * and sets dropdownKeep so the list stays open.
   */
  int drawDropdown(Graphics2D g, String id, int x, int y, int width,
                   int height, String[] items, int selected, boolean enabled,
                   Color[] colors, Font font)
  {
    int chosen = selected;
    // A pick is delivered once: the pending id is cleared as soon as the owning dropdown reads it.
    if (id.equals(pendingDropdownId)) {
      chosen = dropdownSelected;
      pendingDropdownId = null;
    }
    boolean listOpen = id.equals(openDropdownId);
    // An open list suppresses hover; isHovered would also return false because openDropdownId is
    // set.
    boolean hover = enabled && !listOpen && isHovered(x, y, width, height);
    boolean softStyle = darkTheme || compactMode;
    int radius = compactMode ? 18 : getCornerRadius();
    g.setColor(hover ? colors[1] : colors[0]);
    g.fillRoundRect(x, y, width, height, radius, radius);
    if (softStyle) {
      g.setColor(hover || listOpen ? focusRing
                                   : (compactMode ? surfaceHighlight
                                                  : outlineColor));
      g.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
    }
    else if (hover || listOpen) {
      g.setColor(colors[2].brighter());
      g.drawRoundRect(x, y, width - 1, height - 1, 10, 10);
    }
    g.setColor(enabled ? whiteText : mutedText);
    String selectedText =
      chosen >= 0 && chosen < items.length ? items[chosen] : "";
    int textInset = compactMode ? 12 : (darkTheme ? 9 : 6);
    drawClippedText(g, font, selectedText, x + textInset,
                    centerTextY(g, font, y, height),
                    width - (compactMode ? 36 : 24));
    if (compactMode) {
      Stroke strokeBefore = g.getStroke();
      g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND,
                                  BasicStroke.JOIN_ROUND));
      int chevronRight = x + width - 9;
      int chevronCenterY = y + height / 2;
      g.drawPolyline(new int[] { chevronRight - 12, chevronRight - 8,
                                 chevronRight - 4 },
                     new int[] { chevronCenterY - 2, chevronCenterY + 2,
                                 chevronCenterY - 2 },
                     3);
      g.setStroke(strokeBefore);
    }
    else {
      g.fillPolygon(new int[] { x + width - 13, x + width - 5, x + width - 9 },
                    new int[] { y + height / 2 - 2, y + height / 2 - 2,
                                y + height / 2 + 3 },
                    3);
    }
    if (enabled)
      recordHitbox(id, x, y, width, height);
    // Opening takes effect in this frame, so the geometry below is stored at once and
    // drawDropdownList can paint the list in this same frame.
    if (enabled && !listOpen && isClicked(x, y, width, height)) {
      openDropdownId = id;
      listOpen = true;
    }
    // dropdownIndex takes the caller's selected value, not a pick returned this frame, and marks
    // the highlighted current row.
    if (listOpen) {
      dropdownItems = items;
      dropdownX = x;
      dropdownY = y + height + (compactMode ? 4 : 0);
      dropdownWidth = width;
      dropdownIndex = selected;
      dropdownColors = colors;
      dropdownFont = font;
      dropdownAnchorHeight = height;
      dropdownKeep = true;
      dropdownRounded = compactMode;
      dropdownItemHeight = compactMode ? 30 : DEFAULT_ITEM_HEIGHT;
    }
    return chosen;
  }

  /**
   * Paints the list of the open dropdown as an overlay and records a hitbox per row as "opcion:"
   * plus the item text. Call it after all widgets so it covers them. clipBottom is the lowest y
   * the list may reach before it flips above the box.
   */
  void drawDropdownList(Graphics2D g, int clipBottom)
  {
    if (openDropdownId == null)
      return;
    int itemHeight = dropdownItemHeight;
    int listHeight = dropdownItems.length * itemHeight + 2;
    // Flip example: box at y 400 with height 24, 5 rows of 20 px (list 102), clipBottom 500. The
    // list would start at 424 and end at 526, past 496, so it moves to max(4, 424 - 24 - 102) =
    // 298.
    if (dropdownY + listHeight > clipBottom - 4) {
      dropdownY = Math.max(4, dropdownY - dropdownAnchorHeight - listHeight
        - (dropdownRounded ? 8 : 0));
    }
    if (dropdownRounded) {
      g.setColor(new Color(0, 0, 0, 90));
      g.fillRoundRect(dropdownX - 1, dropdownY + 3, dropdownWidth + 2,
                      listHeight + 2, 16, 16);
      g.setColor(dropdownColors[3]);
      g.fillRoundRect(dropdownX, dropdownY, dropdownWidth, listHeight, 14, 14);
      g.setColor(new Color(255, 255, 255, 56));
      g.drawRoundRect(dropdownX, dropdownY, dropdownWidth - 1, listHeight - 1, 14, 14);
    }
    else {
      g.setColor(dropdownColors[3]);
      g.fillRect(dropdownX, dropdownY, dropdownWidth, listHeight);
      g.setColor(darkTheme ? new Color(255, 255, 255, 56)
                           : dropdownColors[2].brighter());
      g.drawRect(dropdownX, dropdownY, dropdownWidth - 1, listHeight - 1);
    }
    for (int i = 0; i < dropdownItems.length; i++) {
      int rowY = dropdownY + 1 + i * itemHeight;
      // Row hover uses the raw pointer because isHovered refuses all hovers while a list is open.
      boolean hover = mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth
        && mouseY >= rowY && mouseY < rowY + itemHeight;
      if (hover)
        hoverChanged = true;
      if (hover || i == dropdownIndex) {
        g.setColor(hover ? dropdownColors[4] : dropdownColors[5]);
        if (dropdownRounded)
          g.fillRoundRect(dropdownX + 4, rowY + 2, dropdownWidth - 8, itemHeight - 4,
                          10, 10);
        else
          g.fillRect(dropdownX + 1, rowY, dropdownWidth - 2, itemHeight);
      }
      g.setColor(whiteText);
      drawClippedText(g, dropdownFont, dropdownItems[i],
                      dropdownX + (dropdownRounded ? 12 : 6),
                      centerTextY(g, dropdownFont, rowY, itemHeight),
                      dropdownWidth - (dropdownRounded ? 22 : 10));
      // Items with the same text share one hitbox key, so the later row overwrites the earlier
      // one.
      hitboxes.put("opcion:" + dropdownItems[i],
                   new int[] { dropdownX + 1, rowY, dropdownWidth - 2,
                               itemHeight });
    }
  }

  /**
   * Slider with the plain rectangular thumb.
   */
  double drawSlider(Graphics2D g, String id, int x, int y, int width,
                    int height, double min, double max, double step,
                    double value, Color accentColor)
  {
    return drawSliderWithMode(g, id, x, y, width, height, min, max, step,
                              value, accentColor, false);
  }

  /**
   * Draws a horizontal slider and returns its value, changed by a drag or a click. The track spans
   * width with a 10 px thumb. The hit area reaches 6 px past each end, and dashboardKnob selects
   * the round knob with a filled track.
   */
  double drawSliderWithMode(Graphics2D g, String id, int x, int y, int width,
                            int height, double min, double max, double step,
                            double value, Color accentColor,
                            boolean dashboardKnob)
  {
    int centerY = y + height / 2;
    boolean dragging = id.equals(sliderId);
    // A drag starts only when no other slider owns the pointer and the press began inside this
    // slider's area.
    if (!dragging && sliderId == null && isHoverOnly(x - 6, y, width + 12, height)) {
      sliderId = id;
      dragging = true;
    }
    // A click is tested even while dragging, so a click inside the area is consumed here rather
    // than by another widget.
    boolean clickedHere = isClicked(x - 6, y, width + 12, height);
    if (dragging || clickedHere) {
      // Position is measured from the thumb centre. Example: x = 100, width = 110, range 0..10,
      // step 1, mouseX = 155 gives position 50, ratio 50 / 100 = 0.5, raw 5.0 and value 5.
      double position = (dragging ? mouseX : frameX) - x - 5;
      double ratio = Math.max(0, Math.min(1, position / Math.max(1, width - 10)));
      double rawValue = min + ratio * (max - min);

      // Snapping counts steps from min, then clamps into [min, max]. A step of 0 or less leaves
      // the value continuous.
      value = Math.max(min,
                       Math.min(max, step > 0 ? min + Math.round(
                                              (rawValue - min) / step) * step
                                              : rawValue));
    }
    // A range with max ≤ min pins the thumb at the left end instead of dividing by zero.
    int thumbX =
      x + (int) Math.round((max > min ? (value - min) / (max - min) : 0) * (width - 10));
    if (dashboardKnob) {
      boolean active = dragging || isHovered(x - 6, y, width + 12, height);
      g.setColor(new Color(255, 255, 255, 38));
      g.fillRoundRect(x, centerY - 2, width, 4, 4, 4);
      g.setColor(accentColor);
      g.fillRoundRect(x, centerY - 2, Math.max(4, (thumbX + 5) - x), 4, 4, 4);
      if (active) {
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(),
                             accentColor.getBlue(), 46));
        g.fillOval(thumbX - 7, centerY - 12, 24, 24);
      }
      g.setColor(accentColor);
      g.fillOval(thumbX - 3, centerY - 8, 16, 16);
      g.setColor(Color.WHITE);
      g.fillOval(thumbX, centerY - 5, 10, 10);
    }
    else {
      g.setColor(new Color(255, 255, 255, 77));
      g.fillRoundRect(x, centerY - 2, width, 4, 4, 4);
      g.setColor(accentColor);
      g.fillRoundRect(thumbX, centerY - 8, 10, 16, 7, 7);
    }
    recordHitbox(id, x, y, width, height);
    return value;
  }

  /**
   * Value-only slider logic with no painting. It uses an 8 px margin each side and maps the full
   * width, so mouseX = x + width gives max. It also raises hoverChanged while dragging or hovered.
   */
  double updateSliderValue(String id, int x, int y, int width, int height,
                           double min, double max, double step, double value)
  {
    boolean dragging = id.equals(sliderId);
    if (!dragging && sliderId == null
      && isHoverOnly(x - 8, y, width + 16, height)) {
      sliderId = id;
      dragging = true;
    }
    if (dragging || isClicked(x - 8, y, width + 16, height)) {
      double position = dragging ? mouseX : frameX;
      // Example: x = 0, width = 200, range 0..100, step 10, pointer at 73 gives ratio 0.365, raw
      // 36.5, which rounds to 4 steps for a value of 40.
      double ratio = Math.max(0, Math.min(1, (position - x) / Math.max(1, width)));
      double rawValue = min + ratio * (max - min);

      value = Math.max(min,
                       Math.min(max, step > 0 ? min + Math.round(
                                              (rawValue - min) / step) * step
                                              : rawValue));
    }
    if (dragging || isHovered(x - 8, y, width + 16, height))
      hoverChanged = true;
    recordHitbox(id, x, y, width, height);
    return value;
  }

  /**
   * True for the slider currently being dragged.
   */
  boolean isSelected(String id)
  {
    return id.equals(sliderId);
  }

  /**
   * Draws a check or cross glyph with the label and returns the toggled state when clicked this
   * frame. The row is 25 px high and its hitbox is keyed by the label text.
   */
  boolean drawCheckbox(Graphics2D g, int x, int y, int width,
                       String label, boolean checked)
  {
    int boxSize = 25;
    if (isHovered(x, y, width, boxSize)) {
      g.setColor(hoverFill);
      if (darkTheme)
        g.fillRoundRect(x, y, width, boxSize, 14, 14);
      else
        g.fillRect(x, y, width, boxSize);
    }
    g.setColor(darkTheme && checked ? checkColor
                                    : (darkTheme ? secondaryText
                                                 : whiteText));
    Stroke strokeBefore = g.getStroke();
    g.setStroke(new BasicStroke(2.2f,
                                BasicStroke.CAP_ROUND,
                                BasicStroke.JOIN_ROUND));
    int centerY = y + boxSize / 2;
    if (checked) {
      g.drawLine(x + 4, centerY, x + 7, y + 16);
      g.drawLine(x + 7, y + 16, x + 14, y + 8);
    }
    else {
      g.drawLine(x + 5, y + 8, x + 13, y + 16);
      g.drawLine(x + 5, y + 16, x + 13, y + 8);
    }
    g.setStroke(strokeBefore);
    g.setColor(whiteText);
    drawText(g, regularFont, label, x + 22,
             centerTextY(g, regularFont, y, boxSize));
    recordHitbox(label, x, y, width, boxSize);
    // isClicked consumes the frame click, so a second checkbox over the same point cannot also
    // toggle.
    if (isClicked(x, y, width, boxSize))
      return !checked;
    return checked;
  }

  /**
   * Drops this frame's clicks and wheel without clearing hitboxes or tooltip state; later widget
   * calls then see no input.
   */
  void resetFrame()
  {
    hasFrame = false;
    clicked = false;
    secondaryClicked = false;
    frameWheel = 0;
    framePressed = false;
  }

  void drawEmptyHint(Graphics2D g, int x, int y)
  {
  }

  /**
   * Pointer containment with the right and bottom edges excluded, refused while input is locked or
   * blocked or a list is open.
   */
  boolean isHovered(int x, int y, int width, int height)
  {
    return !inputLocked && !inputBlocked && openDropdownId == null && mouseX >= x && mouseX < x + width
      && mouseY >= y && mouseY < y + height;
  }

  /**
   * Returns true for the first widget in the frame whose rectangle contains the latched click, and
   * consumes it. Merely hovering the rectangle raises hoverChanged.
   */
  boolean isClicked(int x, int y, int width, int height)
  {
    if (inputLocked || inputBlocked || openDropdownId != null)
      return false;
    if (mouseX >= x && mouseX < x + width && mouseY >= y
      && mouseY < y + height)
      hoverChanged = true;
    // Clearing hasFrame is what gives overlapping widgets first-drawn-wins click handling.
    if (hasFrame && frameX >= x && frameX < x + width && frameY >= y
      && frameY < y + height) {
      hasFrame = false;
      return true;
    }
    return false;
  }

  /**
   * Like isClicked, but if this call is what raised hoverChanged, that flag is lowered again and
   * clickPending is raised instead. The click result itself is unchanged.
   */
  boolean consumeClick(int x, int y, int width, int height)
  {
    boolean priorHoverChange = hoverChanged;
    boolean clickedHere = isClicked(x, y, width, height);
    if (hoverChanged && !priorHoverChange) {
      hoverChanged = false;
      clickPending = true;
      return clickedHere;
    }
    return clickedHere;
  }

  /**
   * Tests the press position of the latched event, so a press that began outside a button and
   * ended on it does not count.
   */
  boolean isDragReleasedIn(int x, int y, int width, int height)
  {
    return dragX >= x && dragX < x + width && dragY >= y
      && dragY < y + height;
  }

  /**
   * True while the button is held, the pointer is inside, and the press began inside; used to draw
   * a pressed state.
   */
  boolean isHoveredWithFocus(int x, int y, int width, int height)
  {
    return mousePressed && isHovered(x, y, width, height) && hoverX >= x
      && hoverX < x + width && hoverY >= y && hoverY < y + height;
  }

  /**
   * Secondary-click counterpart of isClicked, consumed by the first matching rectangle.
   */
  boolean consumeSecondaryClick(int x, int y, int width, int height)
  {
    if (inputLocked || inputBlocked || !secondaryClicked)
      return false;
    if (secondaryX >= x && secondaryX < x + width && secondaryY >= y
      && secondaryY < y + height) {
      secondaryClicked = false;
      return true;
    }
    return false;
  }

  /**
   * Tests only the press origin while held, not the current pointer, so a slider drag continues
   * after the pointer leaves it.
   */
  boolean isHoverOnly(int x, int y, int width, int height)
  {
    return !inputLocked && !inputBlocked && openDropdownId == null && mousePressed
      && hoverX >= x && hoverX < x + width && hoverY >= y
      && hoverY < y + height;
  }

  /** Whether the pointer is over a text field this frame (fields record their box as "campo:..."). */
  boolean isOverTextField()
  {
    // Only boxes recorded since the last endFrame are seen, so call this after the frame's fields
    // have been drawn.
    for (Map.Entry<String, int[]> box : hitboxes.entrySet()) {
      int[] b = box.getValue();
      if (box.getKey().startsWith("campo:") && mouseX >= b[0] && mouseX < b[0] + b[2]
        && mouseY >= b[1] && mouseY < b[1] + b[3])
        return true;
    }
    return false;
  }

  /**
   * Later records with the same id overwrite earlier ones in both maps, which share the same
   * bounds array.
   */
  void recordHitbox(String id, int x, int y, int width, int height)
  {
    if (inputLocked || inputBlocked)
      return;
    int[] bounds = new int[] { x, y, width, height };
    hitboxes.put(id, bounds);
    if (hitboxSink != null)
      hitboxSink.put(id, bounds);
  }

  /**
   * Sums per-run widths from splitByFallbackFont, so glyphs drawn by fallback fonts are measured
   * with those fonts. Null or empty text measures 0.
   */
  int measureText(Graphics2D g, Font font, String text)
  {
    if (text == null || text.isEmpty())
      return 0;
    int totalWidth = 0;
    for (Object[] run : splitByFallbackFont(font, text))
      totalWidth += g.getFontMetrics((Font) run[0]).stringWidth((String) run[1]);
    return totalWidth;
  }

  /**
   * Draws each font run at an advancing x and returns the x after the last run, which callers use
   * to place carets and glyphs after the text.
   */
  int drawText(Graphics2D g, Font font, String text, int x, int y)
  {
    if (text == null || text.isEmpty())
      return x;
    for (Object[] run : splitByFallbackFont(font, text)) {
      g.setFont((Font) run[0]);
      g.drawString((String) run[1], x, y);
      x += g.getFontMetrics().stringWidth((String) run[1]);
    }
    return x;
  }

  /**
   * Centres by measured width; text wider than the box starts left of boxX.
   */
  void drawCenteredText(Graphics2D g, Font font, String text, int boxX,
                        int boxWidth, int y)
  {
    drawText(g, font, text, boxX + (boxWidth - measureText(g, font, text)) / 2,
             y);
  }

  void drawRightText(Graphics2D g, Font font, String text, int rightX, int y)
  {
    drawText(g, font, text, rightX - measureText(g, font, text), y);
  }

  /**
   * Clips horizontally to maxWidth and restores the previous clip. The band from y - size - 8 to y
   * + 10 around the baseline leaves room for ascenders and descenders.
   */
  void drawClippedText(Graphics2D g, Font font, String text, int x, int y,
                       int maxWidth)
  {
    Shape previousClip = g.getClip();
    g.clipRect(x, y - font.getSize() - 8, maxWidth, font.getSize() + 18);
    drawText(g, font, text, x, y);
    g.setClip(previousClip);
  }

  /**
   * Baseline for text centred in a box. Example: height 26 with metrics height 18 and ascent 14
   * gives y + 4 + 14 = y + 18.
   */
  static int centerTextY(Graphics2D g, Font font, int y, int height)
  {
    FontMetrics metrics = g.getFontMetrics(font);
    return y + (height - metrics.getHeight()) / 2 + metrics.getAscent();
  }

  /**
   * Row height: 30 dark, 25 light.
   */
  static int getRowHeight()
  {
    return darkTheme ? 30 : 25;
  }

  /**
   * Field height: 36 dark, 31 light.
   */
  static int getFieldHeight()
  {
    return getRowHeight() + 6;
  }

  /**
   * Linear interpolation of all four channels including alpha. Example: from (0,0,0,255) to
   * (100,200,50,255) at 0.5 gives (50,100,25,255). Fractions outside 0..1 return an end colour,
   * and the same object at both ends returns it unchanged.
   */
  static Color blendColor(Color from, Color to, double fraction)
  {
    if (fraction <= 0 || from == to)
      return from;
    if (fraction >= 1)
      return to;
    return new Color((int) Math.round(from.getRed() + (to.getRed()
      - from.getRed()) * fraction),
      (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen())
        * fraction),
      (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue())
        * fraction),
      (int) Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha())
        * fraction));
  }

  /**
   * Dark theme draws five widening outline rings as a soft shadow before the fill and a faint
   * border after it; light theme draws only the rounded fill.
   */
  void drawPanel(Graphics2D g, int x, int y, int width, int height)
  {
    if (darkTheme) {
      Stroke strokeBefore = g.getStroke();
      g.setStroke(thickStroke);
      // Ring i grows 2 px per side per step and is shifted 5 px down, so the shadow falls below
      // the panel.
      for (int i = 1; i <= 5; i++) {
        g.setColor(shadowColors[i - 1]);
        g.drawRoundRect(x - 2 * i, y - 2 * i + 5, width + 4 * i - 1,
                        height + 4 * i - 1, 30 + 4 * i, 30 + 4 * i);
      }
      g.setStroke(strokeBefore);
    }
    g.setColor(panelColor);
    g.fillRoundRect(x, y, width, height, getSmallRadius(), getSmallRadius());
    if (darkTheme) {
      g.setColor(outlineColor);
      g.drawRoundRect(x, y, width - 1, height - 1, getSmallRadius(),
                      getSmallRadius());
    }
  }

  /**
   * Draws a title clipped to clipLimit and an underline of the given width: a gradient fading to
   * transparent in the dark theme, a solid 3 px bar in the light one.
   */
  int drawSectionHeader(Graphics2D g, String title, int x, int y, int width,
                        int clipLimit)
  {
    g.setColor(whiteText);
    drawClippedText(g, titleFont, title == null ? "" : title, x, y + 23,
                    clipLimit);
    if (darkTheme) {
      Paint previous = g.getPaint();
      g.setPaint(new LinearGradientPaint(x, 0, x + Math.max(1, width), 0,
                                         new float[] { 0f, 0.55f, 1f },
                                         new Color[] { focusRing,
                                                       new Color(0xb46bd6),
                                                       new Color(180, 107, 214,
                                                                 0) }));
      g.fillRect(x, y + 32, width, 2);
      g.setPaint(previous);
    }
    else {
      g.setColor(dividerColor);
      g.fillRect(x, y + 31, width, 3);
    }
    // Gives callers the y where content under the header starts.
    return y + 54;
  }

  /**
   * Header whose text clip and underline share one width.
   */
  int drawSectionHeaderShort(Graphics2D g, String title, int x, int y,
                             int lineWidth)
  {
    return drawSectionHeader(g, title, x, y, lineWidth, lineWidth);
  }

  /**
   * Paints a rounded button whose fill blends from idle to hover colour through animate. It
   * records its hitbox, with "apagado:" before the id when inactive, and registers a tooltip. It
   * returns true only for a click that both pressed and landed inside this button.
   */
  boolean drawToggleButton(Graphics2D g, int x, int y, int width, int height,
                           boolean active, Color[] gradient, String id)
  {
    boolean hover = active && isHovered(x, y, width, height);
    // Both checks require active, so an inactive button never shows hover or press.
    boolean pressed = active && isHoveredWithFocus(x, y, width, height);
    // animate is called on every draw so the fade-out continues after hover ends.
    double fraction = animate(id, hover);
    pressOffset = pressed ? 1 : 0;
    Color fill = !active ? disabledFill
                         : (pressed ? gradient[2]
                                    : blendColor(gradient[0], gradient[1],
                                                 fraction));
    g.setColor(fill);
    g.fillRoundRect(x, y + pressOffset, width, height, getCornerRadius(),
                    getCornerRadius());
    if (darkTheme) {
      // Outline blends towards focusOutline for buttonGradient buttons; other gradients outline in
      // their own fill colour.
      boolean primary = gradient == buttonGradient;
      g.setColor(!active ? subtleOverlay
                         : (primary ? blendColor(outlineColor, focusOutline,
                                                 pressed ? 1 : fraction)
                                    : fill));
      g.drawRoundRect(x, y + pressOffset, width - 1, height - 1, getCornerRadius(),
                      getCornerRadius());
    }
    // A disabled button's hitbox uses a separate key, so lookups of the plain id only find it
    // while enabled.
    recordHitbox(active ? id : "apagado:" + id, x, y, width, height);
    registerTooltip(id, active, x, y, width, height);
    // isClicked runs first and consumes the frame click even when the press began elsewhere and
    // the result is false.
    return active && isClicked(x, y, width, height)
      && isDragReleasedIn(x, y, width, height);
  }

  /**
   * Dark theme forces primaryGradient whatever gradient the caller passed.
   */
  boolean drawButtonWithColors(Graphics2D g, int x, int y, int width, int height,
                               String label, boolean active,
                               Color[] gradient, String id)
  {
    if (darkTheme)
      gradient = primaryGradient;
    return drawIconButtonColored(g, x, y, width, height, label, active,
                                 gradient, whiteText, id);
  }

  boolean drawIconButton(Graphics2D g, int x, int y, int width, int height,
                         String label, boolean active)
  {
    return drawButtonWithColors(g, x, y, width, height, label, active,
                                buttonGradient, label);
  }

  /**
   * Draws the button, then centres its bold label. When IconDrawer knows an icon for the label and
   * icon plus text fit, the 14 px icon goes before the text with a 20 px advance. It returns the
   * click result from drawToggleButton.
   */
  boolean drawIconButtonColored(Graphics2D g, int x, int y, int width,
                                int height, String label, boolean active,
                                Color[] gradient, Color restingText,
                                String id)
  {
    boolean clicked = drawToggleButton(g, x, y, width, height, active,
                                       gradient, id);
    int textY = y + pressOffset;
    g.setColor(pickTextColor(gradient, active, restingText));
    int iconIdx = IconDrawer.indexOfLabel(label);
    int labelWidth = iconIdx < 0 ? 0 : measureText(g, boldFont, label);
    // Example: width 120 and a 60 px label need 80 ≤ 112, so the group starts at x + 20, with the
    // icon there and the text at x + 40.
    if (iconIdx >= 0 && labelWidth + 20 <= width - 8) {
      int startX = x + (width - labelWidth - 20) / 2;
      IconDrawer.drawIcon(g, iconIdx, startX, textY + (height - 14) / 2.0,
                         14.0);
      drawText(g, boldFont, label, startX + 20, centerBoldTextY(g, textY, height));
    }
    else
      drawCenteredText(g, boldFont, label, x, width,
                       centerBoldTextY(g, textY, height));
    return clicked;
  }

  /**
   * Flat button with a left-aligned regular label and no animation or press offset; it reports any
   * click inside while active.
   */
  boolean drawOutlinedButton(Graphics2D g, int x, int y, int width, int height,
                             String label, boolean active, String id)
  {
    g.setColor(buttonColor);
    g.fillRoundRect(x, y, width, height, getCornerRadius(), getCornerRadius());
    if (darkTheme) {
      g.setColor(active && isHovered(x, y, width, height) ? focusRing : outlineColor);
      g.drawRoundRect(x, y, width - 1, height - 1, getCornerRadius(), getCornerRadius());
    }
    else if (active && isHovered(x, y, width, height)) {
      g.setColor(buttonGradient[0]);
      g.drawRoundRect(x, y, width - 1, height - 1, 10, 10);
    }
    g.setColor(active ? whiteText : mutedText);
    drawText(g, regularFont, label, x + (darkTheme ? 9 : 6),
             centerTextY(g, regularFont, y, height));
    recordHitbox(active ? id : "apagado:" + id, x, y, width, height);
    registerTooltip(id, active, x, y, width, height);
    return active && isClicked(x, y, width, height);
  }

  /**
   * Labelled single-line field. The label takes labelWidth, and the value scrolls left so its end
   * stays visible. It shows a blinking caret when focused and returns consumeClick for its inner
   * box. labelWidth must leave room, since the box width is what remains of width.
   */
  boolean drawInputField(Graphics2D g, int x, int y, int width, String label,
                         int labelWidth, String value, boolean focused,
                         String id)
  {
    int fieldHeight = 26;
    if (focused)
      drawEmptyHint(g, y, fieldHeight);
    int textY = centerTextY(g, regularFont, y, fieldHeight);
    int labelX = x + 5;
    int inputX = labelX + labelWidth;
    int boxX = inputX + 10;
    // Box width is whatever remains after label, padding and a 3 px right margin; a wide label can
    // make it zero or negative.
    int boxWidth = x + width - 3 - boxX;
    int boxHeight = 20;
    if (darkTheme) {
      g.setColor(primaryText);
      drawText(g, semiboldFont, label, x + 2,
               centerTextY(g, semiboldFont, y, fieldHeight));
      g.setColor(buttonColor);
      g.fillRoundRect(boxX, y, boxWidth + 3, fieldHeight,
                      getCornerRadius(), getCornerRadius());
      g.setColor(focused ? focusRing : outlineColor);
      g.drawRoundRect(boxX, y, boxWidth + 2, fieldHeight - 1,
                      getCornerRadius(), getCornerRadius());
    }
    else {
      g.setColor(buttonGradient[0]);
      g.fillRoundRect(x, y, width, fieldHeight, 10, 10);
      g.setColor(whiteText);
      drawText(g, regularFont, label, labelX, textY);
      g.setColor(buttonColor);
      g.fillRoundRect(boxX, y + 3, boxWidth, boxHeight, 8, 8);
      if (focused) {
        g.setColor(buttonGradient[0].brighter());
        g.drawRoundRect(boxX, y + 3, boxWidth - 1, boxHeight - 1, 8, 8);
      }
    }
    g.setColor(whiteText);
    Shape previousClip = g.getClip();
    g.clipRect(inputX + 16, y + 3, boxWidth - 11, boxHeight);
    // Overflow shifts the text left. Example: with boxWidth 119 the visible width is 100, so a 130
    // px value starts 30 px left of inputX + 20.
    int valueX = inputX + 20
      - Math.max(0, measureText(g, regularFont, value) - (boxWidth - 19));
    int afterText = drawText(g, regularFont, value, valueX, textY);
    // Caret shows during even 500 ms periods of frame time, visible half of each second.
    if (focused && frameTimeMs / 500 % 2 == 0)
      g.fillRect(afterText + 1, y + 6, 1, 14);
    g.setClip(previousClip);
    recordHitbox(id, boxX, y + 3, boxWidth, boxHeight);
    // The hitbox and click area cover the inner box only, not the label.
    return consumeClick(boxX, y + 3, boxWidth, boxHeight);
  }

  /**
   * Variant of drawInputField whose box starts 10 px after the drawn label. It always shows the
   * caret and records no hitbox. masked draws one bullet per code point of the value, which must
   * not be null.
   */
  void drawTextField(Graphics2D g, int x, int y, int width, String label,
                     String value, boolean masked)
  {
    int fieldHeight = 26;
    drawEmptyHint(g, y, fieldHeight);
    int textY;
    int inputX;
    if (darkTheme) {
      g.setColor(primaryText);
      int labelEndX =
        drawText(g, semiboldFont, label, x + 2,
                 centerTextY(g, semiboldFont, y, fieldHeight)) + 10;
      g.setColor(buttonColor);
      g.fillRoundRect(labelEndX, y, x + width - labelEndX, fieldHeight,
                      getCornerRadius(), getCornerRadius());
      g.setColor(focusRing);
      g.drawRoundRect(labelEndX, y, x + width - 1 - labelEndX,
                      fieldHeight - 1, getCornerRadius(),
                      getCornerRadius());
      textY = centerTextY(g, regularFont, y, fieldHeight);
      g.setColor(whiteText);
      inputX = labelEndX;
    }
    else {
      g.setColor(buttonGradient[0]);
      g.fillRoundRect(x, y, width, fieldHeight, 10, 10);
      g.setColor(whiteText);
      int labelEndX =
        drawText(g, regularFont, label, x + 5,
                 centerTextY(g, regularFont, y, fieldHeight)) + 10;
      g.setColor(buttonColor);
      g.fillRoundRect(labelEndX, y + 3, x + width - 3 - labelEndX, 20, 8,
                      8);
      g.setColor(buttonGradient[0].brighter());
      g.drawRoundRect(labelEndX, y + 3, x + width - 4 - labelEndX, 19, 8,
                      8);
      textY = centerTextY(g, regularFont, y, fieldHeight);
      g.setColor(whiteText);
      inputX = labelEndX;
    }
    // Counting code points keeps a supplementary character to one bullet.
    if (masked)
      value = "•".repeat(value.codePointCount(0, value.length()));
    Shape previousClip = g.getClip();
    g.clipRect(inputX + 6, y + 3, x + width - 14 - inputX, 20);
    // Same left scroll as drawInputField, computed from the box that starts at inputX.
    int valueX = inputX + 10
      - Math.max(0, measureText(g, regularFont, value) - (x + width - 22 - inputX));
    int afterText = drawText(g, regularFont, value, valueX, textY);
    if (frameTimeMs / 500 % 2 == 0)
      g.fillRect(afterText + 1, y + 6, 1, 14);
    g.setClip(previousClip);
  }

  /**
   * Pill sized to its label that shows a check or cross after the text. It writes its width to
   * widthOut[0] for caller layout and returns the flipped state on a click that pressed and landed
   * inside it.
   */
  boolean drawSelectorRow(Graphics2D g, int x, int y, int height, String label,
                          boolean selected, int[] widthOut)
  {
    int width =
      measureText(g, regularFont, label) + 30 + (darkTheme ? 6 : 0);
    boolean hover = isHovered(x, y, width, height);
    g.setColor(hover ? toggleGradient[1] : toggleGradient[0]);
    g.fillRoundRect(x, y, width, height, darkTheme ? height : 10,
                    darkTheme ? height : 10);
    if (darkTheme)
      g.setColor(hover ? focusOutline : outlineColor);
    if (darkTheme)
      g.drawRoundRect(x, y, width - 1, height - 1, height, height);
    g.setColor(whiteText);
    int textEndX = drawText(g, regularFont, label,
                            x + (darkTheme ? 9 : 6),
                            centerTextY(g, regularFont, y, height));
    if (darkTheme)
      g.setColor(selected ? checkColor : secondaryText);
    Stroke strokeBefore = g.getStroke();
    g.setStroke(new BasicStroke(2,
                                BasicStroke.CAP_ROUND,
                                BasicStroke.JOIN_ROUND));
    int centerY = y + height / 2;
    if (selected) {
      g.drawLine(textEndX + 6, centerY, textEndX + 9, centerY + 3);
      g.drawLine(textEndX + 9, centerY + 3, textEndX + 15, centerY - 4);
    }
    else {
      g.drawLine(textEndX + 7, centerY - 3, textEndX + 13, centerY + 3);
      g.drawLine(textEndX + 7, centerY + 3, textEndX + 13, centerY - 3);
    }
    g.setStroke(strokeBefore);
    recordHitbox(label, x, y, width, height);
    registerTooltip(label, true, x, y, width, height);
    if (widthOut != null)
      widthOut[0] = width;
    // The ternary groups the whole && expression, so anything short of a full click inside returns
    // selected unchanged.
    return isClicked(x, y, width, height)
      && isDragReleasedIn(x, y, width, height) ? !selected : selected;
  }

  /**
   * Width drawIconButtonColored needs: bold text plus 30 px padding, plus 20 px when an icon is
   * drawn.
   */
  int getButtonWidth(Graphics2D g, String label)
  {
    return measureText(g, boldFont, label) + 30
      + (IconDrawer.indexOfLabel(label) < 0 ? 0 : 20);
  }

  /**
   * Standard button; the label doubles as its id for hitbox and tooltip.
   */
  boolean drawButton(Graphics2D g, int x, int y, int width, int height,
                     String label, boolean active)
  {
    return drawIconButtonColored(g, x, y, width, height, label, active,
                                 buttonGradient, whiteText, label);
  }

  /**
   * Moves the stored progress for id towards 1 when active and towards 0 otherwise. It advances by
   * frame time elapsed since the id's last call, capped at 34 ms, so one call moves at most 34 /
   * 120 ≈ 0.28. An id first seen starts at 0.
   */
  double animate(String id, boolean active)
  {
    double[] values = sliderValues.get(id);
    if (values == null) {
      values = new double[] { 0, frameTimeMs };
      sliderValues.put(id, values);
    }
    double elapsed = frameTimeMs - values[1];
    values[1] = frameTimeMs;
    // A gap of over 300 ms while inactive snaps straight to 0 instead of fading out. A clock that
    // moved backwards also resets progress to 0.
    if (elapsed < 0 || elapsed > 300 && !active)
      values[0] = 0;
    else {
      // Example: 16 ms between frames adds 16 / 120 ≈ 0.133, so a hover fades in fully over about
      // 8 frames.
      double step = Math.min(elapsed, 34) / ANIMATION_RATE;
      values[0] =
        active ? Math.min(1, values[0] + step) : Math.max(0, values[0] - step);
    }
    // Keeps animating raised until the target end is reached, so the caller knows to schedule
    // another frame.
    if (active ? values[0] < 1 : values[0] > 0)
      animating = true;
    return values[0];
  }

  /**
   * Registers the help text for id as this frame's tooltip candidate when the pointer is inside
   * the rectangle. Later widgets under the pointer overwrite earlier ones.
   */
  void registerTooltip(String id, boolean enabled, int x, int y, int width, int height)
  {
    if (inputLocked || inputBlocked || openDropdownId != null
      || mouseX < x || mouseX >= x + width || mouseY < y
      || mouseY >= y + height)
      return;
    String[] entry = HelpTexts.lookup(id);
    if (entry == null)
      return;
    // Entry slots as used here: [0] normal text, [1] badge shown only when enabled, [2] disabled
    // text that falls back to [0].
    String text = enabled ? entry[0] : entry[2] != null ? entry[2] : entry[0];
    if (text == null)
      return;
    // The suffix makes the enabled and disabled forms distinct targets, so switching between them
    // restarts the delay.
    tooltipId = enabled ? id : id + " (apagado)";
    tooltipTitle = text;
    tooltipBadge = enabled ? entry[1] : null;
    tooltipBounds = new int[] { x, y, width, height };
  }

  /**
   * Direct tooltip registration with caller text. A null title or a pointer outside the rectangle
   * leaves the candidate unchanged.
   */
  void setTooltip(String text, String title, String shortcut, int x, int y,
                  int width, int height)
  {
    if (title == null || inputLocked || inputBlocked || openDropdownId != null || mouseX < x
      || mouseX >= x + width || mouseY < y || mouseY >= y + height)
      return;
    tooltipId = text;
    tooltipTitle = title;
    tooltipBadge = shortcut;
    tooltipBounds = new int[] { x, y, width, height };
  }

  /**
   * tooltipId identifies the hovered target. When it changes, the 550 ms delay restarts. Any
   * press during the hover hides the tooltip until the target changes. After the delay it fades in
   * over 110 ms and slides up 3 px. It sits 8 px below the target, flips above when it would pass
   * clipBottom - 4, and is clamped horizontally into the clip.
   */
  boolean drawTooltip(Graphics2D g, int clipX, int clipY, int clipRight,
                      int clipBottom)
  {
    shownTooltipText = null;
    if (tooltipId == null) {
      lastTooltipId = null;
      return false;
    }
    // Only a change of target restarts the timer, so the delay runs across frames while the same
    // target keeps being registered.
    if (!tooltipId.equals(lastTooltipId)) {
      lastTooltipId = tooltipId;
      tooltipStartMs = frameTimeMs;
      tooltipShown = false;
    }
    // Presses are read from framePressed and mousePressed because isClicked may already have
    // consumed hasFrame.
    if (framePressed || secondaryClicked || mousePressed)
      tooltipShown = true;
    long elapsed = frameTimeMs - tooltipStartMs - TOOLTIP_DELAY_MS;
    if (tooltipShown || elapsed < 0)
      return false;
    setAntialiasing(g);
    Font titleFont = getScaledFont(1, 12.0);
    Font badgeFont = getScaledFont(1, 10.5);
    List<String> lines = wrapText(g, titleFont, tooltipTitle, TOOLTIP_WIDTH - 24);
    if (lines.isEmpty())
      return false;
    int textWidth = 0;
    for (String line : lines)
      textWidth = Math.max(textWidth, measureText(g, titleFont, line));
    int badgeWidth = tooltipBadge == null ? 0
                                          : measureText(g, badgeFont,
                                                        tooltipBadge) + 12;
    // Width adds the badge and a 10 px gap when one exists, then 12 px padding, and the box adds
    // 12 px more.
    textWidth += (badgeWidth > 0 ? badgeWidth + 10 : 0) + 12;
    int boxWidth = textWidth + 12;
    // Height is 17 px of padding plus 17 px per line, so two lines give 51 px.
    int boxHeight = 17 + lines.size() * 17;
    int centerX = tooltipBounds[0] + tooltipBounds[2] / 2 - boxWidth / 2;
    // The box is centred under the target, then clamped 4 px inside clipX and clipRight.
    int boxX = Math.max(clipX + 4, Math.min(clipRight - 4 - boxWidth, centerX));
    int boxY = tooltipBounds[1] + tooltipBounds[3] + 8;
    if (boxY + boxHeight > clipBottom - 4)
      boxY = tooltipBounds[1] - 8 - boxHeight;
    // Clamping to the top edge comes after the flip, so a box too tall for either side stays at
    // clipY + 4.
    boxY = Math.max(clipY + 4, boxY);
    // Example: 55 ms after the delay, fade is 0.5, alpha is 0.5 and the box sits round(1.5) = 2 px
    // lower.
    double fade = Math.min(1, elapsed / 110.0);
    if (fade < 1) {
      animating = true;
      boxY += (int) Math.round((1 - fade) * 3);
    }
    Composite previousComposite = g.getComposite();
    if (fade < 1)
      g.setComposite(AlphaComposite.SrcOver.derive((float) fade));
    g.setColor(tooltipShadow);
    g.fillRoundRect(boxX - 1, boxY + 2, textWidth + 14, boxHeight + 1, 14, 14);
    g.setColor(tooltipFill);
    g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 12, 12);
    g.setColor(tooltipBorder);
    g.drawRoundRect(boxX, boxY, textWidth + 11, boxHeight - 1, 12, 12);
    g.setColor(tooltipText);
    for (int i = 0; i < lines.size(); i++)
      drawText(g, titleFont, lines.get(i), boxX + 12, boxY + 21 + i * 17);
    if (badgeWidth > 0) {
      int badgeX = boxX + boxWidth - 12 - badgeWidth;
      g.setColor(tooltipAccent);
      g.fillRoundRect(badgeX, boxY + 8, badgeWidth, 18, 7, 7);
      g.setColor(tooltipFooterText);
      drawCenteredText(g, badgeFont, tooltipBadge, badgeX, badgeWidth,
                       centerTextY(g, badgeFont, boxY + 8, 18));
    }
    g.setComposite(previousComposite);
    // Records what was shown this frame; callers can read these after the call.
    shownTooltipText = tooltipId;
    shownTooltipTitle = tooltipTitle;
    return true;
  }

}
