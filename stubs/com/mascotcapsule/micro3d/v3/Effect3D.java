/*
 * Stand-in for a phone maker's 3D renderer API, which is not rebuilt here: the render effect the
 * game passes along; nothing draws with it.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    /**
     * The arguments are dropped here, while the real Effect3D keeps them.
     */
    public Effect3D(Object light, int shading, boolean transparency, Texture sphereTexture) {
    }
}
