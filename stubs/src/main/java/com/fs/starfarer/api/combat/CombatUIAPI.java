// Host stand-in: the combat screen's message list, handed out by the host.
package com.fs.starfarer.api.combat;

public interface CombatUIAPI {
	void addMessage(int type, Object... parts);
}
