// Host stand-in: the sector's list of bar event creators; the bar asks them for its events.
package com.fs.starfarer.api.impl.campaign.intel.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorAPI;

import java.util.ArrayList;
import java.util.List;

public class BarEventManager {
	private static BarEventManager instance;
	private SectorAPI sector;
	private final List<BaseBarEventCreator> creators = new ArrayList<>();

	/** One manager a sector. */
	public static BarEventManager getInstance() {
		if (instance == null || instance.sector != Global.getSector()) {
			instance = new BarEventManager();
			instance.sector = Global.getSector();
		}
		return instance;
	}

	public boolean hasEventCreator(Class<?> creatorClass) {
		for (BaseBarEventCreator creator : creators) if (creator.getClass() == creatorClass) return true;
		return false;
	}

	public void addEventCreator(BaseBarEventCreator creator) {
		creators.add(creator);
	}

	public List<BaseBarEventCreator> getCreators() {
		return creators;
	}
}
