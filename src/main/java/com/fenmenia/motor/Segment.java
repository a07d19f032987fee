package com.fenmenia.motor;

/** Segmento o arco entre dos puntos. */
final class Segment {

    /** Extremos. {@code setCurve} los puede intercambiar si el ángulo es negativo. */
    Point2 start;
    Point2 end;

    double bias = 0;
    double bCoef = 1;

    /** Cotangente de la mitad del ángulo; {@code Double.POSITIVE_INFINITY} si es un
     * segmento recto. */
    double cotHalf = Double.POSITIVE_INFINITY;

    boolean vis = true;
    int color = 0;
    int cMask = 0x3F;

    int cGroup = 32;

    // --- resultados derivados, rellenados por prepare ---

    /** Normal unitaria del segmento recto; solo se usa cuando cotHalf es infinito. */
    double normalX;
    double normalY;

    /** Centro del arco. */
    double centerX;
    double centerY;
    /** Radio del arco. */
    double length;

    /** Perpendicular a (inicio − centro). */
    double startDx;
    double startDy;
    /** Perpendicular a (centro − fin). */
    double endDx;
    double endDy;

    private static final double MIN_ANGLE = 0.17435839227423353;
    private static final double MAX_ANGLE = 5.934119456780721;

    /**
     * Fija el ángulo, en grados. Un ángulo negativo se trata como positivo e
     * intercambia los extremos. Fuera de rango deja {@code cotHalf} como estaba.
     */
    void setCurve(double angle) {
        // Converts degrees to radians.
        double a = angle * 0.017453292519943295;
        // The swap happens before the range check, so it applies even when cotHalf is then left
        // unchanged. Two negative calls swap the ends back.
        if (0.0 > a) {
            a = -a;
            Point2 t = start;
            start = end;
            end = t;
            bias = -bias;
        }
        if (a > MIN_ANGLE && a < MAX_ANGLE) {
            // For example, 90° gives tan(45°) = 1, so cotHalf = 1.
            cotHalf = 1.0 / StrictMath.tan(a / 2.0);
        }
    }

    /**
     * Deriva centro, radio y las dos perpendiculares a partir de start/end/cotHalf. Hay
     * que volverlo a llamar cada vez que cambian los extremos o el ángulo.
     */
    void prepare() {
        if (Double.isInfinite(cotHalf)) {
            // If start equals end, len is 0 and the normal becomes NaN.
            double dx = start.x - end.x;
            double nx = -(start.y - end.y);
            double len = Math.sqrt(nx * nx + dx * dx);
            normalX = nx / len;
            normalY = dx / len;
            return;
        }
        // The chord midpoint is moved along (-(end.y - start.y), end.x - start.x), scaled by half
        // of cotHalf. For start (0,0), end (2,0) and cotHalf 1, this gives centre (1,1) and radius
        // √2.
        centerX = (start.x + 0.5 * (end.x - start.x)) + -0.5 * (end.y - start.y) * cotHalf;
        centerY = (start.y + 0.5 * (end.y - start.y)) + 0.5 * (end.x - start.x) * cotHalf;
        double rx = start.x - centerX;
        double ry = start.y - centerY;
        length = Math.sqrt(rx * rx + ry * ry);
        startDx = -(start.y - centerY);
        startDy = start.x - centerX;
        endDx = -(centerY - end.y);
        endDy = centerX - end.x;
        // cotHalf is negative for angles above 180°, where the centre lies on the other side of
        // the chord. All four components are then negated.
        if (0.0 >= cotHalf) {
            startDx = -startDx;
            startDy = -startDy;
            endDx = -endDx;
            endDy = -endDy;
        }
    }
}
