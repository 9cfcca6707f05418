/*
 * Walks the prompt that UP then FIRE opens from the main menu: the answer DOWN picks returns to
 * the main menu with the MIDlet still known to MicroEmulator, and after reopening it and pressing
 * UP, the pressed answer ends the MIDlet.
 */
package com.micazookmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.MenuRing;
import unnamed.Scene;

public class ExitTest {
    @Test
    public void noGoesBackAndYesEndsTheMidlet() {
        MenuRing main = Phone.mainMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        MenuRing ask = (MenuRing) Scene.getCurrent();
        assertEquals(11, ask.getItem(0).command);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertSame(main, Scene.getCurrent());
        // A context that is not null shows the MIDlet has not ended yet.
        assertNotNull(MIDletBridge.getMIDletContext(Phone.midlet()));

        Phone.press(Phone.FIRE);
        assertSame(ask, Scene.getCurrent());
        Phone.press(Phone.UP);
        // No frame after it: the host serves none to an ended MIDlet.
        Phone.boot().keyPressed(Phone.boot().getKeyCode(Phone.FIRE));
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet()));
    }
}
