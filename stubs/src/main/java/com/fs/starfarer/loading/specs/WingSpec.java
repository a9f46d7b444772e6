// Engine stand-in: a fighter wing's spec: its id, name and the variant its fighters use.
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.loading.FighterWingSpecAPI;

public class WingSpec implements FighterWingSpecAPI {
	public final String id, wingName, variantId;
	public int numFighters = 1;

	public WingSpec(String id, String wingName, String variantId) {
		this.id = id;
		this.wingName = wingName;
		this.variantId = variantId;
	}

	public String getWingName() { return wingName; }
}
