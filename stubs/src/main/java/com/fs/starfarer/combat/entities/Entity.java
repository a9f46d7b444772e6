// Engine stand-in: what every combat entity has; it moves by its velocity each frame.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShieldAPI;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public abstract class Entity implements CombatEntityAPI {
	protected final Vector2f location = new Vector2f(), velocity = new Vector2f();
	protected float facing, angularVelocity, collisionRadius, hitpoints, maxHitpoints, mass = 1f;
	protected CollisionClass collisionClass = CollisionClass.NONE;
	protected int owner;
	protected Shield shield;
	protected Bounds bounds;
	protected final Map<String, Object> customData = new HashMap<>();

	public void advance(float amount) {
		location.x += velocity.x * amount;
		location.y += velocity.y * amount;
		facing = (facing + angularVelocity * amount) % 360f;
		if (facing < 0) facing += 360f;
		if (bounds != null) bounds.update(location, facing);
	}

	public Vector2f getLocation() { return location; }
	public Vector2f getVelocity() { return velocity; }
	public float getFacing() { return facing; }
	public void setFacing(float facing) { this.facing = facing; }
	public float getAngularVelocity() { return angularVelocity; }
	public void setAngularVelocity(float angularVelocity) { this.angularVelocity = angularVelocity; }
	public CollisionClass getCollisionClass() { return collisionClass; }
	public void setCollisionClass(CollisionClass collisionClass) { this.collisionClass = collisionClass; }
	public float getCollisionRadius() { return collisionRadius; }
	public void setCollisionRadius(float collisionRadius) { this.collisionRadius = collisionRadius; }
	public BoundsAPI getExactBounds() { return bounds; }
	public float getHitpoints() { return hitpoints; }
	public void setHitpoints(float hitpoints) { this.hitpoints = hitpoints; }
	public float getMaxHitpoints() { return maxHitpoints; }
	public float getMass() { return mass; }
	public int getOwner() { return owner; }
	public void setOwner(int owner) { this.owner = owner; }
	public ShieldAPI getShield() { return shield; }
	public Map<String, Object> getCustomData() { return customData; }
	public void setCustomData(String key, Object value) { customData.put(key, value); }
}
