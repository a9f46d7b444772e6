// Host stand-in: the base of a condition that changes a market's hazard; the stand-in has no hazard table, so the base adds none.
package com.fs.starfarer.api.impl.campaign.econ;

public class BaseHazardCondition extends BaseMarketConditionPlugin {
}
