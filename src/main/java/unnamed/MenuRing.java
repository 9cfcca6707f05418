/*
 * Keeps an ordered ring of menu items with one selected entry and turns key presses into menu
 * actions. Each key 0..7 maps through actionByKey to an action code that dispatchAction handles:
 * move the selection, commit it, drive a ScrollBar, or go back to the parent scene. Committing
 * runs the item's command through Scene.handleCommand and queues the item's scene with
 * Scene.setNextScene. linkScenes walks nested rings to give them parents and to fill in missing
 * targets.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

public class MenuRing extends Scene {
	static {
		// Pairs are {key, action}; unlike defaultKeyMap, keys 0 and 1 here drive releaseItem and
		// engageItem instead of moving the selection.
		altKeyMap = new int[][]{{4, 1}, {0, 6}, {1, 7}, {6, 27}};
	}

	private MenuItem[] items;
	/**
	 * Indexed by key 0..7; unmapped keys hold 0, which dispatchAction ignores.
	 */
	private int[] actionByKey;
	public static final int[][] defaultKeyMap = new int[][]{{4, 1}, {1, 4}, {0, 5}, {6, 27}};
	public static final int[][] altKeyMap;
	public MenuItem selected;

	public MenuRing() {
		this.items = new MenuItem[0];
		this.actionByKey = new int[8];
	}

	public MenuRing(MenuItem[] menuItems) {
		this.items = new MenuItem[0];
		this.actionByKey = new int[8];
		this.items = menuItems;

		for (int i = 0; i < this.items.length; ++i) {
			menuItems[i].linkedScene = this;
		}

		// Needs at least one item, or getItem(0) throws ArrayIndexOutOfBoundsException.
		this.selected = this.getItem(0);
	}

	public MenuRing(MenuItem[] menuItems, int[][] keyMap) {
		this(menuItems);

		for (int i = 0; i < keyMap.length; ++i) {
			this.setActionAt(keyMap[i][0], keyMap[i][1]);
		}

	}

	public final void bindScene(Scene scene) {
		for (int i = 0; i < this.items.length; ++i) {
			if (this.items[i].scene == null) {
				this.items[i].scene = scene;
			}
		}

	}

	/**
	 * Recurses into every child ring except the one that called it, so a child that points back at
	 * its parent is not revisited; a child gets this ring as its parent only when its key 6 maps
	 * to the exit action 27.
	 */
	public final void linkScenes(Object caller) {
		for (int i = 0; i < this.items.length; ++i) {
			Scene target = this.items[i].scene;
			if (target instanceof MenuRing && !target.equals(caller)) {
				MenuRing child = (MenuRing) target;
				child.linkScenes(this);
				if (child.hasExitAction()) {
					child.parent = this;
				}

				child.bindScene(this);
			}
		}

	}

	public final MenuItem getItem(int index) {
		return this.items[index];
	}

	/**
	 * A keepIndex of -1, as Scene.advance passes, deselects every item.
	 */
	public boolean deactivate(int keepIndex) {
		for (int i = 0; i < this.items.length; ++i) {
			if (i != keepIndex) {
				this.items[i].onDeselect();
			}
		}

		return true;
	}

	public boolean activate() {
		int i;
		for (i = 0; i < this.items.length; ++i) {
			this.items[i].onActivate();
		}

		if (this.getItemCount() > 0) {
			// When selected is not in the array, indexOfCurrent gives -1 and -1 % n stays -1, so
			// getItem throws.
			this.selectItem(this.indexOfCurrent() % this.getItemCount());
		}

		return true;
	}

	public MenuItem selectNext() {
		return this.selectItem((this.indexOfCurrent() + 1) % this.getItemCount());
	}

	public MenuItem selectPrevious() {
		int previous;
		// Wraps from index 0 to the last item, e.g. with 4 items index 0 goes to 3.
		return this.selectItem((previous = this.indexOfCurrent() - 1) < 0 ? this.getItemCount() - 1 : previous);
	}

	public final void engageItem() {
		if (this.selected instanceof ScrollBar) {
			((ScrollBar) this.selected).scrollDown();
		}

	}

	public final void releaseItem() {
		if (this.selected instanceof ScrollBar) {
			((ScrollBar) this.selected).scrollUp();
		}

	}

	public final int indexOfCurrent() {
		for (int i = 0; i < this.items.length; ++i) {
			if (this.selected == this.items[i]) {
				return i;
			}
		}

		return -1;
	}

	public final int getItemCount() {
		return this.items.length;
	}

	public final MenuItem selectItem(int index) {
		this.selected = this.getItem(index);
		return this.selected;
	}

	public void render3D(Graphics3D graphics3D, Transform transform) {
		for (int i = 0; i < this.items.length; ++i) {
			this.items[i].render3D(graphics3D, transform);
		}

		if (this.focus != null) {
			this.focus.render3D(graphics3D, transform);
		}

	}

	public void paint(Graphics g, int width, int height) {
	}

	public void update() {
		for (int i = 0; i < this.items.length; ++i) {
			this.items[i].tick();
		}

		if (this.focus != null) {
			this.focus.tick();
		}

	}

	public final void setBaseAngle(float baseAngle) {
		for (int i = 0; i < this.items.length; ++i) {
			// Spreads items evenly, e.g. base 10 with 4 items gives 10, 100, 190 and 280 degrees.
			this.items[i].angle = baseAngle + i * 360.0F / this.items.length;
		}

	}

	public final void setActionAt(int key, int action) {
		this.actionByKey[key] = action;
	}

	public final int getAction(int key) {
		return this.actionByKey[key];
	}

	public void commitSelection() {
		if (this.selected.scene != null) {
			// A persistent target keeps its focus between visits, so it is pointed at the chosen
			// item here; MenuItem's constructor covers non-persistent targets.
			if (this.selected.scene.persistent && this.selected.scene != this) {
				this.selected.scene.focus = this.selected;
			}

			Scene.setNextScene(this.selected.scene, this.indexOfCurrent());
		}

	}

	public final void dispatchAction(int action) {
		switch (action) {
			case 1:
				// A selectable item only plays a sound; it runs no command and opens no scene.
				if (this.selected.isSelectable()) {
					GameUtil.playSound(6);
				} else {
					handleCommand(this.selected.command);
					GameUtil.vibrate();
					GameUtil.playSound(3);
					this.commitSelection();
				}
				break;
			case 4:
				GameUtil.playSound(2);
				this.selectNext();
				break;
			case 5:
				GameUtil.playSound(2);
				this.selectPrevious();
				break;
			case 6:
				this.releaseItem();
				break;
			case 7:
				this.engageItem();
				break;
			case 27:
				GameUtil.vibrate();
				GameUtil.playSound(3);
				this.returnToParent();
		}

	}

	public final void triggerKey(int key) {
		this.dispatchAction(this.actionByKey[key]);
	}

	public final boolean hasExitAction() {
		if (this.getAction(6) == 27) {
			return true;
		}
		return false;
	}
}
