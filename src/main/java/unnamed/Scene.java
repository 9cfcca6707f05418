/*
 * Base class for screens, plus a two-step switcher held in static fields: setNextScene only
 * records the pending scene, hasNext reports it, and advance, called on the outgoing scene,
 * performs the switch. handleCommand maps menu command codes to sound, vibration, progress and
 * race settings.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

public class Scene {
	public MenuItem focus;
	private static Scene current;
	private static Scene next;
	public boolean paused;
	public Scene parent;
	public boolean persistent;

	/**
	 * Scenes start paused; advance resumes the incoming one.
	 */
	public Scene() {
		this.focus = null;
		this.paused = true;
		this.parent = null;
	}

	public static void setNextScene(Scene scene, int index) {
		next = scene;
	}

	/**
	 * Needs a pending scene, or next.activate() throws NullPointerException. The outgoing scene
	 * pauses and drops its focus and items before the incoming one activates, gets its focus
	 * marked, resumes and becomes current; next is cleared last, so hasNext turns false.
	 */
	public final void advance() {
		this.pause();
		if (this.focus != null) {
			this.focus.focused = false;
			this.focus.onDeselect();
		}

		this.deactivate(-1);
		next.activate();
		if (next.focus != null) {
			next.focus.focused = true;
			if (!next.focus.isReady()) {
				next.focus.onMessage("");
			}
		}

		Tracker.flush();
		next.resume();
		setCurrent(next);
		next = null;
		RichText.closeStream();
	}

	public static boolean hasNext() {
		if (next != null) {
			return true;
		}
		return false;
	}

	public static void setCurrent(Scene scene) {
		current = scene;
	}

	public static Scene getCurrent() {
		return current;
	}

	public final void pause() {
		this.paused = true;
	}

	public final void resume() {
		this.paused = false;
	}

	public boolean activate() {
		return true;
	}

	public boolean deactivate(int keepIndex) {
		return true;
	}

	public void render3D(Graphics3D graphics3D, Transform transform) {
	}

	public void paint(Graphics g, int width, int height) {
	}

	public void update() {
	}

	public void triggerKey(int key) {
	}

	public void releaseKey(int key) {
	}

	public void placeCamera() {
	}

	/**
	 * Without a parent nothing is queued and the scene stays.
	 */
	public final void returnToParent() {
		if (this.parent != null) {
			setNextScene(this.parent, -1);
		}

	}

	public static void handleCommand(int command) {
		// Commands with no case, such as -1 from items without a command, do nothing.
		switch (command) {
			// Falls through, so command 0 also plays sound 6 like command 29.
			case 0:
				GameUtil.setMusicEnabled(true);
				// falls through
			case 29:
				GameUtil.playSound(6);
				break;
			case 1:
				GameUtil.stopSound();
				GameUtil.setMusicEnabled(false);
				break;
			case 2:
				GameUtil.setVibrationEnabled(true);
				GameUtil.vibrate();
				break;
			case 3:
				GameUtil.setVibrationEnabled(false);
				break;
			case 4:
				GameUtil.resetProgress();
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				break;
			case 8:
				RaceScene.setMode(0);
				break;
			case 9:
				// Picks a random car model 1..6 with a new hue; command 28 repeats this sequence
				// in mode 2.
				RaceScene.setCarModel(GameUtil.nextRandomIndex(6) + 1);
				RaceScene.nextHue();
				GameUtil.nextRandomIndex(10);
				RaceScene.resetMap();
				RaceScene.setMode(2);
				break;
			case 10:
				RaceScene.setMode(1);
				RaceScene.resetMap();
				break;
			case 11:
				Camera.exitApp();
				break;
			case 12:
				GameUtil.setMusicEnabled(true);
				GameUtil.playSound(0);
				break;
			case 13:
				RaceScene.setCarModel(2);
				break;
			case 14:
				RaceScene.setCarModel(3);
				break;
			case 15:
				RaceScene.setCarModel(4);
				break;
			case 16:
				RaceScene.setCarModel(5);
				break;
			case 17:
				RaceScene.setCarModel(1);
				break;
			case 18:
				RaceScene.setCarModel(6);
				break;
			case 19:
				GameUtil.setSoundEnabled(true);
				break;
			case 20:
				GameUtil.setSoundEnabled(false);
				break;
			case 22:
				RaceScene.setHueShift(GameUtil.nextRandomIndex(360));
				break;
			case 23:
				RaceScene.closeMenu();
				break;
			case 24:
				RaceScene.closeMenu();
				RaceScene.showResults();
				break;
			case 25:
				GameUtil.setMusicEnabled(true);
				GameUtil.playSound(6);
				RaceScene.closeMenu();
				break;
			case 26:
				GameUtil.setMusicEnabled(false);
				GameUtil.stopSound();
				RaceScene.closeMenu();
				break;
			case 28:
				// Restarts according to the current race mode; other modes do nothing.
				switch (RaceScene.getMode()) {
					case 0:
						// Mode 0 needs no reset.
						return;
					case 1:
						RaceScene.resetMap();
						return;
					case 2:
						RaceScene.setCarModel(GameUtil.nextRandomIndex(6) + 1);
						RaceScene.nextHue();
						GameUtil.nextRandomIndex(10);
						RaceScene.resetMap();
				}
		}

	}

	static {
		// current starts as a blank Scene, so getCurrent is non-null before any switch.
		current = new Scene();
		next = null;
	}
}
