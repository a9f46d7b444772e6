/*
 * Checks the rebel base life cycle in a new game. CTBRebelBaseManager.getInstance() must be woken
 * with awake() before it spawns anything, and each base then appears as the first
 * CTBRebelBaseIntel in the intel manager. The tests cover the raid on the traders' system, the
 * player discovering the base, destruction with the player's share of the payment, the wait before
 * the next base, and the mother station's intel. Manager fields such as payment, destroyed and
 * nextSpawnDelay are set or read directly.
 */
package data.scripts.campaign.intel.bases;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CampaignEventListener.FleetDespawnReason;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.campaign.Battle;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The rebel base manager, its bases and the mother station, over the new game's campaign days. */
public class CTBRebelBaseTest {
	private Sector sector;
	private CTBRebelBaseManager manager;

	@Before
	public void startGame() throws Exception {
		sector = NewGame.start(ModLoader.load(new File(".")));
		manager = CTBRebelBaseManager.getInstance();
	}

	/**
	 * Returns null when no base intel is registered. That is how tests see that no base exists
	 * yet, or that an ended base was removed.
	 */
	private CTBRebelBaseIntel base() {
		List<IntelInfoPlugin> bases = sector.getIntelManager().getIntel(CTBRebelBaseIntel.class);
		return bases.isEmpty() ? null : (CTBRebelBaseIntel) bases.get(0);
	}

	/** Fleets sent out by the base: in any system or hyperspace, with its id as "$sourceId". */
	private List<CampaignFleetAPI> fleetsOf(SectorEntityToken source) {
		// Scans hyperspace and every star system, so raiders that have left the base's system are
		// still found.
		List<CampaignFleetAPI> fleets = new ArrayList<>(sector.getHyperspace().getEntities(CampaignFleetAPI.class));
		for (StarSystemAPI s : sector.getStarSystems()) fleets.addAll(s.getEntities(CampaignFleetAPI.class));
		fleets.removeIf(f -> !source.getId().equals(f.getMemoryWithoutUpdate().getString("$sourceId")));
		return fleets;
	}

	/**
	 * Both battle sides are empty. Only the player involvement fraction matters here, and 0 leaves
	 * the player's credits untouched, as the credit checks show.
	 */
	private static void destroy(SectorEntityToken fleet, float playerInvolvement) {
		((CampaignFleetAPI) fleet).despawn(FleetDespawnReason.DESTROYED_BY_BATTLE, new Battle(List.of(), List.of(), playerInvolvement));
	}

	@Test
	public void wokenManagerSpawnsAHiddenBaseGuardedByFourFleets() {
		manager.awake();
		// Nothing at day 59 and a base by day 61, so the first spawn falls in between.
		sector.advance(59f);
		assertNull(base());
		sector.advance(2f);
		CTBRebelBaseIntel base = base();
		assertNotNull(base);
		// a system that takes a base: themed, with an objective or a stable location, and no market
		assertTrue(base.getSystem() == sector.getStarSystem("Vesper") || base.getSystem() == sector.getStarSystem("Dusk"));
		assertSame(base.getSystem(), base.getEntity().getContainingLocation());
		assertEquals("ctb_rebel", base.getEntity().getFaction().getId());
		assertTrue(base.isHidden());
		// Raiders carry CTB_RAIDER_KEY in memory and are left out, so the four counted are guards.
		long guards = fleetsOf(base.getEntity()).stream().filter(f -> !f.getMemoryWithoutUpdate().getBoolean(CTBRebelBaseIntel.CTB_RAIDER_KEY)).count();
		assertEquals(4, guards);
	}

	@Test
	public void baseRaidsTheTradersAndIsReportedDestroyed() {
		manager.awake();
		// A payment is set, yet destroying the base with involvement 0 below leaves the credits
		// unchanged.
		manager.payment = 1000f;
		sector.advance(61f);
		CTBRebelBaseIntel base = base();
		Market forge = (Market) ((Economy) sector.getEconomy()).getMarket("arden_forge");
		// the only system with a ctb_trader market is the target, raided at once by 3 fleets
		assertEquals(sector.getStarSystem("Arden"), base.getTarget());
		assertTrue(manager.isRaiding());
		assertEquals(3, base.raidFleets.size());
		assertTrue(forge.hasCondition("ctb_rebel_activity_unknow"));

		float credits = sector.getPlayerFleet().getCargo().getCredits().get();
		destroy(base.getEntity(), 0f);
		// Within 4 days of the station's loss the intel ends. With it go the raid, the market
		// condition and the manager's event.
		sector.advance(4f);
		assertTrue(base.isEnded());
		assertNull(base());
		assertFalse(manager.isRaiding());
		assertFalse(forge.hasCondition("ctb_rebel_activity_unknow"));
		assertTrue(manager.destroyed);
		assertNull(manager.event);
		assertEquals(credits, sector.getPlayerFleet().getCargo().getCredits().get(), 0f);
	}

	@Test
	public void raidIsBeatenOnceItsFleetsAreDestroyed() {
		manager.awake();
		sector.advance(61f);
		CTBRebelBaseIntel base = base();
		// A base starts at raid level 2. Destroying every raid fleet marks the raid defeated and
		// lowers the level to 1.
		assertEquals(2, base.raidLevel);
		// Iterates a copy, since raidFleets may change as each raider is destroyed.
		for (CampaignFleetAPI raider : new ArrayList<>(base.raidFleets)) destroy(raider, 0f);
		assertFalse(manager.isRaiding());
		assertTrue(base.raiderDefeated);
		assertEquals(1, base.raidLevel);
	}

