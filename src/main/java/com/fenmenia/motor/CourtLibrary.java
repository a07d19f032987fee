/*
 * Keeps the catalogue of courts a user can pick from and loads, saves and deletes their
 * definitions. listCourts builds one cached list from three sources in a fixed order: the factory
 * stadiums in Stadium.NAMES, the bundled resource courts and the user's .hbs files. Each entry
 * records how its text or stadium is reached. findCourt, readCourtText and loadCourt read through
 * that list. saveCourt and deleteCourt change the user folder and drop the cache so the next
 * listing rebuilds it.
 */
package com.fenmenia.motor;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

final class CourtLibrary {
    /**
     * Base names of bundled courts, resolved by readResource under /canchas/ with an .hbs suffix.
     */
    private static final String[] BUILTIN_COURTS = {
            "nanduti-futsal-x3", "nanduti-futsal-x4", "nanduti-futsal-x5",
            "nanduti-futsal-x7", "Training"
    };

    /**
     * Exactly one source field is set per entry: builtinIndex for factory stadiums, resourceName
     * for bundled courts, or file for user files.
     */
    static final class CourtEntry {
        String label; // "fabrica:i", "adentro:nombre" or "archivo:nombre"
        String courtName;
        int builtinIndex = -1;
        String resourceName;
        Path file;
    }

    /** When set, user court files are neither listed nor written. */
    boolean readOnly;
    /**
     * Built lazily by listCourts and set back to null by saveCourt and deleteCourt, so the next
     * call rescans every source.
     */
    private List<CourtEntry> cache;

    /** Folder holding the user's court files. */
    static Path userCourtsDir() {
        return Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "canchas");
    }

    private static String readResource(String name) throws Exception {
        // Looks on the classpath first and falls back to Ventana.loadCancha.
        try (InputStream in = CourtLibrary.class.getResourceAsStream("/canchas/" + name + ".hbs")) {
            if (in != null)
                return new String(StreamUtils.readAll(in), StandardCharsets.UTF_8);
        }
        return Ventana.loadCancha(name);
    }

    /** Decodes the file as UTF-8, falling back to ISO-8859-1. */
    static String readText(Path file) throws Exception {
        byte[] raw = Files.readAllBytes(file);
        try {
            // The decoder reports malformed input by throwing instead of substituting characters,
            // which is what triggers the fallback.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString();
        } catch (CharacterCodingException e) {
            // ISO-8859-1 maps every byte to a character, so this branch cannot fail.
            return new String(raw, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Bundled or user courts whose text fails to read or parse are left out silently. The same
     * list object is returned on every call until the cache is cleared.
     */
    List<CourtEntry> listCourts() {
        if (cache != null)
            return cache;
        List<CourtEntry> out = new ArrayList<>();
        for (int i = 0; i < Stadium.NAMES.length; i++) {
            CourtEntry e = new CourtEntry();
            e.label = "fabrica:" + i;
            e.courtName = Stadium.NAMES[i];
            e.builtinIndex = i;
            out.add(e);
        }
        for (String base : BUILTIN_COURTS) {
            try {
                CourtEntry e = new CourtEntry();
                e.label = "adentro:" + base;
                e.resourceName = base;
                // The bundled JSON is parsed now only to show the stadium's own name. The full
                // load happens again in loadCourt.
                e.courtName = Stadium.fromJson(readResource(base)).name;
                out.add(e);
            } catch (Exception ignored) {
            }
        }
        if (!readOnly && Files.isDirectory(userCourtsDir())) {
            try (Stream<Path> files = Files.list(userCourtsDir())) {
                // Sorting by path gives a stable order for the user files.
                for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                    if (!p.getFileName().toString().toLowerCase().endsWith(".hbs"))
                        continue;
                    try {
                        CourtEntry e = new CourtEntry();
                        e.label = "archivo:" + p.getFileName();
                        e.file = p;
                        // Files.readString throws on bytes that are not valid UTF-8, so such files
                        // end up skipped by the catch below.
                        e.courtName = Stadium.fromJson(Files.readString(p, StandardCharsets.UTF_8)).name;
                        out.add(e);
                    } catch (Exception ignored) {
                        // unreadable files are skipped
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return cache = out;
    }

    /**
     * Linear scan over the listing, which may build it. The first entry whose label matches wins,
     * and an unknown label gives null.
     */
    CourtEntry findCourt(String label) {
        if (label == null)
            return null;
        for (CourtEntry e : listCourts()) {
            if (e.label.equals(label))
                return e;
        }
        return null;
    }

    String readCourtText(CourtEntry e) throws Exception {
        if (e.file != null)
            return Files.readString(e.file, StandardCharsets.UTF_8);
        if (e.resourceName != null)
            return readResource(e.resourceName);
        // Factory entries have no text form; callers must go through loadCourt, which checks
        // builtinIndex first.
        throw new IllegalArgumentException("Las canchas de HaxBall no son un archivo");
    }

    Stadium loadCourt(CourtEntry e) throws Exception {
        // A factory index takes priority over any text source.
        if (e.builtinIndex >= 0)
            return Stadium.forIndex(e.builtinIndex);
        return Stadium.fromJson(readCourtText(e));
    }

    void saveCourt(String json, Stadium cancha) {
        if (readOnly)
            return;
        try {
            // Every character other than a letter, digit, space, dot, underscore or hyphen becomes
            // "_", so "Mi/Cancha" turns into "Mi_Cancha".
            String safe = cancha.name.replaceAll("[^\\p{L}\\p{N} ._-]", "_").trim();
            if (safe.isEmpty())
                safe = "cancha";
            // Capped at 60 characters and trimmed again, in case the cut leaves a trailing space.
            if (safe.length() > 60)
                safe = safe.substring(0, 60).trim();
            // the checksum in the name keeps different courts with the same name apart
            Path dest = userCourtsDir().resolve(safe + " (" + cancha.checksum() + ").hbs");
            // The temporary file sits in the same folder as the target, so the move below replaces
            // the target in one step.
            Path temp = userCourtsDir().resolve(dest.getFileName() + ".tmp");
            Files.createDirectories(userCourtsDir());
            Files.write(temp, json.getBytes(StandardCharsets.UTF_8));
            Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING);
            // Only reached when the write and the move succeed. Any failure is swallowed, and the
            // cache is kept.
            cache = null;
        } catch (Exception ignored) {
        }
    }

    /** Deletes a user court file; other entries are left alone. */
    void deleteCourt(CourtEntry e) {
        if (e == null || e.file == null)
            return;
        try {
            Files.deleteIfExists(e.file);
        } catch (Exception ignored) {
        }
        // Cleared even when deletion failed, so the next listing reflects whatever is actually on
        // disk.
        cache = null;
    }

}
