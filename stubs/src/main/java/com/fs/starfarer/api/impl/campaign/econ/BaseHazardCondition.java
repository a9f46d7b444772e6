// Host stand-in: the base of a condition that changes a market's hazard; the stand-in has no hazard table, so the base adds none and takes off what was set under the condition's id.
package com.fs.starfarer.api.impl.campaign.econ;

public class BaseHazardCondition extends BaseMarketConditionPlugin {
	@Override
	public void unapply(String id) {
		market.getHazard().unmodify(id);
	}
}
