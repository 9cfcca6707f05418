/*
 * Draws a ring of items as a framed vertical list of up to three rows under a title row, or as a
 * tall panel when the selected item is a ScrollBar. Moving the selection also shifts a target
 * angle that update eases toward and passes to setBaseAngle. paint keeps scrollOffset so the
 * selected item stays in view, draws tiled strips, the frame and a scroll thumb, then the focus
 * item's label and the visible items, scrolling labels that are too wide.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollMenu extends MenuRing {
	private float targetAngle;
	private float currentAngle;
	private static Image stripImage;
	private int scrollOffset;
	private static RichText backLabel;
	private boolean centered;

	public ScrollMenu() {
		this.scrollOffset = 0;
	}

	public ScrollMenu(MenuItem[] menuItems, int[][] keyMap) {
		super(menuItems, keyMap);
		this.scrollOffset = 0;
	}

	public ScrollMenu(boolean centered, MenuItem[] menuItems, int[][] keyMap) {
		super(menuItems, keyMap);
		this.scrollOffset = 0;
		this.centered = centered;
	}

	public MenuItem selectNext() {
		MenuItem item = super.selectNext();
		// One step turns the ring by 360/n degrees, e.g. 90 for 4 items.
		this.targetAngle -= 360.0F / super.getItemCount();
		return item;
	}

	public MenuItem selectPrevious() {
		MenuItem item = super.selectPrevious();
		this.targetAngle += 360.0F / super.getItemCount();
		return item;
	}

	public void update() {
		if (!this.paused) {
			// Closes 20% of the remaining gap per update, e.g. target -90 from 0 gives -18, then
			// -32.4.
			this.currentAngle += (this.targetAngle - this.currentAngle) * 0.2F;
			this.setBaseAngle(this.currentAngle);
			super.update();
		}
	}

	public void paint(Graphics g, int width, int height) {
		// Loaded once and shared by all menus; after a failed load it stays null and is tried
		// again on the next paint.
		if (stripImage == null) {
			try {
				stripImage = GameUtil.loadImage(114);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		MenuItem focusItem = this.focus;
		boolean scrollBarMode = this.selected instanceof ScrollBar;
		int itemCount = this.getItemCount();
		int visibleCount = Math.min(itemCount, 3);
		// Keeps the selected index inside the visible window, e.g. 5 items with offset 0 and index
		// 4 give offset 2, showing items 2 to 4.
		if (this.indexOfCurrent() + 1 > visibleCount + this.scrollOffset) {
			this.scrollOffset = this.indexOfCurrent() - visibleCount + 1;
		} else if (this.indexOfCurrent() < this.scrollOffset) {
			this.scrollOffset = this.indexOfCurrent();
		}

		int left = width / 22;
		int columns = (width - left - 2) / 14;
		int defaultTop = scrollBarMode ? 14 : height - 14 * (visibleCount + 3);
		int boxWidth = columns * 14 + 10;
		// Trims whole 14-pixel tiles until the box fits, e.g. width 240 gives left 10 and boxWidth
		// 234, which is trimmed to 220.
		if (boxWidth + left > width) {
			boxWidth -= ((boxWidth + left - width) / 14 + 1) * 14;
		}

		int boxHeight = scrollBarMode
				? -3 + (height - defaultTop - 14) - (height - defaultTop - 14) % 14
				: (visibleCount + 1) * 14 + 11;
		int top = !this.centered ? defaultTop : height / 2 - boxHeight / 2;

		float initialRatio = 0.0F;
		float scrollRatio;
		if (scrollBarMode) {
			scrollRatio = ((ScrollBar) this.selected).getScrollRatio();

			for (int row = 0; row < boxHeight / 14; ++row) {
				drawStrip(g, left + 4, row * 14 + top + 8, boxWidth / 14, row == 0 ? 0 : 1);
			}
		} else {
			scrollRatio = (float) this.indexOfCurrent() / (itemCount - 1);

			for (int row = 0; row < visibleCount + 1; ++row) {
				int style;
				// Row 0 is the title row, so item rows sit one row lower.
				if (row == this.indexOfCurrent() + 1 - this.scrollOffset) {
					style = 2;
				} else {
					style = row % 2 == 0 ? 0 : 1;
				}

				drawStrip(g, left + 4, row * 14 + top + 8, boxWidth / 14, style);
			}
		}

		g.setColor(10346);
		g.drawRect(left, top, boxWidth, boxHeight);
		g.setColor(9090815);
		g.drawLine(left + 1, top + 1, boxWidth - 1 + left, top + 1);
		g.setColor(10667519);
		g.drawLine(left + 1, top + 2, boxWidth - 1 + left, top + 2);
		g.setColor(11718655);
		g.drawLine(left + 1, top + 3, boxWidth - 1 + left, top + 3);
		g.setColor(5869284);
		g.fillRect(left + 1, top + 4, boxWidth - 1, 3);
		g.fillRect(left + 1, top + boxHeight - 2, boxWidth - 1, 2);
		g.fillRect(left + 1, top + 4, 2, boxHeight - 4);
		g.fillRect(left + boxWidth - 5, top + 4, 5, boxHeight - 6);
		g.setColor(4140);
		g.fillRect(left - 4 + boxWidth, top + 20, 3, boxHeight - 22);
		g.drawRect(left + 3, top + 7, boxWidth - 9, boxHeight - 10);
		g.setColor(13192);
		g.drawLine(left - 2 + boxWidth, top + 21, left - 2 + boxWidth, top + 19 + boxHeight - 22);
		g.setColor(16777215);
		// The thumb moves down from top+21 by (boxHeight-34)*scrollRatio, e.g. 33 pixels for a
		// 67-pixel box, so at ratio 1 it ends flush with the track.
		g.fillRect(left - 4 + boxWidth, top + 21 - (int) ((top + 21 - (top + 19 + boxHeight - 22) + 10) * scrollRatio), 3, 10);

		// labels wider than their clip area scroll back and forth over time
		int time = (int) (System.currentTimeMillis() >>> 7);
		int titleWidth = boxWidth - 9 - 11;
		if (focusItem != null) {
			g.setClip(left + 3 + 11, top + 7, titleWidth, 14);
			int overflow = focusItem.label.width + 10 - titleWidth;
			int shift = 0;
			if (focusItem.label.width > titleWidth) {
				// Ping-pongs shift between -5 and overflow-5 in 128 ms steps, e.g. overflow 20
				// runs from 15 down to -5 and back; overflow exceeds 10 here, so the modulus is
				// never zero.
				shift = -5 + Math.abs(time % (overflow * 2) - overflow);
			}

			focusItem.label.draw(g, left + 14 - shift, top + 14, RichText.ALIGN_LEFT);
		}

		int listWidth = boxWidth - 9 - 25;
		g.setClip(left + 3 + 25, top + 7 + 14, listWidth, boxHeight - 10 - 14);

		for (int row = 0; row < visibleCount; ++row) {
			MenuItem item = this.getItem(row + this.scrollOffset);
			int overflow = item.label.width + 10 - listWidth;
			int shift = 0;
			if (item.label.width > listWidth) {
				shift = -5 + Math.abs(time % (overflow * 2) - overflow);
			}

			item.paint(g, width, height, left + 28 - shift, top + 28 + row * 14);
		}

		g.setClip(0, 0, width, height);

		for (int row = 0; row < visibleCount; ++row) {
			if (this.getItem(row + this.scrollOffset).isSelectable()) {
				g.drawImage(Camera.getOverlayImage(), left + 14, top + 28 - 6 + row * 14, 0);
			}
		}

		if (this.parent != null) {
			// backLabel is created in activate, so activate must run before paint on a menu with a
			// parent.
			backLabel.draw(g, width - 2, height - 2, RichText.ALIGN_TOP_RIGHT);
		}

	}

	/**
	 * Tiles count copies of the 14x14 cell in column style of the strip image.
	 */
	private static void drawStrip(Graphics g, int x, int y, int count, int style) {
		for (int i = 0; i < count; ++i) {
			g.drawRegion(stripImage, style * 14, 0, 14, 14, 0, x + i * 14, y, 0);
		}

	}

	public boolean activate() {
		if (backLabel == null) {
			backLabel = new RichText(301);
		}

		return super.activate();
	}

	/**
	 * Draws three nested outlines and, when filled, an inner fill inset by 4 pixels.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height, int fillColor, boolean filled) {
		g.setColor(10346);
		g.drawRect(x + 1, y, width - 2, height);
		g.drawRect(x, y + 1, width, height - 2);
		g.setColor(5869284);
		g.drawRect(x + 2, y + 1, width - 4, height - 2);
		g.drawRect(x + 1, y + 2, width - 2, height - 4);
		g.setColor(4140);
		g.drawRect(x + 3, y + 3, width - 6, height - 6);
		if (filled) {
			g.setColor(fillColor);
			g.fillRect(x + 4, y + 4, width - 7, height - 7);
		}

	}
}
