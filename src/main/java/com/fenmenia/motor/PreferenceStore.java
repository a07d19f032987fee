/*
 * Keeps user settings in a Properties object backed by ajustes.properties under the user's home
 * directory, read once in the constructor and written in full after every change. Typed getters
 * parse the stored strings and return the caller's default when a key is absent or unparseable.
 * setValue encodes the value, skips unchanged ones and then saves. Key bindings for two players
 * are stored as flat JSON objects mapping key names to action names, with built-in defaults when
 * nothing is stored. A read-only store neither reads nor writes the file, so it starts empty and
 * keeps changes in memory only.
 */
package com.fenmenia.motor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

final class PreferenceStore {

    /**
     * The action names that key maps bind keys to.
     */
    static final String[] ACTIONS = {"Up", "Down", "Left", "Right", "Kick", "ToggleChat"};

    /**
     * The camera (viewport) choices: the stored mode (-1 to 7) is its place in the list minus one.
     */
    static final String[] viewportModes = {"Dynamic", "Restricted 840x410", "Full 1x Zoom",
            "Full 1.25x Zoom", "Full 1.5x Zoom", "Full 1.75x Zoom", "Full 2x Zoom",
            "Full 2.25x Zoom", "Full 2.5x Zoom"};

    /**
     * The key name shown in its chip: without the "Key" prefix
     * ("KeyW" → "W", "ArrowLeft" stays as it is).
     */
    static String stripKeyPrefix(String keyName) {
        return keyName.startsWith("Key") ? keyName.substring(3) : keyName;
    }

