// Helper-library replacement: distances, rotations and points around a center.
package org.lazywizard.lazylib;

import com.fs.starfarer.api.combat.CombatEntityAPI;

import java.util.Random;

import org.lwjgl.util.vector.Vector2f;

public class MathUtils {
	private static final Random RNG = new Random();

	public static float getDistance(Vector2f a, Vector2f b) {
		float dx = b.x - a.x, dy = b.y - a.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/** Entity forms measure between collision circles: center distance minus the radii. */
	public static float getDistance(CombatEntityAPI a, CombatEntityAPI b) {
		return getDistance(a.getLocation(), b.getLocation()) - a.getCollisionRadius() - b.getCollisionRadius();
	}

	public static float getDistance(CombatEntityAPI a, Vector2f b) {
		return getDistance(a.getLocation(), b) - a.getCollisionRadius();
	}

	public static float getDistance(Vector2f a, CombatEntityAPI b) {
		return getDistance(b, a);
	}

	/** Signed turn from one angle to another, in -180..180 (positive is counter-clockwise). */
	public static float getShortestRotation(float from, float to) {
		float d = (to - from) % 360f;
		if (d > 180f) d -= 360f;
		else if (d < -180f) d += 360f;
		return d;
	}

	public static Vector2f getPoint(Vector2f center, float radius, float angle) {
		return getPointOnCircumference(center, radius, angle);
	}

	/** A null center is the origin. */
	public static Vector2f getPointOnCircumference(Vector2f center, float radius, float angle) {
		double r = Math.toRadians(angle);
		Vector2f p = new Vector2f((float) Math.cos(r) * radius, (float) Math.sin(r) * radius);
		if (center != null) {
			p.x += center.x;
			p.y += center.y;
		}
		return p;
	}

	public static Vector2f getRandomPointOnCircumference(Vector2f center, float radius) {
		return getPointOnCircumference(center, radius, RNG.nextFloat() * 360f);
	}

	/** Uniform over the disc's area. */
	public static Vector2f getRandomPointInCircle(Vector2f center, float radius) {
		return getPointOnCircumference(center, radius * (float) Math.sqrt(RNG.nextFloat()), RNG.nextFloat() * 360f);
	}

	public static float getRandomNumberInRange(float min, float max) {
		return min + RNG.nextFloat() * (max - min);
	}

	/** The point of segment a-b nearest to point. */
	public static Vector2f getNearestPointOnLine(Vector2f point, Vector2f a, Vector2f b) {
		float dx = b.x - a.x, dy = b.y - a.y;
		float len2 = dx * dx + dy * dy;
		if (len2 == 0f) return new Vector2f(a);
		float t = ((point.x - a.x) * dx + (point.y - a.y) * dy) / len2;
		t = Math.max(0f, Math.min(1f, t));
		return new Vector2f(a.x + dx * t, a.y + dy * t);
	}
}
