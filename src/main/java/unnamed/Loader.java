package unnamed;

import java.io.DataInputStream;

public final class Loader
{
    /**
     * Skips a chunk that begins with its int length; zero or negative lengths skip nothing.
     * Returns false when reading throws or the stream ends inside the chunk.
     */
    public static boolean skipChunk(final DataInputStream in) {
        try {
            final int length = in.readInt();
            if (length <= 0) {
                return true;
            }
            return in.skipBytes(length) == length;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
