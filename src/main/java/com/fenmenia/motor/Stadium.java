/*
 * Holds a stadium's geometry and settings and moves them between three forms: built-in layouts
 * assembled in code, the binary protocol form, and the community JSON format. forIndex and
 * fromName build built-in stadiums through setupStandard or setupHockey, which share helpers for
 * goal frames, the midline and rounded corners. read and fromJson fill a fresh instance field by
 * field and refuse a stadium that ends up with no disc. Every builder calls prepare on each
 * segment only after all segments exist. toBytes serializes on demand and keeps the result in
 * cachedBytes, which read also fills with the exact received bytes, and checksum hashes whatever
 * toBytes returns.
 */
package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * La cancha: medidas, fondo, vértices, segmentos, planos, arcos, discos,
 * uniones y puntos de salida, con su lectura y escritura en el protocolo.
 */
final class Stadium {

    // Las 10 canchas de fábrica de HaxBall. El índice es el byte que se manda
    // cuando la sala usa una de ellas.
    static final String[] NAMES = {
            "Classic", "Easy", "Small", "Big", "Rounded",
            "Hockey", "Big Hockey", "Big Easy", "Big Rounded", "Huge",
    };

    /**
     * Empty by default; read falls back to it when the stream yields a null string, and fromJson
     * when the key is absent.
     */
    String name = "";

    /**
     * Outer extent; in the built-in layouts the four edge planes with bCoef 0 are placed from
     * these half-extents.
     */
    double width;
    double height;
    /**
     * Kept as a double but integer-valued in practice: fromJson truncates it, read takes it from
     * an unsigned short, and toBytes writes it back as a short.
     */
    double maxViewWidth = 0.0;
    boolean followPlayer = false;
    /**
     * Default used when JSON gives no spawnDistance; the built-in layouts compute their own value
     * and cap it at 400.
     */
    double spawnDistance = 200.0;

    // bg.type: 0 sin fondo, 1 cancha de pasto, 2 cancha de hockey.
    int bgType = 0;
    /**
     * Background half-extents; the built-in layouts set them to minAxX and minAxY, which also
     * place the goal lines, background planes and corners.
     */
    double bgWidth, bgHeight;
    /**
     * goalLine is set only by setupHockey (to goalWidth), read and fromJson; grass presets leave
     * it at 0.
     */
    double kickOffRadius, cornerRadius, goalLine;
    int bgColor = 0x718C5A;
    boolean kickOffReset = false;
    /**
     * Stays true unless the protocol byte is 0 or JSON gives an explicit boolean false.
     */
    boolean canBeStored = true;

    /**
     * Segments point at these same Point2 objects, and toBytes encodes each endpoint by its
     * indexOf position in this list, so every endpoint must also be a member here.
     */
    final List<Point2> vertexes = new ArrayList<Point2>();
    final List<Segment> segments = new ArrayList<Segment>();
    final List<Plane> planes = new ArrayList<Plane>();
    final List<Goal> goals = new ArrayList<Goal>();
    /**
     * The built-in layouts, and fromJson unless ballPhysics is "disc0", put the newDisc ball first
     * so it sits at index 0; read and fromJson reject a stadium whose list ends up empty.
     */
    final List<Body> discs = new ArrayList<Body>();
    /**
     * Joints refer to discs by their index in discs (d0, d1), checked against the list size when
     * loaded.
     */
    final List<Joint> joints = new ArrayList<Joint>();

    // Cada punto es {x, y}.
    final List<double[]> redSpawnPoints = new ArrayList<double[]>();
    final List<double[]> blueSpawnPoints = new ArrayList<double[]>();

    /**
     * Starts from PlayerPhysics defaults; read overwrites every field, fromJson only the keys that
     * are present.
     */
    PlayerPhysics playerPhysics = new PlayerPhysics();

    /** Los bytes ya serializados de la cancha, guardados para no volver a armarlos. */
    byte[] cachedBytes;
    /** {@code >= 0} cuando la sala usa una cancha de fábrica: en el protocolo ese
     *  es el único byte que viaja. {@code -1} para las canchas que nos mandó la
     *  sala por completo. */
    int presetIndex = -1;

    // ---- las canchas de fábrica -----------------------------------------

    /**
     * Arma una de las canchas de fábrica de HaxBall a partir de su índice.
     */
    static Stadium forIndex(int index) {
        // Each case passes outer half-extents, background half-extents and goal post
        // half-distance, then kick-off radius and corner radius for grass, or goal inset and
        // corner radius for hockey. Only Rounded, Hockey, Big Hockey and Big Rounded have a
        // nonzero corner radius.
        Stadium s = new Stadium();
        switch (index) {
            case 0: s.setupStandard("Classic",      420, 200,  370, 170,  64,  75,   0); break;
            case 1: s.setupStandard("Easy",         420, 200,  370, 170,  90,  75,   0); break;
            case 2: s.setupStandard("Small",        420, 200,  320, 130,  55,  70,   0); break;
            case 3: s.setupStandard("Big",          600, 270,  550, 240,  80,  80,   0); break;
            case 4: s.setupStandard("Rounded",      420, 200,  370, 170,  64,  75,  75); break;
            case 5: s.setupHockey ("Hockey",        420, 204,  398, 182,  68, 120, 100); break;
            case 6: s.setupHockey ("Big Hockey",    600, 270,  550, 240,  90, 160, 150); break;
            case 7: s.setupStandard("Big Easy",     600, 270,  550, 240,  95,  80,   0); break;
            case 8: s.setupStandard("Big Rounded",  600, 270,  550, 240,  80,  75, 100); break;
            case 9: s.setupStandard("Huge",         750, 350,  700, 320, 100,  80,   0); break;
            // Any other index ends here, including a protocol byte from 10 to 254 that read hands
            // over.
            default: throw new UnknownStadiumException(index);
        }
        // Marking it as a preset makes toBytes send just this one byte instead of the full
        // geometry.
        s.presetIndex = index;
        // Run only after the setup has added every segment, including corner and midline arcs
        // whose curve was already set.
        for (Segment g : s.segments) g.prepare();
        return s;
    }

