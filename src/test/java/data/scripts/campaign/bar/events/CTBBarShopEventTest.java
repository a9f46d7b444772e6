/*
 * Opens the trader's shop in a bar at the home market of a new game and drives its dialog by
 * option data, as a player picking options would. Setup leaves the dialog on the commodity picker.
 * Tests then pick cargo from the trader, confirm and pay, or go back and chat, and read the
 * player's cargo, the credits and the picker's offered stock. Each unit is priced from the shop
 * CSV through the trader's relation, and a locked row appears only after a chat at a high enough
 * relation has set its sale tag.
 */
package data.scripts.campaign.bar.events;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.campaign.Bar;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.ui.OptionPanel;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarShopEvent.OptionId;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class CTBBarShopEventTest {
	private Bar bar;
	private CargoAPI cargo;

	@Before
	public void openTheShop() throws Exception {
		NewGame.start(ModLoader.load(new File(".")));
		cargo = Global.getSector().getPlayerFleet().getCargo();
		bar = new Bar(((Economy) Global.getSector().getEconomy()).getMarket(NewGame.HOME_MARKET));
		pick(bar, bar.getEvent(CTBBarShopEvent.class));
		pick(bar, OptionId.READY_TO_SHOPPING);
		pick(bar, OptionId.BUY_COMMODITY);
	}

	/** Picks the offered option whose data is the given one. */
	static void pick(Bar bar, Object data) {
		// Matches by identity, which works for the enum option ids and the event object; an option
		// that is not offered fails with the texts that were.
		for (OptionPanel.Option o : bar.dialog.optionPanel.options) {
			if (o.data == data) {
				bar.select(o.text, o.data);
				return;
			}
		}
		throw new AssertionError(data + " is not offered: " + bar.getOptionTexts());
	}

	private void pickFromTheTrader(String commodity, int quantity) {
		// Builds a cargo with the chosen goods and hands it to the dialog through pickCargo, as
		// the cargo picker would, then confirms.
		CargoAPI picked = Global.getFactory().createCargo(true);
		picked.addCommodity(commodity, quantity);
		bar.dialog.pickCargo(picked);
		pick(bar, OptionId.BUY_COMMODITY_CONFIRM);
	}

	@Test
	public void theShopSellsARowOfItsCsvForCredits() {
		// ctb_shop_items.csv: supplies at 80 a unit; the trader's relation multipliers make it 88
		assertTrue(bar.dialog.pickerCargo.getCommodityQuantity("supplies") > 0);
		pickFromTheTrader("supplies", 5);
		// 5 units at 88 each cost 440 credits, taken from the starting credits.
		pick(bar, OptionId.BUY_COMMODITY_PAY);
		assertEquals(5f, cargo.getCommodityQuantity("supplies"), 0f);
		assertEquals(NewGame.PLAYER_CREDITS - 440f, cargo.getCredits().get(), 0.01f);
	}

	@Test
	public void tooFewCreditsOffersNoPayment() {
		// 100 credits cannot cover 440, so after confirming, the dialog offers only the way back
		// and takes nothing.
		cargo.getCredits().set(100f);
		pickFromTheTrader("supplies", 5);
		assertEquals(1, bar.dialog.optionPanel.options.size());
		assertSame(OptionId.READY_TO_SHOPPING, bar.dialog.optionPanel.options.get(0).data);
		assertEquals(100f, cargo.getCredits().get(), 0f);
	}

	@Test
	public void aLockedRowIsOfferedOnceTheTraderLikesThePlayerEnough() {
		// ctb_shop_items.csv: the crystal row is locked until relation 0.2; the other row's mod is not enabled
		assertEquals(0f, bar.dialog.pickerCargo.getCommodityQuantity("ctb_crystal"), 0f);
		assertEquals(0f, bar.dialog.pickerCargo.getCommodityQuantity("other_goods"), 0f);
		// A relation of 0.25 passes the 0.2 lock. The tag is set only through the chat option, and
		// the picker's stock is rebuilt when the buy option is chosen again.
		CjyToolClass.getCharaGamma().addRel(0.25f, null, true);
		pick(bar, OptionId.READY_TO_SHOPPING);
		pick(bar, OptionId.CHAT);
		assertTrue(CTBBarShopEvent.hasSaleTag("crystal_unlock"));
		pick(bar, OptionId.READY_TO_SHOPPING);
		pick(bar, OptionId.BUY_COMMODITY);
		assertEquals(1f, bar.dialog.pickerCargo.getCommodityQuantity("ctb_crystal"), 0f);
	}

	@Test
	public void theTraderHasNothingToTellBelowTheLockedRowsRelation() {
		// At the starting relation, chatting sets no tag and the crystal stays out of stock.
		pick(bar, OptionId.READY_TO_SHOPPING);
		pick(bar, OptionId.CHAT);
		assertFalse(CTBBarShopEvent.hasSaleTag("crystal_unlock"));
		pick(bar, OptionId.READY_TO_SHOPPING);
		pick(bar, OptionId.BUY_COMMODITY);
		assertEquals(0f, bar.dialog.pickerCargo.getCommodityQuantity("ctb_crystal"), 0f);
	}
}
