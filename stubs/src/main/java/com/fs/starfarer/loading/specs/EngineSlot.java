// Engine stand-in: where an engine sits on its hull: angle, length and width of its flame.
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.combat.EngineSlotAPI;

public class EngineSlot implements EngineSlotAPI {
	private float angle;
	private final float length, width;

	public EngineSlot(float angle, float length, float width) {
		this.angle = angle;
		this.length = length;
		this.width = width;
	}

	public float getAngle() { return angle; }
	public void setAngle(float angle) { this.angle = angle; }
	public float getLength() { return length; }
	public float getWidth() { return width; }
}
