/*
 * Draws a fixed set of small line icons with Java2D, chosen by integer index, and maps button
 * caption strings to those indexes. Callers turn a caption into an index with indexOfLabel and
 * pass it to drawIcon. On the first draw of an index, buildIcon creates that icon's outline and
 * fill shapes on a 16x16 grid and caches them in two static arrays that every caller shares. Each
 * draw scales the cached shapes to the requested size and paints them in the graphics context's
 * current paint. It then restores the transform, the stroke and the two hints it changed.
 */
package com.fenmenia.motor;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.Map;

final class IconDrawer {
  /**
   * Icon indexes run contiguously from 0 to 29 and index LABELS, ICON_SHAPES and ICON_FILL_SHAPES,
   * so ICON_COUNT must stay one past the last index.
   */
  static final int REFRESH = 0;
  static final int ENTER = 1;
  static final int MORE = 2;
  static final int PERSON = 3;
  static final int GEAR = 4;
  static final int EXIT = 5;
  static final int CHAIN = 6;
  static final int START = 7;
  static final int ROUND_TRIP = 8;
  static final int DICE = 9;
  static final int COURT = 10;
  static final int EJECT = 11;
  static final int STAR = 12;
  static final int HOLLOW_STAR = 13;
  static final int COPY = 14;
  static final int PASTE = 15;
  static final int OPEN_OUTSIDE = 16;
  static final int FOLDER = 17;
  static final int DOWNLOAD = 18;
  static final int TRASH = 19;
  static final int PENCIL = 20;
  static final int SPEEDOMETER = 21;
  static final int MONITOR = 22;
  static final int REMOTE = 23;
  static final int LIST = 24;
  static final int BAG = 25;
  static final int FORBIDDEN = 26;
  static final int POWER_OFF = 27;
  static final int BACK = 28;
  static final int NEWSPAPER = 29;
  static final int ICON_COUNT = 30;

  static final int COPY_ALIAS = COPY;
  static final int PENCIL_ALIAS = PENCIL;

  /**
   * Entry i is the name returned by getLabel for icon index i, so the order must follow the
   * constants above.
   */
  private static final String[] LABELS = {"refrescar", "entrar", "más", "persona", "engranaje",
      "salir", "cadena", "al principio", "ida y vuelta", "dado", "cancha", "echar", "estrella",
      "estrella hueca", "copiar", "pegar", "afuera", "carpeta", "bajar", "tacho", "lápiz",
      "velocímetro", "monitor", "mando", "lista", "bolsa", "prohibido", "apagar", "volver",
      "diario"};

  /**
   * Keys are the exact button captions, in English or Spanish, and several captions share one
   * icon. For example, PERSON is reached from "Change Nick", "Mi cuenta" and "Amigos". The map is
   * filled once in the static block and only read afterwards.
   */
  private static final Map<String, Integer> LABEL_TO_ICON = new HashMap<String, Integer>();

  // Outlines drawn with the stroke, and shapes filled before the outline; built lazily.
  private static final Shape[] ICON_SHAPES = new Shape[ICON_COUNT];
  private static final Shape[] ICON_FILL_SHAPES = new Shape[ICON_COUNT];
  /**
   * The width is in grid units and is scaled with the icon, so at size 24 the scale is 1.5 and
   * lines come out 2.25 pixels wide. Round caps and joins soften corners and arrow tips.
   */
  private static final Stroke ICON_STROKE =
      new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

