/*
 * Stand-in for the JSR 184 (M3G) Camera, which no registry serves: it only keeps the projection
 * the game sets, as nothing here renders M3G scenes.
 */
package javax.microedition.m3g;

public class Camera {
    private final float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective[0] = fovy;
        perspective[1] = aspectRatio;
        perspective[2] = near;
        perspective[3] = far;
    }
}
