package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

//Caché de escalado de imágenes basado en resampleo AREA por caja: cada píxel destino promedia
//todos los píxeles fuente que cubre con peso proporcional al área de traslape (el color se pondera
//por el alfa). Al reducir se promedian varios píxeles fuente por destino; ampliar cae al bicúbico
//de alta calidad de Java2D. La orientación EXIF se aplica al leer desde bytes.
final class ImageScaler {

    static final int MAX_SIZE = 256;

    /**
     * Keyed by instance identity, so only the very same BufferedImage object hits the cache. Keys
     * are held strongly until a clear.
     */
    private static final Map<BufferedImage, Map<Integer, BufferedImage>> scaledCache = new IdentityHashMap<>();

    private static BufferedImage LOGO_IMAGE;
    private static boolean logoLoaded;

    private ImageScaler() {
    }

    static BufferedImage loadImage(String resourcePath) {
        try (InputStream in = ImageScaler.class.getResourceAsStream(resourcePath)) {
            // Returns null when the resource is missing or cannot be read, so every caller must
            // accept a null image.
            return in == null ? null : ImageIO.read(in);
        } catch (Exception ignored) {
            return null;
        }
    }

    static synchronized BufferedImage logoAtSize(int size) {
        // The flag is set before loading, so a missing or unreadable logo is not retried.
        // LOGO_IMAGE then stays null and nothing is drawn.
        if (!logoLoaded) { logoLoaded = true; LOGO_IMAGE = loadImage("/img/logo-chico.png"); }
        return scaleCached(LOGO_IMAGE, size);
    }

    static void drawLogo(Graphics2D g, int x, int y, int size) {
        logoAtSize(size);
        BufferedImage img;
        // This is read under the class lock because logoAtSize writes it while holding the same
        // lock.
        synchronized (ImageScaler.class) { img = LOGO_IMAGE; }
        drawScaled(g, img, x, y, size);
    }

    //Decodifica una imagen desde bytes y le aplica la orientación EXIF.
    static BufferedImage readOrientedImage(byte[] data) throws IOException {
        if (data == null) {
            return null;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            return null;
        }
        int orientation = readExifOrientation(data);
        return orientation <= 1 ? image : applyOrientation(image, orientation);
    }

