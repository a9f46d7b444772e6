/*
 * Checks the scholar bar event at the home market of a new game. The event stays absent until
 * CTBBarMissionEvent.buildNPCStation(true) has run. Its first stage is then played through options
 * A_1 to A_13 using the pick helper shared from CTBBarShopEventTest. The result is read from the
 * player's credits, Tenshi's rank and Beta's memory.
 */
package data.scripts.campaign.bar.events;

import static data.scripts.campaign.bar.events.CTBBarShopEventTest.pick;
import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.campaign.Bar;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBScholarBarEvent.OptionId;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class CTBScholarBarEventTest {
	private MarketAPI market;

	@Before
	public void newGame() throws Exception {
		NewGame.start(ModLoader.load(new File(".")));
		market = ((Economy) Global.getSector().getEconomy()).getMarket(NewGame.HOME_MARKET);
	}

	@Test
	public void tenshiWaitsUntilAlphaHasHerStation() {
		// A new Bar is built for each check, so the second bar sees the station built in between.
		assertNull(new Bar(market).getEvent(CTBScholarBarEvent.class));
		CTBBarMissionEvent.buildNPCStation(true);
		assertNotNull(new Bar(market).getEvent(CTBScholarBarEvent.class));
	}

	@Test
	public void theFirstStagePaysTheScholarAndEndsInTheSecond() {
		CTBBarMissionEvent.buildNPCStation(true);
		Bar bar = new Bar(market);
		pick(bar, bar.getEvent(CTBScholarBarEvent.class));
		// Opening the event shows Tenshi as the dialog's first-person portrait.
		assertSame(CTBScholarBarEvent.getTenshi(), bar.dialog.visualPanel.firstPerson);
		for (OptionId o : new OptionId[]{OptionId.A_1, OptionId.A_2, OptionId.A_3, OptionId.A_4, OptionId.A_5, OptionId.A_6, OptionId.A_7, OptionId.A_8,
				OptionId.A_9, OptionId.A_10, OptionId.A_11, OptionId.A_12, OptionId.A_13}) pick(bar, o);
		// No event is current after A_13, so the dialog has closed.
		assertNull(bar.getCurrentEvent());
		// The stage pays exactly 1300 credits on top of the new game's starting credits.
		assertEquals(NewGame.PLAYER_CREDITS + 1300f, Global.getSector().getPlayerFleet().getCargo().getCredits().get(), 0f);
		assertEquals("ctb_AL_Tenshi_rank", CTBScholarBarEvent.getTenshi().getRankId());
		assertTrue(CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().getBoolean(CTBScholarBarEvent.EventPersonKey));
		assertNull("the second stage is not offered at the bar", new Bar(market).getEvent(CTBScholarBarEvent.class));
	}
}
