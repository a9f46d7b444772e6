/*
 * Drives Alpha's dialog at her research station and checks what each action changes in the
 * player's cargo, credits and fleet, in memory flags, in intel and in the station's storage. Each
 * test starts a new game, builds the NPC station and opens a rule dialog with Alpha. option fires
 * a rule by id and fails the test if no rule matched. choose picks an offered option, reopening
 * the conversation first if needed. Timed outcomes are reached with sector.advance. Because talk()
 * replaces talk, dialog and memory, text is always read from the current dialog after each step.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI.CargoItemType;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.campaign.Cargo;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.RuleDialog;
import com.fs.starfarer.campaign.Rules;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.ui.InteractionDialog;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBCommonImportantIntel;
import data.scripts.campaign.bar.events.CTBScholarBarEvent;
import data.scripts.campaign.intel.bases.CTBMotherStationIntel;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Alpha's actions (CTB_AlphaSpecialAction) as the rules of data/campaign/rules.csv reach them, at her research station. */
public class CTBAlphaActionsTest {
	/**
	 * Both items carry null data, and the tests compare them only by the quantity that special()
	 * reads from the player's cargo.
	 */
	private static final SpecialItemData CORRUPTED = new SpecialItemData("corrupted_nanoforge", null);
	private static final SpecialItemData PRISTINE = new SpecialItemData("pristine_nanoforge", null);
	private Sector sector;
	private MarketAPI research;
	private RuleDialog talk;
	private InteractionDialog dialog;
	private Map<String, MemoryAPI> memory;
	private Cargo cargo;
	private MemoryAPI alpha;

	@Before
	public void talkToAlphaAtHerStation() throws Exception {
		// Mods are loaded from the working directory, so the tests must run from the project root.
		sector = NewGame.start(ModLoader.load(new File(".")));
		// The station is built before Alpha's market is read, so research is the market her person
		// holds after the build.
		CTBBarMissionEvent.buildNPCStation(true);
		research = CjyToolClass.getCharaAlpha().getPerson().getMarket();
		talk();
		cargo = (Cargo) sector.getPlayerFleet().getCargo();
		alpha = CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate();
	}

	/**
	 * Starts a new rule dialog with Alpha at research and replaces the dialog and memory map the
	 * helpers use; any reference to the previous dialog is stale afterwards.
	 */
	private void talk() {
		talk = RuleDialog.talkTo(research, CjyToolClass.getCharaAlpha().getPerson());
		dialog = talk.dialog;
		memory = talk.memoryMap;
	}

	/**
	 * Fires the rule directly through Rules.current, whether or not it is shown as an option, with
	 * the current dialog and memory map. The assert fails the test when no rule matches the id.
	 */
	private void option(String id) {
		assertTrue(Rules.current.selectOption(dialog, memory, id));
	}

	/** The player picks an offered option: in the dialog as it stands, or else after talking to her again. */
	private void choose(String id) {
		// A restart happens only when no option's data equals the id; talk.choose then acts on the
		// new dialog.
		if (dialog.optionPanel.options.stream().noneMatch(o -> id.equals(o.data))) talk();
		talk.choose(id);
	}

	/**
	 * Returns the summed quantity of that special item in the player's cargo, 0 when there is
	 * none.
	 */
	private float special(SpecialItemData item) {
		return cargo.getQuantity(CargoItemType.SPECIAL, item);
	}

