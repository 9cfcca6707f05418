/*
 * Stand-in for a phone maker's 3D renderer API, which is not rebuilt here: a figure keeps its
 * model data and texture; nothing draws it.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
    private byte[] data;
    private Texture texture;

    public Figure(byte[] data) {
        this.data = data;
    }

    public Figure(String path) throws IOException {
        this(Resources.read(path));
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void dispose() {
        data = null;
        texture = null;
    }
}
