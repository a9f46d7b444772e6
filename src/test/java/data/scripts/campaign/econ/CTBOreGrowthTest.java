package data.scripts.campaign.econ;

import static org.junit.Assert.*;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Planet;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.loading.ModLoader;

import java.awt.Color;
import java.io.File;

import org.junit.Test;

/** The crystal plants' growth condition on the new game's Arden Forge, over campaign days. */
public class CTBOreGrowthTest {
	@Test
	public void plantsGrowOverTheDaysChangingThePlanetsLooksThenHazardThenItsConditions() throws Exception {
		// The stages are checked in one run because each advance builds on the growth left by the
		// one before.
		Sector sector = NewGame.start(ModLoader.load(new File(".")));
		Market forge = (Market) ((Economy) sector.getEconomy()).getMarket("arden_forge");
		Planet planet = (Planet) forge.getPrimaryEntity();
		// The stage textures below are derived from this base texture's name, with "ctb_" and a
		// stage number added.
		planet.getSpec().setTexture("graphics/planets/desert.jpg");
		forge.addCondition("volatiles_plentiful");
		forge.getCondition("volatiles_plentiful").setSurveyed(true);
		forge.getCondition("ore_moderate").setSurveyed(true);
		// The conditions are marked surveyed so that the condition swapped in at the last stage
		// can be seen to keep that flag.
		forge.getCondition("ctb_ore_growth").setSurveyed(true);
		MemoryAPI memory = sector.getMemoryWithoutUpdate();

		// Growth starts at 10 and gains 1% a day (the rate's floor) until it passes 20.
		sector.advance(90f);
		// The stage is kept in sector memory under a key that ends in the market id.
		assertEquals(1, memory.getInt("$CTBGrowthData_arden_forge"));
		assertEquals("graphics/planets/ctb_desert_1.jpg", planet.getSpec().getTexture());
		assertEquals(new Color(245, 240, 255), planet.getSpec().getAtmosphereColor());
		assertEquals(0f, forge.getHazard().getModifiedValue(), 0f);

		// Past 250 the plants absorb pollutants: 25% less hazard.
		sector.advance(290f);
		assertEquals(2, memory.getInt("$CTBGrowthData_arden_forge"));
		assertEquals("graphics/planets/ctb_desert_2.jpg", planet.getSpec().getTexture());
		// The tolerance covers float rounding of the 25% cut.
		assertEquals(-0.25f, forge.getHazard().getModifiedValue(), 1e-6f);

		// Past 600 plentiful volatiles thin to abundant, surveyed like the rest.
		sector.advance(100f);
		assertFalse(forge.hasCondition("volatiles_plentiful"));
		assertTrue(forge.getCondition("volatiles_abundant").isSurveyed());
	}
}
