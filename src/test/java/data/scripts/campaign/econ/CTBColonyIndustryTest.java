/*
 * Checks the mod's colony industries. Each test sets a market's import levels directly, adds the
 * industry, advances the sector past a day, and reads the industry's supply and the market's
 * demand. Many expected supplies are written as base minus shortage, such as 6f - 2f, so the
 * deduction for missing inputs shows in the assertion. ration reads the per-faction counters held
 * by CjyToolClass. The markets arden_prime and arden_forge are fetched from a new game before each
 * test.
 */
package data.scripts.campaign.econ;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** The mod's colony industries on a market of the new game's sector, over campaign days. */
public class CTBColonyIndustryTest {
	private Sector sector;
	private Market prime, forge;

	@Before
	public void startGame() throws Exception {
		sector = NewGame.start(ModLoader.load(new File(".")));
		prime = (Market) ((Economy) sector.getEconomy()).getMarket("arden_prime");
		forge = (Market) ((Economy) sector.getEconomy()).getMarket("arden_forge");
	}

	/**
	 * Takes alternating commodity ids and Integer import levels. An odd-length list fails on the
	 * missing amount, and an amount that is not a boxed Integer fails the cast.
	 */
	private void imports(Market market, Object... commodityAndAmount) {
		for (int i = 0; i < commodityAndAmount.length; i += 2)
			market.getCommodityData((String) commodityAndAmount[i]).setImported((Integer) commodityAndAmount[i + 1]);
	}

	private static float supply(Industry industry, String commodityId) {
		return industry.getSupply(commodityId).getQuantity().getModifiedValue();
	}

	/**
	 * The key is the faction id joined to the item id, for example "ctb_trader" +
	 * "ctb_red_crystal". A missing entry counts as 0, which is how the tests see a ration dropped
	 * when its industry is removed.
	 */
	private static int ration(String factionId, String itemId) {
		CjyToolClass.CombatItemData data = CjyToolClass.getCombatItemData().get(factionId + itemId);
		return data == null ? 0 : data.get();
	}

	@Test
	public void crystalProcessingSuppliesFuelAndAmmoLessTheirShortages() {
		imports(prime, "heavy_machinery", 4, "volatiles", 1, "metals", 3, "organics", 3, "rare_metals", 3, "ctb_red_crystal", 4);
		prime.addIndustry("ctb_crystalprocessing");
		// Advances 1.5 days, so at least one whole day has passed before supply is read.
		sector.advance(1.5f);
		Industry plant = prime.getIndustry("ctb_crystalprocessing");
		assertEquals(4f, prime.getCommodityData("ctb_red_crystal").getDemand().getDemand().getModifiedValue(), 0f);
		assertEquals(6f - 2f, supply(plant, "fuel"), 0f);
		assertEquals(4f - 1f, supply(plant, "ctb_erosion_ammo"), 0f);
	}

	@Test
	public void refiningTurnsOreIntoMetalsAndCrystalAndRationsItsFactionUntilRemoved() {
		// ctb_refining already stands on arden_forge in the new game, so only its inputs are set
		// here.
		imports(forge, "heavy_machinery", 2, "ctb_ore", 7, "ctb_rare_ore", 2);
		sector.advance(1.5f);
		Industry refinery = forge.getIndustry("ctb_refining");
		assertEquals(4f, supply(refinery, "rare_metals"), 0f);
		assertEquals(4f - 2f, supply(refinery, "ctb_red_crystal"), 0f);
		assertEquals(6f - 2f, supply(refinery, "metals"), 0f);
		// The trader faction's red-crystal ration is 30 while the refinery stands. Removing the
		// refinery drops the entry, and ration returns 0.
		assertEquals(30, ration("ctb_trader", "ctb_red_crystal"));
		forge.removeIndustry("ctb_refining");
		assertEquals(0, ration("ctb_trader", "ctb_red_crystal"));
	}

	@Test
	public void erosionFactorySuppliesAmmoLessItsLargestShortage() {
		imports(prime, "metals", 4, "rare_metals", 5, "crew", 4, "heavy_machinery", 4, "organics", 3, "supplies", 5);
		prime.addIndustry("CTBErosionFactory");
		sector.advance(1.5f);
		assertEquals(5f, prime.getCommodityData("organics").getDemand().getDemand().getModifiedValue(), 0f);
		// Organics are demanded at 5 against 3 imported, a shortage of 2. The ammo supply of 3
		// loses that 2, the largest shortage, and ends at 1.
		assertEquals(3f - 2f, supply(prime.getIndustry("CTBErosionFactory"), "ctb_erosion_ammo"), 0f);
	}

	@Test
	public void erosionAmmoProductionMakesAmmoInStorageFromStoredGoods() {
		// The flat stability bonus, under the source "test", sets the stability factor used in the
		// batch formula below.
		prime.getStability().modifyFlat("test", 8f);
		CargoAPI storage = prime.getSubmarket("storage").getCargo();
		storage.addCommodity("heavy_machinery", 6f);
		storage.addCommodity("metals", 24f);
		storage.addCommodity("organics", 12f);
		storage.addCommodity("ctb_red_crystal", 24f);
		storage.addCommodity("rare_metals", 3f);
		prime.addIndustry("ctb_erosionprod");
		sector.advance(1.5f);
		// A day at size 6 and stability 8: min(6 machinery, 6) * 8 * 0.25 = 12 ammo out of three batches.
		assertEquals(12f, storage.getCommodityQuantity("ctb_erosion_ammo"), 0f);
		// All 24 metals are used up by the three batches, which is 8 per batch.
		assertEquals(0f, storage.getCommodityQuantity("metals"), 0f);
		assertEquals(24, ration("independent", "ctb_erosion_ammo"));
		assertEquals(10, ration("independent", "ctb_red_crystal"));
	}

	@Test
	public void blueHouseGrowsThenYieldsCrystalOresAndLowersHazardAfterSixtyDaysOfPollution() {
		imports(prime, "heavy_machinery", 3, "ore", 5, "rare_ore", 3);
		prime.addCondition("pollution");
		prime.addIndustry("ctb_bluehouse");
		// After 10 days the bluehouse yields no ore yet. Its ore demand is 3 while 5 is imported.
		sector.advance(10f);
		Industry house = prime.getIndustry("ctb_bluehouse");
		assertEquals(0f, supply(house, "ctb_ore"), 0f);
		assertEquals(3f, prime.getCommodityData("ore").getDemand().getDemand().getModifiedValue(), 0f);
		// By day 70 it yields 4 ore and 2 rare ore, each one below the imported 5 and 3, and
		// hazard is still 0.
		sector.advance(60f);
		assertEquals(5f - 1f, supply(house, "ctb_ore"), 0f);
		assertEquals(3f - 1f, supply(house, "ctb_rare_ore"), 0f);
		assertEquals(0f, prime.getHazard().getModifiedValue(), 0f);
		// Sixty more days lower hazard by 0.25. Removing the industry then restores hazard to 0.
		sector.advance(60f);
		assertEquals(-0.25f, prime.getHazard().getModifiedValue(), 0f);
		prime.removeIndustry("ctb_bluehouse");
		assertEquals(0f, prime.getHazard().getModifiedValue(), 0f);
	}
}
