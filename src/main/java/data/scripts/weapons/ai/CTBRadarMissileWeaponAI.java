/*
 * Autofire AI for a missile weapon that aims at the ship's locked enemy or, without a usable lock,
 * at enemy echoes in the combat data plugin's radar targeting map, and fires only when the barrel
 * is within 6 degrees of the chosen direction. Each advance first clears the fire flag and then
 * picks an aim point: the locked ship first, then the first usable radar entry. It turns the
 * weapon in steps toward that point, or back to its arc facing when there is none. It then tries
 * the firing rules in a fixed order and returns as soon as one passes. The engine reads the
 * outcome through shouldFire() and getTarget().
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.weapons.CTBRadarWeaponEveryFrameEffect;

import java.util.Collection;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBRadarMissileWeaponAI implements AutofireAIPlugin {

	/**
	 * Cleared before the engine and pause checks in advance, so a true value lasts a single frame
	 * and is false while paused.
	 */
	private boolean shouldFire = false;
	private final WeaponAPI weapon;

	/**
	 * Aim point from the last unpaused advance: the vector returned by getLocation() of the locked
	 * ship or radar entry, or null when nothing qualified.
	 */
	private Vector2f target;

	public CTBRadarMissileWeaponAI(WeaponAPI weapon) {
		this.weapon = weapon;
	}

	/**
	 * Firing-time check for the locked ship. It uses a fixed 1900-unit distance regardless of
	 * weapon range, then the arc test from the slot's absolute facing (slot angle plus ship
	 * facing), the slot arc and the ship's collision radius.
	 */
	private boolean isValidTarget(ShipAPI t) {
		if (t == null || !t.isAlive()) {
			return false;
		}
		if (Misc.getDistance(t.getLocation(), weapon.getLocation()) > 1900f) {
			return false;
		}
		return CjyToolClass.isInArc(weapon.getLocation(), t.getLocation(),
									weapon.getSlot().getAngle() + weapon.getShip().getFacing(),
									weapon.getSlot().getArc(), t.getCollisionRadius());
	}

	/**
	 * An echo counts only if the direction from the echo to this weapon is within 90 degrees of
	 * the direction from the echo to the radar that reported it. For example, a radar due east of
	 * the echo and a weapon due north differ by exactly 90 and pass, because only values above 90
	 * are rejected. The range and arc test then runs with zero target radius.
	 */
	public static boolean isValidTarget(CTBCombatDataPlugin.CTBRadarTargetData data1,
										WeaponAPI weap, float range) {
		if (data1 == null) {
			return false;
		}
		float targetangle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(data1.getLocation(), weap.getLocation()));
		float sourceangle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(data1.getLocation(),
																			 data1.getRadarLocation()));
		//雷达面向雷达回波的朝向
		if (Math.abs(CjyToolClass.normalizeAngle(targetangle - sourceangle)) > 90f) {
			return false;
		}
		return isValidTarget(data1.getLocation(), weap, range, 0f);
	}

	public static boolean isValidTarget(Vector2f targetLocation, WeaponAPI weap, float range,
										float targetRadius) {
		if (targetLocation == null) {
			return false;
		}
		// A range of 0 means weapon range minus 100, so a 1000-unit weapon accepts points up to
		// 900 units away.
		if (range == 0) {
			range = weap.getRange() - 100;
		}
		if (Misc.getDistance(targetLocation, weap.getLocation()) > range) {
			return false;
		}
		return CjyToolClass.isInArc(weap.getLocation(), targetLocation,
									weap.getSlot().getAngle() + weap.getShip().getFacing(),
									weap.getSlot().getArc(), targetRadius);
	}

	private void turnTo(Vector2f loc, float amount) {
		float w_t_angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(weapon.getLocation(), loc));
		turnTo(w_t_angle, amount);
	}

	/**
	 * The turret moves by turn rate times amount only while it is more than 22.5 degrees off;
	 * inside that band the angle is left as is. For example, with the barrel at 100, the target at
	 * 60 and turn rate 30 over a 0.1 s frame, turn is +40 and the barrel moves to 97.
	 */
	private void turnTo(float angle, float amount) {
		float w_angle = weapon.getCurrAngle();
		float turn = CjyToolClass.normalizeAngle(w_angle - angle);
		if (Math.abs(turn) > 22.5f) {
			if (turn > 0f) {
				weapon.setCurrAngle(weapon.getCurrAngle() - weapon.getTurnRate() * amount);
			}
			else {
				weapon.setCurrAngle(weapon.getCurrAngle() + weapon.getTurnRate() * amount);
			}
		}
	}

	@Override
	public void advance(float amount) {
		CombatEngineAPI engine = Global.getCombatEngine();
		shouldFire = false;

		if (engine == null) {
			return;
		}
		if (engine.isPaused()) {
			return;
		}
		target = null;
		// For aiming, the lock is tested against projectile range with zero radius, not the
		// 1900-unit check used when firing.
		ShipAPI S_target = weapon.getShip().getShipTarget();
		if (S_target != null && S_target.isAlive()) {
			if (S_target.getOwner() != weapon.getShip().getOwner()) {
				if (isValidTarget(S_target.getLocation(), weapon,
								  CjyToolClass.getProjectileRange(weapon), 0f)) {
					target = S_target.getLocation();
				}
			}
		}
		// Values view of the plugin's map, used by both the aiming scan and the no-lock firing
		// scan below.
		Collection<CTBCombatDataPlugin.CTBRadarTargetData> targets = CjyToolClass.getCombatDataPlugin()
				.getRadarTargetingData()
				.values();

		//寻找第一个有效目标
		if (target == null) {
			if (!targets.isEmpty()) {
				// Takes the first entry in the map's iteration order that is available, valid, not
				// on this ship's side and passes the echo geometry test.
				for (CTBCombatDataPlugin.CTBRadarTargetData data1 : targets) {
					if (data1 != null) {
						if (data1.isAvaliable() && data1.isValidTarget()) {
							if (data1.targetOwner != weapon.getShip().getOwner()) {
								if (isValidTarget(data1, weapon,
												  CjyToolClass.getProjectileRange(weapon))) {
									target = data1.getLocation();
									break;
								}
							}
						}
					}
				}
			}
		}
		if (target != null) {
			turnTo(target, amount);
		}
		else {
			// With no aim point, the turret heads back toward its arc facing plus ship facing.
			turnTo(weapon.getArcFacing() + weapon.getShip().getFacing(), amount);
		}

		//发射优先规则：锁定的 - 从敌舰，从雷达数据
		if (S_target != null && S_target.isAlive()) {
			// First firing rule: the locked enemy, checked with the 1900-unit test and the shield
			// rule in shouldFire(ShipAPI, ...).
			if (S_target.getOwner() != weapon.getShip().getOwner()) {
				if (isValidTarget(S_target)) {
					if (shouldFire(S_target, weapon, 6f)) {
						shouldFire = true;
						return;
					}
				}
			}
		}
		if (!targets.isEmpty()) {
			if (S_target != null) {
				// With a lock, only entries whose key contains the key generated for this ship and
				// its target are tried. These skip the isAvaliable and isValidTarget flags, and
				// the 6-degree test is measured to the locked ship, not to the echo.
				String targetkey = CTBRadarWeaponEveryFrameEffect.GeneratetargetKey(weapon.getShip(),
																					S_target, true);
				for (String tid : CjyToolClass.getCombatDataPlugin().getRadarTargetingData().keySet()) {
					if (tid.contains(targetkey)) {
						CTBCombatDataPlugin.CTBRadarTargetData data1 = CjyToolClass.getCombatDataPlugin()
								.getRadarTargetingData()
								.get(tid);
						if (data1.targetOwner != weapon.getShip().getOwner()) {
							if (isValidTarget(data1, weapon,
											  CjyToolClass.getProjectileRange(weapon))) {
								if (shouldFire(S_target, weapon, 6f)) {
									shouldFire = true;
									return;
								}
							}
						}
					}
				}
			}
			else {
				// Without a lock, fires at the first usable entry whose echo location lies within
				// 6 degrees of the barrel.
				for (CTBCombatDataPlugin.CTBRadarTargetData data1 : targets) {
					if (data1 != null) {
						if (data1.isAvaliable() && data1.isValidTarget()) {
							if (data1.targetOwner != weapon.getShip().getOwner()) {
								if (isValidTarget(data1, weapon,
												  CjyToolClass.getProjectileRange(weapon))) {
									if (shouldFire(data1.getLocation(), weapon, 6f)) {
										shouldFire = true;
										return;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For example, a barrel at 45 and a target direction of 49 differ by 4, which is under 6, so
	 * the result is true.
	 */
	public static boolean shouldFire(Vector2f location, WeaponAPI weap, float allowedAngle) {
		boolean fire = false;
		float w_t_angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(weap.getLocation(), location));
		if (Math.abs(CjyToolClass.normalizeAngle(w_t_angle - weap.getCurrAngle())) < allowedAngle) {
			fire = true;
		}
		return fire;
	}

	/**
	 * Holds fire at a shielded target that can absorb a shot. This applies when spare flux (max
	 * minus current) exceeds damage per shot, the target is not overloaded or venting, and the
	 * weapon lies in the arc around the shield facing of width max(60, active arc + 40). A shield
	 * with active arc 0 still yields 60. In every other case the plain angle test decides.
	 */
	public static boolean shouldFire(ShipAPI target, WeaponAPI weap, float allowedAngle) {
		if (target == null) {
			return false;
		}
		if (target.getShield() != null) {
			if ((target.getFluxTracker().getMaxFlux() - target.getFluxTracker().getCurrFlux()) > weap.getDerivedStats()
					.getDamagePerShot()) {
				if (!(target.getFluxTracker().isOverloadedOrVenting())) {
					if (CjyToolClass.isInArc(target.getShieldCenterEvenIfNoShield(), weap.getLocation(),
											 target.getShield().getFacing(),
											 Math.max(60f, target.getShield().getActiveArc() + 40f), 0f)) {
						return false;
					}
				}
			}
		}
		return shouldFire(target.getLocation(), weap, allowedAngle);
	}

	@Override
	public boolean shouldFire() {
		return shouldFire;
	}

	@Override
	public void forceOff() {
		shouldFire = false;
	}

	@Override
	public Vector2f getTarget() {
		return target;
	}

	/**
	 * Returns the ship's current lock, not the aim point chosen in advance.
	 */
	@Override
	public ShipAPI getTargetShip() {
		return getWeapon().getShip().getShipTarget();
	}

	@Override
	public WeaponAPI getWeapon() {
		return weapon;
	}

	@Override
	public MissileAPI getTargetMissile() {
		return null;
	}
}
