/*
 * Plays races through the menus and reads RaceScene and Vehicle state by reflection: a time trial
 * on a chosen track, a three-car race, the pause menu and the two early endings. driveRound hands
 * the player's car to the computer and waits for the result menu, whose resultState tells how the
 * race ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.micazookmobile.Phone;

public class RaceTest {
    private static Vehicle[] cars(RaceScene race) {
        return (Vehicle[]) Phone.get(race, "cars");
    }

    /**
     * Only x and y count, so a difference in height does not change the distance.
     */
    private static float distance(float[] a, float[] b) {
        return (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    private static int result() {
        return (Integer) Phone.get(RaceScene.class, "resultState");
    }

    /** The computer drives the player's car round; returns the result menu. */
    private static MenuRing driveRound(RaceScene race) {
        cars(race)[0].setCpu(true);
        return (MenuRing) Phone.until(MenuRing.class, 5000);
    }

    @Test
    public void timeTrialOnTheChosenTrackEndsWithANewBestOrNoRecord() {
        Phone.mainMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        MenuRing colours = (MenuRing) Scene.getCurrent();
        Object seed = Phone.get(RaceScene.class, "hueShift");
        // On the colour menu, FIRE keeps the menu and draws a new hue shift, while the item after
        // it moves on to the track menu.
        Phone.press(Phone.FIRE);
        assertSame(colours, Scene.getCurrent());
        assertNotEquals("next colour gives the preview car a new hue shift", seed, Phone.get(RaceScene.class, "hueShift"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Scene.getCurrent() instanceof ItemScene);
        // The track menu's third item sets map number 2, so the race loads /map02.map.
        RaceScene race = Phone.race(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, cars(race).length);
        assertEquals("track 3 is /map02.map", 8800f, Checkpoint.get(0).position[0], 50f);

        MenuRing result = driveRound(race);
        assertEquals(28, result.getItem(0).command);
        assertEquals("new best", 4, result());
        int time = (Integer) Phone.get(RaceScene.class, "raceTime");
        assertEquals(time, GameUtil.getBestTime(2));

        // The best time is set so low that the rerun is expected to end with no record and leave
        // it in place; FIRE on the result's first item starts the same track again.
        GameUtil.setBestTime(2, 1000);
        Phone.press(Phone.FIRE);
        race = Phone.race();
        assertEquals(8800f, Checkpoint.get(0).position[0], 50f);
        driveRound(race);
        assertEquals("no record", 5, result());
        assertEquals(1000, GameUtil.getBestTime(2));
    }

    @Test
    public void quickRaceAgainstTwoComputerCars() {
        Phone.mainMenu();
        // FIRE opens the play menu, and its third item starts a race with two computer cars.
        RaceScene race = Phone.race(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Vehicle[] cars = cars(race);
        assertEquals(3, cars.length);
        float[][] start = {cars[0].center.clone(), cars[1].center.clone(), cars[2].center.clone()};
        Phone.tick(400);
        assertTrue("rivals drive themselves", distance(start[1], cars[1].center) > 3000);
        assertTrue(distance(start[2], cars[2].center) > 3000);
        // With no key pressed, the player's car ranks last of the three after 400 frames, and the
        // label's glyph at labelX is the digit 3.
        assertEquals(3, cars[0].rank);
        RichText label = (RichText) Phone.get(RaceScene.class, "timerLabel");
        int at = (Integer) Phone.get(RaceScene.class, "labelX");
        assertEquals("the rank label", RichText.getDigit(3), ((byte[]) Phone.get(label, "glyphs"))[at]);

        float[] before = cars[0].center.clone();
        Phone.press(Phone.UP);
        Phone.tick(100);
        assertTrue("driving moves the car", distance(before, cars[0].center) > 1000);
    }

    @Test
    public void pauseMenuTurnsMusicOnAndOffResumesAndQuitsToTheResult() {
        Phone.mainMenu();
        RaceScene race = Phone.race(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The right soft key opens the pause overlay, and the countdown field stays unchanged over
        // ten frames while the overlay is up.
        Phone.back();
        ScrollMenu menu = (ScrollMenu) Phone.get(RaceScene.class, "overlay");
        assertNotNull(menu);
        Object countdown = Phone.get(race, "countdown");
        Phone.tick(10);
        assertEquals("the race stands still", countdown, Phone.get(race, "countdown"));
        assertEquals(25, menu.getItem(0).command);
        Phone.press(Phone.FIRE);
        // FIRE on the first item turns music on and closes the overlay; doing the same again turns
        // it off.
        assertEquals(1, GameUtil.getMusicEnabled());
        assertNull(Phone.get(RaceScene.class, "overlay"));
        Phone.back();
        Phone.press(Phone.FIRE);
        assertEquals(0, GameUtil.getMusicEnabled());

        Phone.back();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // The third pause item closes the overlay, and the countdown moves again.
        Phone.press(Phone.FIRE);
        assertNull(Phone.get(RaceScene.class, "overlay"));
        Phone.tick(10);
        assertNotEquals("resumed", countdown, Phone.get(race, "countdown"));

        Phone.back();
        Phone.press(Phone.DOWN);
        // The second pause item quits; the result menu is current within two frames, with
        // resultState 1.
        Phone.press(Phone.FIRE);
        MenuRing result = (MenuRing) Phone.until(MenuRing.class, 2);
        assertEquals(28, result.getItem(0).command);
        assertEquals("lost", 1, result());
    }

    @Test
    public void runningOutOfFuelOrDurabilityEndsTheRace() {
        Phone.mainMenu();
        Phone.press(Phone.FIRE);
        // This is the same three-car race as above: FIRE opens the play menu, then DOWN, DOWN,
        // FIRE.
        RaceScene race = Phone.race(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.set(cars(race)[0], "fuel", 0f);
        Phone.until(MenuRing.class, 500);
        assertEquals("out of fuel", 2, result());

        Phone.press(Phone.FIRE);
        race = Phone.race();
        // FIRE on the result menu's first item starts the race again, where zero durability ends
        // it with state 3 instead.
        Phone.set(cars(race)[0], "durability", 0f);
        Phone.until(MenuRing.class, 500);
        assertEquals("destroyed", 3, result());
    }
}
