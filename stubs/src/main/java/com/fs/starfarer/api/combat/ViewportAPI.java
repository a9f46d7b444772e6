// Host stand-in: the combat view, handed out by the host.
package com.fs.starfarer.api.combat;

public interface ViewportAPI {
	float convertScreenXToWorldX(float x);

	float convertScreenYToWorldY(float y);

	float getViewMult();
}