    /** Busca una cancha de fábrica por su nombre, con o sin espacios y con un
     *  prefijo "fabrica:" opcional. Devuelve null si no hay ninguna con ese nombre. */
    static Stadium fromName(String raw) {
        if (raw == null) return null;
        // After trimming, a case-insensitive "fabrica:" prefix is dropped; a string shorter than
        // eight characters simply fails regionMatches and is kept as is.
        String n = raw.trim();
        if (n.regionMatches(true, 0, "fabrica:", 0, 8)) n = n.substring(8).trim();
        for (int i = 0; i < NAMES.length; i++) {
            // Accepts the stored name or the name with spaces removed, both ignoring case, so "big
            // hockey" and "BIGHOCKEY" both give index 6.
            if (NAMES[i].equalsIgnoreCase(n) || NAMES[i].replace(" ", "").equalsIgnoreCase(n)) {
                return forIndex(i);
            }
        }
        return null;
    }

    /**
     * Adds the plane to planes at once and returns it so the caller can set bCoef or cMask in the
     * same statement.
     */
    private Plane addPlane(double na, double nb, double dist) {
        Plane p = new Plane();
        p.normalX = na;
        p.normalY = nb;
        p.dist = dist;
        planes.add(p);
        return p;
    }

    private static Point2 newVertex(double x, double y) {
        Point2 p = new Point2();
        p.x = x;
        p.y = y;
        return p;
    }

    private static Segment newSegment(Point2 a, Point2 b) {
        Segment s = new Segment();
        s.start = a;
        s.end = b;
        return s;
    }

    // Canchas de pasto: planos en los bordes, el fondo cerrado por planos
    // arriba y abajo y por segmentos a los costados de los arcos.
    private void setupStandard(String name, double maxAxX, double maxAxY,
                               double minAxX, double minAxY, double goalPost,
                               double kickOffRadius, double cornerRadius) {
        // The default ball is added before the goal posts, so it keeps index 0 in discs.
        this.name = name;
        discs.add(newDisc());
        width = maxAxX;
        height = maxAxY;
        bgType = 1;
        bgColor = 0x718C5A;
        bgWidth = minAxX;
        bgHeight = minAxY;
        this.kickOffRadius = kickOffRadius;
        this.cornerRadius = cornerRadius;
        // Three quarters of the background half-width, capped at 400: Classic gives 370 × 0.75 =
        // 277.5, while Huge gives 525, which is cut to 400.
        spawnDistance = minAxX * .75;
        if (400 < spawnDistance) spawnDistance = 400;

        // Los bordes de la cancha.
        addPlane(0, 1, -maxAxY).bCoef = 0;
        // Each edge plane gets an axis-aligned unit normal and distance −maxAxX or −maxAxY, one
        // per side, all with bCoef 0.
        addPlane(0, -1, -maxAxY).bCoef = 0;
        addPlane(1, 0, -maxAxX).bCoef = 0;
        addPlane(-1, 0, -maxAxX).bCoef = 0;

        // The right goal, owned by AZUL, sits at +minAxX with side 1; the left, owned by ROJO,
        // mirrors it with side −1. Grass layouts pass collision bits 1 for the frames.
        addGoalFrame( minAxX, 1, goalPost, 0xCCCCFF, Team.AZUL, 1);   // derecha
        addGoalFrame(-minAxX, -1, goalPost, 0xFFCCCC, Team.ROJO, 1);  // izquierda
        addMidline(kickOffRadius, maxAxY);

        // Los límites del fondo para la pelota.
        double bgTop = -minAxY, bgBottom = minAxY;
        // These two planes use cMask 1 and −minAxY; the left and right sides are closed instead by
        // the segments below, which stop at ±goalPost and leave a gap the height of the goal.
        addPlane(0, 1, bgTop).cMask = 1;
        addPlane(0, -1, bgTop).cMask = 1;

        Point2 L1 = newVertex(-minAxX, bgTop);
        Point2 R1 = newVertex(minAxX, bgTop);
        Point2 R2 = newVertex(minAxX, -goalPost);
        Point2 R3 = newVertex(minAxX, goalPost);
        Point2 R4 = newVertex(minAxX, bgBottom);
        Point2 L2 = newVertex(-minAxX, bgBottom);
        Point2 L3 = newVertex(-minAxX, goalPost);
        Point2 L4 = newVertex(-minAxX, -goalPost);
        // The eight background vertices get cMask 0, while the segments built on them get cMask 1.
        for (Point2 v : new Point2[]{L1, R1, R2, R3, R4, L2, L3, L4}) {
            v.cMask = 0;
            vertexes.add(v);
        }

        // Right side runs from the top corner down to the upper post and from the lower post to
        // the bottom corner; the left mirrors it. Classic: (370,−170)→(370,−64) and
        // (370,64)→(370,170).
        Segment rightTop = newSegment(R1, R2);
        Segment rightBottom = newSegment(R3, R4);
        Segment leftBottom = newSegment(L2, L3);
        Segment leftTop = newSegment(L4, L1);
        for (Segment s : new Segment[]{rightTop, rightBottom, leftBottom, leftTop}) {
            s.cMask = 1;
            s.vis = false;
            segments.add(s);
        }
        // addRoundCorners returns early for radius 0, as on every grass preset except Rounded and
        // Big Rounded.
        addRoundCorners(minAxX, minAxY, cornerRadius);
    }

