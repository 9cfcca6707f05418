/*
 * Holds one grid point of the height map: its height, prop offset, texture, two rotation codes and
 * two walk flags. Rotations are stored as positions in rotationTable, where the row picks the
 * flipped variant and the column picks the quarter turn. setRotation and setBaseRotation search
 * the table for a code and store where they found it. currentRotation and getBaseRotation map
 * those positions back to codes.
 */
package unnamed;

public final class Cell {

    public short offset;
    public short kind = -1;
    public short texture;
    private short baseRotation;
    private short rotation;
    public short height;
    private boolean flipped;
    public boolean blocked;
    public boolean flagged;
    public static final int[][] rotationTable = {
        { 0, 5, 3, 6 },
        { 2, 7, 1, 4 }
    };

    public final short currentRotation() {
        return (short)Cell.rotationTable[this.flipped ? 1 : 0][this.rotation];
    }

    /**
     * Keeps offset at the same distance above the height. Example: height 100 set to 150 gives
     * delta -50, so offset rises by 50.
     */
    public final void setHeight(short newHeight) {
        int delta = this.height - newHeight;
        this.height = newHeight;
        this.offset -= delta;
    }

    /**
     * A code that is not in the table leaves rotation and flipped unchanged.
     */
    public final void setRotation(short rotValue) {
    	
        for (int j = 0; j < Cell.rotationTable.length; j++) {
            for (int k = 0; k < Cell.rotationTable[j].length; k++) {
                if (Cell.rotationTable[j][k] == rotValue) {
                    this.rotation = (short)k;
                    this.flipped = j == 1;
                    return;
                }
            }
        }
    }

    public final void setBaseRotation(short base) {
    	
        for (int j = 0; j < Cell.rotationTable.length; j++) {
            for (int k = 0; k < Cell.rotationTable[j].length; k++) {
                if (Cell.rotationTable[j][k] == base) {
                    this.baseRotation = (short)k;
                    return;
                }
            }
        }
    }

    /**
     * Reads row 0 only, so a flipped code comes back as its unflipped partner: setBaseRotation(7)
     * stores column 1, and this then returns 5.
     */
    public final short getBaseRotation() {
        return (short)Cell.rotationTable[0][this.baseRotation];
    }
}
