// Engine stand-in: a custom UI panel: the elements added to it.
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.util.ArrayList;
import java.util.List;

public class CustomPanel implements CustomPanelAPI {
	public final List<TooltipMakerAPI> elements = new ArrayList<>();

	/**
	 * The width, height and scroller flag are ignored; it always returns a new, unsized Tooltip.
	 */
	@Override
	public TooltipMakerAPI createUIElement(float width, float height, boolean withScroller) {
		return new Tooltip();
	}

	@Override
	public PositionAPI addUIElement(TooltipMakerAPI element) {
		elements.add(element);
		return (Tooltip) element;
	}
}
