// Engine stand-in: the combat view: the world point at the screen's lower left and the world
// units per screen pixel.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.ViewportAPI;

public class Viewport implements ViewportAPI {
	public float llx, lly, viewMult = 1f;

	public float convertScreenXToWorldX(float x) { return llx + x * viewMult; }
	public float convertScreenYToWorldY(float y) { return lly + y * viewMult; }
	public float getViewMult() { return viewMult; }
}
