// Host stand-in: the base of an industry: its supply and demand of commodities on its market, upkeep, stability share and build state.
package com.fs.starfarer.api.impl.campaign.econ.impl;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseIndustry implements Industry {
	protected String id;
	protected MarketAPI market;
	protected Map<String, MutableCommodityQuantity> supply = new LinkedHashMap<>();
	protected Map<String, MutableCommodityQuantity> demand = new LinkedHashMap<>();
	protected MutableStat upkeep = new MutableStat(0f);
	protected SpecialItemData special;

	@Override
	public void init(String id, MarketAPI market) {
		this.id = id;
		this.market = market;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void apply() {
		apply(true);
	}

	/** The stand-in keeps no income, so there is nothing to update before a subclass sets its supply and demand. */
	public void apply(boolean withIncomeUpdate) {
	}

	/** Takes this industry's demand off the market again. */
	@Override
	public void unapply() {
		for (String commodityId : demand.keySet()) {
			market.getCommodityData(commodityId).getDemand().getDemand().unmodify(getModId());
		}
	}

	@Override
	public void advance(float amount) {
	}

	public String getModId() {
		return "ind_" + id;
	}

	public String getModId(int index) {
		return "ind_" + id + "_" + index;
	}

	@Override
	public String getNameForModifier() {
		return Global.getSettings().getIndustrySpec(id).getName();
	}

	@Override
	public MutableStat getUpkeep() {
		return upkeep;
	}

	@Override
	public MutableCommodityQuantity getDemand(String commodityId) {
		return demand.computeIfAbsent(commodityId, MutableCommodityQuantity::new);
	}

	@Override
	public MutableCommodityQuantity getSupply(String commodityId) {
		return supply.computeIfAbsent(commodityId, MutableCommodityQuantity::new);
	}

	/** Sets the demand, and adds it to the market's demand of the commodity. */
	protected void demand(String commodityId, int quantity) {
		getDemand(commodityId).getQuantity().modifyFlat(getModId(0), quantity);
		market.getCommodityData(commodityId).getDemand().getDemand().modifyFlat(getModId(), quantity);
	}

	protected void supply(String commodityId, int quantity) {
		getSupply(commodityId).getQuantity().modifyFlat(getModId(0), quantity);
	}

	/** The commodity most short of this industry's demand on the market, and by how much; (null, 0) when none is. */
	protected Pair<String, Integer> getMaxDeficit(String... commodityIds) {
		Pair<String, Integer> result = new Pair<>(null, 0);
		for (String commodityId : commodityIds) {
			int wanted = (int) getDemand(commodityId).getQuantity().getModifiedValue();
			int deficit = Math.max(0, wanted - market.getCommodityData(commodityId).getAvailable());
			if (deficit > result.two) {
				result.one = commodityId;
				result.two = deficit;
			}
		}
		return result;
	}

	/** Lowers the supply of each commodity by the deficit. */
	protected void applyDeficitToProduction(int index, Pair<String, Integer> deficit, String... commodityIds) {
		for (String commodityId : commodityIds) {
			getSupply(commodityId).getQuantity().modifyFlat(getModId(index), -deficit.two);
		}
	}

	/** The share of the demand met for the commodity most short: 1 when nothing is short. */
	protected float getDeficitMult(String... commodityIds) {
		Pair<String, Integer> deficit = getMaxDeficit(commodityIds);
		if (deficit.one == null) return 1f;
		float wanted = getDemand(deficit.one).getQuantity().getModifiedValue();
		return wanted <= 0f ? 1f : Math.max(0f, 1f - deficit.two / wanted);
	}

	protected String getDeficitText(String commodityId) {
		if (commodityId == null) return "";
		return Global.getSettings().getCommoditySpec(commodityId).getName() + " shortage";
	}

	protected int getBaseStabilityMod() {
		return 0;
	}

	protected Pair<String, Integer> getStabilityAffectingDeficit() {
		return new Pair<>(null, 0);
	}

	/** The base stability bonus less the stability-affecting deficit, never below 0. */
	protected int getStabilityMod() {
		return Math.max(0, getBaseStabilityMod() - getStabilityAffectingDeficit().two);
	}

	protected void modifyStabilityWithBaseMod() {
		market.getStability().modifyFlat(getModId(), getStabilityMod());
	}

	protected void unmodifyStabilityWithBaseMod() {
		market.getStability().unmodifyFlat(getModId());
	}

	@Override
	public boolean isFunctional() {
		return !isBuilding();
	}

	/** The stand-in builds at once. */
	public boolean isBuilding() {
		return false;
	}

	public void startBuilding() {
	}

	@Override
	public void notifyBeingRemoved(MarketAPI.MarketInteractionMode mode, boolean forUpgrade) {
	}

	public boolean isHidden() {
		return false;
	}

	public boolean isAvailableToBuild() {
		return true;
	}

	public String getUnavailableReason() {
		return "Can not be built here";
	}

	public boolean showWhenUnavailable() {
		return true;
	}

	public float getPatherInterest() {
		return 0f;
	}

	protected boolean canImproveToIncreaseProduction() {
		return false;
	}

	/** The stand-in has no industry images. */
	public String getCurrentImage() {
		return null;
	}

	public boolean isDemandLegal(CommodityOnMarketAPI com) {
		return !market.isIllegal(com.getId());
	}

	public boolean isSupplyLegal(CommodityOnMarketAPI com) {
		return !market.isIllegal(com.getId());
	}

	public boolean wantsToUseSpecialItem(SpecialItemData data) {
		return special == null;
	}

	@Override
	public void setSpecialItem(SpecialItemData special) {
		this.special = special;
	}

	protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, IndustryTooltipMode mode) {
	}

	protected void addStabilityPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, IndustryTooltipMode mode) {
		tooltip.addPara("Stability bonus: %s", 10f, Misc.getHighlightColor(), "+" + getStabilityMod());
	}

	protected void addGroundDefensesImpactSection(TooltipMakerAPI tooltip, float bonus, String... commodityIds) {
		tooltip.addPara("Ground defense strength: %s", 10f, Misc.getHighlightColor(), "x" + (1f + bonus * getDeficitMult(commodityIds)));
	}
}
