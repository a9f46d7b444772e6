/*
 * Missile guidance that spreads a salvo across nearby enemies. A lock list shared through
 * CTBAmmoCombatReloadData, keyed by launcher and weapon, records which ships already have
 * missiles. Ships already at the limit are pushed back in the distance ranking. While guided, each
 * frame may switch to a nearby flare, builds an intercept point, and blends nose and velocity
 * headings. It then issues turn, strafe and thrust commands plus a damping step. Passing close to
 * the target after locking ends guidance for good.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.plugin.CTBAmmoCombatReloadData;

import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

@SuppressWarnings({"WeakerAccess"})
public class CTBHydraMissileAI extends CTBBaseMissile {

    // Forces target selection on the first frame even when a target is already set.
    private boolean first = true;
    private boolean guide = true;
    // Set once the target is within 300 units and 45 degrees of the nose. After that, being within
    // 300 units but outside 45 degrees ends guidance.
    private boolean locked = false;

    // Lock limit, filled in lazily by the first findBestTarget(data1) call.
    private int max = 0;


    private final String shipid;
    private static final float VELOCITY_DAMPING_FACTOR = 0.3f;
    private static final Vector2f ZERO = new Vector2f();
    private final IntervalUtil antiClumpInterval = new IntervalUtil(0.75f, 0.75f);
    private boolean aspectLocked = true;

    public CTBHydraMissileAI(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);
        // Missiles from the same weapon on the same ship share this key, and so share lock counts.
        shipid = launchingShip.getId() + missile.getWeapon().getId() + "missilelocked";
    }

    // advance always passes false, so the spreading search always runs first. The other steps only
    // fill in when it returns no ship.
    private void defaultInitialTargetingBehavior(ShipAPI launchingShip, CTBAmmoCombatReloadData data1, boolean useshiptarget) {
        if (!isTargetValid(launchingShip.getShipTarget()) || !useshiptarget) {
            setTarget(findBestTarget(data1));
        }
        if (target == null || ! (target instanceof ShipAPI)) {
            assignMissileToShipTarget(launchingShip);
        }
        if (target == null || ! (target instanceof ShipAPI)) {
            setTarget(getMouseTarget(launchingShip));
        }

        if (target == null || ! (target instanceof ShipAPI)) {
            setTarget(findBestTarget(data1));
        }
        if (target == null || ! (target instanceof ShipAPI)) {
            setTarget(findBestTarget());
        }
    }

    // For ships tagged ctb_spawned_drone, every tag is appended to the id, so the lock key depends
    // on the tag set too. The last argument is false here and true when a chosen ship is
    // registered below.
    private boolean isNotLocketTarget(ShipAPI target, CTBAmmoCombatReloadData data1, int num) {
        String id = target.getId();

        if (target.hasTag("ctb_spawned_drone")) {
            for (String tag : target.getTags()) {
                id += tag;
            }
        }
        return data1.CheckShootlist(shipid, id, num, false);
    }



    private CombatEntityAPI findBestTarget(CTBAmmoCombatReloadData data1) {

        // The limit is 8 for large weapons and 6 otherwise.
        if (max == 0) {
            if (missile.getWeapon().getSize() == WeaponAPI.WeaponSize.LARGE) {
                max = 8;
            } else {
                max = 6;
            }
        }

        ShipAPI closest = null;
        float range = getRemainingRange();
        float closestDistance = getRemainingRange();
        List<ShipAPI> ships = CjyToolClass.getNearbyEnemies(missile, range, null, true);
        // The count is clamped to 1..max and passed as the lock limit. Examples: no enemies gives
        // 1, three gives 3, and ten from a large weapon gives 8.
        int num = ships.size();
        if (num == 0) num = 1;
        if (num > max) num = max;

        for (ShipAPI tmp : ships) {
            // Invalid or already-locked ships are pushed back by the full range
            float mod = 0;
            // Adding the full range makes such a ship's distance at least closestDistance, so it
            // normally never wins. A fighter's 0.75 scale can still let it win: with range 1000, a
            // locked fighter at 200 scores (200 + 1000) × 0.75 = 900 < 1000.
            if (!isTargetValid(tmp) || !isNotLocketTarget(tmp, data1, num)) {
                mod = range;
            }
            float distance = Misc.getDistance(tmp.getLocation(), missile.getLocation()) + mod;

            if (tmp.getHullSize() == ShipAPI.HullSize.FIGHTER) distance *= 0.75f;
            if (distance < closestDistance) {
                closest = tmp;
                closestDistance = distance;
            }
        }

        if (closest != null) {
            String closestid = closest.getId();
            if (closest.hasTag("ctb_spawned_drone")) {
                for (String tag : closest.getTags()) {
                    closestid += tag;
                }
            }

            // The chosen ship is recorded under this launcher's key.
            data1.CheckShootlist(shipid, closestid, num, true);
        }

        return closest;
    }

    // Accumulates frame time, and a flare check runs every 0.5 s. It is reset to -2 after
    // switching to a flare, so the next check comes 2.5 s later.
    float flarechecktimer = 0;

    @Override
    public void advance(float amount) {
        if (missile.isFizzling() || missile.isFading()) return;

        // Without guidance the missile only thrusts forward.
        if (!guide) {
            missile.giveCommand(ShipCommand.ACCELERATE);
            return;
        }
        // The lock data is fetched from the combat plugin on every frame.
        final CTBAmmoCombatReloadData targetdata = CjyToolClass.getCombatDataPlugin().getCTBAmmoCombatReloadData();
        if (target == null || first) {
            if (first) {
                first = false;
            }
            boolean useshiptarget = false;
            defaultInitialTargetingBehavior(launchingShip, targetdata, useshiptarget);
        }

        if (target != null && target instanceof ShipAPI) {
            flarechecktimer += amount;
            if (flarechecktimer > 0.5f) {
                flarechecktimer = 0;
                float Eccm = 1;
                // Eccm is 2 when the source ship has the eccm hull mod, otherwise 1, and is passed
                // to the flare check.
                if (missile.getSource().getVariant().hasHullMod("eccm")) {
                    Eccm = 2;
                }
                if (target != null) {
                    CombatEntityAPI flare = checkFlaresNearTarget(target, missile, Eccm, 100, 60);
                    if (flare != null) {
                        target = flare;
                        flarechecktimer = -2f;
                    }
                }
            }
            float target_angle = VectorUtils.getAngle(missile.getLocation(), target.getLocation()) - missile.getFacing();


            if (target_angle > 180) {
                target_angle -= 360;
            } else if (target_angle < -180) {
                target_angle += 360;
            }

            if (MathUtils.getDistance(missile.getLocation(), target.getLocation()) < 300.0f) {
                if (Math.abs(target_angle) > 45f) {
                    if (locked) {
                        guide = false;
                        return;
                    }
                } else if (!locked) locked = true;
            }

            float distance = MathUtils.getDistance(target.getLocation(), missile.getLocation());

            float acceleration = missile.getAcceleration();
            float maxSpeed = missile.getMaxSpeed();
            Vector2f calculationVelocity = new Vector2f(missile.getVelocity());
            // Slow missiles use a floor speed for intercept math. Example: with maxSpeed 400,
            // speed 50 (below 100) becomes 200 along the facing. Speed 150 (below 200) is scaled
            // to 200, keeping its direction.
            if (calculationVelocity.length() <= maxSpeed * 0.5f) {
                if (calculationVelocity.length() <= maxSpeed * 0.25f) {
                    calculationVelocity.set(maxSpeed * 0.5f, 0f);
                    VectorUtils.rotate(calculationVelocity, missile.getFacing(), calculationVelocity);
                } else {
                    calculationVelocity.scale(maxSpeed * 0.5f / calculationVelocity.length());
                }
            }

            Vector2f guidedTarget = interceptAdvanced(missile.getLocation(), calculationVelocity.length(), acceleration, maxSpeed, target.getLocation(), target.getVelocity());
            // The fallback lead is target position plus target velocity × distance/(speed + 1).
            // The +1 avoids dividing by zero.
            if (guidedTarget == null) {
                Vector2f projection = new Vector2f(target.getVelocity());
                float scalar = distance / (calculationVelocity.length() + 1f);
                projection.scale(scalar);
                guidedTarget = Vector2f.add(target.getLocation(), projection, null);
            }

            // Beyond 500 units the missile aims straight at the target, ignoring any lead.
            if (MathUtils.getDistance(missile.getLocation(), target.getLocation()) > 500) {
                guidedTarget = target.getLocation();
            }

            float velocityFacing = VectorUtils.getFacing(calculationVelocity);
            float absoluteDistance = MathUtils.getShortestRotation(velocityFacing, VectorUtils.getAngle(missile.getLocation(), guidedTarget));
            float angularDistance = MathUtils.getShortestRotation(missile.getFacing(), VectorUtils.getAngle(missile.getLocation(), guidedTarget));
            // The nose error is pulled toward the velocity heading error by min(1, distance/500)
            // when the two differ by at most 75. Example: at distance 250 the factor is 0.5. A
            // nose error of 10 and a velocity error of 50 differ by 40, so angularDistance becomes
            // 30.
            float compensationDifference = MathUtils.getShortestRotation(angularDistance, absoluteDistance);
            float compensationFactor = Math.min(1, distance / 500);
            if (Math.abs(compensationDifference) <= 75) {
                angularDistance += compensationFactor * compensationDifference;
            }

            final float absDAng = Math.abs(angularDistance);
            // Hysteresis: aspect lock is lost above 45 + 45f degrees and regained at or below 15 +
            // 15f. Far away (f = 1) that is above 90 and at or below 30.
            if (aspectLocked && absDAng > 45f * compensationFactor + 45f) {
                aspectLocked = false;
            }
            if (!aspectLocked && absDAng <= 15f * compensationFactor + 15f) {
                aspectLocked = true;
            }

            final float as = missile.getAngularVelocity();
            // If the remaining angle exceeds as²/turnAcceleration, the missile turns toward the
            // aim point. Otherwise it turns against its current spin to brake, and strafes when
            // the nose is over 20 degrees off the flight direction.
            if (absDAng > as * as / missile.getTurnAcceleration()) {
                missile.giveCommand(angularDistance < 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);
            } else {
                missile.giveCommand(as > 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);

                float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
                float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(), MFlightAng);
                if (Math.abs(MFlightCC) > 20f) {
                    missile.giveCommand(MFlightCC < 0 ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT);
                }
            }

            // Thrust is given only while aspect-locked or farther than 500 units.
            if (aspectLocked || distance > 500) {
                missile.giveCommand(ShipCommand.ACCELERATE);
            }
            // When nearly on target, strafing pulls the flight direction back within 15 degrees of
            // the nose.
            if (absDAng < 5f) {
                float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
                float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(), MFlightAng);
                if (Math.abs(MFlightCC) > 15f) {
                    missile.giveCommand(MFlightCC < 0 ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT);

                }
            }


            // Spin is set directly when the remaining angle is under 0.3 × spin. Example: 3
            // degrees left gives 3 / 0.3 = 10 degrees per second.
            if (absDAng < Math.abs(missile.getAngularVelocity()) * VELOCITY_DAMPING_FACTOR) {
                missile.setAngularVelocity(angularDistance / VELOCITY_DAMPING_FACTOR);
            }

        } else {
            // A null or non-ship target ends guidance for good, and from then on the missile only
            // accelerates.
            guide = false;
            return;
        }
    }






}
