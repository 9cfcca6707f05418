/*
 * Checks the game's rules in isolation: the checkpoint loader and spline, cosine, reading texts
 * and chunks from streams that return few bytes a call, terrain height and collision, text
 * wrapping, time formatting and key mapping. checkpoints writes the layout the loader reads, and
 * inPieces wraps a stream so that each read and skip hands over at most one byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.junit.Test;

import com.micazookmobile.Phone;

/** The rules the jobs rest on. */
public class RulesTest {
    /**
     * The layout is a two-byte count, then for each checkpoint four floats and a boolean open
     * flag.
     */
    private static DataInputStream checkpoints(float[][] points, boolean[] open) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(points.length);
        for (int i = 0; i < points.length; ++i) {
            for (int k = 0; k < 4; ++k) {
                out.writeFloat(points[i][k]);
            }
            out.writeBoolean(open[i]);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** A stream that hands over one byte a call, as a stream may. */
    private static DataInputStream inPieces(InputStream in) {
        return new DataInputStream(new FilterInputStream(in) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }

            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        });
    }

    @Test
    public void checkpointsAreSubdividedOnASplineWithAClosedMidpointAfterEach() throws IOException {
        float[][] points = {{0, 0, 0, 0}, {1000, 0, 0, 90}, {1000, 1000, 0, 180}};
        // Three points become six checkpoints: the given points sit at even indices 0, 2 and 4
        // with their own open flags, and a closed midpoint follows each of them, index 5 included.
        assertTrue(Checkpoint.deserialize(checkpoints(points, new boolean[] {true, false, true})));
        assertEquals("six checkpoints: count is one less", 5, Checkpoint.count());
        for (int i = 0; i < 6; ++i) {
            assertEquals(i, Checkpoint.get(i).index);
            assertEquals(i % 2 == 0 && i != 2, Checkpoint.get(i).open);
        }
        assertArrayEquals(points[1], Checkpoint.get(2).position, 0.01f);
        assertArrayEquals(points[2], Checkpoint.get(4).position, 0.01f);
        assertEquals(1000f, Checkpoint.get(3).position[0], 150f);
        assertEquals(500f, Checkpoint.get(3).position[1], 150f);
        assertSame(Checkpoint.get(1), Checkpoint.get(0).next());
        // From 0, next steps to 1, but nextOpen passes over the closed 1, 2 and 3 and lands on 4;
        // nothing open follows 4.
        assertSame("closed ones are passed over", Checkpoint.get(4), Checkpoint.get(0).nextOpen());
        assertNull(Checkpoint.get(4).nextOpen());
        assertNull(Checkpoint.get(5).next());
        // Checkpoint 4 is at (1000, 1000): a point 800 away in x and y counts as near despite a
        // height of 5000, while one 1000 away does not.
        assertTrue(Checkpoint.get(4).isNear(new float[] {1000, 1800, 5000}));
        assertFalse(Checkpoint.get(4).isNear(new float[] {1000, 2000, 0}));

        // Bytes 0 and 2 give a count of 2, and the single byte after them cannot hold a point.
        assertFalse("a short stream fails", Checkpoint.deserialize(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 2, 0}))));
    }

    @Test
    public void theSplineLoopsBeforeItsFirstKeyframeAndAfterAClear() {
        SplineTrack spline = new SplineTrack();
        spline.addKeyframe(10, new float[] {1});
        spline.addKeyframe(20, new float[] {2});
        spline.addKeyframe(30, new float[] {3});
        spline.addKeyframe(40, new float[] {4});
        // Before the first keyframe at time 10, the sample is the first value.
        assertArrayEquals(new float[] {1}, spline.sample(5), 0.001f);
        // The ring bends the last segment back toward the first keyframe.
        assertArrayEquals(new float[] {3.75f}, spline.sample(35), 0.001f);
        spline.clear();
        spline.addKeyframe(0, new float[] {5});
        spline.addKeyframe(100, new float[] {6});
        // With two keyframes at 0 and 100 holding 5 and 6, time 50 falls midway, at 5.5.
        assertArrayEquals(new float[] {5.5f}, spline.sample(50), 0.001f);
    }

    @Test
    public void anglesGiveTheirCosine() {
        assertEquals(1f, GameUtil.getCosDegrees(0), 0.001f);
        assertEquals(-1f, GameUtil.getCosDegrees(180), 0.001f);
    }

    @Test
    public void streamsThatHandOverFewerBytesStillGiveWholeTextsAndPictures() throws IOException {
        Phone.boot();
        // The text is read once whole, then again from the start of the same resource through a
        // stream that gives one byte a read, and both reads must give the same glyphs.
        byte[] whole = (byte[]) Phone.get(new RichText(1922), "glyphs");
        Phone.set(RichText.class, "stream", inPieces(GameUtil.class.getResourceAsStream((String) Phone.get(RichText.class, "resourcePath"))));
        Phone.set(RichText.class, "streamPos", 0);
        assertArrayEquals(whole, (byte[]) Phone.get(new RichText(1922), "glyphs"));

        byte[] chunk = {0, 3, 1, 2, 3, 4, 5, 6, 7};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Phone.call(GameUtil.class, "copyChunk", inPieces(new ByteArrayInputStream(chunk)), new DataOutputStream(out), 7);
        // The leading two bytes 0, 3 come out as the int 3, then the length 7 as an int, then the
        // seven bytes after them, all read one byte a call.
        assertArrayEquals(new byte[] {0, 0, 0, 3, 0, 0, 0, 7, 1, 2, 3, 4, 5, 6, 7}, out.toByteArray());
    }

    @Test
    public void terrainHeightFlagsAndObstacles() {
        Phone.boot();
        Terrain track = new Terrain(3, 3);
        assertTrue(track.load("/map00.map"));
        // At (5000, 5000) the ground is flat, so the returned height is the full z of 300;
        // heightAt leaves flagged false here and sets it at (300, -300).
        assertEquals("height above the flat ground", 300f, track.heightAt(new float[] {5000, 5000, 300}), 0.001f);
        assertFalse(track.flagged);
        track.heightAt(new float[] {300, -300, 0});
        assertTrue("the pond", track.flagged);

        float[] offset = {10, 0, 0};
        // A move in open ground returns false and leaves the offset as given.
        assertFalse(track.resolveMove(new float[] {0, 5000, 0}, offset));
        assertArrayEquals(new float[] {10, 0, 0}, offset, 0f);
        // The edge ring: cell 0 spans -19200..-18600; pushed 20 away from its centre (-18900).
        offset = new float[] {-10, 0, 0};
        assertTrue(track.resolveMove(new float[] {-18700, -18900, 0}, offset));
        assertArrayEquals(new float[] {20, 0, 0}, offset, 0.001f);
        // x = -19300 lies past the edge of cell 0 at -19200, and load returns false for
        // /map10.map.
        assertFalse("outside the world", track.resolveMove(new float[] {-19300, 0, 0}, new float[] {0, 0, 0}));
        assertFalse(track.load("/map10.map"));
    }

    @Test
    public void richTextWrapsAtSpacesAndCutsALongWord() {
        Phone.boot();
        RichText text = new RichText("aaaa bbbb cccc dddddddddddddddd\nee");
        // The wrap width is written as 20 + 6 * 10 = 80; the expected lines below hold at most ten
        // glyphs each, and a pair of words that fits, such as aaaa bbbb, stays on one line.
        RichText.wrap(text, 20 + 6 * 10);
        byte[] glyphs = (byte[]) Phone.get(text, "glyphs");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < glyphs.length; ++i) {
            lines.append(glyphs[i] == -1 ? '|' : ((char[]) Phone.get(RichText.class, "charset"))[glyphs[i]]);
        }
        // A long word is cut where it overflows: that glyph becomes the break.
        assertEquals("aaaa bbbb|cccc|dddddddddd|ddddd|ee", lines.toString());
        assertEquals(5, text.lineCount);
        // A final newline still opens a second line, and characters outside the charset map to
        // glyph 0.
        RichText ending = new RichText("ab\n");
        RichText.wrap(ending, 100);
        assertEquals("a text may end with a break", 2, ending.lineCount);
        assertEquals("unknown characters are glyph 0", 0, ((byte[]) Phone.get(new RichText("#"), "glyphs"))[0]);
        RichText joined = RichText.concat(new RichText("ab"), new RichText("c"));
        // The joined text keeps every glyph of both parts: 2 + 1 = 3.
        assertEquals(3, joined.length());
        assertEquals(18, joined.width);
    }

    @Test
    public void timesAreWrittenAsMinutesSecondsAndHundredths() {
        // Times are in milliseconds: 345010 is 5 min, 45 s and 10 ms, shown as hundredths 01; 9 ms
        // rounds down to 00, and 3600000 is one hour, which wraps to zero.
        assertEquals("05''45'01", GameUtil.formatTime(345010));
        assertEquals("00''00'00", GameUtil.formatTime(9));
        assertEquals("59''59'99", GameUtil.formatTime(3599999));
        assertEquals("wraps past an hour", "00''00'00", GameUtil.formatTime(3600000));
    }

    @Test
    public void keysMapToTheGameKeysAndAPausedGameOnlyResumes() {
        Camera canvas = Phone.boot();
        final Vector keys = new Vector();
        Scene.setCurrent(new Scene() {
            public void triggerKey(int key) {
                keys.addElement(Integer.valueOf(key));
            }
        });
        // Game actions UP, DOWN, LEFT, RIGHT and FIRE give keys 0 to 4, soft keys -6 and -7 give 5
        // and 6, and both GAME_C and the digit 0 give 7.
        int[] actions = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE};
        for (int i = 0; i < actions.length; ++i) {
            canvas.keyPressed(canvas.getKeyCode(actions[i]));
        }
        canvas.keyPressed(-6);
        canvas.keyPressed(-7);
        canvas.keyPressed(canvas.getKeyCode(javax.microedition.lcdui.Canvas.GAME_C));
        canvas.keyPressed('0');
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 7]", keys.toString());

        Camera.pauseGame();
        assertTrue(Scene.getCurrent().paused);
        // While the game is paused, FIRE only clears the pause: no key reaches the scene, so the
        // count stays at 9.
        canvas.keyPressed(canvas.getKeyCode(Phone.FIRE));
        assertFalse(Scene.getCurrent().paused);
        assertEquals(9, keys.size());
    }
}