    // Canchas de hockey: los arcos quedan goalLine hacia adentro del fondo y
    // el fondo se cierra con planos por los cuatro lados.
    private void setupHockey(String name, double maxAxX, double maxAxY,
                             double minAxX, double minAxY, double goalPost,
                             double goalWidth, double cornerRadius) {
        this.name = name;
        discs.add(newDisc());
        width = maxAxX;
        height = maxAxY;
        bgType = 2;
        bgWidth = minAxX;
        bgHeight = minAxY;
        // Hockey takes no kick-off argument; the radius is fixed at 75 and the same value goes to
        // addMidline.
        kickOffRadius = 75;
        this.cornerRadius = cornerRadius;
        goalLine = goalWidth;
        // The goal inset shrinks the spawn area: Hockey gives (398 − 120) × 0.75 = 208.5, Big
        // Hockey (550 − 160) × 0.75 = 292.5, both under the 400 cap.
        spawnDistance = (minAxX - goalWidth) * .75;
        if (400 < spawnDistance) spawnDistance = 400;

        // Los bordes de la cancha.
        addPlane(0, 1, -maxAxY).bCoef = 0;
        addPlane(0, -1, -maxAxY).bCoef = 0;
        addPlane(1, 0, -maxAxX).bCoef = 0;
        addPlane(-1, 0, -maxAxX).bCoef = 0;

        // Goals move goalWidth inward from the background edge (Hockey: 398 − 120 = 278), and
        // their frames use bits 1 through 32, that is 63, instead of the grass value 1.
        addGoalFrame( minAxX - goalWidth, 1, goalPost, 0xCCCCFF, Team.AZUL, 1 | 2 | 4 | 8 | 16 | 32);
        addGoalFrame(-minAxX + goalWidth, -1, goalPost, 0xFFCCCC, Team.ROJO, 1 | 2 | 4 | 8 | 16 | 32);
        addMidline(75, maxAxY);

        double bgTop = -minAxY, bgBottom = minAxY;
        addPlane(0, 1, bgTop).cMask = 1;
        addPlane(0, -1, bgTop).cMask = 1;
        // Unlike grass layouts, the sides are closed by planes too, so no side vertices or side
        // segments are added.
        addPlane(1, 0, -minAxX).cMask = 1;
        addPlane(-1, 0, -minAxX).cMask = 1;
        addRoundCorners(minAxX, minAxY, cornerRadius);
    }

    // El arco: la red (tres segmentos), los dos postes (discos) y la línea de gol.
    private void addGoalFrame(double x, int side, double goalPost,
                              int discColor, Team ownerTeam, int disBits) {
        // The net starts 8 units beyond the goal line (fx) and its back corners sit 22 further out
        // and 22 toward the middle vertically. Classic's right goal: fx = 378, p1 (378,−64), p2
        // (400,−42), p3 (400,42), p4 (378,64).
        double bx = side * 22, by = 22;
        double fx = x + side * 8;
        Point2 p1 = newVertex(fx, -goalPost);
        Point2 p4 = newVertex(fx, goalPost);
        Point2 p2 = newVertex(p1.x + bx, p1.y + by);
        Point2 p3 = newVertex(p4.x + bx, p4.y - by);

        Segment out1 = newSegment(p1, p2);
        // The two side pieces get curve 90 times side, so the left goal uses −90; the back piece
        // p3→p2 keeps no curve.
        out1.setCurve(side * 90);
        Segment out2 = newSegment(p3, p2);
        Segment out3 = newSegment(p3, p4);
        out3.setCurve(side * 90);
        for (Point2 v : new Point2[]{p1, p4, p2, p3}) {
            // Vertices and segments of the net take the caller's bits as cMask, group 32 and bCoef
            // 0.1.
            v.cMask = disBits;
            v.cGroup = 32;
            v.bCoef = .1;
            vertexes.add(v);
        }
        for (Segment s : new Segment[]{out1, out2, out3}) {
            s.cMask = disBits;
            s.cGroup = 32;
            s.bCoef = .1;
            segments.add(s);
        }

        // Los postes: discos fijos en los dos extremos de la línea de gol.
        for (int i = 0; i < 2; i++) {
            // Posts have mass 0 and radius 8, sit exactly at the two ends of the goal line, and
            // take the colour passed for that side.
            Body boya = new Body();
            boya.x = x;
            boya.y = i == 0 ? -goalPost : goalPost;
            boya.mass = 0;
            boya.radius = 8;
            boya.color = discColor;
            discs.add(boya);
        }

        Goal goal = new Goal();
        // Left and right bounds are both x, so the goal is a vertical line from −goalPost to
        // goalPost rather than a box.
        goal.boundsLeft = x;
        goal.boundsTop = -goalPost;
        goal.boundsRight = x;
        goal.boundsBottom = goalPost;
        goal.team = ownerTeam;
        goals.add(goal);
    }

    // La línea del medio y las dos mitades del círculo del saque inicial.
    private void addMidline(double kickOffRadius, double fieldHeight) {
        // The centre line is split at ±kickOffRadius: two straight pieces from the field edge to
        // the circle, and two 180 arcs between the same two vertices, one per direction.
        Point2 tl = newVertex(0, -fieldHeight);
        Point2 bl = newVertex(0, -kickOffRadius);
        Point2 br = newVertex(0, kickOffRadius);
        Point2 tr = newVertex(0, fieldHeight);
        for (Point2 v : new Point2[]{tl, bl, br, tr}) {
            v.bCoef = .1;
            // Vertices and the straight pieces are in groups 8 and 16 and use mask 2|4 = 6.
            v.cGroup = 16 | 8;
            v.cMask = 2 | 4;
        }
        Segment sfl = newSegment(tl, bl);
        Segment sfr = newSegment(br, tr);
        Segment lsf = newSegment(bl, br);
        Segment lsr = newSegment(br, bl);
        sfl.cGroup = 16 | 8;
        sfr.cGroup = 16 | 8;
        // Each half-circle is in one group only, 8 for bl→br and 16 for br→bl, sharing the same
        // two endpoints in opposite order.
        lsf.cGroup = 8;
        lsf.setCurve(180);
        lsr.cGroup = 16;
        lsr.setCurve(180);
        for (Segment s : new Segment[]{sfl, sfr, lsf, lsr}) {
            s.cMask = 2 | 4;
            s.vis = false;
            s.bCoef = .1;
        }
        // Added after all flags are set; bl and br each end up shared by three segments.
        vertexes.add(tl);
        vertexes.add(bl);
        vertexes.add(br);
        vertexes.add(tr);
        segments.add(sfl);
        segments.add(sfr);
        segments.add(lsf);
        segments.add(lsr);
    }

