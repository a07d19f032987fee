package com.fenmenia.motor;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Llama a DwmFlush (dwmapi, Windows) con la API foreign del JDK, cargada por
 * reflexión: no hace falta JNI. Si algo falla, available es false y loadError
 * dice por qué.
 */
final class DwmVsync {

    // Por qué no se pudo cargar, si no se pudo.
    static String loadError = "";

    /**
     * Null when loading failed. flush still calls it and swallows the exception, so flush does
     * nothing in that case.
     */
    private final static MethodHandle flushHandle;

    /** Si DwmFlush se pudo enlazar y respondió bien. */
    static final boolean available;

    static {
        MethodHandle handle = null;
        try {
            if (!System.getProperty("os.name", "").toLowerCase().contains("win"))
                throw new IllegalStateException("no es Windows");

            // Looked up by name so the class compiles on JDKs without java.lang.foreign. On those
            // JDKs forName fails and the reason ends up in loadError.
            Class<?> linkerClass      = Class.forName("java.lang.foreign.Linker");
            Class<?> lookupClass      = Class.forName("java.lang.foreign.SymbolLookup");
            Class<?> arenaClass       = Class.forName("java.lang.foreign.Arena");
            Class<?> descriptorClass  = Class.forName("java.lang.foreign.FunctionDescriptor");
            Class<?> layoutClass      = Class.forName("java.lang.foreign.MemoryLayout");
            Class<?> segmentClass     = Class.forName("java.lang.foreign.MemorySegment");
            Class<?> optionClass      = Class.forName("java.lang.foreign.Linker$Option");
            Object intLayout = Class.forName("java.lang.foreign.ValueLayout")
                                    .getField("JAVA_INT").get(null);

            // The global arena is never closed, so dwmapi stays loaded for the life of the JVM.
            Object global     = arenaClass.getMethod("global").invoke(null);
            Object dwmapi     = lookupClass.getMethod("libraryLookup", String.class, arenaClass)
                                           .invoke(null, "dwmapi", global);
            Object symbol     = lookupClass.getMethod("find", String.class)
                                           .invoke(dwmapi, "DwmFlush");
            Object function   = Optional.class.getMethod("orElseThrow").invoke(symbol);
            // Descriptor for a native function that returns int and takes no arguments.
            Object descriptor = descriptorClass
                    .getMethod("of", layoutClass, Array.newInstance(layoutClass, 0).getClass())
                    .invoke(null, intLayout, Array.newInstance(layoutClass, 0));
            Object linker     = linkerClass.getMethod("nativeLinker").invoke(null);

            handle = (MethodHandle) linkerClass
                    .getMethod("downcallHandle", segmentClass, descriptorClass,
                               Array.newInstance(optionClass, 0).getClass())
                    .invoke(linker, function, descriptor,
                            Array.newInstance(optionClass, 0));

            // Una llamada de prueba: si no devuelve 0, no sirve.
            int code;
            if ((code = (int) handle.invoke()) != 0)
                throw new IllegalStateException("DwmFlush devolvió " +
                        Integer.toHexString(code));

        } catch (Throwable t) {
            // Unwraps one level, such as the InvocationTargetException from the reflective calls,
            // so loadError names the real cause.
            if (t.getCause() != null) t = t.getCause(); // las invocaciones reflejas envuelven
            loadError = t.getClass().getSimpleName() + ": " + t.getMessage();
            handle = null;
        }
        flushHandle = handle;
        available   = handle != null;
    }

    private DwmVsync() {}

    /** Llama a DwmFlush; cualquier fallo se ignora. */
    static void flush() {
        try { int ignored = (int) flushHandle.invoke(); } catch (Throwable ignored) {}
    }
}
