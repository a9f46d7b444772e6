// Host stand-in: a plugin that draws on the combat engine's layers (the stand-in draws nothing).
package com.fs.starfarer.api.combat;

import java.util.EnumSet;

public interface CombatLayeredRenderingPlugin {
	void render(CombatEngineLayers layer, ViewportAPI viewport);

	float getRenderRadius();

	EnumSet<CombatEngineLayers> getActiveLayers();

	void advance(float amount);

	boolean isExpired();
}
