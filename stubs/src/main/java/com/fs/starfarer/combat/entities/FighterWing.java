// Engine stand-in: a fighter wing of a carrier: its spec id, spec, carrier and fighters.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;

import java.util.ArrayList;
import java.util.List;

public class FighterWing implements FighterWingAPI {
	private final String wingId;
	private final FighterWingSpecAPI spec;
	private final ShipAPI sourceShip;
	public final List<ShipAPI> fighters = new ArrayList<>();

	public FighterWing(String wingId, FighterWingSpecAPI spec, ShipAPI sourceShip) {
		this.wingId = wingId;
		this.spec = spec;
		this.sourceShip = sourceShip;
	}

	public String getWingId() { return wingId; }
	public FighterWingSpecAPI getSpec() { return spec; }
	public ShipAPI getSourceShip() { return sourceShip; }
}