    //Orientación EXIF desde bytes JPEG (marcador APP1), 1 si no hay. Tolerante a corrupción:
    //cualquier desajuste inesperado nunca lanza, solo devuelve 1.
    static int readExifOrientation(byte[] data) {
        try {
            if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
                return 1;
            }
            int pos = 2;
            while (pos + 4 <= data.length) {
                if ((data[pos] & 0xFF) != 0xFF) {
                    return 1;
                }
                int marker = data[pos + 1] & 0xFF;
                if (marker == 0xFF) {
                    // Any number of 0xFF fill bytes may precede a marker.
                    pos++; //relleno de 0xFF consecutivo
                    continue;
                }
                if (marker == 0xDA || marker == 0xD9) {
                    return 1; //inicio del escaneo o fin de imagen: ya no hay APP1
                }
                // RST0-RST7 and TEM have no length field.
                if (marker >= 0xD0 && marker <= 0xD7 || marker == 0x01) {
                    pos += 2; //marcadores autónomos sin longitud
                    continue;
                }
                // The length counts its own two bytes, so the segment ends at pos + 2 + length and
                // any value below 2 is malformed.
                int segmentLength = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
                if (segmentLength < 2) {
                    return 1;
                }
                int segmentEnd = pos + 2 + segmentLength;
                // 16 covers the length field (2), "Exif\0\0" (6) and the TIFF header (8), so
                // parseTiffOrientation can read its header inside the segment.
                if (marker == 0xE1 && segmentLength >= 16 && segmentEnd <= data.length
                        && data[pos + 4] == 'E' && data[pos + 5] == 'x' && data[pos + 6] == 'i'
                        && data[pos + 7] == 'f' && data[pos + 8] == 0 && data[pos + 9] == 0) {
                    return parseTiffOrientation(data, pos + 10, segmentEnd);
                }
                pos = segmentEnd;
            }
            return 1;
        } catch (RuntimeException ignored) {
            return 1; //EXIF defectuoso: la imagen se usa tal cual
        }
    }

    //IFD0 del TIFF embebido en el EXIF: busca el tag 274 (Orientation).
    private static int parseTiffOrientation(byte[] data, int tiffStart, int segmentEnd) {
        boolean littleEndian;
        if (data[tiffStart] == 'I' && data[tiffStart + 1] == 'I') {
            littleEndian = true;
        } else if (data[tiffStart] == 'M' && data[tiffStart + 1] == 'M') {
            littleEndian = false;
        } else {
            return 1;
        }
        // 42 is the TIFF magic number that follows the byte-order mark.
        if (readShort(data, tiffStart + 2, littleEndian) != 42) {
            return 1;
        }
        long ifdOffset = readInt(data, tiffStart + 4, littleEndian);
        // The offset is relative to the TIFF header. Values below 8 would point into the header,
        // and the IFD's 2-byte count must fit in the segment.
        if (ifdOffset < 8 || tiffStart + ifdOffset + 2 > segmentEnd) {
            return 1;
        }
        int ifd = tiffStart + (int) ifdOffset;
        int entryCount = readShort(data, ifd, littleEndian);
        for (int i = 0; i < entryCount; i++) {
            // Each IFD entry is 12 bytes and follows the 2-byte entry count.
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > segmentEnd) {
                return 1;
            }
            if (readShort(data, entry, littleEndian) == 274) {
                // The tag type is not checked. Values outside 1-8 fall back to 1.
                int value = readShort(data, entry + 8, littleEndian); //tipo SHORT: el valor va en los primeros 2 bytes
                return value >= 1 && value <= 8 ? value : 1;
            }
        }
        return 1;
    }

    private static int readShort(byte[] data, int offset, boolean littleEndian) {
        int b1 = data[offset] & 0xFF;
        int b2 = data[offset + 1] & 0xFF;
        return littleEndian ? (b2 << 8) | b1 : (b1 << 8) | b2;
    }

    private static long readInt(byte[] data, int offset, boolean littleEndian) {
        long low = readShort(data, offset, littleEndian);
        long high = readShort(data, offset + 2, littleEndian);
        // Builds an unsigned 32-bit value in a long. For example, little-endian bytes 08 00 00 00
        // give 8.
        return littleEndian ? (high << 16) | low : (low << 16) | high;
    }

    //Rota/refleja la imagen según el valor EXIF de orientación (1-8).
    static BufferedImage applyOrientation(BufferedImage image, int orientation) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Orientations 5-8 transpose the image, so width and height swap.
        boolean swap = orientation >= 5;
        AffineTransform transform = switch (orientation) {
            case 2 -> new AffineTransform(-1, 0, 0, 1, w, 0);
            case 3 -> new AffineTransform(-1, 0, 0, -1, w, h);
            case 4 -> new AffineTransform(1, 0, 0, -1, 0, h);
            case 5 -> new AffineTransform(0, 1, 1, 0, 0, 0);
            // Maps (x, y) to (h - y, x), which is a 90° clockwise turn. The source's top-left
            // corner lands at the canvas's top-right.
            case 6 -> new AffineTransform(0, 1, -1, 0, h, 0);
            case 7 -> new AffineTransform(0, -1, -1, 0, h, w);
            case 8 -> new AffineTransform(0, -1, 1, 0, 0, w);
            default -> null;
        };
        if (transform == null) {
            return image;
        }
        BufferedImage oriented = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = oriented.createGraphics();
        g.drawImage(image, transform, null);
        g.dispose();
        return oriented;
    }

    static BufferedImage resize(BufferedImage image, int w, int h) {
        w = Math.max(1, w);
        h = Math.max(1, h);
        //Promedio por caja solo al reducir; lo que quede por ampliar va con el bicúbico de
        //alta calidad de Java2D.
        int boxW = Math.min(w, image.getWidth());
        int boxH = Math.min(h, image.getHeight());
        BufferedImage result = resampleBox(image, boxW, boxH);
        if (boxW == w && boxH == h) {
            return result;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(result, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    //Resampleo AREA por caja: promedia todo píxel fuente ponderado por su traslape con la celda
    //destino; el color se pondera por el alfa para que los píxeles transparentes no tiñan el
    //resultado. La fuente se lee fila a fila con getRGB.
    private static BufferedImage resampleBox(BufferedImage image, int targetWidth, int targetHeight) {
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        // Both scales are at least 1 because resize never asks for more than the source size.
        double scaleX = srcWidth / (double) targetWidth;
        double scaleY = srcHeight / (double) targetHeight;
        double[] sums = new double[targetWidth * targetHeight * 4]; //alfa, aR, aG, aB
        double[] rowSums = new double[targetWidth * 4];
        int[] srcRow = new int[srcWidth];
        int[] colStart = new int[targetWidth];
        int[] colEnd = new int[targetWidth];
        for (int dx = 0; dx < targetWidth; dx++) {
            // The 1e-9 nudges keep float error at exact cell boundaries from pulling in a
            // neighbouring column. Each cell gets at least one column.
            int x0 = Math.min(srcWidth - 1, (int) Math.floor(dx * scaleX + 1e-9));
            colStart[dx] = x0;
            colEnd[dx] = Math.max(x0 + 1, Math.min(srcWidth, (int) Math.ceil((dx + 1) * scaleX - 1e-9)));
        }
        for (int sy = 0; sy < srcHeight; sy++) {
            image.getRGB(0, sy, srcWidth, 1, srcRow, 0, srcWidth);
            double y0 = sy;
            double y1 = sy + 1;
            //Columnas: se acumula la fila entera a una franja horizontal de un píxel; así cada
            //píxel fuente se lee una sola vez.
            for (int dx = 0; dx < targetWidth; dx++) {
                double x0 = dx * scaleX;
                double x1 = x0 + scaleX;
                double ar = 0, fr = 0, fg = 0, fb = 0;
                for (int sx = colStart[dx]; sx < colEnd[dx]; sx++) {
                    // Edge columns only partly covered by the cell add only their covered
                    // fraction.
                    double overlapX = Math.min(x1, sx + 1.0) - Math.max(x0, (double) sx);
                    if (overlapX <= 0) {
                        continue;
                    }
                    int argb = srcRow[sx];
                    double alpha = (argb >>> 24) * overlapX;
                    ar += alpha;
                    fr += ((argb >> 16) & 0xFF) * alpha;
                    fg += ((argb >> 8) & 0xFF) * alpha;
                    fb += (argb & 0xFF) * alpha;
                }
                int pos = dx * 4;
                rowSums[pos] = ar;
                rowSums[pos + 1] = fr;
                rowSums[pos + 2] = fg;
                rowSums[pos + 3] = fb;
            }
            //Filas: acumula la franja ponderada por su altura de traslape a cada fila destino.
            for (int dy = Math.min(targetHeight - 1, (int) Math.floor(y0 / scaleY + 1e-9));
                    dy <= Math.min(targetHeight - 1, (int) Math.floor((y1 - 1e-9) / scaleY)); dy++) {
                double overlapY = Math.min((dy + 1) * scaleY, y1) - Math.max(dy * scaleY, y0);
                if (overlapY <= 0) {
                    continue;
                }
                int rowBase = dy * targetWidth * 4;
                for (int k = 0; k < rowSums.length; k++) {
                    sums[rowBase + k] += rowSums[k] * overlapY;
                }
            }
        }
        int[] out = new int[targetWidth * targetHeight];
        // This is the area of one destination cell in source pixels. For example, 4x4 to 2x2 gives
        // 4, and four opaque pixels sum to 1020 alpha, which divides back to 255.
        double totalWeight = scaleX * scaleY;
        for (int dst = 0; dst < out.length; dst++) {
            int base = dst * 4;
            double alpha = sums[base]; //suma de alfa * peso; div. por totalWeight da el alfa medio
            // A zero alpha sum would divide by zero below. Such cells stay 0x00000000.
            if (alpha <= 0) {
                continue; //celda totalmente transparente
            }
            // Colour sums are divided by the alpha sum, not the area, which undoes the alpha
            // weighting.
            out[dst] = clampToByte(alpha / totalWeight) << 24
                    | clampToByte(sums[base + 1] / alpha) << 16
                    | clampToByte(sums[base + 2] / alpha) << 8
                    | clampToByte(sums[base + 3] / alpha);
        }
        BufferedImage result = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        result.setRGB(0, 0, targetWidth, targetHeight, out, 0, targetWidth);
        return result;
    }

    //Redondea un promedio ponderado (puede caer una fracción bajo 0 o sobre 255 por redondeo de floats).
    private static int clampToByte(double value) {
        long rounded = Math.round(value);
        return (int) (rounded < 0 ? 0 : (rounded > 255 ? 255 : rounded));
    }

    //Recorta al cuadrado central (sin deformar) como object-fit: cover.
    static BufferedImage cropToSquare(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int size = Math.min(w, h);
        if (w == h) {
            return image;
        }
        // Centres the square. When the difference is odd, the extra pixel is dropped from the
        // right or bottom. getSubimage shares pixel data with the source.
        return image.getSubimage((w - size) / 2, (h - size) / 2, size, size);
    }

    //Imagen circular sobre transparente: opcionalmente se recorta al cuadrado central y
    //se escala a size x size.
    static BufferedImage toCircle(BufferedImage image, int size, boolean crop) {
        BufferedImage content = crop ? cropToSquare(image) : image;
        BufferedImage scaled = resize(content, size, size);
        BufferedImage circle = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = circle.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(0, 0, size, size));
        // SrcIn keeps image pixels only where the circle was painted. The antialiased edge gives a
        // soft border.
        g.setComposite(AlphaComposite.SrcIn);
        g.drawImage(scaled, 0, 0, null);
        g.dispose();
        return circle;
    }

    //Círculo recortado con el lado limitado entre 16 y MAX_SIZE, sin pasar del lado menor del
    //fuente salvo por el mínimo de 16.
    static BufferedImage toCircleClamped(BufferedImage image) {
        // For example, 1000x600 gives 256, and 10x10 gives 16, which is upscaled.
        int size = Math.max(16, Math.min(MAX_SIZE, Math.min(image.getWidth(), image.getHeight())));
        return toCircle(image, size, true);
    }

    //Escalado cuadrado con caché por imagen y tamaño solicitado. Los límites (300 imágenes,
    //8 tamaños por imagen) evitan que el caché crezca sin tope.
    static synchronized BufferedImage scaleCached(BufferedImage image, int size) {
        // Null, non-positive sizes and images already size x size are returned unchanged and never
        // cached.
        if (image == null || size <= 0 || (image.getWidth() == size && image.getHeight() == size)) {
            return image;
        }
        // The whole cache is dropped at once, not just the oldest entries, so it can hold up to
        // 301 images before reset.
        if (scaledCache.size() > 300) {
            scaledCache.clear();
        }
        Map<Integer, BufferedImage> perImage = scaledCache.computeIfAbsent(image, img -> new HashMap<>());
        BufferedImage scaled = perImage.get(size);
        if (scaled == null) {
            // This clears every size for this image, not only the oldest, so at most 9 sizes are
            // kept.
            if (perImage.size() > 8) {
                perImage.clear();
            }
            scaled = resize(image, size, size);
            perImage.put(size, scaled);
        }
        return scaled;
    }

    //Pinta una imagen cuadrada escalada y cacheada (ver scaleCached). Según la transformación actual:
    //- Sin sesgo y con escala uniforme positiva: se cachea al tamaño en píxeles de dispositivo y se
    //  dibuja sin más escalado (con la transformación identidad si la escala no es 1).
    //- En cualquier otro caso: se cachea al tamaño lógico y se dibuja con interpolación bilineal.
    static void drawScaled(Graphics2D g, BufferedImage image, int x, int y, int size) {
        if (image == null || size <= 0) {
            return;
        }
        AffineTransform current = g.getTransform();
        double scaleX = current.getScaleX();
        boolean axisAligned = current.getShearX() == 0 && current.getShearY() == 0
                && scaleX > 0 && Math.abs(scaleX - current.getScaleY()) < 1e-9;
        // This is the size in device pixels. For example, size 32 at scale 1.5 caches a 48x48
        // image.
        int target = axisAligned ? (int) Math.round(size * scaleX) : size;
        BufferedImage source = scaleCached(image, Math.max(1, target));
        if (axisAligned) {
            // An exact scale of 1 still lets g apply its translation.
            if (scaleX == 1) {
                g.drawImage(source, x, y, null); //tamaño nativo: blit sin filtrar
                return;
            }
            //Copia del contexto con transformación identidad: el origen se lleva a píxeles de
            //dispositivo y se redondea; el contexto original no cambia.
            Graphics2D copy = (Graphics2D) g.create();
            copy.setTransform(new AffineTransform());
            copy.drawImage(source,
                    (int) Math.round(current.getTranslateX() + x * scaleX),
                    (int) Math.round(current.getTranslateY() + y * scaleX), null);
            copy.dispose();
            return;
        }
        Object interpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Drawn at logical size so the transform does the rest of the scaling.
        g.drawImage(source, x, y, size, size, null);
        // When no hint was set before, bilinear stays set on g.
        if (interpolation != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        }
    }
}
