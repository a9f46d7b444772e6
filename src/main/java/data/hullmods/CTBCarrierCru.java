/*
 * Swaps the sprite of a carrier hull that has no fighter wings fitted and doubles its flux
 * dissipation and capacity once the ship is built. The combat hook does nothing, and the tooltip
 * shows the bonus as 100%.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;

public class CTBCarrierCru extends BaseHullMod {

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        if(ship.getVariant().getWings().isEmpty()){
            // The sprite centre is saved before the swap so the new sprite can be re-anchored at
            // the same point, because its own centre may differ.
            float x = ship.getSpriteAPI().getCenterX();
            float y = ship.getSpriteAPI().getCenterY();
            ship.setSprite("CTB_Ship", "ctb_tundrawalker_red");
            ship.getSpriteAPI().setCenter(x, y);
            ship.getMutableStats().getFluxDissipation().modifyMult(id, 2f);
            ship.getMutableStats().getFluxCapacity().modifyMult(id, 2f);
        }
    }
    public void advanceInCombat(ShipAPI ship,float amount){
        return;
    }
        public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {

        if (index == 0) return "100%";
        return null;
    }
}
