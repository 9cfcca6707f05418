/*
 * Runs a fixed pool of instances that share one model, the terrain and a cursor along a chain of
 * Checkpoints. initialize must come first: it loads the model once, records the terrain and start
 * checkpoint, and creates count instances in the caught state. onTargetReached scatters every
 * instance around a checkpoint further along, and updateAll points live ones toward or away from a
 * position. tickAll steps each instance through a small state machine, checkCaught retires the
 * first live one near a position and starts a screen transition, and renderAll draws those near
 * the viewer. dispose drops the model and the pool, so initialize must run again before further
 * use.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.m3g.Transform;

public final class PickupRules
{
    /**
     * Created by initialize; every static loop below walks all of it, live or not.
     */
    private static PickupRules[] instances;
    /**
     * Position set by moveTo; state 0 measures drift from it.
     */
    private float[] savedPosition;
    /**
     * Raised by one on each think; the negative values set on state changes delay the next
     * timeout.
     */
    private int timer;
    /**
     * State 0 turns, 1 moves 24 units per acting tick, 2 moves 6, and 3 spins and climbs after
     * capture.
     */
    private int state;
    /**
     * Set false on capture; only live instances react in chase and checkCaught.
     */
    private boolean alive;
    private Frame body;
    /**
     * Kept across initialize calls until dispose, so the model file is read only once in between.
     */
    private static FigureRenderer sheepModel;
    private static Terrain terrain;
    private static float[] tmpVec;
    private static float[] tmpVec2;
    private static Transform tmpTransform;
    /**
     * Changed only by onTargetReached.
     */
    private static Checkpoint currentPath;

    static {
        PickupRules.tmpVec = new float[4];
        PickupRules.tmpVec2 = new float[4];
        PickupRules.tmpTransform = new Transform();
    }

    public static void initialize(final Terrain terrain, final int count, final Checkpoint start) {
        PickupRules.currentPath = start;
        PickupRules.terrain = terrain;
        if (PickupRules.sheepModel == null) {
            GameUtil.loadModels("/sheep.ext");
            // The model is taken from the loaded set before unloadModels runs.
            PickupRules.sheepModel = GameUtil.getModel(1);
            GameUtil.unloadModels();
        }
        // Every instance starts caught, not live and in state 3, until moveTo places it.
        for (int length = (PickupRules.instances = new PickupRules[count]).length, i = 0; i < length; ++i) {
            (PickupRules.instances[i] = new PickupRules()).markCaught();
        }
    }

    public static void dispose() {
        PickupRules.sheepModel.release();
        PickupRules.sheepModel = null;
        for (int i = 0; i < PickupRules.instances.length; ++i) {
            PickupRules.instances[i] = null;
        }
        PickupRules.instances = null;
        PickupRules.terrain = null;
    }

    private PickupRules() {
        this.savedPosition = new float[4];
        this.state = 0;
        this.alive = true;
        this.body = new Frame();
    }

    public static void onTargetReached(final Checkpoint checkpoint) {
        // Reacts only to the checkpoint that follows the current one. The cursor then advances two
        // links, through nextOpen and then next, and all instances gather around that checkpoint's
        // x and y.
        if (PickupRules.currentPath.nextOpen() == checkpoint) {
            PickupRules.currentPath = checkpoint.nextOpen();
            if (PickupRules.currentPath != null) {
                PickupRules.currentPath = PickupRules.currentPath.next();
                if (PickupRules.currentPath != null) {
                    final float x = PickupRules.currentPath.position[0];
                    final float y = PickupRules.currentPath.position[1];
                    for (int i = 0; i < PickupRules.instances.length; ++i) {
                        PickupRules.instances[i].moveTo(x, y);
                    }
                }
            }
        }
    }

    private void moveTo(final float x, final float y) {
        this.alive = true;
        this.timer = GameUtil.nextRandomIndex(50);
        // Example: x = 19000 with an offset of 500 gives 19500, which is clamped to 19190. Both
        // axes stay within plus or minus 19190.
        PickupRules.tmpVec[0] = Math.max(-19190.0f, Math.min(x + GameUtil.nextRandomSigned(3000), 19190.0f));
        PickupRules.tmpVec[1] = Math.max(-19190.0f, Math.min(y + GameUtil.nextRandomSigned(3000), 19190.0f));
        // z is lowered by the terrain height at the new x and y.
        PickupRules.tmpVec[2] -= PickupRules.terrain.heightAt(PickupRules.tmpVec);
        GameUtil.copyVector3(this.savedPosition, PickupRules.tmpVec);
        this.body.setTranslation(PickupRules.tmpVec);
        // A placed instance starts live in state 2 with a random timer.
        this.state = 2;
    }

    public static void updateAll(final float[] target, final boolean away) {
        for (int i = 0; i < PickupRules.instances.length; ++i) {
            PickupRules.instances[i].chase(target, away);
        }
    }

    private void chase(final float[] target, final boolean away) {
        if (this.alive) {
            // tmpVec holds target minus origin.
            GameUtil.subtractVectors(PickupRules.tmpVec, target, this.body.origin);
            // When away is set, every live instance reacts whatever its distance and points away
            // from target instead of toward it.
            if (GameUtil.vectorLength(PickupRules.tmpVec) < 3800.0f || away) {
                GameUtil.normalize(PickupRules.tmpVec);
                if (away) {
                    GameUtil.negateVector(PickupRules.tmpVec);
                }
                // Normalising the vector and adding it back to origin gives a point one unit along
                // the chosen direction, which pointAt then aims at.
                GameUtil.addVector(PickupRules.tmpVec, this.body.origin);
                this.body.pointAt(PickupRules.tmpVec);
                // The negative timer delays state 1's timeout at timer > 120 by
                // nextRandomIndex(70) counts.
                this.timer = -GameUtil.nextRandomIndex(70);
                this.state = 1;
            }
        }
    }

    public static void tickAll() {
        for (int i = 0; i < PickupRules.instances.length; ++i) {
            PickupRules.instances[i].think();
        }
    }

    public static boolean checkCaught(final float[] position, final float radius) {
        for (int i = 0; i < PickupRules.instances.length; ++i) {
            if (PickupRules.instances[i].alive) {
                GameUtil.subtractVectors(PickupRules.tmpVec, PickupRules.instances[i].body.origin, position);
                // Both approximate XY and YZ lengths must be under radius. Only the first match per
                // call is caught.
                if (GameUtil.approxLengthXY(PickupRules.tmpVec) < radius && GameUtil.approxLengthYZ(PickupRules.tmpVec) < radius) {
                    PickupRules.instances[i].markCaught();
                    Camera.setTransition(1, 3);
                    return true;
                }
            }
        }
        return false;
    }

    private void markCaught() {
        this.alive = false;
        this.state = 3;
    }

    private void think() {
        // Incremented before the parity test, so odd negative timers act as well, because -3 % 2
        // is -1.
        ++this.timer;
        // acts only on every second tick
        if (this.timer % 2 == 0) {
            return;
        }
        switch (this.state) {
            case 0: {
                // Turns about Z by randomBlend(-45, 45) when the timer is an odd multiple of 39,
                // such as -39 or 39.
                if (this.timer % 39 == 0) {
                    PickupRules.tmpTransform.set(this.body.getTransform());
                    PickupRules.tmpTransform.postRotate(GameUtil.randomBlend(-45.0f, 45.0f), 0.0f, 0.0f, 1.0f);
                    this.body.setTransform(PickupRules.tmpTransform);
                }
                if (this.timer > 60) {
                    GameUtil.subtractVectors(PickupRules.tmpVec, this.body.origin, this.savedPosition);
                    // A drift of more than 3500 from savedPosition turns every live instance away
                    // from that point; this instance is then set to state 2 regardless.
                    if (GameUtil.approxLengthXY(PickupRules.tmpVec) > 3500.0f) {
                        updateAll(this.savedPosition, true);
                    }
                    this.state = 2;
                    this.timer = -GameUtil.nextRandomIndex(70);
                    break;
                }
                break;
            }
            case 1:
            case 2: {
                GameUtil.copyVector3(PickupRules.tmpVec, this.body.origin);
                GameUtil.copyVector3(PickupRules.tmpVec2, this.body.axisX);
                // Moves along the body's X axis by 24 units in state 1 or 6 in state 2, then
                // clamps and drops onto the terrain as moveTo does.
                GameUtil.scaleVector(PickupRules.tmpVec2, (this.state == 1) ? 24.0f : 6.0f);
                GameUtil.addVector(PickupRules.tmpVec, PickupRules.tmpVec2);
                PickupRules.tmpVec[0] = Math.max(-19190.0f, Math.min(PickupRules.tmpVec[0], 19190.0f));
                PickupRules.tmpVec[1] = Math.max(-19190.0f, Math.min(PickupRules.tmpVec[1], 19190.0f));
                PickupRules.tmpVec[2] -= PickupRules.terrain.heightAt(PickupRules.tmpVec);
                this.body.setTranslation(PickupRules.tmpVec);
                // Once the timer passes 120, the instance returns to state 0 with a fresh negative
                // timer.
                if (this.timer > 120) {
                    this.timer = -GameUtil.nextRandomIndex(70);
                    this.state = 0;
                    break;
                }
                break;
            }
            case 3: {
                // Caught instances keep turning 30 degrees and moving 100 along local z on every
                // acting tick until moveTo resets them.
                PickupRules.tmpTransform.set(this.body.getTransform());
                PickupRules.tmpTransform.postRotate(30.0f, 0.0f, 0.0f, 1.0f);
                PickupRules.tmpTransform.postTranslate(0.0f, 0.0f, 100.0f);
                this.body.setTransform(PickupRules.tmpTransform);
                break;
            }
        }
    }

    public static void renderAll(final Graphics3D graphics3D, final float[] viewerPosition) {
        for (int i = 0; i < PickupRules.instances.length; ++i) {
            PickupRules.instances[i].render(graphics3D, viewerPosition);
        }
    }

    private void render(final Graphics3D graphics3D, final float[] viewerPosition) {
        GameUtil.subtractVectors(PickupRules.tmpVec, viewerPosition, this.body.origin);
        // Skips instances more than 6000 away by approximate XY distance; caught instances are
        // drawn as well.
        if (GameUtil.approxLengthXY(PickupRules.tmpVec) > 6000.0f) {
            return;
        }
        PickupRules.sheepModel.renderAt(graphics3D, this.body.getTransform());
    }
}
