// Host stand-in: the campaign UI.
package com.fs.starfarer.api.campaign;

public interface CampaignUIAPI {
	InteractionDialogAPI getCurrentInteractionDialog();

	MessageDisplayAPI getMessageDisplay();

	void addMessage(String text);

	boolean showCoreUITab(CoreUITabId tab, Object param);
}
