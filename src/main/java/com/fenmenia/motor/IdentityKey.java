package com.fenmenia.motor;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

/**
 * La llave con la que una instalación demuestra quién es: un par de llaves
 * ES256 (la curva P-256).
 *
 * Se conoce por la llave pública, que no se puede falsificar.
 *
 * Todo se hace con la API criptográfica del propio JDK; no hay dependencias.
 */
final class IdentityKey {

    /** Tamaño que ocupa una coordenada de P-256: 32 bytes. */
    private static final int COORD_BYTES = 32;

    /** Coordenada x de la llave pública, en base64url. */
    final String publicKeyX;

    /** Coordenada y de la llave pública, en base64url. */
    final String publicKeyY;

    /** El escalar d de la llave privada, en base64url: es la mitad secreta. */
    private final String privateScalar;

    /** La llave privada, lista para firmar. */
    private final PrivateKey privateKey;

    /**
     * Only generate and parse build keys; parse keeps x and y exactly as written in the token.
     */
    private IdentityKey(String publicKeyX, String publicKeyY, String privateScalar, PrivateKey privateKey) {
        this.publicKeyX = publicKeyX;
        this.publicKeyY = publicKeyY;
        this.privateScalar = privateScalar;
        this.privateKey = privateKey;
    }

    /** Una coordenada como base64url sin relleno, de tamaño fijo. */
    private static String encodeCoord(BigInteger value) {
        // Example: a coordinate whose top byte is 0x80 or more gives 33 bytes here, with a leading
        // 0x00, and a small one gives fewer than 32. Both come out as 32 bytes, which is 43
        // base64url characters.
        byte[] raw = value.toByteArray();
        byte[] fixed = new byte[COORD_BYTES];
        int copy = Math.min(COORD_BYTES, raw.length);
        // toByteArray antepone un 0 de signo: se descarta, y se rellena por
        // delante para que toda coordenada mida exactamente 32 bytes.
        System.arraycopy(raw, raw.length - copy, fixed, COORD_BYTES - copy, copy);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(fixed);
    }

    /** Los parámetros de la curva P-256. */
    private static ECParameterSpec curveParams() throws Exception {
        // P-256 is resolved by its standard name, so keys rebuilt in verify and parse sit on the
        // same curve as the ones from generate.
        AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
        p.init(new ECGenParameterSpec("secp256r1"));
        return p.getParameterSpec(ECParameterSpec.class);
    }

