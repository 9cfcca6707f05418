/*
 * Shows an image or a text background for a fixed number of updates, then queues nextScene; any
 * key ends it early.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TimedScene extends Scene {
	private int imageId;
	private Scene nextScene;
	private int duration;
	private Image image;
	private boolean textMode;
	private int remaining;

	public TimedScene(int imageId, Scene nextScene, int duration, boolean textMode) {
		this.imageId = imageId;
		this.nextScene = nextScene;
		this.duration = duration;
		this.textMode = textMode;
	}

	public final boolean activate() {
		if (this.textMode) {
			// In text mode imageId is handed to the camera background instead of being loaded.
			Camera.setBackground(3896540, this.imageId);
		} else {
			this.image = GameUtil.loadImage(this.imageId);
			Camera.setBackground(16777215, -1);
		}

		this.remaining = this.duration;
		return true;
	}

	public final boolean deactivate(int keepIndex) {
		this.image = null;
		this.nextScene = null;
		Camera.drawEnabled = true;
		return true;
	}

	public final void paint(Graphics g, int width, int height) {
		if (!this.textMode) {
			g.drawImage(this.image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

	}

	public final void update() {
		if (!this.paused) {
			--this.remaining;
			// The switch is requested on update duration+1, e.g. on the fourth update for duration
			// 3.
			if (this.remaining < 0) {
				setNextScene(this.nextScene, -1);
			}

		}
	}

	public final void triggerKey(int key) {
		// The next unpaused update takes remaining below zero and requests the switch.
		this.remaining = -1;
	}
}
