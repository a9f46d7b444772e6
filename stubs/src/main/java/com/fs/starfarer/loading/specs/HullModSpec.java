// Engine stand-in: a hull mod's spec: id, name, tags and the effect object (one per hull mod).
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.loading.HullModSpecAPI;

import java.util.HashSet;
import java.util.Set;

public class HullModSpec implements HullModSpecAPI {
	private final String id, displayName;
	public final Set<String> tags = new HashSet<>();
	private final BaseHullMod effect;

	public HullModSpec(String id, String displayName, BaseHullMod effect) {
		this.id = id;
		this.displayName = displayName;
		this.effect = effect;
		effect.init(this);
	}

	public String getId() { return id; }
	public String getDisplayName() { return displayName; }
	public boolean hasTag(String tag) { return tags.contains(tag); }
	public BaseHullMod getEffect() { return effect; }
}
