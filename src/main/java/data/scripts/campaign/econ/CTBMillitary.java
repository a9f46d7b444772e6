/*
 * Gives per-fleet rations of red crystal and erosion ammo to the owner of a market with a patrol
 * HQ, military base or high command. apply picks the first of those industries present and
 * registers demand for both items against it. Each ration comes from market size, a base demand
 * for the functioning tier, and that industry's shortfall, and the player faction gets the same
 * rations while commissioned by the owner. Entries go through CjyToolClass under a key of primary
 * entity id, owner faction id and condition id. unapply removes all four entries under the faction
 * recorded by apply, and the tooltip repeats the same arithmetic.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.ids.Industries;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;

import data.libs.CjyToolClass;

public class CTBMillitary extends CTBConditionPlugin {
    /**
     * Owner at the last apply; unapply falls back to the current owner only when this is still
     * null.
     */
    private String appliedFactionId;

    public void apply(String id) {
        int size = market.getSize();
        // Because the faction id is part of the key, a change of owner produces a new key, so
        // unapply rebuilds it with the recorded faction.
        String id_ = market.getPrimaryEntity().getId() + market.getFactionId() + id;
        appliedFactionId = market.getFactionId();
        // Without a functioning military industry, the entries for both owner and player are set
        // to 0 rather than removed.
        if (!isFunctional()) {
            CjyToolClass.setCombatItemData(market.getFactionId(), "ctb_red_crystal", 0, id_, false);
            CjyToolClass.setCombatItemData(market.getFactionId(), "ctb_erosion_ammo", 0, id_, false);
            CjyToolClass.setCombatItemData(Factions.PLAYER, "ctb_red_crystal", 0, id_, false);
            CjyToolClass.setCombatItemData(Factions.PLAYER, "ctb_erosion_ammo", 0, id_, false);
        } else {
            String industryId;
            // The industry is chosen by presence in this order, so its deficit is read even when a
            // different tier is the one that is functioning.
            if (market.hasIndustry(Industries.PATROLHQ)) {
                industryId = Industries.PATROLHQ;
            } else if (market.hasIndustry(Industries.MILITARYBASE)) {
                industryId = Industries.MILITARYBASE;
            } else if (market.hasIndustry(Industries.HIGHCOMMAND)) {
                industryId = Industries.HIGHCOMMAND;
            } else {
                return;
            }
            Industry industry = market.getIndustry(industryId);
            // At size 6 with a functioning military base, both demands are 6 − 3 + 2 = 5.
            demand("ctb_red_crystal", size - 3 + getBaseDemand(), industryId);
            demand("ctb_erosion_ammo", size - 3 + getBaseDemand(), industryId);
            //按短缺程度计算舰队物资配给，签约势力时同样作用于玩家
            Pair<String, Integer> deficit;
            deficit = getMaxDeficit(industry, "ctb_red_crystal");
            // With no shortfall this gives 5 × 6 = 30 red crystal per fleet. A shortfall of 2 cuts
            // it to 18, and a shortfall of 5 or more cuts it to 0.
            CjyToolClass.setCombatItemData(market.getFactionId(), "ctb_red_crystal",
                    Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 6), id_, false);
            // The player shares the ration only while commissioned by this market's owner;
            // otherwise any earlier player entry under this key is removed.
            if (
                    Misc.getCommissionFactionId() != null &&
                            Misc.getCommissionFactionId().contentEquals(market.getFactionId())) {
                CjyToolClass.setCombatItemData(Factions.PLAYER, "ctb_red_crystal",
                        Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 6), id_, false);
            } else {
                CjyToolClass.unSetCombatItemData(Factions.PLAYER, "ctb_red_crystal", id_);
            }
            deficit = getMaxDeficit(industry, "ctb_erosion_ammo");
            // Erosion ammo uses the same base at twice the rate: 5 × 12 = 60 per fleet with no
            // shortfall.
            CjyToolClass.setCombatItemData(market.getFactionId(), "ctb_erosion_ammo",
                    Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 12), id_, false);
            if (
                    Misc.getCommissionFactionId() != null &&
                            Misc.getCommissionFactionId().contentEquals(market.getFactionId())) {
                CjyToolClass.setCombatItemData(Factions.PLAYER, "ctb_erosion_ammo",
                        Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 12), id_, false);

            } else {
                CjyToolClass.unSetCombatItemData(Factions.PLAYER, "ctb_erosion_ammo", id_);
            }
        }
    }

    public void unapply(String id) {
        String factionId = appliedFactionId != null ? appliedFactionId : market.getFactionId();
        String id_ = market.getPrimaryEntity().getId() + factionId + id;
        // Also removes the player entries, whether or not they were ever set.
        CjyToolClass.unSetCombatItemData(factionId, "ctb_red_crystal", id_);
        CjyToolClass.unSetCombatItemData(factionId, "ctb_erosion_ammo", id_);
        CjyToolClass.unSetCombatItemData(Factions.PLAYER, "ctb_red_crystal", id_);
        CjyToolClass.unSetCombatItemData(Factions.PLAYER, "ctb_erosion_ammo", id_);
    }

    /**
     * True when any of the three military industries is present and functional.
     */
    boolean isFunctional() {
        if (market.hasIndustry(Industries.PATROLHQ) && market.getIndustry(Industries.PATROLHQ).isFunctional()) {
            return true;
        }
        if (market.hasIndustry(Industries.MILITARYBASE) && market.getIndustry(Industries.MILITARYBASE).isFunctional()) {
            return true;
        }
        if (market.hasIndustry(Industries.HIGHCOMMAND) && market.getIndustry(Industries.HIGHCOMMAND).isFunctional()) {
            return true;
        }
        return false;
    }

    /**
     * Base demand rises with tier, checked in the order patrol HQ 1, military base 2, high command
     * 3. It returns 0 when none is functioning, leaving size − 3.
     */
    int getBaseDemand() {
        if (market.hasIndustry(Industries.PATROLHQ) && market.getIndustry(Industries.PATROLHQ).isFunctional()) {
            return 1;
        }
        if (market.hasIndustry(Industries.MILITARYBASE) && market.getIndustry(Industries.MILITARYBASE).isFunctional()) {
            return 2;
        }
        if (market.hasIndustry(Industries.HIGHCOMMAND) && market.getIndustry(Industries.HIGHCOMMAND).isFunctional()) {
            return 3;
        }
        return 0;
    }

    @Override
    public MutableStat getDemand(String id) {
        return super.getDemand(id);
    }

    @Override
    protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
        super.createTooltipAfterDescription(tooltip, expanded);

        int size = market.getSize();
        String industryId;
        if (market.hasIndustry(Industries.PATROLHQ)) {
            industryId = Industries.PATROLHQ;
        } else if (market.hasIndustry(Industries.MILITARYBASE)) {
            industryId = Industries.MILITARYBASE;
        } else if (market.hasIndustry(Industries.HIGHCOMMAND)) {
            industryId = Industries.HIGHCOMMAND;
        } else {
            return;
        }
        Industry industry = market.getIndustry(industryId);
        Pair<String, Integer> deficit;
        deficit = getMaxDeficit(industry, "ctb_red_crystal");
        // Same formulas as apply, so the displayed figures match the registered rations.
        int buffNumber = Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 6);
        deficit = getMaxDeficit(industry, "ctb_erosion_ammo");
        int buffNumber2 = Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 12);
        // Each positive ration gets a line saying how much more of that item each fleet receives.
        // A further line tells a commissioned player that the rations apply to their fleets too.
        if (isFunctional()) {
            if (buffNumber > 0) {
                tooltip.addPara("每支舰队增加 %s" + Global.getSettings().getCommoditySpec("ctb_red_crystal").getName() + "配给。", 10f, Misc.getHighlightColor()
                        , buffNumber + "");
            }
            if (buffNumber2 > 0) {
                tooltip.addPara("每支舰队增加 %s" + Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName() + "配给。", 10f, Misc.getHighlightColor(), buffNumber2 + "");
            }
            if ((buffNumber > 0 || buffNumber2 > 0) && Misc.getCommissionFactionId() != null &&
                    Misc.getCommissionFactionId().contentEquals(market.getFactionId())) {
                tooltip.addPara("由于你与该势力签订了雇佣协议，物资配给对于你的舰队同样生效。", 10f);
            }
        } else {
            // Otherwise the tooltip names the chosen industry as the one the market needs for the
            // special supply.
            tooltip.addPara("该殖民地拥有 %s时对本势力舰队进行特殊物资补给。", 10f, Misc.getHighlightColor(),
                    Global.getSettings().getIndustrySpec(industryId).getName());
        }
    }
}
