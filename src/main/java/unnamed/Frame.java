/*
 * Holds a 4x4 row-major matrix as a local coordinate frame and caches its three axes and origin as
 * separate 4-element vectors. Each mutator writes the matrix from a Transform, a translation or a
 * look-at builder, then calls updateAxes so the cached vectors follow it. getTransform copies the
 * matrix into one reused Transform instance.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class Frame
{
    public float[] matrix;
    private float[] axisZ;
    public float[] axisX;
    private float[] axisY;
    public float[] origin;
    /**
     * Up vector that pointAt passes to the look-at builder.
     */
    private static final float[] defaultAxisZ;
    private Transform transform = null;

    static {
        defaultAxisZ = new float[]{0f, 0f, 1f, 1f};
    }

    public Frame() {
	this.axisZ = new float[]{0f, 0f, 1f, 1f};
        this.axisX = new float[]{1f, 0f, 0f, 1f};
        this.axisY = new float[]{0f, 1f, 0f, 1f};
        this.origin = new float[]{0f, 0f, 0f, 1f};
        this.matrix = new float[16];
        GameUtil.setIdentity(this.matrix);
        this.transform = new Transform();
        this.transform.setIdentity();
        this.updateAxes();
    }

    public final void setTransform(Transform source) {
        source.get(this.matrix);
        this.updateAxes();
    }

    public final Transform getTransform() {
        // Returns the same Transform object on every call, refreshed from matrix; a caller that
        // keeps it sees later changes only after calling again.
        this.transform.set(this.matrix);
        return this.transform;
    }

    private void updateAxes() {
        // In row-major layout each axis is a column of the upper 3x3: X comes from entries 0, 4
        // and 8, Y from 1, 5 and 9, Z from 2, 6 and 10, and the origin from the translation column
        // 3, 7 and 11.
        GameUtil.setVector3(this.axisX, this.matrix[0], this.matrix[4], this.matrix[8]);
        GameUtil.setVector3(this.axisZ, this.matrix[2], this.matrix[6], this.matrix[10]);
        GameUtil.setVector3(this.axisY, this.matrix[1], this.matrix[5], this.matrix[9]);
        GameUtil.setVector3(this.origin, this.matrix[3], this.matrix[7], this.matrix[11]);
    }

    public final void setTranslation(float[] translation) {
        // Writes only the translation column, leaving the rotation part untouched.
        this.matrix[3] = translation[0];
        this.matrix[7] = translation[1];
        this.matrix[11] = translation[2];
        GameUtil.copyVector3(this.origin, translation);
        this.updateAxes();
    }

    public final void setBasis(float[] first, float[] second, float[] third) {
        GameUtil.buildLookAtMatrix(this.matrix, first, second, third);
        this.updateAxes();
    }

    public final void extractBasis(float[] first, float[] second, float[] third) {
        GameUtil.buildLookAtMatrixAlt(this.matrix, first, second, third);
    }

    public final void pointAt(float[] target) {
        // Rebuilds the matrix to look from the current origin toward target, with world Z as the
        // up vector.
        GameUtil.buildLookAtMatrix(this.matrix, this.origin, target, Frame.defaultAxisZ);
        this.updateAxes();
    }
}
