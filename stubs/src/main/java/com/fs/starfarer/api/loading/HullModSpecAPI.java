// Host stand-in: a hull mod's spec, handed out by the host.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.BaseHullMod;

public interface HullModSpecAPI {
	String getId();

	String getDisplayName();

	boolean hasTag(String tag);

	BaseHullMod getEffect();
}
