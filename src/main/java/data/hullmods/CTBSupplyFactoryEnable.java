/*
 * Decides whether this hullmod fits a ship and shows what it offers. It fits only when the
 * variant, as a normal or a permanent hullmod, already carries "CTBSupplyFactory" and carries
 * neither "CTBErosionFactoryEnable" nor "CTBOreRefEnable". Once installed it adds 200 to minimum
 * crew and fills description slots with commodity names. The tooltip reads the production data
 * that CTBSupplyFactory keeps in its static facMap, keyed by fleet member.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class CTBSupplyFactoryEnable extends BaseHullMod {
    public CTBSupplyFactoryEnable() {
    }

    public boolean isApplicableToShip(ShipAPI ship) {
        // Both conflicting hullmods are checked before the base hullmod, so either conflict
        // rejects the ship even when "CTBSupplyFactory" is present.
        if (!ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") && !ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable")) {
            if (!ship.getVariant().getHullMods().contains("CTBOreRefEnable") && !ship.getVariant().getPermaMods().contains("CTBOreRefEnable")) {
                return ship.getVariant().getHullMods().contains("CTBSupplyFactory") || ship.getVariant().getPermaMods().contains("CTBSupplyFactory");
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public String getUnapplicableReason(ShipAPI ship) {
        // The reason checks run in a fixed order: a missing base hullmod first, then the
        // erosion-factory conflict, then the ore-refinery conflict. If both conflicts are present,
        // only the erosion-factory one is named.
        if (!ship.getVariant().getHullMods().contains("CTBSupplyFactory") && !ship.getVariant().getPermaMods().contains("CTBSupplyFactory")) {
            return "只能安装在蜂后-级补给舰上。";
        } else if (!ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") && !ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable")) {
            return !ship.getVariant().getHullMods().contains("CTBOreRefEnable") && !ship.getVariant().getPermaMods().contains("CTBOreRefEnable") ? null : "与" + Global.getSettings().getHullModSpec("CTBOreRefEnable").getDisplayName() + "冲突！";
        } else {
            return "与" + Global.getSettings().getHullModSpec("CTBErosionFactoryEnable").getDisplayName() + "冲突！";
        }
    }

    public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // This flat 200 is the figure that description slot 0 shows, so the two must change
        // together.
        stats.getMinCrewMod().modifyFlat(id, 200.0F);
    }

    public String getDescriptionParam(int index, HullSize hullSize, ShipAPI ship) {
        if (index == 0) {
            return "200";
        } else if (index == 1) {
            return Global.getSettings().getCommoditySpec("metals").getName();
        } else if (index == 2) {
            return Global.getSettings().getCommoditySpec("volatiles").getName();
        } else if (index == 3) {
            return Global.getSettings().getCommoditySpec("organics").getName();
        } else if (index == 4) {
            return Global.getSettings().getCommoditySpec("food").getName();
        } else if (index == 5) {
            return Global.getSettings().getCommoditySpec("supplies").getName();
        } else {
            // Any index outside 0 to 6 returns null.
            return index == 6 ? Global.getSettings().getCommoditySpec("heavy_machinery").getName() : null;
        }
    }

    public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10.0F;
        if (ship != null) {
            // This lookup has no entry until CTBSupplyFactory has stored one for this fleet
            // member, and without an entry the section is not added at all.
            CTBSupplyFactory.SFactoryData data1 = CTBSupplyFactory.facMap.get(ship.getFleetMember());
            if (data1 != null) {
                tooltip.addSectionHeading("内置生产线", Alignment.TMID, 4.0F);
                data1.addProductingTooltip(tooltip, pad);
            }
        }
    }
}
