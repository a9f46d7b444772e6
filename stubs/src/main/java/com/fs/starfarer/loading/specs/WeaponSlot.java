// Engine stand-in: a weapon, system or module slot of a hull: its place in the ship's frame
// (facing 0 along +x), angle, arc and size.
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI.WeaponSize;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import org.lwjgl.util.vector.Vector2f;

public class WeaponSlot implements WeaponSlotAPI {
	public enum Type {
		TURRET, HARDPOINT, HIDDEN, SYSTEM, STATION_MODULE
	}

	private final String id;
	private final Vector2f location;
	private float angle;
	private final float arc;
	private final WeaponSize size;
	private final Type type;

	public WeaponSlot(String id, Vector2f location, float angle, float arc, WeaponSize size, Type type) {
		this.id = id;
		this.location = location;
		this.angle = angle;
		this.arc = arc;
		this.size = size;
		this.type = type;
	}

	public String getId() { return id; }
	public Vector2f getLocation() { return location; }
	public float getAngle() { return angle; }
	public void setAngle(float angle) { this.angle = angle; }
	public float getArc() { return arc; }
	public WeaponSize getSlotSize() { return size; }
	public boolean isHardpoint() { return type == Type.HARDPOINT; }
	public boolean isTurret() { return type == Type.TURRET; }
	public boolean isHidden() { return type == Type.HIDDEN; }
	public boolean isSystemSlot() { return type == Type.SYSTEM; }
	public boolean isStationModule() { return type == Type.STATION_MODULE; }
	public WeaponSlot copy() { return new WeaponSlot(id, new Vector2f(location), angle, arc, size, type); }

	/** The slot's place in the world on this ship. */
	@Override
	public Vector2f computePosition(ShipAPI ship) {
		double rad = Math.toRadians(ship.getFacing());
		float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
		Vector2f c = ship.getLocation();
		return new Vector2f(c.x + location.x * cos - location.y * sin, c.y + location.x * sin + location.y * cos);
	}
}
