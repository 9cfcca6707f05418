/*
 * Wraps one MascotCapsule figure and its texture, and draws it through a single static layout and
 * effect that every instance shares. renderAt combines the camera's view transform with a model
 * transform and converts the result to the engine's fixed-point affine form through toAffine. It
 * stores that form in the shared layout before drawing, while render draws with whatever affine
 * transform the layout last received. The static block and setViewport set the projection centre
 * and perspective. release disposes the texture and figure once the reference count falls to zero
 * or below.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.m3g.Transform;

public final class FigureRenderer
{
    private static Transform tempTransform = new Transform();
    private static float[] rawMatrix = new float[16];
    private Texture texture = null;
    private Figure figure = null;
    private static AffineTrans renderTrans = new AffineTrans();
    public static FigureLayout layout = new FigureLayout();

    public static Effect3D effect;
    private int refCount = 0;

    static
    {
        FigureRenderer.layout.setCenter(100, 100);
        FigureRenderer.layout.setPerspective(60, 32767, 750);
	// Built with no light, no extra texture and semi-transparency enabled; shared by every draw
	// call in this class.
	FigureRenderer.effect = new Effect3D(null, 0, true, null);
    }

    public final void loadFromBytes(byte[] data) {
        this.figure = new Figure(data);
    }

    /**
     * If loading throws, figure keeps its previous value, which is null for a new renderer.
     */
    public final void loadFromPath(String path) {
	try {
	    figure = new Figure(path);
	}
	catch (Exception e) {
	    // A figure that cannot be loaded is silently skipped.
	}
    }

    /**
     * The figure must already be loaded, because the texture is applied to it directly; the
     * texture is also kept so release can dispose it.
     */
    public final void setTexture(Texture newTexture) {
        this.texture = newTexture;
        this.figure.setTexture(newTexture);
    }

    public final void renderAt(Graphics3D g3d, Transform transform) {
        // View first, then model, so points are carried by transform into world space and then
        // into camera space.
        FigureRenderer.tempTransform.setIdentity();
        FigureRenderer.tempTransform.postMultiply(Camera.getViewTransform());
        FigureRenderer.tempTransform.postMultiply(transform);
        FigureRenderer.layout.setAffineTrans(toAffine(FigureRenderer.tempTransform));
        g3d.renderFigure(this.figure, 0, 0, FigureRenderer.layout, FigureRenderer.effect);
    }

    public final void render(Graphics3D g3d) {
        // Uses the affine transform the shared layout holds from the last renderAt call, made on
        // any instance.
        g3d.renderFigure(this.figure, 0, 0, FigureRenderer.layout, FigureRenderer.effect);
    }

    // Converts to fixed point: rotation part scaled by 32768, translation by 8.
    public static AffineTrans toAffine(Transform transform) {
        // Reads the matrix row-major into the shared rawMatrix and fills the shared renderTrans,
        // so the returned object is overwritten by the next call. A rotation entry of 0.5 becomes
        // 16384 and a translation of 10.25 becomes 82; the int casts truncate toward zero, and the
        // bottom row is dropped.
        transform.get(FigureRenderer.rawMatrix);
        AffineTrans affine = FigureRenderer.renderTrans;
        affine.m00 = ((int)(32768f*FigureRenderer.rawMatrix[0]));
        affine.m01 = ((int)(32768f*FigureRenderer.rawMatrix[1]));
        affine.m02 = ((int)(32768f*FigureRenderer.rawMatrix[2]));
        affine.m03 = ((int)(FigureRenderer.rawMatrix[3]*8f));
        affine.m10 = ((int)(32768f*FigureRenderer.rawMatrix[4]));
        affine.m11 = ((int)(32768f*FigureRenderer.rawMatrix[5]));
        affine.m12 = ((int)(32768f*FigureRenderer.rawMatrix[6]));
        affine.m13 = ((int)(FigureRenderer.rawMatrix[7]*8f));
        affine.m20 = ((int)(32768f*FigureRenderer.rawMatrix[8]));
        affine.m21 = ((int)(32768f*FigureRenderer.rawMatrix[9]));
        affine.m22 = ((int)(32768f*FigureRenderer.rawMatrix[10]));
        affine.m23 = ((int)(FigureRenderer.rawMatrix[11]*8f));
        return affine;
    }

    public final void release() {
        // Each call lowers refCount. Once it is zero or below, the texture and figure are disposed
        // and cleared, so later calls only keep lowering the count.
        --this.refCount;
        if(this.refCount <= 0) {
            if(this.texture != null) {
                this.texture.dispose();
            }

            this.texture = null;
            if(this.figure != null) {
                this.figure.dispose();
            }

            this.figure = null;
        }
    }

    public static void setViewport(int x, int y) {
        // Moves the projection centre to (x, y) and reapplies the same perspective that the static
        // block sets.
        FigureRenderer.layout.setCenter(x, y);
        FigureRenderer.layout.setPerspective(60, 32767, 750);
    }
}