    // Las esquinas redondeadas del fondo: un segmento curvo por esquina.
    private void addRoundCorners(double width, double height, double cornerRadius) {
        // Zero or negative radius adds nothing.
        if (0 >= cornerRadius) return;
        // Each corner gets two vertices, one on each edge, cornerRadius away from the corner.
        // Rounded (370, 170, 75) gives (−295,−170) and (−370,−95) for the top-left corner.
        Point2 nw1 = newVertex(-width + cornerRadius, -height);
        Point2 nw2 = newVertex(-width, -height + cornerRadius);
        Point2 sw1 = newVertex(-width + cornerRadius, height);
        Point2 sw2 = newVertex(-width, height - cornerRadius);
        Point2 se1 = newVertex(width - cornerRadius, height);
        Point2 se2 = newVertex(width, height - cornerRadius);
        Point2 ne1 = newVertex(width - cornerRadius, -height);
        Point2 ne2 = newVertex(width, -height + cornerRadius);

        Segment ns = newSegment(nw1, nw2);
        Segment ss = newSegment(sw1, sw2);
        Segment ws = newSegment(se1, se2);
        Segment es = newSegment(ne1, ne2);
        // Curve signs run −90, 90, −90, 90 for the top-left, bottom-left, bottom-right and
        // top-right segments, in the endpoint order built above.
        ns.setCurve(-90);
        ss.setCurve(90);
        ws.setCurve(-90);
        es.setCurve(90);
        for (Point2 v : new Point2[]{nw1, nw2, sw1, sw2, se1, se2, ne1, ne2}) {
            v.cMask = 0;
            vertexes.add(v);
        }
        for (Segment s : new Segment[]{ns, ss, ws, es}) {
            // Like the side segments, corners use cMask 1 and are invisible, with bCoef 1.
            s.cMask = 1;
            s.vis = false;
            s.bCoef = 1;
            segments.add(s);
        }
    }

    // ---- lectura desde el protocolo ---------------------------------------

    /**
     * Lee la cancha del protocolo. Si es una cancha de fábrica, viaja sólo su índice.
     */
    static Stadium read(ByteReader in) {
        // Remembered so the exact bytes of a full stadium, lead byte included, can be kept in
        // cachedBytes at the end.
        int startPos = in.position();
        int presetId = in.readUnsignedByte();
        // Any byte other than 0xff names a built-in stadium, and forIndex throws for 10 through
        // 254; 0xff announces a full description.
        if (presetId != 0xff) return forIndex(presetId);

        Stadium s = new Stadium();
        String n = in.readString();
        s.name = n != null ? n : "";
        s.bgType = in.readInt();
        s.bgWidth = in.readDouble();
        s.bgHeight = in.readDouble();
        s.kickOffRadius = in.readDouble();
        s.cornerRadius = in.readDouble();
        s.goalLine = in.readDouble();
        s.bgColor = in.readInt();
        s.width = in.readDouble();
        s.height = in.readDouble();
        s.spawnDistance = in.readDouble();

        PlayerPhysics p = s.playerPhysics;
        p.bCoef = in.readDouble();
        p.invMass = in.readDouble();
        p.damping = in.readDouble();
        p.acceleration = in.readDouble();
        p.kickingAcceleration = in.readDouble();
        p.kickingDamping = in.readDouble();
        p.kickStrength = in.readDouble();
        p.gravityX = in.readDouble();
        p.gravityY = in.readDouble();
        p.cGroup = in.readInt();
        p.radius = in.readDouble();
        p.kickback = in.readDouble();
        // Three single-byte flags follow: followPlayer only when the byte is exactly 1, the other
        // two on any nonzero value.
        s.maxViewWidth = in.readUnsignedShort();
        s.followPlayer = in.readUnsignedByte() == 1;
        s.canBeStored = in.readUnsignedByte() != 0;
        s.kickOffReset = in.readUnsignedByte() != 0;

        // Each list starts with an unsigned-byte count, so no list exceeds 255 entries; the order
        // vertexes, segments, planes, goals, discs, joints, red spawns, blue spawns matches
        // toBytes.
        for (int i = 0, n2 = in.readUnsignedByte(); i < n2; i++) {
            Point2 v = new Point2();
            v.x = in.readDouble();
            v.y = in.readDouble();
            v.bCoef = in.readDouble();
            v.cMask = in.readInt();
            v.cGroup = in.readInt();
            s.vertexes.add(v);
        }
        for (int i = 0, n2 = in.readUnsignedByte(); i < n2; i++) {
            Segment m = new Segment();
            // Flag bits: 1 means a bias follows, 2 a cotHalf, 4 a colour, and 8 marks it visible
            // with no payload. Example: flags 0x0A reads one cotHalf, leaves bias 0 and colour 0,
            // and sets vis.
            int flags = in.readUnsignedByte();
            // Los vértices del segmento viajan como índices en la lista de vértices.
            int iv0 = in.readUnsignedByte();
            int iv1 = in.readUnsignedByte();
            // Indices are unsigned bytes, so only the upper bound needs checking, against the
            // vertex list, which is read in full before any segment.
            if (iv0 >= s.vertexes.size() || iv1 >= s.vertexes.size()) {
                throw new IllegalStateException("un segmento de la cancha que llegó apunta a un vértice que no existe");
            }
            m.start = s.vertexes.get(iv0);
            m.end = s.vertexes.get(iv1);
            m.bias = (flags & 1) != 0 ? in.readDouble() : 0;
            // An absent cotHalf becomes positive infinity, the same value toBytes treats as
            // leave-out.
            m.cotHalf = (flags & 2) != 0 ? in.readDouble() : Double.POSITIVE_INFINITY;
            m.color = (flags & 4) != 0 ? in.readInt() : 0;
            m.vis = (flags & 8) != 0;
            m.bCoef = in.readDouble();
            m.cMask = in.readInt();
            m.cGroup = in.readInt();
            s.segments.add(m);
        }
        for (int i = 0, n2 = in.readUnsignedByte(); i < n2; i++) {
            Plane pl = new Plane();
            pl.normalX = in.readDouble();
            pl.normalY = in.readDouble();
            pl.dist = in.readDouble();
            pl.bCoef = in.readDouble();
            pl.cMask = in.readInt();
            pl.cGroup = in.readInt();
            s.planes.add(pl);
        }
        for (int i = 0, n2 = in.readUnsignedByte(); i < n2; i++) {
            Goal g = new Goal();
            g.boundsLeft = in.readDouble();
            g.boundsTop = in.readDouble();
            g.boundsRight = in.readDouble();
            g.boundsBottom = in.readDouble();
            // Team byte 1 is ROJO, 2 is AZUL, any other value ESPECTADOR.
            int teamId = in.readByte();
            if (teamId == 1) g.team = Team.ROJO;
            else g.team = teamId == 2 ? Team.AZUL : Team.ESPECTADOR;
            s.goals.add(g);
        }
        for (int i = 0, n2 = in.readUnsignedByte(); i < n2; i++) {
            s.discs.add(Body.load(in));
        }
        for (int i = 0, n2 = in.readUnsignedByte(); i < n2; i++) {
            Joint j = new Joint();
            j.d0 = in.readUnsignedByte();
            j.d1 = in.readUnsignedByte();
            // Disc indices are checked against the discs list read just before.
            if (j.d0 >= s.discs.size() || j.d1 >= s.discs.size()) {
                throw new IllegalStateException("una unión de la cancha que llegó apunta a un disco que no existe");
            }
            j.minLength = in.readDouble();
            j.maxLength = in.readDouble();
            j.strength = in.readDouble();
            j.color = in.readInt();
            s.joints.add(j);
        }
        for (int i = 0, n2 = in.readUnsignedByte(); i < n2; i++)
            s.redSpawnPoints.add(new double[]{in.readDouble(), in.readDouble()});
        for (int i = 0, n2 = in.readUnsignedByte(); i < n2; i++)
            s.blueSpawnPoints.add(new double[]{in.readDouble(), in.readDouble()});

        // Sin pelota no hay partido: se rechaza la cancha.
        if (s.discs.isEmpty()) throw new IllegalStateException("la cancha que llegó no tiene pelota");
        // Run only after the ball check passes and every segment exists.
        for (Segment m : s.segments) m.prepare();
        int endPos = in.position();
        // With the received bytes cached, toBytes and checksum reproduce exactly what came in;
        // presetIndex stays −1 here.
        s.cachedBytes = in.sliceBytes(startPos, endPos);
        return s;
    }

