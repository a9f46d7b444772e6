// Host stand-in: the base of a layered rendering plugin.
package com.fs.starfarer.api.combat;

import java.util.EnumSet;

public class BaseCombatLayeredRenderingPlugin implements CombatLayeredRenderingPlugin {
	@Override
	public void render(CombatEngineLayers layer, ViewportAPI viewport) {
	}

	@Override
	public float getRenderRadius() {
		return 0f;
	}

	@Override
	public EnumSet<CombatEngineLayers> getActiveLayers() {
		return EnumSet.noneOf(CombatEngineLayers.class);
	}

	@Override
	public void advance(float amount) {
	}

	@Override
	public boolean isExpired() {
		return false;
	}
}
