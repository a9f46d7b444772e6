// Host stand-in: a text label.
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface LabelAPI {
	String getText();

	void setHighlightColors(Color... colors);
}
