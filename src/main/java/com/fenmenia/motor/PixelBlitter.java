package com.fenmenia.motor;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

/**
 * Composición por software directamente sobre el raster int de un
 * backbuffer: copia con SrcOver de imágenes premultiplicadas y dibujo
 * escalado con re-muestreo bilinear.
 */
final class PixelBlitter {

	private PixelBlitter() {
	}

	/**
	 * Compone un rectángulo de {@code src} sobre {@code dst} con SrcOver,
	 * fila por fila. Los píxeles de origen son ARGB premultiplicado; con
	 * {@code alpha < 256} se escalan los cuatro canales antes de mezclar.
	 */
	static void blendSpriteRows(int[] src, int srcScan, int srcX, int srcY,
			int[] dst, int dstScan, int dstX, int dstY,
			int width, int height, int alpha) {
		// Nothing to draw for an empty rectangle or zero alpha. Alpha 256 means no scaling; the
		// callers shown cap it there.
		if (width <= 0 || height <= 0 || alpha <= 0) {
			return;
		}
		// Both row buffers are static and only ever grow, so every call reuses them for rows up to
		// the widest width seen so far.
		if (rowBuffer.length < width) {
			rowBuffer = new int[width];
			blendBuffer = new int[width];
		}
		int[] mul = rowBuffer;
		int[] out = blendBuffer;
		for (int row = 0; row < height; row++) {
			int dstRow = (dstY + row) * dstScan + dstX;
			// The source row is copied before alpha scaling, so the image pixels are never
			// modified.
			System.arraycopy(src, (srcY + row) * srcScan + srcX, mul, 0, width);
			System.arraycopy(dst, dstRow, out, 0, width);
			if (alpha < 256) {
				for (int i = 0; i < width; i++) {
					int s = mul[i];
					// Scales red/blue and alpha/green as two 16-bit lanes each. Example: s =
					// 0xFF804020 with alpha 128 gives 0x7F402010.
					mul[i] = ((((s & 0x00FF00FF) * alpha) >>> 8) & 0x00FF00FF)
							| ((((s >>> 8) & 0x00FF00FF) * alpha) & 0xFF00FF00);
				}
			}
			for (int i = 0; i < width; i++) {
				int s = mul[i];
				int sa = s >>> 24;
				// Subtracting the top alpha bit maps 0..255 onto 256..0. Alpha 255 gives 0 and
				// drops the destination, alpha 0 gives 256 and keeps it, and alpha 128 gives 127.
				int inv = 256 - sa - (s >>> 31);
				int d = out[i];
				// Both alpha bytes are masked out, so the written alpha byte is 0. With
				// premultiplied input each colour is at most its alpha, so a channel sum stays
				// within 255 and does not carry into the next byte.
				out[i] = (s & 0x00FFFFFF)
						+ ((((d & 0x00FF00FF) * inv) >>> 8) & 0x00FF00FF)
						+ ((((d & 0x0000FF00) * inv) >>> 8) & 0x0000FF00);
			}
			System.arraycopy(out, 0, dst, dstRow, width);
		}
	}

