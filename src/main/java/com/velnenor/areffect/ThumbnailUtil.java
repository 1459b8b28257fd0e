/*
 * Builds small JPEG thumbnails and splices them, with updated EXIF values, into a JPEG. The EXIF
 * header of a JPEG is taken as every byte before its first quantization table. ExifReader walks
 * that header's TIFF directories and records where the values to patch sit. rewriteExif joins the
 * old header up to its thumbnail, a new thumbnail, and another JPEG's data from its quantization
 * table on, then writes lengths, sizes and timestamps at the recorded positions. When a position
 * is missing or falls outside the result, the input JPEG is returned unchanged.
 */
package com.velnenor.areffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

final class ThumbnailUtil {
    /**
     * The pattern is 19 characters long, which is the width offsetsFit reserves for each date
     * field.
     */
    private static final String DATE_TIME_FORMAT = "yyyy:MM:dd kk:mm:ss";

    /**
     * Example: SOI, then an APP1 whose length field says 2000, then DQT; the walk lands on 2 +
     * 2000 + 2 = 2004, so the first 2004 bytes are returned.
     */
    public static byte[] extractExifHeader(byte[] jpegData) {
        int headerLength = findQuantTableOffset(jpegData);
        return Arrays.copyOf(jpegData, headerLength);
    }

    /**
     * The code treats bytes 4 and 5 of oldExif as the APP1 length and byte 12 as the start of the
     * TIFF header. Rewriting happens only when ExifReader found all ten values, including the
     * pixel sizes and the original and digitized dates even when isSubjectAware is false;
     * otherwise jpegData itself is returned.
     */
    public static byte[] rewriteExif(byte[] jpegData, int pixelXDimension,
                                     int pixelYDimension, byte[] oldExif, byte[] jpegThumbnail,
                                     long dateTime, boolean isSubjectAware) {
        byte[] newJpeg = jpegData;
        ExifReader reader = new ExifReader(oldExif);
        if (!reader.isIncomplete() && jpegThumbnail != null
                && fits(reader.getJpegDataOffset(), 0, oldExif.length)
                && findQuantTableOffset(jpegData) <= jpegData.length) {
            // Example: a thumbnail data offset of 500 and a 6000-byte thumbnail put the main image
            // at 6500; with 2,000,000 bytes of jpegData whose DQT is at 20,000, newLength is 6500
            // + 1,980,000 = 1,986,500.
            int jpegStartOffset = reader.getJpegDataOffset() + jpegThumbnail.length;
            int newLength = jpegStartOffset + jpegData.length - findQuantTableOffset(jpegData);
            // Every later write is checked against the new length first, so a header whose offsets
            // point past it leaves the input untouched instead of failing midway.
            if (!offsetsFit(reader, newLength, isSubjectAware)) {
                return jpegData;
            }
            newJpeg = new byte[newLength];
            ByteBuffer newJpegBuffer = ByteBuffer.wrap(newJpeg);

            // The old thumbnail and anything after it in oldExif are dropped; the new thumbnail
            // starts at the same offset, so the stored TIFF offset to the thumbnail data stays
            // valid.
            System.arraycopy(oldExif, 0, newJpeg, 0, reader.getJpegDataOffset());
            System.arraycopy(jpegThumbnail, 0, newJpeg, reader.getJpegDataOffset(),
                    jpegThumbnail.length);
            System.arraycopy(jpegData, findQuantTableOffset(jpegData), newJpeg,
                    jpegStartOffset, jpegData.length - findQuantTableOffset(jpegData));

            // The thumbnail length is an int in the TIFF byte order, written at the value field of
            // its entry.
            writeInt(reader.getByteOrder(), newJpegBuffer, reader.getJpegLengthOffset(), jpegThumbnail.length);
            // The APP1 length is big-endian like all JPEG marker lengths and counts from its own
            // two bytes at offset 4 to the end of the thumbnail, e.g. 6500 - 4 = 6496.
            writeChar(ByteOrder.BIG_ENDIAN, newJpegBuffer, 4, jpegStartOffset - 4);

            if (isSubjectAware) {
                writeInt(reader.getByteOrder(), newJpegBuffer, reader.getPixelXOffset(), pixelXDimension);
                writeInt(reader.getByteOrder(), newJpegBuffer, reader.getPixelYOffset(), pixelYDimension);
            }
            // DateTime is always refreshed; the original and digitized dates and the pixel sizes
            // change only for subject-aware images.
            writeDateTime(newJpeg, reader.getDateTimeOffset(), dateTime);
            if (isSubjectAware) {
                writeDateTime(newJpeg, reader.getDateTimeOriginalOffset(), dateTime);
                writeDateTime(newJpeg, reader.getDateTimeDigitizedOffset(), dateTime);
            }
            // CustomRendered is written as a 2-byte value of 1 in the TIFF byte order.
            writeChar(reader.getByteOrder(), newJpegBuffer, reader.getCustomRenderedOffset(), 1);
        }
        return newJpeg;
    }

