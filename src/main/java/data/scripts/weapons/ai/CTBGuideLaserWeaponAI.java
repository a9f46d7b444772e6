/*
 * Autofire AI for a weapon that picks one hostile ship and fires only when its current aim line
 * crosses that ship. Each advance call first re-checks the target kept from the last frame, then
 * prefers the owning ship's selected target. If neither is usable, it scores every ship in range
 * by arc offset, distance and hull size. getTarget hands the chosen location to the aiming system,
 * and shouldFire returns the flag set by the last advance call.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.CombatUtils;
import org.lazywizard.lazylib.combat.WeaponUtils;
import org.lwjgl.util.vector.Vector2f;

@SuppressWarnings("WeakerAccess")
public class CTBGuideLaserWeaponAI implements AutofireAIPlugin {

    private boolean shouldFire = false;
    private CombatEntityAPI target = null;
    private final WeaponAPI weapon;


    /**
     * Multiplier applied to a ship's score. DEFAULT and FIGHTER map to zero, so their product can
     * never beat the starting bestWeight of 0, and the scan never picks them.
     */
    private static final Map<ShipAPI.HullSize, Float> Target_Weight = new HashMap<>();

    static {
        // Target priority by hull size
        Target_Weight.put(ShipAPI.HullSize.DEFAULT, 0.0f);
        Target_Weight.put(ShipAPI.HullSize.FIGHTER, 0.0f);
        Target_Weight.put(ShipAPI.HullSize.FRIGATE, 1.0f);
        Target_Weight.put(ShipAPI.HullSize.DESTROYER, 3.0f);
        Target_Weight.put(ShipAPI.HullSize.CRUISER, 6.0f);
        Target_Weight.put(ShipAPI.HullSize.CAPITAL_SHIP, 10.0f);
    }

    public CTBGuideLaserWeaponAI(WeaponAPI weapon) {
        this.weapon = weapon;
    }


    @Override
    public void advance(float amount) {
        // A hulked ship's weapon is disabled once. The isDisabled check avoids calling disable
        // again every frame.
        if (weapon.getShip().isHulk() && !weapon.isDisabled()) {
            weapon.disable();
        }

        float aimingRange = weapon.getRange();
        // The flag is cleared every frame, so it is true only when this frame's collision test
        // below hits.
        shouldFire = false;
        weapon.getSize();
        if (target != null) {
            // The kept target is dropped if it is outside the arc, beyond range, or now friendly.
            // A null target then falls into the else branch below.
            if (!WeaponUtils.isWithinArc(target, weapon) || MathUtils.getDistance(target, weapon.getLocation()) > aimingRange || target.getOwner() == weapon.getShip().getOwner()) {
                target = null;
            }

            if (target instanceof ShipAPI) {
                // A ship carrying this hull mod that has a parent station is swapped for the
                // parent, so aim goes to the whole ship rather than the module.
                if (((ShipAPI) target).getVariant().hasHullMod("CTBShieldModuleMod") && ((ShipAPI) target).getParentStation() != null) {
                    target = ((ShipAPI) target).getParentStation();
                }

                // The ship's own selected target overrides the kept one whenever it passes the
                // same arc, owner and range checks and is alive.
                if (weapon.getShip().getShipTarget() != null && WeaponUtils.isWithinArc(weapon.getShip().getShipTarget(), weapon) && weapon.getShip().getShipTarget().getOwner() != weapon.getShip().getOwner() && MathUtils.getDistance(weapon.getShip().getShipTarget(), weapon.getLocation()) < aimingRange && weapon.getShip().getShipTarget().isAlive()) {
                    target = weapon.getShip().getShipTarget();
                }
                // Dead targets are cleared so the selected-target check and the scan below can run
                // this same frame.
                if (!((ShipAPI) target).isAlive()) {
                    target = null;
                }
            } else {
                target = null;
            }
        }
        // With nothing kept, the ship's selected target is taken if alive, hostile, in arc and in
        // range.
        if (target == null && weapon.getShip().getShipTarget() != null && WeaponUtils.isWithinArc(weapon.getShip().getShipTarget(), weapon) && weapon.getShip().getShipTarget().getOwner() != weapon.getShip().getOwner() && MathUtils.getDistance(weapon.getShip().getShipTarget(), weapon.getLocation()) < aimingRange && weapon.getShip().getShipTarget().isAlive()) {
            target = weapon.getShip().getShipTarget();
        }

        ShipAPI bestTarget = null;
        if (target == null) {
            float bestWeight = 0f;
            List<ShipAPI> targets = CombatUtils.getShipsWithinRange(weapon.getLocation(), aimingRange);
            for (ShipAPI target_ : targets) {
                if (target_ == null) continue;
                if (target_.getOwner() == weapon.getShip().getOwner()) continue;
                if (!target_.isAlive()) continue;

                float distanceFromArc = weapon.distanceFromArc(target_.getLocation());
                float distance = MathUtils.getDistance(target_, weapon.getLocation());
                // The score adds an arc term and a range term. Example: arc offset 0 and distance
                // 300 of range 1000 gives 1 + 0.7 = 1.7. A destroyer then scores 1.7 × 3 = 5.1,
                // and a station destroyer scores 1.7 × 0.1 × 3 = 0.51. A large arc offset can make
                // the sum negative, and such ships are skipped.
                float weight = (30f - distanceFromArc) / 30f;
                weight += (aimingRange - distance) / aimingRange;
                float x = 1;
                if (target_.isStation()) {
                    x = 0.1f;
                }
                // Only positive raw scores are multiplied. The owner and type tests repeat filters
                // already applied above.
                if (weight > 0f && target_.getOwner() != weapon.getShip().getOwner() && (target_ instanceof ShipAPI)) {
                    weight *= (x * Target_Weight.get(target_.getHullSize()));

                    if (weight > bestWeight) {
                        bestTarget = target_;
                        bestWeight = weight;
                    }
                }
            }
            // bestWeight starts at 0 and only grows, so this always assigns. target stays null
            // when no ship scored above zero.
            if (bestWeight >= 0) {
                target = bestTarget;
            }
        }
        if (target != null) {
            // A ray runs from the weapon along its current facing out to full range. Firing
            // happens only if the ray meets the target's collision bounds, so the weapon holds
            // fire while it is still turning onto the target.
            Vector2f tp = MathUtils.getPoint(weapon.getLocation(), aimingRange, weapon.getCurrAngle());
            if (CollisionUtils.getCollisionPoint(weapon.getLocation(), tp, target) != null) {
                shouldFire = true;
            }
        }
    }

    @Override
    public void forceOff() {
        // Clears the flag until the next advance call recomputes it.
        shouldFire = false;
    }

    @Override
    public Vector2f getTarget() {
        // Returns null when nothing is selected, meaning there is no aim point.
        if (target == null) return null;
        return target.getLocation();
    }

    @Override
    public ShipAPI getTargetShip() {
        return null;
    }

    @Override
    public WeaponAPI getWeapon() {
        return weapon;
    }

    @Override
    public boolean shouldFire() {
        return shouldFire;
    }

    @Override
    public MissileAPI getTargetMissile() {
        return null;
    }

}
