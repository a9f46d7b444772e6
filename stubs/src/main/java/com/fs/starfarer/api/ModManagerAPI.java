// Host stand-in: which mods are enabled.
package com.fs.starfarer.api;

import java.util.List;

public interface ModManagerAPI {
	boolean isModEnabled(String id);

	List<ModSpecAPI> getAvailableModsCopy();
}
