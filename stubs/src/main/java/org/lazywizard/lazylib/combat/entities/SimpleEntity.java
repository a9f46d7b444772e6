// Helper-library replacement: a bare point entity (e.g. an EMP arc's end) at the given vector itself.
package org.lazywizard.lazylib.combat.entities;

import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShieldAPI;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class SimpleEntity implements CombatEntityAPI {
	private final Vector2f location, velocity = new Vector2f();
	private float facing, angularVelocity, hitpoints;
	private CollisionClass collisionClass = CollisionClass.NONE;
	// No bounds, radius, hitpoints or shield; 100 is no side.
	private int owner = 100;
	private final Map<String, Object> customData = new HashMap<>();

	public SimpleEntity(Vector2f location) {
		this.location = location;
	}

	public Vector2f getLocation() { return location; }
	public Vector2f getVelocity() { return velocity; }
	public float getFacing() { return facing; }
	public void setFacing(float facing) { this.facing = facing; }
	public float getAngularVelocity() { return angularVelocity; }
	public void setAngularVelocity(float angularVelocity) { this.angularVelocity = angularVelocity; }
	public CollisionClass getCollisionClass() { return collisionClass; }
	public void setCollisionClass(CollisionClass collisionClass) { this.collisionClass = collisionClass; }
	public float getCollisionRadius() { return 0f; }
	public BoundsAPI getExactBounds() { return null; }
	public float getHitpoints() { return hitpoints; }
	public void setHitpoints(float hitpoints) { this.hitpoints = hitpoints; }
	public float getMaxHitpoints() { return 0f; }
	public float getMass() { return 0f; }
	public int getOwner() { return owner; }
	public void setOwner(int owner) { this.owner = owner; }
	public ShieldAPI getShield() { return null; }
	public Map<String, Object> getCustomData() { return customData; }
	public void setCustomData(String key, Object value) { customData.put(key, value); }
}
