// Host stand-in: the plugin of a special item. The host calls init with the item's stack.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;

public interface SpecialItemPlugin {
	interface SpecialItemRendererAPI {
		void renderBGWithCorners(Color bgColor, float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY, float alphaMult, float glowMult, boolean additive);

		void renderScanlinesWithCorners(float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY, float alphaMult, boolean additive);
	}

	void init(CargoStackAPI stack);

	String getId();

	void render(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemRendererAPI renderer);

	void createTooltip(TooltipMakerAPI tooltip, boolean expanded, CargoTransferHandlerAPI transferHandler, Object stackSource);

	boolean hasRightClickAction();

	boolean shouldRemoveOnRightClickAction();

	void performRightClickAction();
}
