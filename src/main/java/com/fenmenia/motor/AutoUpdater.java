/*
 * Runs a newer downloaded build of the program in place of the installed 0.68 jar, and fetches
 * such builds in the background. launchDownloaded is called first with the program arguments. It
 * checks the staged jar in the update directory and counts the attempt. It then calls the
 * downloaded main class through a fresh class loader. startUpdater starts a daemon thread that
 * clears the attempt counter once the launch has lasted three seconds, then calls downloadUpdate
 * every twenty minutes. downloadUpdate verifies the libraries and the jar before writing listo.txt
 * last. restartWithNewVersion starts a new JVM on the installed jar without this class's
 * properties.
 */
package com.fenmenia.motor;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

final class AutoUpdater {

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private AutoUpdater() {}

    /**
     * Holds the version being run once a downloaded build is launched. Its presence makes
     * launchDownloaded return at once and turns auto-update on in isAutoUpdateEnabled. It is also
     * dropped from the JVM options on restart.
     */
    static final String relaunchedKey = "fenmenia.motor.relevado";
    /**
     * Records the installed jar's path before the class loader changes, so downloadUpdate and
     * restartWithNewVersion can still find it when running inside the downloaded jar.
     */
    static final String installedKey = "fenmenia.motor.instalado";

    /**
     * readJarVersion also requires this class's .class entry, so a jar without it never passes the
     * version checks.
     */
    private static final String mainClassName = "com.fenmenia.motor.Ventana";

    /**
     * Discards messages until startUpdater supplies a consumer.
     */
    static Consumer<String> logger = msg -> {};
    /**
     * Set once a verified build is staged; restartWithNewVersion does nothing while it is null.
     */
    static volatile String readyVersion;
    /**
     * Non-null only while downloadUpdate fetches files; its finally block clears it even on
     * failure.
     */
    static volatile String downloadingVersion;
    /**
     * Set by recordLaunch when this launch runs a newer version than the previous launch recorded.
     */
    static volatile String newerVersion;
    /**
     * Read and written only under the class lock in startUpdater, so at most one updater thread is
     * created.
     */
    private static Thread updaterThread;
    private static String[] programArgs = new String[0];

    static boolean isEnabled() {
        return isAutoUpdateEnabled();
    }

