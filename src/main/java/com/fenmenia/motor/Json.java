/*
 * Turns lenient JSON text into nested LinkedHashMap, ArrayList, Double, String, Boolean or null
 * values by recursive descent over one shared cursor. parse makes a fresh instance per text, reads
 * exactly one value and demands that only whitespace or comments follow it. parseValue picks the
 * reader from the current character, and the object and array loops call skipSpace between tokens
 * before recursing into parseValue for each member. The static as/opt helpers then check the types
 * of the parsed result instead of casting blindly.
 */
package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lector de JSON sencillo.
 * Convierte el texto en objetos de Java ({@code Map}, {@code List}, número,
 * texto, booleano o {@code null}); {@code asMap, asList, optNumber y optString}
 * nunca fallan (si el dato es de otro tipo, devuelven {@code null} o el valor
 * por defecto).
 *
 * <p>Acepta comentarios, comas sobrantes, claves sin comillas y comillas simples.
 */
final class Json {

    private final String source;
    /**
     * Index of the next unread character; each parse method is entered with pos on its first
     * character and leaves it just past what it consumed.
     */
    private int pos;

    private Json(String source) {
        this.source = source;
    }

    /** Lee un texto JSON y lo convierte a objetos de Java. */
    @SuppressWarnings("unchecked")
    static Object parse(String text) {
        Json parser = new Json(text);
        parser.skipSpace();
        Object value = parser.parseValue();
        parser.skipSpace();
        // For "1 2" the value 1 is read, space is skipped to pos 2, and the 2 that remains is
        // rejected.
        if (parser.pos < parser.source.length()) {
            throw parser.error("sobra texto");
        }
        return value;
    }

    /** Devuelve el objeto como {@code Map} o {@code null} si no lo es. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** Devuelve la lista o {@code null} si no lo es. */
    @SuppressWarnings("unchecked")
    static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    /** Devuelve el número o el valor por defecto si no hay número. */
    static double optNumber(Object value, double defaultValue) {
        // parseNumber always yields a Double, so text like "3" arrives here as 3.0.
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    /** Devuelve el texto o el valor por defecto si no hay texto. */
    static String optString(Object value, String defaultValue) {
        return value instanceof String ? (String) value : defaultValue;
    }

    private RuntimeException error(String message) {
        // The reported position is the zero-based character offset where reading stopped.
        return new IllegalArgumentException("JSON: " + message + " (en la letra " + pos + ")");
    }

    private void skipSpace() {
        while (pos < source.length()) {
            char c = source.charAt(pos);
            // A byte order mark is skipped wherever whitespace is allowed, not only at the very
            // start.
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\uFEFF') {
                pos++;
            } else if (c == '/' && pos + 1 < source.length() && source.charAt(pos + 1) == '/') {
                while (pos < source.length() && source.charAt(pos) != '\n') pos++;
            } else if (c == '/' && pos + 1 < source.length() && source.charAt(pos + 1) == '*') {
                int end = source.indexOf("*/", pos + 2);
                // An unterminated block comment swallows the rest of the text instead of raising
                // an error.
                pos = end < 0 ? source.length() : end + 2;
            } else {
                break;
            }
        }
    }

    private Object parseValue() {
        if (pos >= source.length()) throw error("se terminó antes de tiempo");
        char c = source.charAt(pos);
        if (c == '{') return parseObject();
        if (c == '[') return parseArray();
        if (c == '"' || c == '\'') return parseString();
        // Only the prefix is matched, so in "trueX" the X is left for the caller to reject.
        if (source.startsWith("true", pos)) {
            pos += 4;
            return true;
        }
        if (source.startsWith("false", pos)) {
            pos += 5;
            return false;
        }
        if (source.startsWith("null", pos)) {
            pos += 4;
            return null;
        }
        return parseNumber();
    }

    private Map<String, Object> parseObject() {
        Map<String, Object> map = new LinkedHashMap<>();
        pos++; // {
        while (true) {
            skipSpace();
            if (pos >= source.length()) throw error("objeto sin cerrar");
            if (source.charAt(pos) == '}') {
                pos++;
                return map;
            }
            String key;
            char c = source.charAt(pos);
            if (c == '"' || c == '\'') {
                key = parseString();
            } else {
                int start = pos;
                // Character.isLetterOrDigit accepts any Unicode letter or digit, so keys like
                // "año" need no quotes.
                while (pos < source.length() && (Character.isLetterOrDigit(source.charAt(pos))
                        || source.charAt(pos) == '_' || source.charAt(pos) == '$')) {
                    pos++;
                }
                if (pos == start) throw error("esperaba una clave");
                key = source.substring(start, pos);
            }
            skipSpace();
            if (pos >= source.length() || source.charAt(pos) != ':') throw error("esperaba ':'");
            pos++;
            skipSpace();
            // A repeated key overwrites the earlier value, and LinkedHashMap keeps the key at its
            // first position.
            map.put(key, parseValue());
            skipSpace();
            // The comma is optional, so "{a:1 b:2}" and a trailing comma before the brace are both
            // accepted.
            if (pos < source.length() && source.charAt(pos) == ',') pos++;
        }
    }

    private List<Object> parseArray() {
        List<Object> list = new ArrayList<>();
        pos++; // [
        while (true) {
            skipSpace();
            if (pos >= source.length()) throw error("lista sin cerrar");
            if (source.charAt(pos) == ']') {
                pos++;
                return list;
            }
            list.add(parseValue());
            skipSpace();
            // Members may also be separated by whitespace alone, but "[1,,2]" still fails because
            // the second comma reaches parseNumber.
            if (pos < source.length() && source.charAt(pos) == ',') pos++;
        }
    }

    private String parseString() {
        char quote = source.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < source.length()) {
            char c = source.charAt(pos++);
            // Only the quote that opened the string closes it, so 'it"s' keeps its double quote as
            // a literal character.
            if (c == quote) return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // A backslash as the last character leaves the loop and ends in the
            // unterminated-string error.
            if (pos >= source.length()) break;
            char e = source.charAt(pos++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (pos + 4 > source.length()) throw error("texto sin cerrar");
                    sb.append((char) Integer.parseInt(source.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                // Any other escaped character is kept as is, which covers \", \\, \/ and \'.
                default: sb.append(e);
            }
        }
        throw error("texto sin cerrar");
    }

    private Double parseNumber() {
        int start = pos;
        // Infinity / NaN no son JSON estándar, pero se aceptan.
        if (source.startsWith("Infinity", start)) {
            pos += 8;
            return Double.POSITIVE_INFINITY;
        }
        // pos still equals start here; this test comes before the scan because the scan would
        // otherwise stop "-Infinity" at the minus sign.
        if (source.startsWith("-Infinity", pos)) {
            pos += 9;
            return Double.NEGATIVE_INFINITY;
        }
        if (source.startsWith("NaN", pos)) {
            pos += 3;
            return Double.NaN;
        }
        while (pos < source.length() && "+-0123456789.eE".indexOf(source.charAt(pos)) >= 0) pos++;
        if (pos == start) throw error("no entiendo este valor");
        // The scan only collects allowed characters, so runs like "1-2" or "1.2.3" get through it
        // and are rejected by Double.parseDouble.
        return Double.parseDouble(source.substring(start, pos));
    }
}
