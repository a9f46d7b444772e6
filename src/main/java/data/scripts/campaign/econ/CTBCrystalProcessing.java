/*
 * An industry that turns heavy machinery, volatiles, metals, organics, rare metals and a custom
 * red crystal into fuel and a custom ammo, with amounts scaled by market size. Each output is cut
 * by the largest shortfall among its own inputs. Supply is cleared when the industry is not
 * functional. The industry is buildable, and shown when unavailable, only once the player faction
 * knows it.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.util.Pair;

public class CTBCrystalProcessing extends BaseIndustry {

    @Override
    public void apply() {
        super.apply(true);

        int size = market.getSize();

        // For example, at size 6 this demands 4 machinery, 3 volatiles, 4 metals, 3 organics, 3
        // rare metals and 4 crystal, and supplies 6 fuel and 4 ammo.
        demand(Commodities.HEAVY_MACHINERY, size - 2);
        demand(Commodities.VOLATILES, size - 3);
        demand(Commodities.METALS, size - 2);
        demand(Commodities.ORGANICS, size - 3);
        demand(Commodities.RARE_METALS, size - 3);
        demand("ctb_red_crystal", size - 2);

        supply(Commodities.FUEL, size);
        supply("ctb_erosion_ammo", size - 2);


        Pair<String, Integer> deficit;



        // Fuel depends only on machinery, volatiles and crystal. Ammo's deficit is taken over a
        // separate input set, so a volatiles shortage does not reduce ammo.
        deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, Commodities.VOLATILES, "ctb_red_crystal");
        applyDeficitToProduction(1, deficit, Commodities.FUEL);

        deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, Commodities.ORGANICS, Commodities.METALS, Commodities.RARE_METALS, "ctb_red_crystal");
        applyDeficitToProduction(1, deficit, "ctb_erosion_ammo");

        if (!isFunctional()) {
            supply.clear();
        }

    }

    @Override
    public boolean showWhenUnavailable() {
        return Global.getSector().getPlayerFaction().knowsIndustry(getId());
    }


    @Override
    public void unapply() {
        super.unapply();
    }

    @Override
    public boolean isAvailableToBuild() {
        boolean isAvailableToBuild = super.isAvailableToBuild();
        if (!isAvailableToBuild) return false;
        return Global.getSector().getPlayerFaction().knowsIndustry(getId());
    }

    @Override
    public float getPatherInterest() {
        // This industry is three points more interesting to Pathers than the base value.
        return 3f + super.getPatherInterest();
    }

    @Override
    protected boolean canImproveToIncreaseProduction() {
        // Unlike CTBBlueHouse, this industry can be improved to raise production.
        return true;
    }
}
