/*
 * Holds one menu entry: its label, the command code passed to Scene.handleCommand, its target
 * scene, and flags and an angle that MenuRing and its subclasses read and write. Its methods are
 * empty hooks that MenuRing calls on its items and Scene.advance calls on a scene's focus item.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

/**
 * One entry in a ring; scene is where it leads and command is what it passes to handleCommand.
 */
public class MenuItem {
	public RichText label;
	public int command;
	public Scene scene;
	public boolean focused = false;
	public float angle;
	public boolean selectable = false;
	public Scene linkedScene;

	public MenuItem(RichText label, int command) {
		this.label = label;
		this.command = command;
	}

	public MenuItem(RichText label) {
		this.label = label;
		this.command = -1;
	}

	public MenuItem(RichText label, Scene scene, int command) {
		this(label, command);
		this.scene = scene;
		if (scene.parent == null) {
			scene.parent = this.linkedScene;
		}

		// Only non-persistent scenes take their focus here, and only once;
		// MenuRing.commitSelection sets the focus of persistent scenes each time the item is
		// chosen.
		if (!scene.persistent) {
			scene.focus = this;
		}

	}

	public void onActivate() {
	}

	public void onMessage(String message) {
	}

	public boolean isReady() {
		return true;
	}

	public void onDeselect() {
	}

	public void render3D(Graphics3D graphics3D, Transform transform) {
	}

	public void paint(Graphics g, int width, int height, int x, int y) {
	}

	public void tick() {
	}

	public boolean isSelectable() {
		return this.selectable;
	}
}
