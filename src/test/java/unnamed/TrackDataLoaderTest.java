/*
 * Checks TrackDataLoader.turnHues, which rotates the hue of each 4-byte palette entry in a byte
 * array, starting at the given offset, for the given number of entries. One test uses a made-up
 * palette and checks exact colours, untouched bytes and the round trip back. The other runs a
 * 256-entry turn over resource "/1" and checks that only the 1024 palette bytes after the 54-byte
 * header change.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Car colours: the course seed turns the hues of the car texture's palette. */
public class TrackDataLoaderTest {
    /**
     * Builds 54 header bytes, four bytes per entry and three bytes after them, all filled with i*7
     * so that a stray write shows. Blue, green and red go into the first three bytes of each
     * entry, and the fourth keeps the pattern; two entries give 54+8+3 = 65 bytes.
     */
    private static byte[] palette(int[]... bgr) {
        byte[] data = new byte[54 + bgr.length * 4 + 3];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte) (i * 7);
        }
        for (int i = 0; i < bgr.length; ++i) {
            for (int k = 0; k < 3; ++k) {
                data[54 + i * 4 + k] = (byte) bgr[i][k];
            }
        }
        return data;
    }

    @Test
    public void huesTurnAndEveryOtherByteStays() {
        // Entries start at 54, 58 and 62. The grey third entry has no hue to turn, so it lies in
        // the range checked below as unchanged.
        byte[] data = palette(new int[] {30, 30, 220}, new int[] {200, 100, 0}, new int[] {90, 90, 90});
        byte[] before = data.clone();
        TrackDataLoader.turnHues(120, data, 54, 3);
        // red turns green, keeping saturation and brightness
        assertArrayEquals(new byte[] {30, (byte) 220, 30}, new byte[] {data[54], data[55], data[56]});
        // azure (hue 210) turns to hue 330
        assertArrayEquals(new byte[] {100, 0, (byte) 200}, new byte[] {data[58], data[59], data[60]});
        for (int i = 0; i < data.length; ++i) {
            // Inside the first two entries only the fourth bytes, 57 and 61 (i % 4 == 1), must
            // stay; everything before 54 and from 62 on, grey entry and trailing bytes included,
            // must match too.
            if (i < 54 || i >= 62 || i % 4 == 1) {
                assertEquals("byte " + i, before[i], data[i]);
            }
        }

        // Turning back by the same angle must give the original bytes exactly, so no rounding
        // drift is allowed for these colours.
        TrackDataLoader.turnHues(-120, data, 54, 3);
        assertArrayEquals(before, data);
    }

    @Test
    public void theCarTexturesPaletteIsRecoloured() throws Exception {
        DataInputStream in = new DataInputStream(Object.class.getResourceAsStream("/1"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1, copying the whole resource.
        for (int b; (b = in.read()) != -1;) {
            bytes.write(b);
        }
        byte[] texture = bytes.toByteArray();
        byte[] turned = texture.clone();
        TrackDataLoader.turnHues(89, turned, 54, 256);
        assertEquals(texture.length, turned.length);
        int changed = 0;
        for (int i = 54; i < 54 + 1024; ++i) {
            changed += texture[i] != turned[i] ? 1 : 0;
        }
        assertEquals(0, compare(texture, turned, 0, 54));
        assertEquals(0, compare(texture, turned, 54 + 1024, texture.length));
        // More than 256 of the 1024 palette bytes must differ, so most entries really turned and
        // not just a few.
        assertEquals(true, changed > 256);
    }

    /**
     * Counts the indices in the half-open range [from, to) where the two arrays differ; 0 means
     * that stretch is identical.
     */
    private static int compare(byte[] a, byte[] b, int from, int to) {
        int differ = 0;
        for (int i = from; i < to; ++i) {
            differ += a[i] != b[i] ? 1 : 0;
        }
        return differ;
    }
}
