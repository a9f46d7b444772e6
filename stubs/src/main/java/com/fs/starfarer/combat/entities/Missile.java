// Engine stand-in: a missile: a projectile with an engine, a flight time and an AI the engine
// calls each frame.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MissileAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.graphics.Sprite;
import com.fs.starfarer.loading.specs.HullSpec;
import com.fs.starfarer.loading.specs.MissileSpec;

public class Missile extends Projectile implements MissileAPI {
	private final MissileSpec missileSpec;
	private final WeaponSpecAPI weaponSpec;
	private MissileAIPlugin ai;
	private final EngineController engine = new EngineController();
	private final Sprite sprite;
	private float flightTime;
	private boolean didDamage, flare, decoyFlare, mine, minePrimed;

	public Missile(ShipAPI source, WeaponAPI weapon, String specId, MissileSpec spec, WeaponSpecAPI weaponSpec, float damage,
			DamageType type, float emp) {
		super(source, weapon, specId, spec, damage, type, emp);
		this.missileSpec = spec;
		this.weaponSpec = weaponSpec;
		this.sprite = new Sprite(specId);
		maxFlightTime = spec.maxFlightTime;
		if (spec.hullSpec != null) {
			hitpoints = maxHitpoints = spec.hullSpec.hitpoints;
			collisionRadius = spec.hullSpec.collisionRadius;
		}
	}

	public MissileSpecAPI getSpec() { return missileSpec; }
	public WeaponSpecAPI getWeaponSpec() { return weaponSpec; }
	public MissileAIPlugin getMissileAI() { return ai; }
	public void setMissileAI(MissileAIPlugin ai) { this.ai = ai; }
	public ShipEngineControllerAPI getEngineController() { return engine; }
	public void giveCommand(ShipCommand command) { engine.command(command); }
	public float getFlightTime() { return flightTime; }
	public void setFlightTime(float flightTime) { this.flightTime = flightTime; }
	public float getMaxFlightTime() { return maxFlightTime; }
	public float getMaxSpeed() { return missileSpec.hullSpec == null ? 0f : missileSpec.hullSpec.maxSpeed; }
	public float getAcceleration() { return missileSpec.hullSpec == null ? 0f : missileSpec.hullSpec.acceleration; }
	public float getTurnAcceleration() { return missileSpec.hullSpec == null ? 0f : missileSpec.hullSpec.turnAcceleration; }
	public boolean didDamage() { return didDamage; }
	public void setDidDamage(boolean didDamage) { this.didDamage = didDamage; }
	public boolean isArmed() { return !fading; }
	public boolean isFizzling() { return fading && !didDamage; }
	/**
	 * Nothing here sets the flare, decoy flare, mine or primed flags, so these four always give
	 * false, unlike the engine, where flares and mines report true.
	 */
	public boolean isFlare() { return flare; }
	public boolean isDecoyFlare() { return decoyFlare; }
	public boolean isMine() { return mine; }
	public boolean isMinePrimed() { return minePrimed; }
	public SpriteAPI getSpriteAPI() { return sprite; }

	/** The frame's commands steer it by its spec's figures; flight time counts up to the spec's maximum, then the missile fades. */
	@Override
	public void advance(float amount) {
		HullSpec h = missileSpec.hullSpec;
		if (h != null) engine.steer(this, amount, h.maxSpeed, h.acceleration, h.deceleration, h.maxTurnRate, h.turnAcceleration);
		flightTime += amount;
		super.advance(amount);
		engine.advance(amount);
		engine.clearCommands();
	}

	@Override
	protected boolean isOutOfFlightTime() {
		return flightTime >= maxFlightTime;
	}
}
