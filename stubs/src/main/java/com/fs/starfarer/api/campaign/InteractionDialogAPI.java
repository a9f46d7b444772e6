// Host stand-in: the interaction dialog: its target and its text, option and visual panels.
package com.fs.starfarer.api.campaign;

public interface InteractionDialogAPI {
	SectorEntityToken getInteractionTarget();

	TextPanelAPI getTextPanel();

	OptionPanelAPI getOptionPanel();

	VisualPanelAPI getVisualPanel();

	void showCargoPickerDialog(String title, String okText, String cancelText, boolean small, float textPanelWidth, CargoAPI cargo, CargoPickerListener listener);
}
