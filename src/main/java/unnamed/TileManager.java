/*
 * Reads a resource name from a stream, loads the models it names through GameUtil, and keeps them
 * in order for lookup by index. loadTiles swaps the name's extension for ".ext", copies models
 * numbered from 1 until none is returned, then unloads GameUtil's set; clear releases every stored
 * model.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class TileManager {
	private Vector tiles;

	public TileManager() {
		tiles = new Vector();
	}

	private boolean loadTiles(final String resourceName) {
		// A name without '.' makes substring throw, and load catches that and returns false.
		final String fileName = new StringBuffer().append(resourceName.substring(0, resourceName.lastIndexOf('.'))).append(".ext").toString();
		FigureRenderer tile = null;
		int i = 1;

		GameUtil.loadModels(new StringBuffer().append('/').append(fileName).toString());

		while ((tile = GameUtil.getModel(i)) != null) {
			// Model i is stored at index i-1, so getTile(0) returns the first model.
			tiles.addElement(tile);
			i++;
		}

		GameUtil.unloadModels();

		return true;
	}

	public final FigureRenderer getTile(final int index) {
		if (index < 0 || index > tiles.size() - 1) {
			return null;
		}

		return (FigureRenderer) tiles.elementAt(index);
	}

	public final boolean load(final DataInputStream in) {
		try {
			String fileName = "";
			final int fileNameLength = in.readShort();

			System.out.println(new StringBuffer().append("number of chars to read :").append(fileNameLength).toString());
			for (int j = 0; j < fileNameLength; j++) {
				fileName = new StringBuffer().append(fileName).append(in.readChar()).toString();
			}

			return loadTiles(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.logError(e, "tilemanager : importm3g");

			return false;
		}
	}

	public final void clear() {
		if (tiles != null) {
			// Each model is released before the list is dropped.
			for (int i = 0; i < tiles.size(); i++) {
				((FigureRenderer) tiles.elementAt(i)).release();
			}
			tiles.removeAllElements();
			tiles = new Vector();
		}
	}
}
