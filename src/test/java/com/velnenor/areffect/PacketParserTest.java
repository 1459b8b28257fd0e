/*
 * Checks that a packet survives an encode and parse round trip byte for byte, and that parse
 * returns null when the length prefix has its sign bit set.
 */
package com.velnenor.areffect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.velnenor.androidapp.cameraaddon.arfun.PacketParser;

import org.junit.Test;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** The peer-sharing framing: a 4-byte big-endian length, a type byte, then the payload. */
public class PacketParserTest {

    /**
     * The flush is needed before toByteArray, or bytes still held in the BufferedOutputStream
     * would be missing from the result.
     */
    private static byte[] encode(PacketParser.Packet packet) throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        BufferedOutputStream os = new BufferedOutputStream(wire);
        PacketParser.encode(os, packet);
        os.flush();
        return wire.toByteArray();
    }

    @Test
    public void encodedPacketParsesBackAndNegativeLengthIsRefused() throws IOException {
        // 9000 bytes of UTF-8, more than one read chunk.
        byte[] bytes = encode(new PacketParser.Packet("\u00e9".repeat(4500)));
        // Each é is two UTF-8 bytes, so 4500 of them make 9000 = 0x2328 payload bytes, giving the
        // prefix 0, 0, 0x23, 0x28 and then the string type byte.
        assertArrayEquals(new byte[] {0, 0, 0x23, 0x28, PacketParser.Packet.TYPE_STRING},
                Arrays.copyOf(bytes, 5));
        PacketParser.Packet parsed = PacketParser.parse(new ByteArrayInputStream(bytes), "peer");
        // Re-encoding the parsed packet must reproduce every byte, header and payload alike.
        assertArrayEquals(bytes, encode(parsed));

        // 0x80 in the top byte makes the 32-bit big-endian length negative.
        byte[] negative = {(byte) 0x80, 0, 0, 1, PacketParser.Packet.TYPE_STRING, 'x'};
        assertNull(PacketParser.parse(new ByteArrayInputStream(negative), "peer"));
    }
}
