/*
 * Stand-in for a phone maker's 3D renderer API, which is not rebuilt here: the placement and
 * projection a figure is drawn with, kept as set.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private int centerX;
    private int centerY;
    private final int[] perspective = new int[3];
    private AffineTrans affineTrans;

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setPerspective(int near, int far, int angle) {
        perspective[0] = near;
        perspective[1] = far;
        perspective[2] = angle;
    }

    public void setAffineTrans(AffineTrans trans) {
        affineTrans = trans;
    }
}
