/*
 * Makes any ship whose hull ID lacks "_c" immune to hull and engine damage; the mod can go on any
 * ship.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class CTBShieldModuleMod extends BaseHullMod {
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {

    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        if (!ship.getHullSpec().getHullId().contains("_c")){
            // A multiplier of zero cancels all hull damage; the matching engine multiplier does
            // the same for engine damage.
            ship.getMutableStats().getHullDamageTakenMult().modifyMult(id,0);
            ship.getMutableStats().getEngineDamageTakenMult().modifyMult(id,0);
        }
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        return true;
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        return null;
    }
}
