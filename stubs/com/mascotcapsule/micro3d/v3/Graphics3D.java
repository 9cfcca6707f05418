/*
 * Stand-in for a phone maker's 3D renderer, which is not rebuilt here: it takes the game's calls
 * and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
    public void bind(Object graphics) {
    }

    public void release(Object graphics) {
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void drawCommandList(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int[] command) {
    }
}
