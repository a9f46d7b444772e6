// Host stand-in: the intel manager, the list of the player's intel.
package com.fs.starfarer.api.campaign.comm;

import com.fs.starfarer.api.campaign.TextPanelAPI;

import java.util.List;

public interface IntelManagerAPI {
	void addIntel(IntelInfoPlugin intel, boolean forceNoMessage);

	void addIntel(IntelInfoPlugin intel, boolean forceNoMessage, TextPanelAPI text);

	void removeIntel(IntelInfoPlugin intel);

	List<IntelInfoPlugin> getIntel(Class<?> c);

	boolean hasIntelOfClass(Class<?> c);
}
