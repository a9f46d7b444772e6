/*
 * Hull mod that doubles missile maximum turn rate and multiplies missile turn acceleration by 1.5
 * on the ship's stats before the ship is built.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class CTBMslBuff extends BaseHullMod {
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        stats.getMissileMaxTurnRateBonus().modifyMult(id, 2f);
        stats.getMissileTurnAccelerationBonus().modifyMult(id, 1.5f);
    }
}
