// Host stand-in: an entity's collision bounds, handed out by the host.
package com.fs.starfarer.api.combat;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public interface BoundsAPI {
	interface SegmentAPI {
		Vector2f getP1();

		Vector2f getP2();
	}

	List<SegmentAPI> getSegments();

	void update(Vector2f location, float facing);
}
