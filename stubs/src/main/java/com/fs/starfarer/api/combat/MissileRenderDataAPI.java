// Host stand-in: where a missile weapon draws a loaded missile, handed out by the host.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface MissileRenderDataAPI {
	Vector2f getMissileCenterLocation();

	float getMissileFacing();
}
