// Engine stand-in: a weapon on a ship's slot: its spec, aim, ammo, cooldown, health, the effects
// the engine created for it (every-frame, on-fire, beam), its autofire AI and its beam while firing.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.AnimationAPI;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.DerivedWeaponStatsAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileRenderDataAPI;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponRangeModifier;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.combat.entities.Beam;
import com.fs.starfarer.graphics.Sprite;
import com.fs.starfarer.loading.specs.WeaponSpec;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class Weapon implements WeaponAPI {
	public static class Animation implements AnimationAPI {
		private final int numFrames;
		private int frame;
		private boolean paused;

		public Animation(int numFrames) {
			this.numFrames = numFrames;
		}

		public int getNumFrames() { return numFrames; }
		public int getFrame() { return frame; }
		public void setFrame(int frame) { this.frame = frame; }
		public void pause() { paused = true; }
	}

	private final WeaponSpec spec;
	private final ShipAPI ship;
	private final WeaponSlotAPI slot;
	private float currAngle, cooldownRemaining, chargeLevel, health;
	private int ammo;
	private boolean firing, disabled, permanentlyDisabled, forceFire, forceNoFire, suspendAutomaticTurning;
	private EveryFrameWeaponEffectPlugin effectPlugin;
	public OnFireEffectPlugin onFireEffect;
	public BeamEffectPlugin beamEffect;
	public AutofireAIPlugin autofireAI;
	/** The weapon's beam while it fires, else null. */
	public Beam beam;
	private final Animation animation;
	private final Sprite sprite, barrelSprite, underSprite;
	private final List<MissileRenderDataAPI> missileRenderData = new ArrayList<>();

	public Weapon(WeaponSpec spec, ShipAPI ship, WeaponSlotAPI slot, int animationFrames) {
		this.spec = spec;
		this.ship = ship;
		this.slot = slot;
		this.ammo = spec.maxAmmo;
		this.health = spec.maxHealth;
		this.currAngle = ship.getFacing() + slot.getAngle();
		this.animation = animationFrames > 0 ? new Animation(animationFrames) : null;
		this.sprite = new Sprite(spec.weaponId);
		this.barrelSprite = new Sprite(spec.weaponId + "_barrel");
		this.underSprite = new Sprite(spec.weaponId + "_under");
	}

	public String getId() { return spec.weaponId; }
	public String getDisplayName() { return spec.weaponName; }
	public WeaponSpecAPI getSpec() { return spec; }
	public WeaponType getType() { return spec.type; }
	public WeaponSize getSize() { return spec.size; }
	public ShipAPI getShip() { return ship; }
	public WeaponSlotAPI getSlot() { return slot; }
	public Vector2f getLocation() { return slot.computePosition(ship); }
	public float getCurrAngle() { return currAngle; }
	public void setCurrAngle(float angle) { currAngle = angle; }
	public float getArcFacing() { return slot.getAngle(); }
	public void setFacing(float facing) { currAngle = facing; }
	public float getTurnRate() { return spec.turnRate; }
	public void setSuspendAutomaticTurning(boolean suspend) { suspendAutomaticTurning = suspend; }
	public float getProjectileSpeed() { return spec.projectileSpeed; }
	public boolean isBeam() { return spec.beam; }
	public int getAmmo() { return ammo; }
	public void setAmmo(int ammo) { this.ammo = ammo; }
	/** Integer.MAX_VALUE for a weapon of unlimited ammo (maxAmmo -1 in its spec). */
	public int getMaxAmmo() { return spec.maxAmmo < 0 ? Integer.MAX_VALUE : spec.maxAmmo; }
	/**
	 * Always 0 in this stub. In the game, a weapon whose spec regenerates ammo reports its reload
	 * rate here.
	 */
	public float getAmmoPerSecond() { return 0f; }
	public float getCooldown() { return spec.refireDelay; }
	public float getCooldownRemaining() { return cooldownRemaining; }
	public void setRemainingCooldownTo(float cooldown) { cooldownRemaining = cooldown; }
	public float getChargeLevel() { return chargeLevel; }
	public void setChargeLevel(float chargeLevel) { this.chargeLevel = chargeLevel; }
	public boolean isFiring() { return firing; }
	public void setFiring(boolean firing) { this.firing = firing; }
	public void setForceFireOneFrame(boolean force) { forceFire = force; }
	public void setForceNoFireOneFrame(boolean force) { forceNoFire = force; }
	public void stopFiring() { firing = false; }
	public boolean isDisabled() { return disabled; }
	public boolean isPermanentlyDisabled() { return permanentlyDisabled; }
	public void disable() { disable(false); }
	public void disable(boolean permanently) { disabled = true; permanentlyDisabled |= permanently; firing = false; }
	public void repair() { disabled = permanentlyDisabled = false; health = spec.maxHealth; }
	public float getCurrHealth() { return health; }
	public void setCurrHealth(float health) { this.health = health; }
	public float getMaxHealth() { return spec.maxHealth; }
	public DerivedWeaponStatsAPI getDerivedStats() { return spec.getDerivedStats(); }
	public EveryFrameWeaponEffectPlugin getEffectPlugin() { return effectPlugin; }
	public void setEffectPlugin(EveryFrameWeaponEffectPlugin plugin) { effectPlugin = plugin; }
	public AnimationAPI getAnimation() { return animation; }
	public SpriteAPI getSprite() { return sprite; }
	public SpriteAPI getBarrelSpriteAPI() { return barrelSprite; }
	public SpriteAPI getUnderSpriteAPI() { return underSprite; }
	/** One entry per missile position of a missile weapon's rack (its max ammo), each at the weapon's mount and aim. */
	public List<MissileRenderDataAPI> getMissileRenderData() {
		missileRenderData.clear();
		for (int i = 0; spec.type == WeaponType.MISSILE && i < spec.maxAmmo; i++) {
			Vector2f center = new Vector2f(getLocation());
			float facing = currAngle;
			missileRenderData.add(new MissileRenderDataAPI() {
				public Vector2f getMissileCenterLocation() { return center; }
				public float getMissileFacing() { return facing; }
			});
		}
		return missileRenderData;
	}

	/** The spec's range with the ship's range bonus for the weapon's type, then the ship's range listeners. */
	@Override
	public float getRange() {
		float range = spec.maxRange;
		StatBonus bonus = switch (spec.type) {
			case BALLISTIC -> ship.getMutableStats().getBallisticWeaponRangeBonus();
			case ENERGY -> ship.getMutableStats().getEnergyWeaponRangeBonus();
			case MISSILE -> ship.getMutableStats().getMissileWeaponRangeBonus();
		};
		range = bonus.computeEffective(range);
		float percent = 0f, mult = 1f, flat = 0f;
		for (WeaponRangeModifier m : ship.getListeners(WeaponRangeModifier.class)) {
			percent += m.getWeaponRangePercentMod(ship, this);
			mult *= m.getWeaponRangeMultMod(ship, this);
			flat += m.getWeaponRangeFlatMod(ship, this);
		}
		return (range + range * percent / 100f + flat) * mult;
	}

	/** How many degrees the direction to the point lies outside the slot's arc; 0 inside it. */
	@Override
	public float distanceFromArc(Vector2f point) {
		Vector2f at = getLocation();
		float angle = (float) Math.toDegrees(Math.atan2(point.y - at.y, point.x - at.x));
		float diff = Math.abs(((angle - (ship.getFacing() + slot.getAngle())) % 360f + 540f) % 360f - 180f);
		return Math.max(0f, diff - slot.getArc() / 2f);
	}

	/**
	 * Whether the weapon is told to fire this frame: forced for one frame, or its autofire AI says
	 * so while the ship does not hold fire; never when forced off. Clears the one-frame flags.
	 */
	public boolean takeFireOrder() {
		boolean fire = !forceNoFire && (forceFire || autofireAI != null && autofireAI.shouldFire() && !ship.isHoldFire());
		forceFire = forceNoFire = false;
		return fire;
	}

	/** Not disabled, ammo left (-1: unlimited) and, unless a beam, cooled down. */
	public boolean canFire() {
		return !disabled && ammo != 0 && (spec.beam || cooldownRemaining <= 0f);
	}

	/** Cooldown runs down. */
	public void advance(float amount) {
		cooldownRemaining = Math.max(0f, cooldownRemaining - amount);
	}
}
