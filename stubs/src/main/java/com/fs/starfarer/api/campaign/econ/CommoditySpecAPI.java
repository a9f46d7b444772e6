// Host stand-in: the spec of a commodity.
package com.fs.starfarer.api.campaign.econ;

import java.util.Set;

public interface CommoditySpecAPI {
	String getId();

	String getName();

	String getIconName();

	float getBasePrice();

	Set<String> getTags();

	boolean hasTag(String tag);
}
