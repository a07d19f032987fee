package com.fenmenia.motor;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Enganches con la plataforma. En el escritorio casi todos son vacíos: Java2D
 * deja de acelerar una imagen en cuanto se toma su raster, así que no hay nada
 * que avisar antes ni después de tocar sus píxeles.
 */
final class ImageSupport {
    /** Milímetros de pantalla por píxel; 0 cuando no se sabe. */
    static double scale;

    private ImageSupport() {
    }

    /** Espera corta dentro de un bucle de espera activa. */
    static void spinWait() {
        Thread.onSpinWait();
    }

    static void exit(int code) {
        System.exit(code);
    }

    /** Candado de multidifusión mientras escucha la LAN; el escritorio no lo necesita. */
    static void setLanActive(boolean active) {
    }

    /** Después de leer los píxeles de {@code img} directamente. */
    static void afterRead(BufferedImage img) {
    }

    /** Después de escribir los píxeles de {@code img} directamente. */
    static void afterWrite(BufferedImage img) {
    }

    static void prepareColorImage(BufferedImage img) {
    }

    static void prepareGrayImage(BufferedImage img) {
    }

    /** Carga de un archivo por otra vía que el cuadro de archivos; el escritorio no la tiene. */
    static boolean tryLoad(String filter, Consumer<Path> onPath) {
        return false;
    }
}
