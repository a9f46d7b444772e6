// Host stand-in: the host's dialog lines for what the player gains or loses.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.Misc;

public class AddRemoveCommodity {
	private static void line(TextPanelAPI text, boolean gain, String what) {
		text.addParagraph((gain ? "Gained " : "Lost ") + what, gain ? Misc.getPositiveHighlightColor() : Misc.getNegativeHighlightColor());
	}

	public static void addCommodityGainText(String commodityId, int quantity, TextPanelAPI text) {
		line(text, true, Misc.getWithDGS(quantity) + "x " + Global.getSettings().getCommoditySpec(commodityId).getName());
	}

	public static void addCommodityLossText(String commodityId, int quantity, TextPanelAPI text) {
		line(text, false, Misc.getWithDGS(quantity) + "x " + Global.getSettings().getCommoditySpec(commodityId).getName());
	}

	public static void addWeaponGainText(String weaponId, int quantity, TextPanelAPI text) {
		line(text, true, Misc.getWithDGS(quantity) + "x " + Global.getSettings().getWeaponSpec(weaponId).getWeaponName());
	}

	public static void addCreditsGainText(int credits, TextPanelAPI text) {
		line(text, true, Misc.getWithDGS(credits) + " credits");
	}

	public static void addCreditsLossText(int credits, TextPanelAPI text) {
		line(text, false, Misc.getWithDGS(credits) + " credits");
	}

	public static void addFleetMemberLossText(FleetMemberAPI member, TextPanelAPI text) {
		line(text, false, member.getShipName() + ", " + member.getHullSpec().getHullName());
	}
}
