// Engine stand-in: the dialog's text panel: records the paragraphs added (a tooltip's lines when
// it is added).
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class TextPanel implements TextPanelAPI {
	public final List<String> paragraphs = new ArrayList<>();
	private Tooltip tooltip;

	private Label add(String text) {
		paragraphs.add(text);
		return new Label(text);
	}

	@Override
	public LabelAPI addPara(String text) {
		return add(text);
	}

	@Override
	public LabelAPI addPara(String text, Color color) {
		return add(text);
	}

	@Override
	public LabelAPI addPara(String format, Color highlight, String... highlights) {
		return add(Label.format(format, highlights));
	}

	@Override
	public LabelAPI addParagraph(String text, Color color) {
		return add(text);
	}

	/**
	 * This does nothing here, while the game highlights the given strings in the last paragraph.
	 */
	@Override
	public void highlightInLastPara(Color color, String... highlights) {
	}

	@Override
	public void setFontInsignia() {
	}

	@Override
	public void setFontSmallInsignia() {
	}

	@Override
	public TooltipMakerAPI beginTooltip() {
		tooltip = new Tooltip();
		return tooltip;
	}

	/**
	 * Only the tooltip's text lines are copied; its images and cargo are dropped.
	 */
	@Override
	public void addTooltip() {
		if (tooltip == null) return;
		paragraphs.addAll(tooltip.lines);
		tooltip = null;
	}

	public String getLast() {
		return paragraphs.isEmpty() ? null : paragraphs.get(paragraphs.size() - 1);
	}
}
