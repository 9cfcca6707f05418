/*
 * Keeps one static, shared list of track checkpoints that is loaded from a stream, resampled into
 * a denser list and walked by index. deserialize replaces the list and reads each point as x, y,
 * z, a fourth value used as a heading angle, and an open flag. subdivide then rebuilds the list
 * from a spline so each loaded point is followed by a closed midpoint. Instances find their
 * successors through their index into that shared list, test closeness in the XY plane and build a
 * placement transform. All instances share the scratch vector and the transform that toTransform
 * returns.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.m3g.Transform;

public final class Checkpoint
{
    public int index;
    public boolean open = true;
    /**
     * Scratch vector for isNear; being static, it is shared by every instance.
     */
    private static float[] axisBuffer = new float[4];
    public float[] position = new float[4];
    /**
     * Each checkpoint's index is its position in this list, and next and nextOpen rely on that.
     */
    private static Vector checkpoints = new Vector();
    private static Transform trackTransform = new Transform();

    private Checkpoint(float[] point) {
        this();
        this.setPosition(point);
    }

    public Checkpoint() {
        super();
    }

    public static void clearAll() {
        Checkpoint.checkpoints.removeAllElements();
    }

    private static Checkpoint create(int idx) {
        Checkpoint checkpoint = new Checkpoint();
        checkpoint.index = idx;
        Checkpoint.checkpoints.addElement(checkpoint);
        return checkpoint;
    }

    private static Checkpoint add(int idx, float[] point, boolean isOpen) {
        Checkpoint checkpoint = Checkpoint.create(idx);
        checkpoint.setPosition(point);
        checkpoint.open = isOpen;
        return checkpoint;
    }

    public static Checkpoint get(int idx) {
        return (Checkpoint)Checkpoint.checkpoints.elementAt(idx);
    }

    private void setPosition(float[] point) {
        GameUtil.copyVector4(this.position, point);
    }

    /**
     * Returns the checkpoint stored at index + 1, or null past the end of the list or when index
     * is negative.
     */
    public final Checkpoint next() {
        int nextIndex = this.index+1;
        if(nextIndex > 0) {
            if(nextIndex < Checkpoint.checkpoints.size()) {
                return (Checkpoint)Checkpoint.checkpoints.elementAt(nextIndex);
            }
            return null;
        }
        return null;
    }

    /**
     * Scans forward from index + 1 and returns the first checkpoint whose open flag is set, or
     * null when none is found within the bound taken from count().
     */
    public final Checkpoint nextOpen() {
        int nextIndex = this.index + 1;
        if(nextIndex > Checkpoint.count() - 1) return null;

        Checkpoint candidate = (Checkpoint)Checkpoint.checkpoints.elementAt(nextIndex);
        while(!candidate.open) {
            if(++nextIndex > (Checkpoint.count() - 1)) {
                return null;
            }

            candidate = (Checkpoint)Checkpoint.checkpoints.elementAt(nextIndex);
        }

        return candidate;
    }

    public static int count() {
        return Checkpoint.checkpoints.size() - 1;
    }

    public final boolean isNear(float[] point) {
        // The difference goes into the shared axisBuffer, and only its X and Y parts are measured
        // against 900, so height is ignored.
        GameUtil.subtractVectors(Checkpoint.axisBuffer, point, this.position);
        return GameUtil.approxLengthXY(Checkpoint.axisBuffer) < 900.0f;
    }

    /**
     * Stream layout is a short count followed by that many records; returns false on any
     * exception.
     */
    public static boolean deserialize(DataInputStream stream) {
        try {
            Checkpoint.checkpoints = new Vector();
            int total = stream.readShort();
            for(int i = 0; i < total; ++i) {
                // Java evaluates arguments left to right, so each record is read as four floats
                // followed by the boolean.
                Checkpoint.add(i, new float[]{stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat()}, stream.readBoolean());
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            ErrorLogger.logError(e, "deserialize checkpoint");
            // On failure the list keeps whatever records were read before the exception, and it is
            // not subdivided.
            return false;
        }

        Checkpoint.subdivide();
        return true;
    }

    // Rebuilds the list from a spline through the loaded points, adding a closed midpoint after each one.
    private static void subdivide() {
        SplineTrack spline = new SplineTrack();
        // Appends the last loaded checkpoint a second time, so the spline gets one extra keyframe
        // at the end.
        Checkpoint.checkpoints.addElement(Checkpoint.checkpoints.lastElement());

        int i;
        for(i = 0; i < Checkpoint.checkpoints.size(); ++i) {
            // Keyframes are 100 time units apart: three loaded points, four after the duplicate,
            // sit at 0, 100, 200 and 300.
            spline.addKeyframe(i * 100, ((Checkpoint)Checkpoint.checkpoints.elementAt(i)).position);
        }

        Vector subdivided = new Vector();
        for(i = 0; i < spline.size() - 1; ++i) {
            Checkpoint checkpoint = new Checkpoint(spline.sample(i * 100));
            // Even entries are sampled exactly at a keyframe and keep that point's open flag; odd
            // entries are sampled halfway, at i * 100 + 50, and are always closed.
            checkpoint.open = ((Checkpoint)Checkpoint.checkpoints.elementAt(i)).open;
            checkpoint.index = i * 2;
            subdivided.addElement(checkpoint);
            checkpoint = new Checkpoint(spline.sample(i * 100 + 50));
            checkpoint.open = false;
            checkpoint.index = i * 2 + 1;
            subdivided.addElement(checkpoint);
        }

        Checkpoint.checkpoints.removeAllElements();
        Checkpoint.checkpoints = subdivided;
        spline.clear();
    }

    public final Transform toTransform() {
        // Translates to the position, then rotates by the fourth component in degrees about Z. The
        // result is the shared static transform, so the next call on any checkpoint overwrites it.
        Checkpoint.trackTransform.setIdentity();
        Checkpoint.trackTransform.postTranslate(this.position[0], this.position[1], this.position[2]);
        Checkpoint.trackTransform.postRotate(this.position[3], 0.0f, 0.0f, 1.0f);
        return Checkpoint.trackTransform;
    }
}
