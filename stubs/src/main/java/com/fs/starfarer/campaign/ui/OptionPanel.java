// Engine stand-in: the dialog's option panel: the options offered, each its text and data.
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.campaign.OptionPanelAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class OptionPanel implements OptionPanelAPI {
	public static class Option {
		public final String text, tooltip;
		public final Object data;

		public Option(String text, Object data, String tooltip) {
			this.text = text;
			this.data = data;
			this.tooltip = tooltip;
		}

		@Override
		public String toString() {
			return text + " -> " + data;
		}
	}

	public final List<Option> options = new ArrayList<>();

	@Override
	public void addOption(String text, Object data) {
		options.add(new Option(text, data, null));
	}

	/**
	 * The color is dropped, while the game shows the option in that color; the tooltip is kept.
	 */
	@Override
	public void addOption(String text, Object data, Color color, String tooltip) {
		options.add(new Option(text, data, tooltip));
	}

	@Override
	public void clearOptions() {
		options.clear();
	}

	public Object getData(String text) {
		for (Option o : options) if (o.text.equals(text)) return o.data;
		return null;
	}
}
