/*
 * Decides each frame whether an AI-controlled carrier should trigger its takeoff system, using
 * fighter counts reported by a CTBCarrierManager. init must run first: it finds the manager among
 * the ship's weapons and stores the ship, system and engine. advance then does nothing during
 * cooldown. While the system is active it shuts it off once no fighters are waiting. While it is
 * idle it re-checks about once a second whether an enemy is in range and enough fighters are
 * waiting to launch.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.impl.CTBCarrierManager;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBCarrierTakeoffSYSAI implements ShipSystemAIScript {
    private CTBCarrierManager tower = null;
    private ShipSystemAPI system;
    private CombatEngineAPI engine;
    private ShipwideAIFlags flags;
    private ShipAPI ship;
    /**
     * Seconds since the last idle-state decision; checks run only once it passes 1 second, and it
     * then resets to 0.
     */
    float timer = 0f;

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir,
                        ShipAPI target) {
        if (engine == null) {
            return;
        }

        if (engine.isPaused()) {
            return;
        }

        // Returning here also stops the timer, so it only counts time outside cooldown.
        if (system.getCooldownRemaining() > 0) return;
        timer += amount;
        if (system.isActive()) {
            if (tower.getWaitingForTakeoffNum() == 0) system.deactivate();
        } else {
            // With a full load, the only requirement is an enemy within 12000 units.
            if (tower.isFullLoaded()) {
                if (timer > 1) {
                    timer = 0;
                    if (AIUtils.getNearestEnemy(ship) != null && MathUtils.getDistance(ship, AIUtils.getNearestEnemy(ship)) < 12000) {
                        ship.useSystem();
                    }
                }
            } else {
                if (tower.Ready() && timer > 1) {
                    timer = 0;
                    if (AIUtils.getNearestEnemy(ship) != null) {
                        // Inside the 2500 to 12000 band, launching depends on fighter counts.
                        // Outside it, with the nearest enemy closer than 2500 or at least 12000
                        // away, the system fires regardless of counts.
                        if (MathUtils.getDistance(ship, AIUtils.getNearestEnemy(ship)) < 12000 && MathUtils.getDistance(ship, AIUtils.getNearestEnemy(ship)) > 2500) {
                            if (tower.getCurrFighterNum() > 0) {
                                if (tower.getCurrFighterNum() - tower.getWaitingForTakeoffNum() == 0) {
                                    // Every current fighter is waiting, so launch only if more
                                    // than 60% of the maximum are waiting; with a maximum of 10
                                    // that means at least 7.
                                    if (tower.getWaitingForTakeoffNum() > (tower.getMaxFighterNum() * 0.6)) {
                                        ship.useSystem();
                                    }
                                } else if (tower.getCurrFighterNum() - tower.getWaitingForTakeoffNum() > tower.getWaitingForTakeoffNum()) {
                                    // Otherwise launch when fighters not waiting outnumber those
                                    // waiting; for example, 8 current with 3 waiting gives 5 > 3.
                                    ship.useSystem();
                                }
                            }
                        } else {
                            ship.useSystem();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        for (WeaponAPI weap : ship.getAllWeapons()) {
            if (weap == null || !weap.getId().contains("ctb_carriermanager")) continue;
            // The first weapon whose id contains "ctb_carriermanager" supplies the manager through
            // its effect plugin; later matches are ignored.
            this.tower = (CTBCarrierManager) weap.getEffectPlugin();
            break;
        }
        this.engine = engine;
        this.system = system;
        this.ship = ship;
        this.flags = flags;
    }
}
