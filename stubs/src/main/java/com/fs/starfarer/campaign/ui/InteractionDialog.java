// Engine stand-in: the interaction dialog with its target and its text, option and visual
// panels. A cargo picker it shows waits in pickerListener until the engine picks or cancels.
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoPickerListener;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;

public class InteractionDialog implements InteractionDialogAPI {
	private final SectorEntityToken target;
	public final TextPanel textPanel = new TextPanel();
	public final OptionPanel optionPanel = new OptionPanel();
	public final VisualPanel visualPanel = new VisualPanel();
	public CargoAPI pickerCargo;
	public CargoPickerListener pickerListener;

	public InteractionDialog(SectorEntityToken target) {
		this.target = target;
	}

	@Override
	public SectorEntityToken getInteractionTarget() {
		return target;
	}

	@Override
	public TextPanel getTextPanel() {
		return textPanel;
	}

	@Override
	public OptionPanel getOptionPanel() {
		return optionPanel;
	}

	@Override
	public VisualPanel getVisualPanel() {
		return visualPanel;
	}

	/**
	 * Shows nothing here; the listener waits for pickCargo, not for a player's choice as in the
	 * game.
	 */
	@Override
	public void showCargoPickerDialog(String title, String okText, String cancelText, boolean small, float textPanelWidth, CargoAPI cargo, CargoPickerListener listener) {
		pickerCargo = cargo;
		pickerListener = listener;
	}

	/** Picks the given cargo in the waiting picker; null cancels it. */
	public void pickCargo(CargoAPI picked) {
		CargoPickerListener listener = pickerListener;
		pickerListener = null;
		pickerCargo = null;
		if (listener == null) return;
		if (picked == null) listener.cancelledCargoSelection();
		else listener.pickedCargo(picked);
	}
}
