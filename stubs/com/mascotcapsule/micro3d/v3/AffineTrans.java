/*
 * Stand-in for a phone maker's 3D renderer API, which is not rebuilt here: the fixed-point 3x4
 * matrix that FigureRenderer fills.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;
}
