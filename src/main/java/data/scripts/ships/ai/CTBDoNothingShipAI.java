/*
 * A ship AI that gives no combat orders. On each unpaused frame with a live ship, advance drains
 * its hull. For the first seconds it also drives the ship forward, lets it pass through other
 * ships, then restores normal collision. The other interface methods do nothing, report no refit
 * need, and return the flags object made in the constructor and a null config.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

public class CTBDoNothingShipAI implements ShipAIPlugin {
    private final ShipwideAIFlags flags;
    ShipAPI ship;
    float damageTimer, phaseTimer;

    public CTBDoNothingShipAI(ShipAPI ship) {
        flags = new ShipwideAIFlags();
        this.ship = ship;
        this.damageTimer = 0;
        this.phaseTimer = 0;
    }

    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();

        if (engine == null) {
            return;
        }
        if (engine.isPaused()) {
            return;
        }
        if (ship == null || !ship.isAlive()) {
            return;
        }

        damageTimer += amount;

        // bleed one hitpoint every half second, then finish the ship off
        if (damageTimer > 0.5f) {
            // The timer resets to 0 instead of dropping by 0.5, so each tick loses its overshoot.
            // A ship at 100 hitpoints ticks down to 5 in about 47.5 seconds.
            damageTimer = 0;
            if (ship.getHitpoints() > 5) {
                ship.setHitpoints(ship.getHitpoints() - 1);
            } else {
                engine.applyDamage(ship, ship.getLocation(), 1000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
            }
        }
        // accelerate briefly, then switch to fighter collision until the ship is clear
        if (phaseTimer < 20) {
            phaseTimer += amount;

            // The ship accelerates while phaseTimer is under 3. The first frame at 3 or more sets
            // fighter collision and jumps the timer to 5.1, past this block. About 3.9 seconds
            // later the timer passes 9, ship collision returns, and the jump to 21 ends the
            // sequence.
            if (phaseTimer < 5) {
                if (phaseTimer < 3) {
                    ship.giveCommand(ShipCommand.ACCELERATE, null, 1);
                } else {
                    ship.setCollisionClass(CollisionClass.FIGHTER);
                    phaseTimer = 5.1f;
                }
            }

            if (phaseTimer > 9.0f) {
                ship.setCollisionClass(CollisionClass.SHIP);
                phaseTimer = 21.0f;
            }

        }
    }

    public void setDoNotFireDelay(float amount) {
    }

    public void forceCircumstanceEvaluation() {
    }

    public boolean needsRefit() {
        return false;
    }

    public ShipwideAIFlags getAIFlags() {
        return flags;
    }

    public void cancelCurrentManeuver() {
    }

    public ShipAIConfig getConfig() {
        return null;
    }

}
