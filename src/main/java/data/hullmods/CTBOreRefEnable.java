/*
 * Hull mod allowed only on a variant carrying CTBSupplyFactory and neither CTBErosionFactoryEnable
 * nor CTBSupplyFactoryEnable, each checked in both the normal and permanent mod lists. It raises
 * the minimum crew by 200, fills description slots with ore, output and machinery commodity names,
 * and adds a tooltip section from CTBSupplyFactory.OrefMap for the ship's fleet member.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class CTBOreRefEnable extends BaseHullMod {
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // Either conflict rules the mod out before the prerequisite is checked.
        if(ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") || ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable")){
            return false;
        }
        if(ship.getVariant().getHullMods().contains("CTBSupplyFactoryEnable") || ship.getVariant().getPermaMods().contains("CTBSupplyFactoryEnable")){
            return false;
        }
        return ship.getVariant().getHullMods().contains("CTBSupplyFactory") || ship.getVariant().getPermaMods().contains("CTBSupplyFactory");
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // Reasons are checked in a different order: a missing prerequisite is reported before any
        // conflict, and only the first failing rule is named.
        if(!ship.getVariant().getHullMods().contains("CTBSupplyFactory") && !ship.getVariant().getPermaMods().contains("CTBSupplyFactory")){
            return "只能安装在蜂后-级补给舰上。";
        }
        if(ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") || ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable")){
            return "与" + Global.getSettings().getHullModSpec("CTBErosionFactoryEnable").getDisplayName() + "冲突！";
        }
        if(ship.getVariant().getHullMods().contains("CTBSupplyFactoryEnable") || ship.getVariant().getPermaMods().contains("CTBSupplyFactoryEnable")){
            return "与" + Global.getSettings().getHullModSpec("CTBSupplyFactoryEnable").getDisplayName() + "冲突！";
        }
        return null;
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        stats.getMinCrewMod().modifyFlat(id, 200f);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return "200";
        // Slot 1 joins four ore names with slashes: the base ore and rare ore plus ctb_ore and
        // ctb_rare_ore.
        if (index == 1) return Global.getSettings().getCommoditySpec(Commodities.ORE).getName() +"/"+Global.getSettings().getCommoditySpec(Commodities.RARE_ORE).getName()+"/"+Global.getSettings().getCommoditySpec("ctb_ore").getName()+"/"+Global.getSettings().getCommoditySpec("ctb_rare_ore").getName();
        if (index == 2) {
            String r = Global.getSettings().getCommoditySpec(Commodities.VOLATILES).getName();
            // Water is listed only when the aod_core mod is enabled, giving the volatiles name, a
            // comma, then the water name.
            if(Global.getSettings().getModManager().isModEnabled("aod_core")){
                r += "," + Global.getSettings().getCommoditySpec("water").getName();
            }
            return r;
        }
        if (index == 3) return Global.getSettings().getCommoditySpec(Commodities.HEAVY_MACHINERY).getName();
        return null;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        if(ship == null){
            return;
        }

        // Looked up by fleet member; a member without an entry gets no heading.
        CTBSupplyFactory.OreRefineryData data = CTBSupplyFactory.OrefMap.get(ship.getFleetMember());

        if(data != null) {
            tooltip.addSectionHeading("内置生产线", Alignment.TMID, 4f);
            data.addProductingTooltip(tooltip, pad);
        }
    }
}
