// Host stand-in: fires every rule of a trigger in the dialog; the engine's rules do the firing.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.Map;

public class FireAll {
	public interface Rules {
		boolean fire(String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String trigger);
	}

	private static Rules rules;

	/** The engine sets its rules here. */
	public static void setRules(Rules r) {
		rules = r;
	}

	/** False when no rule fired (or no rules are set). */
	public static boolean fire(String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String trigger) {
		return rules != null && rules.fire(ruleId, dialog, memoryMap, trigger);
	}
}
