/*
 * Gives each ship built with this hull mod a new CTBLaserWeaponRangeModifier listener, and fills
 * description slot 0 with 15% for the normal text and 25% for the S-mod text; other slots get
 * null.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.weapons.listeners.CTBLaserWeaponRangeModifier;

public class CTBLaserTargetingMod extends BaseHullMod {
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        ship.addListener(new CTBLaserWeaponRangeModifier());
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if(index == 0) return "15%";
        return null;
    }

    @Override
    public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if(index == 0) return "25%";
        return null;
    }
}
