/*
 * Builds four blank independent persons at construction, registers each in the given market's comm
 * directory, and records the trade type the object was created for. The four persons are fixed for
 * the object's lifetime and are stored with the market reference and the trade type.
 */
package data.scripts.campaign.bar.events.market;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.campaign.bar.events.CTBBarShopEvent;

import java.util.Random;

public class CTB_OnSaleListSettings {

    private final PersonAPI Commodity1;
    private final PersonAPI Commodity2;
    private final PersonAPI Commodity3;
    private final PersonAPI Commodity4;

    private final MarketAPI market;

    /**
     * Holds the trade type passed to the constructor; it is set by init.
     */
    private CTBBarShopEvent.TradeType Onsale;

    public CTB_OnSaleListSettings(MarketAPI market, CTBBarShopEvent.TradeType onSaleType) {
        // register four blank persons in the market's comm directory
        this.market = market;
        Commodity1 = createPersonNull();
        Commodity2 = createPersonNull();
        Commodity3 = createPersonNull();
        Commodity4 = createPersonNull();
        market.getCommDirectory().addPerson(Commodity1);
        market.getCommDirectory().addPerson(Commodity2);
        market.getCommDirectory().addPerson(Commodity3);
        market.getCommDirectory().addPerson(Commodity4);

        // Runs after all four persons are in the directory and stores the trade type.
        init(onSaleType);
    }

    public void reSet() {
    }

    private void init(CTBBarShopEvent.TradeType onSaleType) {
        Onsale = onSaleType;
        if (onSaleType == CTBBarShopEvent.TradeType.Commodity || onSaleType == CTBBarShopEvent.TradeType.Weapon
                || onSaleType == CTBBarShopEvent.TradeType.SpecialItem) {
        }
    }

    /**
     * Creates a random independent person with empty name, rank and post.
     */
    private PersonAPI createPersonNull() {
        // Each call draws a fresh seed from Misc.random, so every person gets its own seeded
        // generator, and the gender is always female.
        PersonAPI ps = Global.getSector().getFaction(
                "independent").createRandomPerson(FullName.Gender.FEMALE, new Random(Misc.random.nextLong()));
        // The generated name is replaced with empty first and last names, and the rank and post
        // ids are blanked too.
        ps.getName().setFirst("");
        ps.getName().setLast("");
        ps.setRankId("");
        ps.setPostId("");
        return ps;
    }

    private class cmdts {
        private final PersonAPI ps;
        private boolean show_on_list;

        public cmdts(PersonAPI ps) {
            this.ps = ps;
        }
    }

}
