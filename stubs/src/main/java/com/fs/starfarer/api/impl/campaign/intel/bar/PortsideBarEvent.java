// Host stand-in: an event at a market's bar: it may show at a market, adds its prompt and option, then runs its dialog by option.
package com.fs.starfarer.api.impl.campaign.intel.bar;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.Map;

public interface PortsideBarEvent {
	boolean shouldShowAtMarket(MarketAPI market);

	boolean shouldRemoveEvent();

	boolean isAlwaysShow();

	void addPromptAndOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap);

	void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap);

	void optionSelected(String optionText, Object optionData);

	boolean isDone();
}
