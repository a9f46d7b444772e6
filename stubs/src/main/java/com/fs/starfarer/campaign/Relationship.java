// Engine stand-in: a relation from -1 to 1, kept once for both sides.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.RelationshipAPI;
import com.fs.starfarer.api.campaign.RepLevel;

public class Relationship implements RelationshipAPI {
	private float rel;

	@Override
	public float getRel() {
		return rel;
	}

	@Override
	public void setRel(float rel) {
		this.rel = Math.max(-1f, Math.min(1f, rel));
	}

	@Override
	public RepLevel getLevel() {
		return RepLevel.getLevelFor(rel);
	}

	/** The value a level is set to: its end nearest neutral (0 for neutral). */
	public static float valueFor(RepLevel level) {
		return level == RepLevel.NEUTRAL ? 0f : level.getMin() > 0 ? level.getMin() : level.getMax();
	}

	@Override
	public boolean adjustRelationship(float delta, RepLevel limit) {
		float before = rel, after = rel + delta;
		if (delta > 0 && limit != null) after = Math.max(rel, Math.min(after, limit.getMax()));
		if (delta < 0 && limit != null) after = Math.min(rel, Math.max(after, limit.getMin()));
		setRel(after);
		return rel != before;
	}
}
