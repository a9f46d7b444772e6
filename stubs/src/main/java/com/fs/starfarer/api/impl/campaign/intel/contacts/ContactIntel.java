// Host stand-in: the intel of a person who may become the player's contact.
package com.fs.starfarer.api.impl.campaign.intel.contacts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.util.Misc;

public class ContactIntel extends BaseIntelPlugin {
	protected PersonAPI person;
	protected MarketAPI market;

	public ContactIntel(PersonAPI person, MarketAPI market) {
		this.person = person;
		this.market = market;
	}

	/** With a chance of probability percent (100 or more: always), the person is added to the intel as a potential contact. */
	public static void addPotentialContact(float probability, PersonAPI person, MarketAPI market, TextPanelAPI text) {
		if (Misc.random.nextFloat() * 100f >= probability) return;
		Global.getSector().getIntelManager().addIntel(new ContactIntel(person, market), false, text);
	}
}
