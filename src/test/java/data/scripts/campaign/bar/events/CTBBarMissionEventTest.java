/*
 * Tests Alpha's bar mission as it runs through the bar at the home market and through rule options
 * there. Finishing the shop event makes the mission appear. Accepting it adds stage intel and a
 * pirate fleet guarding the target, and the report rule grants a story point and the next stage.
 * Tests that skip earlier stages call CreatMissionEvent and setEventStage before acceptTheJob.
 * Each test starts a new game, so stages, memory and cargo do not carry over.
 */
package data.scripts.campaign.bar.events;

import static data.scripts.campaign.bar.events.CTBBarShopEventTest.pick;
import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.campaign.Bar;
import com.fs.starfarer.campaign.CharacterStats;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.Location;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Rules;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.ui.InteractionDialog;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBObjRunner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class CTBBarMissionEventTest {
	private MarketAPI market;

	@Before
	public void newGame() throws Exception {
		NewGame.start(ModLoader.load(new File(".")));
		// All bars and rule dialogs in these tests use the new game's home market.
		market = ((Economy) Global.getSector().getEconomy()).getMarket(NewGame.HOME_MARKET);
	}

	/** Takes Alpha's job offered at the bar. */
	private Bar acceptTheJob() {
		// A new Bar is built for each call, and the event's options are picked in order: open,
		// details, accept, leave.
		Bar bar = new Bar(market);
		pick(bar, bar.getEvent(CTBBarMissionEvent.class));
		pick(bar, CTBBarMissionEvent.OptionId.DETAIL);
		pick(bar, CTBBarMissionEvent.OptionId.ACCEPT);
		pick(bar, CTBBarMissionEvent.OptionId.LEAVE);
		return bar;
	}

	/** The player picks a rules option in a dialog at the market (data/campaign/rules.csv). */
	private InteractionDialog ruleOption(String option) {
		// A new dialog on the market's primary entity uses that entity's memory map, and the
		// assert fails when no rule matches the option.
		InteractionDialog dialog = new InteractionDialog(market.getPrimaryEntity());
		assertTrue(Rules.current.selectOption(dialog, Rules.memoryMap(market.getPrimaryEntity()), option));
		return dialog;
	}

	@Test
	public void theShopBringsTheMissionWhoseStagesMoveThroughItsIntelAndTheReportRule() {
		Bar bar = new Bar(market);
		// The mission is not offered at the bar until the shop event has been played through.
		assertNull(bar.getEvent(CTBBarMissionEvent.class));
		pick(bar, bar.getEvent(CTBBarShopEvent.class));
		// The shop options are picked in this order before the bar is left, which makes the
		// mission event available.
		for (Object o : new Object[]{CTBBarShopEvent.OptionId.READY_TO_SHOPPING, CTBBarShopEvent.OptionId.END_FINISH, CTBBarShopEvent.OptionId.LEAVE_SET_TIMER, CTBBarShopEvent.OptionId.NO_CONTINUE}) pick(bar, o);
		bar.leave();

		bar = acceptTheJob();
		// Right after accepting, the intel is named for stage 1 while the stored event stage has
		// already moved to Stage2.
		CTBBarMissionIntel intel = (CTBBarMissionIntel) Global.getSector().getIntelManager().getIntel(CTBBarMissionIntel.class).get(0);
		assertEquals("Alpha stage 1: Target", intel.getName());
		assertEquals(CTBBarMissionEvent.Stage2, CTBBarMissionEvent.getEventStage());
		// the pirates guard the target in the system the job names, carrying the mission's tag
		CampaignFleetAPI pirates = null;
		for (StarSystemAPI s : Global.getSector().getStarSystems()) {
			for (CampaignFleetAPI f : ((Location) s).getFleets()) if (f.getMemoryWithoutUpdate().getBoolean("$CTB_Mission1_Target")) pirates = f;
		}
		assertTrue(bar.getText().paragraphs.contains("Stage 1: I have a job in " + pirates.getStarSystem().getName() + " for you."));
		// A new bar hides the mission while the job is running.
		assertNull("hidden while the job runs", new Bar(market).getEvent(CTBBarMissionEvent.class));
		((Sector) Global.getSector()).advance(1f);
		// After one day the pirates orbit aggressively around a target.
		assertEquals(FleetAssignment.ORBIT_AGGRESSIVE, pirates.getCurrentAssignment().getAssignment());
		assertNotNull("the pirates guard the wreck", pirates.getCurrentAssignment().getTarget());

		// The report rule raises story points to 1, and the bar then offers the stage 2 talk.
		ruleOption("ctb_mission_report");
		assertEquals(1, ((CharacterStats) Global.getSector().getPlayerStats()).getStoryPoints());
		assertTrue(new Bar(market).getOptionTexts().contains("Talk to the woman in the lab coat (stage 2)"));
	}

	@Test
	public void theDeliveryRuleBuildsTheStationsAtTheStrangePlanet() {
		CTBBarShopEvent.CreatMissionEvent();
		// Creating the event and setting Stage4 makes accepting the job lead straight to the
		// delivery stage.
		CTBBarMissionEvent.setEventStage(CTBBarMissionEvent.Stage4);
		acceptTheJob();
		assertEquals(1, Global.getSector().getIntelManager().getIntel(CTBDelivPlanetIntel.class).size());
		CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
		// 1500 of each commodity is given; 500 metals remaining shows that 1000 were taken.
		for (String id : new String[]{"metals", "rare_metals", "heavy_machinery", "supplies", "crew"}) cargo.addCommodity(id, 1500);

		ruleOption("ctb_mission_deliver");
		assertTrue(CTBBarMissionEvent.isStationBuilt());
		assertEquals(500f, cargo.getCommodityQuantity("metals"), 0f);
		// After the build, Alpha's market is the research station in the strange planet's system.
		MarketAPI research = CjyToolClass.getCharaAlpha().getPerson().getMarket();
		assertEquals("ctb_research_station", research.getId());
		assertSame(CTBModPlugin.getStrangePlanet().getStarSystem(), research.getPrimaryEntity().getStarSystem());
		assertTrue(CTBModPlugin.getStrangePlanet().getMarket().hasCondition("ctb_ore_growth"));
		assertEquals(1, Global.getSector().getIntelManager().getIntel(CTBNPCFactionCreatedIntel.class).size());
		assertTrue(CTBObjRunner.getInstance().hasRunner("CTBSisterPostChanger"));
		// Once the station is built, the mission is no longer offered at the bar.
		assertNull(new Bar(market).getEvent(CTBBarMissionEvent.class));
	}

	@Test
	public void aShortDeliveryIsTakenAndTheRestStaysOwed() {
		CTBBarShopEvent.CreatMissionEvent();
		CTBBarMissionEvent.setEventStage(CTBBarMissionEvent.Stage4);
		acceptTheJob();
		CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
		// Metals fall short: 300 of the 1000 needed leaves 700 owed, and all 300 are taken.
		// Supplies are given as NeedSupply + 200, and their owed amount drops to 0.
		cargo.addCommodity("metals", 300);
		cargo.addCommodity("supplies", (int) CTBBarMissionEvent.getEventData("NeedSupply") + 200);
		ruleOption("ctb_mission_deliver");
		assertFalse(CTBBarMissionEvent.isStationBuilt());
		assertEquals(700, CTBBarMissionEvent.getEventData("NeedMetal"));
		assertEquals(0, CTBBarMissionEvent.getEventData("NeedSupply"));
		assertEquals(0f, cargo.getCommodityQuantity("metals"), 0f);
		// the supplies already delivered are not owed again when fewer than the 200 kept back are left
		cargo.removeCommodity("supplies", cargo.getCommodityQuantity("supplies") - 100);
		for (String id : new String[]{"metals", "rare_metals", "heavy_machinery", "crew"}) cargo.addCommodity(id, 1500);
		ruleOption("ctb_mission_deliver");
		// The station is built even though only 100 supplies remain, because none are owed any
		// more.
		assertTrue(CTBBarMissionEvent.isStationBuilt());
	}

	@Test
	public void atTheStrangePlanetTellingAlphaLeadsToItsSurvey() {
		CTBBarShopEvent.CreatMissionEvent();
		// Stage3 with the player fleet in the strange planet's system is the case the tell-Alpha
		// rule acts on.
		CTBBarMissionEvent.setEventStage(CTBBarMissionEvent.Stage3);
		acceptTheJob();
		((Location) CTBModPlugin.getStrangePlanet().getStarSystem()).addEntity(Global.getSector().getPlayerFleet());
		ruleOption("ctb_mission3_tell_alpha");
		CTBStage3ReturnIntel survey = (CTBStage3ReturnIntel) Global.getSector().getIntelManager().getIntel(CTBStage3ReturnIntel.class).get(0);
		// Telling Alpha sets her relation to the player to 0.1.
		assertEquals(0.1f, CjyToolClass.getCharaAlpha().getPerson().getRelToPlayer().getRel(), 1e-6f);
		// the survey clears the planet's mark: the intel ends and the player knows the planet
		CTBModPlugin.getStrangePlanet().getMemoryWithoutUpdate().set(CTBModPlugin.StrangePlanetKey, false);
		((Sector) Global.getSector()).advance(1f);
		// The survey intel ends one day after the planet's mark is cleared, and the player fleet
		// is then flagged as knowing the planet.
		assertTrue(survey.isEnded());
		assertTrue(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3KnowPlanet"));
	}

	@Test
	public void keepingThePrisonerClosesTheShop() {
		// Keeping the prisoner flags the player fleet, removes the shop event from the bar and
		// sets Gamma's relation to -0.1.
		ruleOption("ctb_mission3_keep_prisoner");
		assertTrue(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3HasPrisoner"));
		assertNull(new Bar(market).getEvent(CTBBarShopEvent.class));
		assertEquals(-0.1f, CjyToolClass.getCharaGamma().getPerson().getRelToPlayer().getRel(), 1e-6f);
	}
}
