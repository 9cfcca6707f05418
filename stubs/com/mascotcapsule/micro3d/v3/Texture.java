/*
 * Stand-in for a phone maker's 3D renderer API, which is not rebuilt here: a texture needs its
 * bitmap bytes (null throws) or a resource that is there; nothing draws it, so nothing is kept.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    /**
     * Only null is checked here, while the real Texture decodes the bitmap.
     */
    public Texture(byte[] data, boolean forModel) {
        if (data == null) {
            throw new NullPointerException("data");
        }
    }

    public Texture(String path, boolean forModel) throws IOException {
        Resources.read(path);
    }

    public void dispose() {
    }
}
