/*
 * Drives the shield or phase cloak of a ship each frame from a score built on nearby threats, flux
 * and hull state. advance first finds the closest danger among enemy projectiles, asteroids and
 * beams aimed at the ship. It then adds or subtracts fixed weights for that danger, the nearest
 * enemy's distance, AI flags, flux and hitpoints, and for recent damage. A positive total raises
 * the defense, and a total of zero or less drops it. A damage listener, added on the first frame,
 * feeds recent hits back into the score through a decaying bonus.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.energycore.CTBShieldManager;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.CombatUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBShieldSYSAI implements ShipSystemAIScript {

    private ShipSystemAPI system;
    private CombatEngineAPI engine;
    private ShipwideAIFlags flags;
    private ShipAPI ship;
    /**
     * The listener sets this to 1 on any hit. advance lowers it by frame time and adds it to the
     * weight while it is positive, so a hit gives up to +1 for about one second.
     */
    private float hasdamage = 0;

    private void reportDamage() {
        hasdamage = 1;
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {

        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        CTBShieldManager manager;
        // The manager comes from the ship's energy core script if it has one, otherwise from the
        // shared combat data map under the ship id plus a fixed suffix. If it is null, the
        // recent-damage term is skipped.
        if (dataplugin.getEnergyCoreScript(ship, false) != null) {
            manager = dataplugin.getEnergyCoreScript(ship, false).getShield(false);
        } else {
            manager = (CTBShieldManager) dataplugin.getCTBCombatData().get(ship.getId() + "CTBShieldManager");
        }

        // No shield decision is made while the ship is overloaded or venting.
        if (ship.getFluxTracker().isOverloadedOrVenting()) {
            return;
        }
        // The class check keeps a new listener from being added every frame.
        if (!ship.hasListenerOfClass(DamageTakenListener.class)) {
            ship.addListener(new DamageTakenListener(this));
        }
        if (hasdamage > 0) {
            hasdamage -= amount;
        }

        float weight = 0.0F;
        // dangerrange ends as the smallest gap between the hull edge and any threat, and stays
        // 2000 when none is found. The loops stop early once it reaches 0.
        float dangerrange = 2000;
        for (DamagingProjectileAPI proj : CjyToolClass.getThreatProjectilesWithinRange(ship, 1000f, null, false)) {
            if (proj == null) {
                continue;
            }
            // Projectiles with no source, or fired by this ship, are ignored.
            if (proj.getSource() != null && proj.getSource() != ship) {
                if (dangerrange == 0) {
                    break;
                }
                float range_ = Math.max(0, Misc.getDistance(ship.getLocation(), proj.getLocation()) - ship.getCollisionRadius());
                if (range_ < dangerrange) {
                    dangerrange = range_;
                }
            }
        }

        for (CombatEntityAPI asteroid : CombatUtils.getAsteroidsWithinRange(ship.getLocation(), ship.getCollisionRadius())) {
            if (asteroid == null) {
                continue;
            }
            if (dangerrange == 0) {
                break;
            }
            // Only half the radius is subtracted here and the result is not clamped, so an
            // asteroid close to the centre can push dangerrange below 0.
            float range_ = Misc.getDistance(ship.getLocation(), asteroid.getLocation()) - ship.getCollisionRadius() * 0.5f;
            if (range_ < dangerrange) {
                dangerrange = range_;
            }
        }

        for (BeamAPI beam : engine.getBeams()) {
            if (beam == null) {
                continue;
            }
            if (dangerrange == 0) {
                break;
            }
            // The difference between the beam's own heading and the heading from its origin to the
            // ship is compared. A difference near 0, or near 360 after wrapping, means the beam
            // runs close to that line.
            float angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(beam.getFrom(), beam.getTo()))
                    - CjyToolClass.normalizeAngle(VectorUtils.getAngle(beam.getFrom(), ship.getLocation()));

            angle = CjyToolClass.normalizeAngle(angle);
            // only beams pointing roughly towards the ship
            if (Math.abs(angle) < 60 || Math.abs(angle) > 300) {
                // Two gaps are measured, to the beam tip and to the closest point on the beam
                // line, and the smaller one wins.
                float range_ = Misc.getDistance(ship.getLocation(), beam.getTo()) - ship.getCollisionRadius();
                Vector2f nearstPoit = MathUtils.getNearestPointOnLine(ship.getLocation(), beam.getFrom(), beam.getTo());
                if (nearstPoit != null) {
                    float range2_ = Misc.getDistance(ship.getLocation(), nearstPoit) - ship.getCollisionRadius();
                    if (range2_ < dangerrange) {
                        dangerrange = range2_;
                    }
                }
                if (range_ < dangerrange) {
                    dangerrange = range_;
                }
            }
        }
        ShipAPI nearest = CjyToolClass.getNearestEnemy(ship, false);
        if (nearest != null) {
            // The gap is edge to edge. Under 600 adds 1.5, under 1000 adds 1, under 1500 adds 0.5,
            // and beyond that adds nothing.
            float dangerrange_2 = Misc.getDistance(ship.getLocation(), nearest.getLocation())
                    - ship.getCollisionRadius() - nearest.getCollisionRadius();
            if (dangerrange_2 < 600) {
                weight += 1.5f;
            } else if (dangerrange_2 < 1000) {
                weight += 1f;
            } else if (dangerrange_2 < 1500) {
                weight += 0.5;
            }
        }

        if (manager != null) {
            if (manager.getSinceLastDamageTaken() < 0.5f) {
                weight += 1f;
            }
        }
        // This is the largest term. A flagged incoming hit, or any threat within 800, adds 3. With
        // no such threat, flux above 20% counts against holding the shield.
        if (flags.hasFlag(ShipwideAIFlags.AIFlags.HAS_INCOMING_DAMAGE) || dangerrange < 800) {
            weight += 3f;
        } else if (ship.getFluxLevel() > 0.2) {
            weight -= 1f;
        }

        if (flags.hasFlag(ShipwideAIFlags.AIFlags.PURSUING)) {
            weight -= 1f;
        }

        if (flags.hasFlag(ShipwideAIFlags.AIFlags.SAFE_VENT)
                || flags.hasFlag(ShipwideAIFlags.AIFlags.OK_TO_CANCEL_SYSTEM_USE_TO_VENT)) {
            weight -= 1f;
        }

        if (ship.getHitpoints() < ship.getMaxHitpoints() * 0.2) {
            weight += 1f;
        }
        // These flux penalties stack while the hull stays above each floor. At 95% flux and 50%
        // hull, all three apply, giving -6.
        if (ship.getFluxLevel() > 0.7 && ship.getHitpoints() > ship.getMaxHitpoints() * 0.3f) {
            weight -= 2f;
        }
        if (ship.getFluxLevel() > 0.8 && ship.getHitpoints() > ship.getMaxHitpoints() * 0.2f) {
            weight -= 2f;
        }
        if (ship.getFluxLevel() > 0.9 && ship.getHitpoints() > ship.getMaxHitpoints() * 0.1f) {
            weight -= 2f;
        }

        if (hasdamage > 0) {
            weight += hasdamage;
        }

        // Example: an enemy 700 away (+1), a threat at 500 (+3) and 75% flux on a healthy hull
        // (-2) give 2, so a lowered shield is toggled on.
        if (ship.getPhaseCloak().isOn() || ship.getPhaseCloak().isActive()) {
            if (weight <= 0) {
                ship.getPhaseCloak().deactivate();
            }
        } else {
            if (weight > 0) {
                ship.giveCommand(ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK, ship.getLocation(), 0);
            }
        }
    }

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.engine = engine;
        this.system = system;
        this.ship = ship;
        this.flags = flags;
    }

    private class DamageTakenListener implements DamageTakenModifier {

        final CTBShieldSYSAI ai;

        public DamageTakenListener(CTBShieldSYSAI ai) {
            this.ai = ai;
        }

        @Override
        public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
            // Any positive hit starts the bonus. The damage object is left unchanged, and null is
            // returned.
            float dmg = damage.getDamage();
            if (dmg > 0) {
                ai.reportDamage();
            }
            return null;
        }
    }
}
