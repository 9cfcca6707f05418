/*
 * Menu item that, along with its inherited label handling, shows a spinning Vehicle model. The
 * model is created on onActivate or onMessage and disposed on onDeselect. tick advances the model
 * and its spin angle, and render3D places it in one of two poses depending on focus.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

public final class Spinner extends ImageItem {
	private float offsetY;
	private float spin;
	private int expireTime;
	private Vehicle model;
	/**
	 * One Transform is shared by every Spinner and reset at each render3D call.
	 */
	private static Transform transform = new Transform();

	public Spinner(final RichText label, final int time, final int command) {
		super(label, command);
		offsetY = -180;
		expireTime = time;
	}

	public Spinner(final RichText label, final Scene back, final int time, final int command) {
		super(label, back, command);
		offsetY = -180;
		expireTime = time;
	}

	public final void onMessage(final String text) {
		model = new Vehicle(null, false, expireTime, new Transform(), RaceScene.nextHue());
		super.onMessage(text);
	}

	public final void onActivate() {
		model = new Vehicle(null, false, expireTime, new Transform(), RaceScene.nextHue());
		super.onActivate();
	}

	public final void onDeselect() {
		model.dispose();
		model = null;
		super.onDeselect();
	}

	public final void tick() {
		super.tick();
		// This needs a model, so tick must only run between onActivate or onMessage and
		// onDeselect.
		model.update();
		// Three degrees per tick gives a full turn every 120 ticks.
		spin += 3.0f;
	}

	public final boolean isReady() {
		if (model != null) {
			return true;
		}

		return false;
	}

	public final void render3D(final Graphics3D g3d, final Transform globalT) {
		transform.setIdentity();
		// Unfocused, the model is turned by the inherited angle about z, then moved out by offsetY
		// and spun. Focused, it is placed relative to globalT, 80 units back, and tilted 40
		// degrees.
		if (!focused) {
			transform.postRotate(angle, 0, 0, 1.0f);
			transform.postTranslate(0.0f, offsetY, 60.0f);
			transform.postRotate(spin, 0, 0, 1.0f);
			transform.postScale(1.2f, 1.2f, 1.2f);
		} else {
			transform.postMultiply(globalT);
			transform.postTranslate(0.0f, 0.0f, -80);
			transform.postRotate(-40.0f, 1, 0, 0);
			transform.postRotate(spin, 0, 0, 1.0f);
		}
		// This is applied last in both poses, shrinking the model to scene scale.
		transform.postScale(0.08f, 0.08f, 0.08f);
		model.renderWithTransform(g3d, transform);
	}

	public final void paint(final Graphics g, final int width, final int height, final int x, final int y) {
		super.paint(g, width, height, x, y);
	}

	public final boolean isSelectable() {
		// The item can be selected only while expireTime exceeds GameUtil.getReservedA() by more
		// than one.
		if (expireTime > GameUtil.getReservedA() + 1) {
			return true;
		}

		return false;
	}
}
