// Host stand-in: where a UI element is placed.
package com.fs.starfarer.api.ui;

public interface PositionAPI {
	PositionAPI inTL(float x, float y);
}
