// Host stand-in: a custom UI panel that holds tooltips.
package com.fs.starfarer.api.ui;

public interface CustomPanelAPI {
	TooltipMakerAPI createUIElement(float width, float height, boolean withScroller);

	PositionAPI addUIElement(TooltipMakerAPI element);
}
