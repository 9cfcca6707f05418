/*
 * Stores a grid of Cells loaded from a resource and turns it into drawable, queryable terrain.
 * load reads the grid size, mesh, heights, props, per-cell prop data, walk flags and checkpoint in
 * that fixed stream order. buildChunks then converts the grid into chunksPerSide by chunksPerSide
 * Micro3D command lists of textured quads and sets the static world extents. render draws the
 * chunks near a position and the props of nearby cells, while heightAt and resolveMove use the
 * same extents to map world coordinates to cells. Grid size and extents are static, so every
 * instance shares them.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.io.DataInputStream;

import javax.microedition.m3g.Transform;

public final class Terrain {
    /**
     * Default grid size, which the cells field initializer reads before the constructor's initSize
     * replaces it.
     */
    private static int rows = 5;
    private static int cols = 5;
    /**
     * Chunks along each side; buildChunks requires the cell count minus one on each axis to be a
     * multiple of this.
     */
    private static int chunksPerSide = 8;

    private Cell[][] cells = new Cell[rows][cols];
    /**
     * World units per cell edge; heightAt multiplies by the reciprocal instead of dividing.
     */
    private int cellSize = 600;
    private float invCellSize = 1.0f / cellSize;
    private TileSheet mesh = new TileSheet();
    /**
     * One command list per chunk, indexed [chunkZ][chunkX]. It stays null until buildChunks
     * succeeds, and render skips chunk drawing while it is null.
     */
    private int[][][] chunkCommands = null;
    private TileManager props;

    /**
     * Scratch vector that render and resolveMove overwrite on each use.
     */
    private float[] scratchVec = new float[4];

    /**
     * Set as a side effect of heightAt, from the cell last queried.
     */
    public boolean flagged;
    public int terrainType = 0;

    public Terrain(int cols, int rows) {
        this.initSize(cols, rows);
    }

    /**
     * Re-initializes the height map grid to the given size and resets chunk state.
     */
    private void initSize(int cols, int rows) {
        mesh = new TileSheet();
        props = new TileManager();
        
        // The statics are set before reset so that the new cells array takes this size.
        Terrain.rows = rows;
        Terrain.cols = cols;
        
        reset();        
    }

    private int rowCount() {
        return this.cells.length;
    }

    private int colCount() {
        return this.cells[0].length;
    }

    /**
     * World extents in world units, set by buildChunks and read by render, resolveMove and
     * heightAt; they stay zero until a build gets past its checks.
     */
    private static int worldWidth;
    private static int worldHeight;
    private static int halfWidth;
    private static int halfHeight;
    private static int chunkCols;
    private static int chunkRows;

    /**
     * Divides the full height map into chunks, creating geometry and command list for each.
     * Returns false if the grid is too small, not evenly divisible, or texture is missing.
     */
    private boolean buildChunks() {
        
        try {
            if (this.cells == null || this.cells.length < 2 || this.cells[0].length < 2) {
                return false;
            }

            if ((this.cells.length - 1) % chunksPerSide != 0 || (this.cells[0].length - 1) % chunksPerSide != 0) {
                return false;
            }

            if (TileSheet.getTexture() == null) {
                return false;
            }

            // Example for a 65 by 65 grid: both extents are 38400 and both halves are 19200;
            // chunkCols and chunkRows are 8, so each chunk holds 64 quads.
            worldWidth = (this.cells.length - 1) * this.cellSize;
            worldHeight = (this.cells[0].length - 1) * this.cellSize;
            halfWidth = worldWidth / 2;
            halfHeight = worldHeight / 2;
            chunkCols = (this.cells[0].length - 1) / chunksPerSide;
            chunkRows = (this.cells.length - 1) / chunksPerSide;
            int cellsPerChunk = chunkCols * chunkRows;

                this.chunkCommands = new int[chunksPerSide][chunksPerSide][];

                for (int chunkZ = 0; chunkZ < chunksPerSide; chunkZ++) {
                    for (int chunkX = 0; chunkX < chunksPerSide; chunkX++) {
                        int startCol = chunkCols * chunkX;
                        int startRow = chunkRows * chunkZ;

                        // Two header words, 12 position values per quad, 8 UV values per quad and
                        // one terminator. For 64 quads that is 3+768+512 = 1283 values: positions
                        // fill indices 2 to 769 and UVs fill 770 to 1281.
                        int[] chunkData = new int[3 + cellsPerChunk * 3 * 4 + cellsPerChunk * 2 * 4];
                        chunkData[0] = -33554431;
                        // The quad count is shifted left by 16 into the second header word.
                        chunkData[1] = 0x4003000 | (cellsPerChunk << 16);
                        chunkData[chunkData.length - 1] = -2147483648;
                        
                        int writeIdx = 2;                        

                        for (int z = startRow; z < chunkRows + startRow; z++) {
                            for (int x = startCol; x < chunkCols + startCol; x++) {
                                // Corners are written in the order (x, z+1), (x, z), (x+1, z),
                                // (x+1, z+1). Each is world X, world Y from the row index, and
                                // that corner cell's height, shifted so the grid's middle sits at
                                // the origin.
                                chunkData[writeIdx++] = x * this.cellSize - halfWidth;
                                chunkData[writeIdx++] = (z + 1) * this.cellSize - halfHeight;
                                chunkData[writeIdx++] = this.cells[z + 1][x].height;
                                chunkData[writeIdx++] = x * this.cellSize - halfWidth;
                                chunkData[writeIdx++] = z * this.cellSize - halfHeight;
                                chunkData[writeIdx++] = this.cells[z][x].height;
                                chunkData[writeIdx++] = (x + 1) * this.cellSize - halfWidth;
                                chunkData[writeIdx++] = z * this.cellSize - halfHeight;
                                chunkData[writeIdx++] = this.cells[z][x + 1].height;
                                chunkData[writeIdx++] = (x + 1) * this.cellSize - halfWidth;
                                chunkData[writeIdx++] = (z + 1) * this.cellSize - halfHeight;
                                chunkData[writeIdx++] = this.cells[z + 1][x + 1].height ;
                            }
                        }

                        for (int z = startRow; z < chunkRows + startRow; z++) {
                            for (int x = startCol; x < chunkCols + startCol; x++) {
                                // Texture and rotation come only from the quad's lowest-index
                                // corner cell. The UVs are halved, and the first two coordinate
                                // pairs are swapped relative to the order getUvs returns.
                                short[] tc = this.mesh.getUvs(this.cells[z][x].texture, this.cells[z][x].currentRotation());
                                chunkData[writeIdx++] = tc[2] / 2;
                                chunkData[writeIdx++] = tc[3] / 2;
                                chunkData[writeIdx++] = tc[0] / 2;
                                chunkData[writeIdx++] = tc[1] / 2;
                                chunkData[writeIdx++] = tc[4] / 2;
                                chunkData[writeIdx++] = tc[5] / 2; 
                                chunkData[writeIdx++] = tc[6] / 2; 
                                chunkData[writeIdx++] = tc[7] / 2;
                            }
                        }

                        this.chunkCommands[chunkZ][chunkX] = chunkData;
                    }
                }

                return true;
        } catch (Exception ex) {
            // On any exception the build reports failure; any chunks already filled stay in
            // chunkCommands.
            ex.printStackTrace();
            ErrorLogger.logError(ex, "refresh in heightMap");
            return false;
        }
    }

    private static Transform tmpTransform = new Transform();

    /**
     * Quarter, half and three-quarter turns about the Z axis, which render uses for prop base
     * rotation codes 5, 3 and 6.
     */
    private static Transform[] rotations = {
    	new Transform(), new Transform(), new Transform()
    };

    static {
    	rotations[0].postRotate(90, 0, 0, 1);
    	rotations[1].postRotate(180, 0, 0, 1);
    	rotations[2].postRotate(270, 0, 0, 1);
    }

    /**
     * Renders the visible terrain chunks and placed props around the given position and view direction.
     */
    public final void render(Graphics3D g3d, float[] pos, float[] rotation) {
        try {
            
            // Example: with 8 cells per chunk and pos[0] = 0 on a 65-wide grid, cpX is 32, so
            // chunks 3 through 5 are drawn on that axis. That is the viewer's chunk plus one on
            // either side, clamped to the grid.
            int chunkWidth = (this.cells[0].length - 1) / chunksPerSide;
            int chunkHeight = (this.cells.length - 1) / chunksPerSide;
            int cpX = (int) ((pos[0] + halfWidth) / this.cellSize);
            int cpZ = (int) ((pos[1] + halfHeight) / this.cellSize);
            int minChunkX = Math.max(cpX / chunkWidth - 1, 0);
            int minChunkZ = Math.max(cpZ / chunkHeight - 1, 0);
            int maxChunkX = Math.min(cpX / chunkWidth + 2, chunksPerSide);
            int maxChunkZ = Math.min(cpZ / chunkHeight + 2, chunksPerSide);
            
            if (this.chunkCommands != null) {
                for (int cz = minChunkZ; cz < maxChunkZ; cz++) {
                    for (int cx = minChunkX; cx < maxChunkX; cx++) {
                        GameUtil.setVector3(this.scratchVec, cx * chunkWidth * this.cellSize - halfWidth + chunkWidth * this.cellSize / 2, cz * chunkHeight * this.cellSize - halfHeight + chunkHeight * this.cellSize / 2, 0.0f);

                        GameUtil.subtractVector(this.scratchVec, pos);

                        // Skip distant chunks behind the viewer
                        if (GameUtil.dotProduct(this.scratchVec, rotation) < 0f && GameUtil.approxLengthXY(this.scratchVec) > 4000f) {
                            continue;
                        }

                        // The layout transform is refreshed from the camera before every chunk
                        // draw.
                        FigureRenderer.layout.setAffineTrans(FigureRenderer.toAffine(Camera.getViewTransform()));
                        g3d.drawCommandList(TileSheet.getTexture(), 0, 0, FigureRenderer.layout, FigureRenderer.effect, this.chunkCommands[cz][cx]);
                    }
                }
            }

            // Props are drawn only from cells within 7 cells of the viewer. The upper bounds are
            // exclusive, so the last row and column never draw a prop.
            int minX = Math.max(cpX - 7, 0);
            int minZ = Math.max(cpZ - 7, 0);
            int maxX = Math.min(cpX + 7, this.rowCount() - 1);
            int maxZ = Math.min(cpZ + 7, this.colCount() - 1);
            float halfCell = this.cellSize * 0.5f;

            for (int z = minZ; z < maxZ; z++) {
                for (int x = minX; x < maxX; x++) {
                    // Kind -1, the Cell default, means the cell has no prop.
                    if (this.cells[z][x].kind <= -1) {
                        continue;
                    }

                    // Vector from the viewer to the cell centre at the prop's offset height. Only
                    // props in front of the viewer (positive dot product with rotation) are drawn;
                    // beyond the 7-cell window there is no distance cull.
                    GameUtil.setVector3(this.scratchVec, x * this.cellSize - halfWidth + halfCell - pos[0], z * this.cellSize - halfHeight + halfCell - pos[1], this.cells[z][x].offset - pos[2]);

                    if (GameUtil.dotProduct(this.scratchVec, rotation) > 0f) {
                        tmpTransform.setIdentity();
                        tmpTransform.postTranslate(x * this.cellSize - halfWidth + halfCell, z * this.cellSize - halfHeight + halfCell, this.cells[z][x].offset);

                        // getBaseRotation only returns 0, 5, 3 or 6, so code 0 leaves the prop
                        // unrotated.
                        switch (this.cells[z][x].getBaseRotation()) {
                        case 3:
                        	tmpTransform.postMultiply(rotations[1]);
                        	break;
                        case 5:
                        	tmpTransform.postMultiply(rotations[0]);
                        	break;
                        case 6:
                        	tmpTransform.postMultiply(rotations[2]);
                        	break;
                        }

                        // A null tile for this kind is skipped.
                        FigureRenderer tile = this.props.getTile(this.cells[z][x].kind);
                        if (tile != null) {
                            tile.renderAt(g3d, tmpTransform);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception is logged, and the rest of this frame's terrain drawing is skipped.
            ErrorLogger.logError(ex, "render heightmap");
        }
    }

    /**
     * If the cell at pos + offset is marked, replaces the offset with a push of length 20
     * away from that cell's centre and returns true; otherwise returns false.
     */
    public final boolean resolveMove(float[] pos, float[] offset) {
    	int cx, cy;
        // Shift into grid space, where 0 is the grid's edge. Only targets strictly inside the
        // extents are tested, so a move that leaves the grid always returns false.
        float sx = pos[0] + halfWidth + offset[0];
        float sy = pos[1] + halfHeight + offset[1];

        if (sx > 0 && sy > 0 && sx < worldWidth && sy < worldHeight) {
            cx = (int)(sx / this.cellSize);
            cy = (int)(sy / this.cellSize);

            if (this.cells[cy][cx].blocked) {
                // The push is measured from the blocked cell's centre to the current position, not
                // to the target: offset is removed again here and the cell start is subtracted
                // below. Example with cellSize 600 and cx 3: the centre is at 2100, so a current
                // grid X of 1700 gives -400 and the push points toward lower X.
                this.scratchVec[0] = sx - this.cellSize/2 - offset[0];
                this.scratchVec[1] = sy - this.cellSize/2 - offset[1];
                this.scratchVec[2] = 0;
                
                this.scratchVec[0] -= cx * this.cellSize;
                this.scratchVec[1] -= cy * this.cellSize;
                
                // The direction is scaled to length 20 and written over the caller's offset array
                // in place.
                GameUtil.normalize(this.scratchVec);
                GameUtil.scaleVector(this.scratchVec, 20f);

                GameUtil.copyVector3(offset, this.scratchVec);

                return true;
            }
        }

        return false;
    }

    /**
     * Bilinear-interpolated terrain height at the given position, plus terrain-type bonus.
     */
    public final float heightAt(float[] origin) {
        // There is no bounds check. origin must map to a cell that has a neighbour at +1 in both
        // directions, otherwise the array access throws.
        float bx = origin[0] + halfWidth;
        float by = origin[1] + halfHeight;

        int cellX = (int)(bx * this.invCellSize);
        int cellZ = (int)(by * this.invCellSize);

        // Side effects: terrainType and flagged describe the queried cell until the next call.
        terrainType = TileSheet.pixels[this.cells[cellZ][cellX].texture];
        flagged = this.cells[cellZ][cellX].flagged;
        
        float h00 = this.cells[cellZ][cellX].height;
        float h10 = this.cells[cellZ][cellX + 1].height;
        float h01 = this.cells[cellZ + 1][cellX].height;
        float h11 = this.cells[cellZ + 1][cellX + 1].height;
        
        // How far across the cell the point lies, from 0 at its lower edge up toward 1 at its
        // upper edge.
        float fx = (bx % this.cellSize) * this.invCellSize;
        float fz = (by % this.cellSize) * this.invCellSize;
        float bonus = 0.0f;

        // Types 7 and 10 add a pyramid that peaks at 150 in the cell centre and falls to 0 at the
        // edges. Type 4 subtracts a pyramid that peaks at 175. Types 2 and 9 add a flat 50.
        switch (terrainType) {
        case 2:
        	bonus = 50f;
        	break;
        case 7:
        case 10:
        	bonus = (0.5f - Math.max(Math.abs(fx - 0.5f), Math.abs(fz - 0.5f))) * 300f;
        	break;
        case 4:
        	bonus = -(0.5f - Math.max(Math.abs(fx - 0.5f), Math.abs(fz - 0.5f))) * 350.0f;
        	break;
        case 9:
        	bonus = 50f;
        	break;
        default:
        	break;
        }

        // Interpolates along X on both rows, then along Z between the two results, and returns how
        // far origin[2] is above that ground plus the bonus. Example: heights 0 and 100 on both
        // rows with fx 0.25 give a ground height of 25.
        return origin[2] - (h00 + (h10 - h00) * fx + (h01 + (h11 - h01) * fx - (h00 + (h10 - h00) * fx)) * fz) + bonus;
    }

    public final void reset() {
    	
        // The old cells are nulled before the array is replaced; the new cells use the current
        // static rows and cols.
        for (int z = 0; z < this.cells.length; z++) {
            for (int x = 0; x < this.cells[0].length; x++) {
                this.cells[z][x] = null;
            }
        }
        
        this.cells = new Cell[rows][cols];

        for (int z = 0; z < this.cells.length; z++) {
            for (int x = 0; x < this.cells[0].length; x++) {
                this.cells[z][x] = new Cell();
            }
        }
        
        // Dropping the command lists makes render skip chunk drawing until buildChunks runs again.
        this.chunkCommands = null;

        if (mesh != null) {
            TileSheet.releaseTexture();
        }

        if (this.props != null) {
            this.props.clear();
        }
    }

    /**
     * Loads a height map from the given resource path. Returns true on success, false on failure.
     */
    public final boolean load(String path) {
        try {
            DataInputStream in = GameUtil.openResourceStream(path);
            // Width is read before length; initSize takes them as cols and rows, so cells becomes
            // length by width.
            int widthInCells = in.readShort();
            int lengthInCells = in.readShort();

            // initSize replaces mesh and props, so the loads below fill fresh objects.
            this.initSize(widthInCells, lengthInCells);
            
            this.mesh.load(in);
            
            // One section between the mesh and the heights is skipped unread.
            Loader.skipChunk(in);

            if (!readHeights(in)) {
                return false;
            }

            if (!props.load(in)) {
                return false;
            }
            
            if (!readTileData(in)) {
                return false;
            }

            if (!readWalkFlags(in)) {
                return false;
            }
            
            // A failed checkpoint read returns false without building chunks.
            if (!Checkpoint.deserialize(in)) {
                in.close();
                return false;
            }

            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.logError(ex, "importM3G");
            return false;
        }

        // Chunks are built only after every section reads successfully, and the load's result is
        // buildChunks's result.
        return this.buildChunks();
    }

    /**
     * Reads per-cell prop offset, prop kind and base rotation from the stream.
     * Returns true on success, false on I/O error.
     */
    private boolean readTileData(DataInputStream in) {
        try {
            for (int z = 0; z < this.cells.length; z++) {
                for (int x = 0; x < this.cells[0].length; x++) {
                    // Row-major order, three fields per cell: short offset, byte kind, byte base
                    // rotation. This runs after readHeights, so it overwrites the offset shift
                    // that setHeight made there.
                    this.cells[z][x].offset = in.readShort();
                    this.cells[z][x].kind = in.readByte();
                    this.cells[z][x].setBaseRotation(in.readByte());
                }
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.logError(ex, "deserialize B");
            return false;
        }
    }

    /**
     * Reads per-cell blocked and flagged booleans from the stream.
     * Returns true on success, false on I/O error.
     */
    private boolean readWalkFlags(DataInputStream in) {
        try {
            for (int z = 0; z < this.cells.length; z++) {
                for (int x = 0; x < this.cells[0].length; x++) {
                    // Two booleans per cell in row-major order. Unlike the other readers, a
                    // failure here is not passed to ErrorLogger.
                    this.cells[z][x].blocked = in.readBoolean();
                    this.cells[z][x].flagged = in.readBoolean();
                }
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reads per-cell height, texture index and rotation from the stream. Returns true on success.
     */
    private boolean readHeights(DataInputStream in) {
        try {
            for (int z = 0; z < this.cells.length; z++) {
                for (int x = 0; x < this.cells[0].length; x++) {
                    // Per cell: a short height, a byte texture and a byte rotation code. A code
                    // that is not in Cell.rotationTable leaves the cell's rotation unchanged.
                    this.cells[z][x].setHeight(in.readShort());
                    this.cells[z][x].texture = in.readByte();
                    this.cells[z][x].setRotation(in.readByte());
                }
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.logError(ex, "hm : deserialize");
        }

        return false;
    }
}
