// Host stand-in: the spec of a faction.
package com.fs.starfarer.api.campaign;

public interface FactionSpecAPI {
	String getId();

	String getDisplayName();

	String getLogo();
}
