/*
 * Tests the blueprint package item. Right-clicking a locked package starts a repair, tracked by
 * locked intel, that finishes over time with unlock intel. Right-clicking the unlocked package
 * gives one blueprint the player faction lacks, names a skin by its base hull, pays credits when
 * everything is known, and locks the package again. Setup gives one package and right-clicks it
 * once, so every test begins with a repair already started.
 */
package data.scripts.campaign.bar.events.items;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI.CargoItemType;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.campaign.CampaignUI;
import com.fs.starfarer.campaign.Cargo;
import com.fs.starfarer.campaign.Faction;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.loading.ModLoader;
import com.fs.starfarer.loading.specs.HullSpec;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBluePrintLockedIntel;
import data.scripts.campaign.bar.events.CTBBluePrintUnlockIntel;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CTBBluePRewardItemPluginTest {
	/**
	 * The package is matched by id with null data.
	 */
	private static final SpecialItemData PACKAGE = new SpecialItemData("ctb_package2", null);
	private Sector sector;
	private Cargo cargo;

	@Before
	public void carryThePackage() throws Exception {
		sector = NewGame.start(ModLoader.load(new File(".")));
		cargo = (Cargo) Global.getSector().getPlayerFleet().getCargo();
		cargo.addSpecial(PACKAGE, 1f);
		cargo.rightClickSpecial(PACKAGE);
	}

	private int intel(Class<?> c) {
		return Global.getSector().getIntelManager().getIntel(c).size();
	}

	@Test
	public void thePackageRepairsThenGivesABlueprintTheFactionLacks() {
		assertEquals(1, intel(CTBBluePrintLockedIntel.class));
		assertEquals(1f, cargo.getQuantity(CargoItemType.SPECIAL, PACKAGE), 0f);
		// 46 days finish the repair, add the unlock intel and set the event data to true.
		sector.advance(46f);
		assertEquals(1, intel(CTBBluePrintUnlockIntel.class));
		assertEquals(true, CjyToolClass.getEventData(CTBBluePRewardItemPlugin.UnlockKey, CTBBluePRewardItemPlugin.DataKey));

		// Exactly one of the two blueprints is given (the sum is 1), the event data turns false,
		// and a second locked intel shows that the package is locked again.
		cargo.rightClickSpecial(PACKAGE);
		// bp_ships.csv / bp_weapons.csv: the player faction knows neither the twilight nor the chain gun
		float bps = cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("ship_bp", "ctb_twilight"))
				+ cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("weapon_bp", "ctb_chain_ac"));
		assertEquals(1f, bps, 0f);
		assertEquals(false, CjyToolClass.getEventData(CTBBluePRewardItemPlugin.UnlockKey, CTBBluePRewardItemPlugin.DataKey));
		assertEquals(2, intel(CTBBluePrintLockedIntel.class));
	}

	@Test
	public void aSkinIsGivenOnceUnderItsBaseHullsNameAndWhenAllIsKnownCreditsArePaid() {
		((HullSpec) Global.getSettings().getHullSpec("ctb_twilight")).baseHull = (HullSpec) Global.getSettings().getHullSpec("ctb_bexhed");
		((Faction) Global.getSector().getPlayerFaction()).knownWeapons.add("ctb_chain_ac");
		// With twilight's base hull set to bexhed and the chain gun known, the only blueprint left
		// to give is twilight's.
		sector.advance(46f);
		cargo.rightClickSpecial(PACKAGE);
		assertEquals(1f, cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("ship_bp", "ctb_twilight")), 0f);
		List<String> messages = ((CampaignUI) Global.getSector().getCampaignUI()).messages;
		// The last campaign message names the base hull, not the skin.
		assertTrue(messages.get(messages.size() - 1).contains(Global.getSettings().getHullSpec("ctb_bexhed").getHullName()));

		Global.getSector().getPlayerFaction().addKnownShip("ctb_twilight", false);
		Global.getSector().getMemoryWithoutUpdate().set("$CTBBluePrintsUnlock", true);
		float credits = cargo.getCredits().get();
		cargo.rightClickSpecial(PACKAGE);
		// Stripping all non-digits from the last message gives the credit amount, so the check
		// holds only when the amount is the message's only digits.
		assertEquals(messages.get(messages.size() - 1), credits + Integer.parseInt(messages.get(messages.size() - 1).replaceAll("\\D", "")), cargo.getCredits().get(), 0f);
	}

	@Test
	public void aLockedPackageGivesNothingAndLosingItStopsTheRepair() {
		// A right-click while locked leaves one locked intel and one stack in cargo.
		cargo.rightClickSpecial(PACKAGE);
		assertEquals(1, intel(CTBBluePrintLockedIntel.class));
		assertEquals(1, cargo.getStacksCopy().size());
		cargo.removeItems(CargoItemType.SPECIAL, PACKAGE, 1f);
		sector.advance(1f);
		// Once the package leaves the cargo, one day clears the repair's event data, and after the
		// full 46 days no unlock intel appears.
		assertNull(CjyToolClass.getEventData(CTBBluePRewardItemPlugin.UnlockKey, CTBBluePRewardItemPlugin.DataKey));
		sector.advance(46f);
		assertEquals(0, intel(CTBBluePrintUnlockIntel.class));
	}
}
