/*
 * Tests the mod's military base industry and military rations condition on the markets arden_prime
 * and arden_forge. For the traders' base it checks patrol count mods, ammo demand, crystal rations
 * and patrol routes. On another faction's market the base is hidden. The rations condition's
 * demand and deficit logic is checked through its plugin. Rations are read from CjyToolClass's
 * combat item data, keyed by faction id plus item id.
 */
package data.scripts.campaign.econ;

import static org.junit.Assert.*;

import com.fs.starfarer.api.impl.campaign.econ.impl.MilitaryBase;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactory.PatrolType;
import com.fs.starfarer.api.impl.campaign.fleets.RouteManager;
import com.fs.starfarer.api.impl.campaign.fleets.RouteManager.RouteData;
import com.fs.starfarer.api.util.Pair;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The mod's military base and its military rations condition on markets of the new game's sector. */
public class CTBMilitaryTest {
	private Sector sector;
	/**
	 * The markets are cast to Market for access to their dynamic stats.
	 */
	private Market prime, forge;

	@Before
	public void startGame() throws Exception {
		sector = NewGame.start(ModLoader.load(new File(".")));
		prime = (Market) ((Economy) sector.getEconomy()).getMarket("arden_prime");
		forge = (Market) ((Economy) sector.getEconomy()).getMarket("arden_forge");
	}

	/**
	 * Applies the market's patrol_num_<size>_mod to a base of 0, so the result is the sum of the
	 * flat modifiers.
	 */
	private static float patrols(Market market, String size) {
		return market.getStats().getDynamic().getMod("patrol_num_" + size + "_mod").computeEffective(0f);
	}

	/**
	 * The key is the faction id joined directly to the item id; a missing entry counts as 0.
	 */
	private static int ration(String factionId, String itemId) {
		CjyToolClass.CombatItemData data = CjyToolClass.getCombatItemData().get(factionId + itemId);
		return data == null ? 0 : data.get();
	}

	@Test
	public void militaryBaseOfTheTradersSetsPatrolCountsAndSendsPatrolsOverTheDays() {
		// Three units of imported crystal are set before the base is added.
		forge.getCommodityData("ctb_red_crystal").setImported(3);
		forge.addIndustry("ctb_militarybase");
		// 30 days let the base apply its mods and start sending patrols.
		sector.advance(30f);
		// The traders' base gives 5 light, 3 medium and 3 heavy patrols.
		assertEquals(5f, patrols(forge, "light"), 0f);
		assertEquals(3f, patrols(forge, "medium"), 0f);
		assertEquals(3f, patrols(forge, "heavy"), 0f);
		assertEquals(4f, forge.getCommodityData("ctb_erosion_ammo").getDemand().getDemand().getModifiedValue(), 0f);
		// No crystal short: size 5 * 10 a fleet, besides the 5 * 6 of the market's refinery.
		assertEquals(50 + 30, ration("ctb_trader", "ctb_red_crystal"));
		// Patrol routes are listed under the source id arden_forge_military.
		List<RouteData> routes = RouteManager.getInstance().getRoutesForSource("arden_forge_military");
		assertFalse(routes.isEmpty());
		// Each route's fleet type must match the patrol type in its custom data, have positive
		// strength and start at the forge's primary entity.
		for (RouteData route : routes) {
			PatrolType type = ((MilitaryBase.PatrolFleetData) route.getCustom()).type;
			assertEquals(type.getFleetType(), route.getExtra().fleetType);
			assertTrue(route.getExtra().strength > 0f);
			assertEquals(forge.getPrimaryEntity(), route.getSegments().get(0).from);
		}
	}

	@Test
	public void militaryBaseOfAnotherFactionIsHiddenAndAddsNoPatrols() {
		prime.addIndustry("ctb_militarybase");
		sector.advance(30f);
		assertTrue(((CTBMilitaryBase) prime.getIndustry("ctb_militarybase")).isHidden());
		assertEquals(0f, patrols(prime, "heavy"), 0f);
		assertTrue(RouteManager.getInstance().getRoutesForSource("arden_prime_military").isEmpty());
		// Without the base's effect, the independent crystal ration reads 0.
		assertEquals("the ration is taken back, not made negative", 0, ration("independent", "ctb_red_crystal"));
	}

	@Test
	public void militaryRationsDemandCrystalAtTheMilitaryBaseAndRationFleetsByTheShortage() {
		prime.getCommodityData("ctb_red_crystal").setImported(3);
		prime.getCommodityData("ctb_erosion_ammo").setImported(5);
		// The independent commission is set here, and the player's ration below matches the
		// independent one.
		sector.getMemoryWithoutUpdate().set("$commissionFactionId", "independent");
		prime.addCondition("ctb_millitary");
		sector.advance(1.5f);
		// Size 6 with a military base: 6 - 3 + 2 = 5 of each wanted.
		assertEquals(5f, prime.getIndustry("militarybase").getDemand("ctb_red_crystal").getQuantity().getModifiedValue(), 0f);
		assertEquals((5 - 2) * 6, ration("independent", "ctb_red_crystal"));
		// Ammo imports of 5 cover the demand of 5, so the ration is the full 5 * 12 = 60.
		assertEquals(5 * 12, ration("independent", "ctb_erosion_ammo"));
		assertEquals((5 - 2) * 6, ration("player", "ctb_red_crystal"));
	}

	@Test
	public void conditionDemandSkipsAMissingIndustryAndTheMaxDeficitKeepsTheFirstOnATie() {
		prime.addCondition("ctb_millitary");
		sector.advance(1.5f);
		CTBConditionPlugin plugin = (CTBConditionPlugin) prime.getCondition("ctb_millitary").getPlugin();
		// Demanding for an industry the market lacks does not add that industry.
		plugin.demand("ctb_red_crystal", 9, "patrolhq");
		assertFalse(prime.hasIndustry("patrolhq"));

		// With no imports, both goods fall short by 5; on this tie the first id passed is
		// returned, as the swapped call below confirms.
		Pair<String, Integer> deficit = plugin.getMaxDeficit(prime.getIndustry("militarybase"), "ctb_red_crystal", "ctb_erosion_ammo");
		assertEquals("ctb_red_crystal", deficit.one);
		assertEquals(5, (int) deficit.two);
		assertEquals("ctb_erosion_ammo", plugin.getMaxDeficit(prime.getIndustry("militarybase"), "ctb_erosion_ammo", "ctb_red_crystal").one);
		// A good with no deficit yields a pair whose id is null.
		assertNull(plugin.getMaxDeficit(prime.getIndustry("militarybase"), "fuel").one);
	}
}
