/*
 * Checks the production-line enabler hull mods through their effect objects: whether each fits
 * ships of different variants, the reason it gives when it does not, and the section it writes
 * into a tooltip. Ships come from ship(), which starts a new battle on each call and builds the
 * variant with an optional fleet member. For the tooltip, a member placed in the player fleet of
 * the sector from campaign() lets the effect see production once the sector advances.
 */
package data.hullmods;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.ui.Tooltip;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

/** The production-line enablers: which of them fit together, and the line each shows in its tooltip. */
public class CTBFactoryEnableHullModsTest {
	/**
	 * Spec ids of the three enablers; ORE and SUPPLY share one base requirement, and FUEL has its
	 * own.
	 */
	private static final String ORE = "CTBOreRefEnable", SUPPLY = "CTBSupplyFactoryEnable", FUEL = "CTBFuelFactoryEnable";
	private Sector sector;

	@Before
	public void campaign() throws Exception {
		ModLoader.load(new File("."));
		sector = NewGame.create();
	}

	private static BaseHullMod effect(String id) {
		return Global.getSettings().getHullModSpec(id).getEffect();
	}

	private static ShipAPI ship(String variant, FleetMemberAPI member) {
		return CombatEngine.startBattle().createShip(Global.getSettings().getVariant(variant), member, 0);
	}

	@Test
	public void eachEnablerNeedsItsBaseAndExcludesTheOtherLines() {
		ShipAPI plain = CombatEngine.startBattle().spawnShip("ctb_icewalker_Standard", 0, new Vector2f(), 0f);
		// The ore and supply lines give the same reason on a hull that is not a queen bee.
		for (String id : new String[]{ORE, SUPPLY}) {
			assertFalse(effect(id).isApplicableToShip(plain));
			assertEquals("只能安装在蜂后-级补给舰上。", effect(id).getUnapplicableReason(plain));
		}
		assertFalse(effect(FUEL).isApplicableToShip(plain));
		assertEquals("只能安装在拥有红晶加工设施的船上。", effect(FUEL).getUnapplicableReason(plain));

		// A null member builds the ship outside any fleet; the fitting rules need no fleet.
		ShipAPI erosion = ship("ctb_queenbee_Erosion", null);
		assertTrue(effect(FUEL).isApplicableToShip(erosion));
		// An enabler that fits returns a null reason.
		assertNull(effect(FUEL).getUnapplicableReason(erosion));
		// Each line names the conflicting facility in its reason: ORE against the erosion works,
		// SUPPLY against the refinery, and ORE against the supply line.
		assertFalse(effect(ORE).isApplicableToShip(erosion));
		assertEquals("与Red Crystal Works冲突！", effect(ORE).getUnapplicableReason(erosion));
		assertEquals("与Ore Refinery冲突！", effect(SUPPLY).getUnapplicableReason(ship("ctb_queenbee_Refinery", null)));
		assertEquals("与Supply Line冲突！", effect(ORE).getUnapplicableReason(ship("ctb_queenbee_Supply", null)));
	}

	@Test
	public void theTooltipShowsTheLineOnlyOnceTheShipProducesInTheFleet() {
		// The member must be in the player fleet, so the sector's production can reach the ship
		// built from it.
		FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_queenbee_Supply");
		sector.getPlayerFleet().getFleetData().addFleetMember(member);
		ShipAPI ship = ship("ctb_queenbee_Supply", member);
		Tooltip before = new Tooltip();
		effect(SUPPLY).addPostDescriptionSection(before, ShipAPI.HullSize.CRUISER, ship, 300f, false);
		// Before any sector time passes, the section adds no lines.
		assertTrue(before.lines.isEmpty());
		// One day of sector time starts production. The section then gives a heading line and the
		// current project, which is named from the commodity spec rather than from a fixed string.
		sector.advance(1f);
		Tooltip after = new Tooltip();
		effect(SUPPLY).addPostDescriptionSection(after, ShipAPI.HullSize.CRUISER, ship, 300f, false);
		assertEquals("内置生产线", after.lines.get(0));
		assertEquals("当前生产项目：" + Global.getSettings().getCommoditySpec("supplies").getName(), after.lines.get(1));
	}
}
