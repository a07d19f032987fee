/*
 * Caches one rectangle of UI drawing in an offscreen image and repaints it only when mouse, input,
 * theme, geometry, timer or animation state has changed since the last paint. beginLayer returns
 * null to reuse the image, or a graphics after setting the painter's hover, click, animation and
 * tooltip state aside. endLayer must follow a non-null beginLayer: it stores the layer's own
 * results for replay on skipped frames and merges the set-aside state back. draw blits the image
 * and adds the cached hitboxes.
 */
package com.fenmenia.motor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

final class LayerCache {
    /**
     * An unset MOTOR_CAPAS leaves caching on; only the exact value "no" turns it off.
     */
    static final boolean layersEnabled = !"no".equals(System.getenv("MOTOR_CAPAS"));

    private final boolean sinAlpha;
    private BufferedImage capa;
    private Graphics2D gCapa;
    private long ultimoNs;
    private int offX;
    private int offY;
    private int w;
    private int h;
    /**
     * MIN_VALUE marks no recorded position, so the next mouse check treats the position as new.
     */
    private int mX0 = Integer.MIN_VALUE;
    private int mY0 = Integer.MIN_VALUE;
    private boolean pulsado0;
    private boolean inputLocked0;
    private boolean inputBlocked0;
    private boolean darkTheme0;
    private boolean redibujado;
    private final Map<String, int[]> hitPiezas = new HashMap<>();
    /**
     * The ...Piezas fields hold the layer's results from its last paint; the ...Padre fields hold
     * the painter's state set aside during a paint.
     */
    private boolean hoverPiezas;
    private boolean clickPiezas;
    private boolean frescoPiezas;
    private String nombrePiezas;
    private String tagPiezas;
    private String tipoPiezas;
    private int[] idsPiezas;
    private boolean hoverPadre;
    private boolean clickPadre;
    private boolean frescoPadre;
    private String nombrePadre;
    private String tagPadre;
    private String tipoPadre;
    private int[] idsPadre;
    int nDibujadas;
    int nPegadas;
    int nLiberados;

    LayerCache(boolean sinAlpha) {
        this.sinAlpha = sinAlpha;
    }

    private boolean contiene(int px, int py) {
        return px >= offX && px < offX + w && py >= offY && py < offY + h;
    }

    /**
     * Keeps the image and geometry, so only stale replay and the timer are dropped.
     */
    void reset() {
        ultimoNs = 0;
        mX0 = Integer.MIN_VALUE;
        hoverPiezas = false;
        clickPiezas = false;
        frescoPiezas = false;
        nombrePiezas = null;
    }

