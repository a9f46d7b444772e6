// Host stand-in: the spec of an industry.
package com.fs.starfarer.api.campaign.econ;

public interface IndustrySpecAPI {
	String getId();

	String getName();

	String getPluginClass();
}