    // ---- los mapas de la comunidad (.hbs JSON) --------------------------

    /**
     * Lee una cancha escrita en JSON (.hbs).
     */
    static Stadium fromJson(String text) {
        Object parsed = Json.parse(text);
        Map<String, Object> root = Json.asMap(parsed);
        if (root == null) throw new IllegalArgumentException("El archivo de la cancha no es un objeto");

        Stadium s = new Stadium();
        s.name = Json.optString(root.get("name"), "");
        s.width = Json.optNumber(root.get("width"), 0);
        s.height = Json.optNumber(root.get("height"), 0);
        // Truncated to int, matching the unsigned short it travels as.
        s.maxViewWidth = (int) Json.optNumber(root.get("maxViewWidth"), 0);
        // Only the exact string "player" turns following on; any other value or a missing key
        // leaves it off.
        s.followPlayer = "player".equals(root.get("cameraFollow"));
        s.spawnDistance = Json.optNumber(root.get("spawnDistance"), 200);

        Map<String, Object> bg = Json.asMap(root.get("bg"));
        if (bg != null) {
            Object type = bg.get("type");
            // "grass" gives 1, "hockey" 2, and any other or missing type 0.
            s.bgType = "grass".equals(type) ? 1 : "hockey".equals(type) ? 2 : 0;
            s.bgWidth = Json.optNumber(bg.get("width"), 0);
            s.bgHeight = Json.optNumber(bg.get("height"), 0);
            s.kickOffRadius = Json.optNumber(bg.get("kickOffRadius"), 0);
            s.cornerRadius = Json.optNumber(bg.get("cornerRadius"), 0);
            s.goalLine = Json.optNumber(bg.get("goalLine"), 0);
            // bgColor keeps 0x718C5A unless a colour is given.
            if (bg.get("color") != null) s.bgColor = parseColor(bg.get("color"));
        }
        s.kickOffReset = "full".equals(root.get("kickOffReset"));
        // Non-boolean values are ignored, keeping the default true.
        if (root.get("canBeStored") instanceof Boolean) {
            s.canBeStored = Boolean.TRUE.equals(root.get("canBeStored"));
        }
        // traits may be null, in which case listEntries merges nothing.
        Map<String, Object> traits = Json.asMap(root.get("traits"));

        // Si ballPhysics no es "disc0", la pelota es un disco nuevo, con los
        // valores de ballPhysics si vienen.
        Object ball = root.get("ballPhysics");
        // Unless ballPhysics is exactly "disc0", missing included, a newDisc ball goes in ahead of
        // the listed discs so it gets index 0. An object ballPhysics applies its keys and then
        // also sets bits 64 and 128 in maskBits, whatever cGroup gave.
        if (!"disc0".equals(ball)) {
            Body d = newDisc();
            if (Json.asMap(ball) != null) {
                applyDiscTraits(Json.asMap(ball), d);
                d.maskBits |= 64 | 128;
            }
            s.discs.add(d);
        }

        // Only keys that are present override Point2 defaults; cMask and cGroup go through
        // CollisionMasks.maskOf.
        for (Map<String, Object> v : listEntries(root, "vertexes", traits, false)) {
            Point2 p = new Point2();
            p.x = Json.optNumber(v.get("x"), 0);
            p.y = Json.optNumber(v.get("y"), 0);
            if (v.get("bCoef") != null) p.bCoef = Json.optNumber(v.get("bCoef"), 1);
            if (v.get("cMask") != null) p.cMask = CollisionMasks.maskOf(v.get("cMask"));
            if (v.get("cGroup") != null) p.cGroup = CollisionMasks.maskOf(v.get("cGroup"));
            s.vertexes.add(p);
        }
        for (Map<String, Object> g : listEntries(root, "segments", traits, false)) {
            Segment m = new Segment();
            int iv0 = (int) Json.optNumber(g.get("v0"), 0);
            int iv1 = (int) Json.optNumber(g.get("v1"), 0);
            // Checked against the vertices parsed above, so vertexes must be handled first; a
            // missing v0 or v1 counts as 0.
            if (iv0 < 0 || iv0 >= s.vertexes.size() || iv1 < 0 || iv1 >= s.vertexes.size()) {
                throw new IllegalArgumentException("Un segmento apunta a un vértice que no existe");
            }
            m.start = s.vertexes.get(iv0);
            m.end = s.vertexes.get(iv1);
            if (g.get("bias") != null) m.bias = Json.optNumber(g.get("bias"), 0);
            if (g.get("bCoef") != null) m.bCoef = Json.optNumber(g.get("bCoef"), 1);
            // When curveF is present it goes straight into cotHalf and curve is ignored; otherwise
            // a curve value goes through setCurve.
            if (g.get("curveF") != null) m.cotHalf = Json.optNumber(g.get("curveF"), Double.POSITIVE_INFINITY);
            else if (g.get("curve") != null) m.setCurve(Json.optNumber(g.get("curve"), 0));
            if (g.get("vis") != null) m.vis = Boolean.TRUE.equals(g.get("vis"));
            if (g.get("cMask") != null) m.cMask = CollisionMasks.maskOf(g.get("cMask"));
            if (g.get("cGroup") != null) m.cGroup = CollisionMasks.maskOf(g.get("cGroup"));
            if (g.get("color") != null) m.color = parseColor(g.get("color"));
            s.segments.add(m);
        }
        for (Map<String, Object> g : listEntries(root, "goals", traits, false)) {
            Goal l = new Goal();
            List<Object> p0 = Json.asList(g.get("p0"));
            List<Object> p1 = Json.asList(g.get("p1"));
            // p0 and p1 are read as [x, y] lists; a team other than "red" or "blue" is rejected,
            // so JSON goals never get ESPECTADOR.
            l.boundsLeft = Json.optNumber(p0.get(0), 0);
            l.boundsTop = Json.optNumber(p0.get(1), 0);
            l.boundsRight = Json.optNumber(p1.get(0), 0);
            l.boundsBottom = Json.optNumber(p1.get(1), 0);
            if ("red".equals(g.get("team"))) l.team = Team.ROJO;
            else if ("blue".equals(g.get("team"))) l.team = Team.AZUL;
            else throw new IllegalArgumentException("Un arco tiene que ser de \"red\" o de \"blue\"");
            s.goals.add(l);
        }
        for (Map<String, Object> discData : listEntries(root, "discs", traits, false)) {
            // Listed discs start from Body's own defaults rather than newDisc and follow the
            // optional default ball.
            s.discs.add(applyDiscTraits(discData, new Body()));
        }
        for (Map<String, Object> pd : listEntries(root, "planes", traits, false)) {
            Plane pl = new Plane();
            List<Object> n = Json.asList(pd.get("normal"));
            double nx = Json.optNumber(n.get(0), 0);
            double ny = Json.optNumber(n.get(1), 0);
            // The normal is scaled to unit length: [0, 2] becomes (0, 1) and [3, 4] becomes (0.6,
            // 0.8).
            double len = Math.sqrt(nx * nx + ny * ny);
            pl.normalX = nx / len;
            pl.normalY = ny / len;
            pl.dist = Json.optNumber(pd.get("dist"), 0);
            if (pd.get("bCoef") != null) pl.bCoef = Json.optNumber(pd.get("bCoef"), 1);
            if (pd.get("cMask") != null) pl.cMask = CollisionMasks.maskOf(pd.get("cMask"));
            if (pd.get("cGroup") != null) pl.cGroup = CollisionMasks.maskOf(pd.get("cGroup"));
            s.planes.add(pl);
        }
        // Passing true makes a non-list joints value give no joints instead of an error; traits
        // are still merged into each entry.
        for (Map<String, Object> jd : listEntries(root, "joints", traits, true)) {
            Joint j = new Joint();
            j.d0 = (int) Json.optNumber(jd.get("d0"), 0);
            j.d1 = (int) Json.optNumber(jd.get("d1"), 0);
            // Joints are parsed after discs, so indices are checked against the ball plus every
            // listed disc.
            if (j.d0 < 0 || j.d0 >= s.discs.size() || j.d1 < 0 || j.d1 >= s.discs.size()) {
                throw new IllegalArgumentException("Una unión apunta a un disco que no existe");
            }
            Object len = jd.get("length");
            // With no length, min and max both become the current distance between the two discs:
            // positions (0,0) and (30,40) give 50.
            if (len == null) {
                Body d0 = s.discs.get(j.d0), d1 = s.discs.get(j.d1);
                double dx = d0.x - d1.x, dy = d0.y - d1.y;
                j.maxLength = Math.sqrt(dx * dx + dy * dy);
                j.minLength = j.maxLength;
            } else if (Json.asList(len) != null) {
                j.minLength = Json.optNumber(Json.asList(len).get(0), 100);
                j.maxLength = Json.optNumber(Json.asList(len).get(1), 100);
            } else {
                double v = Json.optNumber(len, 100);
                j.maxLength = v;
                j.minLength = v;
            }
            Object strength = jd.get("strength");
            // A missing or "rigid" strength is infinite; a number is kept as given.
            j.strength = strength == null || "rigid".equals(strength)
                    ? Double.POSITIVE_INFINITY : Json.optNumber(strength, Double.POSITIVE_INFINITY);
            if (jd.get("color") != null) j.color = parseColor(jd.get("color"));
            s.joints.add(j);
        }

        // Entries that are not lists of at least two items are skipped without error.
        readPoints(root.get("redSpawnPoints"), s.redSpawnPoints);
        readPoints(root.get("blueSpawnPoints"), s.blueSpawnPoints);

        Map<String, Object> pp = Json.asMap(root.get("playerPhysics"));
        if (pp != null) {
            PlayerPhysics x = s.playerPhysics;
            // Each key overrides only when present; the second optNumber argument applies only
            // when the value present is not a number.
            if (pp.get("bCoef") != null) x.bCoef = Json.optNumber(pp.get("bCoef"), .5);
            if (pp.get("invMass") != null) x.invMass = Json.optNumber(pp.get("invMass"), .5);
            if (pp.get("damping") != null) x.damping = Json.optNumber(pp.get("damping"), .96);
            if (pp.get("acceleration") != null) x.acceleration = Json.optNumber(pp.get("acceleration"), .1);
            if (pp.get("kickingAcceleration") != null) x.kickingAcceleration = Json.optNumber(pp.get("kickingAcceleration"), .07);
            if (pp.get("kickingDamping") != null) x.kickingDamping = Json.optNumber(pp.get("kickingDamping"), .96);
            if (pp.get("kickStrength") != null) x.kickStrength = Json.optNumber(pp.get("kickStrength"), 5);
            List<Object> gr = Json.asList(pp.get("gravity"));
            if (gr != null) {
                x.gravityX = Json.optNumber(gr.get(0), 0);
                x.gravityY = Json.optNumber(gr.get(1), 0);
            }
            if (pp.get("cGroup") != null) x.cGroup = CollisionMasks.maskOf(pp.get("cGroup"));
            if (pp.get("radius") != null) x.radius = Json.optNumber(pp.get("radius"), 15);
            if (pp.get("kickback") != null) x.kickback = Json.optNumber(pp.get("kickback"), 0);
        }

        // This catches "disc0" together with an empty or missing discs list.
        if (s.discs.isEmpty()) throw new IllegalArgumentException("La cancha no tiene pelota");
        for (Segment m : s.segments) m.prepare();
        return s;
    }

