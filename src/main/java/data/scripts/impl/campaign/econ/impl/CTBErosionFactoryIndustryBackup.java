/*
 * Colony industry that demands inputs and, only under the CTBErosionFactory id, produces
 * ctb_erosion_ammo limited by its worst input shortfall. Other ids get a shorter demand list and
 * no output. Each tick adds elapsed game days to a counter, and every commodity it touches counts
 * as legal.
 */
package data.scripts.impl.campaign.econ.impl;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;

public class CTBErosionFactoryIndustryBackup extends BaseIndustry {

	public static final String upgradeIndustry = "CTBErosionFactory";

	public static String POLLUTION_ID = "pollution";
	public static float DAYS_BEFORE_POLLUTION = 0f;
	public static float DAYS_BEFORE_POLLUTION_PERMANENT = 90f;

	@Override
	public void apply() {

		// Base setup runs first, so the demand and supply set below apply on top of it.
		super.apply(true);
		int size = market.getSize();
		boolean works = upgradeIndustry.equals(getId());
		if (works) {
			demand("metals", size - 2);
			demand("rare_metals", size - 1);
			demand("crew", size - 2);
			demand("heavy_machinery", size - 2);
			demand("organics", size - 1);
			demand("supplies", size - 1);
			// Output sits one level below the lowest demand; size 5 gives ammo 2 against inputs of
			// 3 and 4.
			supply("ctb_erosion_ammo", size - 3);
			// getMaxDeficit picks the single input with the largest shortfall across all six.
			Pair<String, Integer> deficit = this.getMaxDeficit("metals",
					"rare_metals", "crew", "heavy_machinery", "organics",
					"supplies");
			// Capping at size minus 2 bounds the loss; on size 7 a shortfall of 6 is treated as 5.
			int maxDeficit = size - 2;
			if (deficit.two > maxDeficit) {
				deficit.two = maxDeficit;
			}
			applyDeficitToProduction(2, deficit, "ctb_erosion_ammo");
		} else {
			// For any other id there are five demands at size minus 3, with no rare metals and no
			// supply.
			demand("metals", size - 3);
			demand("crew", size - 3);
			demand("heavy_machinery", size - 3);
			demand("organics", size - 3);
			demand("supplies", size - 3);
		}
		// In the non-functional state supply is emptied and unapply runs, leaving no output.
		if (!isFunctional()) {
			supply.clear();
			unapply();
		}
	}

	@Override
	public void unapply() {
		super.unapply();
	}

	@Override
	protected void addPostDemandSection(TooltipMakerAPI tooltip,
			boolean hasDemand, Industry.IndustryTooltipMode mode) {
		if (mode != Industry.IndustryTooltipMode.NORMAL || isFunctional()) {
			boolean works = upgradeIndustry.equals(getId());
			if (works) {
				Misc.getHighlightColor();
				float opad = 10f;
				tooltip.addPara("*Quality bonus only applies for the largest ship producer in the faction.",
						Misc.getGrayColor(), opad);
			}
		}
	}

	/**
	 * Every commodity is legal for demand and supply alike.
	 */
	public boolean isDemandLegal(CommodityOnMarketAPI com) {
		return true;
	}

	public boolean isSupplyLegal(CommodityOnMarketAPI com) {
		return true;
	}

	/**
	 * Allows improvement to raise production.
	 */
	@Override
	protected boolean canImproveToIncreaseProduction() {
		return true;
	}

	/**
	 * Declines every special item.
	 */
	public boolean wantsToUseSpecialItem(SpecialItemData data) {
		return false;
	}

	protected float daysWithFactory = 0f;

	@Override
	public void advance(float amount) {
		super.advance(amount);
		float days = Global.getSector().getClock().convertToDays(amount);
		daysWithFactory += days;
		updatePollutionStatus();
	}

	protected void updatePollutionStatus() {

		if (!market.hasCondition("CTBSpecialOrePollution")) {
			return;
		}
	}

	@Override
	public void setSpecialItem(SpecialItemData special) {
		super.setSpecialItem(special);
	}
}
