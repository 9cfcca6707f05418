package unnamed;

import java.io.DataInputStream;

public final class Loader
{
    /**
     * Skips a chunk that begins with its int length; zero or negative lengths skip nothing.
     * Returns false when reading throws or the stream ends inside the chunk.
     */
    public static boolean skipChunk(final DataInputStream dataInputStream) {
        try {
            final int int1 = dataInputStream.readInt();
            if (int1 <= 0) {
                return true;
            }
            return dataInputStream.skipBytes(int1) == int1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
