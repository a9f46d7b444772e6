/*
 * Checks fleet spawning around two sources over campaign days. The first is the guard fleets of
 * the research station that buildNPCStation(true) places at Alpha's market. The second is the
 * fleets of the rebels' mother station, found in sector memory under
 * CTBMotherStationIntel.StationKey. fleetsOf ties a fleet to its source by the "$sourceId" string
 * in the fleet's memory. Tests advance the sector in steps that land just before or just after a
 * spawn time, then count fleets or check faction, flagship and memory flags.
 */
package data.scripts.campaign.fleet;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CampaignEventListener.FleetDespawnReason;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.enc.EncounterPoint;
import com.fs.starfarer.campaign.ListenerManager;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.fleet.FleetMember;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.intel.bases.CTBMotherStationIntel;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/** The guard fleets of the traders' stations and the fleets of the rebels' mother station, over campaign days. */
public class CTBCampaignFleetTest {
	private Sector sector;

	@Before
	public void startGame() throws Exception {
		sector = NewGame.start(ModLoader.load(new File(".")));
	}

	/**
	 * Searches only the source's containing location, so fleets that have moved to hyperspace or
	 * another system are not counted.
	 */
	private static List<CampaignFleetAPI> fleetsOf(SectorEntityToken source) {
		return source.getContainingLocation().getEntities(CampaignFleetAPI.class).stream()
				.filter(f -> source.getId().equals(f.getMemoryWithoutUpdate().getString("$sourceId"))).collect(Collectors.toList());
	}

	@Test
	public void stationGuardsSpawnAfterFiveThirtyAndFortyFiveDaysAndComeBackAfterTheirDelay() {
		CTBBarMissionEvent.buildNPCStation(true);
		SectorEntityToken research = CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity();
		// None at 4.9 days and one at 5.4, which brackets the first spawn at day five.
		sector.advance(4.9f);
		assertEquals(0, fleetsOf(research).size());
		sector.advance(0.5f);
		List<CampaignFleetAPI> guards = fleetsOf(research);
		assertEquals(1, guards.size());
		CampaignFleetAPI first = guards.get(0);
		assertEquals("ctb_trader", first.getFaction().getId());
		// The guard's memory stores its flagship's member id under $CTB_GF_Flagship.
		assertEquals(first.getFlagship().getId(), first.getMemoryWithoutUpdate().getString("$CTB_GF_Flagship"));
		// research station of size 4: 80 to 160 combat points of 15-point ships
		int ships = first.getFleetData().getMembersListCopy().size();
		// 80 / 15 ≈ 5.3 and 160 / 15 ≈ 10.7, so the accepted range 6 to 11 is those bounds rounded
		// up.
		assertTrue(ships >= 6 && ships <= 11);
		// A second guard is out by day 30.4 and a third by day 45.4.
		sector.advance(25f);
		assertEquals(2, fleetsOf(research).size());
		sector.advance(15f);
		assertEquals(3, fleetsOf(research).size());

		// Losing the first guard in battle leaves 2. Its replacement arrives between 24.9 and 49.9
		// days later.
		first.despawn(FleetDespawnReason.DESTROYED_BY_BATTLE, null);
		sector.advance(24.9f);
		assertEquals(2, fleetsOf(research).size());
		sector.advance(25f);
		assertEquals(3, fleetsOf(research).size());
	}

	@Test
	public void guardsAreNotSpawnedOnceTheStationChangedHands() {
		CTBBarMissionEvent.buildNPCStation(true);
		SectorEntityToken research = CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity();
		// Handing the station entity to the pirates stops every guard spawn for 50 days, which is
		// past all three spawn times above.
		research.setFaction("pirates");
		sector.advance(50f);
		assertEquals(0, fleetsOf(research).size());
	}

