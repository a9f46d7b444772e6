// Engine stand-in: a projectile's spec: its id, behaviour JSON and on-hit effect.
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ProximityExplosionEffect;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;

import org.json.JSONObject;

public class ProjectileSpec implements ProjectileSpecAPI {
	public final String id;
	public JSONObject behaviorJSON;
	public OnHitEffectPlugin onHitEffect;
	/** The proximity fuse's explosion effect, named in the behaviour JSON. */
	public ProximityExplosionEffect proximityExplosionEffect;
	public float collisionRadius = 5f;
	public CollisionClass collisionClass = CollisionClass.PROJECTILE_FF;

	public ProjectileSpec(String id) {
		this.id = id;
	}

	public JSONObject getBehaviorJSON() { return behaviorJSON; }
	public OnHitEffectPlugin getOnHitEffect() { return onHitEffect; }
}
