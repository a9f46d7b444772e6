// Host stand-in: the host's heavy industry; the mod reads the id of the condition it causes.
package com.fs.starfarer.api.impl.campaign.econ.impl;

public class HeavyIndustry extends BaseIndustry {
	public static final String POLLUTION_ID = "pollution";
}