	@Test
	public void motherStationKeepsOneToThreeFleetsWhileThePlayerIsNear() {
		SectorEntityToken station = (SectorEntityToken) sector.getMemoryWithoutUpdate().get(CTBMotherStationIntel.StationKey);
		// With the player away from the rebels' system, no fleet appears even after 30 days.
		sector.advance(30f);
		assertEquals(0, fleetsOf(station).size());

		StarSystemAPI rebels = CTBModPlugin.getRelbeSystem();
		// Moving the player fleet into the system brings the first fleet within a tenth of a day.
		// A second follows by 20.6 days and a third by 80.6.
		rebels.addEntity(sector.getPlayerFleet());
		sector.advance(0.1f);
		assertEquals(1, fleetsOf(station).size());
		sector.advance(20.5f);
		assertEquals(2, fleetsOf(station).size());
		sector.advance(60f);
		List<CampaignFleetAPI> fleets = fleetsOf(station);
		assertEquals(3, fleets.size());
		// Without the upgrade, the mother station's fleets belong to the remnant faction.
		assertEquals("remnant", fleets.get(0).getFaction().getId());
	}

	@Test
	public void aFleetLostInBattleOpensAHyperspaceEncounterPointAtTheStation() {
		SectorEntityToken station = (SectorEntityToken) sector.getMemoryWithoutUpdate().get(CTBMotherStationIntel.StationKey);
		CTBModPlugin.getRelbeSystem().addEntity(sector.getPlayerFleet());
		sector.advance(0.1f);
		// The encounter-point generator is a listener in the sector's listener manager, taken as
		// the first of its class.
		CTBStationFleetManager.CTBSystemEPGenerator points = ((ListenerManager) sector.getListenerManager()).getListeners(CTBStationFleetManager.CTBSystemEPGenerator.class).get(0);
		// It returns null while no fleet has been lost. It also returns null after a fleet
		// despawns only because the player is far away.
		assertNull(points.generateEncounterPoints(sector.getHyperspace()));
		fleetsOf(station).get(0).despawn(FleetDespawnReason.PLAYER_FAR_AWAY, null);
		assertNull(points.generateEncounterPoints(sector.getHyperspace()));
		// A tenth of a day brings a replacement fleet, which the next line destroys in battle.
		sector.advance(0.1f);
		fleetsOf(station).get(0).despawn(FleetDespawnReason.DESTROYED_BY_BATTLE, null);
		// After a battle loss, the hyperspace call returns a point with id "ep_" plus the station
		// id, at the station's hyperspace location. The rebels' own system still gets null.
		List<EncounterPoint> found = points.generateEncounterPoints(sector.getHyperspace());
		assertEquals("ep_" + station.getId(), found.get(0).id);
		assertEquals(station.getLocationInHyperspace(), found.get(0).loc);
		assertNull(points.generateEncounterPoints(CTBModPlugin.getRelbeSystem()));
	}

	@Test
	public void queenBeeUpgradeTurnsTheMotherStationAndItsNewFleetsRebel() {
		SectorEntityToken station = (SectorEntityToken) sector.getMemoryWithoutUpdate().get(CTBMotherStationIntel.StationKey);
		// Setting $CTBCanUpgradeQueenBee in Beta's memory is enough. On the next update the
		// station turns ctb_rebel, and the fleet it then spawns is rebel too, carries $CTB_Payment
		// and has its commander captaining the flagship.
		CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set("$CTBCanUpgradeQueenBee", true);
		CTBModPlugin.getRelbeSystem().addEntity(sector.getPlayerFleet());
		sector.advance(0.1f);
		assertEquals("ctb_rebel", station.getFaction().getId());
		CampaignFleetAPI fleet = fleetsOf(station).get(0);
		assertEquals("ctb_rebel", fleet.getFaction().getId());
		assertTrue(fleet.getMemoryWithoutUpdate().getBoolean("$CTB_Payment"));
		assertEquals(fleet.getCommander(), fleet.getFlagship().getCaptain());
		// automated ships first, one added per raw combat point (4 to 12) besides the leading one, not per scaled point (32 and up)
		List<FleetMemberAPI> ships = fleet.getFleetData().getMembersListCopy();
		assertTrue(ships.size() >= 5 && ships.size() < 33);
		// The first five ships in member order are automated, their spec ids containing "_auto_".
		for (FleetMemberAPI ship : ships.subList(0, 5)) assertTrue(((FleetMember) ship).getSpecId().contains("_auto_"));
	}
}
