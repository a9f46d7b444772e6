// Host stand-in: anything in combat (ship, projectile, missile, asteroid), handed out by the host.
package com.fs.starfarer.api.combat;

import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public interface CombatEntityAPI {
	Vector2f getLocation();

	Vector2f getVelocity();

	float getFacing();

	void setFacing(float facing);

	float getAngularVelocity();

	void setAngularVelocity(float angularVelocity);

	CollisionClass getCollisionClass();

	void setCollisionClass(CollisionClass collisionClass);

	float getCollisionRadius();

	BoundsAPI getExactBounds();

	float getHitpoints();

	void setHitpoints(float hitpoints);

	float getMaxHitpoints();

	float getMass();

	int getOwner();

	void setOwner(int owner);

	ShieldAPI getShield();

	Map<String, Object> getCustomData();

	void setCustomData(String key, Object value);
}
