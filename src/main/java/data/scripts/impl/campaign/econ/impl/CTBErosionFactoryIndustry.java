/*
 * Colony industry whose behaviour depends on its id. Under CTBErosionFactory it demands six
 * commodities scaled by market size and supplies ctb_erosion_ammo, which is cut back by the
 * largest input shortfall. Under any other id it only demands five commodities at a lower level.
 * advance converts elapsed time to days and adds them up, and the tooltip adds a gray note only
 * for the CTBErosionFactory id.
 */
package data.scripts.impl.campaign.econ.impl;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;

public class CTBErosionFactoryIndustry extends BaseIndustry {

    public static final String upgradeIndustry = "CTBErosionFactory";

    public static String POLLUTION_ID = "pollution";
    public static float DAYS_BEFORE_POLLUTION = 0f;
    public static float DAYS_BEFORE_POLLUTION_PERMANENT = 90f;

    @Override
    public void apply() {

        super.apply(true);
        int size = market.getSize();
        // Demand and supply depend on the id, not on a flag.
        boolean works = upgradeIndustry.equals(getId());
        if (works) {
            // Levels are offsets from market size. For size 6, metals, crew and heavy machinery
            // are 4, rare metals, organics and supplies are 5, and ammo supply is 3.
            demand("metals", size - 2);
            demand("rare_metals", size - 1);
            demand("crew", size - 2);
            demand("heavy_machinery", size - 2);
            demand("organics", size - 1);
            demand("supplies", size - 1);
            supply("ctb_erosion_ammo", size - 3);
            Pair<String, Integer> deficit = this.getMaxDeficit("metals", "rare_metals", "crew", "heavy_machinery", "organics", "supplies");
            // The shortfall counted against output is capped at size minus 2, for example 4 on a
            // size 6 market even if an input is short by 5.
            int maxDeficit = size - 2;
            if (deficit.two > maxDeficit) {
                deficit.two = maxDeficit;
            }
            // Lowers ammo output by the capped shortfall of the worst input; 2 is the index the
            // base class uses to name this adjustment.
            applyDeficitToProduction(2, deficit, "ctb_erosion_ammo");
        } else {
            demand("metals", size - 3);
            demand("crew", size - 3);
            demand("heavy_machinery", size - 3);
            demand("organics", size - 3);
            demand("supplies", size - 3);
        }
        // When the industry isn't functional, supply is emptied and unapply runs after demand is
        // set, so no ammo is offered.
        if (!isFunctional()) {
            supply.clear();
            unapply();
        }
    }

    @Override
    public void unapply() {
        super.unapply();
    }

    @Override
    protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, Industry.IndustryTooltipMode mode) {
        // The note appears in every non-NORMAL tooltip mode, and in NORMAL mode only while the
        // industry is functional.
        if (mode != Industry.IndustryTooltipMode.NORMAL || isFunctional()) {
            boolean works = upgradeIndustry.equals(getId());
            if (works) {
                Misc.getHighlightColor();
                float opad = 10f;
                tooltip.addPara("*Quality bonus only applies for the largest ship producer in the faction.",
                        Misc.getGrayColor(), opad);
            }
        }
    }

    public boolean isDemandLegal(CommodityOnMarketAPI com) {
        return true;
    }

    public boolean isSupplyLegal(CommodityOnMarketAPI com) {
        return true;
    }

    @Override
    protected boolean canImproveToIncreaseProduction() {
        return true;
    }

    public boolean wantsToUseSpecialItem(SpecialItemData data) {
        return false;
    }

    /**
     * Total of elapsed days added in advance; it only grows.
     */
    protected float daysWithFactory = 0f;

    @Override
    public void advance(float amount) {
        super.advance(amount);
        // Converts the elapsed amount into game days through the sector clock before adding it.
        float days = Global.getSector().getClock().convertToDays(amount);
        daysWithFactory += days;
        updatePollutionStatus();
    }

    protected void updatePollutionStatus() {

        if (!market.hasCondition("CTBSpecialOrePollution")) {
            return;
        }
    }

    @Override
    public void setSpecialItem(SpecialItemData special) {
        super.setSpecialItem(special);
    }
}
