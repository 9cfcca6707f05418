/*
 * Drives the menus through Phone with device keys: moving and wrapping the cursor, entering and
 * leaving nested menus, a car entry that FIRE cannot open, how a help text wraps and scrolls, and
 * the options record that outlives a restart. Each test starts from the main menu that
 * Phone.mainMenu returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.micazookmobile.Phone;

public class MenuTest {
    private static Scene current() {
        return Scene.getCurrent();
    }

    @Test
    public void upDownSelectAndBackMoveThroughTheNestedMenus() {
        MenuRing main = Phone.mainMenu();
        Phone.press(Phone.DOWN);
        assertEquals(1, main.indexOfCurrent());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("up from the first wraps to the last", 3, main.indexOfCurrent());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        MenuRing play = (MenuRing) current();
        assertSame(main.getItem(0).scene, play);
        Phone.press(Phone.FIRE);
        // Both FIREs open the first item of their menu, and each back (the right soft key) returns
        // one level.
        assertSame(play.getItem(0).scene, current());
        Phone.back();
        assertSame(play, current());
        Phone.back();
        assertSame(main, current());
    }

    @Test
    public void aLockedCarOnlyClicks() {
        Phone.mainMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        MenuRing cars = (MenuRing) current();
        Phone.press(Phone.DOWN);
        // The second car can hold the cursor, yet FIRE on it leaves the car menu current; the
        // first car opens the next scene.
        assertTrue(cars.getItem(1).isSelectable());
        Phone.press(Phone.FIRE);
        assertSame(cars, current());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertNotSame(cars, current());
    }

    @Test
    public void helpTextsWrapToTheScreenAndScrollWithinTheirBounds() {
        Phone.mainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        ScrollBar bar = (ScrollBar) ((MenuRing) current()).getItem(0);
        RichText text = (RichText) Phone.get(bar, "content");
        assertTrue(text.lineCount > 10);
        byte[] glyphs = (byte[]) Phone.get(text, "glyphs");
        Image[] images = (Image[]) Phone.get(RichText.class, "images");
        int width = 0;
        for (int i = 0; i < glyphs.length; ++i) {
            // Glyph -1 marks a line break, so the running width restarts at zero after it; 176 -
            // 176 / 6 - 20 in int arithmetic is 176 - 29 - 20 = 127 pixels.
            width = glyphs[i] == -1 ? 0 : width + images[glyphs[i]].getWidth();
            assertTrue("a line is wider than the screen allows", width <= 176 - 176 / 6 - 20);
        }
        // Sixty steps with 40 frames after each are taken as enough to reach the end, which the
        // asserts then pin.
        for (int i = 0; i < 60; ++i) {
            Phone.press(Phone.DOWN);
            Phone.tick(40);
        }
        assertEquals(1.0f, bar.getScrollRatio(), 0.0f);
        // Integer arithmetic runs left to right: with 15 lines, -14 * 15 = -210, times 2 is -420,
        // and over 3 is -140.
        assertEquals(-14 * text.lineCount * 2 / 3, Phone.get(bar, "currentOffset"));
        for (int i = 0; i < 60; ++i) {
            Phone.press(Phone.UP);
            Phone.tick(40);
        }
        assertEquals(0, Phone.get(bar, "currentOffset"));
        MenuRing topic = (MenuRing) current();
        Phone.back();
        assertSame(topic.parent, current());
    }

    @Test
    public void optionsAreSavedAndComeBackAfterARestart() throws Exception {
        Phone.mainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        MenuRing options = (MenuRing) current();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameUtil.getMusicEnabled());
        assertSame(options, current());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        GameUtil.setBestTime(4, 123450);

        RecordStore store = RecordStore.openRecordStore("data", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record starts with one byte for vibration and one for music; skipping 3 bytes and
        // four 4-byte ints puts the int read at byte 2 + 3 + 16 = 21, where track 4's best time
        // sits.
        assertEquals("vibration", 0, record.readByte());
        assertEquals("music", 1, record.readByte());
        record.skipBytes(3 + 4 * 4);
        assertEquals(123450, record.readInt());

        // A restart: the settings as a new run has them, then the start reads the record.
        Phone.set(GameUtil.class, "musicEnabled", (byte) 0);
        Phone.set(GameUtil.class, "vibrationEnabled", (byte) 1);
        Phone.set(GameUtil.class, "bestTimes", new int[10]);
        // setActive(true) reads the saved record back over the values set just above, and each of
        // those values differs from what was written before.
        Phone.boot().setActive(true);
        assertEquals(1, GameUtil.getMusicEnabled());
        assertEquals((byte) 0, Phone.get(GameUtil.class, "vibrationEnabled"));
        assertEquals(123450, GameUtil.getBestTime(4));

        Phone.mainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Two UPs from the top of the options menu, then FIRE twice, reset the progress.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("reset progress restores the best times", 302240, GameUtil.getBestTime(4));
    }
}
