// Engine stand-in: the engine's default autofire AI. It targets the nearest live enemy ship within
// the weapon's range and fires when that ship lies within the weapon's arc.
package com.fs.starfarer.combat.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.lwjgl.util.vector.Vector2f;

public class BasicAutofireAI implements AutofireAIPlugin {
	private final WeaponAPI weapon;
	private ShipAPI target;

	public BasicAutofireAI(WeaponAPI weapon) {
		this.weapon = weapon;
	}

	public void advance(float amount) {
		target = null;
		float best = weapon.getRange();
		for (ShipAPI s : Global.getCombatEngine().getShips()) {
			if (!s.isAlive() || s.getOwner() == weapon.getShip().getOwner()) continue;
			float d = Vector2f.sub(s.getLocation(), weapon.getLocation(), null).length() - s.getCollisionRadius();
			if (d <= best) {
				best = d;
				target = s;
			}
		}
	}

	public boolean shouldFire() { return target != null && weapon.distanceFromArc(target.getLocation()) <= 0f; }
	public void forceOff() { target = null; }
	public Vector2f getTarget() { return target != null ? target.getLocation() : null; }
	public ShipAPI getTargetShip() { return target; }
	public WeaponAPI getWeapon() { return weapon; }
	/**
	 * Always null in this stub, unlike the engine's AI, which can target missiles too.
	 */
	public MissileAPI getTargetMissile() { return null; }
}