    /**
     * The default ball: white, radius 10, bounce (damping) 0.99, mass 1, friction (bCoef) 0.5,
     * categoryBits 63 and maskBits 193 (192 | 1).
     */
    private static Body newDisc() {
        Body d = new Body();
        // Used for the built-in ball and for the JSON ball unless ballPhysics is "disc0".
        d.color = 0xFFFFFF;
        d.categoryBits = 63;
        d.maskBits = 192 | 1;
        d.radius = 10;
        d.bounce = .99;
        d.mass = 1;
        d.friction = .5;
        return d;
    }

    /**
     * Fills d in place and returns it; each key overrides only when present. JSON names land on
     * Body fields as bCoef→friction, invMass→mass, damping→bounce, cMask→categoryBits and
     * cGroup→maskBits, and pos, speed and gravity are read as [x, y].
     */
    private static Body applyDiscTraits(Map<String, Object> f, Body d) {
        List<Object> pos = Json.asList(f.get("pos"));
        List<Object> speed = Json.asList(f.get("speed"));
        List<Object> gravity = Json.asList(f.get("gravity"));
        if (pos != null) {
            d.x = Json.optNumber(pos.get(0), 0);
            d.y = Json.optNumber(pos.get(1), 0);
        }
        if (speed != null) {
            d.vx = Json.optNumber(speed.get(0), 0);
            d.vy = Json.optNumber(speed.get(1), 0);
        }
        if (gravity != null) {
            d.accelX = Json.optNumber(gravity.get(0), 0);
            d.accelY = Json.optNumber(gravity.get(1), 0);
        }
        if (f.get("radius") != null) d.radius = Json.optNumber(f.get("radius"), 10);
        if (f.get("bCoef") != null) d.friction = Json.optNumber(f.get("bCoef"), .5);
        if (f.get("invMass") != null) d.mass = Json.optNumber(f.get("invMass"), 1);
        if (f.get("damping") != null) d.bounce = Json.optNumber(f.get("damping"), .99);
        if (f.get("color") != null) d.color = parseColor(f.get("color"));
        if (f.get("cMask") != null) d.categoryBits = CollisionMasks.maskOf(f.get("cMask"));
        if (f.get("cGroup") != null) d.maskBits = CollisionMasks.maskOf(f.get("cGroup"));
        return d;
    }

