package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * La lista de salas que muestra MenuRenderer: las propias que da la web (destacadas).
 * Sin internet queda en {@code localOnly} y vacía de salas de afuera.
 */
final class RoomList {

    /** Una sala de la lista, con lo que dibuja MenuRenderer. */
    static final class RoomEntry {
        String id = "";          // código para entrar
        String name = "";
        int players;
        int capacity;
        boolean locked;          // con contraseña
        String countryCode = ""; // vacío: sin bandera
        double distance = Double.NaN; // km; NaN si no se sabe
        int version = 9;         // menos de 9 se dibuja apagada
        boolean featured;        // sala propia, de la web
        String link;             // relé por donde se entra, si lo hay
    }

    /** Lo que se ve; se reemplaza entera en cada vuelta. */
    volatile List<RoomEntry> rooms = Collections.emptyList();
    volatile boolean loading;
    /** Se pidió otra vuelta mientras se cargaba. */
    private boolean pending;
    /** Aviso de arriba de la lista (null: ninguno). */
    volatile String notice;
    volatile String errorText;
    /** Sin internet: sólo la red local. */
    volatile boolean localOnly;
    /** Código de país detectado (null si no se supo). */
    volatile String nick;
    /** Las salas de la red local; se empiezan a escuchar en la primera vuelta. */
    volatile LanSession lan;
    /** De dónde salen las salas propias (null: ninguna). */
    volatile NanduWebClient web;
    /** Dónde está uno, para publicar la sala propia; NaN si no se supo. */
    volatile double latitude = Double.NaN;
    volatile double longitude = Double.NaN;

    double defaultLatitude() {
        return latitude;
    }

    double defaultLongitude() {
        return longitude;
    }

    /** Pide la lista otra vez, en otro hilo; mientras tanto {@code loading}. */
    synchronized void refresh() {
        if (loading) {
            pending = true;
            return;
        }
        loading = true;
        Thread t = new Thread(this::load, "lista-salas");
        t.setDaemon(true);
        t.start();
    }

    private void load() {
        try {
            List<RoomEntry> list = new ArrayList<>();
            NanduWebClient w = web;
            if (localOnly) {
                notice = "Sin internet: sólo se ven las salas de la red local.";
            } else if (w != null) {
                Map<String, Object> data = w.fetchRoomsNow();
                if (data == null && w.roomsFailed) {
                    errorText = "No se pudo leer la lista de salas.";
                } else {
                    errorText = null;
                }
                for (NanduWebClient.Room r : w.rooms) list.add(fromWeb(r));
            }
            LanSession l = lan;
            if (l == null) {
                lan = l = LanSession.start();
                l.onChange = this::refresh;    // una sala que aparece o se va rehace la lista
            }
            for (LanSession.LanPeer p : l.livePeers()) list.add(fromLan(p));
            rooms = list;
        } finally {
            synchronized (this) {
                loading = false;
                if (pending) {
                    pending = false;
                    refresh();
                }
            }
        }
    }

    private static RoomEntry fromWeb(NanduWebClient.Room r) {
        RoomEntry e = new RoomEntry();
        e.id = r.linkKey != null && !r.linkKey.isEmpty() ? r.linkKey : parse(r.link);
        e.name = r.name == null ? e.id : r.name;
        e.players = r.playerCount;
        e.capacity = r.capacity;
        e.locked = !r.open;
        e.countryCode = r.country == null ? "" : r.country;
        e.featured = true;
        return e;
    }

    /** Una sala de la red local: se entra por su propio cartero. */
    private static RoomEntry fromLan(LanSession.LanPeer p) {
        RoomEntry e = new RoomEntry();
        e.id = p.id;
        e.name = p.name;
        e.players = p.players;
        e.capacity = p.capacity;
        e.locked = p.passwordProtected;
        e.link = p.url();
        return e;
    }

    /**
     * Un link o un "c=..." queda en lo que sigue al primer "c=", hasta el próximo '&'
     * ("https://salas.example/?c=ABC&p=1" da "ABC"); otro texto, recortado.
     */
    static String normalize(String link) {
        if (link == null) return null;
        String s = link.trim();
        int ci = s.indexOf("c=");
        if (ci < 0) return s;
        s = s.substring(ci + 2);
        int amp = s.indexOf('&');
        return amp < 0 ? s : s.substring(0, amp);
    }

    /** El código pelado de un link o de un código: letras, cifras, '_' y '-'. */
    static String parse(String link) {
        String s = normalize(link);
        if (s == null) return null;
        int e = 0;
        while (e < s.length() && (Character.isLetterOrDigit(s.charAt(e)) || s.charAt(e) == '_' || s.charAt(e) == '-')) e++;
        return s.substring(0, e);
    }
}
