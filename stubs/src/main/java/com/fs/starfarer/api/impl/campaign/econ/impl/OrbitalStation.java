// Host stand-in: the host's orbital station industry, used as the base of a station.
package com.fs.starfarer.api.impl.campaign.econ.impl;

public class OrbitalStation extends BaseIndustry {
}
