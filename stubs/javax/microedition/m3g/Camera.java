/*
 * Stand-in for the JSR 184 (M3G) Camera, which no registry serves: nothing here renders M3G
 * scenes, so the projection the game sets is not kept.
 */
package javax.microedition.m3g;

public class Camera {
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