    /**
     * The sum is done in long so that a huge offset cannot wrap to a negative int and pass;
     * Integer.MAX_VALUE + 4 exceeds any length. With size 0, it only checks that offset lies
     * within 0 to length.
     */
    private static boolean fits(int offset, int size, int length) {
        return offset >= 0 && (long) offset + size <= length;
    }

    /**
     * The widths match the writes in rewriteExif: 2 for the segment length at offset 4, 4 per int
     * and 19 per date; the subject-aware fields are checked only when they will be written.
     */
    private static boolean offsetsFit(ExifReader reader, int length, boolean isSubjectAware) {
        int dateLength = DATE_TIME_FORMAT.length();
        boolean result = fits(4, 2, length)
                && fits(reader.getJpegLengthOffset(), 4, length)
                && fits(reader.getDateTimeOffset(), dateLength, length)
                && fits(reader.getCustomRenderedOffset(), 2, length);
        if (isSubjectAware) {
            result = result
                    && fits(reader.getPixelXOffset(), 4, length)
                    && fits(reader.getPixelYOffset(), 4, length)
                    && fits(reader.getDateTimeOriginalOffset(), dateLength, length)
                    && fits(reader.getDateTimeDigitizedOffset(), dateLength, length);
        }
        return result;
    }

    /**
     * Walks JPEG segments from offset 2, past SOI, reading each big-endian length and adding 2 for
     * the marker bytes, until the byte after a segment start is 0xDB. The bound of length - 3
     * keeps the read at offset + 3 inside the array. When no DQT is found, the result can reach or
     * pass the array end, which rewriteExif checks.
     */
    private static int findQuantTableOffset(byte[] jpegData) {
        int offset = 2;
        int jpegEnd = jpegData.length - 3;
        while (offset < jpegEnd && jpegData[offset + 1] != (byte) 0xDB) {
            int start = offset + 2;
            int len = ((0xFF & jpegData[start]) * 256) + (0xFF & jpegData[start + 1]) + 2;
            offset += len;
        }
        return offset;
    }

