/*
 * Stand-in for the JSR 184 (M3G) Image2D, which no registry serves: it holds the lcdui image it
 * was made from.
 */
package javax.microedition.m3g;

public class Image2D {
    public static final int RGB = 99;

    final Object image;

    /**
     * The format is ignored here, while M3G checks it and converts the image to it.
     */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        this.image = image;
    }
}
