/*
 * Runs a self-test of the touch overlay layout and its arrange editor and prints one line per
 * check. It changes the global ImageSupport.scale to simulate screens of different physical sizes,
 * renders the HUD into off-screen images and reads back the hitboxes the painter recorded. It then
 * drives the editor frame by frame by setting the painter's mouse fields and calling render. The
 * checks share one editor instance and build on each other in order: select, resize, change
 * opacity, disable, snap to the grid, save, then reset. A failure exits with status 1 after the
 * scale is restored.
 */
package com.fenmenia.motor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Verifica que el modo Acomodar, los tamaños en milímetros y las reglas
 * del panel táctil anden; y, con ruta destino, guarda las imágenes de prueba.
 */
final class LayoutChecker {
    private LayoutChecker() { }

    /**
     * The eleven control ids that must each appear in the HUD hitboxes, inside the screen and
     * overlapping no other.
     */
    private static final String[] touchControlIds = {
        "tactil:datos", "tactil:ajustes", "tactil:menu", "tactil:camara",
        "tactil:mas", "tactil:menos", "tactil:escudo", "tactil:chat",
        "tactil:palo", "tactil:patear", "tactil:emoji"
    };

    /**
     * Returns its input so checks chain with &=, and a failed check never stops the later ones.
     */
    private static boolean report(boolean ok, String what) {
        System.out.println((ok ? "ACOMODAR ok: " : "ACOMODAR MAL: ") + what);
        return ok;
    }

