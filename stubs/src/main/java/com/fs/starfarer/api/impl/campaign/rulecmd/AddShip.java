// Host stand-in: the host's dialog line for a ship the player gains.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.Misc;

public class AddShip {
	public static void addShipGainText(FleetMemberAPI member, TextPanelAPI text) {
		text.addParagraph("Gained " + member.getShipName() + ", " + member.getHullSpec().getHullName(), Misc.getPositiveHighlightColor());
	}
}
