/*
 * Adds the ctb_rebel_station industry to arden_prime in a new game. It checks that the market
 * holds a CTBRebelStation, that the industry reports itself unavailable to build, and that it is
 * not shown while unavailable.
 */
package data.scripts.campaign.econ;

import static org.junit.Assert.*;

import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.junit.Test;

/** The rebel station industry (industries.csv ctb_rebel_station) on a market of the new game. */
public class CTBRebelStationTest {
	@Test
	public void theRebelStationCanNeverBeBuiltAndIsHiddenFromTheBuildList() throws Exception {
		Market market = (Market) ((Economy) NewGame.start(ModLoader.load(new File("."))).getEconomy()).getMarket("arden_prime");
		// Added directly by id, so the instance exists even though isAvailableToBuild reports
		// false.
		market.addIndustry("ctb_rebel_station");
		BaseIndustry station = (BaseIndustry) market.getIndustry("ctb_rebel_station");
		assertTrue(station instanceof CTBRebelStation);
		assertFalse(station.isAvailableToBuild());
		assertFalse(station.showWhenUnavailable());
	}
}