  static {
    LABEL_TO_ICON.put("Refresh", REFRESH);
    LABEL_TO_ICON.put("Join Room", ENTER);
    LABEL_TO_ICON.put("Create Room", MORE);
    LABEL_TO_ICON.put("Settings", GEAR);
    LABEL_TO_ICON.put("Leave", EXIT);
    LABEL_TO_ICON.put("Link", CHAIN);
    LABEL_TO_ICON.put("Join by link", CHAIN);
    LABEL_TO_ICON.put("Join", ENTER);
    LABEL_TO_ICON.put("Reset", START);
    LABEL_TO_ICON.put("Change Nick", PERSON);
    LABEL_TO_ICON.put("Auto", ROUND_TRIP);
    LABEL_TO_ICON.put("Rand", DICE);
    LABEL_TO_ICON.put("Pick", COURT);
    LABEL_TO_ICON.put("Kick", EJECT);
    LABEL_TO_ICON.put("Give Admin", STAR);
    LABEL_TO_ICON.put("Remove Admin", HOLLOW_STAR);
    LABEL_TO_ICON.put("Copy to clipboard", COPY);
    LABEL_TO_ICON.put("Paste", PASTE);
    LABEL_TO_ICON.put("Open page", OPEN_OUTSIDE);
    LABEL_TO_ICON.put("Load", FOLDER);
    LABEL_TO_ICON.put("Export", DOWNLOAD);
    LABEL_TO_ICON.put("Delete", TRASH);
    LABEL_TO_ICON.put("By hand", PENCIL);
    LABEL_TO_ICON.put("Try the check again", REFRESH);
    LABEL_TO_ICON.put("Rendimiento", SPEEDOMETER);
    LABEL_TO_ICON.put("Pantalla", MONITOR);
    LABEL_TO_ICON.put("Controles", REMOTE);
    LABEL_TO_ICON.put("Salas", LIST);
    LABEL_TO_ICON.put("Tienda", BAG);
    LABEL_TO_ICON.put("Mi cuenta", PERSON);
    LABEL_TO_ICON.put("Amigos", PERSON);
    LABEL_TO_ICON.put("Novedades", NEWSPAPER);
    LABEL_TO_ICON.put("Entrar con mi cuenta", ENTER);
    LABEL_TO_ICON.put("Cerrar sesión", EXIT);
    LABEL_TO_ICON.put("Elegir una imagen", FOLDER);
    LABEL_TO_ICON.put("Abrir la tienda", OPEN_OUTSIDE);
    LABEL_TO_ICON.put("Mirar la tienda", OPEN_OUTSIDE);
    LABEL_TO_ICON.put("Crear una cuenta", OPEN_OUTSIDE);
    LABEL_TO_ICON.put("Iniciar sesión", ENTER);
    LABEL_TO_ICON.put("Cerrar la aplicación", POWER_OFF);
    LABEL_TO_ICON.put("Volver", BACK);
  }

  private IconDrawer() {}

  /**
   * Returns -1 for a null caption or one with no mapping, so callers must check before drawing;
   * matching is exact and case-sensitive.
   */
  static int indexOfLabel(String label) {
    Integer icon = (label == null) ? null : LABEL_TO_ICON.get(label);
    return (icon == null) ? -1 : icon.intValue();
  }

  /**
   * Returns "?" for any index outside LABELS, including -1 from indexOfLabel.
   */
  static String getLabel(int icon) {
    return (icon < 0 || icon >= LABELS.length) ? "?" : LABELS[icon];
  }

