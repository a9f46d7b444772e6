// Engine stand-in: the campaign UI: the open dialog, the messages shown and the core tab opened.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.CoreUITabId;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.MessageDisplayAPI;

import java.util.ArrayList;
import java.util.List;

public class CampaignUI implements CampaignUIAPI {
	public InteractionDialogAPI currentDialog;
	public final List<String> messages = new ArrayList<>();
	public CoreUITabId openTab;
	public Object openTabParam;
	/**
	 * Records only the text, where the game shows the message in the given colours and highlight.
	 */
	private final MessageDisplayAPI messageDisplay = (text, color, highlight, highlightColor) -> messages.add(text);

	@Override
	public InteractionDialogAPI getCurrentInteractionDialog() {
		return currentDialog;
	}

	@Override
	public MessageDisplayAPI getMessageDisplay() {
		return messageDisplay;
	}

	@Override
	public void addMessage(String text) {
		messages.add(text);
	}

	@Override
	public boolean showCoreUITab(CoreUITabId tab, Object param) {
		openTab = tab;
		openTabParam = param;
		return true;
	}
}
