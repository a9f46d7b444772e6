/*
 * Steers a missile toward a point drawn from the combat data plugin's shared targeting list. At
 * the start it instead aims at a lead point on the launching ship's target. Each frame, advance
 * counts down the current entry's life. Once locked, it refreshes the point through
 * checkListTarget, and when no point or key is held it picks one through getNewTargetFromList. It
 * then hands the point to flytotarget, which turns toward an intercept point, strafes against
 * sideways drift, and now and then pushes away from nearby missiles of the same spec and source.
 * The fields key, targetloc, life and locked carry this tracking state from frame to frame.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.CombatUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBLaserGuideMissileAI extends CTBBaseMissile {
	/**
	 * Used as the origin so getAngle yields the heading of a velocity vector.
	 */
	private static final Vector2f ZERO = new Vector2f();
	/**
	 * Half-width in degrees of the forward cone: list entries outside it are never picked, and a
	 * locked missile drops a point that leaves it.
	 */
	private final float ScaningAngle = 30f;
	private Vector2f targetloc = null;
	/**
	 * Id of the chosen entry in the targeting map; null means no list entry is held, even if
	 * targetloc is set.
	 */
	private String key = null;
	private boolean locked = false;
	/**
	 * Seconds left on the current entry, copied from it and counted down in advance.
	 */
	private float life = 0;

	private static final float ANTI_CLUMP_RANGE = 100f;
	private static final float VELOCITY_DAMPING_FACTOR = 0.15f;

	/**
	 * Fires once per second, which is when the clump check may run.
	 */
	private final IntervalUtil antiClumpInterval = new IntervalUtil(1f, 1f);
	/**
	 * Hysteresis flag for firing the engine; thresholds are set in flytotarget.
	 */
	private boolean aspectLocked = true;
	private int owner;
	private float antiClumptimer=0;
	/**
	 * Turn repeated each frame while antiClumptimer runs.
	 */
	private ShipCommand antiClumptimerCommand=null;

	public CTBLaserGuideMissileAI(MissileAPI missile, ShipAPI launchingShip) {
		super(missile, launchingShip);

		assignMissileToShipTargetLocation(launchingShip);
		// Owner filters list entries to this missile's side.
		owner = launchingShip.getOwner();

	}

	/**
	 * Skipped when the source carries the hull mod. A missing entry clears all tracking.
	 */
	void checkListTarget(CTBCombatDataPlugin dataplugin) {
		if (
				missile.getSource()!=null&&
				missile.getSource().getVariant().hasHullMod("CTBNoLaserGuide"))
		{
			return;
		}	
		if (key != null) {
			CTBCombatDataPlugin.CTBTargetObj object = dataplugin.getTargetingData().get(key);
			if (object == null) {
				key = null;
				targetloc = null;
				target = null;
			} else {
				// Reference comparison: the same location object means the entry is unchanged, so
				// it is dropped only once life has run out.
				if (object.getLocation() == targetloc) {
					if (life < 0) {
						key = null;
						targetloc = null;
						target = null;
					}
				} else {
					targetloc = object.getLocation();
					target = object.getTarget();
					if (target instanceof ShipAPI) {
						// A dead ship target is cleared, but its location and life are kept.
						if (!((ShipAPI) target).isAlive()) {
							target = null;
						}
					}
					life = object.getLife();
				}
			}
		} else {
			target = null;
			targetloc = null;
		}
	}

	/**
	 * Each accepted entry must be both narrower in angle and closer than the best so far, since
	 * both limits shrink. Example: an entry at 20° and 1000 units becomes best, then one at 10°
	 * and 1200 units is rejected for being farther.
	 */
	Vector2f getNewTargetFromList(CTBCombatDataPlugin dataplugin) {
		if (
				missile.getSource()!=null&&
				missile.getSource().getVariant().hasHullMod("CTBNoLaserGuide"))
		{
			return targetloc;
		}	
		CTBCombatDataPlugin.CTBTargetObj object = null;
		float range = getRemainingRange();
		float angle = ScaningAngle;
		for (CTBCombatDataPlugin.CTBTargetObj obj : dataplugin.getTargetingData().values()) {
			if (obj != null) {
				if (obj.getOwner() == owner &&
						obj.isAvaliable() &&
						obj.getLocation() != null) {
					float target_angle = VectorUtils.getAngle(missile.getLocation(), obj.getLocation()) - missile.getFacing();
					target_angle = Math.abs(CjyToolClass.normalizeAngle(target_angle));
					float dist = Misc.getDistance(missile.getLocation(), obj.getLocation());
					if (target_angle < angle && dist < range) {
						angle = target_angle;
						range = dist;
						object = obj;
					}
				}
			}
		}
		Vector2f loc = null;
		if (object != null) {
			key = object.getId();
			life = object.getLife();
			target = object.getTarget();
			loc = object.getLocation();
		} else {
			// With nothing found, a locked missile returns null, while an unlocked one keeps its
			// current point, such as the constructor's lead point.
			if (locked) {
				key = null;
				life = 0;
				target = null;
			} else return targetloc;
		}
		return loc;
	}

	@Override
	public void advance(float amount) {
		CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();

		if (missile.isFizzling() || missile.isFading() || dataplugin == null) {
			return;
		}

		// Thrust is given every frame, even with no point to steer at.
		missile.giveCommand(ShipCommand.ACCELERATE);

		// Life is only decremented while non-negative, so it stops just below zero; after that a
		// locked missile forgets its point each frame.
		if (life < 0) {
			if (locked) {
				target = null;
				targetloc = null;
			}
		} else {
			life -= amount;
		}
		if (locked) {
			checkListTarget(dataplugin);
		}

		// An unlocked missile holding only the constructor's point has no key, so it queries the
		// list every frame. A null result locks it, and it then flies straight.
		if (targetloc == null || key == null) {
			targetloc = getNewTargetFromList(dataplugin);
			if (targetloc == null) {
				locked = true;
				return;
			}
		}

		float target_angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(missile.getLocation(), targetloc) - missile.getFacing());
		// Outside ±30° a locked missile drops the point and skips steering this frame. Within ±3°
		// the missile locks, and list checking applies from then on.
		if (target_angle > ScaningAngle || target_angle < -ScaningAngle) {
			if (locked) {
				targetloc = null;
			}
		} else if (target_angle < 3 && target_angle > -3) {
			if (!locked) {
				locked = true;
			}
		}

		if (targetloc == null) return;

		flytotarget(getTargetLoc());

	}

	void flytotarget(Vector2f Tlocation) {
		if (Tlocation == null) {
			return;
		}
		Vector2f TVelocity = new Vector2f();
		float distance = MathUtils.getDistance(Tlocation, missile.getLocation());
		// Offset of sin 25° ≈ 0.423 times the distance, for example about 423 at 1000 units. With
		// no target, a zero velocity is passed.
		float dis = distance * (float) Math.sin(Math.toRadians(Math.abs(25)));
		if (target != null) {
			TVelocity = target.getVelocity();
		}

		{
			// get target velocity & predict its future location
			{
				final float maxSpeed = missile.getMaxSpeed();
				Vector2f calculationVelocity = new Vector2f(missile.getVelocity());
				// Floors the speed used for aiming at half max speed. With max speed 400, a speed
				// of 80 becomes 200 along the facing, and a speed of 150 is scaled to 200 in its
				// own direction.
				if (calculationVelocity.length() <= maxSpeed * 0.5f) {
					if (calculationVelocity.length() <= maxSpeed * 0.25f) {
						calculationVelocity.set(maxSpeed * 0.5f, 0f);
						VectorUtils.rotate(calculationVelocity, missile.getFacing(), calculationVelocity);
					} else {
						calculationVelocity.scale(maxSpeed * 0.5f / calculationVelocity.length());
					}
				}
				Vector2f guidedTarget = getInterceptTargetLoc(missile.getVelocity(), missile.getLocation(), Tlocation,
						TVelocity, dis, 0, 0, missile.getFacing(), maxSpeed);
				float velocityFacing = VectorUtils.getFacing(calculationVelocity);
				// get the rotational distance between missile velocity & perfect lead
				float absoluteDistance = MathUtils.getShortestRotation(velocityFacing,
						VectorUtils.getAngle(missile.getLocation(), guidedTarget));
				float angularDistance = MathUtils.getShortestRotation(missile.getFacing(),
						VectorUtils.getAngle(missile.getLocation(), guidedTarget));

				// get difference so we can ramp down autotarget above small angle differences
				float compensationDifference = MathUtils.getShortestRotation(angularDistance, absoluteDistance);
				// At 250 units half the velocity-to-facing difference is added, and from 500 units
				// the whole of it, but only when that difference is within 75°.
				float compensationFactor = Math.min(1f, distance / 500f); // linear
				if (Math.abs(compensationDifference) <= 75f) {
					angularDistance += compensationFactor * compensationDifference;
				}

				// set turn direction
				float absDAng = Math.abs(angularDistance);
				// Far away, it unlocks above 90° and relocks at 30° or less; between those it
				// keeps its state.
				if (aspectLocked && absDAng > 45f*compensationFactor + 45f)
					aspectLocked = false;
				if (!aspectLocked && absDAng <= 15f*compensationFactor + 15f)
					aspectLocked = true;

				float as = missile.getAngularVelocity();
				antiClumpInterval.advance(Global.getCombatEngine().getElapsedInLastFrame());
				// Parsed as (interval not elapsed and no timer) or within 500 units. Beyond 500
				// units, a running timer repeats the stored turn; otherwise the clump check runs.
				if (!antiClumpInterval.intervalElapsed() && !(antiClumptimer>0f) || !(distance > 500f)) {
					// Compares the remaining angle with as²/turn acceleration; with 60°/s and
					// 120°/s² that is 30°. Above it the missile turns toward the lead, and below
					// it counter-turns against its spin.
					if (absDAng > as * as / missile.getTurnAcceleration()) {
						missile.giveCommand(angularDistance < 0f ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);//reorient before firing engines
					} else {
						missile.giveCommand(as > 0f ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);//slow down our rotational velocity before firing engines
						float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
						float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(),MFlightAng);
						if (Math.abs(MFlightCC) > 20f) {
							missile.giveCommand(MFlightCC < 0f ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT);
						}
					}
				} else if (antiClumptimer>0f){
					// Counts down the 0.2 s set below.
					antiClumptimer-=Global.getCombatEngine().getElapsedInLastFrame();
					if (antiClumptimerCommand!=null) missile.giveCommand(antiClumptimerCommand);
				} else {
					// steer away from the nearest missile of the same type and source
					int dir = 0;
					MissileAPI msl = null;
					// Picks the nearest missile within 100 units of the same spec and source, and
					// turns and strafes toward the side opposite it. With none found, no timer
					// starts and the check waits for the next interval.
					List<MissileAPI> msls = CombatUtils.getMissilesWithinRange(missile.getLocation(), ANTI_CLUMP_RANGE);
					float r = Float.MAX_VALUE;
					for (MissileAPI m : msls) {
						if (m != null && m != missile && m.getProjectileSpecId().contentEquals(missile.getProjectileSpecId()) && m.getSource() == missile.getSource()) {
							float r_ = MathUtils.getDistance(missile.getLocation(), m.getLocation());
							if (r_ < r) {
								r = r_;
								msl=m;
							}
						}
					}
					if (msl!=null) {
						antiClumptimer=0.2f;
						float ang = CjyToolClass.normalizeAngle(VectorUtils.getAngle(missile.getLocation(), msl.getLocation()) - missile.getFacing());
						if (ang > 0) dir = -1;
						else dir = 1;
						if (dir < 0) {
							missile.giveCommand(ShipCommand.TURN_RIGHT);
							missile.giveCommand(ShipCommand.STRAFE_RIGHT);
							antiClumptimerCommand=ShipCommand.TURN_RIGHT;
						} else if (dir > 0) {
							missile.giveCommand(ShipCommand.TURN_LEFT);
							missile.giveCommand(ShipCommand.STRAFE_LEFT);
							antiClumptimerCommand=ShipCommand.TURN_LEFT;
						}
					}
				}

				if (aspectLocked || distance > 500f) {
					missile.giveCommand(ShipCommand.ACCELERATE);
				}

				// Once nearly aligned, strafes to cancel drift of more than 20° between velocity
				// and facing.
				if (absDAng < 5f) {
					float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
					float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(),MFlightAng);
					if (Math.abs(MFlightCC) > 20f) {
						missile.giveCommand(MFlightCC < 0f ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT);
					}
				}

				// reduces rotation for missiles on lead
				if (absDAng < Math.abs(missile.getAngularVelocity())*VELOCITY_DAMPING_FACTOR){
					missile.setAngularVelocity(angularDistance/VELOCITY_DAMPING_FACTOR);
				}

			}
		}
	}

	private void assignMissileToShipTargetLocation(ShipAPI launchingShip) {
		if (isTargetValid(launchingShip.getShipTarget())) {
			setTargetlocAlt(launchingShip, launchingShip.getShipTarget());
			// Target is cleared so later steering treats the point as fixed and list updates can
			// take over.
			target = null;
		} else {
			targetloc = null;
			setTarget(null);
		}
	}

	void setTargetloc(Vector2f loc) {
		targetloc = loc;
	}

	/**
	 * Intercept point with an offset of sin 20° ≈ 0.342 times the distance.
	 */
	void setTargetlocAltBack(ShipAPI launcherAPI, ShipAPI target) {
		float distance = MathUtils.getDistance(target.getLocation(), missile.getLocation());
		float dis = distance * (float) Math.sin(Math.toRadians(Math.abs(20)));

		targetloc = getInterceptTargetLoc(missile.getVelocity(), missile.getLocation(), target.getLocation(),
				target.getVelocity(), dis, 0, 0, missile.getFacing(), missile.getMaxSpeed());
	}

	void setTargetlocAlt(ShipAPI launcherAPI, ShipAPI target) {
		if (target.getVelocity().length()<10 || target.getVelocity()==null ||
				target.isStation() ||
				(target.getParentStation() != null && target.getParentStation().isStation())
		)
			targetloc = target.getLocation();

		// Travel time is distance over max speed, capped at max flight time. Example: 1200 units
		// at 600 gives 2 s, so a target moving at 100 is led by 200 units along its heading; under
		// 0.5 s it aims straight at the target.
		float missilespeed = missile.getMaxSpeed();
		float dist = MathUtils.getDistance(missile, target);
		float time = dist / missilespeed;
		time=Math.min(missile.getMaxFlightTime(),time);
		if(time<0.5f){
			targetloc = target.getLocation();
		} else {
			targetloc = MathUtils.getPointOnCircumference(target.getLocation(),
					time * target.getVelocity().length(), VectorUtils.getFacing(target.getVelocity()));
		}
	}

	Vector2f getTargetLoc() {
		return targetloc;
	}

	/**
	 * Returns targetloc unchanged when there is no target, the hull mod is present, or the point
	 * is beyond 800 units.
	 */
	Vector2f getTargetLocBackup() {
		if (getTarget() == null ||
				(missile.getSource()!=null&&
						missile.getSource().getVariant().hasHullMod("CTBNoLaserGuide")))
		{
			return targetloc;
		}

		if (MathUtils.getDistance(missile.getLocation(), targetloc) > 800) {
			return targetloc;
		}

		float distance = MathUtils.getDistance(target.getLocation(), missile.getLocation());

		Vector2f guidedTarget;
		//get target velocity & predict its future location
		{
			Vector2f calculationVelocity = new Vector2f(missile.getVelocity());
			float maxSpeed = missile.getMaxSpeed();
			if (calculationVelocity.length() <= maxSpeed * 0.5f) {
				if (calculationVelocity.length() <= maxSpeed * 0.25f) {
					calculationVelocity.set(maxSpeed * 0.5f, 0f);
					VectorUtils.rotate(calculationVelocity, missile.getFacing(), calculationVelocity);
				} else {
					calculationVelocity.scale(maxSpeed * 0.5f / calculationVelocity.length());
				}
			}

			guidedTarget = interceptAdvanced(missile.getLocation(), calculationVelocity.length(), missile.getAcceleration(), maxSpeed, target.getLocation(), target.getVelocity());

			// Fallback projects the target forward by distance/(speed+1) seconds, with +1 avoiding
			// division by zero; 600 units at 200 gives about 2.99 s.
			if (guidedTarget == null) {
				Vector2f projection = new Vector2f(target.getVelocity());
				float scalar = distance / (calculationVelocity.length() + 1f);
				projection.scale(scalar);
				guidedTarget = Vector2f.add(target.getLocation(), projection, null);
			}
		}
		return guidedTarget;
	}
}
