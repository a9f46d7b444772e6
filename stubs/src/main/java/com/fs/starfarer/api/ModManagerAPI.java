// Host stand-in: which mods are enabled.
package com.fs.starfarer.api;

public interface ModManagerAPI {
	boolean isModEnabled(String id);
}
