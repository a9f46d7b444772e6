// Host stand-in: the campaign's message list.
package com.fs.starfarer.api.campaign;

import java.awt.Color;

public interface MessageDisplayAPI {
	void addMessage(String text, Color color, String highlight, Color highlightColor);
}
