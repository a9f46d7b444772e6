/*
 * Decides when to fire a dash system by adding up a weight and firing once it is positive. The
 * weight comes from the current target's gap, bearing, hull size, mass and shield flux, from the
 * ship AI flags, and from the frontThreat and backThreat scores. init registers this object as a
 * ship filter with CTBCombatEntityChecker. The ship callback then rebuilds the threat scores: it
 * clears them on the first call of each frame and adds enemy ships near the target distance. The
 * projectile callback adds threat from shots about to arrive. The system advance reads whatever
 * those scores hold when it runs.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBDashSystemAI implements ShipSystemAIScript, CTBCombatEntityChecker.CTBShipFilter, CTBCombatEntityChecker.CTBProjFilter {
    private ShipSystemAPI system;
    private CombatEngineAPI engine;
    private ShipwideAIFlags flags;
    /**
     * The field target keeps the last living enemy passed to the system advance and is cleared
     * when none is given; the ship callback measures threat relative to it.
     */
    private ShipAPI ship, target = null;
    private static final Set<ShipwideAIFlags.AIFlags> ACTIVE_FLAGS1 = new HashSet<>(), ACTIVE_FLAGS2 = new HashSet<>(), NEGETIVE_FLAGS1 = new HashSet<>();
    /**
     * Ranks hull classes 0 to 3 so that size differences shift the weight. Fighter and DEFAULT are
     * 100, so a frigate facing a fighter target gets add = 0 - 100 = -100, far below any positive
     * bonus.
     */
    private static final Map<ShipAPI.HullSize, Integer> HULL_SIZE = new HashMap<>();
    /**
     * Per-hull multiplier for how much threat an enemy ship contributes, from 0.05 for fighters up
     * to 1 for capitals.
     */
    private static final Map<ShipAPI.HullSize, Float> THREAT_MAP = new HashMap<>();
    /**
     * Bias added to the head-on bonus, set once in init; negative values make long-ranged ships
     * less eager to dash.
     */
    private float berserker = 0;
    float targetDist = 0;
    private float frontThreat = 0, backThreat = 0;

    static {
        ACTIVE_FLAGS1.add(ShipwideAIFlags.AIFlags.PURSUING);
        ACTIVE_FLAGS2.add(ShipwideAIFlags.AIFlags.RUN_QUICKLY);
        ACTIVE_FLAGS2.add(ShipwideAIFlags.AIFlags.PURSUING);
        NEGETIVE_FLAGS1.add(ShipwideAIFlags.AIFlags.BACK_OFF);
        NEGETIVE_FLAGS1.add(ShipwideAIFlags.AIFlags.BACKING_OFF);
        NEGETIVE_FLAGS1.add(ShipwideAIFlags.AIFlags.AVOIDING_BORDER);
        NEGETIVE_FLAGS1.add(ShipwideAIFlags.AIFlags.MAINTAINING_STRIKE_RANGE);
        NEGETIVE_FLAGS1.add(ShipwideAIFlags.AIFlags.WANTED_TO_SLOW_DOWN);
        NEGETIVE_FLAGS1.add(ShipwideAIFlags.AIFlags.SAFE_VENT);
        NEGETIVE_FLAGS1.add(ShipwideAIFlags.AIFlags.TURN_QUICKLY);
        NEGETIVE_FLAGS1.add(ShipwideAIFlags.AIFlags.OK_TO_CANCEL_SYSTEM_USE_TO_VENT);
        HULL_SIZE.put(ShipAPI.HullSize.DEFAULT, 100);
        HULL_SIZE.put(ShipAPI.HullSize.FIGHTER, 100);
        HULL_SIZE.put(ShipAPI.HullSize.FRIGATE, 0);
        HULL_SIZE.put(ShipAPI.HullSize.DESTROYER, 1);
        HULL_SIZE.put(ShipAPI.HullSize.CRUISER, 2);
        HULL_SIZE.put(ShipAPI.HullSize.CAPITAL_SHIP, 3);


        THREAT_MAP.put(ShipAPI.HullSize.DEFAULT, 0f);
        THREAT_MAP.put(ShipAPI.HullSize.FIGHTER, 0.05f);
        THREAT_MAP.put(ShipAPI.HullSize.FRIGATE, 0.1f);
        THREAT_MAP.put(ShipAPI.HullSize.DESTROYER, 0.25f);
        THREAT_MAP.put(ShipAPI.HullSize.CRUISER, 0.4f);
        THREAT_MAP.put(ShipAPI.HullSize.CAPITAL_SHIP, 1f);

    }

    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.engine = engine;
        this.system = system;
        this.ship = ship;
        this.flags = flags;
        CTBCombatEntityChecker.getInstance().addShipFilter("CTBDashSystemAI " + ship.getId(), this);
        // The safetyoverrides hullmod gives 0.4. Otherwise the longest range among weapons
        // (skipping PD and non-beam missiles) picks the value: up to 500 gives 0.2, up to 800
        // gives 0.1, above 1100 gives -0.2, and 800 to 1100 leaves 0.
        if (ship.getVariant().hasHullMod("safetyoverrides")) berserker = 0.4f;
        else {
            float maxRange = 0;
            for (WeaponAPI weapon : ship.getAllWeapons()) {
                if (weapon == null || (!weapon.isBeam() && weapon.getType() == WeaponAPI.WeaponType.MISSILE) ||
                        weapon.getSpec().getAIHints().contains(WeaponAPI.AIHints.PD))
                    continue;
                if (weapon.getRange() > maxRange) maxRange = weapon.getRange();
            }
            if (maxRange <= 500) berserker = 0.2f;
            else if (maxRange <= 800) berserker = 0.1f;
            else if (maxRange > 1100) berserker = -0.2f;
        }
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        if (engine == null) return;

        if (engine.isPaused() || !ship.isAlive() || system.getAmmo() == 0) return;
        if (target != null && target.isAlive() && target.getOwner() != ship.getOwner()) this.target = target;
        // useSystem is called again while the dash is active once front threat exceeds twice the
        // hull level; at 50% hull that means a front threat above 1.0.
        if (system.isActive() && frontThreat > (ship.getHullLevel() * 2)) {
            ship.useSystem();
        }
        if (system.getCooldownRemaining() > 0) return;
        float weight = 0;
        if (target != null && target.isAlive() && target.getOwner() != ship.getOwner()) {
            // The gap is measured between the edges of the two collision circles, so it goes
            // negative when they overlap.
            float dist = Misc.getDistance(target.getLocation(), ship.getLocation()) - target.getCollisionRadius() - ship.getCollisionRadius();
            if (dist < 800) {
                // Folds the gap into a triangle peaking at 400: a gap of 400 stays 400, 200 gives
                // 200, and 700 gives 100. The head-on bonus dist / 400 is therefore at most 1.
                dist = 400 - Math.abs(dist - 400);
                float angle = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(ship.getLocation(), target.getLocation()) - ship.getFacing()));
                // Aiming within 5° earns the bonus. From 5° to 10° nothing changes, and beyond
                // that the penalty grows by 0.2 per 10° up to 1.2 past 60°.
                if (angle < 5) {
                    weight += dist / 400 + berserker;
                } else if (angle > 60) weight -= 1.2;
                else if (angle > 50) weight -= 1;
                else if (angle > 40) weight -= 0.8;
                else if (angle > 30) weight -= 0.6;
                else if (angle > 20) weight -= 0.4;
                else if (angle > 10) weight -= 0.2;
                // Stations and modules attached to a station cost 2, which outweighs the largest
                // head-on bonus.
                if (target.isStation()) weight -= 2;
                else if (target.getParentStation() != null && target.getParentStation().isStation())
                    weight -= 2;
            }
            // This part applies at any distance. A destroyer (1) against a cruiser (2) starts at
            // -1. A heavier target costs 0.5 more, and more than double the mass another 0.5. A
            // lighter or equal target adds 0.25.
            float add = HULL_SIZE.get(ship.getHullSize()) - HULL_SIZE.get(target.getHullSize());
            if (target.getMass() > ship.getMass()) {
                add -= 0.5f;
                if (target.getMass() > (ship.getMass() * 2)) add -= 0.5f;
            } else add += 0.25f;
            // A shielded target shifts add by flux level minus 0.75: 0.25 flux gives -0.5, and
            // full flux gives +0.25.
            if (target.getShield() != null && target.getShield().isOn() || CTBModPlugin.isUsingCTBModuleShield(target))
                add += target.getFluxLevel() - 0.75f;
            weight += add;
            if (target.getFluxTracker().isOverloadedOrVenting()) weight += 0.25f;
        } else {
            // With no valid target, a maneuver target is used only when more than one charge
            // remains. It can only lower the weight, through the same angle penalties.
            this.target = null;
            if (flags.hasFlag(ShipwideAIFlags.AIFlags.MANEUVER_TARGET) && system.getAmmo() > 1
                    && flags.getCustom(ShipwideAIFlags.AIFlags.MANEUVER_TARGET) != null) {
                Object custom = flags.getCustom(ShipwideAIFlags.AIFlags.MANEUVER_TARGET);
                Vector2f maneuverTarget = null;
                if (custom instanceof Vector2f) maneuverTarget = (Vector2f) custom;
                else if (custom instanceof CombatEntityAPI)
                    maneuverTarget = ((CombatEntityAPI) custom).getLocation();
                if (maneuverTarget != null) {
                    float angle = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(ship.getLocation(), maneuverTarget) - ship.getFacing()));
                    if (angle > 60) weight -= 1.2;
                    else if (angle > 50) weight -= 1;
                    else if (angle > 40) weight -= 0.8;
                    else if (angle > 30) weight -= 0.6;
                    else if (angle > 20) weight -= 0.4;
                    else if (angle > 10) weight -= 0.2;
                }
            }
        }

        if (flags.hasFlag(ShipwideAIFlags.AIFlags.PURSUING)) weight += 1;
        if (flags.hasFlag(ShipwideAIFlags.AIFlags.RUN_QUICKLY)) weight += 1;
        // Only one penalty of 1 is applied, however many of these flags are set.
        for (ShipwideAIFlags.AIFlags flag : NEGETIVE_FLAGS1) {
            if (flags.hasFlag(flag)) {
                weight -= 1;
                break;
            }
        }
        weight -= frontThreat;
        weight += backThreat;
        // With no threat at all, one extra point is added when more than one charge remains and
        // the ship is flying straight above 80% of its maximum speed.
        if (frontThreat == 0 && backThreat == 0) {
            if (system.getAmmo() > 1 && !ship.getEngineController().isDecelerating() &&
                    !ship.getEngineController().isAcceleratingBackwards() &&
                    !ship.getEngineController().isStrafingRight() &&
                    !ship.getEngineController().isStrafingLeft() &&
                    !ship.getEngineController().isTurningLeft() &&
                    !ship.getEngineController().isTurningRight() &&
                    ship.getVelocity().length() > ship.getMaxSpeed() * 0.8f) {
                weight += 1f;
            }
        }
        if (weight > 0 && ship.getEngineController().computeDisabledFraction() > 0.50f) return;//引擎挂了不冲
        if (weight > 0) ship.useSystem();
    }

    @Override
    public boolean shouldRemove(float amount) {
        // Tells the checker to drop this filter once the ship is dead or out of play.
        return (ship == null || !ship.isAlive() || engine == null || !engine.isEntityInPlay(ship));
    }

    @Override
    public void Remove() {

    }

    @Override
    public void advance(float ElapsedInLastFrame, ShipAPI ship, boolean isFirstInFrame, List<InputEventAPI> events) {
        // Only the first call of each frame resets the sums and caches the distance to the target,
        // so all later calls in that frame add onto these values.
        if (isFirstInFrame) {
            frontThreat = 0;
            backThreat = 0;
            if (target != null) targetDist = Misc.getDistance(this.ship.getLocation(), target.getLocation());
        }
        // The parameter ship is the enemy being scored and shadows the field. The dashing ship
        // itself, allies and cases with no target are skipped.
        if (target == null || target == ship || ship == null || !ship.isAlive() || this.ship == ship || ship.getOwner() == this.ship.getOwner())
            return;
        float dist = Misc.getDistance(this.ship.getLocation(), ship.getLocation());
        // Only ships within 1.5 times the target distance count. The dist / targetDist scaling
        // weighs farther ships more: a cruiser in front at the target's distance adds 0.4, and at
        // half that distance 0.2.
        if (dist > targetDist * 1.5f) return;
        // The angle to the ship being scored puts it in front, behind, or neither.
        float angle = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(this.ship.getLocation(), ship.getLocation()) - this.ship.getFacing()));
        if (angle < 30) {
            // Within 30° of the nose counts as front, beyond 150° counts as back, and ships on the
            // flanks add nothing.
            frontThreat += THREAT_MAP.get(ship.getHullSize()) * (dist / targetDist);
        } else if (angle > 150) {
            backThreat += THREAT_MAP.get(ship.getHullSize()) * (dist / targetDist);
        }
    }

    @Override
    public boolean shouldRemove2(float amount) {
        return (ship == null || !ship.isAlive() || engine == null || !engine.isEntityInPlay(ship));
    }

    @Override
    public void Remove2() {

    }

    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
        if (projectile == null || projectile.getOwner() == ship.getOwner() && projectile.getCollisionClass() != CollisionClass.PROJECTILE_NO_FF && projectile.getCollisionClass() != CollisionClass.MISSILE_NO_FF && projectile.getCollisionClass() != CollisionClass.HITS_SHIPS_ONLY_NO_FF)
            return;
        float dist = Misc.getDistance(ship.getLocation(), projectile.getLocation());
        float speed = projectile.getVelocity().length();
        // Only shots that will arrive within one second at their current speed are scored.
        if (dist < speed) {
            float threatAngle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(ship.getLocation(), projectile.getLocation()) - ship.getFacing());
            if (Math.abs(threatAngle) > 90) {
                // Half-angle of the cone that the ship's collision circle subtends from the shot.
                // A radius of 100 at distance 200 gives asin(0.5) = 30°, so a shot behind counts
                // only if it is heading inside that cone.
                float angle = (float) Math.abs(Math.toDegrees(Math.asin(ship.getCollisionRadius() / dist)));
                float facing = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getFacing(projectile.getVelocity()) - VectorUtils.getAngle(projectile.getLocation(), ship.getLocation())));
                if (facing < angle) {
                    // Damage from behind is armor-scaled damage plus EMP, divided by 2000; for
                    // example, 1000 damage with multiplier 1 and no EMP adds 0.5.
                    float damage = projectile.getDamageType().getArmorMult() * projectile.getDamageAmount() + projectile.getEmpAmount();
                    backThreat += damage / 2000.0f;
                }
            } else if (Math.abs(threatAngle) < 30) {
                float damage;
                // Shots ahead within 30° count without any aim check. With shields up they are
                // scaled by the shield multiplier and EMP is left out.
                if (ship.getShield() != null && ship.getShield().isOn()) {
                    damage = projectile.getDamageType().getShieldMult() * projectile.getDamageAmount();
                } else damage = (projectile.getDamageType().getArmorMult() * projectile.getDamageAmount()) + projectile.getEmpAmount();
                frontThreat += damage / 2000.0f;
            }
        }
    }

}