	/**
	 * Dibuja la textura centrada en (cx, cy) con escala {@code scale},
	 * re-muestreando con interpolación bilineal en punto fijo 16.16 y
	 * componiendo con SrcOver dentro del recorte [clipX1, clipX2) ×
	 * [clipY1, clipY2).
	 */
	static void drawBilinear(int[] tex, int texW, int texH, int[] dst, int dstScan,
			double cx, double cy, double scale, int alpha,
			int clipX1, int clipY1, int clipX2, int clipY2) {
		// The negated test also rejects a NaN scale. At least 2×2 texels are needed because every
		// sample reads the +1 neighbour in x and y.
		if (!(scale > 0.05) || alpha <= 0 || texW < 2 || texH < 2) {
			return;
		}
		// This is the texture step per destination pixel in 16.16; scale 2 gives 32768, half a
		// texel.
		int step = (int) Math.round(65536.0 * (1.0 / scale));
		double originX = cx - scale * texW / 2.0;
		double originY = cy - scale * texH / 2.0;
		// Keeps only pixels whose centre maps between the first and last texel centres. The clip
		// end is exclusive, hence the -1 on the upper bounds.
		int xStart = Math.max(clipX1,
				(int) Math.ceil(originX + scale * 0.5 - 0.5));
		int xEnd = Math.min(clipX2 - 1,
				(int) Math.floor(originX + scale * (texW - 0.5) - 0.5));
		int yStart = Math.max(clipY1,
				(int) Math.ceil(originY + scale * 0.5 - 0.5));
		int yEnd = Math.min(clipY2 - 1,
				(int) Math.floor(originY + scale * (texH - 0.5) - 0.5));
		if (xStart > xEnd || yStart > yEnd) {
			return;
		}
		// Texture coordinate of the first pixel centre, shifted by half a texel so its integer
		// part is the top-left texel of the 2×2 block.
		long txStart = Math.round(
				((xStart + 0.5 - originX) * (1.0 / scale) - 0.5) * 65536.0);
		long tyStart = Math.round(
				((yStart + 0.5 - originY) * (1.0 / scale) - 0.5) * 65536.0);
		// acota el rango para que el texel y su vecino +1 queden
		// siempre dentro de la textura
		while (xStart <= xEnd && txStart < 0) {
			xStart++;
			txStart += step;
		}
		// The end is predicted with the same step the inner loop adds per pixel, so the last ix
		// checked here is the last one read.
		while (xStart <= xEnd && txStart + (long) (xEnd - xStart) * step
				>> 16 > texW - 2) {
			xEnd--;
		}
		while (yStart <= yEnd && tyStart < 0) {
			yStart++;
			tyStart += step;
		}
		while (yStart <= yEnd && tyStart + (long) (yEnd - yStart) * step
				>> 16 > texH - 2) {
			yEnd--;
		}
		for (int py = yStart; py <= yEnd; py++) {
			int iy = (int) (tyStart >> 16);
			// Weight of the upper row, 0..256, from the top 8 fraction bits: 0 gives 256, 128
			// gives 127, 255 gives 0.
			int wy = 256 - (((int) (tyStart >> 8) & 0xFF) + (((int) (tyStart >> 8) & 0xFF) >> 7));
			int row0 = iy * texW;
			int row1 = row0 + texW;
			int dstRow = py * dstScan;
			long tx = txStart;
			for (int px = xStart; px <= xEnd; px++) {
				int ix = (int) (tx >> 16);
				int c00 = tex[row0 + ix];
				int c01 = tex[row0 + ix + 1];
				int c10 = tex[row1 + ix];
				int c11 = tex[row1 + ix + 1];
				// con los cuatro vecinos en 0 no hay nada que mezclar
				if ((c00 | c01 | c10 | c11) != 0) {
					// Each pair's weights sum to 256, so a lane holds at most 255 × 256 and cannot
					// carry into the next one.
					int wx = 256 - (((int) (tx >> 8) & 0xFF) + (((int) (tx >> 8) & 0xFF) >> 7));
					// se interpolan por separado los pares de canales
					// rojo/azul y alfa/verde
					int rbTop = ((c00 & 0x00FF00FF) * wx
							+ (c01 & 0x00FF00FF) * (256 - wx)) >>> 8 & 0x00FF00FF;
					int rbBot = ((c10 & 0x00FF00FF) * wx
							+ (c11 & 0x00FF00FF) * (256 - wx)) >>> 8 & 0x00FF00FF;
					// Alpha sits at bits 16–23 after the shift, and the weighted sum can reach
					// 0xFF000000, hence the unsigned shifts.
					int agBot = ((((c10 >>> 8) & 0x00FF00FF) * wx
							+ ((c11 >>> 8) & 0x00FF00FF) * (256 - wx)) >>> 8) & 0x00FF00FF;
					int rb = (rbTop * wy + rbBot * (256 - wy)) >>> 8 & 0x00FF00FF;
					int ag = ((((((c00 >>> 8) & 0x00FF00FF) * wx
							+ ((c01 >>> 8) & 0x00FF00FF) * (256 - wx)) >>> 8) & 0x00FF00FF)
							* wy + agBot * (256 - wy)) >>> 8 & 0x00FF00FF;
					if (alpha < 256) {
						rb = (rb * alpha >>> 8) & 0x00FF00FF;
						ag = (ag * alpha >>> 8) & 0x00FF00FF;
					}
					// Same 256..0 inverse alpha as in blendSpriteRows, taken from the interpolated
					// alpha.
					int a = 256 - (ag >>> 16) - (ag >>> 23);
					int d = dst[dstRow + px];
					dst[dstRow + px] = (rb | ((ag & 0xFF) << 8))
							+ ((((d & 0x00FF00FF) * a) >>> 8) & 0x00FF00FF)
							+ ((((d & 0x0000FF00) * a) >>> 8) & 0x0000FF00);
				}
				tx += step;
			}
			tyStart += step;
		}
	}

