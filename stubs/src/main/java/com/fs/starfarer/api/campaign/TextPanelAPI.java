// Host stand-in: the text panel of the interaction dialog.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;

public interface TextPanelAPI {
	LabelAPI addPara(String text);

	LabelAPI addPara(String text, Color color);

	LabelAPI addPara(String format, Color highlight, String... highlights);

	LabelAPI addParagraph(String text, Color color);

	void highlightInLastPara(Color color, String... highlights);

	void setFontInsignia();

	void setFontSmallInsignia();

	TooltipMakerAPI beginTooltip();

	void addTooltip();
}
