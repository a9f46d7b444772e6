// Engine stand-in: the sector's economy: its markets, run each frame and reapplied each day.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.campaign.econ.Market;

import java.util.ArrayList;
import java.util.List;

/**
 * Markets are kept in a plain list, and addMarket ignores withJunkAndChatter, so no junk or comm
 * chatter entities are added as the engine does.
 */
public class Economy implements EconomyAPI {
	private final List<MarketAPI> markets = new ArrayList<>();
	private int lastDay;

	@Override
	public void addMarket(MarketAPI market, boolean withJunkAndChatter) {
		if (!markets.contains(market)) markets.add(market);
	}

	@Override
	public List<MarketAPI> getMarketsCopy() {
		return new ArrayList<>(markets);
	}

	@Override
	public List<MarketAPI> getMarkets(LocationAPI location) {
		List<MarketAPI> list = new ArrayList<>();
		for (MarketAPI m : markets) if (m.getContainingLocation() == location) list.add(m);
		return list;
	}

	@Override
	public List<StarSystemAPI> getStarSystemsWithMarkets() {
		List<StarSystemAPI> list = new ArrayList<>();
		for (MarketAPI m : markets)
			if (m.getContainingLocation() instanceof StarSystemAPI && !list.contains(m.getContainingLocation())) list.add((StarSystemAPI) m.getContainingLocation());
		return list;
	}

	@Override
	public boolean isSimMode() {
		return false;
	}

	/** The market of this id, or null. */
	public MarketAPI getMarket(String id) {
		for (MarketAPI m : markets) if (m.getId().equals(id)) return m;
		return null;
	}

	/** Runs the markets' plugins each frame, and reapplies the markets once a campaign day. */
	public void advance(float amount) {
		for (MarketAPI m : getMarketsCopy()) if (m instanceof Market) ((Market) m).advance(amount);
		int day = (int) ((CampaignClock) com.fs.starfarer.api.Global.getSector().getClock()).getDay();
		if (day == lastDay) return;
		lastDay = day;
		for (MarketAPI m : getMarketsCopy()) if (m instanceof Market) ((Market) m).reapply();
	}
}