	@Test
	public void theNanoforgeJobIsOfferedThenPaidAndTheForgeInstalled() {
		choose("ctb_alpha_nano");
		assertEquals(1, sector.getIntelManager().getIntel(CTBCommonImportantIntel.class).size());
		assertEquals(true, CjyToolClass.getEventData("AlphaNanoEvent", "$CTBAlphaMission"));
		choose("ctb_alpha_nano");
		// The same option id reopens the job, and with no forge in cargo the dialog's last
		// paragraph is the refusal.
		assertEquals("no forge brought", "\"You do not have a nanoforge with you yet. Bring me one, please.\"", dialog.textPanel.getLast());

		cargo.addSpecial(CORRUPTED, 1f);
		// Credits are read before handing the forge over, so the 80000 payment is checked as a
		// difference.
		float credits = cargo.getCredits().get();
		choose("ctb_alpha_nano");
		assertEquals(0f, special(CORRUPTED), 0f);
		assertEquals(credits + 80000f, cargo.getCredits().get(), 0f);
		// A false wantsToUseSpecialItem is read as the pristine forge already being fitted to the
		// heavy industry.
		assertFalse("a pristine forge went into the heavy industry", ((BaseIndustry) research.getIndustry("heavyindustry")).wantsToUseSpecialItem(PRISTINE));
		assertFalse(alpha.contains("$CTBNeedNanoFroge"));
		// 121 days pass the wait after which Alpha's upgrade offer flag appears in her memory.
		sector.advance(121f);
		assertTrue(alpha.getBoolean("$CTBTellCanUpgradeNanoFroge"));
	}

	@Test
	public void aForgeAndACoreAreRepairedFreeOnceThenForTheQuotedPrice() {
		// The upgrade rule is fired directly, which sets the can-upgrade flag without playing the
		// forge job first.
		option("ctb_alpha_nano_upgrade");
		assertTrue(alpha.getBoolean("$CTBCanUpgradeNanoFroge"));
		choose("ctb_alpha_fix_nano");
		assertEquals("\"I need a corrupted nanoforge to work on, and you do not have one with you.\"", dialog.textPanel.getLast());
		// Two forges are given so that one is left after the free repair for the paid repair
		// later: 2 - 1 = 1.
		cargo.addSpecial(CORRUPTED, 2f);
		cargo.addCommodity("alpha_core", 1f);
		choose("ctb_alpha_fix_nano");
		assertEquals(1f, special(CORRUPTED), 0f);
		assertEquals(0f, cargo.getCommodityQuantity("alpha_core"), 0f);
		assertFalse(alpha.contains("$CTBCanUpgradeNanoFroge"));
		sector.advance(121f);
		assertTrue(sector.getMemoryWithoutUpdate().getBoolean("$CTB_AlphaNanoFixed"));

		// Collecting the repair yields the pristine forge, returns the core, clears the sector
		// flag and opens the paid repair with a stored price.
		choose("ctb_alpha_fixed_nano");
		assertEquals(1f, special(PRISTINE), 0f);
		assertEquals(1f, cargo.getCommodityQuantity("alpha_core"), 0f);
		assertFalse(sector.getMemoryWithoutUpdate().contains("$CTB_AlphaNanoFixed"));
		assertTrue(alpha.getBoolean("$CTBCanUpgradeNanoFrogeExtra"));
		int price = alpha.getInt("$CTBAlphaFixNanoPrice");
		// The quoted price lies between 350100 and 549900 inclusive.
		assertTrue(price >= 350100 && price <= 549900);

		choose("ctb_alpha_fix_nano2_price");
		assertTrue(dialog.textPanel.getLast().contains(String.valueOf(price)));
		choose("ctb_alpha_fix_nano2");
		assertEquals("too few credits", "\"You do not have enough credits for the repair.\"", dialog.textPanel.getLast());
		// Credits are set to price + 500, so a successful repair leaves exactly 500. The price
		// option is picked again so the repair option is offered in the dialog.
		cargo.getCredits().set(price + 500f);
		choose("ctb_alpha_fix_nano2_price");
		choose("ctb_alpha_fix_nano2");
		assertEquals(500f, cargo.getCredits().get(), 0f);
		// The second corrupted forge and the core returned earlier are both consumed, so their sum
		// is 0.
		assertEquals(0f, special(CORRUPTED) + cargo.getCommodityQuantity("alpha_core"), 0f);
		assertFalse(alpha.contains("$CTBCanUpgradeNanoFrogeExtra"));
	}

