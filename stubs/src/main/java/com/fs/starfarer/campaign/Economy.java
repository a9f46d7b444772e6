// Engine stand-in: the sector's economy: its markets.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.campaign.econ.Market;

import java.util.ArrayList;
import java.util.List;

public class Economy implements EconomyAPI {
	private final List<MarketAPI> markets = new ArrayList<>();

	@Override
	public void addMarket(MarketAPI market, boolean withJunkAndChatter) {
		if (!markets.contains(market)) markets.add(market);
	}

	public void removeMarket(MarketAPI market) {
		markets.remove(market);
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

	public void advance(float amount) {
		for (MarketAPI m : getMarketsCopy()) if (m instanceof Market) ((Market) m).advance(amount);
	}
}
