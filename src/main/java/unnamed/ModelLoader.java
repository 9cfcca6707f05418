/*
 * Reads a resource of textures and figures as a sequence of tagged chunks, each an int length and
 * then an int tag, until the end tag. Texture chunks fill a table by index; figure chunks are
 * loaded into FigureRenderers and given the texture named by their first reference.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.io.IOException;

public final class ModelLoader {
	public static FigureRenderer[] loadModelPack(String path) throws IOException {
		DataInputStream in = GameUtil.openResourceStream(path);
		Texture[] textures = new Texture[in.readInt()];
		FigureRenderer[] figures = new FigureRenderer[in.readInt()];
		boolean done = false;

		while (!done) {
			int chunkLength = in.readInt();
			switch (in.readInt()) {
				case 1346719300:
					// end of the pack
					done = true;
					break;
				case 1346851393:
					int textureIndex = in.readInt();
					byte[] textureData = new byte[chunkLength - 4];
					in.readFully(textureData);
					textures[textureIndex] = new Texture(textureData, true);
					break;
				case 1347243844:
				case 1349340996:
					int headerCount = in.readInt();
					int figureIndex = in.readInt();
					IndexBuffer refs = new IndexBuffer();
					refs.data = new int[headerCount - 1];
					int i = 0;

					while (true) {
						if (i >= headerCount - 1) {
							// chunkLength covers the figure index, the headerCount-1 refs and the
							// figure bytes but not the headerCount word, e.g. headerCount 2 leaves
							// chunkLength-8 data bytes.
							byte[] figureData = new byte[chunkLength - headerCount * 4];
							in.readFully(figureData);
							figures[figureIndex] = new FigureRenderer();
							figures[figureIndex].loadFromBytes(figureData);

							try {
								figures[figureIndex].setTexture(textures[refs.data[0]]);
							} catch (Exception e) {
								// With headerCount 1 there is no ref, so refs.data[0] throws and
								// texture 0 is used.
								try {
									figures[figureIndex].setTexture(textures[0]);
								} catch (Exception fallbackError) {
									e.printStackTrace();
								}
							}
							break;
						}

						refs.data[i] = in.readInt();
						++i;
					}
					break;
				default:
					// Unknown chunks are skipped.
					in.skipBytes(chunkLength);
			}
		}

		return figures;
	}
}
