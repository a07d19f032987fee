/*
 * Round-trips the encodings that stadiums and replays rely on: relaxed JSON text, a shirt record
 * through BinaryWriter and ByteReader, zlib compression, and length-prefixed UTF-8 strings.
 * Wherever a format has a failure case, the test checks it: broken JSON, a fourth stripe, and a
 * truncated stream.
 */
package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The data formats that stadiums, rooms and replays rest on. */
class FormatsTest {

    @Test
    void jsonParserReadsRelaxedStadiumTextAndRejectsBrokenText() {
        // The text uses line and block comments, unquoted keys, single quotes and trailing commas,
        // and it must still parse.
        Map<String, Object> map = Json.asMap(Json.parse(
                "// cancha\n{ name: 'Futsal', /* tamaño */ width: 420, goals: [ {team: \"red\",}, ], }"));
        assertEquals("Futsal", Json.optString(map.get("name"), null));
        assertEquals(420, Json.optNumber(map.get("width"), 0));
        List<Object> goals = Json.asList(map.get("goals"));
        assertEquals("red", Json.asMap(goals.get(0)).get("team"));
        assertThrows(IllegalArgumentException.class, () -> Json.parse("{ name: 'a' "));
        assertThrows(IllegalArgumentException.class, () -> Json.parse("{} {}"));
        assertThrows(IllegalArgumentException.class, () -> Json.parse("\"\\u12"));
    }

    @Test
    void stripedShirtRoundTripsAndRefusesAFourthStripe() {
        StripedShirt shirt = new StripedShirt();
        shirt.patternId = 2;
        shirt.baseColor = 0x123456;
        shirt.stripeColors = new int[]{0xFF0000, 0x00FF00, 0x0000FF};
        BinaryWriter out = new BinaryWriter();
        shirt.write(out);
        StripedShirt back = StripedShirt.read(new ByteReader(out.toByteArray()));
        assertEquals(2, back.patternId);
        assertEquals(0x123456, back.baseColor);
        assertArrayEquals(shirt.stripeColors, back.stripeColors);

        // The writer accepts four stripes; the error is expected from read, as an
        // IllegalStateException.
        shirt.stripeColors = new int[]{1, 2, 3, 4};
        BinaryWriter four = new BinaryWriter();
        shirt.write(four);
        assertThrows(IllegalStateException.class, () -> StripedShirt.read(new ByteReader(four.toByteArray())));
    }

    @Test
    void zlibCodecRoundTrips() {
        // 500 copies of the same word make the text repetitive enough that the deflated form must
        // come out shorter.
        byte[] plain = "ñandutí ".repeat(500).getBytes(StandardCharsets.UTF_8);
        byte[] packed = ZlibCodec.deflate(plain);
        assertTrue(packed.length < plain.length);
        assertArrayEquals(plain, ZlibCodec.inflate(packed));
        // A stream cut short, as in a partly written file, is an error, not a shorter text.
        assertThrows(IllegalStateException.class, () -> ZlibCodec.inflate(Arrays.copyOf(packed, packed.length / 2)));
    }

    @Test
    void textPastTheBasicPlaneIsWrittenAsStandardUtf8() {
        String name = "Gol ⚽ 🇵🇾";
        BinaryWriter out = new BinaryWriter();
        out.writeString(name);
        byte[] utf8 = name.getBytes(StandardCharsets.UTF_8);
        byte[] written = out.toByteArray();
        // written[0] is a signed byte, and the comparison works because the UTF-8 form is 4 + 3 +
        // 1 + 8 = 16 bytes, well under 128.
        assertEquals(utf8.length, written[0]);
        assertArrayEquals(utf8, Arrays.copyOfRange(written, 1, written.length));
        assertEquals(name, new ByteReader(written).readString());
    }
}
