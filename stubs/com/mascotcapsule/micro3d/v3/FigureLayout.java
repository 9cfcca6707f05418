/*
 * Stand-in for a phone maker's 3D renderer API, which is not rebuilt here: the placement and
 * projection a figure would be drawn with; nothing draws, so nothing is kept.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public void setCenter(int x, int y) {
    }

    public void setPerspective(int near, int far, int angle) {
    }

    public void setAffineTrans(AffineTrans trans) {
    }
}
