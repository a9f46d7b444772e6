// Engine stand-in: a text label: its text and highlight colors.
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.ui.LabelAPI;

import java.awt.Color;

public class Label implements LabelAPI {
	private final String text;
	private Color[] highlightColors = new Color[0];

	public Label(String text) {
		this.text = text;
	}

	/** The text with each %s in turn replaced by the next highlight; %% becomes %. */
	public static String format(String format, String... highlights) {
		if (highlights == null || highlights.length == 0) return format;
		StringBuilder out = new StringBuilder();
		int next = 0;
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c == '%' && i + 1 < format.length() && format.charAt(i + 1) == 's' && next < highlights.length) {
				out.append(highlights[next++]);
				i++;
			} else if (c == '%' && i + 1 < format.length() && format.charAt(i + 1) == '%') {
				out.append('%');
				i++;
			} else out.append(c);
		}
		return out.toString();
	}

	@Override
	public String getText() {
		return text;
	}

	/**
	 * The colors are kept but change nothing here; the game draws the highlights in them.
	 */
	@Override
	public void setHighlightColors(Color... colors) {
		highlightColors = colors;
	}

	@Override
	public String toString() {
		return text;
	}
}
