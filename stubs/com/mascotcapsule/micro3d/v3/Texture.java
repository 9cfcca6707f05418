/*
 * Stand-in for a phone maker's 3D renderer API, which is not rebuilt here: a texture keeps its
 * bitmap bytes; nothing draws it.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    private byte[] data;
    private final boolean forModel;

    public Texture(byte[] data, boolean forModel) {
        if (data == null) {
            throw new NullPointerException("data");
        }
        this.data = data;
        this.forModel = forModel;
    }

    public Texture(String path, boolean forModel) throws IOException {
        this(Resources.read(path), forModel);
    }

    public void dispose() {
        data = null;
    }
}
