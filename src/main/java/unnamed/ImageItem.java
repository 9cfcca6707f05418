package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

/**
 * Menu item that only draws its sprite at the given position, left aligned.
 */
public class ImageItem extends MenuItem {
	public ImageItem(RichText sprite, int index) {
		super(sprite, index);
	}

	public ImageItem(RichText sprite) {
		super(sprite);
	}

	public ImageItem(RichText sprite, Scene scene, int index) {
		super(sprite, scene, index);
	}

	public ImageItem(RichText sprite, Scene scene) {
		// Uses -1 as the command index, so handleCommand matches no case.
		super(sprite, scene, -1);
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
		this.sprite.draw(g, x, y, RichText.ALIGN_LEFT);
	}
}