    // Returns a graphics for the cached layer when it has to be repainted, or null to reuse it.
    Graphics2D beginLayer(Graphics2D g, UiPainter ui, int x, int y, int ww, int hh,
                          double minMs, boolean fresco) {
        long ahora = System.nanoTime();
        int mx = ui.mouseX;
        int my = ui.mouseY;
        boolean pulsado = ui.mousePressed;
        // Uses the old offset and size, so it must run before they are overwritten below.
        boolean raton0 = capa != null && contiene(mX0, mY0);
        boolean geoCambio = capa == null || x != offX || y != offY
                || ww != w || hh != h;
        offX = x;
        offY = y;
        w = ww;
        h = hh;
        boolean ratonCambio = mx != mX0 || my != mY0;
        // ultimoNs holds a System.nanoTime value, so minMs is scaled to nanoseconds: 16 ms gives
        // 16,000,000.
        boolean venceFps = ahora - ultimoNs >= minMs * 1_000_000.0;
        // Mouse motion forces a repaint only if the old or new position lies inside the layer.
        // Once ui.timedRepaintDone is set, the timed repaint waits three times minMs instead.
        boolean repintar = fresco
                || geoCambio
                || ui.hasFrame
                || ui.secondaryClicked
                || ui.framePressed
                || ui.frameWheel != 0
                || pulsado
                || this.pulsado0
                || ratonCambio && (raton0 || contiene(mx, my))
                || ui.inputLocked != this.inputLocked0
                || ui.inputBlocked != this.inputBlocked0
                || UiPainter.darkTheme != this.darkTheme0
                || venceFps && (!ui.timedRepaintDone
                    || ahora - ultimoNs >= minMs * 3.0 * 1_000_000.0)
                || frescoPiezas;
        redibujado = false;
        // A zero or negative size is never painted, since BufferedImage rejects such dimensions.
        if (!repintar || ww < 1 || hh < 1) {
            // Stored results are replayed only while the mouse is over the layer and input is
            // free; a stored tooltip replaces the painter's.
            if (capa != null && contiene(mx, my)
                    && !ui.inputLocked && !ui.inputBlocked) {
                ui.hoverChanged |= hoverPiezas;
                ui.clickPending |= clickPiezas;
                if (nombrePiezas != null) {
                    ui.tooltipId = nombrePiezas;
                    ui.tooltipTitle = tagPiezas;
                    ui.tooltipBadge = tipoPiezas;
                    ui.tooltipBounds = idsPiezas;
                }
            }
            return null;
        }
        // Set whenever the timer ran out, even if another trigger also forced this repaint.
        if (venceFps) {
            ui.timedRepaintDone = true;
        }
        // A pure move reuses the image; only a size change reallocates it.
        if (capa == null || capa.getWidth() != ww || capa.getHeight() != hh) {
            capa = new BufferedImage(ww, hh, sinAlpha ? BufferedImage.TYPE_INT_RGB
                                                      : BufferedImage.TYPE_INT_ARGB_PRE);
        }
        mX0 = mx;
        mY0 = my;
        this.pulsado0 = pulsado;
        inputLocked0 = ui.inputLocked;
        inputBlocked0 = ui.inputBlocked;
        darkTheme0 = UiPainter.darkTheme;
        gCapa = capa.createGraphics();
        // A reused ARGB image still holds the last paint, so it is cleared first; an RGB layer
        // keeps old pixels wherever the painter does not draw.
        if (!sinAlpha) {
            gCapa.setComposite(AlphaComposite.Clear);
            gCapa.fillRect(0, 0, ww, hh);
            gCapa.setComposite(AlphaComposite.SrcOver);
        }
        gCapa.setRenderingHints(g.getRenderingHints());
        // Translation lets the caller paint in the target's coordinates.
        gCapa.translate(-x, -y);
        gCapa.setClip(x, y, ww, hh);
        hitPiezas.clear();
        ui.hitboxSink = hitPiezas;
        // Only tooltipId is cleared, because endLayer tests it alone to see whether the layer set
        // a tooltip.
        hoverPadre = ui.hoverChanged;
        clickPadre = ui.clickPending;
        frescoPadre = ui.animating;
        nombrePadre = ui.tooltipId;
        tagPadre = ui.tooltipTitle;
        tipoPadre = ui.tooltipBadge;
        idsPadre = ui.tooltipBounds;
        ui.hoverChanged = false;
        ui.clickPending = false;
        ui.animating = false;
        ui.tooltipId = null;
        redibujado = true;
        return gCapa;
    }

    void endLayer(UiPainter ui) {
        if (gCapa != null) {
            gCapa.dispose();
            gCapa = null;
        }
        ui.hitboxSink = null;
        hoverPiezas = ui.hoverChanged;
        clickPiezas = ui.clickPending;
        // A set animation flag makes the next beginLayer repaint.
        frescoPiezas = ui.animating;
        nombrePiezas = ui.tooltipId;
        tagPiezas = ui.tooltipTitle;
        tipoPiezas = ui.tooltipBadge;
        idsPiezas = ui.tooltipBounds;
        // The layer's tooltip wins if it set one; otherwise the parent's is restored.
        ui.hoverChanged |= hoverPadre;
        ui.clickPending |= clickPadre;
        ui.animating |= frescoPadre;
        if (nombrePiezas == null) {
            ui.tooltipId = nombrePadre;
            ui.tooltipTitle = tagPadre;
            ui.tooltipBadge = tipoPadre;
            ui.tooltipBounds = idsPadre;
        }
        // Stamped after painting, so minMs counts from the end of the last paint.
        ultimoNs = System.nanoTime();
        nDibujadas++;
        nLiberados++;
    }

    void draw(Graphics2D g, UiPainter ui) {
        drawMasked(g, ui, null, 0, 0);
    }

    void drawMasked(Graphics2D g, UiPainter ui, int[] mask, int mWidth, int mHeight) {
        if (capa == null) {
            return;
        }
        mergePending(ui);
        // Opaque layers, or a false return from PixelBlitter, fall back to a plain drawImage that
        // ignores the mask.
        if (sinAlpha || !PixelBlitter.drawImageClipped(g, capa, offX, offY, mask, mWidth, mHeight, 256)) {
            g.drawImage(capa, offX, offY, null);
        }
    }

    void mergePending(UiPainter ui) {
        // Skipped when this frame repainted; putAll overwrites keys already in ui.hitboxes.
        if (capa == null || redibujado) {
            return;
        }
        ui.hitboxes.putAll(hitPiezas);
        nPegadas++;
    }
}
