/*
 * Frames packets on a byte stream as a 4-byte big-endian length, one type byte and then that many
 * payload bytes. encode writes this layout and parse reads it back into a Packet. A Packet holds
 * either UTF-8 text (TYPE_STRING) or opaque bytes such as a scene map. Both methods log I/O errors
 * instead of throwing.
 */
package com.velnenor.androidapp.cameraaddon.arfun;

import com.velnenor.androidapp.cameraaddon.areffect.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class PacketParser {
    
    public static class Packet{
        public static final int TYPE_STRING = 0;
        public static final int TYPE_SCENEMAP = 1;

        /**
         * For text the length is the UTF-8 byte count, not the character count: "aé" gives 3
         * bytes, and that is the value the header sends.
         */
        public Packet(String _str) {
            str = _str;
            try {
                data = str.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                data = null;
                e.printStackTrace();
            }
            length = data != null ? data.length : 0;
            type = TYPE_STRING;
        }

        public Packet(String _id, int _type, int _length, byte[] _data) {
            length = _length;
            type = _type;
            // Text is decoded only for TYPE_STRING; other types keep an empty str and carry their
            // content only in data.
            data = _data.clone();
            if( type != TYPE_STRING ) {
                str = "";
            }
            else {
                try {
                    str = new String(data,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    str = "";
                    e.printStackTrace();
                }
            }
        }
        int length;
        int type;
        byte[] data;
        String str;
    }

    public static Packet parse(InputStream is, String _id){
        Packet ret = null;

        try {
            // Read length: all four bytes, also when they arrive apart.
            byte[] data = readContents(is, 4);
            // Reassembles the big-endian header: bytes 00 00 01 02 give 1*256 + 2 = 258.
            int len = 0;
            len += ((data[0] & 0xff) << 24);
            len += ((data[1] & 0xff) << 16);
            len += ((data[2] & 0xff) << 8);
            len += (data[3] & 0xff);

            // Read type
            int type = is.read();

            // A first byte of 0x80 or above sets the sign bit and makes len negative; the
            // exception is caught below, so parse then returns null.
            if( len < 0 ){
                throw new IOException("Invalid packet length: " + len);
            }

            // Read contents
            byte[] buf = readContents(is, len);
            ret = new Packet(_id, type, len, buf);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null means the header or body could not be read in full.
        return ret;
    }

    private static byte[] readContents(InputStream is, int len) throws IOException {
        // Reads in chunks of at most 8192 bytes until exactly len bytes have arrived, since a
        // single read may return fewer. A length of 0 returns an empty array, and reaching end of
        // stream first raises EOFException.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] chunk = new byte[8192];
        int remaining = len;
        while( remaining > 0 ){
            int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
            if( n < 0 ){
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public static void encode(BufferedOutputStream os, Packet packet) {
        try {
            int len = packet.length;

            byte[] data = new byte[4];
            // Splits the length into four bytes, lowest last, mirroring parse: 258 becomes 00 00
            // 01 02.
            data[3] = (byte)(len & 0xff);
            len >>= 8;
            data[2] = (byte)(len & 0xff);
            len >>= 8;
            data[1] = (byte)(len & 0xff);
            len >>= 8;
            data[0] = (byte)(len & 0xff);
            len >>= 8;
            os.write(data);
            // write(int) sends only the low 8 bits, so the type must fit in one byte to come back
            // unchanged from parse.
            os.write(packet.type);
            // Nothing is flushed here; callers must flush the buffered stream before the bytes
            // leave it.
            os.write(packet.data);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