	@Test
	public void rewardsShipsWeaponsAndTheQueenBeeAndTheMotherStation() {
		choose("ctb_alpha_energy_core_ship");
		// The reward is read at index 1, after the member at index 0.
		FleetMemberAPI ship = sector.getPlayerFleet().getFleetData().getMembersListCopy().get(1);
		assertEquals("ctb_bexhed", ship.getHullSpec().getHullId());
		assertTrue(dialog.textPanel.paragraphs.contains("Gained Bexhed, Bexhed"));
		assertEquals(0.7f, ship.getRepairTracker().getCR(), 0f);
		assertEquals(1f, special(new SpecialItemData("modspec", "CTBCorePowerLimit")), 0f);
		assertEquals(20f, cargo.getCommodityQuantity("ctb_red_crystal"), 0f);
		// On a normal start the industry offer flag is set at once; the extra-start test checks
		// that the flag is absent there.
		assertTrue("normal start: the industry offer opens", alpha.getBoolean("$CTBCanGivePlayerIndustry"));

		choose("ctb_alpha_give_msl");
		assertEquals(120f, cargo.getCommodityQuantity("ctb_erosion_ammo"), 0f);
		assertEquals(4f, cargo.getQuantity(CargoItemType.WEAPONS, "ctb_lgm_pod"), 0f);
		assertTrue(CTBBarShopEvent.hasSaleTag("lgm_pod"));

		option("ctb_alpha_queenbee");
		assertTrue(CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().getBoolean("$CTBCanUpgradeQueenBeeFirst"));
		assertTrue(sector.getFaction("ctb_trader").knowsShip("ctb_queenbee"));

		// The mother-station intel already sits in sector memory; the rule must add that same
		// object, so assertSame compares identity rather than just the class.
		CTBMotherStationIntel mother = (CTBMotherStationIntel) sector.getMemoryWithoutUpdate().get(CTBMotherStationIntel.IntelKey);
		option("ctb_alpha_mother");
		assertEquals(1, sector.getIntelManager().getIntel(CTBMotherStationIntel.class).size());
		assertSame(mother, sector.getIntelManager().getIntel(CTBMotherStationIntel.class).get(0));
	}

	@Test
	public void onTheExtraStartTheShipRewardIsLargerAndTheIndustryOfferWaits() {
		// Setting $CTBExStart in the player's memory switches the reward to the extra-start
		// branch.
		sector.getPlayerPerson().getMemoryWithoutUpdate().set("$CTBExStart", true);
		choose("ctb_alpha_energy_core_ship");
		// The twilight is read at index 2, so on this start the reward lands after two other
		// members.
		assertEquals("ctb_twilight", sector.getPlayerFleet().getFleetData().getMembersListCopy().get(2).getHullSpec().getHullId());
		assertEquals(40f, cargo.getCommodityQuantity("ctb_erosion_ammo"), 0f);
		int price = alpha.getInt("$CTBAlphaFixNanoPrice");
		// On this start the quoted forge price lies between 150000 and 199900.
		assertTrue(price >= 150000 && price <= 199900);
		assertFalse(alpha.contains("$CTBCanGivePlayerIndustry"));
		sector.advance(121f);
		// After 121 days the deferred offer appears under a second flag name.
		assertTrue(alpha.getBoolean("$CTBCanGivePlayerIndustry2"));
	}

