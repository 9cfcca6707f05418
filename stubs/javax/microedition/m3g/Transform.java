/*
 * Stand-in for the JSR 184 (M3G) Transform, which no registry serves: only the members this game
 * calls, written from its callers. A 4x4 matrix kept row-major, as get and set exchange it.
 */
package javax.microedition.m3g;

public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; ++i) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** This = this x right. */
    public void postMultiply(Transform transform) {
        multiply(transform.m);
    }

    private void multiply(float[] right) {
        float[] result = new float[16];
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                float sum = 0.0f;
                for (int k = 0; k < 4; ++k) {
                    sum += m[row * 4 + k] * right[k * 4 + col];
                }
                result[row * 4 + col] = sum;
            }
        }
        System.arraycopy(result, 0, m, 0, 16);
    }

    /** Rotation by angle degrees about the axis (ax, ay, az), multiplied on the right. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle returns here without changing the matrix, whereas M3G's
        // Transform throws IllegalArgumentException for it.
        if (angle == 0.0f || length == 0.0f) {
            return;
        }
        ax /= length;
        ay /= length;
        az /= length;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1.0f - c;
        multiply(new float[] {
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0.0f,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0.0f,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f });
    }

    public void postTranslate(float tx, float ty, float tz) {
        multiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        multiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    /** Gauss-Jordan elimination with partial pivoting; a singular matrix throws. */
    public void invert() {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        float[] inverse = new float[16];
        for (int i = 0; i < 4; ++i) {
            inverse[i * 5] = 1.0f;
        }
        for (int col = 0; col < 4; ++col) {
            int pivot = col;
            for (int row = col + 1; row < 4; ++row) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0.0f) {
                throw new ArithmeticException("Transform is not invertible");
            }
            swapRows(a, col, pivot);
            swapRows(inverse, col, pivot);
            float scale = 1.0f / a[col * 4 + col];
            for (int k = 0; k < 4; ++k) {
                a[col * 4 + k] *= scale;
                inverse[col * 4 + k] *= scale;
            }
            for (int row = 0; row < 4; ++row) {
                float factor = a[row * 4 + col];
                if (row != col && factor != 0.0f) {
                    for (int k = 0; k < 4; ++k) {
                        a[row * 4 + k] -= factor * a[col * 4 + k];
                        inverse[row * 4 + k] -= factor * inverse[col * 4 + k];
                    }
                }
            }
        }
        System.arraycopy(inverse, 0, m, 0, 16);
    }

    private static void swapRows(float[] matrix, int a, int b) {
        for (int k = 0; k < 4; ++k) {
            float swap = matrix[a * 4 + k];
            matrix[a * 4 + k] = matrix[b * 4 + k];
            matrix[b * 4 + k] = swap;
        }
    }

    /** Multiplies each 4-float column vector held in the array by this matrix, in place. */
    public void transform(float[] vectors) {
        // If the array length is not a multiple of four, the trailing floats are left as they are
        // here, whereas M3G's Transform throws IllegalArgumentException.
        for (int v = 0; v + 3 < vectors.length; v += 4) {
            float x = vectors[v];
            float y = vectors[v + 1];
            float z = vectors[v + 2];
            float w = vectors[v + 3];
            for (int row = 0; row < 4; ++row) {
                vectors[v + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
            }
        }
    }
}
