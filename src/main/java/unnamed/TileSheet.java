/*
 * Holds one texture and a grid of per-cell bytes read from a stream, and turns a cell index into
 * four UV pairs on that texture. load reads the texture name, then the cell width and height that
 * size pixels, then one byte per cell. Texture, cell size and pixels are static, so every instance
 * sees the last load; only uvs belongs to the instance.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;

public final class TileSheet {
	public short[] uvs;
	public static byte[] pixels;
	private static Texture texture;
	private static int cellW = 32;
	private static int cellH = 32;
	private static int textureSize = 256;

	public TileSheet() {
		// These are the UVs of cell 1 with order 0 and 32-unit cells, used until a texture is
		// loaded.
		uvs = new short[]{64, 63, 64, 0, 127, 63, 127, 0};
	}

	public final short[] getUvs(final int dataIndex, final int order) {
		if (texture == null) {
			return uvs;
		}

		// The 128-unit grid is mapped onto a 256-unit texture range. With cellW 32 there are 4
		// cells per row, 64 units each, so dataIndex 5 is column 1, row 1, starting at (64,64).
		final int w = 128 / cellW;
		final int h = 128 / cellH;
		final short uvW = (short) (textureSize / w);
		final short uvH = (short) (textureSize / h);
		final int x = dataIndex % w;
		final int y = dataIndex / w;
		final short sx = (short) (x * uvW);
		final short sy = (short) (y * uvH);

		// Each order lists the four corners in a different sequence, flipping or turning the cell.
		// Ends use uvW-1, so a 64-unit cell spans 64 to 127. Any other order returns the previous
		// uvs unchanged.
		switch (order) {
			case 0:
				uvs = new short[]{sx, (short) (sy + uvH - 1), sx, sy, (short) (sx + uvW - 1),
					(short) (sy + uvH - 1), (short) (sx + uvW - 1), sy};
				break;
			case 1:
				uvs = new short[]{sx, sy, sx, (short) (sy + uvH - 1), (short) (sx + uvW - 1), sy,
					(short) (sx + uvW - 1), (short) (sy + uvH - 1)};
				break;
			case 2:
				uvs = new short[]{(short) (sx + uvW - 1), (short) (sy + uvH - 1), (short) (sx + uvW - 1), sy,
					sx, (short) (sy + uvH - 1), sx, sy};
				break;
			case 3:
				uvs = new short[]{(short) (sx + uvW - 1), sy, (short) (sx + uvW - 1),
					(short) (sy + uvH - 1), sx, sy, sx, (short) (sy + uvH - 1)};
				break;
			case 4:
				uvs = new short[]{sx, (short) (sy + uvH - 1), (short) (sx + uvW - 1),
					(short) (sy + uvH - 1), sx, sy, (short) (sx + uvW - 1), sy};
				break;
			case 5:
				uvs = new short[]{sx, sy, (short) (sx + uvW - 1), sy, sx, (short) (sy + uvH - 1),
					(short) (sx + uvW - 1), (short) (sy + uvH - 1)};
				break;
			case 6:
				uvs = new short[]{(short) (sx + uvW - 1), (short) (sy + uvH - 1), sx,
					(short) (sy + uvH - 1), (short) (sx + uvW - 1), sy, sx, sy};
				break;
			case 7:
				uvs = new short[]{(short) (sx + uvW - 1), sy, sx, sy, (short) (sx + uvW - 1),
					(short) (sy + uvH - 1), sx, (short) (sy + uvH - 1)};
				break;
		}

		return uvs;
	}

	public static Texture getTexture() {
		if (texture != null) {
			return texture;
		}

		return null;
	}

	private static boolean loadTexture(final String tex) {
		try {
			// The extension is dropped and '/' is prefixed; a name without '.' throws, which makes
			// this return false.
			texture = new Texture(new StringBuffer().append('/').append(tex.substring(0, tex.lastIndexOf('.'))).toString(), true);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.logError(e, "hmt: loadTextureMascot");

			return false;
		}

		return true;
	}

	private void allocate(final int w, final int h) {
		cellW = w;
		cellH = h;
		// This is evaluated left to right: 32x32 cells give 128/32*128/32 = 16 entries, one per
		// cell. A zero size throws, which load reports as failure.
		pixels = new byte[128 / h * 128 / w];
	}

	public final boolean load(final DataInputStream in) {
		try {
			String texName = "";
			final int texLength = in.readShort();

			for (int i = 0; i < texLength; i++) {
				texName = new StringBuffer().append(texName).append(in.readChar()).toString();
			}

			if (!loadTexture(texName)) {
				return false;
			}

			// Java evaluates arguments left to right, so the first short read is the width.
			allocate(in.readShort(), in.readShort());

			return readData(in);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.logError(e, "hmt: importM3G");

			return false;
		}
	}

	private static boolean readData(final DataInputStream in) {
		try {
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = in.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.logError(e, "hmt deserialize");

			return false;
		}

		return true;
	}

	public static void releaseTexture() {
		if (texture != null) {
			texture.dispose();
		}
		// The texture is cleared even when none was loaded, so getUvs falls back to the stored
		// uvs.
		texture = null;
	}
}
