// Host stand-in: a projectile's spec, handed out by the host.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.OnHitEffectPlugin;

import org.json.JSONObject;

public interface ProjectileSpecAPI {
	JSONObject getBehaviorJSON();

	OnHitEffectPlugin getOnHitEffect();
}
