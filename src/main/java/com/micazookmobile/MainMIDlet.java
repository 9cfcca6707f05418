package com.micazookmobile;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Camera;

/**
 * The start: makes the game canvas once, shows it and runs the frame loop on its own thread
 * until the game closes.
 */
public final class MainMIDlet extends MIDlet implements Runnable {
    private static Camera canvas;
    private static Display display;
    private volatile boolean running;

    protected final void startApp() {
        // The canvas is static and built only once, so a startApp after pauseApp just turns
        // drawing back on.
        if (MainMIDlet.canvas == null) {
            MainMIDlet.canvas = new Camera(this);
            // Set up before it is shown, since the host may paint it at once.
            MainMIDlet.canvas.setActive(true);
            MainMIDlet.display = Display.getDisplay(this);
            MainMIDlet.display.setCurrent(MainMIDlet.canvas);
        }
        Camera.setDrawEnabled(true);
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    protected final void pauseApp() {
        Camera.pauseGame();
    }

    protected final void destroyApp(final boolean unconditional) {
        // This only clears the flag, so the loop ends after its current tick and sleep, and the
        // canvas stays.
        this.running = false;
    }

    public final void run() {
        while (this.running) {
            MainMIDlet.canvas.tick();
            try {
                // 20 ms between ticks holds the loop to at most about 50 frames a second.
                Thread.sleep(20);
            }
            catch (InterruptedException ex) {
                return;
            }
        }
    }

    public static Camera getCanvas() {
        return MainMIDlet.canvas;
    }

    public static void vibrate(final int ms) {
        MainMIDlet.display.vibrate(ms);
    }

    /**
     * Ends the MIDlet: the frame loop stops and the host is told.
     */
    public final void close() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
