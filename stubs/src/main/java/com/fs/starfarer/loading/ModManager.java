// Engine stand-in: the set of enabled mods.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.ModManagerAPI;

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
}
