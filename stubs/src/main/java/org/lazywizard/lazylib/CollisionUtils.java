// Helper-library replacement: line and point tests against an entity's bounds or collision circle.
package org.lazywizard.lazylib;

import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;

import org.lwjgl.util.vector.Vector2f;

public class CollisionUtils {
	/**
	 * Nearest point to lineStart where segment lineStart-lineEnd meets the entity's exact bounds
	 * (its collision circle if it has none), or null if they do not meet.
	 */
	public static Vector2f getCollisionPoint(Vector2f lineStart, Vector2f lineEnd, CombatEntityAPI target) {
		BoundsAPI bounds = target.getExactBounds();
		if (bounds == null) return circleHit(lineStart, lineEnd, target.getLocation(), target.getCollisionRadius());
		bounds.update(target.getLocation(), target.getFacing());
		Vector2f best = null;
		float bestDist = Float.MAX_VALUE;
		for (BoundsAPI.SegmentAPI seg : bounds.getSegments()) {
			Vector2f p = segmentHit(lineStart, lineEnd, seg.getP1(), seg.getP2());
			if (p == null) continue;
			float d = MathUtils.getDistance(lineStart, p);
			if (d < bestDist) {
				bestDist = d;
				best = p;
			}
		}
		return best;
	}

	public static boolean isPointOnSegment(Vector2f point, BoundsAPI.SegmentAPI segment) {
		Vector2f a = segment.getP1(), b = segment.getP2();
		return MathUtils.getDistance(point, MathUtils.getNearestPointOnLine(point, a, b)) < 0.01f;
	}

	public static boolean isPointWithinCollisionCircle(Vector2f point, CombatEntityAPI entity) {
		return MathUtils.getDistance(point, entity.getLocation()) <= entity.getCollisionRadius();
	}

	private static Vector2f segmentHit(Vector2f a1, Vector2f a2, Vector2f b1, Vector2f b2) {
		float rx = a2.x - a1.x, ry = a2.y - a1.y, sx = b2.x - b1.x, sy = b2.y - b1.y;
		float den = rx * sy - ry * sx;
		if (den == 0f) return null;
		float qx = b1.x - a1.x, qy = b1.y - a1.y;
		float t = (qx * sy - qy * sx) / den, u = (qx * ry - qy * rx) / den;
		if (t < 0f || t > 1f || u < 0f || u > 1f) return null;
		return new Vector2f(a1.x + rx * t, a1.y + ry * t);
	}

	/** First point of the segment on the circle; the start itself if it lies inside. */
	private static Vector2f circleHit(Vector2f a, Vector2f b, Vector2f c, float r) {
		if (MathUtils.getDistance(a, c) <= r) return new Vector2f(a);
		float dx = b.x - a.x, dy = b.y - a.y, fx = a.x - c.x, fy = a.y - c.y;
		float qa = dx * dx + dy * dy, qb = 2f * (fx * dx + fy * dy), qc = fx * fx + fy * fy - r * r;
		float disc = qb * qb - 4f * qa * qc;
		if (qa == 0f || disc < 0f) return null;
		float t = (-qb - (float) Math.sqrt(disc)) / (2f * qa);
		if (t < 0f || t > 1f) return null;
		return new Vector2f(a.x + dx * t, a.y + dy * t);
	}
}
