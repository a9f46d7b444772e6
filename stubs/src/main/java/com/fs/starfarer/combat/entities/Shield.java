// Engine stand-in: a ship's shield: on or off, its facing, radius and arc.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.ShieldAPI;

import org.lwjgl.util.vector.Vector2f;

public class Shield implements ShieldAPI {
	private final Ship ship;
	private boolean on;
	private float facing, radius, arc;

	public Shield(Ship ship, float radius, float arc) {
		this.ship = ship;
		this.radius = radius;
		this.arc = arc;
		this.facing = ship.getFacing();
	}

	public boolean isOn() { return on; }
	public boolean isOff() { return !on; }
	public void toggleOn() { on = true; }
	public void toggleOff() { on = false; }
	public float getFacing() { return facing; }
	public void setFacing(float facing) { this.facing = facing; }
	public float getRadius() { return radius; }
	public float getArc() { return arc; }
	public void setArc(float arc) { this.arc = arc; }
	public float getActiveArc() { return on ? arc : 0f; }

	/** Whether the direction to the point lies in the raised shield's arc; nothing lies in a lowered one. */
	@Override
	public boolean isWithinArc(Vector2f point) {
		Vector2f c = ship.getLocation();
		float angle = (float) Math.toDegrees(Math.atan2(point.y - c.y, point.x - c.x));
		float diff = Math.abs(((angle - facing) % 360f + 540f) % 360f - 180f);
		return on && diff <= arc / 2f;
	}
}
