// Host stand-in: the spec of a special item.
package com.fs.starfarer.api.campaign;

public interface SpecialItemSpecAPI {
	String getId();

	String getName();

	String getIconName();

	String getPluginClass();
}
