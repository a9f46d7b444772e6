// Engine stand-in: an entity's collision bounds, a closed polygon given in the entity's own frame
// (facing 0 along +x); update() places its segments in the world.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.BoundsAPI;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class Bounds implements BoundsAPI {
	public static class Segment implements SegmentAPI {
		final Vector2f p1 = new Vector2f(), p2 = new Vector2f();

		public Vector2f getP1() { return p1; }
		public Vector2f getP2() { return p2; }
	}

	private final List<Vector2f> points = new ArrayList<>();
	private final List<SegmentAPI> segments = new ArrayList<>();

	public Bounds(List<Vector2f> localPoints) {
		points.addAll(localPoints);
		for (int i = 0; i < points.size(); i++) segments.add(new Segment());
		update(new Vector2f(), 0f);
	}

	public List<SegmentAPI> getSegments() { return segments; }

	@Override
	public void update(Vector2f location, float facing) {
		double rad = Math.toRadians(facing);
		float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
		for (int i = 0; i < points.size(); i++) {
			Segment s = (Segment) segments.get(i);
			place(points.get(i), location, cos, sin, s.p1);
			place(points.get((i + 1) % points.size()), location, cos, sin, s.p2);
		}
	}

	private static void place(Vector2f local, Vector2f at, float cos, float sin, Vector2f out) {
		out.set(at.x + local.x * cos - local.y * sin, at.y + local.x * sin + local.y * cos);
	}
}