	@Test
	public void theScholarFromTheFleetIsResearchedAndComesBackWithAnApprentice() {
		option("ctb_alpha_scholar");
		assertTrue(alpha.getBoolean("$CTBALScholarResearch"));
		choose("ctb_alpha_scholar_bring");
		// With no scholar in the market's storage or in the fleet, the refusal is the last
		// paragraph.
		assertEquals("none brought", "\"I cannot find a scholar ship in this market's storage or in your fleet.\"", dialog.textPanel.getLast());
		FleetMemberAPI scholar = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "AL_scholar_Attack");
		sector.getPlayerFleet().getFleetData().addFleetMember(scholar);
		// The scholar is taken out of the fleet once the rule fires.
		option("ctb_alpha_scholar_bring");
		assertFalse(sector.getPlayerFleet().getFleetData().getMembersListCopy().contains(scholar));
		// 240 days let the research finish and set the completion flag in sector memory.
		sector.advance(240f);
		assertTrue(sector.getMemoryWithoutUpdate().getBoolean("$CTB_AlphaALSResearchComplete"));

		choose("ctb_alpha_scholar_done");
		// Storage then holds the same scholar object at index 0 and the new apprentice at index 1.
		assertEquals(2, storage().size());
		assertSame(scholar, storage().get(0));
		assertEquals("ctb_apprentice", storage().get(1).getHullSpec().getHullId());
		assertEquals(CTBScholarBarEvent.State.FOURTH, sector.getMemoryWithoutUpdate().get(CTBScholarBarEvent.EventStateKey));
		assertFalse(sector.getMemoryWithoutUpdate().contains("$CTB_AlphaALSResearchComplete"));
		assertTrue(CTBBarShopEvent.hasSaleTag("AL_Tenshi"));
	}

	@Test
	public void theScholarFromStorageEndsInTheTenshiScene() {
		FleetMemberAPI scholar = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "AL_scholar_Attack");
		// The scholar is put among the storage's mothballed ships, so the bring rule takes it from
		// there and leaves storage empty.
		research.getSubmarket("storage").getCargo().getMothballedShips().addFleetMember(scholar);
		option("ctb_alpha_scholar_bring");
		assertTrue(storage().isEmpty());
		// With this flag on the player fleet, the done rule shows Tenshi as the second person and
		// removes the flag.
		sector.getPlayerFleet().getMemoryWithoutUpdate().set(CTBScholarBarEvent.playerHasTenshi, true);
		option("ctb_alpha_scholar_done");
		assertSame(CTBScholarBarEvent.getTenshi(), dialog.visualPanel.secondPerson);
		assertFalse(sector.getPlayerFleet().getMemoryWithoutUpdate().contains(CTBScholarBarEvent.playerHasTenshi));
		// This branch returns both ships to storage, clears Alpha's record of the scholar and
		// leaves no scholar event state.
		choose("ctb_als_tenshi_more");
		assertEquals(2, storage().size());
		assertNull(alpha.get("$CTBScholarResearchMember"));
		assertTrue(CTBBarShopEvent.hasSaleTag("AL_Tenshi"));
		assertNull("this path leaves the scholar event's state", sector.getMemoryWithoutUpdate().get(CTBScholarBarEvent.EventStateKey));
	}

	@Test
	public void atAMarketWithoutStorageTheScholarIsTakenFromTheFleet() {
		MarketAPI forge = sector.getEconomy().getMarket("arden_forge");
		// Alpha is moved to arden_forge. The scholar comes from the fleet, and both ships end up
		// in that market's storage.
		CjyToolClass.getCharaAlpha().getPerson().setMarket(forge);
		FleetMemberAPI scholar = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "AL_scholar_Attack");
		sector.getPlayerFleet().getFleetData().addFleetMember(scholar);
		option("ctb_alpha_scholar_bring");
		assertFalse(sector.getPlayerFleet().getFleetData().getMembersListCopy().contains(scholar));
		sector.advance(240f);
		choose("ctb_alpha_scholar_done");
		assertEquals("the scholar and the apprentice", 2, forge.getSubmarket("storage").getCargo().getMothballedShips().getMembersListCopy().size());
	}

	/**
	 * Returns a copy of the mothballed ships in research's storage submarket, so each call reads
	 * the current contents.
	 */
	private java.util.List<FleetMemberAPI> storage() {
		return research.getSubmarket("storage").getCargo().getMothballedShips().getMembersListCopy();
	}
}
