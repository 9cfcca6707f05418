/*
 * Shows one wrapped RichText page built from levelIndex as a menu item and scrolls it smoothly.
 * scrollUp and scrollDown set a target offset 40 pixels away, tick moves the drawn offset one
 * pixel toward it per call, and paint draws the text shifted by that offset. Content exists only
 * between onActivate and onDeselect, so scrollDown, getScrollRatio and paint need an activation
 * first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends MenuItem {
    private int targetOffset;
    private int currentOffset;
    private int height = 176;
    private int levelIndex;
    private RichText content;

    public ScrollBar(RichText label, int levelIndex, int height) {
        super(label);
        this.height = height;
        this.levelIndex = levelIndex;
    }

    public final void onActivate() {
        this.setupContent();
    }

    private void setupContent() {
        super.onActivate();
        this.content = new RichText(this.levelIndex);
        // The wrap width is five sixths of height; e.g. 176 gives 147.
        RichText.wrap(this.content, this.height - this.height / 6);
        this.currentOffset = 0;
        this.targetOffset = 0;
    }

    public final void onDeselect() {
        super.onDeselect();
        if (this.content != null) {
            this.content = null;
        }

    }

    public final void tick() {
        super.tick();
        if (this.currentOffset < this.targetOffset) {
            ++this.currentOffset;
        }

        if (this.currentOffset > this.targetOffset) {
            --this.currentOffset;
        }

    }

    public final void scrollUp() {
        this.targetOffset = Math.min(0, this.currentOffset + 40);
    }

    public final void scrollDown() {
        // The offset stays within [−14·lineCount·2/3, 0]; 30 lines give a limit of −280.
        this.targetOffset = Math.max(-14 * this.content.lineCount * 2 / 3, this.currentOffset - 40);
    }

    public final float getScrollRatio() {
        // 0 at the top, 1 at the bottom limit.
        return (float)this.targetOffset / (-14 * this.content.lineCount * 2 / 3);
    }

    public final void paint(Graphics graphics, int x, int y, int contentX, int contentY) {
        this.content.draw(graphics, contentX, contentY + this.currentOffset, RichText.ALIGN_LEFT);
    }

    public final String toString() {
        return super.toString();
    }
}
