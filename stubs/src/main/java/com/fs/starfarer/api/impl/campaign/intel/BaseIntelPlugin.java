// Host stand-in: the base of an intel item: its life (advance, ending after a delay, ended) and the parts of its entry.
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BaseIntelPlugin implements IntelInfoPlugin, EveryFrameScript {
	/** When the player got to see it; the intel manager sets it on adding. */
	protected Long timestamp;
	protected boolean ending;
	protected boolean ended;
	protected float endingDaysLeft;
	protected Object listInfoParam;

	/** Runs advanceImpl until the intel ends; once ending, counts down the delay and then ends it. */
	@Override
	public void advance(float amount) {
		if (ended) return;
		if (ending) {
			endingDaysLeft -= Global.getSector().getClock().convertToDays(amount);
			if (endingDaysLeft <= 0f) end();
			return;
		}
		advanceImpl(amount);
	}

	protected void advanceImpl(float amount) {
	}

	private void end() {
		ended = true;
		notifyEnded();
	}

	public void endAfterDelay() {
		endAfterDelay(3f);
	}

	public void endAfterDelay(float days) {
		if (ending || ended) return;
		ending = true;
		endingDaysLeft = days;
		notifyEnding();
	}

	public void endImmediately() {
		endAfterDelay(0f);
		if (!ended) end();
	}

	protected void notifyEnding() {
	}

	protected void notifyEnded() {
	}

	public boolean isEnding() {
		return ending && !ended;
	}

	@Override
	public boolean isEnded() {
		return ended;
	}

	@Override
	public boolean isDone() {
		return ended;
	}

	@Override
	public boolean runWhilePaused() {
		return false;
	}

	public Long getPlayerVisibleTimestamp() {
		return timestamp;
	}

	@Override
	public void setPlayerVisibleTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/** Keeps the parameter of the update for the entry (getListInfoParam) and shows the entry as a message if the player has this intel. */
	public void sendUpdateIfPlayerHasIntel(Object listInfoParam, boolean onlyIfImportant) {
		if (timestamp == null || isHidden()) return;
		this.listInfoParam = listInfoParam;
		Global.getSector().getCampaignUI().addMessage(getName());
		this.listInfoParam = null;
	}

	public Object getListInfoParam() {
		return listInfoParam;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public String getSortString() {
		return getName();
	}

	public FactionAPI getFactionForUIColors() {
		return Global.getSector().getPlayerFaction();
	}

	public Color getTitleColor(ListInfoMode mode) {
		return isEnding() || isEnded() ? Misc.getGrayColor() : Misc.getTextColor();
	}

	public Color getBulletColorForMode(ListInfoMode mode) {
		return Misc.getGrayColor();
	}

	/** The stand-in's tooltips have no indentation. */
	protected void bullet(TooltipMakerAPI info) {
	}

	protected void unindent(TooltipMakerAPI info) {
	}

	protected void addBulletPoints(TooltipMakerAPI info, ListInfoMode mode) {
	}

	@Override
	public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
		info.addPara(getName(), getTitleColor(mode), 0f);
		addBulletPoints(info, mode);
	}

	@Override
	public String getSmallDescriptionTitle() {
		return getName();
	}

	@Override
	public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
	}

	public boolean hasLargeDescription() {
		return false;
	}

	public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
	}

	@Override
	public String getIcon() {
		return null;
	}

	@Override
	public Set<String> getIntelTags(SectorMapAPI map) {
		return new LinkedHashSet<>();
	}

	@Override
	public SectorEntityToken getMapLocation(SectorMapAPI map) {
		return null;
	}

	@Override
	public List<ArrowData> getArrowData(SectorMapAPI map) {
		return null;
	}

	@Override
	public boolean isHidden() {
		return false;
	}
}
