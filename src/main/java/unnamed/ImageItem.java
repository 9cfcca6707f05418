package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

/**
 * Menu item that only draws its label at the given position, left aligned.
 */
public class ImageItem extends MenuItem {
	public ImageItem(RichText label, int command) {
		super(label, command);
	}

	public ImageItem(RichText label) {
		super(label);
	}

	public ImageItem(RichText label, Scene scene, int command) {
		super(label, scene, command);
	}

	public ImageItem(RichText label, Scene scene) {
		// Uses -1 as the command, so handleCommand matches no case.
		super(label, scene, -1);
	}

	public void onActivate() {
	}

	public void onDeselect() {
	}

	public boolean isReady() {
		return true;
	}

	public void tick() {
	}

	public void render3D(Graphics3D graphics3D, Transform transform) {
	}

	public void paint(Graphics g, int width, int height, int x, int y) {
		this.label.draw(g, x, y, RichText.ALIGN_LEFT);
	}
}
