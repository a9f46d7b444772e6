// Host stand-in: the host's reputation rules; the mod builds the change it asks the sector to apply.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.TextPanelAPI;

public class CoreReputationPlugin {
	public enum RepActions {
		CUSTOM
	}

	/** A change of delta, not taking the standing past limit. */
	public static class CustomRepImpact {
		public float delta;
		public RepLevel limit;
	}

	public static class RepActionEnvelope {
		public RepActions action;
		public Object param;
		public Object message;
		public TextPanelAPI textPanel;
		public boolean addMessageOnNoChange;
		public boolean withMessage = true;

		public RepActionEnvelope(RepActions action, Object param, Object message, TextPanelAPI textPanel, boolean addMessageOnNoChange) {
			this.action = action;
			this.param = param;
			this.message = message;
			this.textPanel = textPanel;
			this.addMessageOnNoChange = addMessageOnNoChange;
		}

		public RepActionEnvelope(RepActions action, Object param, Object message, TextPanelAPI textPanel, boolean addMessageOnNoChange, boolean withMessage) {
			this(action, param, message, textPanel, addMessageOnNoChange);
			this.withMessage = withMessage;
		}
	}
}
