/*
 * Stand-in for a phone maker's 3D renderer API, which is not rebuilt here: a figure loads its
 * resource, throwing where it is missing; nothing draws it, so nothing is kept.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
    /**
     * The bytes are not parsed, unlike the real Figure.
     */
    public Figure(byte[] data) {
    }

    public Figure(String path) throws IOException {
        Resources.read(path);
    }

    public void setTexture(Texture texture) {
    }

    public void dispose() {
    }
}
