/*
 * Refines custom ores with heavy machinery into metals, rare metals, organics and red crystal, and
 * grants each fleet of the owner a red crystal ration. apply scales demand and supply with market
 * size and limits output by the worst input shortfall. It then registers the ration through
 * CjyToolClass under market id plus industry id, and unapply removes it using the faction recorded
 * at apply.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;

import data.libs.CjyToolClass;

public class CTBRefining extends BaseIndustry {
    protected boolean hasBuff = false;
    /**
     * Owner at the last apply, so unapply removes the ration from the faction it was given to.
     */
    private String appliedFactionId;

    @Override
    public void apply() {
        super.apply(true);

        int size = market.getSize();

        // At size 6 this takes in 3 heavy machinery, 8 ore and 5 rare ore, and puts out 7 metals,
        // 5 rare metals, 5 organics and 5 red crystal.
        demand(Commodities.HEAVY_MACHINERY, size - 3);
        demand("ctb_ore", size + 2);
        demand("ctb_rare_ore", size - 1);

        supply(Commodities.METALS, size + 1);
        supply(Commodities.RARE_METALS, size - 1);
        supply(Commodities.ORGANICS, size - 1);

        supply("ctb_red_crystal", size - 1);

        Pair<String, Integer> deficit;
        // When the aod_core mod is enabled, the refinery also needs water at size − 2, and a water
        // shortfall limits output as well.
        if (Global.getSettings().getModManager().isModEnabled("aod_core")) {
            demand(Commodities.WATER, size - 2);
            deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, Commodities.WATER, "ctb_ore");
            // Two separate deficit sources apply: an ore shortfall limits the base products, and a
            // rare ore shortfall limits red crystal and metals. Metals are therefore held down by
            // whichever input is shorter.
            applyDeficitToProduction(1, deficit,
                    Commodities.METALS, Commodities.RARE_METALS, Commodities.ORGANICS);
            deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, Commodities.WATER, "ctb_rare_ore");
            applyDeficitToProduction(2, deficit,
                    "ctb_red_crystal", Commodities.METALS);
        } else {
            deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, "ctb_ore");
            applyDeficitToProduction(1, deficit,
                    Commodities.METALS, Commodities.RARE_METALS, Commodities.ORGANICS);
            deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, "ctb_rare_ore");
            applyDeficitToProduction(2, deficit,
                    "ctb_red_crystal", Commodities.METALS);
        }

        appliedFactionId = market.getFactionId();
        // The ration is size × 6, so 36 at size 6. It is registered before the functionality
        // check, so it stays in place even when supply is cleared.
        CjyToolClass.setCombatItemData(market.getFactionId(), "ctb_red_crystal", size * 6, market.getId() + id, false);
        if (!isFunctional()) {
            supply.clear();
        }
    }

    @Override
    public void unapply() {
        super.unapply();
        CjyToolClass.unSetCombatItemData(appliedFactionId != null ? appliedFactionId : market.getFactionId(), "ctb_red_crystal", market.getId() + id);
    }

    @Override
    public boolean isAvailableToBuild() {
        if (!super.isAvailableToBuild()) return false;

        return Global.getSector().getPlayerFaction().knowsIndustry(getId());
    }

    @Override
    public boolean showWhenUnavailable() {
        return Global.getSector().getPlayerFaction().knowsIndustry(getId());
    }

    @Override
    protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, IndustryTooltipMode mode) {
        float opad = 10f;
        super.addPostDemandSection(tooltip, hasDemand, mode);

        // The ration section is left out while an industry is being chosen to add and while
        // construction is under way.
        if (mode == IndustryTooltipMode.ADD_INDUSTRY) {
            return;
        }

        if (isBuilding()) {
            return;
        }

        tooltip.addSectionHeading("物资配给", Alignment.TMID, 4f);
        TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_red_crystal").getIconName(), 32);
        text.addPara("势力内每支舰队获得配给： \n %s 单位 %s "
                , opad, Misc.getHighlightColor(),
                market.getSize() * 6 + ""
                , Global.getSettings().getCommoditySpec("ctb_red_crystal").getName());
        tooltip.addImageWithText(opad);
    }

    @Override
    public float getPatherInterest() {
        // Adds 3 on top of the base interest.
        return 3f + super.getPatherInterest();
    }

    @Override
    protected boolean canImproveToIncreaseProduction() {
        return true;
    }
}
