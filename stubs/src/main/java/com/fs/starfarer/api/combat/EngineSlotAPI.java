// Host stand-in: where an engine sits on its hull, handed out by the host.
package com.fs.starfarer.api.combat;

public interface EngineSlotAPI {
	float getAngle();

	void setAngle(float angle);

	float getLength();

	float getWidth();
}