    private static void readPoints(Object list, List<double[]> into) {
        List<Object> xs = Json.asList(list);
        if (xs == null) return;
        for (Object o : xs) {
            List<Object> p = Json.asList(o);
            if (p == null || p.size() < 2) continue;
            into.add(new double[]{Json.optNumber(p.get(0), 0), Json.optNumber(p.get(1), 0)});
        }
    }

    // Los elementos de la lista "key", cada uno completado con los valores de
    // su "trait" que no traiga. Que "key" no sea una lista es un error, salvo
    // cuando ignoreTraits está puesto.
    private static List<Map<String, Object>> listEntries(Map<String, Object> root,
                                                         String key, Map<String, Object> traits,
                                                         boolean ignoreTraits) {
        // f.put writes trait values into the map asMap returned for each entry; keys the entry
        // already has win, but a key mapped to null counts as missing and takes the trait's value.
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        List<Object> xs = Json.asList(root.get(key));
        if (xs == null) {
            // A missing key yields an empty list in every case; a present non-list value is an
            // error unless ignoreTraits is true.
            if (ignoreTraits || root.get(key) == null) return out;
            throw new IllegalArgumentException("\"" + key + "\" tiene que ser una lista");
        }
        for (Object o : xs) {
            Map<String, Object> f = Json.asMap(o);
            // The reported element number equals its position, because the first bad entry stops
            // the loop.
            if (f == null) throw new IllegalArgumentException("Error en \"" + key + "\", elemento " + out.size());
            // Merging needs both a traits object and a string trait name; an unknown trait name
            // merges nothing.
            if (traits != null && f.get("trait") instanceof String) {
                Map<String, Object> t = Json.asMap(traits.get(f.get("trait")));
                if (t != null) for (Map.Entry<String, Object> e : t.entrySet()) {
                    if (f.get(e.getKey()) == null) f.put(e.getKey(), e.getValue());
                }
            }
            out.add(f);
        }
        return out;
    }

    /** Un color del JSON: "transparent", un texto en hexadecimal o una lista
     *  [r, g, b]. */
    static int parseColor(Object value) {
        // "transparent" maps to all 32 bits set, which is −1 as an int.
        if ("transparent".equals(value)) return 0xFFFFFFFF;
        if (value instanceof String) {
            // Hex text is parsed as a long and narrowed to int, so "FF0000" gives 0xFF0000 and an
            // eight-digit value keeps its top byte.
            return (int) Long.parseLong((String) value, 16);
        }
        List<Object> rgb = Json.asList(value);
        if (rgb != null && rgb.size() >= 3) {
            // Components are shifted into place: [255, 128, 0] gives 0xFF8000; items beyond the
            // third are ignored.
            return ((int) Json.optNumber(rgb.get(0), 0) << 16)
                    + ((int) Json.optNumber(rgb.get(1), 0) << 8)
                    + (int) Json.optNumber(rgb.get(2), 0);
        }
        throw new IllegalArgumentException("No entiendo este color: " + value);
    }

