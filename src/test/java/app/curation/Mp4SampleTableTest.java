/*
 * Builds minimal MP4 byte streams in memory and checks the keyframe times and sizes that
 * Mp4SampleTable reads from them. Each stream holds a moov/trak/mdia tree with a timing table
 * (stts), a keyframe table (stss) and a size table (stsz or stz2). The box and ints helpers write
 * big-endian fields, and parse wraps a chosen size box in that tree after optional leading bytes.
 */
package app.curation;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The keyframe times and sizes that video curation reads from an MP4's sample tables. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Mp4SampleTableTest {

    /**
     * Writes a box as a 4-byte size that counts the 8-byte header, then the 4-character type, then
     * the parts back to back. For example, box("wide") is 8 bytes with size 8.
     */
    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            payload.write(p, 0, p.length);
        }
        // ByteBuffer writes big-endian by default, which is the byte order MP4 fields use.
        return ByteBuffer.allocate(8 + payload.size()).putInt(8 + payload.size())
                .put(type.getBytes()).put(payload.toByteArray()).array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    /** Four samples 1000 ms apart at timescale 1000, keyframes 1 and 3, after the given boxes. */
    private static Mp4SampleTable parse(byte[] leading, byte[] sizes) {
        // stts holds one entry: 4 samples, each 1000 units long. stss lists 2 keyframes, samples 1
        // and 3, which are numbered from 1. At timescale 1000, those samples start at 0 and 2000.
        byte[] stbl = box("stbl", box("stts", ints(0, 1, 4, 1000)), box("stss", ints(0, 2, 1, 3)), sizes);
        // The mdhd fields are version/flags, creation time, modification time, timescale 1000 and
        // duration 4000. The hdlr fields are version/flags, a zero field, then the handler type
        // "vide".
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, 4000)),
                box("hdlr", ints(0, 0), "vide".getBytes()), box("minf", stbl));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(leading, 0, leading.length);
        // The moov box comes after the leading bytes, so the parser must step over them to reach
        // it.
        byte[] moov = box("moov", box("trak", mdia));
        file.write(moov, 0, moov.length);
        return new Mp4SampleTable(new ByteArrayInputStream(file.toByteArray()));
    }

    @Test
    public void fourBitSizesHoldTwoSamplesPerByte() {
        // stz2 with 4-bit fields: sizes 3, 10, 5, 7 in two bytes.
        byte[] stz2 = box("stz2", ints(0, 4, 4), new byte[] {0x3A, 0x57});
        // stz2 holds version/flags, then an int whose low byte sets a 4-bit field size, then a
        // sample count of 4. The keyframes are samples 1 and 3, so their sizes are 3 and 5.
        Mp4SampleTable table = parse(new byte[0], stz2);
        assertArrayEquals(new long[] {0, 2000}, table.getKeyframeTimes());
        assertArrayEquals(new int[] {3, 5}, table.getKeyframeSizes());
    }

    @Test
    public void emptyBoxBeforeMoovDoesNotEndTheFile() {
        // An 8-byte 'wide' box, as camera and QuickTime files have, holds no payload.
        Mp4SampleTable table = parse(box("wide"), box("stsz", ints(0, 0, 4, 30, 10, 20, 10)));
        assertArrayEquals(new long[] {0, 2000}, table.getKeyframeTimes());
        assertArrayEquals(new int[] {30, 20}, table.getKeyframeSizes());
    }
}
