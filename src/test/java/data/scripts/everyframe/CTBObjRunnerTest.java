/*
 * Tests the campaign runner script CTBObjRunner in a sector that @Before starts as a new game from
 * the mod loaded in the working directory. Each test queues delayed work on the runner, such as
 * storage deliveries, memory keys or station spawns. It then advances sector time and checks the
 * result in markets, memory, intel or the sector's scripts. Because every test starts a fresh
 * game, no runner state carries over from one test to the next.
 */
package data.scripts.everyframe;

import static org.junit.Assert.*;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.submarkets.StoragePlugin;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBCommonImportantIntel;
import data.scripts.campaign.bar.events.CTBScholarBarEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class CTBObjRunnerTest {
	private Sector sector;
	private CTBObjRunner runner;

	@Before
	public void newGame() throws Exception {
		sector = NewGame.start(ModLoader.load(new File(".")));
		// Keeps the last CTBObjRunner among the scripts and stays null if there is none; the first
		// test checks that there is exactly one.
		for (EveryFrameScript s : sector.getScripts()) if (s instanceof CTBObjRunner) runner = (CTBObjRunner) s;
	}

	private MarketAPI market(String id) {
		// The cast exposes getMarket(id), which the station test relies on to return null for a
		// market that has not been created yet.
		return ((Economy) sector.getEconomy()).getMarket(id);
	}

	@Test
	public void theGameLoadAddsOneRunnerThatDeliversToStorageAfterTheDelay() {
		assertSame(runner, CTBObjRunner.getInstance());
		int runners = 0;
		for (EveryFrameScript s : sector.getScripts()) if (s instanceof CTBObjRunner) runners++;
		assertEquals(1, runners);

		MarketAPI den = market("korsa_den");
		// The delay is 2, so after 1.5 no storage submarket exists yet; after 2.5 in total it
		// holds 5 supplies, is unlocked, and the finished runner is gone.
		runner.putCommodityToStorageDelay(den, "Commodity", "supplies", 5, 2f);
		sector.advance(1.5f);
		assertNull(den.getSubmarket("storage"));
		sector.advance(1f);
		assertEquals(5f, den.getSubmarket("storage").getCargo().getCommodityQuantity("supplies"), 0f);
		assertTrue(((StoragePlugin) den.getSubmarket("storage").getPlugin()).isPlayerPaidToUnlock());
		assertFalse(runner.hasRunner("putCommodityToStorageDelay"));
	}

	@Test
	public void aShipWaitsUnderItsOwnIdAndGoesToTheMothballedShips() {
		MarketAPI home = market(NewGame.HOME_MARKET);
		FleetMemberAPI ship = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_apprentice_Standard");
		// The "FleetMember" kind files the job under putShipsToStorageDelay, not under the
		// method's own name, and a zero delay delivers on the next advance.
		runner.putCommodityToStorageDelay(home, "FleetMember", ship, 1, 0f);
		assertTrue(runner.hasRunner("putShipsToStorageDelay"));
		assertFalse(runner.hasRunner("putCommodityToStorageDelay"));
		sector.advance(0.1f);
		assertTrue(home.getSubmarket("storage").getCargo().getMothballedShips().getMembersListCopy().contains(ship));
	}

	@Test
	public void removingByIdRemovesOneOfTheRunnersSharingIt() {
		runner.putCommodityToStorageDelay(market(NewGame.HOME_MARKET), "Commodity", "supplies", 1, 5f);
		runner.putCommodityToStorageDelay(market(NewGame.HOME_MARKET), "Commodity", "fuel", 1, 5f);
		// Two runners share one id, so each removeRunner call drops only one of them and a second
		// call is needed to clear the id.
		runner.removeRunner("putCommodityToStorageDelay");
		assertTrue(runner.hasRunner("putCommodityToStorageDelay"));
		runner.removeRunner("putCommodityToStorageDelay");
		assertFalse(runner.hasRunner("putCommodityToStorageDelay"));
	}

	@Test
	public void theMendedNanoforgeKeyGivesAnIntelThatEndsWhenTheKeyIsCleared() {
		// The character picker has to exist before getCharaAlpha is called, and Alpha must be
		// placed in arden_forge before the memory job runs.
		CjyToolClass.creatCharasPicker();
		((Market) market("arden_forge")).addPerson(CjyToolClass.getCharaAlpha().getPerson());
		runner.putCommodityToStorageDelay(market("arden_forge"), "Memory", "$CTB_AlphaNanoFixed", 1, 0f);
		sector.advance(0.2f);
		assertTrue(CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_AlphaNanoFixed"));
		CTBCommonImportantIntel intel = (CTBCommonImportantIntel) sector.getIntelManager().getIntel(CTBCommonImportantIntel.class).get(0);
		assertEquals("Nanoforge Restored", intel.getName());
		// The intel's visible timestamp is set back from the current clock by the fixed offset
		// given here.
		assertEquals(Long.valueOf(sector.getClock().getTimestamp() - 8640000L), intel.getPlayerVisibleTimestamp());
		assertTrue(sector.getScripts().contains(intel));

		// The key is cleared in sector memory, not in Alpha's, and that alone ends the intel,
		// renames it and removes it from the scripts.
		sector.getMemoryWithoutUpdate().set("$CTB_AlphaNanoFixed", false);
		sector.advance(0.1f);
		assertTrue(intel.isEnded());
		assertEquals("Nanoforge Restored - Closed", intel.getName());
		assertFalse(sector.getScripts().contains(intel));
	}

	@Test
	public void theFinishedResearchKeyMovesTheScholarEventOn() {
		CjyToolClass.creatCharasPicker();
		((Market) market("arden_forge")).addPerson(CjyToolClass.getCharaAlpha().getPerson());
		runner.putCommodityToStorageDelay(market("arden_forge"), "Memory", "$CTB_AlphaALSResearchComplete", 1, 0f);
		sector.advance(0.2f);
		assertEquals(CTBScholarBarEvent.State.THIRD, sector.getMemoryWithoutUpdate().get(CTBScholarBarEvent.EventStateKey));
		assertEquals("Tenshi Research Complete", ((CTBCommonImportantIntel) sector.getIntelManager().getIntel(CTBCommonImportantIntel.class).get(0)).getName());
	}

	@Test
	public void aStationSpawnsAfterItsDelayAndThePlayersWaitsForAPlayerEconomy() {
		// The pirate station appears once its delay of 3 is reached, between 2.5 and 3.5; the
		// player's station also needs a player-faction market.
		runner.addStationSpawner("pirates", market("korsa_den").getPrimaryEntity(), 3f);
		runner.addStationSpawner("player", market("korsa_den").getPrimaryEntity(), 3f);
		sector.advance(2.5f);
		assertNull(market("ctb_refinery_pirates"));
		sector.advance(1f);
		assertNotNull(market("ctb_refinery_pirates"));
		assertNull(market("ctb_refinery_player"));
		market("korsa_den").setFactionId("player"); // a colony anywhere in the economy, not only its first market
		// With korsa_den now a player market, the player's station is still missing at 13 in total
		// and present by 14.
		sector.advance(9.5f);
		assertNull(market("ctb_refinery_player"));
		sector.advance(1f);
		assertNotNull(market("ctb_refinery_player"));
	}

	@Test
	public void combatDataIsClearedOnceAQuarterDayHasPassed() {
		// The key survives an advance of 0.3 and is gone after 0.4 in total.
		CjyToolClass.getCustomData().put("k0_key", 1);
		sector.advance(0.3f);
		assertTrue(CjyToolClass.getCustomData().containsKey("k0_key"));
		sector.advance(0.1f);
		assertFalse(CjyToolClass.getCustomData().containsKey("k0_key"));
	}
}
