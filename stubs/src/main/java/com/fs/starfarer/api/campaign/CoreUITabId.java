// Host stand-in: the tabs of the core UI.
package com.fs.starfarer.api.campaign;

public enum CoreUITabId {
	INTEL
}
