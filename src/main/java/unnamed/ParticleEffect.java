package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.m3g.Transform;

/**
 * Dust and flame puffs from the wheels: a small fixed pool of particles that rise and age, drawn
 * as TileDrawer tiles.
 */
public final class ParticleEffect {
    /**
     * Per terrain type (and 8 for the nitro drive, 15 after a hit): the row of Vehicle's grip
     * table, also the tile frame drawn.
     */
    public static final int[] frameTable = {0, 1, 2, 3, 4, 5, 0, 0, 1, 0, 0, 0, 0, 0, 0, 3};
    private static final int LIFETIME = 12;
    private static final float RISE = 15.0f;
    /**
     * Eight slots; index 2 of each position is the height that update raises.
     */
    private static float[][] positions = new float[8][4];
    private static int[] types = new int[8];
    private static int[] ages = new int[8];
    private static boolean[] alive = new boolean[8];
    private static int oldest = 0;
    private static Transform tmpTransform = new Transform();

    /**
     * Starts a particle at a copy of position, reusing the oldest slot of the pool.
     */
    public static void emit(int type, float[] position) {
        GameUtil.copyVector3(ParticleEffect.positions[ParticleEffect.oldest], position);
        ParticleEffect.types[ParticleEffect.oldest] = type;
        ParticleEffect.ages[ParticleEffect.oldest] = 0;
        ParticleEffect.alive[ParticleEffect.oldest] = true;
        // The slots form a ring, so a ninth emit within one lifetime overwrites the first particle
        // even while it is still alive.
        ParticleEffect.oldest = (ParticleEffect.oldest + 1) % ParticleEffect.alive.length;
    }

    public static void update() {
        for (int i = 0; i < ParticleEffect.alive.length; ++i) {
            if (ParticleEffect.alive[i]) {
                // A particle rises 15 per update, so it has risen 180 by the time it dies.
                ParticleEffect.positions[i][2] += RISE;
                // Ages run 1 to 12, so a particle lives for exactly 12 updates after emit.
                if (++ParticleEffect.ages[i] >= LIFETIME) {
                    ParticleEffect.alive[i] = false;
                }
            }
        }
    }

    public static void render(Graphics3D g3d) {
        for (int i = 0; i < ParticleEffect.alive.length; ++i) {
            if (ParticleEffect.alive[i]) {
                // The transform is rebuilt from the view for each particle so that translations
                // don't add up across the loop.
                ParticleEffect.tmpTransform.set(Camera.getViewTransform());
                ParticleEffect.tmpTransform.postTranslate(ParticleEffect.positions[i][0], ParticleEffect.positions[i][1], ParticleEffect.positions[i][2]);
                FigureRenderer.layout.setAffineTrans(FigureRenderer.toAffine(ParticleEffect.tmpTransform));
                // The type indexes frameTable, so emit must be given a type from 0 to 15.
                TileDrawer.drawTile(g3d, ParticleEffect.frameTable[ParticleEffect.types[i]]);
            }
        }
    }

    /**
     * oldest is left where it is, so the next emit goes on from that slot.
     */
    public static void clear() {
        for (int i = 0; i < ParticleEffect.alive.length; ++i) {
            ParticleEffect.alive[i] = false;
        }
    }
}
