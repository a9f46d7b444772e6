// Host stand-in: the option panel of the interaction dialog.
package com.fs.starfarer.api.campaign;

import java.awt.Color;

public interface OptionPanelAPI {
	void addOption(String text, Object data);

	void addOption(String text, Object data, Color color, String tooltip);

	void clearOptions();
}
