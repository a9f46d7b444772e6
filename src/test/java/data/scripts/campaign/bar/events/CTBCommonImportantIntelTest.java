/*
 * Creates intel items with a fixed title, registers each with the intel manager and as a sector
 * script, then advances the sector by days. An intel with a positive remove delay ends once that
 * many days pass and leaves the sector's scripts, while one created with 0 stays open.
 */
package data.scripts.campaign.bar.events;

import static org.junit.Assert.*;

import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;

public class CTBCommonImportantIntelTest {
	/**
	 * The string creator gives a title and a closed form of the name; the set and list start
	 * empty, and the last three arguments are null.
	 */
	private static CTBCommonImportantIntel intel(Sector sector, float daysToRemove) {
		CTBCommonImportantIntel intel = new CTBCommonImportantIntel(daysToRemove, new CTBCommonImportantIntel.CTBIntelStringCreator() {
			public void createSmallDescription(TooltipMakerAPI tooltip, float width, float height) {
			}

			public String getTitle() {
				return "Title";
			}

			public String getName(boolean ended) {
				return ended ? "Title - Closed" : "Title";
			}
		}, new HashSet<>(), new ArrayList<>(), null, null, null);
		sector.getIntelManager().addIntel(intel, false);
		sector.addScript(intel);
		return intel;
	}

	@Test
	public void anIntelWithARemoveDelayEndsAfterItsDaysAndOneWithoutStays() throws Exception {
		Sector sector = NewGame.start(ModLoader.load(new File(".")));
		CTBCommonImportantIntel timed = intel(sector, 2f), lasting = intel(sector, 0f);
		// 1.9 days leave the 2-day intel open; 0.2 more, 2.1 in all, ends it.
		sector.advance(1.9f);
		assertFalse(timed.isEnded());
		sector.advance(0.2f);
		assertTrue(timed.isEnded());
		assertFalse(sector.getScripts().contains(timed));
		sector.advance(30f);
		assertFalse(lasting.isEnded());
	}
}
