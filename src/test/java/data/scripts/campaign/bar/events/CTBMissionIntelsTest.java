/*
 * Drives the mod's mission chain through a fresh sector and checks the intel entries it posts.
 * Each test starts a new game from the mod folder, then takes the stage-four delivery job at the
 * home market's bar through takeTheDeliveryJob. deliver then fires the delivery rule, and the test
 * advances campaign time to see when each intel ends. The fields sector, market and cargo are
 * rebuilt before every test, so no state carries between tests.
 */
package data.scripts.campaign.bar.events;

import static data.scripts.campaign.bar.events.CTBBarShopEventTest.pick;
import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoAPI.CargoItemType;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.campaign.Bar;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Rules;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.ui.InteractionDialog;
import com.fs.starfarer.campaign.ui.Tooltip;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.CTBModPlugin;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** The intel entries of Alpha's delivery job, its aftermath and the blueprint package. */
public class CTBMissionIntelsTest {
	/**
	 * newGame rebuilds these before each test. cargo is the player fleet's cargo, which the tests
	 * stock with goods before each delivery.
	 */
	private Sector sector;
	private MarketAPI market;
	private CargoAPI cargo;

	@Before
	public void newGame() throws Exception {
		sector = NewGame.start(ModLoader.load(new File(".")));
		market = ((Economy) sector.getEconomy()).getMarket(NewGame.HOME_MARKET);
		cargo = sector.getPlayerFleet().getCargo();
	}

	/** Takes Alpha's delivery job (stage 4) at the bar and returns its intel. */
	private CTBDelivPlanetIntel takeTheDeliveryJob() {
		// Creates the mission event and forces it to stage 4 before the bar is opened, so the job
		// the bar offers is the delivery one.
		CTBBarShopEvent.CreatMissionEvent();
		CTBBarMissionEvent.setEventStage(CTBBarMissionEvent.Stage4);
		Bar bar = new Bar(market);
		pick(bar, bar.getEvent(CTBBarMissionEvent.class));
		// Reads the details, accepts and leaves. The job's intel is then taken as the first
		// CTBDelivPlanetIntel in the intel manager.
		for (Object o : new Object[]{CTBBarMissionEvent.OptionId.DETAIL, CTBBarMissionEvent.OptionId.ACCEPT, CTBBarMissionEvent.OptionId.LEAVE}) pick(bar, o);
		return (CTBDelivPlanetIntel) sector.getIntelManager().getIntel(CTBDelivPlanetIntel.class).get(0);
	}

	private void deliver() {
		// Selects the "ctb_mission_deliver" option at the home market's primary entity, using that
		// entity's memory map. The test fails unless the option was taken.
		InteractionDialog dialog = new InteractionDialog(market.getPrimaryEntity());
		assertTrue(Rules.current.selectOption(dialog, Rules.memoryMap(market.getPrimaryEntity()), "ctb_mission_deliver"));
	}

	private static Tooltip describe(com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin intel) {
		// Renders the small description into a fresh Tooltip at 300 by 300, so tests can read its
		// text lines and the cargo it lists.
		Tooltip t = new Tooltip();
		intel.createSmallDescription(t, 300f, 300f);
		return t;
	}

	@Test
	public void theDeliveryIntelMarksThePlanetListsWhatIsOwedAndEndsWithTheStations() {
		CTBDelivPlanetIntel intel = takeTheDeliveryJob();
		assertTrue(CTBModPlugin.getStrangePlanet().getMemoryWithoutUpdate().getBoolean("$isImportant"));
		// 300 metals handed over leave 700 owed, so the first owed listing starts at 1000 metals.
		cargo.addCommodity("metals", 300f);
		deliver();
		assertEquals(700f, describe(intel).cargo.get(0).getCommodityQuantity("metals"), 0f);
		// A partial delivery leaves the intel open after a full day.
		sector.advance(1f);
		assertFalse(intel.isEnded());

		// 1500 of each good covers everything still owed. This delivery completes the job, the
		// intel closes within a tenth of a day, the planet loses its important flag and the name
		// ends in " - Closed".
		for (String id : new String[]{"metals", "rare_metals", "heavy_machinery", "supplies", "crew"}) cargo.addCommodity(id, 1500f);
		deliver();
		sector.advance(0.1f);
		assertTrue(intel.isEnded());
		assertFalse(CTBModPlugin.getStrangePlanet().getMemoryWithoutUpdate().getBoolean("$isImportant"));
		assertTrue(intel.getName().endsWith(CTBModPlugin.getStrangePlanet().getName() + " - Closed"));
	}

	@Test
	public void theNewFactionNewsNamesItsPeaceFactionsAndExpiresAfterAMonth() {
		takeTheDeliveryJob();
		for (String id : new String[]{"metals", "rare_metals", "heavy_machinery", "supplies", "crew"}) cargo.addCommodity(id, 1500f);
		deliver();
		CTBNPCFactionCreatedIntel intel = (CTBNPCFactionCreatedIntel) sector.getIntelManager().getIntel(CTBNPCFactionCreatedIntel.class).get(0);
		// Builds a refinery station for the pirates at the korsa_den market's entity. After that,
		// the news description lists the pirates' display name as one of its lines.
		CTBBarMissionEvent.GenRefineryStation("pirates", ((Economy) sector.getEconomy()).getMarket("korsa_den").getPrimaryEntity());
		Tooltip t = describe(intel);
		assertTrue(t.lines.get(0).contains(CTBModPlugin.getStrangePlanet().getStarSystem().getName()));
		assertTrue(t.lines.contains(sector.getFaction("pirates").getDisplayName()));
		// Open at day 29 but ended by day 31, which brackets the month the news lasts.
		sector.advance(29f);
		assertFalse(intel.isEnded());
		sector.advance(2f);
		assertTrue(intel.isEnded());
	}

	@Test
	public void theRepairedBlueprintIntelEndsOnceThePackageIsOpened() {
		SpecialItemData pack = new SpecialItemData("ctb_package2", null);
		com.fs.starfarer.campaign.Cargo c = (com.fs.starfarer.campaign.Cargo) cargo;
		c.addSpecial(pack, 1f);
		// The first right-click on ctb_package2 starts the repair. 46 days later the unlock intel
		// exists, and it is still running a day after that.
		c.rightClickSpecial(pack);
		sector.advance(46f);
		CTBBluePrintUnlockIntel intel = (CTBBluePrintUnlockIntel) sector.getIntelManager().getIntel(CTBBluePrintUnlockIntel.class).get(0);
		sector.advance(1f);
		assertFalse(intel.isEnded() || intel.isEnding());
		// A second right-click opens the package, and the intel is ending or ended within a tenth
		// of a day.
		c.rightClickSpecial(pack);
		sector.advance(0.1f);
		assertTrue(intel.isEnded() || intel.isEnding());
	}
}
