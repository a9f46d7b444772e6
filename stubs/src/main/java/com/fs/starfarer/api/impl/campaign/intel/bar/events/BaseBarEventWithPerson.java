// Host stand-in: the base of a bar event with a person to talk to; it keeps the dialog and makes the person for the market.
package com.fs.starfarer.api.impl.campaign.intel.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.util.Misc;

import java.util.Map;
import java.util.Random;

public class BaseBarEventWithPerson implements PortsideBarEvent {
	protected InteractionDialogAPI dialog;
	protected Map<String, MemoryAPI> memoryMap;
	protected boolean done;
	protected boolean noContinue;
	protected long seed = Misc.random.nextLong();
	protected Random random = new Random(seed);
	protected MarketAPI market;
	protected PersonAPI person;

	/** A new person of getPersonFaction and the rest when the market changes. */
	protected void regen(MarketAPI market) {
		if (this.market == market) return;
		this.market = market;
		random = new Random(seed + market.getId().hashCode());
		person = Global.getSector().getFaction(getPersonFaction()).createRandomPerson(getPersonGender(), random);
		if (getPersonRank() != null) person.setRankId(getPersonRank());
		if (getPersonPost() != null) person.setPostId(getPersonPost());
		if (getPersonPortrait() != null) person.setPortraitSprite(getPersonPortrait());
	}

	protected String getPersonFaction() {
		return market.getFactionId();
	}

	protected String getPersonRank() {
		return null;
	}

	protected String getPersonPost() {
		return null;
	}

	protected String getPersonPortrait() {
		return null;
	}

	protected FullName.Gender getPersonGender() {
		return random.nextBoolean() ? FullName.Gender.MALE : FullName.Gender.FEMALE;
	}

	@Override
	public boolean shouldShowAtMarket(MarketAPI market) {
		return true;
	}

	@Override
	public boolean shouldRemoveEvent() {
		return false;
	}

	@Override
	public boolean isAlwaysShow() {
		return false;
	}

	@Override
	public void addPromptAndOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
		this.dialog = dialog;
		this.memoryMap = memoryMap;
	}

	@Override
	public void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
		this.dialog = dialog;
		this.memoryMap = memoryMap;
		done = false;
	}

	@Override
	public void optionSelected(String optionText, Object optionData) {
	}

	@Override
	public boolean isDone() {
		return done;
	}
}