    // ---- escritura al protocolo -----------------------------------------

    /** Escribe la cancha en el formato del protocolo. */
    void write(BinaryWriter out) {
        out.writeBytes(toBytes());
    }

    /** La cancha en el formato del protocolo: un solo byte si es de fábrica. */
    byte[] toBytes() {
        // Preset first, then the memo: once cachedBytes is set, later edits to fields or lists do
        // not appear in the output unless it is set back to null.
        if (presetIndex >= 0) return new byte[]{(byte) presetIndex};
        if (cachedBytes != null) return cachedBytes;
        // Every count travels as one byte, so more than 255 of anything cannot be encoded.
        if (vertexes.size() > 0xff || segments.size() > 0xff || planes.size() > 0xff
                || goals.size() > 0xff || discs.size() > 0xff || joints.size() > 0xff
                || redSpawnPoints.size() > 0xff || blueSpawnPoints.size() > 0xff) {
            throw new IllegalArgumentException("Error");
        }
        if (discs.isEmpty() || 0 > cornerRadius || 0 > kickOffRadius || 0 > playerPhysics.radius) {
            throw new IllegalArgumentException("Invalid stadium");
        }
        BinaryWriter out = new BinaryWriter(4096);
        // The leading 255 is the marker read checks for a full stadium; every field after it must
        // stay in the same order as in read.
        out.writeByte(255).writeString(name).writeInt(bgType).writeDouble(bgWidth)
                .writeDouble(bgHeight).writeDouble(kickOffRadius)
                .writeDouble(cornerRadius).writeDouble(goalLine).writeInt(bgColor)
                .writeDouble(width).writeDouble(height).writeDouble(spawnDistance);
        PlayerPhysics p = playerPhysics;
        out.writeDouble(p.bCoef).writeDouble(p.invMass).writeDouble(p.damping)
                .writeDouble(p.acceleration).writeDouble(p.kickingAcceleration).writeDouble(p.kickingDamping)
                .writeDouble(p.kickStrength).writeDouble(p.gravityX).writeDouble(p.gravityY)
                .writeInt(p.cGroup).writeDouble(p.radius).writeDouble(p.kickback);
        out.writeShort((int) maxViewWidth).writeByte(followPlayer ? 1 : 0)
                .writeByte(canBeStored ? 1 : 0).writeByte(kickOffReset ? 1 : 0);

        out.writeByte(vertexes.size());
        for (Point2 v : vertexes) {
            out.writeDouble(v.x).writeDouble(v.y).writeDouble(v.bCoef).writeInt(v.cMask).writeInt(v.cGroup);
        }

        // Cada segmento lleva primero qué campos opcionales trae.
        out.writeByte(segments.size());
        for (Segment s : segments) {
            // Optional fields are left out when they hold their defaults (bias 0, infinite
            // cotHalf, colour 0), and read restores those same defaults, so they round-trip.
            int flags = (0 != s.bias ? 1 : 0) | (!Double.isInfinite(s.cotHalf) ? 2 : 0)
                    | (0 != s.color ? 4 : 0) | (s.vis ? 8 : 0);
            out.writeByte(flags);
            // Endpoints are written as their positions in vertexes, which read resolves back to
            // the same vertices.
            out.writeByte(vertexes.indexOf(s.start)).writeByte(vertexes.indexOf(s.end));
            if (0 != s.bias) out.writeDouble(s.bias);
            if (!Double.isInfinite(s.cotHalf)) out.writeDouble(s.cotHalf);
            if (0 != s.color) out.writeInt(s.color);
            out.writeDouble(s.bCoef).writeInt(s.cMask).writeInt(s.cGroup);
        }

        out.writeByte(planes.size());
        for (Plane pl : planes) {
            out.writeDouble(pl.normalX).writeDouble(pl.normalY).writeDouble(pl.dist)
                    .writeDouble(pl.bCoef).writeInt(pl.cMask).writeInt(pl.cGroup);
        }

        out.writeByte(goals.size());
        for (Goal g : goals) {
            // team.id goes as one byte; read turns 1 into ROJO, 2 into AZUL and anything else into
            // ESPECTADOR.
            out.writeDouble(g.boundsLeft).writeDouble(g.boundsTop).writeDouble(g.boundsRight).writeDouble(g.boundsBottom).writeByte(g.team.id);
        }

        out.writeByte(discs.size());
        // Each disc writes itself with save, and read reads it back with Body.load.
        for (Body d : discs) d.save(out);

        out.writeByte(joints.size());
        for (Joint j : joints) {
            out.writeByte(j.d0).writeByte(j.d1).writeDouble(j.minLength).writeDouble(j.maxLength)
                    .writeDouble(j.strength).writeInt(j.color);
        }

        out.writeByte(redSpawnPoints.size());
        for (double[] pt : redSpawnPoints) out.writeDouble(pt[0]).writeDouble(pt[1]);
        out.writeByte(blueSpawnPoints.size());
        for (double[] pt : blueSpawnPoints) out.writeDouble(pt[0]).writeDouble(pt[1]);
        // The same array is stored and returned, so later calls hand out this instance.
        return cachedBytes = out.toByteArray();
    }

    /** Un hash de 32 bits de los bytes de la cancha, en hexadecimal. */
    String checksum() {
        // Mixes each unsigned byte with an add, a shift-left-10 add and an xor with a 6-bit right
        // shift, then finishes with three more steps; all arithmetic wraps at 32 bits. A preset
        // hashes only its single index byte.
        int hash = 0;
        for (byte b : toBytes()) {
            hash += b & 0xff;
            hash += hash << 10;
            hash ^= hash >>> 6;
        }
        hash += hash << 3;
        hash ^= hash >>> 11;
        hash += hash << 15;
        // %08X prints the int as eight uppercase hex digits, negative values as their
        // two's-complement bits.
        return String.format("%08X", hash);
    }

    static final class UnknownStadiumException extends RuntimeException {
        /**
         * The unknown index, kept for code that catches the exception.
         */
        final int code;

        UnknownStadiumException(int code) {
            super("la sala usa una cancha de fábrica de HaxBall que este motor no conoce"
                    + " (la número " + code + ")");
            this.code = code;
        }
    }
}
