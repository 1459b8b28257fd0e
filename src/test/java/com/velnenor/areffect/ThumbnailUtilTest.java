package com.velnenor.areffect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Rewriting the EXIF block of a captured picture around a new image and thumbnail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailUtilTest {

    private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
    }

    /**
     * SOI, APP1 "Exif", a big-endian TIFF header, IFD0 (DateTime, Exif IFD), the Exif IFD (two
     * dates, pixel sizes, CustomRendered), room for the three dates, then IFD1 (thumbnail offset
     * and length): 206 bytes, the thumbnail to follow at the end.
     */
    private static byte[] exifBlock() {
        // TIFF offsets count from byte 12, past SOI, the APP1 marker and length, and "Exif\0\0".
        // Offset 104, for example, is byte 116.
        ByteBuffer b = ByteBuffer.allocate(206);
        b.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) 0);
        b.put("Exif\0\0MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
        b.putShort((short) 2);
        // A count of 20 holds the 19 characters of a date and a NUL.
        entry(b, 0x0132, 2, 20, 104);
        entry(b, 0x8769, 4, 1, 38);
        // IFD1 sits at TIFF offset 164, which is byte 176.
        b.putInt(164);
        b.putShort((short) 5);
        entry(b, 0x9003, 2, 20, 124);
        entry(b, 0x9004, 2, 20, 144);
        entry(b, 0xA002, 4, 1, 640);
        entry(b, 0xA003, 4, 1, 480);
        entry(b, 0xA401, 3, 1, 0);
        // This ends the Exif IFD's chain. The date area, bytes 116 to 175, stays zero for the
        // rewrite to fill.
        b.putInt(0).position(12 + 164);
        b.putShort((short) 2);
        entry(b, 0x0201, 4, 1, 194);
        // The length is 0 here. Its value sits at byte 198, so the rewrite must set it.
        entry(b, 0x0202, 4, 1, 0);
        return b.array();
    }

    @Test
    public void rewriteExifWritesThumbnailAndOffsetsAndRefusesShortBlock() {
        Bitmap image = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        byte[] thumb = ThumbnailUtil.createThumbnail(image);
        byte[] exif = exifBlock();
        long time = 1700000000000L;

        byte[] result = ThumbnailUtil.rewriteExif(jpeg, 320, 240, exif, thumb, time, true);
        ByteBuffer r = ByteBuffer.wrap(result);
        // The APP1 length counts from its own field, so it covers everything but SOI and the
        // marker.
        assertEquals(206 + thumb.length - 4, r.getChar(4)); // APP1 length
        assertEquals(thumb.length, r.getInt(198)); // thumbnail length (IFD1)
        // The Exif IFD sits at byte 50 with entries from 52, so the third entry's value is at 52 +
        // 24 + 8 = 84.
        assertEquals(320, r.getInt(84)); // PixelXDimension
        assertEquals(240, r.getInt(96)); // PixelYDimension
        assertEquals(1, r.getChar(108)); // CustomRendered
        String date = DateFormat.format("yyyy:MM:dd kk:mm:ss", time).toString();
        for (int offset : new int[] {116, 136, 156}) {
            assertEquals(date, new String(result, offset, 19, StandardCharsets.US_ASCII));
        }
        assertArrayEquals(thumb, Arrays.copyOfRange(result, 206, 206 + thumb.length));
        // The picture follows from its quantisation tables and still decodes.
        assertEquals(320, BitmapFactory.decodeByteArray(result, 0, result.length).getWidth());

        // A block that ends before its thumbnail offset is refused: the JPEG comes back as is.
        assertSame(jpeg, ThumbnailUtil.rewriteExif(jpeg, 320, 240, Arrays.copyOf(exif, 205),
                thumb, time, true));
    }
}