    static Path settingsFile() {
        return Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "ajustes.properties");
    }

    /**
     * In-memory copy of the file, used under this object's lock by the synchronized methods.
     */
    private final Properties properties = new Properties();
    private final boolean readOnly;

    PreferenceStore(boolean readOnly) {
        this.readOnly = readOnly;
        if (!readOnly) {
            // A missing or unreadable file is ignored, leaving the store empty so every getter
            // returns its default.
            try (var fb = Files.newBufferedReader(settingsFile(), StandardCharsets.UTF_8)) {
                properties.load(fb);
            } catch (Exception ignored) { }
        }
    }

    /** Removes unpaired surrogate characters, keeping valid surrogate pairs. */
    static String stripSurrogates(String s) {
        if (s == null) return null;
        StringBuilder b = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean surrogate = Character.isSurrogate(c);
            if (Character.isHighSurrogate(c) && i + 1 < s.length()
                    && Character.isLowSurrogate(s.charAt(i + 1))) {
                if (b != null) {
                    b.append(c).append(s.charAt(i + 1));
                }
                i++;
            } else if (!surrogate) {
                if (b != null) b.append(c);
            } else {
                if (b == null) b = new StringBuilder(s.substring(0, i));
            }
        }
        return b == null ? s : b.toString();
    }

    /** Writes to a temporary file first, then replaces the settings file. */
    private void save() {
        if (readOnly) return;
        try {
            Path destination = settingsFile();
            // The settings file is replaced only after the new contents are fully written to the
            // sibling file; any I/O error is swallowed and the change lives only in memory.
            Path temporary = destination.resolveSibling("ajustes.properties.tmp");
            Files.createDirectories(destination.getParent());
            try (var fb = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                properties.store(fb, "Motor \u00d1andut\u00edHax");
            }
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) { }
    }

    /**
     * Values are entries of ACTIONS and several keys can share one action; insertion order is
     * kept, so a written map follows this order.
     */
    static Map<String, String> defaultKeys() {
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("ArrowUp", "Up");    defaults.put("KeyW", "Up");
        defaults.put("ArrowDown", "Down"); defaults.put("KeyS", "Down");
        defaults.put("ArrowLeft", "Left"); defaults.put("KeyA", "Left");
        defaults.put("ArrowRight", "Right"); defaults.put("KeyD", "Right");
        defaults.put("KeyX", "Kick");     defaults.put("Space", "Kick");
        defaults.put("ControlLeft", "Kick"); defaults.put("ControlRight", "Kick");
        defaults.put("ShiftLeft", "Kick");   defaults.put("ShiftRight", "Kick");
        defaults.put("Numpad0", "Kick");
        return defaults;
    }

    /**
     * Player 2 gets only the arrows and the right-hand and numpad kick keys.
     */
    static Map<String, String> defaultKeysPlayer2() {
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("ArrowUp", "Up");
        defaults.put("ArrowDown", "Down");
        defaults.put("ArrowLeft", "Left");
        defaults.put("ArrowRight", "Right");
        defaults.put("Numpad0", "Kick");
        defaults.put("ControlRight", "Kick");
        defaults.put("ShiftRight", "Kick");
        return defaults;
    }

    private synchronized Map<String, String> readKeyMap(String propertyName, Map<String, String> fallback) {
        String stored = properties.getProperty(propertyName);
        // Each defaults call builds a fresh map, so callers may change the fallback freely.
        if (stored == null) return fallback;
        try {
            Map<String, Object> parsed = Json.asMap(Json.parse(stored));
            Map<String, String> typed = new LinkedHashMap<>();
            for (var entry : parsed.entrySet()) {
                // Entries whose value is not a string are dropped; any RuntimeException while
                // parsing returns the whole fallback instead.
                if (entry.getValue() instanceof String s) typed.put(entry.getKey(), s);
            }
            return typed;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private void writeKeyMap(String propertyName, Map<String, String> keyMap) {
        StringBuilder b = new StringBuilder("{");
        for (var entry : keyMap.entrySet()) {
            // A length above 1 means an entry already follows the brace, so a comma is needed; a
            // map KeyW=Up, KeyX=Kick becomes {"KeyW":"Up","KeyX":"Kick"}.
            if (b.length() > 1) b.append(',');
            b.append('"').append(entry.getKey()).append("\":\"")
                    .append(entry.getValue()).append('"');
        }
        setValue(propertyName, b.append('}').toString());
    }

    boolean isReadOnly() { return readOnly; }

    synchronized boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) return defaultValue;
        // Only "0" and "false" read as false; any other stored text, such as "no", reads as true.
        return !("0".equals(value) || "false".equals(value));
    }

    synchronized double getDouble(String key, double defaultValue) {
        try {
            String value = properties.getProperty(key);
            return value == null ? defaultValue : Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    synchronized int getInt(String key, int defaultValue) {
        // Stored "2.5" gives 3 and "-2.5" gives -2, since Math.round rounds halves up.
        return (int) Math.round(getDouble(key, defaultValue));
    }

    synchronized String getString(String key, String defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : value;
    }

    synchronized void setValue(String key, Object value) {
        String encoded;
        // Booleans are stored as "1" and "0" so getBoolean reads them back; a null value removes
        // the key.
        if (value == null) encoded = null;
        else if (value instanceof Boolean bool) encoded = bool ? "1" : "0";
        else encoded = stripSurrogates(String.valueOf(value));
        String previous = properties.getProperty(key);
        // An unchanged value returns early, so only real changes cause a file write.
        if (Objects.equals(encoded, previous)) return;
        if (encoded == null) properties.remove(key); else properties.setProperty(key, encoded);
        save();
    }

    Map<String, String> getKeyMap(int playerNumber) {
        // Any number other than 2 is treated as player 1.
        return playerNumber == 2
                ? readKeyMap("nh_teclas_j2", defaultKeysPlayer2())
                : getPlayerKeys();
    }

    void setKeyMap(int playerNumber, Map<String, String> keyMap) {
        if (playerNumber == 2) writeKeyMap("nh_teclas_j2", keyMap);
        else setPlayerKeys(keyMap);
    }

    synchronized Map<String, String> getPlayerKeys() {
        return readKeyMap("player_keys", defaultKeys());
    }

    void setPlayerKeys(Map<String, String> keyMap) {
        writeKeyMap("player_keys", keyMap);
    }
}
