// Engine stand-in: a beam from its weapon to its end point, with what it hits and its damage.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.lwjgl.util.vector.Vector2f;

public class Beam implements BeamAPI {
	private final ShipAPI source;
	private final WeaponAPI weapon;
	private final Vector2f from = new Vector2f(), to = new Vector2f();
	private CombatEntityAPI damageTarget;
	private final Damage damage;
	/**
	 * Brightness stays 1 in this stub, so the beam always reads as fully on; the engine's beams
	 * brighten while charging up and dim as they fade.
	 */
	private float brightness = 1f;

	public Beam(ShipAPI source, WeaponAPI weapon, float dps, DamageType type) {
		this.source = source;
		this.weapon = weapon;
		this.damage = new Damage(dps, type, source != null ? source.getMutableStats() : null);
	}

	public ShipAPI getSource() { return source; }
	public WeaponAPI getWeapon() { return weapon; }
	public Vector2f getFrom() { return from; }
	public Vector2f getTo() { return to; }
	public CombatEntityAPI getDamageTarget() { return damageTarget; }
	public void setDamageTarget(CombatEntityAPI target) { damageTarget = target; }
	public DamageAPI getDamage() { return damage; }
	public float getBrightness() { return brightness; }
}
