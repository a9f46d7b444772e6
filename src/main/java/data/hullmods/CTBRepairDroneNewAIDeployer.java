/*
 * Replaces a living drone's stock DroneAI with CTBRepairSysDroneAI, built from the old AI's
 * mothership, that mothership's system as a drone launcher, and the old AI itself.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.combat.ai.system.drones.DroneAI;

import data.scripts.ships.ai.CTBRepairSysDroneAI;

public class CTBRepairDroneNewAIDeployer extends BaseHullMod {
    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        if (ship==null||ship.isHulk()||!ship.isAlive()) return;
        // Once the new AI is installed, this check stops it from being wrapped again on later
        // frames.
        if (ship.getShipAI() instanceof CTBRepairSysDroneAI) return;
        if (ship.getShipAI() instanceof DroneAI){
            DroneAI originAI = (DroneAI)ship.getShipAI();
            CTBRepairSysDroneAI newAI = new CTBRepairSysDroneAI(ship,originAI.getMothership(),(DroneLauncherShipSystemAPI) originAI.getMothership().getSystem(),originAI);
            ship.setShipAI(newAI);
        }
    }
}