	@Test
	public void raidIsCalledOffAtTheFirstCheckMoreThan30DaysAfterItsLaunch() {
		manager.awake();
		sector.advance(61f);
		assertTrue(manager.isRaiding());
		// checks come every 20 to 40 days, so the second one after the launch is at most 80 days later
		sector.advance(85f);
		assertFalse(manager.isRaiding());
		assertTrue(base().raidFleets.isEmpty());
		// the raiders left over go home; that is no defeat
		assertFalse(base().raiderDefeated);
		// Calling the raid off leaves the level at 2, unlike a defeat.
		assertEquals(2, base().raidLevel);
	}

	@Test
	public void baseBecomesKnownWhenThePlayerEntersItsSystem() {
		manager.awake();
		sector.advance(61f);
		CTBRebelBaseIntel base = base();
		base.getSystem().addEntity(sector.getPlayerFleet());
		sector.advance(0.1f);
		assertFalse(base.isHidden());
	}

	@Test
	public void systemThePlayerVisitedWithin45DaysTakesNoBase() {
		// The player's visit to Vesper leaves Dusk as the only one of the two candidates.
		sector.getStarSystem("Vesper").addEntity(sector.getPlayerFleet());
		manager.awake();
		sector.advance(61f);
		assertEquals(sector.getStarSystem("Dusk"), base().getSystem());
	}

	@Test
	public void playersShareOfDestroyingABaseIsPaidAndBetaAsksToMeet() {
		CTBBarMissionEvent.buildNPCStation(true);
		manager.awake();
		manager.payment = 1000f;
		sector.advance(61f);
		float credits = sector.getPlayerFleet().getCargo().getCredits().get();
		float rep = sector.getFaction("ctb_trader").getRelToPlayer().getRel();
		// the host reports the station's loss once its last ship is gone from its fleet
		CampaignFleetAPI station = (CampaignFleetAPI) base().getEntity();
		for (FleetMemberAPI ship : station.getFleetData().getMembersListCopy()) station.getFleetData().removeFleetMember(ship);
		destroy(station, 0.5f);
		// 0.5 x 1000 x 2, times at least one station ship
		assertEquals(credits + 1000f, sector.getPlayerFleet().getCargo().getCredits().get(), 0f);
		// Trader reputation rises by 0.05, and the manager's rebelUnknow flag is cleared.
		assertEquals(rep + 0.05f, sector.getFaction("ctb_trader").getRelToPlayer().getRel(), 1e-4f);
		assertFalse(manager.rebelUnknow);
		assertTrue(CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().getBoolean("$CTBBetaCallPlayerForRebelFirst"));
	}

	@Test
	public void nextBaseWaitsItsDelayAndTheSystemsNinetyDayMark() {
		manager.awake();
		sector.advance(61f);
		destroy(base().getEntity(), 0f);
		// the intel ends 3 days after the station; the delay counts from then, the system's mark from the loss
		sector.advance(4f);
		// nextSpawnDelay is drawn from 60 up to, but not including, 120 days.
		float delay = manager.nextSpawnDelay;
		assertTrue(delay >= 60f && delay < 120f);
		// With delay - 2 days gone since the intel ended, there is still no base.
		sector.advance(delay - 2f);
		assertNull(base());
		// This lands one day past the later of delay + 3 and 90, counted from the loss. For
		// example, a delay of 70 gives 91 days, and a delay of 100 gives 104.
		sector.advance(Math.max(delay + 3f, 90f) - (delay + 2f) + 1f);
		assertNotNull(base());
	}

	@Test
	public void sleepingOrPausedManagerSpawnsNothing() {
		// A manager that was never woken spawns nothing in 200 days, and neither does a woken one
		// while paused.
		sector.advance(200f);
		assertNull(base());
		manager.awake();
		manager.setPause(true);
		sector.advance(200f);
		assertNull(base());
	}

	@Test
	public void motherStationIntelLivesWithTheStationAndPaysItsBounty() {
		// From the start, the mother station sits in sector memory under StationKey and its intel
		// under IntelKey.
		CampaignFleetAPI station = (CampaignFleetAPI) sector.getMemoryWithoutUpdate().get(CTBMotherStationIntel.StationKey);
		CTBMotherStationIntel intel = (CTBMotherStationIntel) sector.getMemoryWithoutUpdate().get(CTBMotherStationIntel.IntelKey);
		assertSame(CTBModPlugin.getRelbeSystem(), station.getContainingLocation());
		assertTrue(CTBMotherStationIntel.isStationStillAlive());
		// The intel is not in the intel manager until knowMother is called.
		assertFalse(sector.getIntelManager().hasIntelOfClass(CTBMotherStationIntel.class));
		intel.knowMother(10000);
		assertTrue(sector.getIntelManager().hasIntelOfClass(CTBMotherStationIntel.class));

		float credits = sector.getPlayerFleet().getCargo().getCredits().get();
		// Destroying the station with involvement 0.5 pays 5000 at once. Within 4 days the intel
		// ends and its IntelKey entry leaves sector memory.
		destroy(station, 0.5f);
		assertFalse(CTBMotherStationIntel.isStationStillAlive());
		assertEquals(credits + 5000f, sector.getPlayerFleet().getCargo().getCredits().get(), 0f);
		sector.advance(4f);
		assertTrue(intel.isEnded());
		assertFalse(sector.getMemoryWithoutUpdate().contains(CTBMotherStationIntel.IntelKey));
	}

	@Test
	public void managerStopsOnceTheMotherStationIsGone() {
		manager.awake();
		// Losing the mother station right after waking leaves the manager spawning nothing for 100
		// days, well past the 61-day first spawn seen above.
		destroy((SectorEntityToken) sector.getMemoryWithoutUpdate().get(CTBMotherStationIntel.StationKey), 0f);
		sector.advance(100f);
		assertNull(base());
	}
}
