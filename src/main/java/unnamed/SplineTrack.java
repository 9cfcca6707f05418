/*
 * Stores timed keyframes of float vectors and samples them as a looping Catmull-Rom curve.
 * addKeyframe keeps the frames in time order and links them into a circle, so the neighbours used
 * at either end come from the other end. sample wraps the time, walks a cursor kept between calls
 * to the matching segment and interpolates within it.
 */
package unnamed;

import java.util.Vector;

public final class SplineTrack {
	private Vector keyframes;
	private int cursor;

	public SplineTrack() {
		this.cursor = 0;
		this.keyframes = new Vector();
	}

	public final float[] sample(long time) {
		try {
			long localTime;
			// Time wraps at the last keyframe's time and is clamped to at least 1 and to the first
			// keyframe's time, so the cursor always finds a segment.
			long earliest = Math.max(1L, ((Keyframe) this.keyframes.firstElement()).time);
			// E.g. frames at 100, 200 and 300: time 450 becomes 150, in segment 100..200 with t
			// 0.5, and time 310 becomes 10, raised to 100.
			if ((localTime = time % ((Keyframe) this.keyframes.lastElement()).time) < earliest) {
				localTime = earliest;
			}

			do {
				if (((Keyframe) this.keyframes.elementAt(this.cursor)).time <= localTime
						&& ((Keyframe) this.keyframes.elementAt(this.cursor + 1)).time >= localTime) {
					return this.interpolate((Keyframe) this.keyframes.elementAt(this.cursor), localTime);
				}

				// The cursor moves one segment per pass toward localTime.
				if (((Keyframe) this.keyframes.elementAt(this.cursor)).time > localTime) {
					--this.cursor;
				} else {
					++this.cursor;
				}
			} while (this.cursor >= 0 && this.cursor <= this.keyframes.size() - 2);

			return null;
		} catch (Exception e) {
			return this.interpolate((Keyframe) this.keyframes.firstElement(), 0L);
		}
	}

	// Catmull-Rom spline through the neighbouring keyframes
	private float[] interpolate(Keyframe keyframe, long time) {
		Keyframe previous = keyframe.previous;
		Keyframe start = keyframe;
		Keyframe end = keyframe.next;
		Keyframe afterEnd = end.next;
		float[] p0 = previous.values;
		float[] p1 = start.values;
		float[] p2 = end.values;
		float[] p3 = afterEnd.values;
		float t = segmentT(keyframe, time);
		// The result length follows the previous frame's vector, so all value arrays must have the
		// same length.
		float[] result = new float[p0.length];

		for (int i = 0; i < result.length; ++i) {
			// At t 0 this gives p1 and at t 1 it gives p2, so the curve passes through each
			// keyframe.
			result[i] = (float) (0.5 * (2.0F * p1[i]) + 0.5F * ((-p0[i] + p2[i]) * t
					+ (2.0F * p0[i] - 5.0F * p1[i] + 4.0F * p2[i] - p3[i]) * (t * t)
					+ (-p0[i] + 3.0F * p1[i] - 3.0F * p2[i] + p3[i]) * (t * t * t)));
		}

		return result;
	}

	private static float segmentT(Keyframe keyframe, long time) {
		return (float) (time - keyframe.time) / (keyframe.next.time - keyframe.time);
	}

	public final void addKeyframe(long time, float[] values) {
		Keyframe last = null;
		Keyframe first = null;
		if (this.keyframes.size() > 0) {
			last = (Keyframe) this.keyframes.lastElement();
			first = (Keyframe) this.keyframes.firstElement();
			// Times must strictly increase; an equal or earlier time is dropped silently.
			if (last.time >= time) {
				return;
			}
		}

		Keyframe keyframe = new Keyframe(time, values, last, first);
		// Closes the circle: the old last frame points forward to the new one and the first frame
		// points back to it.
		if (this.keyframes.size() > 0) {
			((Keyframe) this.keyframes.lastElement()).next = keyframe;
			((Keyframe) this.keyframes.firstElement()).previous = keyframe;
		}

		this.keyframes.addElement(keyframe);
	}

	public final void clear() {
		if (this.keyframes != null) {
			this.keyframes.removeAllElements();
		}
		// Reset so a later, shorter list is searched from its start.
		this.cursor = 0;

	}

	public final int size() {
		return this.keyframes.size();
	}

	private static final class Keyframe {
		public float[] values;
		public long time;
		public Keyframe previous;
		public Keyframe next;

		Keyframe(long time, float[] values, Keyframe previous, Keyframe next) {
			this.time = time;
			this.values = values;
			this.previous = previous;
			this.next = next;
		}
	}
}
