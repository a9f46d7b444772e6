// Engine stand-in: the combat screen's message list; messages are kept, not shown.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.CombatUIAPI;

import java.util.ArrayList;
import java.util.List;

public class CombatUI implements CombatUIAPI {
	public final List<Object[]> messages = new ArrayList<>();

	@Override
	public void addMessage(int type, Object... parts) {
		messages.add(parts);
	}
}
