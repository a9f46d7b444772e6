/*
 * Hullmod that can only be fitted alongside CTBEnergyCore. It cuts peak combat-readiness time to
 * 80% and halves overload duration, and it gives fixed values to its description.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class CTBCorePowerLimit extends BaseHullMod {
    public boolean isApplicableToShip(ShipAPI ship) {
         return (ship.getVariant().hasHullMod("CTBEnergyCore"));
    }
    public String getUnapplicableReason(ShipAPI ship) {
        // This reason text says the ship has no energy core; the empty string is reached only when
        // the requirement is met.
        if (!ship.getVariant().hasHullMod("CTBEnergyCore")) return "该船没有能量核心";
        return "";
    }
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
            stats.getPeakCRDuration().modifyMult(id,0.8f);
            stats.getOverloadTimeMod().modifyMult(id,0.5f);
    }

    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // The description values are literal text. "3" matches the tripled core output that
        // CTBEnergyCore's tooltip shows when this mod is fitted, and "20%" matches the 0.8 peak-CR
        // multiplier.
        if (index == 0) return "3";
        if (index == 1) return "50%";
        if (index == 2) return "1.5";
        if (index == 3) return "20%";
        return null;
    }

    public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        return null;
    }
}
