/*
 * Stand-in for a phone maker's 3D renderer API, which is not rebuilt here: the render effect the
 * game passes along, kept as given.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private final int shading;
    private final boolean transparency;
    private final Texture sphereTexture;

    public Effect3D(Object light, int shading, boolean transparency, Texture sphereTexture) {
        this.shading = shading;
        this.transparency = transparency;
        this.sphereTexture = sphereTexture;
    }
}