    /**
     * Verifica la firma de un criptograma sin confiar nada de lo que traiga.
     *
     * Se mira adentro SOLO para saber con qué llave comprobar; que después la
     * firma valga es lo que de verdad demuestra que eso es suyo.
     *
     * @return la llave pública (X) si la firma es válida, o null si no lo es.
     */
    static String verify(byte[] sealed, byte[] sessionId) {
        // Malformed input, a bad point or a provider failure all end in the catch and yield null.
        // Callers only ever see a key id or null.
        try {
            // Reads in the order sign writes: header, body length, body (x, y, session id), then
            // the signature.
            ByteReader reader = new ByteReader(sealed);
            reader.skip(1);
            byte[] body = reader.readBytes(reader.readInt());
            byte[] signature = reader.readRest();

            // 1) Se lee la llave pública que manda el criptograma con su firma.
            ByteReader inner = new ByteReader(body);
            String x = inner.readString();
            String y = inner.readString();

            // 2) Primero lo barato: ¿lo firmaron para ESTA sesión?
            if (!Arrays.equals(inner.readRest(), sessionId)) return null;

            // 3) Ahora sí se reconstruye la llave y se comprueba la firma.
            ECPoint point = new ECPoint(
                    new BigInteger(1, Base64.getUrlDecoder().decode(x)),
                    new BigInteger(1, Base64.getUrlDecoder().decode(y)));
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new ECPublicKeySpec(point, curveParams()));
            Signature verifier = newSignature();
            verifier.initVerify(key);
            // The signature covers the body bytes exactly as received, with the header left out.
            // Changing the field order in sign breaks every check here.
            verifier.update(body);
            // La firma llega en p1363; si esta JVM no lo habla, se pasa a DER.
            byte[] signatureForJava = p1363Format ? signature : p1363ToDer(signature);
            // Returns the x text as sent, so the identity is that exact base64url string, not a
            // normalised number.
            return verifier.verify(signatureForJava) ? x : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Saca una llave nueva del generador seguro del sistema. */
    static IdentityKey generate() throws Exception {
        // A new P-256 pair. The private scalar and both coordinates are encoded at a fixed 32
        // bytes each.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        ECPublicKey pub = (ECPublicKey) pair.getPublic();
        ECPrivateKey priv = (ECPrivateKey) pair.getPrivate();
        return new IdentityKey(
                encodeCoord(pub.getW().getAffineX()),
                encodeCoord(pub.getW().getAffineY()),
                encodeCoord(priv.getS()),
                priv);
    }

    /** La llave en su formato imprimible: idkey.x.y.d */
    String toToken() {
        // Base64url never uses '.', so parse can split this back into exactly four parts.
        return "idkey." + publicKeyX + "." + publicKeyY + "." + privateScalar;
    }

    /**
     * Firma el hash de sesión junto con la llave pública, y empaca todo.
     *
     * La firma viaja siempre en formato fijo (p1363), hable la JVM lo que hable
     * (ver {@link #verify}).
     */
    byte[] sign(byte[] sessionId) throws Exception {
        // Layout: version byte 1, a 4-byte body length, the body (x, y, session id), and the
        // signature appended last. 256 is only the starting capacity.
        BinaryWriter sealed = new BinaryWriter(256);
        // Cabecera: versión 1 y el largo del cuerpo, que se rellena después.
        sealed.writeByte(1);
        int lengthAt = sealed.position();
        // Placeholder, because the body length is known only after the body is written. It is
        // back-filled at lengthAt.
        sealed.writeInt(0);
        int bodyStart = sealed.position();
        sealed.writeString(publicKeyX).writeString(publicKeyY).writeBytes(sessionId);
        int bodyLength = sealed.position() - bodyStart;
        sealed.setInt(lengthAt, bodyLength);

        // Snapshot taken before the signature exists. Only its body range is signed.
        byte[] bytes = sealed.toByteArray();
        Signature signer = newSignature();
        signer.initSign(privateKey);
        signer.update(bytes, bodyStart, bodyLength);
        byte[] signature = signer.sign();
        // Normalised to a 64-byte r‖s, so every sender emits the same format whatever its provider
        // produces.
        if (!p1363Format) signature = derToP1363(signature);

        sealed.writeBytes(signature);
        return sealed.toByteArray();
    }

    // -- qué formato habla esta JVM ---------------------------------------

    /** Si esta JVM firma directamente en el formato plano r‖s (P1363). */
    private static final boolean p1363Format = checkP1363Support();

    /**
     * Checked once at class load. The answer picks the algorithm name for both signing and
     * verifying, and decides whether a conversion is needed.
     */
    private static boolean checkP1363Support() {
        try {
            Signature.getInstance("SHA256withECDSAinP1363Format");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Signature newSignature() throws NoSuchAlgorithmException {
        return Signature.getInstance(p1363Format ? "SHA256withECDSAinP1363Format" : "SHA256withECDSA");
    }

    /** De DER (SEQUENCE con dos INTEGER, todo de ancho variable) a r‖s de 64 bytes. */
    static byte[] derToP1363(byte[] der) {
        // Parsing starts after the tag and a short-form length. A long-form byte such as 0x81
        // moves the start past its one extra length byte.
        int pos = 2;
        if (der[0] != 0x30) throw new IllegalArgumentException("no es una firma");
        if ((der[1] & 0x80) != 0) pos += der[1] & 0x7f;
        byte[] out = new byte[COORD_BYTES * 2];
        for (int i = 0; i < 2; i++) {
            if (der[pos++] != 0x02) throw new IllegalArgumentException("no es una firma");
            // Each INTEGER length is read as a single byte. For P-256 it is at most 33.
            int len = der[pos++] & 0xff;
            int start = pos;
            pos += len;
            // A 33-byte INTEGER led by 0x00 becomes its 32 significant bytes.
            while (len > COORD_BYTES && der[start] == 0) { start++; len--; } // ceros de signo
            if (len > COORD_BYTES) throw new IllegalArgumentException("no es una firma de esta curva");
            // Shorter values are right-aligned: a 31-byte r lands at offset 1 with a zero in front
            // of it.
            System.arraycopy(der, start, out, COORD_BYTES * i + (COORD_BYTES - len), len);
        }
        return out;
    }

    /** Al revés: de r‖s a la forma DER que pide SHA256withECDSA. */
    static byte[] p1363ToDer(byte[] sig) {
        // Anything that is not 64 bytes is passed on unchanged, and verify decides on it as is.
        if (sig.length != COORD_BYTES * 2) return sig;
        ByteArrayOutputStream mid = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++) {
            int start = i * COORD_BYTES, len = COORD_BYTES;
            // Leading zeros are dropped, but one byte is always kept, so an all-zero half still
            // encodes as INTEGER 0.
            while (len > 1 && sig[start] == 0) { start++; len--; } // DER no quiere ceros de sobra
            // A set top bit would read as negative in DER, so a 0x00 is put in front.
            boolean pad = (sig[start] & 0x80) != 0;                // ni números negativos
            mid.write(0x02);
            mid.write(len + (pad ? 1 : 0));
            if (pad) mid.write(0);
            mid.write(sig, start, len);
        }
        byte[] body = mid.toByteArray();
        byte[] out = new byte[body.length + 2];
        out[0] = 0x30;
        // A single-byte length always fits: the body is at most 2 × (2 + 33) = 70 bytes, under
        // 128.
        out[1] = (byte) body.length;
        System.arraycopy(body, 0, out, 2, body.length);
        return out;
    }

    /** La llave de la instalación, guardada en llave.txt. */
    static IdentityKey loadDefault() throws Exception {
        return loadOrCreate("llave.txt");
    }

    /**
     * La llave vive en ~/.fenmenia/motor/. Se toma la guardada si sirve; si no
     * está, o está pero no sirve, se avisa y se crea otra que la reemplaza.
     */
    static IdentityKey loadOrCreate(String fileName) throws Exception {
        // The path is <user.home>/.fenmenia/motor/<fileName>.
        Path file = Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", fileName);
        if (Files.isRegularFile(file)) {
            try {
                // Any read or parse failure falls through to a new key. The old file is then
                // replaced, so its identity is lost.
                return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.err.println("[llave] la guardada no sirve (" + e.getMessage() + "): se crea otra");
            }
        }
        IdentityKey key = generate();
        Files.createDirectories(file.getParent());
        // Se escribe por su lado y se mueve al destino de un golpe, para que
        // nunca quede a medio escribir.
        Path tmp = file.resolveSibling(fileName + ".tmp");
        // La mitad secreta la lee solo el dueño: donde hay permisos POSIX, el archivo nace rw-------.
        Files.deleteIfExists(tmp);
        if (tmp.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        }
        Files.write(tmp, key.toToken().getBytes(StandardCharsets.UTF_8));
        // REPLACE_EXISTING also covers overwriting a stored key that could not be read.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        return key;
    }

    /** Recupera la llave desde su escritura guardada (idkey.x.y.d). */
    static IdentityKey parse(String token) throws Exception {
        // trim drops surrounding whitespace such as a trailing newline.
        String[] parts = token.trim().split("\\.");
        if (parts.length != 4 || !"idkey".equals(parts[0])) {
            throw new IllegalArgumentException("la llave no tiene la forma idkey.x.y.d");
        }
        // Only d is decoded into a key. x and y stay as the written text and are not recomputed
        // from it.
        BigInteger scalar = new BigInteger(1, Base64.getUrlDecoder().decode(parts[3]));
        PrivateKey priv = KeyFactory.getInstance("EC")
                .generatePrivate(new ECPrivateKeySpec(scalar, curveParams()));
        return new IdentityKey(parts[1], parts[2], parts[3], priv);
    }

    /** La coordenada x de la llave pública, en su escritura imprimible. */
    String getPublicKeyX() {
        return publicKeyX;
    }
}
