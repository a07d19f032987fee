package com.fenmenia.motor;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Los emojis que uno manda en la sala en lugar del avatar: la rueda con los que hay, el elegido y
 * sus imágenes, que se bajan de la web. Un emoji viaja como avatar con un solo carácter de uso
 * privado (encode/decode), así los demás saben que no son letras.
 */
final class EmojiStore {

    /** Un emoji de la rueda: su número y la clave con que se lo pidió. */
    static final class EmojiEntry {
        final int number;
        final String code;

        EmojiEntry(int number, String code) {
            this.number = number;
            this.code = code;
        }
    }

    /** El primer carácter de uso privado del plano 15: el emoji 0. */
    private static final int FIRST = 0xF0000, LAST = 0xFFFFD;

    private final NanduWebClient session;
    /** Dirección de la imagen de cada clave, en el orden en que llegaron. */
    private final Map<String, String> urls = new ConcurrentHashMap<>();
    private final List<String> order = new ArrayList<>();
    private List<EmojiEntry> wheel = new ArrayList<>();
    private boolean stale = true;
    /** La posición elegida en la rueda; se toma módulo su largo. */
    int index;

    EmojiStore(NanduWebClient session) {
        this.session = session;
    }

    /** El avatar que lleva el emoji número n. */
    static String encode(int number) {
        return new String(Character.toChars(FIRST + number));
    }

    /** El número del emoji de un avatar, o -1 si el avatar no es un emoji. */
    static int decode(String avatar) {
        if (avatar == null || avatar.isEmpty()) return -1;
        int cp = avatar.codePointAt(0);
        return avatar.length() == Character.charCount(cp) && cp >= FIRST && cp <= LAST ? cp - FIRST : -1;
    }

    /** La imagen de la clave (si es relativa, de la web); entra a la rueda. */
    synchronized void setUrl(String code, String url) {
        if (code == null || url == null) return;
        if (urls.put(code, url) == null) order.add(code);
        stale = true;
    }

    /** Rearma la rueda si cambió lo que hay. */
    synchronized void refresh() {
        if (!stale) return;
        stale = false;
        List<EmojiEntry> list = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) list.add(new EmojiEntry(i, order.get(i)));
        wheel = list;
    }

    /** Con otra cuenta la rueda se vuelve a armar en el próximo refresh. */
    synchronized void invalidate() {
        stale = true;
    }

    synchronized void clear() {
        urls.clear();
        order.clear();
        wheel = new ArrayList<>();
        index = 0;
        stale = false;
    }

    List<EmojiEntry> getWheel() {
        return wheel;
    }

    /** El emoji elegido; null con la rueda vacía. */
    EmojiEntry getCurrent() {
        List<EmojiEntry> w = wheel;
        return w.isEmpty() ? null : w.get(Math.floorMod(index, w.size()));
    }

    void advance(int delta) {
        index += delta;
    }

    /** La imagen del emoji número n, o null mientras baja o si no hay ninguno con ese número. */
    BufferedImage getImage(int number) {
        List<EmojiEntry> w = wheel;
        if (number < 0 || number >= w.size() || session == null) return null;
        return session.imageFor(urls.get(w.get(number).code));
    }
}