	// buffers de fila compartidos por blendSpriteRows; crecen según el
	// ancho pedido
	private static int[] rowBuffer = new int[0];
	private static int[] blendBuffer = new int[0];

	/**
	 * Dibuja {@code img} en (x, y) sobre el raster {@code dst} sin pasar
	 * por Java2D, respetando el recorte y la traslación entera de
	 * {@code g}. Devuelve false si no se puede usar este camino (imagen
	 * de otro tipo o transformación que no sea una traslación entera).
	 */
	static boolean drawImageClipped(Graphics2D g, BufferedImage img,
			int x, int y, int[] dst, int dstScan, int dstHeight, int alpha) {
		// Only premultiplied int images qualify, because the blend reads raw ARGB ints. Returning
		// false lets the caller draw through Java2D.
		if (Flags.enabled && dst != null && img != null
				&& img.getType() == BufferedImage.TYPE_INT_ARGB_PRE
				&& img.getRaster().getDataBuffer() instanceof DataBufferInt) {
			AffineTransform at = g.getTransform();
			if (at.getScaleX() != 1 || at.getScaleY() != 1
					|| at.getShearX() != 0 || at.getShearY() != 0
					|| at.getTranslateX() != Math.rint(at.getTranslateX())
					|| at.getTranslateY() != Math.rint(at.getTranslateY())) {
				return false;
			}
			int iw = img.getWidth();
			int ih = img.getHeight();
			int cl = x;
			int ct = y;
			int cr = x + iw;
			int cb = y + ih;
			// getClipBounds is in user space, like x and y, so the intersection needs no
			// translation. Null means there is no clip.
			Rectangle clip = g.getClipBounds();
			if (clip != null) {
				cl = Math.max(cl, clip.x);
				ct = Math.max(ct, clip.y);
				cr = Math.min(cr, clip.x + clip.width);
				cb = Math.min(cb, clip.y + clip.height);
			}
			int tx = (int) at.getTranslateX();
			int ty = (int) at.getTranslateY();
			// The raster covers device [0, dstScan) × [0, dstHeight); in user space that range is
			// shifted by -tx and -ty.
			cl = Math.max(cl, -tx);
			ct = Math.max(ct, -ty);
			cr = Math.min(cr, dstScan - tx);
			cb = Math.min(cb, dstHeight - ty);
			// A fully clipped image still returns true: it counts as drawn, so no fallback runs.
			if (cr <= cl || cb <= ct) {
				return true;
			}
			WritableRaster raster = img.getRaster();
			int[] src = ((DataBufferInt) raster.getDataBuffer()).getData();
			int scan = ((SinglePixelPackedSampleModel) raster.getSampleModel()).getScanlineStride();
			blendSpriteRows(src, scan,
					cl - x - raster.getSampleModelTranslateX() + raster.getDataBuffer().getOffset(),
					ct - y - raster.getSampleModelTranslateY(),
					dst, dstScan, cl + tx, ct + ty, cr - cl, cb - ct,
					Math.min(256, alpha));
			return true;
		}
		return false;
	}