  // Icons are defined on a 16x16 grid and scaled to the requested size.
  static void drawIcon(Graphics2D g, int icon, double x, double y, double size) {
    // Out-of-range indexes, such as -1 from an unknown caption, draw nothing.
    if (icon < 0 || icon >= ICON_COUNT) {
      return;
    }
    // The lock makes at most one thread build an icon at a time. Every case in buildIcon sets at
    // least one of the two shapes, so each valid icon is built only on its first draw.
    synchronized (ICON_SHAPES) {
      if (ICON_SHAPES[icon] == null && ICON_FILL_SHAPES[icon] == null) {
        buildIcon(icon);
      }
    }

    AffineTransform transform = g.getTransform();
    Stroke stroke = g.getStroke();
    // The hints are read before being changed so they can be put back at the end; the caller's
    // paint is never touched and decides the icon colour.
    Object antialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Object strokeControl = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    g.translate(x, y);
    // The 16-unit grid maps onto size pixels. For example, size 20 gives scale 1.25, so grid point
    // (8, 8) lands at (x + 10, y + 10).
    double scale = size / 16.0;
    g.scale(scale, scale);
    g.setStroke(ICON_STROKE);

    // The fill goes first so the stroked outline sits on top of it; either shape may be absent.
    Shape fill = ICON_FILL_SHAPES[icon];
    if (fill != null) {
      g.fill(fill);
    }
    Shape shape = ICON_SHAPES[icon];
    if (shape != null) {
      g.draw(shape);
    }

    // When a hint was unset before the call, its default value is written back instead of the null
    // that was read.
    g.setTransform(transform);
    g.setStroke(stroke);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        antialias != null ? antialias : RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
        strokeControl != null ? strokeControl : RenderingHints.VALUE_STROKE_DEFAULT);
  }

  /**
   * Coordinates are x,y pairs: the first pair starts the path and each later pair adds a straight
   * segment. A trailing odd value is ignored, and at least two values are required.
   */
  private static Path2D.Double polyline(double... coordinates) {
    Path2D.Double path = new Path2D.Double();
    path.moveTo(coordinates[0], coordinates[1]);
    for (int i = 2; i + 1 < coordinates.length; i += 2) {
      path.lineTo(coordinates[i], coordinates[i + 1]);
    }
    return path;
  }

  private static Path2D.Double polygon(double... coordinates) {
    Path2D.Double path = polyline(coordinates);
    path.closePath();
    return path;
  }

  /**
   * Appending with connect set to false keeps each shape as its own subpath. No straight line
   * joins one shape's end to the next one's start, and overlapping parts are not merged.
   */
  private static Path2D.Double combine(Shape... shapes) {
    Path2D.Double path = new Path2D.Double();
    for (Shape shape : shapes) {
      path.append(shape, false);
    }
    return path;
  }

  private static Shape circle(double x, double y, double radius) {
    return new Ellipse2D.Double(x - radius, y - radius, radius * 2.0, radius * 2.0);
  }

  /**
   * Angles are in degrees, with 0 at three o'clock and positive values turning anticlockwise on
   * screen; a negative extent sweeps clockwise.
   */
  private static Shape arc(double x, double y, double radius, double start, double extent) {
    return new Arc2D.Double(
        x - radius, y - radius, radius * 2.0, radius * 2.0, start, extent, Arc2D.OPEN);
  }

  private static Shape roundRect(double x, double y, double width, double height, double radius) {
    return new RoundRectangle2D.Double(x, y, width, height, radius * 2.0, radius * 2.0);
  }

  /**
   * The body is an open curve from the left shoulder at y 13.4, over a peak at the centre, down to
   * the right shoulder. Its top sits 1.6 units below the head. For PERSON, 5.3 + 2.7 + 1.6 gives a
   * peak at 9.6.
   */
  private static Shape person(double centerX, double headY, double headRadius, double shoulder) {
    Path2D.Double body = new Path2D.Double();
    double top = headY + headRadius + 1.6;
    body.moveTo(centerX - shoulder, 13.4);
    body.curveTo(centerX - shoulder, top + 1.0, centerX - shoulder * 0.55, top,
        centerX, top);
    body.curveTo(centerX + shoulder * 0.55, top, centerX + shoulder, top + 1.0,
        centerX + shoulder, 13.4);
    return combine(circle(centerX, headY, headRadius), body);
  }

  private static Shape star(double centerX, double centerY, double outerRadius,
      double innerRadius) {
    Path2D.Double path = new Path2D.Double();
    for (int i = 0; i < 10; i++) {
      double radius = (i % 2 == 0) ? outerRadius : innerRadius;
      // Vertices alternate between the outer and inner radius every 36 degrees, starting straight
      // up. For STAR the first point is (8.0, 2.1), and the five even-numbered vertices form the
      // points.
      double angle = -Math.PI / 2.0 + (Math.PI * i / 5.0);
      double x = centerX + radius * Math.cos(angle);
      double y = centerY + radius * Math.sin(angle);
      if (i == 0) {
        path.moveTo(x, y);
      } else {
        path.lineTo(x, y);
      }
    }
    path.closePath();
    return path;
  }

  /**
   * Builds the stroked outline and the filled shape for one icon in grid units and stores both,
   * leaving null for a part the icon does not use.
   */
  private static void buildIcon(int icon) {
    Shape shape = null;
    Shape fill = null;

    switch (icon) {
      case REFRESH:
        // The arc starts at -20 degrees and sweeps 292 degrees clockwise to end at 48 degrees.
        // That end point, 8 + 5.4 cos 48 ≈ 11.6 by 8 − 5.4 sin 48 ≈ 3.99, is where the arrowhead's
        // first segment begins.
        shape = combine(
            arc(8.0, 8.0, 5.4, -20.0, -292.0),
            polyline(11.6, 3.98, 14.4, 6.6),
            polyline(14.4, 2.8, 14.4, 6.6, 10.6, 6.6));
        break;
      case ENTER:
        shape = combine(
            polyline(9.8, 2.6, 13.4, 2.6, 13.4, 13.4, 9.8, 13.4),
            polyline(2.4, 8.0, 9.8, 8.0),
            polyline(6.9, 5.1, 9.8, 8.0, 6.9, 10.9));
        break;
      case MORE:
        shape = combine(
            polyline(8.0, 3.0, 8.0, 13.0),
            polyline(3.0, 8.0, 13.0, 8.0));
        break;
      case PERSON:
        shape = person(8.0, 5.3, 2.7, 5.2);
        break;
      case GEAR:
        // The gear is fill-only: a body disc joined with eight rounded teeth. Each tooth spans y
        // 1.1 to 4.5, so it overlaps the disc edge at y 3.1, and each copy is turned a further 45
        // degrees about the centre.
        Area gear = new Area(circle(8.0, 8.0, 4.9));
        for (int i = 0; i < 8; i++) {
          Shape tooth = roundRect(6.75, 1.1, 2.5, 3.4, 0.6);
          tooth = AffineTransform.getRotateInstance(Math.PI * i / 4.0, 8.0, 8.0)
              .createTransformedShape(tooth);
          gear.add(new Area(tooth));
        }
        // Subtracting the inner disc cuts a hole in the middle; it works because Area makes a real
        // region rather than separate subpaths.
        gear.subtract(new Area(circle(8.0, 8.0, 2.15)));
        fill = gear;
        break;
      case EXIT:
        shape = combine(
            polyline(6.2, 2.6, 2.6, 2.6, 2.6, 13.4, 6.2, 13.4),
            polyline(6.4, 8.0, 13.8, 8.0),
            polyline(10.9, 5.1, 13.8, 8.0, 10.9, 10.9));
        break;
      case CHAIN:
        shape = combine(roundRect(1.6, 5.9, 7.4, 4.2, 2.1), roundRect(7.0, 5.9, 7.4, 4.2, 2.1));
        // A negative rotation about the centre turns the two overlapping links anticlockwise on
        // screen, so the chain rises towards the upper right.
        shape = AffineTransform.getRotateInstance(-Math.PI / 4.0, 8.0, 8.0)
            .createTransformedShape(shape);
        break;
      case START:
        shape = polyline(4.0, 3.6, 4.0, 12.4);
        fill = polygon(12.6, 3.4, 12.6, 12.6, 5.8, 8.0);
        break;
      case ROUND_TRIP:
        shape = combine(
            polyline(2.8, 5.2, 13.2, 5.2),
            polyline(10.7, 2.7, 13.2, 5.2, 10.7, 7.7),
            polyline(13.2, 10.8, 2.8, 10.8),
            polyline(5.3, 8.3, 2.8, 10.8, 5.3, 13.3));
        break;
      case DICE:
        shape = roundRect(2.6, 2.6, 10.8, 10.8, 2.4);
        // The three pips lie on the diagonal from top left to bottom right.
        fill = combine(circle(5.6, 5.6, 1.05), circle(8.0, 8.0, 1.05), circle(10.4, 10.4, 1.05));
        break;
      case COURT:
        shape = combine(
            roundRect(1.6, 3.6, 12.8, 8.8, 1.0),
            polyline(8.0, 3.6, 8.0, 12.4),
            circle(8.0, 8.0, 1.9));
        break;
      case EJECT:
        shape = combine(
            person(6.0, 5.4, 2.4, 4.3),
            polyline(11.4, 5.4, 14.6, 8.6),
            polyline(14.6, 5.4, 11.4, 8.6));
        break;
      case STAR:
        // The same star is both filled and stroked, so the stroke widens it by half the line
        // width. The hollow variant is only stroked and uses a slightly smaller outer radius.
        fill = star(8.0, 8.5, 6.4, 2.7);
        shape = fill;
        break;
      case HOLLOW_STAR:
        shape = star(8.0, 8.5, 6.2, 2.7);
        break;
      case COPY:
        shape = combine(
            roundRect(5.8, 5.8, 7.6, 7.6, 1.4),
            polyline(10.2, 5.6, 10.2, 3.6, 9.2, 2.6, 3.6, 2.6, 2.6, 3.6, 2.6, 9.2,
                3.6, 10.2, 5.6, 10.2));
        break;
      case PASTE:
        shape = combine(
            roundRect(3.0, 3.4, 10.0, 10.4, 1.4),
            polyline(5.8, 8.0, 10.2, 8.0),
            polyline(5.8, 10.6, 8.8, 10.6));
        fill = roundRect(5.6, 1.9, 4.8, 3.0, 1.0);
        break;
      case OPEN_OUTSIDE:
        shape = combine(
            polyline(7.0, 3.6, 3.6, 3.6, 3.6, 12.4, 12.4, 12.4, 12.4, 9.0),
            polyline(8.0, 8.0, 13.2, 2.8),
            polyline(9.6, 2.8, 13.2, 2.8, 13.2, 6.4));
        break;
      case FOLDER:
        shape = polygon(2.2, 4.0, 6.2, 4.0, 7.7, 5.8, 13.8, 5.8, 13.8, 12.6, 2.2, 12.6);
        break;
      case DOWNLOAD:
        shape = combine(
            polyline(8.0, 2.6, 8.0, 9.8),
            polyline(5.0, 6.9, 8.0, 9.8, 11.0, 6.9),
            polyline(2.8, 10.6, 2.8, 13.2, 13.2, 13.2, 13.2, 10.6));
        break;
      case TRASH:
        shape = combine(
            polyline(2.8, 4.6, 13.2, 4.6),
            polyline(6.2, 4.6, 6.2, 2.8, 9.8, 2.8, 9.8, 4.6),
            polyline(4.0, 4.6, 4.7, 13.3, 11.3, 13.3, 12.0, 4.6),
            polyline(6.8, 7.2, 7.0, 10.8),
            polyline(9.2, 7.2, 9.0, 10.8));
        break;
      case PENCIL:
        shape = combine(
            polygon(10.9, 2.6, 13.4, 5.1, 5.6, 12.9, 2.6, 13.4, 3.1, 10.4),
            polyline(9.3, 4.2, 11.8, 6.7));
        break;
      case SPEEDOMETER:
        shape = combine(
            arc(8.0, 9.6, 6.0, 0.0, 180.0),
            polyline(8.0, 9.6, 11.0, 5.6),
            polyline(2.0, 9.6, 2.0, 9.7),
            polyline(14.0, 9.6, 14.0, 9.7));
        fill = circle(8.0, 9.6, 1.1);
        break;
      case MONITOR:
        shape = combine(
            roundRect(1.8, 2.8, 12.4, 8.4, 1.2),
            polyline(8.0, 11.2, 8.0, 13.4),
            polyline(5.2, 13.4, 10.8, 13.4));
        break;
      case REMOTE:
        shape = combine(
            roundRect(1.6, 4.4, 12.8, 7.6, 3.6),
            polyline(5.2, 6.7, 5.2, 9.7),
            polyline(3.7, 8.2, 6.7, 8.2));
        fill = combine(circle(10.0, 9.3, 0.95), circle(12.0, 7.2, 0.95));
        break;
      case LIST:
        shape = combine(
            polyline(5.8, 4.0, 13.4, 4.0),
            polyline(5.8, 8.0, 13.4, 8.0),
            polyline(5.8, 12.0, 13.4, 12.0));
        fill = combine(circle(3.0, 4.0, 1.0), circle(3.0, 8.0, 1.0), circle(3.0, 12.0, 1.0));
        break;
      case BAG:
        Path2D.Double handle = new Path2D.Double();
        handle.moveTo(5.6, 7.6);
        handle.curveTo(5.6, 10.4, 10.4, 10.4, 10.4, 7.6);
        // The open body polygon, the curved handle and the upper half-circle arc are kept as
        // separate subpaths and only stroked.
        shape = combine(polygon(3.4, 5.2, 12.6, 5.2, 13.6, 13.4, 2.4, 13.4),
            handle, arc(8.0, 5.2, 2.5, 0.0, 180.0));
        break;
      case FORBIDDEN:
        shape = combine(
            circle(8.0, 8.0, 5.6),
            polyline(4.1, 4.1, 11.9, 11.9));
        break;
      case POWER_OFF:
        // The arc runs clockwise from 58 to 122 degrees the long way round, leaving a gap centred
        // at the top where the vertical stroke at x 8 passes.
        shape = combine(
            arc(8.0, 8.6, 5.3, 58.0, -296.0),
            polyline(8.0, 2.2, 8.0, 7.6));
        break;
      case BACK:
        shape = combine(
            polyline(13.2, 8.0, 3.0, 8.0),
            polyline(6.8, 4.2, 3.0, 8.0, 6.8, 11.8));
        break;
      case NEWSPAPER:
        shape = combine(
            roundRect(1.8, 2.6, 12.4, 10.8, 1.4),
            polyline(8.6, 5.6, 12.0, 5.6),
            polyline(8.6, 8.0, 12.0, 8.0),
            polyline(4.0, 10.6, 12.0, 10.6));
        fill = roundRect(4.0, 4.8, 3.2, 3.6, 0.5);
        break;
      default:
        break;
    }

    // Both entries are written together. drawIcon treats an index as built when either one is
    // non-null.
    ICON_SHAPES[icon] = shape;
    ICON_FILL_SHAPES[icon] = fill;
  }
}
