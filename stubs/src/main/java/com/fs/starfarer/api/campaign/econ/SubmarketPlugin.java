// Host stand-in: the plugin of a submarket.
package com.fs.starfarer.api.campaign.econ;

public interface SubmarketPlugin {
}
