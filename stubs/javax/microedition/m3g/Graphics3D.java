/*
 * Stand-in for the JSR 184 (M3G) Graphics3D, which no registry serves. The game only clears with
 * it: clear paints the background's colour, then its image centred, onto the bound lcdui Graphics.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
        int x = target.getClipX();
        int y = target.getClipY();
        int width = target.getClipWidth();
        int height = target.getClipHeight();
        // A null background throws here, while M3G clears to black instead.
        target.setColor(background.color);
        target.fillRect(x, y, width, height);
        if (background.image != null) {
            target.drawImage((Image) background.image.image, x + width / 2, y + height / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
