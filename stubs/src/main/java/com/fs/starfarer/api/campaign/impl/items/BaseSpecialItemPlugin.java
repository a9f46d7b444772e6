// Host stand-in: the base of special item plugins: keeps the stack it was made for.
package com.fs.starfarer.api.campaign.impl.items;

import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.CargoTransferHandlerAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class BaseSpecialItemPlugin implements SpecialItemPlugin {
	protected CargoStackAPI stack;
	protected String itemId;

	@Override
	public void init(CargoStackAPI stack) {
		this.stack = stack;
		if (stack != null && stack.getData() instanceof SpecialItemData) itemId = ((SpecialItemData) stack.getData()).getId();
	}

	@Override
	public String getId() {
		return itemId;
	}

	@Override
	public void render(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemRendererAPI renderer) {
	}

	@Override
	public void createTooltip(TooltipMakerAPI tooltip, boolean expanded, CargoTransferHandlerAPI transferHandler, Object stackSource) {
	}

	/**
	 * This stub adds nothing to the tooltip. The game's own base plugin adds a line showing the
	 * item's cost here.
	 */
	protected void addCostLabel(TooltipMakerAPI tooltip, float pad, CargoTransferHandlerAPI transferHandler, Object stackSource) {
	}

	@Override
	public boolean hasRightClickAction() {
		return false;
	}

	@Override
	public boolean shouldRemoveOnRightClickAction() {
		return true;
	}

	@Override
	public void performRightClickAction() {
	}
}
