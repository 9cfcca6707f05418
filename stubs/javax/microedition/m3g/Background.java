/*
 * Stand-in for the JSR 184 (M3G) Background, which no registry serves: the colour and image that
 * Graphics3D.clear paints.
 */
package javax.microedition.m3g;

public class Background {
    int color;
    Image2D image;
    boolean depthClearEnabled = true;

    public void setColor(int rgb) {
        color = rgb;
    }

    /**
     * There is no format check here, while M3G rejects an image that is not RGB or RGBA.
     */
    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClearEnabled = enable;
    }
}
