/*
 * Stand-in for a phone maker's 3D renderer, which is not rebuilt here: it takes the game's calls
 * and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics target;

    public void bind(Object graphics) {
        target = (Graphics) graphics;
    }

    public void release(Object graphics) {
        target = null;
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void drawCommandList(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int[] command) {
    }
}
