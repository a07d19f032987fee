/*
 * Translates Spanish interface text into the selected language using a tab-separated table read
 * once from the classpath resource /idiomas/textos.tsv. setLanguage picks the language and loads
 * the table when needed. translate answers from a cache keyed by source text, or else calls
 * lookup, which tries the exact key, then the trimmed key, then fragment replacement. Shared state
 * lives in static volatile fields that load publishes together, and the cache is emptied on every
 * language change because its keys carry no language.
 */
package com.fenmenia.motor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Localizer {

    private Localizer() { }

    /**
     * Index 0 is Spanish, the language of the table keys; the other four codes map to translation
     * columns 1 to 4 and to slots 0 to 3.
     */
    static final String[] LANG_CODES = {"es", "en", "pt", "gn", "fr"};
    static final String[] LANG_NAMES = {"Español", "English", "Português", "Avañe'ẽ (Guaraní)", "Français"};

    /**
     * Index into LANG_CODES; 0 means text is returned untranslated.
     */
    private static volatile int current = 0;
    /**
     * Spanish key to its translations, one element per target slot, null where a column is empty;
     * stays null until load runs.
     */
    private static volatile Map<String, String[]> table;
    /**
     * Fragments stored as key followed by the four translations, sorted longest key first.
     */
    private static volatile List<String[]> patterns;
    /**
     * For each target slot, every translation found in the table; it starts empty so that
     * translate's bounds check skips it before load.
     */
    private static volatile Set<String>[] wordSets = new Set[0];
    /**
     * Holds results for the current language only.
     */
    private static final Map<String, String> cache = new ConcurrentHashMap<>();

    /**
     * Unknown or null codes fall back to 0, so "de" selects Spanish.
     */
    static int indexOfLanguage(String code) {
        if (code != null) {
            for (int i = 0; i < LANG_CODES.length; i++) {
                if (LANG_CODES[i].equalsIgnoreCase(code)) return i;
            }
        }
        return 0;
    }

    static String detectLanguage() {
        int index = indexOfLanguage(Locale.getDefault().getLanguage());
        return LANG_CODES[index];
    }

    static String currentLanguage() { return LANG_CODES[current]; }
    static int getCurrentIndex() { return current; }

    /**
     * Clearing drops results made for the previous language; Spanish needs no table, so load is
     * skipped for it.
     */
    static void setLanguage(String code) {
        int wanted = indexOfLanguage(code);
        if (wanted == current) return;
        current = wanted;
        cache.clear();
        if (wanted != 0) load();
    }

    static String translate(String spanish) {
        int language = current;
        if (language == 0
                || spanish == null || spanish.isEmpty()) return spanish;
        String cached = cache.get(spanish);
        if (cached != null) return cached;
        Map<String, String[]> map = table;
        if (map == null) {
            load();
            map = table;
            if (map == null) return spanish;
        }
        // The slot skips Spanish: French, at index 4, reads slot 3.
        int slot = language - 1;
        // Text already in the target language is returned unchanged unless it is also a source key.
        if (slot < wordSets.length && wordSets[slot].contains(spanish) && !map.containsKey(spanish)) {
            return spanish;
        }
        String result = lookup(spanish, slot, map);
        // Past 6000 entries the whole cache is dropped rather than trimmed.
        if (cache.size() > 6000) cache.clear();
        cache.put(spanish, result);
        // A language change made during this call may have cleared the cache before the put above.
        if (current != language) cache.remove(spanish, result);
        return result;
    }

    private static String lookup(String text, int slot, Map<String, String[]> map) {
        String[] row = map.get(text);
        if (row != null && row[slot] != null) return row[slot];
        String trimmed = text.trim();
        // Surrounding whitespace is kept: for "  Hola " the key "Hola" is looked up and its
        // translation is put back between the same two leading spaces and one trailing space.
        if (!trimmed.isEmpty() && trimmed.length() != text.length()) {
            String[] trimmedRow = map.get(trimmed);
            if (trimmedRow != null && trimmedRow[slot] != null) {
                int start = text.indexOf(trimmed);
                return text.substring(0, start) + trimmedRow[slot]
                        + text.substring(start + trimmed.length());
            }
        }
        String result = text;
        // Every fragment that has a translation is replaced wherever it occurs, in longest-first
        // order; text with no match comes back unchanged.
        for (String[] pattern : patterns) {
            if (pattern[slot + 1] != null && result.contains(pattern[0])) {
                result = result.replace(pattern[0], pattern[slot + 1]);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static synchronized void load() {
        // The table is built only once: a missing resource or a read error still publishes
        // whatever was read, so later calls never retry.
        if (table != null) return;
        var map = new HashMap<String, String[]>();
        var pat = new ArrayList<String[]>();
        var sets = (Set<String>[]) new Set[LANG_CODES.length - 1];
        for (int i = 0; i < sets.length; i++) sets[i] = new HashSet<>();
        try (InputStream in = Localizer.class.getResourceAsStream("/idiomas/textos.tsv")) {
            if (in != null) {
                var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // The -1 limit keeps trailing empty columns; columns missing from a short line
                    // become null.
                    String[] parts = line.split("\t", -1);
                    if (parts.length < 2) continue;
                    String key = unescape(parts[0]);
                    String[] langs = new String[LANG_CODES.length - 1];
                    for (int i = 0; i < langs.length; i++) {
                        String value = (i + 1) < parts.length ? unescape(parts[i + 1]) : "";
                        langs[i] = value.isEmpty() ? null : value;
                        if (langs[i] != null) sets[i].add(langs[i]);
                    }
                    if (isTranslatable(key)) {
                        String[] entry = new String[LANG_CODES.length];
                        entry[0] = key;
                        System.arraycopy(langs, 0, entry, 1, langs.length);
                        pat.add(entry);
                    }
                    // A repeated key replaces the earlier row here, while every qualifying copy
                    // stays in the fragment list.
                    map.put(key, langs);
                }
            }
        } catch (Exception e) {
            System.err.println("[idioma] no se pudo leer la tabla: " + e);
        }
        // Longest fragments first so substring replacement prefers the most specific match.
        pat.sort((a, b) -> b[0].length() - a[0].length());
        // table is written last and translate reads it first, so seeing a non-null table also
        // guarantees seeing these two volatile writes.
        wordSets = sets;
        patterns = pat;
        table = map;
    }

    /** True for fragments meant to be replaced inside longer texts (edge spaces or brackets). */
    static boolean isTranslatable(String s) {
        // " de " and "Gol (" qualify; "ab" is too short.
        if (s.length() < 3) return false;
        char first = s.charAt(0);
        char last = s.charAt(s.length() - 1);
        return (first == ' ' || last == ' ' || last == '(' || last == '«'
                    || first == '»' || first == ')');
    }

    /**
     * A backslash before n or t gives a newline or tab, before any other character gives that
     * character (so a doubled backslash gives one), and a final lone backslash is kept.
     */
    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) return s;
        var sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                if (next == 'n') next = '\n';
                else if (next == 't') next = '\t';
                sb.append(next);
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Loading first means the row and fragment counts are never read from null fields.
     */
    static int[] getLoadedCounts() {
        load();
        return new int[] { table.size(), patterns.size() };
    }
}