    /**
     * The shrink factor is the larger integer quotient of width by 160 and height by 120, and the
     * image is drawn at its size divided by that factor, centered on a black 160x120 frame.
     * 4000x3000 gives 25 and fills the frame; 4000x2250 gives 25 and a 160x90 picture with
     * 15-pixel bars above and below; 400x300 gives 2 and a 200x150 picture whose edges fall
     * outside the frame and are cut off.
     */
    public static byte[] createThumbnail(Bitmap image) {
        final int THUMBNAIL_WIDTH = 160;
        final int THUMBNAIL_HEIGHT = 120;
        int approxOutWidth = image.getWidth() / THUMBNAIL_WIDTH;
        int approxOutHeight = image.getHeight() / THUMBNAIL_HEIGHT;
        int approxShrink = Math.max(approxOutWidth, approxOutHeight);
        float actualWidth = (float) image.getWidth() / approxShrink;
        float actualHeight = (float) image.getHeight() / approxShrink;

        Bitmap thumbnail = Bitmap.createBitmap(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT,
                Bitmap.Config.RGB_565);
        thumbnail.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(thumbnail);
        int left = (THUMBNAIL_WIDTH - Math.round(actualWidth)) / 2;
        int top = (THUMBNAIL_HEIGHT - Math.round(actualHeight)) / 2;
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(image,
                new Rect(0, 0, image.getWidth(), image.getHeight()),
                new RectF(left, top, actualWidth + left, actualHeight + top),
                paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap is recycled right after compression, since only the compressed bytes are
        // returned.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
        thumbnail.recycle();
        return out.toByteArray();
    }

    /**
     * Formats the millisecond time in the device's default time zone and writes the ASCII bytes
     * over the field in place; bytes beyond the formatted characters are left as they were.
     */
    private static int writeDateTime(byte[] jpegData, int offset, long dateTime) {
        byte[] time = DateFormat.format(
                DATE_TIME_FORMAT, dateTime).toString().getBytes(Charset.forName("US-ASCII"));
        System.arraycopy(time, 0, jpegData, offset, time.length);
        return time.length;
    }

    /**
     * ByteBuffer.order changes the order for all later calls on the buffer, so each write sets it
     * again; absolute puts leave the position alone.
     */
    private static void writeChar(ByteOrder byteOrder, ByteBuffer jpeg, int offset, int value) {
        jpeg.order(byteOrder).putChar(offset, (char) value);
    }

    private static void writeInt(ByteOrder byteOrder, ByteBuffer jpeg, int offset, int value) {
        jpeg.order(byteOrder).putInt(offset, value);
    }

    /**
     * Expects the TIFF header at byte 12, after SOI, the APP1 marker, its length and the six-byte
     * Exif identifier, with IFD0 at 20 and 12-byte entries from 22. Each entry holds its tag id at
     * +0 and its value or value offset at +8. Offsets stored in the data are relative to the TIFF
     * header, hence the +12 on the ones kept. A field left at 0 means its tag was not found.
     */
    private static final class ExifReader {
        private final ByteOrder byteOrder;
        int pixelXDimension = 0x0000;
        int pixelYDimension = 0x0000;
        int pixelXOffset = 0x0000;
        int pixelYOffset = 0x0000;
        int dateTimeOffset = 0x0000;
        int dateTimeOriginalOffset = 0x0000;
        int dateTimeDigitizedOffset = 0x0000;
        int customRenderedOffset = 0x0000;
        int jpegLengthOffset = 0x0000;
        int jpegDataOffset = 0x0000;

        /**
         * Walk order: IFD0's entries come first. After its last entry, the pointer that follows
         * gives the next IFD, kept in offset while i jumps to the Exif IFD saved from tag 0x8769.
         * A zero tag id, as read at a zero next pointer, then sends i to the kept IFD if it lies
         * ahead; otherwise it ends the loop.
         */
        public ExifReader(byte[] exifData) {
            // Pending IFD to visit next, relative to the TIFF header; the loop
            // increment of 12 turns it into an absolute entry position.
            int offset = 0;
            int cnt = 0;
            int tmpOffset;
            boolean inIfd0 = true;
            byteOrder = detectByteOrder(exifData);
            ByteBuffer buffer = ByteBuffer.wrap(exifData);
            // Only IFD0 is walked by its entry count; the later directories end at a zero tag id.
            int ifd0EntryCount = readTagId(buffer, 20);

            for (int i = 22; i < exifData.length; i += 12) {
                int tagId = readTagId(buffer, i);
                switch (tagId) {
                case 0x000202: // JPEG interchange (thumbnail) format length
                    jpegLengthOffset = i + 8;
                    break;
                case 0x000201: // JPEG interchange (thumbnail) format data offset
                    // Example: a thumbnail stored at TIFF offset 488 sits at byte 500 of the
                    // header.
                    jpegDataOffset = (int) readTagValue(buffer, i) + 12;
                    break;
                case 0x008769: // Offset to Exif IFD, visited once IFD0 is done
                    offset = (int) readTagValue(buffer, i) + 2;
                    break;
                case 0x000132: // Date and Time
                    dateTimeOffset = (int) readTagValue(buffer, i) + 12;
                    break;
                case 0x009003: // Date and time of original data
                    dateTimeOriginalOffset = (int) readTagValue(buffer, i) + 12;
                    break;
                case 0x009004: // Date and time of digital data
                    dateTimeDigitizedOffset = (int) readTagValue(buffer, i) + 12;
                    break;
                case 0x00a002: // Pixel X Dimension
                    pixelXDimension = (int) readTagValue(buffer, i);
                    // The position of the value field is kept, not the value, because rewriteExif
                    // overwrites it in place with a 4-byte int.
                    pixelXOffset = i + 8;
                    break;
                case 0x00a003: // Pixel Y Dimension
                    pixelYDimension = (int) readTagValue(buffer, i);
                    pixelYOffset = i + 8;
                    break;
                case 0x00a401: // CustomRendered
                    customRenderedOffset = i + 8;
                    break;
                case 0x000000: // End of an IFD: jump to the pending one or stop
                    if (offset > i) {
                        i = offset;
                    } else {
                        i = exifData.length;
                    }
                    break;
                default:
                    break;
                }
                // cnt only advances while inIfd0 is true, and inIfd0 is cleared here, so this
                // block runs at most once.
                if (inIfd0 && ++cnt >= ifd0EntryCount) {
                    // IFD0 done: continue with the pending IFD and remember the next IFD
                    inIfd0 = false;
                    tmpOffset = offset;
                    // After the last 12-byte entry, i + 12 is the next-IFD pointer; the +2 skips
                    // that IFD's entry count, as for the Exif IFD.
                    offset = (int) readTagPointer(buffer, i) + 2;
                    i = tmpOffset;
                }
            }
        }

        public int getDateTimeOffset() {
            return dateTimeOffset;
        }

        public int getDateTimeOriginalOffset() {
            return dateTimeOriginalOffset;
        }

        public int getDateTimeDigitizedOffset() {
            return dateTimeDigitizedOffset;
        }

        public int getCustomRenderedOffset() {
            return customRenderedOffset;
        }

        public int getJpegDataOffset() {
            return jpegDataOffset;
        }

        public int getJpegLengthOffset() {
            return jpegLengthOffset;
        }

        public int getPixelXOffset() {
            return pixelXOffset;
        }

        public int getPixelYOffset() {
            return pixelYOffset;
        }

        public ByteOrder getByteOrder() {
            return byteOrder;
        }

        /**
         * Zero is the not-found marker for every field, so a pixel dimension whose stored value is
         * zero also counts as incomplete.
         */
        public boolean isIncomplete() {
            return (pixelXDimension == 0x0000 || pixelYDimension == 0x0000 ||
                pixelXOffset == 0x0000 || pixelYOffset == 0x0000 ||
                dateTimeOffset == 0x0000 || dateTimeOriginalOffset == 0x0000 ||
                dateTimeDigitizedOffset == 0x0000 || customRenderedOffset == 0x0000 ||
                jpegLengthOffset == 0x0000 || jpegDataOffset == 0x0000);
        }

        /**
         * 0x4D 0x4D is the TIFF big-endian mark and 0x49 0x49 the little-endian one; any other
         * bytes fall back to big-endian.
         */
        private static ByteOrder detectByteOrder(byte[] exifData) {
            if (exifData[12] == 0x4D && exifData[13] == 0x4D) {
                return ByteOrder.BIG_ENDIAN;
            } else if (exifData[12] == 0x49 && exifData[13] == 0x49) {
                return ByteOrder.LITTLE_ENDIAN;
            } else {
                return ByteOrder.BIG_ENDIAN;
            }
        }

        /**
         * Reads the 4-byte value field of the entry at offset; the int is widened to long with its
         * sign, and callers cast it back to int.
         */
        private long readTagValue(ByteBuffer buffer, int offset) {
            return buffer.order(byteOrder).getInt(offset + 8);
        }

        private long readTagPointer(ByteBuffer buffer, int offset) {
            return buffer.order(byteOrder).getInt(offset + 12);
        }

        /**
         * Tag ids are unsigned 16-bit values in the TIFF byte order.
         */
        private int readTagId(ByteBuffer buffer, int offset) {
            return buffer.order(byteOrder).getChar(offset) & 0xffff;
        }
    }
}
