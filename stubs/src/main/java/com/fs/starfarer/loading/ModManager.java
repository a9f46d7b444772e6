// Engine stand-in: the set of enabled mods.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.ModSpecAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ModManager implements ModManagerAPI {
	private final Set<String> enabled;

	public ModManager(Set<String> enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isModEnabled(String id) {
		return enabled.contains(id);
	}

	/** The mods the host knows: here, the enabled ones. */
	@Override
	public List<ModSpecAPI> getAvailableModsCopy() {
		List<ModSpecAPI> mods = new ArrayList<>();
		// Lists only the enabled mods, unlike the game, whose list also holds installed mods that
		// are disabled.
		for (String id : enabled) mods.add(new ModSpec(id));
		return mods;
	}
}
