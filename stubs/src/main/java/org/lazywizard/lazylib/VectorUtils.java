// Helper-library replacement: angles and rotations of vectors, in degrees.
package org.lazywizard.lazylib;

import org.lwjgl.util.vector.Vector2f;

public class VectorUtils {
	/** Angle of the line from one point to another, in 0..360. */
	public static float getAngle(Vector2f from, Vector2f to) {
		float a = (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
		return a < 0f ? a + 360f : a;
	}

	/** Direction of a vector, in 0..360; a zero vector faces 0. */
	public static float getFacing(Vector2f v) {
		float a = (float) Math.toDegrees(Math.atan2(v.y, v.x));
		return a < 0f ? a + 360f : a;
	}

	/** Unit vector from one point toward another; zero if they coincide. */
	public static Vector2f getDirectionalVector(Vector2f from, Vector2f to) {
		Vector2f d = new Vector2f(to.x - from.x, to.y - from.y);
		if (d.lengthSquared() > 0f) d.normalise();
		return d;
	}

	/** Rotates v in place. */
	public static Vector2f rotate(Vector2f v, float angle) {
		return rotate(v, angle, v);
	}

	/** Rotates v counter-clockwise by angle degrees into dest (a new vector if null), v may be dest. */
	public static Vector2f rotate(Vector2f v, float angle, Vector2f dest) {
		if (dest == null) dest = new Vector2f();
		double r = Math.toRadians(angle);
		float c = (float) Math.cos(r), s = (float) Math.sin(r);
		float x = v.x * c - v.y * s, y = v.x * s + v.y * c;
		dest.set(x, y);
		return dest;
	}
}