	/**
	 * Dibuja {@code img} escalada por {@code sc} y centrada en (x, y) sobre
	 * el raster {@code dst}, con las mismas condiciones que
	 * {@link #drawImageClipped}.
	 */
	static boolean drawImageScaled(Graphics2D g, BufferedImage img,
			double x, double y, double sc, int[] dst, int dstScan,
			int dstHeight, int a) {
		if (!(Flags.enabled && dst != null && img != null
				&& img.getType() == BufferedImage.TYPE_INT_ARGB_PRE
				&& img.getRaster().getDataBuffer() instanceof DataBufferInt)) {
			return false;
		}
		AffineTransform at = g.getTransform();
		if (at.getScaleX() != 1 || at.getScaleY() != 1
				|| at.getShearX() != 0 || at.getShearY() != 0
				|| at.getTranslateX() != Math.rint(at.getTranslateX())
				|| at.getTranslateY() != Math.rint(at.getTranslateY())) {
			return false;
		}
		int cl = 0;
		int ct = 0;
		int cr = dstScan;
		int cb = dstHeight;
		Rectangle clip = g.getClipBounds();
		if (clip != null) {
			// Here the clip is moved to device space instead, because drawBilinear takes device
			// coordinates. The centre is shifted the same way below.
			cl = Math.max(cl, clip.x + (int) at.getTranslateX());
			ct = Math.max(ct, clip.y + (int) at.getTranslateY());
			cr = Math.min(cr, clip.x + clip.width + (int) at.getTranslateX());
			cb = Math.min(cb, clip.y + clip.height + (int) at.getTranslateY());
		}
		if (cr <= cl || cb <= ct) {
			return true;
		}
		WritableRaster raster = img.getRaster();
		int[] tex = ((DataBufferInt) raster.getDataBuffer()).getData();
		if (raster.getSampleModelTranslateX() != 0 || raster.getSampleModelTranslateY() != 0
				|| raster.getDataBuffer().getOffset() != 0
				|| ((SinglePixelPackedSampleModel) raster.getSampleModel()).getScanlineStride()
						!= img.getWidth()) {
			// Sub-image of a larger raster: copy its pixels into a compact array.
			tex = (int[]) raster.getDataElements(0, 0, img.getWidth(), img.getHeight(), null);
		}
		drawBilinear(tex, img.getWidth(), img.getHeight(),
				dst, dstScan,
				x + (int) at.getTranslateX(), y + (int) at.getTranslateY(),
				sc, Math.min(256, a),
				cl, ct, cr, cb);
		return true;
	}

	/**
	 * Ejecuta repetidamente las dos rutinas de mezcla sobre buffers
	 * sintéticos.
	 */
	static void benchmark() {
		int w = 64;
		int h = 6;
		int[] src = new int[w * h];
		int[] dst = new int[w * h];
		for (int i = 0; i < src.length; i++) {
			int b = (i * 37) & 0xFF;
			src[i] = (b << 24) | ((b / 2) << 16) | ((b / 3) << 8) | (b / 4);
			dst[i] = 0x336699 + i;
		}
		for (int f = 0; f < 3000; f++) {
			int a = (f & 1) == 0 ? 256 : 40 + (f & 127);
			blendSpriteRows(src, w, 0, 0, dst, w, 0, 0, w, h, a);
			drawBilinear(src, w, h,
					dst, w,
					w / 2.0, h / 2.0, 0.86 + (f % 20) * 0.01,
					(f & 2) == 0 ? 256 : 30 + (f & 127),
					0, 0, w, h);
		}
	}
}
