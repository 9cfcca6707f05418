/*
 * Draws one fixed textured quad using one of four texture strips. drawTile copies the chosen
 * uvTable row into the UV slots of the shared quadTemplate command list, then draws it with the
 * texture that loadTexture stored.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class TileDrawer {

    /**
     * Two header words, four vertices at indices 2 to 13, eight UV values at 14 to 21, and the
     * terminator at 22.
     */
    private static int[] quadTemplate = {
    	-33554431,
    	67186704,
    	-200, -90, -280,
        -200, 90, -280,
        -200, 90, -640,
        -200, -90, -640,
        0, 15, 0, 0,
        31, 0, 31, 15,
        -2147483648
    };

    /**
     * Row k spans U from 32k to 32k+31 over V 0 to 15.
     */
    public static final int[][] uvTable = {
        { 0, 15, 0, 0, 31, 0, 31, 15 },   
        { 32, 15, 32, 0, 63, 0, 63, 15 }, 
        { 64, 15, 64, 0, 95, 0, 95, 15 }, 
        { 96, 15, 96, 0, 127, 0, 127, 15 }
    };

    private static Texture tileTexture;

    public static void loadTexture() {
        try {
            // The texture is loaded only once; a failure is printed and leaves it null.
            if (tileTexture == null) tileTexture = new Texture("/ff", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void drawTile(Graphics3D g3d, int kind) {
    	
        if (kind < 0) {
            return;
        }

        // Patch the UV block of the command list for the selected tile
        System.arraycopy(uvTable[kind % uvTable.length], 0, quadTemplate, 14, 8);

        g3d.drawCommandList(
            tileTexture, 
            0, 
            0,
            FigureRenderer.layout, 
            FigureRenderer.effect, 
            quadTemplate
        );
    }
}