    /**
     * Renders one play-mode HUD frame and returns the painter so its hitboxes can be inspected.
     * The mouse is set to -1,-1 so no control is hovered. The FPS and ping texts are fixed so
     * their pills have stable widths between runs.
     */
    private static UiPainter renderLayout(TouchOverlay overlay, int width, int height,
            BufferedImage image) {
        UiPainter renderer = new UiPainter();
        renderer.mouseX = -1;
        renderer.mouseY = -1;
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x2B3A40));
        graphics.fillRect(0, 0, width, height);
        renderer.endFrame();
        TouchOverlay.clearDirty();
        overlay.fpsText = "120";
        overlay.pingText = "30-60";
        overlay.menuVisible = true;
        overlay.drawHud(graphics, renderer, width, height, true, false, false);
        TouchOverlay.clearJoy();
        graphics.dispose();
        return renderer;
    }

    /**
     * Builds a space-separated list of problems; an empty result means the layout passed.
     */
    private static String layoutProblems(UiPainter renderer, int width, int height) {
        StringBuilder problems = new StringBuilder();
        for (String id : touchControlIds) {
            int[] hit = renderer.hitboxes.get(id);
            if (hit == null) {
                problems.append(" falta ").append(id);
                continue;
            }
            // Hitboxes are {x, y, width, height}, and one pixel of overhang past any edge is
            // tolerated.
            if (hit[0] < -1 || hit[1] < -1 || hit[0] + hit[2] > width + 1 || hit[1] + hit[3] > height + 1) {
                problems.append(" se sale ").append(id);
            }
        }
        for (int i = 0; i < touchControlIds.length; i++) {
            for (int j = i + 1; j < touchControlIds.length; j++) {
                int[] a = renderer.hitboxes.get(touchControlIds[i]);
                int[] b = renderer.hitboxes.get(touchControlIds[j]);
                // Uses a strict rectangle intersection, so boxes that only touch edges pass. For
                // example, a at x 0 width 10 and b at x 10: 10 < 10 is false, so no overlap is
                // reported.
                if (a != null && b != null && a[0] < b[0] + b[2] && b[0] < a[0] + a[2]
                        && a[1] < b[1] + b[3] && b[1] < a[1] + a[3]) {
                    problems.append(' ').append(touchControlIds[i]).append('×').append(touchControlIds[j]);
                }
            }
        }
        return problems.toString();
    }

    /**
     * args[1] is an optional PNG path used as the base name for the saved images.
     * ImageSupport.scale is global, so it is restored in finally before the process may exit with
     * status 1.
     */
    static void runChecks(String[] args) throws Exception {
        // args[0] is not read here.
        String png = args.length > 1 ? args[1] : null;
        double savedScale = ImageSupport.scale;
        boolean ok = true;
        try {
            // With a scale of zero, each of the eight slots must report a factor of exactly 1.0.
            ImageSupport.scale = 0;
            boolean noScaling = true;
            for (int slot = 0; slot < 8; slot++) {
                noScaling &= TouchOverlay.slotScale(slot) == 1.0;
            }
            ok &= report(noScaling,
                "sin saber los milímetros de la pantalla (la computadora) no se agranda nada");
            int width = 1680, height = 720;
            TouchOverlay phoneLayout = new TouchOverlay();
            BufferedImage imagePhone = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // The first render uses scale zero as the baseline. The second uses a nonzero scale on
            // the same 1680×720 screen.
            ImageSupport.scale = 0;
            UiPainter rendererPhone = renderLayout(phoneLayout, width, height, imagePhone);
            ImageSupport.scale = 0.08472222222222223;
            TouchOverlay layout = new TouchOverlay();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            UiPainter renderer = renderLayout(layout, width, height, image);
            double scaleMm = ImageSupport.scale;
            // Both renders are converted with the same scaleMm. The first figure therefore shows
            // how tall the unscaled control would measure on this screen, and it must be under 5
            // mm while the scaled one is at least 7.3 mm.
            double phoneSettingsMm = rendererPhone.hitboxes.get("tactil:ajustes")[3] * scaleMm;
            double settingsMm = renderer.hitboxes.get("tactil:ajustes")[3] * scaleMm;
            double paletteMm = renderer.hitboxes.get("tactil:palo")[2] * scaleMm;
            double shieldMm = renderer.hitboxes.get("tactil:escudo")[2] * scaleMm;
            ok &= report(phoneSettingsMm < 5.0 && settingsMm >= 7.3,
                String.format("en un teléfono de 21:9 Ajustes y Menú pasan de %.1f mm de alto a %.1f mm (se tocan con el dedo)",
                    phoneSettingsMm, settingsMm));
            ok &= report(paletteMm >= 19.5 && shieldMm >= 8.8,
                String.format("el palo mide %.1f mm y el escudo %.1f mm", paletteMm, shieldMm));
            String problems = layoutProblems(renderer, width, height);
            ok &= report(problems.isEmpty(), "agrandados, ninguno se pisa con otro y todos entran en la pantalla"
                + (problems.isEmpty() ? "" : " —" + problems));
            int markerX = layout.datosX(width, height);
            int[] dataBox = renderer.hitboxes.get("tactil:datos");
            int dataLeft = dataBox[0];
            int dataWidth = dataBox[2];
            // The marker's x must fall between the right edge of the data box and 20 px beyond it.
            ok &= report(markerX >= dataLeft + dataWidth && markerX <= dataLeft + dataWidth + 20,
                "lo que va arriba (el marcador) se corre hasta donde terminan las pastillas de FPS y PING agrandadas ("
                + markerX + ")");
            for (double tallMm : new double[] { 69.0, 53.0 }) {
                // The scale is a height in millimetres divided by the 720-pixel height. At both
                // values the 1600×720 layout must still have no overlaps or overflow.
                ImageSupport.scale = tallMm / 720.0;
                String small = layoutProblems(renderLayout(new TouchOverlay(), 1600, 720,
                    new BufferedImage(1600, 720, BufferedImage.TYPE_INT_RGB)), 1600, 720);
                ok &= report(small.isEmpty(), "con " + (int) tallMm + " mm de alto tampoco se pisan ni se salen"
                    + (small.isEmpty() ? "" : " —" + small));
            }
            // At this larger scale no slot may drop below 1.0.
            ImageSupport.scale = 0.2;
            boolean tabletUnscaled = true;
            for (int slot = 0; slot < 8; slot++) {
                tabletUnscaled &= TouchOverlay.slotScale(slot) == 1.0;
            }
            ok &= report(tabletUnscaled,
                "en una pantalla grande (una tablet) no se achica nada");
            // The round trip changes slot 3's position and size, slot 0's size and the global
            // size. The reloaded text must match, and slot 0's X must stay NaN because it was
            // never overridden.
            ImageSupport.scale = 0;
            TouchOverlay roundTrip = new TouchOverlay();
            roundTrip.overrideX[3] = 0.5;
            roundTrip.overrideY[3] = 0.5;
            roundTrip.buttonScale[3] = 1.5;
            roundTrip.buttonScale[0] = 1.3;
            roundTrip.globalScale = 1.1;
            String saved = roundTrip.serialize();
            TouchOverlay loaded = new TouchOverlay();
            loaded.deserialize(saved);
            ok &= report(loaded.serialize().equals(saved)
                && loaded.buttonScale[3] == 1.5 && Double.isNaN(loaded.overrideX[0]),
                "ida y vuelta: se guarda y se lee igual (" + saved + ")");
            TouchOverlay broken = new TouchOverlay();
            // Malformed input: the global 9 must come back as 1.8, and slot 3 must stay without a
            // position. Slot 5 must hold X 1.0 and size 2.5, which are the out-of-range values
            // clamped.
            broken.deserialize("todos=9;palo=a:b:c;fila=0.1:0.2;emoji=2:3:99;cualquiera=1:1:1");
            ok &= report(broken.globalScale == 1.8 && Double.isNaN(broken.overrideX[3])
                && broken.buttonScale[5] == 2.5 && broken.overrideX[5] == 1.0,
                "un texto roto no rompe nada: lo que no se entiende queda de fábrica y lo que se pasa se acota");

            broken.deserialize(null);
            ok &= report(broken.serialize().equals("todos=1.0"), "sin nada guardado, todo de fábrica");
            int dragWidth = 1600, dragHeight = 738;
            // roundTrip tiene el palo al medio, al 150 % y todo al 110 %
            renderLayout(roundTrip, dragWidth, dragHeight, new BufferedImage(dragWidth, dragHeight, BufferedImage.TYPE_INT_RGB));
            float[] joy = TouchOverlay.copyJoyState();
            // The expected radius is base scale × 1.1 global × 1.5 slot × 98. The centre must sit
            // at half the width and half the height, 800 and 369 here, because the override is
            // 0.5, 0.5.
            double joyRadius = TouchOverlay.computeBaseScale(dragWidth, dragHeight) * 1.1 * 1.5;
            ok &= report(joy != null && Math.abs(joy[0] - dragWidth / 2.0) < 1
                && Math.abs(joy[1] - dragHeight / 2.0) < 1 && Math.abs(joy[2] - joyRadius * 98) < 1,
                "el palo corrido al medio y al 150 % queda al medio y más grande"
                + (joy == null ? "" : " (" + Math.round(joy[0]) + ", " + Math.round(joy[1])
                + " de radio " + Math.round(joy[2]) + ")"));
            // The same overrides on 1280×720 must give 640, 360, which shows positions are stored
            // as fractions of the screen.
            renderLayout(roundTrip, 1280, 720, new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB));
            float[] joyFit = TouchOverlay.copyJoyState();
            ok &= report(joyFit != null && Math.abs(joyFit[0] - 640) < 1 && Math.abs(joyFit[1] - 360) < 1,
                "en otra pantalla sigue al medio (va en partes del ancho y del alto)");
            // Pointer 7 pressed 10 px right of the centre must grab the stick.
            ok &= report(joyFit != null && TouchOverlay.onPointerDown(7, joyFit[0] + 10, joyFit[1])
                && TouchOverlay.isStickActive(),
                "y se lo agarra con el dedo donde está ahora");
            // Clears the static touch and stick state, so the editor checks start without
            // leftovers from the play-mode renders.
            TouchOverlay.resetTouch();
            TouchOverlay.clearDirty();
            TouchOverlay.clearJoy();
            TouchOverlay editor = new TouchOverlay();
            BufferedImage editorImage = new BufferedImage(dragWidth, dragHeight, BufferedImage.TYPE_INT_RGB);
            UiPainter editorRenderer = new UiPainter();
            editorRenderer.mouseX = -1;
            editorRenderer.mouseY = -1;
            // renderFrame goes through render rather than drawHud; in this mode copyJoyState must
            // stay null.
            renderFrame(editor, editorRenderer, editorImage);
            int[] paletteBox = editorRenderer.hitboxes.get("acomodar:palo");
            boolean allSlots = true;
            for (String slot : TouchOverlay.SLOT_IDS) {
                allSlots &= editorRenderer.hitboxes.containsKey("acomodar:" + slot);
            }
            ok &= report(allSlots && editorRenderer.hitboxes.containsKey("acomodar:listo")
                && TouchOverlay.copyJoyState() == null,
                "el editor muestra las ocho piezas y Listo, y ahí el palo no se agarra (el dedo arrastra)");
            int grabX = paletteBox[0] + paletteBox[2] / 2;
            int grabY = paletteBox[1] + paletteBox[3] / 2;
            editorRenderer.hoverX = grabX;
            editorRenderer.hoverY = grabY;
            editorRenderer.mouseX = grabX;
            editorRenderer.mouseY = grabY;
            editorRenderer.mousePressed = true;
            // Press, two moves and a release, one frame each. The drop fraction is computed from
            // the final pointer position, and slot 3 must end up selected within 0.002 of it.
            renderFrame(editor, editorRenderer, editorImage);
            editorRenderer.mouseX = grabX + 150;
            editorRenderer.mouseY = grabY - 60;
            renderFrame(editor, editorRenderer, editorImage);
            editorRenderer.mouseX = grabX + 300;
            editorRenderer.mouseY = grabY - 120;
            renderFrame(editor, editorRenderer, editorImage);
            editorRenderer.mousePressed = false;
            renderFrame(editor, editorRenderer, editorImage);
            double dropFractionX = (grabX + 300) / (double) dragWidth;
            double dropFractionY = (grabY - 120) / (double) dragHeight;
            ok &= report(editor.selectedSlot == 3
                && Math.abs(editor.overrideX[3] - dropFractionX) < 0.002
                && Math.abs(editor.overrideY[3] - dropFractionY) < 0.002,
                "arrastrar el palo con el dedo lo corre y lo deja elegido ("
                + Math.round(editor.overrideX[3] * dragWidth) + ", " + Math.round(editor.overrideY[3] * dragHeight) + ")");
            int[] sizeBox = editorRenderer.hitboxes.get("acomodar:tamano");
            // A tap in the middle of the size bar must set 1.3 and make render return false. The
            // later tap on acomodar:listo must make it return true.
            boolean sliderFits = dragTo(editor, editorRenderer, editorImage, sizeBox);
            ok &= report(sizeBox != null && Math.abs(editor.buttonScale[3] - 1.3) < 1e-9 && !sliderFits,
                "tocar la barra del Tamaño lo cambia (" + Math.round(editor.buttonScale[3] * 100) + " %)");
            int[] opacityBox = editorRenderer.hitboxes.get("acomodar:opacidad");
            dragTo(editor, editorRenderer, editorImage, opacityBox);
            ok &= report(Math.abs(editor.buttonOpacity[3] - 0.5) < 1e-9,
                "y la de la Opacidad (" + Math.round(editor.buttonOpacity[3] * 100) + " %)");
            int[] disableBox = editorRenderer.hitboxes.get("acomodar:apagar");
            dragTo(editor, editorRenderer, editorImage, disableBox);
            boolean nowDisabled = editor.buttonDisabled[3];
            // A play-mode render afterwards must give the disabled stick radius 0. Pointer 9 at
            // its old position must not grab anything.
            renderLayout(editor, dragWidth, dragHeight, new BufferedImage(dragWidth, dragHeight, BufferedImage.TYPE_INT_RGB));
            float[] joyOff = TouchOverlay.copyJoyState();
            boolean paletteGone = joyOff != null && joyOff[2] == 0
                && !TouchOverlay.onPointerDown(9, (float) (editor.overrideX[3] * dragWidth), (float) (editor.overrideY[3] * dragHeight));
            TouchOverlay.resetTouch();
            ok &= report(nowDisabled && paletteGone,
                "\"Deshabilitar botón\" lo saca del juego: el palo no está y un dedo ahí no agarra nada");
            int[] gridBox = editorRenderer.hitboxes.get("acomodar:cuadricula");
            // Turns the grid on, then drags the chat slot by 133, -57. Its final pixel position
            // must be a whole multiple of round(base scale × 40).
            dragTo(editor, editorRenderer, editorImage, gridBox);
            int[] chatBox = editorRenderer.hitboxes.get("acomodar:chat");
            editorRenderer.hoverX = chatBox[0] + chatBox[2] / 2;
            editorRenderer.hoverY = chatBox[1] + chatBox[3] / 2;
            editorRenderer.mouseX = editorRenderer.hoverX;
            editorRenderer.mouseY = editorRenderer.hoverY;
            editorRenderer.mousePressed = true;
            renderFrame(editor, editorRenderer, editorImage);
            editorRenderer.mouseX += 133;
            editorRenderer.mouseY -= 57;
            renderFrame(editor, editorRenderer, editorImage);
            editorRenderer.mousePressed = false;
            renderFrame(editor, editorRenderer, editorImage);
            int gridSize = (int) Math.round(TouchOverlay.computeBaseScale(dragWidth, dragHeight) * 40);
            double gridX = editor.overrideX[2] * dragWidth;
            double gridY = editor.overrideY[2] * dragHeight;
            ok &= report(editor.gridVisible && Math.abs(gridX / gridSize - Math.round(gridX / gridSize)) < 1e-6
                && Math.abs(gridY / gridSize - Math.round(gridY / gridSize)) < 1e-6,
                "con la cuadrícula, la pieza soltada queda sobre la cuadrícula ("
                + Math.round(gridX) + ", " + Math.round(gridY) + " cada " + gridSize + ")");
            int[] shieldBox = editorRenderer.hitboxes.get("acomodar:escudo");
            editorRenderer.hoverX = shieldBox[0] + shieldBox[2] / 2;
            editorRenderer.hoverY = shieldBox[1] + shieldBox[3] / 2;
            editorRenderer.mouseX = editorRenderer.hoverX;
            editorRenderer.mouseY = editorRenderer.hoverY;
            editorRenderer.mousePressed = true;
            renderFrame(editor, editorRenderer, editorImage);
            // Drags the shield far off-screen; its box must stay pinned so its corner plus 6 is
            // not below -1.
            editorRenderer.mouseX = -500;
            editorRenderer.mouseY = -500;
            renderFrame(editor, editorRenderer, editorImage);
            editorRenderer.mousePressed = false;
            renderFrame(editor, editorRenderer, editorImage);
            int[] shieldFinal = editorRenderer.hitboxes.get("acomodar:escudo");
            ok &= report(shieldFinal != null && shieldFinal[0] + 6 >= -1 && shieldFinal[1] + 6 >= -1,
                "arrastrado afuera de la pantalla, queda pegado al borde (no se pierde)");
            if (png != null) {
                // The editor image is saved here, before Listo closes the editor.
                ImageIO.write(editorImage, "png", new File(png.replace(".png", "") + "-editor.png"));
            }
            ok &= report(dragTo(editor, editorRenderer, editorImage, editorRenderer.hitboxes.get("acomodar:listo")),
                "LISTO avisa que se terminó");
            String arranged = editor.serialize();
            // The saved text must carry the ":1.3:0.5:1" run for the size 1.3 and opacity 0.5
            // chosen above, an escudo entry and the grid flag.
            ok &= report(arranged.contains(":1.3:0.5:1") && arranged.contains("escudo=") && arranged.contains("grilla=1"),
                "y lo que se acomodó queda para guardar (" + arranged + ")");
            TouchOverlay afterRestart = new TouchOverlay();
            afterRestart.deserialize(arranged);
            ok &= report(afterRestart.serialize().equals(arranged)
                && afterRestart.buttonDisabled[3] && afterRestart.buttonOpacity[3] == 0.5,
                "y se vuelve a leer igual (la opacidad y deshabilitado incluidos)");
            dragTo(editor, editorRenderer, editorImage, editorRenderer.hitboxes.get("acomodar:todo"));
            ok &= report(editor.serialize().equals("todos=1.0") && editor.selectedSlot == -1,
                "Restablecer vuelve todo a como venía");
            if (png != null) {
                ImageIO.write(imagePhone, "png", new File(png.replace(".png", "") + "-21x9-antes.png"));
                ImageIO.write(image, "png", new File(png.replace(".png", "") + "-21x9-ahora.png"));
                System.out.println("hoja: " + png.replace(".png", "") + "-{21x9-antes,21x9-ahora,editor}.png");
            }
        } finally {
            // Restored even if a check throws, so later code sees the original global scale.
            ImageSupport.scale = savedScale;
        }
        System.out.println(ok ? "ACOMODAR BIEN" : "ACOMODAR: HAY ALGO MAL");
        if (!ok) {
            // Runs after the finally block, so the scale is already restored when the process
            // exits with 1.
            System.exit(1);
        }
    }

    /**
     * Calls endFrame and clearDirty before drawing and clearJoy after, in the same order as
     * renderLayout. It returns render's result, which the editor checks use to detect the
     * finishing tap.
     */
    private static boolean renderFrame(TouchOverlay overlay, UiPainter renderer, BufferedImage image) {
        Graphics2D graphics = image.createGraphics();
        renderer.endFrame();
        TouchOverlay.clearDirty();
        boolean live = overlay.render(graphics, renderer, image.getWidth(), image.getHeight());
        TouchOverlay.clearJoy();
        graphics.dispose();
        return live;
    }

    /**
     * Despite its name, this performs one tap at the centre of the box via setPointer and a single
     * frame. A null box returns false without rendering.
     */
    private static boolean dragTo(TouchOverlay overlay, UiPainter renderer, BufferedImage image, int[] box) {
        if (box == null) {
            return false;
        }
        int x = box[0] + box[2] / 2;
        int y = box[1] + box[3] / 2;
        renderer.mouseX = x;
        renderer.mouseY = y;
        renderer.setPointer(x, y, false);
        return renderFrame(overlay, renderer, image);
    }
}
