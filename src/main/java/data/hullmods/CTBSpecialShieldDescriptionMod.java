/*
 * Supplies the tooltip values: the fixed basic shield efficiency, then the ship's efficiency from
 * CTBShieldManager.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;

import data.hullmods.energycore.CTBShieldManager;

public class CTBSpecialShieldDescriptionMod extends BaseHullMod {
    public static final float BASIC_SHIELD_EFFICIENCY = 0.8f;
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        // Index 0 gives the constant 0.8, index 1 gives the live value, and any other index gives
        // null.
        if (index==0) return BASIC_SHIELD_EFFICIENCY+"";
        else if (index==1) return CTBShieldManager.getShieldEfficiency(ship) + "";
        else return null;
    }
}
