/*
 * Runs the mod's rule-driven dialogs in a freshly started game and checks their effects on memory,
 * credits, fleet, cargo and intel. Before each test a new game loads the mods from the working
 * directory, and the NPC station is built. The helpers keep the open dialog, its memory map and
 * the character being talked to. choose depends on that character, so it needs talkTo first.
 * Delayed effects are checked by advancing the sector to just before and just past the expected
 * delay.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoAPI.CargoItemType;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.campaign.CharacterStats;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.RuleDialog;
import com.fs.starfarer.campaign.Rules;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.fleet.FleetData;
import com.fs.starfarer.campaign.ui.InteractionDialog;
import com.fs.starfarer.campaign.ui.OptionPanel;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.campaign.intel.bases.CTBRebelBaseIntel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class CTBRuleCommandsTest {
	private Sector sector;
	private InteractionDialog dialog;
	private Map<String, MemoryAPI> memory;
	private RuleDialog talk;
	/**
	 * Set only by talkTo; opening a comm link through open leaves it unchanged.
	 */
	private CTBEventPersonData talking;

	@Before
	public void newGameWithTheStations() throws Exception {
		sector = NewGame.start(ModLoader.load(new File(".")));
		CTBBarMissionEvent.buildNPCStation(true);
	}

	private void open(RuleDialog opened) {
		talk = opened;
		dialog = opened.dialog;
		memory = opened.memoryMap;
	}

	private void talkTo(CTBEventPersonData chara) {
		talking = chara;
		open(RuleDialog.talkTo(chara.getPerson().getMarket(), chara.getPerson()));
	}

	private void option(String id) {
		// Selects through the current rule set and fails the test if no rule handled the option.
		assertTrue(Rules.current.selectOption(dialog, memory, id));
	}

	/** The player picks an offered option: in the dialog as it stands, or else after talking to her again. */
	private void choose(String id) {
		// When the option is not on offer, the talk is reopened with the last character, as a
		// player returning to her would do.
		if (dialog.optionPanel.options.stream().noneMatch(o -> id.equals(o.data))) talkTo(talking);
		talk.choose(id);
	}

	@Test
	public void betaHiresTheOfficerSheShowed() {
		CTBEventPersonData beta = CjyToolClass.getCharaBeta();
		talkTo(beta);
		choose("ctb_beta_officers");
		assertSame(beta.getPerson(), dialog.visualPanel.firstPerson);
		// The hiring flag must be set and the refusal flag absent before any officer is hired.
		assertTrue(beta.getPerson().getMemoryWithoutUpdate().getBoolean("$CanHireMore"));
		assertFalse(beta.getPerson().getMemoryWithoutUpdate().contains("$CannotHireMore"));
		choose("ctb_beta_steady");
		PersonAPI shown = dialog.visualPanel.secondPerson;
		assertEquals("steady", shown.getPersonalityAPI().getId());
		assertEquals(1, shown.getStats().getLevel());
		// ctb_officer_data.csv rows for steady officers; first names from person_names.csv
		assertTrue(Arrays.asList("Aria", "Bianca").contains(shown.getName().getFirst()));
		int price = beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBetaPrice");
		// The price must be one of the two values the test accepts.
		assertTrue(price == 6000 || price == 9000);

		float credits = Global.getSector().getPlayerFleet().getCargo().getCredits().get();
		choose("ctb_beta_hire");
		// Exactly the price is taken, with no tolerance.
		assertEquals(credits - price, Global.getSector().getPlayerFleet().getCargo().getCredits().get(), 0f);
		// The shown officer must be the fleet's only officer.
		assertEquals(Arrays.asList(shown), ((FleetData) Global.getSector().getPlayerFleet().getFleetData()).getOfficers());
		assertNull(beta.getPerson().getMemoryWithoutUpdate().get("$CTBBetaOfficer"));
		((CharacterStats) Global.getSector().getPlayerFleet().getCommander().getStats()).getOfficerNumber().modifyFlat("test", -7f);
		choose("ctb_beta_officers");
		assertTrue("the one officer slot is taken", beta.getPerson().getMemoryWithoutUpdate().getBoolean("$CannotHireMore"));
	}

	@Test
	public void alphasIndustryOfferComesBackAfterItsDelay() {
		CTBEventPersonData alpha = CjyToolClass.getCharaAlpha();
		talkTo(alpha);
		option("ctb_alpha_industry");
		assertSame(alpha.getPerson(), dialog.visualPanel.firstPerson);
		// At 100 the offer must still be closed, and at 121 it must be open, so the delay ends
		// between the two.
		sector.advance(100f);
		assertFalse(alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBCanGivePlayerIndustry2"));
		sector.advance(21f);
		assertTrue(alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBCanGivePlayerIndustry2"));
		choose("ctb_alpha_give_industry");
		assertEquals(1f, Global.getSector().getPlayerFleet().getCargo().getQuantity(CargoItemType.SPECIAL, new SpecialItemData("industry_bp", "ctb_erosionprod")), 0f);
	}

	@Test
	public void theMissionPiratesGreetThePlayerOverTheCommLink() {
		CampaignFleetAPI pirates = Global.getFactory().createEmptyFleet("pirates", "Raiders", true);
		pirates.getMemoryWithoutUpdate().set("$CTB_Mission1_Target", true);
		open(RuleDialog.commLink(pirates));
		assertEquals("\"You want our loot? Come and take it.\"", dialog.textPanel.getLast());
		// Eight mothership hulls raise the player fleet's strength so the pirates answer
		// differently.
		for (int i = 0; i < 8; i++) Global.getSector().getPlayerFleet().getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_mothership_Hull"));
		open(RuleDialog.commLink(pirates));
		assertEquals("a fleet of 245 points against 100 to 200", "\"Easy there! We want no trouble.\"", dialog.textPanel.getLast());
		open(RuleDialog.commLink(Global.getFactory().createEmptyFleet("pirates", "Others", true)));
		// A pirate fleet without the mission flag matches no greeting, so no text appears.
		assertTrue(dialog.textPanel.paragraphs.isEmpty());
	}

	@Test
	public void betaOfferedTheUpgradeAfterAlphasQueenBeeOptionWakesTheRebels() {
		// The flag makes the queen bee option available to Alpha.
		CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTBQueenBeeEvent", true);
		talkTo(CjyToolClass.getCharaAlpha());
		choose("ctb_alpha_queenbee");
		talkTo(CjyToolClass.getCharaBeta());
		choose("ctb_beta_qb_enable");
		// Advancing 61 is just past the delay given in the assertion message.
		sector.advance(61f);
		assertEquals("the first rebel base 60 days after waking", 1, sector.getIntelManager().getIntel(CTBRebelBaseIntel.class).size());
	}

	@Test
	public void betaTakesHerPriceForTheQueenBeeUpgrade() {
		CTBEventPersonData beta = CjyToolClass.getCharaBeta();
		beta.getPerson().getMemoryWithoutUpdate().set("$CTBCanUpgradeQueenBee", true);
		FleetMemberAPI damaged = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_queenbee_d_Hull");
		CargoAPI storage = beta.getPerson().getMarket().getSubmarket("storage").getCargo();
		storage.getMothballedShips().addFleetMember(damaged);
		Global.getSector().getPlayerFleet().getCargo().getCredits().set(600000f);
		talkTo(beta);
		choose("ctb_beta_qb_check");
		choose("ctb_beta_qb_pay");
		// Starting from 600000, a remaining 50000 means the upgrade cost 550000.
		assertEquals(50000f, Global.getSector().getPlayerFleet().getCargo().getCredits().get(), 0f);
		sector.advance(31f);
		// After the wait, the damaged hull in storage has been replaced by the undamaged one.
		assertTrue(storage.getMothballedShips().getMembersListCopy().stream().anyMatch(m -> m.getHullSpec().getHullId().equals("ctb_queenbee")));
	}

	@Test
	public void unknownActionsChangeNothing() {
		talkTo(CjyToolClass.getCharaBeta());
		// A copy of the offered options is taken so the dialog's state before the calls can be
		// compared with its state after them.
		List<OptionPanel.Option> offered = new ArrayList<>(dialog.optionPanel.options);
		// An unknown action name still returns true, and it must leave text, options and visuals
		// untouched.
		assertTrue(new CTB_AlphaSpecialAction().execute(null, dialog, Arrays.asList(new Misc.Token("NoSuchAction")), memory));
		assertTrue(new CTB_BetaSpecialAction().execute(null, dialog, Arrays.asList(new Misc.Token("NoSuchAction")), memory));
		assertTrue(dialog.textPanel.paragraphs.isEmpty());
		assertEquals(offered, dialog.optionPanel.options);
		assertNull(dialog.visualPanel.firstPerson);
	}
}