    /**
     * Returns true only after the downloaded main has run and returned; false tells the caller to
     * run the installed code. Any failed check or load deletes the staged build.
     */
    static boolean launchDownloaded(String[] args) {
        // Stored before the early returns, so restartWithNewVersion can pass the arguments on even
        // when no downloaded build runs.
        programArgs = args == null ? new String[0] : args.clone();
        if (System.getProperty(relaunchedKey) != null) return false;
        if (!isAutoUpdateEnabled()) return false;

        Path installed = findJarPath();
        if (installed != null) {
            System.setProperty(installedKey, installed.toString());
        }

        Path dir = updateDirectory();
        Path jar = dir.resolve("motor.jar");
        Path ready = dir.resolve("listo.txt");
        Path attempts = dir.resolve("intentos.txt");
        List<URL> urls = new ArrayList<>();
        String version;
        try {
            if (!Files.isRegularFile(jar) || !Files.isRegularFile(ready)) return false;
            // listo.txt holds the version on its first line and the jar's SHA-256 on its second;
            // \R accepts any line break.
            String[] data = new String(Files.readAllBytes(ready), StandardCharsets.UTF_8).split("\\R");
            version = data[0].trim();
            // Parts are compared as numbers: "0.69" is newer, but "0.7" is discarded because 7 <
            // 68.
            if (!isNewerVersion(version, "0.68")) {
                discardDownloaded("la instalada (0.68) ya es igual o más nueva que la bajada (" + version + ")");
                return false;
            }
            if (data.length < 2 || !data[1].trim().equalsIgnoreCase(sha256Hex(jar))) {
                discardDownloaded("lo bajado no coincide con su huella");
                return false;
            }
            // Non-numeric content throws NumberFormatException, which the catch below turns into
            // discarding the build.
            int tried = Files.isRegularFile(attempts)
                    ? Integer.parseInt(new String(Files.readAllBytes(attempts), StandardCharsets.UTF_8).trim())
                    : 0;
            // Two counted starts that recordLaunch never cleared mean the build failed twice, so a
            // third try is refused.
            if (tried >= 2) {
                discardDownloaded("la versión " + version + " no arrancó dos veces seguidas");
                return false;
            }
            // readJarVersion gives null when the main class or version.txt is missing, so such
            // jars also fail here.
            if (!version.equals(readJarVersion(jar))) {
                discardDownloaded("el .jar bajado no dice ser la versión " + version);
                return false;
            }
            urls.add(jar.toUri().toURL());
            // A single Class-Path library that findLibrary cannot locate discards the whole build.
            for (String libName : readClassPath(jar)) {
                Path lib = findLibrary(libName, installed);
                if (lib == null) {
                    discardDownloaded("le falta la librería " + libName);
                    return false;
                }
                urls.add(lib.toUri().toURL());
            }
            // Counted before launching, so a crash during startup still counts; recordLaunch
            // deletes the file once the build has run long enough.
            Files.write(attempts, String.valueOf(tried + 1).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            discardDownloaded("no se pudo leer lo bajado (" + e + ")");
            return false;
        }

        Method main;
        try {
            // The parent is the platform loader, not the application loader, so the installed
            // jar's classes are not visible and the downloaded jar's own copies load.
            URLClassLoader loader = new URLClassLoader(
                    urls.toArray(new URL[0]),
                    ClassLoader.getPlatformClassLoader());
            // Passing true runs static initializers now; any failure there reaches the Throwable
            // catch and discards the build.
            main = Class.forName(mainClassName, true, loader)
                    .getMethod("main", String[].class);
            // Code that loads classes or resources through the context loader then sees the
            // downloaded jar.
            Thread.currentThread().setContextClassLoader(loader);
        } catch (Throwable e) {
            discardDownloaded("la versión bajada no carga (" + e + ")");
            return false;
        }

        // Set only after loading succeeded; runningVersion then reports this version.
        System.setProperty(relaunchedKey, version);
        System.out.println("[motor] arranca la versión bajada " + version
                + " (la instalada es 0.68)");
        try {
            // Runs in the current thread and returns only when the downloaded main returns.
            main.invoke(null, (Object) programArgs);
            return true;
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the original exception; checked causes
            // are wrapped in RuntimeException.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A non-null log replaces the logger on every call, but only the first enabled call starts the
     * thread.
     */
    static synchronized void startUpdater(Consumer<String> log) {
        if (log != null) logger = log;
        if (updaterThread != null) return;
        if (!isAutoUpdateEnabled()) return;
        updaterThread = new Thread(() -> {
            try {
                // A build that dies within these three seconds keeps its attempt count, because
                // recordLaunch has not yet run.
                Thread.sleep(3_000);
                recordLaunch();
                // The loop ends only on interrupt; other failures of downloadUpdate are logged and
                // retried after 20 minutes.
                while (true) {
                    try {
                        downloadUpdate();
                    } catch (Exception e) {
                        logger.accept("[motor] no se pudo mirar si hay una versión nueva: " + e);
                    }
                    Thread.sleep(20 * 60_000L);
                }
            } catch (InterruptedException e) {
                return;
            }
        }, "motor-actualizador");
        // Daemon, so the thread does not keep the JVM alive after the program ends.
        updaterThread.setDaemon(true);
        updaterThread.start();
    }

    /**
     * The relaunch property counts only if it is newer than 0.68: "0.69" yields "0.69", while
     * "0.5" yields "0.68".
     */
    static String runningVersion() {
        String relaunched = System.getProperty(relaunchedKey);
        if (relaunched != null && isNewerVersion(relaunched, "0.68")) {
            return relaunched;
        }
        return "0.68";
    }

    /**
     * Clears the attempt counter, then compares the running version with ultima.txt. For example,
     * last "0.68" and running "0.69" sets newerVersion to "0.69". On a first launch the file is
     * absent and nothing is set. Any error is ignored.
     */
    private static void recordLaunch() {
        Path dir = updateDirectory();
        try {
            Files.deleteIfExists(dir.resolve("intentos.txt"));
            String running = runningVersion();
            Path lastFile = dir.resolve("ultima.txt");
            String last = Files.isRegularFile(lastFile)
                    ? new String(Files.readAllBytes(lastFile), StandardCharsets.UTF_8).trim()
                    : null;
            if (last != null && !last.equals(running) && isNewerVersion(running, last)) {
                newerVersion = running;
            }
            // The update directory may not exist yet on a first launch, and the write below needs
            // it.
            Files.createDirectories(dir);
            Files.write(lastFile, running.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true when a newer build is staged, whether already present or just downloaded.
     * Returns false on a non-200 reply, a malformed description, no newer version, a bad library
     * entry or a hash mismatch. Network and file errors propagate to the updater loop.
     */
    static boolean downloadUpdate() throws Exception {
        String base = NanduWebClient.baseUrl();
        // The timestamp makes each request URL distinct, so an intermediate cache cannot serve an
        // old description.
        String json = fetchText(base + "/descargas/motor.json?t=" + System.currentTimeMillis());
        if (json == null) return false;
        Map<String, Object> info = Json.asMap(Json.parse(json));
        Map<String, Object> program = info == null ? null : Json.asMap(info.get("programa"));
        if (program == null) return false;

        String version = Json.optString(program.get("version"), "");
        String jarName = Json.optString(program.get("nombre"), "");
        String sha = Json.optString(program.get("sha256"), "");
        // The version must be digits and dots, and the jar name cannot contain a slash, so it
        // stays a single path segment. The hash must have 64 characters, the length of a hex
        // SHA-256.
        if (!version.matches("[0-9.]+")
                || !jarName.matches("[A-Za-z0-9._-]+")
                || sha.length() != 64) {
            return false;
        }
        // Compared with the running version, so a relaunched 0.69 does not download 0.69 again.
        if (!isNewerVersion(version, runningVersion())) return false;

        Path dir = updateDirectory();
        Path jar = dir.resolve("motor.jar");
        Path ready = dir.resolve("listo.txt");
        Files.createDirectories(dir.resolve("lib"));
        // A jar with the published hash and a listo.txt starting with this version is reused
        // without downloading.
        if (Files.isRegularFile(jar) && Files.isRegularFile(ready)
                && sha.equalsIgnoreCase(sha256Hex(jar))
                && new String(Files.readAllBytes(ready), StandardCharsets.UTF_8)
                        .startsWith(version + "\n")) {
            readyVersion = version;
            return true;
        }

        downloadingVersion = version;
        try {
            // Entries that are not objects are skipped, but one with a bad name or hash stops the
            // whole update.
            List<Object> libs = Json.asList(program.get("libs"));
            Path installed = System.getProperty(installedKey) != null
                    ? Paths.get(System.getProperty(installedKey))
                    : findJarPath();
            if (libs != null) {
                for (Object item : libs) {
                    Map<String, Object> lib = Json.asMap(item);
                    if (lib == null) continue;
                    String libName = Json.optString(lib.get("nombre"), "");
                    String libSha = Json.optString(lib.get("sha256"), "");
                    if (!libName.matches("[A-Za-z0-9._-]+\\.jar")
                            || libSha.length() != 64) {
                        return false;
                    }
                    // A library already beside the installation or in the update lib directory is
                    // not fetched again.
                    if (findLibrary(libName, installed) != null) continue;
                    Path libFile = dir.resolve("lib").resolve(libName);
                    // Files are written under a .bajando name and moved after the hash check, so
                    // lib/ never holds an unverified file under its real name.
                    Path libTmp = dir.resolve("lib").resolve(libName + ".bajando");
                    logger.accept("[motor] bajo la librería " + libName + " para la versión " + version);
                    downloadFile(base + "/descargas/motor-lib/" + libName, libTmp);
                    if (!libSha.equalsIgnoreCase(sha256Hex(libTmp))) {
                        Files.deleteIfExists(libTmp);
                        logger.accept("[motor] la librería " + libName + " no coincide con su huella");
                        return false;
                    }
                    Files.move(libTmp, libFile, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            Path tmp = dir.resolve("motor.jar.bajando");
            logger.accept("[motor] bajo la versión " + version + " (la que corre es " + runningVersion() + ")");
            downloadFile(base + "/descargas/" + jarName + "?v=" + version, tmp);
            // Both the published hash and the version.txt inside the jar must match before the jar
            // is kept.
            if (!sha.equalsIgnoreCase(sha256Hex(tmp)) || !version.equals(readJarVersion(tmp))) {
                Files.deleteIfExists(tmp);
                logger.accept("[motor] lo que se bajó no es lo publicado: se descarta");
                return false;
            }
            // listo.txt goes first and comes back last through a temporary file and a move. A stop
            // in between leaves a jar without listo.txt, which launchDownloaded ignores.
            Files.deleteIfExists(ready);
            // A freshly staged build starts with no failed attempts.
            Files.deleteIfExists(dir.resolve("intentos.txt"));
            Files.move(tmp, jar, StandardCopyOption.REPLACE_EXISTING);
            Files.write(dir.resolve("listo.txt.tmp"),
                    (version + "\n" + sha + "\n").getBytes(StandardCharsets.UTF_8));
            Files.move(dir.resolve("listo.txt.tmp"), ready, StandardCopyOption.REPLACE_EXISTING);
            readyVersion = version;
            logger.accept("[motor] la versión " + version + " quedó lista: vale al volver a abrir");
            return true;
        } finally {
            downloadingVersion = null;
        }
    }

    /**
     * Returns false when nothing is staged, the installed jar is unknown or the process cannot
     * start. Otherwise it starts the new process, then calls ImageSupport.exit(0).
     */
    static boolean restartWithNewVersion() {
        if (readyVersion == null) return false;
        String installed = System.getProperty(installedKey);
        if (installed == null) {
            Path jar = findJarPath();
            if (jar != null) installed = jar.toString();
        }
        if (installed == null) return false;
        try {
            // javaw.exe is tried first on Windows and java.exe if it is missing; elsewhere both
            // paths are the same java binary.
            boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
            Path java = Paths.get(System.getProperty("java.home"), "bin",
                    windows ? "javaw.exe" : "java");
            if (!Files.isRegularFile(java)) {
                java = Paths.get(System.getProperty("java.home"), "bin",
                        windows ? "java.exe" : "java");
            }
            List<String> cmd = new ArrayList<>();
            cmd.add(java.toString());
            boolean nativeFlag = false;
            // Copies this JVM's options except this class's two properties and agent options, so
            // the new process starts without the relaunch marker.
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (arg.startsWith("-D" + relaunchedKey)
                        || arg.startsWith("-D" + installedKey)
                        || arg.startsWith("-agentlib")
                        || arg.startsWith("-javaagent")) {
                    continue;
                }
                if (arg.startsWith("--enable-native-access")) nativeFlag = true;
                cmd.add(arg);
            }
            // Adds --enable-native-access=ALL-UNNAMED only when no such option was already copied.
            if (!nativeFlag) {
                cmd.add("--enable-native-access=ALL-UNNAMED");
            }
            cmd.add("-jar");
            cmd.add(installed);
            // programArgs stays empty unless launchDownloaded ran.
            for (String a : programArgs) cmd.add(a);
            logger.accept("[motor] me reinicio para estrenar la versión " + readyVersion);
            new ProcessBuilder(cmd)
                    .directory(Paths.get(System.getProperty("user.dir")).toFile())
                    .inheritIO()
                    .start();
            ImageSupport.exit(0);
            return true;
        } catch (Exception e) {
            logger.accept("[motor] no me pude reiniciar: " + e);
            return false;
        }
    }

    /**
     * Checks in order: MOTOR_ACTUALIZAR "no" disables, "si" enables, and a relaunched build is
     * enabled. Otherwise it is enabled only when the jar sits in a directory named "programa".
     * Running from a classes directory yields no jar and disables it.
     */
    private static boolean isAutoUpdateEnabled() {
        String env = System.getenv("MOTOR_ACTUALIZAR");
        if ("no".equalsIgnoreCase(env)) return false;
        if ("si".equalsIgnoreCase(env)) return true;
        if (System.getProperty(relaunchedKey) != null) return true;
        Path jar = findJarPath();
        return jar != null
                && jar.getParent() != null
                && "programa".equalsIgnoreCase(String.valueOf(jar.getParent().getFileName()));
    }

    /**
     * A blank MOTOR_ACTUALIZACION_DIR is ignored and the user-home default is used.
     */
    static Path updateDirectory() {
        String env = System.getenv("MOTOR_ACTUALIZACION_DIR");
        if (env != null && !env.isBlank()) return Paths.get(env);
        return Paths.get(System.getProperty("user.home"),
                ".fenmenia", "motor", "actualizacion");
    }

    /**
     * Returns null when the code does not come from a regular file, such as a classes directory,
     * or when the location cannot be converted.
     */
    private static Path findJarPath() {
        try {
            Path path = Paths.get(AutoUpdater.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            return Files.isRegularFile(path) ? path : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks two levels up from the installed jar first: /x/programa/motor.jar gives /x/lib/<name>.
     * It then tries the update directory's lib folder and returns null if neither exists.
     */
    private static Path findLibrary(String libName, Path installed) {
        if (installed != null && installed.getParent() != null
                && installed.getParent().getParent() != null) {
            Path inInstalled = installed.getParent().getParent()
                    .resolve("lib").resolve(libName);
            if (Files.isRegularFile(inInstalled)) return inInstalled;
        }
        Path inUpdate = updateDirectory().resolve("lib").resolve(libName);
        return Files.isRegularFile(inUpdate) ? inUpdate : null;
    }

    /**
     * Entries are split on whitespace and only their last path segment is kept; "lib/a.jar
     * ../b.jar" gives [a.jar, b.jar]. Names not matching the pattern are dropped.
     */
    private static List<String> readClassPath(Path jar) throws Exception {
        List<String> names = new ArrayList<>();
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            String classPath = manifest == null ? null
                    : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (classPath != null) {
                for (String entry : classPath.trim().split("\\s+")) {
                    if (entry.isEmpty()) continue;
                    String name = entry.substring(entry.lastIndexOf('/') + 1);
                    if (name.matches("[A-Za-z0-9._-]+\\.jar")) names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Returns the trimmed content of version.txt, or null when the main class or that entry is
     * missing or the jar cannot be read.
     */
    static String readJarVersion(Path jar) {
        try (JarFile file = new JarFile(jar.toFile())) {
            if (file.getEntry(mainClassName.replace('.', '/') + ".class") == null) {
                return null;
            }
            java.util.zip.ZipEntry version = file.getEntry("version.txt");
            if (version == null) return null;
            try (java.io.InputStream in = file.getInputStream(version)) {
                return new String(StreamUtils.readAll(in), StandardCharsets.UTF_8).trim();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the jar and its two marker files are deleted; lib/ and ultima.txt stay, and delete
     * errors are ignored.
     */
    private static void discardDownloaded(String reason) {
        System.out.println("[motor] no uso la versión bajada: " + reason);
        Path dir = updateDirectory();
        for (String name : new String[] { "motor.jar", "listo.txt", "intentos.txt" }) {
            try {
                Files.deleteIfExists(dir.resolve(name));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Compares dot-separated parts as integers, treating missing or unparsable parts as 0.
     * "0.68.1" against "0.68" is newer (1 > 0), and equal versions give false.
     */
    static boolean isNewerVersion(String candidate, String current) {
        String[] a = String.valueOf(candidate).split("\\.");
        String[] b = String.valueOf(current).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseVersionPart(a[i]) : 0;
            int y = i < b.length ? parseVersionPart(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads in 64 KiB chunks and returns 64 lowercase hex characters; callers compare ignoring
     * case.
     */
    static String sha256Hex(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Sent as User-Agent on every request.
     */
    private static final String userAgent = "MotorFenmeNia/0.68";

    /**
     * Allows 8 seconds to connect and 30 seconds per read; caching is turned off.
     */
    private static HttpURLConnection openConnection(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create(address)
                .toURL().openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * Returns null for any status other than 200 instead of throwing.
     */
    private static String fetchText(String address) throws Exception {
        HttpURLConnection connection = openConnection(address);
        try {
            if (connection.getResponseCode() != 200) return null;
            try (java.io.InputStream in = connection.getInputStream()) {
                return new String(StreamUtils.readAll(in, 65536), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Throws on a status other than 200; an existing target file is overwritten.
     */
    private static void downloadFile(String address, Path to) throws Exception {
        HttpURLConnection connection = openConnection(address);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            try (java.io.InputStream in = connection.getInputStream()) {
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            connection.disconnect();
        }
    }
}
