/*
 * Condition-plugin helpers for setting and reading commodity demand on a market. demand adds a
 * flat modifier, under this condition's mod id, to one industry's demand and does nothing if the
 * market lacks that industry. getMaxDeficit finds the commodity an industry is shortest of,
 * measured against the market's availability.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.util.Pair;

public class CTBConditionPlugin extends BaseMarketConditionPlugin {

    public void demand(String commodityId, int quantity, String industryId) {
        if (market.getIndustry(industryId) != null) {
            market.getIndustry(industryId).getDemand(commodityId).getQuantity().modifyFlat(getModId(), quantity, "基于殖民地规模(" + getName() + ")");
        }
    }

    public Pair<String, Integer> getMaxDeficit(Industry industry, String... commodityIds) {
        Pair<String, Integer> result = new Pair<>();
        result.two = 0;

        for (String id : commodityIds) {
            int demand = (int) industry.getDemand(id).getQuantity().getModifiedValue();
            CommodityOnMarketAPI com1 = market.getCommodityData(id);
            int available = com1.getAvailable();
            // The shortfall is floored at zero, so for demand 5 and available 3 it is 2. Only a
            // strictly larger shortfall replaces the current one, so ties keep the first id. With
            // no shortage, one stays unset and two stays 0.
            int deficit = Math.max(demand - available, 0);
            if (deficit > result.two) {
                result.one = id;
                result.two = deficit;
            }
        }
        return result;
    }
    public MutableStat getDemand(String id){
        return market.getCommodityData(id).getDemand().getDemand();
    }
}
