/*
 * Runs one pickup icon along the race checkpoints. init stores the terrain and the next open
 * checkpoint, and loads four textured icon models once. When the player reaches the expected
 * checkpoint, advanceNode places an icon near the one after it. update animates that icon through
 * descent, hover, rise and a short pause, then respawns it near where it was. checkArrival reports
 * a pickup during the hover, and render draws the icon when it is near the viewer; all state is
 * static, so only one icon exists.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.m3g.Transform;

public final class ShotController {
    /**
     * Tick limits for phases 0 to 3; update acts only on odd timer values, so phase 0's 30 gives
     * 15 descent steps.
     */
    private static final int[] phaseDurations = new int[]{30, 240, 30, 5};
    private static int targetIndex;
    private static Checkpoint currentNode;
    private static float[] targetPosition = new float[4];
    private static int phaseTimer;
    private static int phase;
    private static Frame iconFrame;
    private static FigureRenderer[] icons;
    private static Terrain terrain;
    private static float[] tmpPosition;
    private static Transform tmpTransform;

    static {
        phase = 0;
        iconFrame = new Frame();
        tmpPosition = new float[4];
        tmpTransform = new Transform();
    }

    public static void init(Terrain newTerrain, Checkpoint start) {
        currentNode = start.nextOpen();
        terrain = newTerrain;
        // Icons are built once and reused across init calls until release. Icon i uses texture
        // "/i(i+1)", so targetIndex 0..3 selects "/i1".."/i4"; a texture error is printed and the
        // loop goes on.
        if (icons == null) {
            icons = new FigureRenderer[4];

            for(int i = 0; i < icons.length; ++i) {
                icons[i] = new FigureRenderer();
                icons[i].loadFromPath("/icon.mbac");

                try {
                    icons[i].setTexture(new Texture("/i" + (i + 1), true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static void release() {
        if (icons != null) {
            for(int i = 0; i < icons.length; ++i) {
                icons[i].release();
                icons[i] = null;
            }

            icons = null;
        }

        terrain = null;
    }

    public static void advanceNode(Checkpoint reached, float fuel, float durability) {
        // Only the checkpoint right after currentNode counts; if the reached checkpoint has no
        // next, no icon is placed.
        if (currentNode.nextOpen() == reached) {
            currentNode = reached;
            if (currentNode != null) {
                currentNode = currentNode.next();
                if (currentNode != null) {
                    float nodeX = currentNode.position[0];
                    float nodeY = currentNode.position[1];
                    float x;
                    float y;
                    int icon;
                    // Icon 1 when fuel is under 1500, otherwise icon 3 when durability is under
                    // 500, otherwise icon 0 or 2 at random.
                    if (fuel < 1500.0F) {
                        x = nodeX;
                        y = nodeY;
                        icon = 1;
                    } else if (durability < 500.0F) {
                        x = nodeX;
                        y = nodeY;
                        icon = 3;
                    } else {
                        x = nodeX;
                        y = nodeY;
                        icon = GameUtil.nextRandomIndex(2) == 0 ? 0 : 2;
                    }

                    startPhase(x, y, icon);
                }
            }
        }
    }

    private static void startPhase(float x, float y, int icon) {
        phase = 0;
        phaseTimer = 1;
        targetIndex = icon;
        // Random jitter in (−700, 700) on x and y, then clamped to ±19190.
        tmpPosition[0] = Math.max(-19190.0F, Math.min(x + GameUtil.nextRandomSigned(700), 19190.0F));
        tmpPosition[1] = Math.max(-19190.0F, Math.min(y + GameUtil.nextRandomSigned(700), 19190.0F));
        float groundHeight = terrain.heightAt(tmpPosition);
        tmpPosition[2] -= groundHeight - 100.0F;
        // Raises z by 30·100·0.5 = 1500, which the 15 descent steps of 100 units in update take
        // back.
        tmpPosition[2] += phaseDurations[0] * 100.0F * 0.5F;
        GameUtil.copyVector3(targetPosition, tmpPosition);
        iconFrame.setTranslation(tmpPosition);
        phase = 0;
    }

    /**
     * Returns the icon index when both approximate XY and YZ distances are under radius during the
     * hover, otherwise −1. A pickup moves the icon to the rise phase, so it cannot be collected
     * twice.
     */
    public static int checkArrival(float[] position, float radius) {
        if (phase == 1) {
            GameUtil.subtractVectors(tmpPosition, iconFrame.origin, position);
            if (GameUtil.approxLengthXY(tmpPosition) < radius && GameUtil.approxLengthYZ(tmpPosition) < radius) {
                finishPhase();
                Camera.setTransition(1, 5);
                return targetIndex;
            }
        }

        return -1;
    }

    private static void finishPhase() {
        phase = 2;
        phaseTimer = 0;
    }

    public static void update() {
        ++phaseTimer;
        // Only odd timer values act, halving the animation rate against the call rate.
        if (phaseTimer % 2 != 0) {
            switch(phase) {
                case 0:
                    tmpTransform.set(iconFrame.getTransform());
                    // Rotating about z leaves the z step intact, so each acting call lowers the
                    // icon by exactly 100.
                    tmpTransform.postRotate(10.0F, 0.0F, 0.0F, 1.0F);
                    tmpTransform.postTranslate(0.0F, 0.0F, -100.0F);
                    iconFrame.setTransform(tmpTransform);
                    if (phaseTimer > phaseDurations[0]) {
                        phase = 1;
                        phaseTimer = 0;
                    }
                    break;
                case 1:
                    tmpTransform.set(iconFrame.getTransform());
                    tmpTransform.postRotate(10.0F, 0.0F, 0.0F, 1.0F);
                    iconFrame.setTransform(tmpTransform);
                    // The hover lasts 240 calls, about 120 turns of 10 degrees.
                    if (phaseTimer > phaseDurations[1]) {
                        phase = 2;
                        phaseTimer = 0;
                    }
                    break;
                case 2:
                    tmpTransform.set(iconFrame.getTransform());
                    tmpTransform.postRotate(30.0F, 0.0F, 0.0F, 1.0F);
                    tmpTransform.postTranslate(0.0F, 0.0F, 100.0F);
                    iconFrame.setTransform(tmpTransform);
                    if (phaseTimer > phaseDurations[2]) {
                        phaseTimer = 0;
                        phase = 3;
                    }
                    break;
                case 3:
                    // After the pause the icon respawns near its current x,y with the same icon
                    // index.
                    if (phaseTimer > phaseDurations[3]) {
                        GameUtil.copyVector3(tmpPosition, iconFrame.origin);
                        startPhase(tmpPosition[0], tmpPosition[1], targetIndex);
                    }
            }
        }
    }

    public static void render(Graphics3D graphics3D, float[] viewerPosition) {
        GameUtil.subtractVectors(tmpPosition, viewerPosition, iconFrame.origin);
        // Not drawn beyond 6000 units of approximate XY distance.
        if (GameUtil.approxLengthXY(tmpPosition) > 6000.0F) {
            return;
        }
        icons[targetIndex].renderAt(graphics3D, iconFrame.getTransform());
    }
}
