package com.fenmenia.motor;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

/** Ayudas para reconocer y describir en palabras simples los errores de red. */
final class NetErrors {

    private NetErrors() {
    }

    /** Si la dirección apunta a la propia máquina. */
    static boolean isLocalHost(String url) {
        try {
            // URI.create throws on bad syntax; that case is caught below and reported as not
            // local.
            String host = URI.create(url).getHost();
            if (host == null) {
                return false;
            }
            // getHost keeps the brackets for IPv6 literals, so both "::1" and "[::1]" are checked.
            return host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")
                    || host.equals("::1") || host.equals("[::1]");
        } catch (RuntimeException noIsValid) {
            return false;
        }
    }

    /**
     * Si el motivo es una conexión rechazada: un ConnectException en la
     * cadena de causas y ningún error de DNS.
     */
    static boolean isConnectRefused(Throwable error) {
        boolean refused = false;
        // At most 8 causes are followed, and a cause equal to itself ends the walk, so cyclic
        // chains cannot loop forever.
        for (int hops = 0; error != null && hops < 8; hops++) {
            // A DNS failure anywhere in the chain wins over a refusal, even when the refusal
            // appears earlier.
            if (error instanceof UnresolvedAddressException
                    || error instanceof UnknownHostException) {
                return false;
            }
            if (error instanceof ConnectException) {
                refused = true;
            }
            error = error.getCause() == error ? null : error.getCause();
        }
        return refused;
    }

    /** Un motivo legible para el error, sin nombres de clases de java. */
    static String describe(Throwable error) {
        if (error == null) {
            return "falló la conexión";
        }
        // Los motivos que son nuestros ya vienen escritos en limpio.
        if (error instanceof IllegalStateException
                && error.getMessage() != null && !error.getMessage().isEmpty()) {
            return error.getMessage();
        }
        // Se recorren hasta 8 causas: java.net suele envolver la causa
        // verdadera en otras excepciones.
        boolean internet = false;
        boolean tardo = false;
        boolean cifrada = false;
        boolean rechazada = false;
        // Ends as the deepest cause examined, used for the fallback message and class name.
        Throwable ultimo = error;
        int vuelta = 0;
        for (Throwable t = error; t != null && vuelta < 8;
                t = t.getCause() == t ? null : t.getCause(), vuelta++) {
            ultimo = t;
            if (t instanceof UnresolvedAddressException || t instanceof UnknownHostException) {
                internet = true;
            } else if (t instanceof HttpTimeoutException || t instanceof SocketTimeoutException
                    || t instanceof TimeoutException) {
                tardo = true;
            } else if (t instanceof SSLException) {
                cifrada = true;
            } else if (t instanceof ConnectException) {
                rechazada = true;
            }
        }
        // Order sets priority when several kinds appear in one chain: DNS, then timeout, then TLS,
        // then refusal.
        if (internet) {
            return "no se encontró su dirección: puede que no haya internet";
        }
        if (tardo) {
            return "tardó demasiado en contestar";
        }
        if (cifrada) {
            return "falló la conexión segura";
        }
        if (rechazada) {
            return "no contesta: la conexión fue rechazada";
        }
        // Si no, el mensaje crudo, salvo que sea sólo un nombre de clase de java.
        String message = error.getMessage();
        if (message == null || message.isEmpty()) {
            message = ultimo.getMessage();
        }
        // Messages starting with "java." or "javax." are usually just a wrapped exception's class
        // name and say nothing to the user.
        if (message != null && !message.isEmpty() && !message.startsWith("java.")
                && !message.startsWith("javax.")) {
            return message;
        }
        return "falló la conexión (" + ultimo.getClass().getSimpleName() + ")";
    }
}
