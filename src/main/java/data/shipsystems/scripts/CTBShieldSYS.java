/*
 * Turns a ship's custom shield on while the system is applied and off when unapplied, and answers
 * whether the system may be used. It prefers the shield held by the ship's energy core script.
 * Failing that, it uses a CTBShieldManager stored in the combat data plugin under the ship id plus
 * CTBShieldManager, creating and registering one on first use. All three methods share that lookup
 * order, so they always act on the same shield object.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.hullmods.energycore.CTBShieldManager;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

public class CTBShieldSYS extends BaseShipSystemScript
{
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        // Skips ships not in play; unapply has no such check.
        if (stats.getEntity() == null || !Global.getCombatEngine().isEntityInPlay(stats.getEntity())) return;
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        if (dataplugin != null) {
            // The energy core shield takes precedence over any stored manager.
            CTBEnergyCoreScript script = dataplugin.getEnergyCoreScript((ShipAPI) stats.getEntity(), false);
            if(script != null && script.getShield(false) != null){
                script.getShield(false).Toogle(true);
            }else{
                ShipAPI ship = (ShipAPI) stats.getEntity();
                if (dataplugin.getCTBCombatData().containsKey(ship.getId() + "CTBShieldManager")) {
                    ((CTBShieldManager) dataplugin.getCTBCombatData().get(ship.getId() + "CTBShieldManager")).Toogle(true);
                } else {
                    // The new manager is registered so later calls, including unapply and
                    // isUsable, reuse this same instance.
                    CTBShieldManager manager = new CTBShieldManager(ship);
                    manager.Toogle(true);
                    dataplugin.addCTBCombatData(ship.getId() + "CTBShieldManager", manager);
                }
            }
        }
    }

    public void unapply(MutableShipStatsAPI stats, String id) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        if (dataplugin != null) {
            CTBEnergyCoreScript script = dataplugin.getEnergyCoreScript((ShipAPI) stats.getEntity(), false);
            if(script != null && script.getShield(false) != null){
                script.getShield(false).Toogle(false);
            }else {
                ShipAPI ship = (ShipAPI) stats.getEntity();
                if (dataplugin.getCTBCombatData().containsKey(ship.getId() + "CTBShieldManager")) {
                    ((CTBShieldManager) dataplugin.getCTBCombatData().get(ship.getId() + "CTBShieldManager")).Toogle(false);
                } else {
                    // Even switching off creates and registers a manager if none exists yet.
                    CTBShieldManager manager = new CTBShieldManager(ship);
                    manager.Toogle(false);
                    dataplugin.addCTBCombatData(ship.getId() + "CTBShieldManager", manager);
                }
            }
        }
    }
    
    @Override
    public boolean isUsable(ShipSystemAPI system,ShipAPI ship) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        if(dataplugin != null){
            CTBEnergyCoreScript script = dataplugin.getEnergyCoreScript(ship,false);
            if(script != null && script.getShield(false) != null){
                return script.getShield(false).canEnableShield();
            }
            if(dataplugin.getCTBCombatData().containsKey(ship.getId() + "CTBShieldManager")){
                return ((CTBShieldManager)dataplugin.getCTBCombatData().get(ship.getId() + "CTBShieldManager")).canEnableShield();
            }
            // A first query also creates and stores the manager.
            CTBShieldManager manager = new CTBShieldManager(ship);
            dataplugin.addCTBCombatData(ship.getId() + "CTBShieldManager", manager);
            return manager.canEnableShield();
        }
        // Without the combat data plugin the system is never usable.
        return false;
    }

    public StatusData getStatusData(int index, State state, float effectLevel) {
        if (index == 0) return new StatusData("护盾激活 ", false);
        else return null;
    }
}
