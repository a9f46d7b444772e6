/*
 * Adds flat bonus damage on top of a beam's normal damage, against ships only and only while the
 * beam is at full brightness. A 0.1 s interval paces the extra hits. A hit on a shield, including
 * a module shield per CjyToolClass, deals kinetic damage sized by hull class. A hit on the hull
 * deals high-explosive damage in tiers by the hull spec's armor rating. Hulls rated 600 armor or
 * below get no bonus.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.libs.CjyToolClass;

public class CTBHugeBeamOnhit implements BeamEffectPlugin
{

    /**
     * Fixed 0.1 s tick.
     */
    private IntervalUtil fireInterval = new IntervalUtil(0.1f, 0.1f);

    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam)
    {
        CombatEntityAPI target = beam.getDamageTarget();
        // Requiring brightness of at least 1 leaves out the beam's charge-up and fade.
        if (target instanceof ShipAPI && beam.getBrightness() >= 1f)
        {
            float dur = beam.getDamage().getDpsDuration();
            {
                // The interval advances by the damage duration the beam reports, not by the frame
                // amount.
                fireInterval.advance(dur);
                if (fireInterval.intervalElapsed())
                {
                    float dmg = 1f;
                    ShipAPI ship = (ShipAPI) target;
                    boolean hitShield = false;
                    if (target.getShield() != null)
                    {
                        // Counts as a shield hit when the beam's end point lies within the
                        // target's shield arc.
                        hitShield = target.getShield().isWithinArc(beam.getTo());
                    }
                    if (!hitShield)
                    {
                        // Falls back to CjyToolClass's module shield check when the direct shield
                        // test fails.
                        hitShield = CjyToolClass.isModuleShield(ship);
                    }
                    // Hull sizes not listed keep the default of 1. For example, a cruiser's shield
                    // takes 20 kinetic per tick, roughly 200 per second at full tick rate.
                    if (hitShield)
                    {
                        if (ship.getHullSize() == ShipAPI.HullSize.CAPITAL_SHIP)
                        {
                            dmg = 25f;
                        }
                        else if (ship.getHullSize() == ShipAPI.HullSize.CRUISER)
                        {
                            dmg = 20f;
                        }
                        else if (ship.getHullSize() == ShipAPI.HullSize.DESTROYER)
                        {
                            dmg = 15f;
                        }
                        else if (ship.getHullSize() == ShipAPI.HullSize.FRIGATE)
                        {
                            dmg = 10f;
                        }
                        // No EMP, shields are not bypassed, and the false flag makes the damage
                        // count as hard flux.
                        engine.applyDamage(target, beam.getTo(), dmg, DamageType.KINETIC, 0, false, false, beam.getSource());
                    }
                    else
                    {
                        // Tiers use strict greater-than, e.g. armor 1500 passes the 1200 test and
                        // gives 25, while exactly 1200 falls to the 1000 tier and gives 20.
                        if (ship.getHullSpec().getArmorRating() > 2000)
                        {
                            dmg = 40f;
                        }
                        else if (ship.getHullSpec().getArmorRating() > 1600)
                        {
                            dmg = 35f;
                        }
                        else if (ship.getHullSpec().getArmorRating() > 1200)
                        {
                            dmg = 25f;
                        }
                        else if (ship.getHullSpec().getArmorRating() > 1000)
                        {
                            dmg = 20f;
                        }
                        else if (ship.getHullSpec().getArmorRating() > 800)
                        {
                            dmg = 10f;
                        }
                        else if (ship.getHullSpec().getArmorRating() > 600)
                        {
                            dmg = 5f;
                        }
                        else
                        {
                            // Ships with armor rating 600 or less receive no bonus hull damage.
                            return;
                        }

                        // High explosive scaled by armor rating, no EMP.
                        engine.applyDamage(target, beam.getTo(), dmg, DamageType.HIGH_EXPLOSIVE, 0, false, true, beam.getSource());
                    }
                }
            }
        }
    }
}
