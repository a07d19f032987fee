package com.fenmenia.motor;

/**
 * Bola del motor: posición, velocidad, radio, masa y reglas de choque.
 */
final class Body {
    double x, y;
    double vx, vy;
    double accelX, accelY;
    double radius = 10;
    double mass = 1;
    double bounce = 0.99;
    double friction = 0.5;
    int color = 0xFFFFFF;

    // Bits de categoría y de máscara para los choques; por defecto 0x3F.
    int categoryBits = 0x3F;
    int maskBits = 0x3F;

    Body() {
    }

    /** Copia todos los datos de esta bola a otra. */
    void copyTo(Body t) {
        t.x = x;
        t.y = y;
        t.vx = vx;
        t.vy = vy;
        t.accelX = accelX;
        t.accelY = accelY;
        t.radius = radius;
        t.friction = friction;
        t.mass = mass;
        t.bounce = bounce;
        t.color = color;
        t.categoryBits = categoryBits;
        t.maskBits = maskBits;
    }

    /** Lee una bola guardada con {@link #save}. */
    static Body load(ByteReader reader) {
        Body b = new Body();
        // Read order must match save(): friction comes before mass, unlike the field order, and
        // the three ints come last.
        b.x = reader.readDouble();
        b.y = reader.readDouble();
        b.vx = reader.readDouble();
        b.vy = reader.readDouble();
        b.accelX = reader.readDouble();
        b.accelY = reader.readDouble();
        b.radius = reader.readDouble();
        b.friction = reader.readDouble();
        b.mass = reader.readDouble();
        b.bounce = reader.readDouble();
        b.color = reader.readInt();
        b.categoryBits = reader.readInt();
        b.maskBits = reader.readInt();
        return b;
    }

    /** Devuelve una copia de esta bola. */
    Body copy() {
        Body b = new Body();
        copyTo(b);
        return b;
    }

    /**
     * Writes ten doubles then three ints. load() depends on this exact order.
     */
    void save(BinaryWriter writer) {
        writer.writeDouble(x).writeDouble(y)
                .writeDouble(vx).writeDouble(vy)
                .writeDouble(accelX).writeDouble(accelY)
                .writeDouble(radius).writeDouble(friction)
                .writeDouble(mass).writeDouble(bounce)
                .writeInt(color).writeInt(categoryBits).writeInt(maskBits);
    }

    /** Choca esta bola con otra: las separa y, si se acercan, cambia sus velocidades. */
    void collideWith(Body o) {
        double dx = x - o.x;
        double dy = y - o.y;
        double minDist = radius + o.radius;
        double dist2 = dx * dx + dy * dy;
        // Touching counts. Exactly coincident centers are skipped because they give no contact
        // normal.
        if (!(dist2 > 0 && dist2 <= minDist * minDist)) return;

        double dist = Math.sqrt(dist2);
        double nx = dx / dist;
        double ny = dy / dist;
        // separación repartida según la masa
        double share = mass / (mass + o.mass);
        double penetration = minDist - dist;
        double push = penetration * share;
        x += nx * push;
        y += ny * push;
        double otherPush = penetration - push;
        o.x -= nx * otherPush;
        o.y -= ny * otherPush;

        // velocidad relativa a lo largo de la normal de contacto
        double vn = nx * (vx - o.vx) + ny * (vy - o.vy);
        if (!(vn < 0)) return; // se están alejando

        // Only the product of the two frictions scales the impulse here; bounce is not used.
        // Example: frictions 0.5 and 0.5 with vn -2 give impulse -2.5.
        double impulse = vn * (friction * o.friction + 1);
        double own = share * impulse;
        vx -= nx * own;
        vy -= ny * own;
        double other = impulse - own;
        o.vx += nx * other;
        o.vy += ny * other;
    }

    /**
     * Choca esta bola con un borde (tramo recto o arco): la saca del borde y,
     * si va hacia él, la hace rebotar.
     */
    void collideWithEdge(Segment c) {
        double nx, ny; // normal de empuje, apunta de la pared hacia la bola
        double onto;
        // An infinite cotHalf marks a straight segment.
        if (Double.isInfinite(c.cotHalf)) {
            // Tramo recto: sólo cuenta si la bola se proyecta dentro del tramo.
            double ax = c.start.x, ay = c.start.y;
            double bx = c.end.x, by = c.end.y;
            double sx = bx - ax, sy = by - ay;
            double rx = x - bx, ry = y - by;
            double rax = x - ax, ray = y - ay;
            // fuera del tramo, a un lado o al otro: no cuenta
            if (rax * sx + ray * sy <= 0 || rx * sx + ry * sy >= 0) return;
            nx = c.normalX;
            ny = c.normalY;
            // Signed distance from the segment's line along its normal.
            onto = rx * nx + ry * ny;
        } else {
            // borde en arco
            double fx = x - c.centerX, fy = y - c.centerY;
            // dentro del sector que abarca el arco
            boolean inside = fx * c.startDx + fy * c.startDy > 0
                    && fx * c.endDx + fy * c.endDy > 0;
            // A positive cotHalf collides only inside the sector. Zero or negative collides
            // only outside it.
            boolean wantInside = c.cotHalf <= 0;
            if (inside == wantInside) return;
            double dist = Math.sqrt(fx * fx + fy * fy);
            // A center exactly on the arc's center has no direction to push along.
            if (dist == 0) return;
            onto = dist - c.length; // distancia con signo al arco
            nx = fx / dist;
            ny = fy / dist;
        }
        // grosor del borde: 0 es de doble cara
        double t = c.bias;
        if (t == 0) {
            // With zero thickness the ball is pushed out on whichever side it is on.
            if (onto < 0) {
                onto = -onto;
                nx = -nx;
                ny = -ny;
            }
        } else {
            // A negative thickness flips which side of the edge is solid.
            if (t < 0) {
                t = -t;
                onto = -onto;
                nx = -nx;
                ny = -ny;
            }
            // si la bola se quedó más adentro que el grosor, pasa por el otro lado
            if (onto < -t) return;
        }
        if (onto >= radius) return; // no toca
        double pen = radius - onto;
        x += nx * pen;
        y += ny * pen;
        double towards = nx * vx + ny * vy;
        // Velocity changes only when moving into the edge. As with balls, the friction product
        // sets the rebound and bounce is unused.
        if (towards < 0) {
            double j = towards * (friction * c.bCoef + 1);
            vx -= nx * j;
            vy -= ny * j;
        }
    }
}
