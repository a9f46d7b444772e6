/*
 * Each frame, looks up the ship's energy core script through the combat data plugin. If there is
 * none, an active system is switched off. Otherwise an idle system is switched on when energy is
 * below 60%, an enemy is within 800 units, the ship is pursuing, or damage is incoming.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import org.lwjgl.util.vector.Vector2f;

public class CTBEnergyCoreSysAI implements ShipSystemAIScript {
    private ShipSystemAPI system;
    private CombatEngineAPI engine;
    private ShipwideAIFlags flags;
    private ShipAPI ship;


    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir,
                        ShipAPI target) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        CTBEnergyCoreScript script = dataplugin.getEnergyCoreScript(ship, false);
        if (script == null) {
            // useSystem is called while the system is active in order to turn it off when there is
            // no core script.
            if (system.isActive()) ship.useSystem();
            return;
        }
        if (!system.isActive()) {
            // Any one condition is enough. While a script exists, this AI never turns an active
            // system off.
            if (script.getEnergyLevel() < 0.6 ||
                    !CjyToolClass.getNearbyEnemies(ship, 800, null, false).isEmpty() ||
                    flags.hasFlag(ShipwideAIFlags.AIFlags.PURSUING) ||
                    flags.hasFlag(ShipwideAIFlags.AIFlags.HAS_INCOMING_DAMAGE))
                ship.useSystem();
        }
    }

    /**
     * Must run before advance, which reads every field stored here.
     */
    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.engine = engine;
        this.system = system;
        this.ship = ship;
        this.flags = flags;
    }
}
