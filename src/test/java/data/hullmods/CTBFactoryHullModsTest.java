/*
 * Runs the production hull mods inside a campaign. A ship joins the player fleet, its cargo is
 * loaded with inputs, and the sector advances by days while the assertions read what the cargo
 * holds afterwards. Setup loads the mod, clears the global combat engine and creates a new sector,
 * and keeps its player cargo for load() and q(). The battle test at the end builds its own engine
 * and clears it again before the sector moves on.
 */
package data.hullmods;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.campaign.Cargo;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.fleet.FleetMember;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.CTBModPlugin;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBFactoryHullModsTest {
	private Sector sector;
	private Cargo cargo;

	@Before
	public void campaign() throws Exception {
		ModLoader.load(new File("."));
		// Global is static and shared across tests; a null engine makes the campaign code run as
		// outside battle.
		Global.setCombatEngine(null);
		sector = NewGame.create();
		cargo = (Cargo) sector.getPlayerFleet().getCargo();
	}

	private FleetMemberAPI join(String variant) {
		FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant);
		sector.getPlayerFleet().getFleetData().addFleetMember(member);
		return member;
	}

	/**
	 * Takes ids and quantities in pairs, so an odd count of arguments throws; quantities may be
	 * any Number and are added as floats.
	 */
	private void load(Object... idsAndQuantities) {
		for (int i = 0; i < idsAndQuantities.length; i += 2) cargo.addCommodity((String) idsAndQuantities[i], ((Number) idsAndQuantities[i + 1]).floatValue());
	}

	private float q(String id) {
		return cargo.getCommodityQuantity(id);
	}

	@Test
	public void supplyLineTurnsMaterialIntoSupplies() {
		join("ctb_queenbee_Supply");
		load("heavy_machinery", 10, "metals", 7, "volatiles", 1, "organics", 1, "food", 1);
		sector.advance(20f);
		// One machine a day goes in; the 10 material of the batch come out as 2+3+4 supplies, the last one waits.
		assertEquals(9f, q("supplies"), 0f);
		assertEquals(0f, q("metals") + q("heavy_machinery"), 0f);
	}

	@Test
	public void supplyLineWithAnInputMissingMakesNothing() {
		join("ctb_queenbee_Supply");
		// Food is left out of the inputs, so nothing is made and all 7 metals stay.
		load("heavy_machinery", 10, "metals", 7, "volatiles", 1, "organics", 1);
		sector.advance(20f);
		assertEquals(0f, q("supplies"), 0f);
		assertEquals(7f, q("metals"), 0f);
	}

	@Test
	public void erosionWorksAndFuelLineTurnRedCrystalIntoAmmoAndFuel() {
		join("ctb_queenbee_Erosion");
		load("heavy_machinery", 20, "ctb_red_crystal", 8, "metals", 1, "organics", 1, "rare_metals", 1, "volatiles", 1);
		// Over 40 days all 8 red crystal are used, giving 20 fuel and 9 to 10 erosion ammo.
		sector.advance(40f);
		assertEquals(0f, q("ctb_red_crystal"), 0f);
		assertEquals(20f, q("fuel"), 0f);
		assertTrue(q("ctb_erosion_ammo") >= 9f && q("ctb_erosion_ammo") <= 10f);
	}

	@Test
	public void oreRefineryTurnsOreIntoMetals() {
		join("ctb_queenbee_Refinery");
		load("heavy_machinery", 11, "ore", 16, "volatiles", 1);
		sector.advance(10f);
		// The 10 machines go in as one block; the 16 ore loaded come out over two days at 10 a day.
		assertEquals(16f, q("metals"), 0f);
		// The eleventh machine stays in cargo, and the single volatile is used up with the ore.
		assertEquals(0f, q("ore") + q("volatiles"), 0f);
		assertEquals(1f, q("heavy_machinery"), 0f);
	}

	@Test
	public void withAoTDTheExoticOresNeedWater() {
		// hasAoTD is a static flag, so finally resets it to keep it out of other tests.
		CTBModPlugin.hasAoTD = true;
		try {
			join("ctb_queenbee_Refinery");
			load("heavy_machinery", 11, "ctb_ore", 10, "volatiles", 2);
			// Five days without water leave all 10 ore untouched. After 1 water is loaded, the
			// next five days use the ore but leave the water, so water is needed but not used up.
			sector.advance(5f);
			assertEquals(10f, q("ctb_ore"), 0f);
			load("water", 1);
			sector.advance(5f);
			assertEquals(0f, q("ctb_ore"), 0f);
			assertEquals(1f, q("water"), 0f);
		} finally {
			CTBModPlugin.hasAoTD = false;
		}
	}

	@Test
	public void mothershipFactoryMakesSuppliesAndFuelFromCapacitorsAndVents() {
		join("ctb_mothership_Factory");
		load("heavy_machinery", 40, "metals", 500, "rare_metals", 50, "volatiles", 100, "organics", 100, "food", 100);
		// Two days are enough for the factory to take metals and produce both supplies and fuel.
		sector.advance(2f);
		assertTrue(q("supplies") > 0f);
		assertTrue(q("fuel") > 0f);
		assertTrue(q("metals") < 500f);
	}

	/** A mothership sold off or moved to another fleet hands the goods its factory holds back to the player's cargo. */
	@Test
	public void mothershipLeavingTheFleetReturnsItsFactorysGoods() {
		FleetMemberAPI member = join("ctb_mothership_Factory");
		load("heavy_machinery", 40, "metals", 500, "rare_metals", 50, "volatiles", 100, "organics", 100, "food", 100);
		sector.advance(2f);
		// The machinery in cargo is noted after the factory has taken some in; the member then
		// moves to a second fleet.
		float machinery = q("heavy_machinery");
		sector.getPlayerFleet().getFleetData().removeFleetMember(member);
		CampaignFleetAPI other = Global.getFactory().createEmptyFleet("player", "other", false);
		other.getFleetData().addFleetMember(member);
		// One short sector step lets the return happen: the machinery goes to the player's cargo,
		// and none goes to the new fleet.
		sector.advance(0.1f);
		assertTrue(q("heavy_machinery") > machinery);
		assertEquals(0f, other.getCargo().getCommodityQuantity("heavy_machinery"), 0f);
	}

	@Test
	public void supplyDroneUnitRepairsAnotherShipForItsOwnCR() {
		FleetMember carrier = (FleetMember) join("ctb_tundrawalker_Repair");
		FleetMember damaged = (FleetMember) join("ctb_queenbee_Supply");
		damaged.setHullFraction(0.5f);
		sector.advance(0.3f);
		// A quarter day: a cruiser gets 0.04 x 0.25 of its missing hull, the cruiser carrier pays 0.02 x 0.25 CR.
		assertEquals(0.505f, damaged.getHullFraction(), 0.0001f);
		assertEquals(0.695f, carrier.getCR(), 0.0001f);
	}

	@Test
	public void erosionAmmoIsLoadedFromCargoInBattleAndReturnedAfter() {
		FleetMemberAPI member = join("ctb_queenbee_ErosionAmmo");
		load("ctb_erosion_ammo", 5);
		CombatEngine engine = CombatEngine.startBattle();
		// With inCampaign set, the engine draws erosion ammo from the player's cargo.
		engine.inCampaign = true;
		engine.getFleetManager(0).spawnFleetMember(member, new Vector2f(), 0f, 0f);
		// After one second of battle all 5 rounds have left the cargo; clearing the engine and
		// advancing the sector brings all 5 back.
		for (int i = 0; i < 10; i++) engine.advance(0.1f);
		assertEquals(0f, q("ctb_erosion_ammo"), 0f);
		Global.setCombatEngine(null);
		sector.advance(0.1f);
		assertEquals(5f, q("ctb_erosion_ammo"), 0f);
	}
}
