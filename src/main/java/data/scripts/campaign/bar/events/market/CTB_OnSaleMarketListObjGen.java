/*
 * Places one hidden neutral station in a star system and attaches a new hidden market to it. A
 * named system is used when it exists. Otherwise a system is picked from those holding a market
 * whose primary entity is a planet, and nothing is created if none qualifies. The station orbits
 * the system's star at a random angle and distance, and its market is stripped of any people it
 * starts with.
 */
package data.scripts.campaign.bar.events.market;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.util.WeightedRandomPicker;

public class CTB_OnSaleMarketListObjGen {
    /**
     * Used as both the custom entity id and the market id.
     */
    private static final String marketId = "CTB_ListObj";

    public static void ObjGenerator() {
        // 优先使用指定星系，否则从有行星市场的星系中随机选一个
        StarSystemAPI system = Global.getSector().getStarSystem("Penelope's Star");
        if (system == null) {
            WeightedRandomPicker<StarSystemAPI> picker = new WeightedRandomPicker<>();

            for (MarketAPI market : Global.getSector().getEconomy().getMarketsCopy()) {
                if (market.getContainingLocation() instanceof StarSystemAPI
                        && market.getPrimaryEntity() instanceof PlanetAPI) {
                    // A system is added once for each qualifying market, all at equal weight. A
                    // system with three planet markets is therefore three times as likely as one
                    // with a single market.
                    picker.add((StarSystemAPI) market.getContainingLocation());
                }
            }
            system = picker.pick();
        }
        // Stops here when neither the named lookup nor the picker yields a system.
        if (system == null) return;

        SectorEntityToken CTB_ListObj = system.addCustomEntity(marketId, "", "station_side00", "neutral");

        // Gives a start angle of 0–360 degrees, an orbit radius of 2000–4000 and an orbit period
        // of 100–200 days.
        CTB_ListObj.setCircularOrbit(system.getStar(),
                (int) (Math.random() * 360f),
                (2000 + (float) Math.random() * 2000),
                (100f + (float) Math.random() * 100));

        CTB_ListObj.setCustomDescriptionId("CTB_ListObj");

        // The same flag is set through both memory accessors.
        CTB_ListObj.getMemory().set("$CTB_TraderList", true);
        CTB_ListObj.getMemoryWithoutUpdate().set("$CTB_TraderList", true);

        //为market配置好实体
        MarketAPI newMarket = Global.getFactory().createMarket(marketId, CTB_ListObj.getName(), 2);
        newMarket.setFactionId("neutral");
        newMarket.setPrimaryEntity(CTB_ListObj);
        newMarket.setHidden(true);

        //存市场
        CTB_ListObj.setMarket(newMarket);

        // Removes each person from both the market and its comm directory.
        for (PersonAPI person : newMarket.getPeopleCopy()) {
            newMarket.removePerson(person);
            newMarket.getCommDirectory().removePerson(person);
        }
    }
}
