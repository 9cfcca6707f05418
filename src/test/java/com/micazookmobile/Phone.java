package com.micazookmobile;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Camera;
import unnamed.MenuRing;
import unnamed.RaceScene;
import unnamed.Scene;
import unnamed.TimedScene;

/**
 * Test helper: starts MainMIDlet in MicroEmulator's headless device (once per test class, each in
 * a JVM of its own), stops its frame loop, and then steps the game one update a frame through
 * Camera.tick. Private state is read and set by reflection.
 */
public final class Phone {
    public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    private static MainMIDlet midlet;

    public static synchronized Camera boot() {
        if (midlet == null) {
            // --usesystemclassloader runs the MIDlet with the test's own classes, so the statics
            // the test reads are the ones the game uses.
            Headless.main(new String[] {"--usesystemclassloader", MainMIDlet.class.getName()});
            midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
            // This stops only the MIDlet's own frame loop, leaving the test as the sole caller of
            // tick; the host still holds the MIDlet.
            midlet.destroyApp(true);
            try {
                // The wait gives the loop thread time to see the cleared flag and leave its last
                // 20 ms sleep before the test ticks on its own.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return MainMIDlet.getCanvas();
    }

    public static MainMIDlet midlet() {
        boot();
        return midlet;
    }

    /** Runs n frames of the game's own loop, one fixed update each. */
    public static void tick(int n) {
        Camera canvas = boot();
        for (int i = 0; i < n; ++i) {
            // The accumulator is set before every tick so each step does not depend on real time
            // between calls.
            canvas.timeAccumulator = 1.0f;
            canvas.tick();
        }
    }

    /** Presses and releases a game action (Canvas.UP ...) on the device, then runs a frame. */
    public static void press(int gameAction) {
        key(boot().getKeyCode(gameAction));
    }

    /** The right soft key: back in menus, the pause menu in a race. */
    public static void back() {
        key(-7);
    }

    public static void key(int keyCode) {
        Camera canvas = boot();
        // Press and release happen in the same frame, so the game sees one key hit rather than a
        // held key.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        tick(1);
    }

    /** Sets the game up again as the MIDlet does, skips the splash screens with a key each and
     * answers the sound prompt with no: returns the main menu. */
    public static MenuRing mainMenu() {
        // Tests in a class share one MIDlet, so each one starts again from the splash screens,
        // whatever the last test left.
        boot().setActive(true);
        tick(1);
        while (Scene.getCurrent() instanceof TimedScene) {
            press(FIRE);
        }
        // Item 0 of the sound prompt turns music on, so moving down answers no.
        press(DOWN);
        press(FIRE);
        return (MenuRing) Scene.getCurrent();
    }

    /** From the main menu: the race of the play menu's item, past its countdown. */
    public static RaceScene race(int... keys) {
        for (int key : keys) {
            press(key);
        }
        RaceScene race = (RaceScene) Scene.getCurrent();
        // If phase never reaches 5, this loops forever.
        while ((Integer) get(race, "phase") < 5) {
            tick(1);
        }
        return race;
    }

    /** Runs frames until the current scene is of the given type, at most max. */
    public static Scene until(Class<?> type, int max) {
        // The loop stops as soon as the type is current; max caps the frames if it never comes.
        for (int i = 0; i < max && !type.isInstance(Scene.getCurrent()); ++i) {
            tick(1);
        }
        return Scene.getCurrent();
    }

    /** A field's value; target is the object, or the class for a static field. */
    public static Object get(Object target, String name) {
        try {
            // A Class target means a static field, which is read with no instance.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method by name, found among the declared methods of the target's class. */
    public static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            // The first declared method with a matching name and argument count wins; inherited
            // methods are not searched.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    // Primitive arguments arrive boxed, and invoke unboxes them.
                    return open(method).invoke(target instanceof Class ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // Walking up the superclasses finds fields declared in a parent; the exception at Object's
        // level is rethrown.
        for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); ; type = type.getSuperclass()) {
            try {
                return open(type.getDeclaredField(name));
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static <T extends AccessibleObject> T open(T member) {
        member.setAccessible(true);
        return member;
    }
}
