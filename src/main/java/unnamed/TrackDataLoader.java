package unnamed;

/**
 * Recolours a car's 8-bit BMP texture by turning the hues of its palette.
 */
public final class TrackDataLoader {
    /**
     * Turns the hue of count palette entries from offset (4 bytes each: B, G, R, unused) by
     * degrees, keeping saturation and brightness; every other byte stays.
     */
    public static void turnHues(int degrees, byte[] data, int offset, int count) {
        for (int i = 0; i < count; ++i) {
            int at = offset + i * 4;
            // Masking with 0xFF reads the signed byte as 0 to 255.
            float b = (data[at] & 0xFF) / 255.0f;
            float g = (data[at + 1] & 0xFF) / 255.0f;
            float r = (data[at + 2] & 0xFF) / 255.0f;
            float max = Math.max(r, Math.max(g, b));
            float delta = max - Math.min(r, Math.min(g, b));
            if (delta == 0.0f) {
                // A grey has no hue to turn.
                continue;
            }
            float hue;
            if (max == r) {
                hue = 60.0f * ((g - b) / delta);
            } else if (max == g) {
                hue = 60.0f * ((b - r) / delta + 2.0f);
            } else {
                hue = 60.0f * ((r - g) / delta + 4.0f);
            }
            // The double modulo keeps hue within 0 to 360: 350 turned by 30 gives 20, and turned
            // by -400 gives 310.
            hue = ((hue + degrees) % 360.0f + 360.0f) % 360.0f;
            // Back from hue, saturation and value: chroma is delta, the lowest channel max - delta.
            float x = delta * (1.0f - Math.abs((hue / 60.0f) % 2.0f - 1.0f));
            float min = max - delta;
            float[] rgb;
            // Each sector is 60 degrees; hue below 360 keeps the index at most 5, which default
            // covers.
            switch ((int) (hue / 60.0f)) {
                case 0: rgb = new float[] {delta, x, 0}; break;
                case 1: rgb = new float[] {x, delta, 0}; break;
                case 2: rgb = new float[] {0, delta, x}; break;
                case 3: rgb = new float[] {0, x, delta}; break;
                case 4: rgb = new float[] {x, 0, delta}; break;
                default: rgb = new float[] {delta, 0, x}; break;
            }
            // Example: pure red (255, 0, 0) turned by 120 gets hue 120, falls in sector 2, and
            // becomes green (0, 255, 0).
            data[at + 2] = (byte) Math.round((rgb[0] + min) * 255.0f);
            data[at + 1] = (byte) Math.round((rgb[1] + min) * 255.0f);
            data[at] = (byte) Math.round((rgb[2] + min) * 255.0f);
        }
    }
}
