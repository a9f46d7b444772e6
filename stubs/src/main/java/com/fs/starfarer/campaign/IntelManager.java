// Engine stand-in: the intel manager: the player's intel in the order added, each stamped with
// the time the player got it.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;

import java.util.ArrayList;
import java.util.List;

public class IntelManager implements IntelManagerAPI {
	private final List<IntelInfoPlugin> intel = new ArrayList<>();

	@Override
	public void addIntel(IntelInfoPlugin plugin, boolean forceNoMessage) {
		// forceNoMessage and the text panel are ignored, so no message is ever shown, where the
		// engine would notify the player.
		if (intel.contains(plugin)) return;
		intel.add(plugin);
		plugin.setPlayerVisibleTimestamp(com.fs.starfarer.api.Global.getSector().getClock().getTimestamp());
	}

	@Override
	public void addIntel(IntelInfoPlugin plugin, boolean forceNoMessage, TextPanelAPI text) {
		addIntel(plugin, forceNoMessage);
	}

	@Override
	public void removeIntel(IntelInfoPlugin plugin) {
		intel.remove(plugin);
	}

	@Override
	public List<IntelInfoPlugin> getIntel(Class<?> c) {
		List<IntelInfoPlugin> list = new ArrayList<>();
		for (IntelInfoPlugin i : intel) if (c.isInstance(i)) list.add(i);
		return list;
	}

	public List<IntelInfoPlugin> getIntel() {
		return new ArrayList<>(intel);
	}

	@Override
	public boolean hasIntelOfClass(Class<?> c) {
		return !getIntel(c).isEmpty();
	}
}
