// Host stand-in: a ship's armor grid, handed out by the host.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface ArmorGridAPI {
	float[][] getGrid();

	float getArmorValue(int x, int y);

	void setArmorValue(int x, int y, float value);

	float getMaxArmorInCell();

	Vector2f getLocation(int x, int y);

	int[] getCellAtLocation(Vector2f loc);
}
