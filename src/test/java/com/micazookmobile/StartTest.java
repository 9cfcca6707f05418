/*
 * Boots the game and checks that the first splash ends by itself after enough frames and that
 * later splashes end on a key. It then answers the sound prompt yes and, on a second start, no.
 */
package com.micazookmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameUtil;
import unnamed.MenuRing;
import unnamed.Scene;
import unnamed.TimedScene;

public class StartTest {
    @Test
    public void splashScreensLeadToTheSoundPromptWhoseAnswersSetMusicAndOpenTheMainMenu() {
        Phone.boot().setActive(true);
        Phone.tick(1);
        Scene splash = Scene.getCurrent();
        assertTrue(splash instanceof TimedScene);
        // Phone counts frames as one fixed update each, so 101 more updates outlast the first
        // splash.
        Phone.tick(101);
        assertTrue(Scene.getCurrent() instanceof TimedScene);
        assertNotSame("the first splash runs out", splash, Scene.getCurrent());
        splash = Scene.getCurrent();
        Phone.press(Phone.FIRE);
        assertNotSame("a key ends the next", splash, Scene.getCurrent());
        while (Scene.getCurrent() instanceof TimedScene) {
            Phone.press(Phone.FIRE);
        }
        MenuRing prompt = (MenuRing) Scene.getCurrent();
        assertEquals(12, prompt.getItem(0).command);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameUtil.getMusicEnabled());
        assertSame(prompt.getItem(0).scene, Scene.getCurrent());
        assertEquals(4, ((MenuRing) Scene.getCurrent()).getItemCount());

        // mainMenu starts the game again from the splash screens and answers the same prompt with
        // its second item, which leaves music off and ends on a menu of the same size.
        MenuRing main = Phone.mainMenu();
        assertEquals(0, GameUtil.getMusicEnabled());
        assertEquals(4, main.getItemCount());
    }
}
