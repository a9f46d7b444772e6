// Host stand-in: reputation levels, each a range of the relation value in [-1, 1].
package com.fs.starfarer.api.campaign;

public enum RepLevel {
	VENGEFUL(-1f, -0.75f), HOSTILE(-0.75f, -0.5f), INHOSPITABLE(-0.5f, -0.25f), SUSPICIOUS(-0.25f, -0.1f),
	NEUTRAL(-0.1f, 0.1f), FAVORABLE(0.1f, 0.25f), WELCOMING(0.25f, 0.5f), FRIENDLY(0.5f, 0.75f), COOPERATIVE(0.75f, 1f);

	private final float min, max;

	RepLevel(float min, float max) {
		this.min = min;
		this.max = max;
	}

	public float getMin() {
		return min;
	}

	public float getMax() {
		return max;
	}

	/** The level whose range holds the value; a value on a boundary belongs to the level farther from neutral. */
	public static RepLevel getLevelFor(float rel) {
		RepLevel[] all = values();
		if (rel >= 0) {
			for (int i = all.length - 1; i >= 0; i--) if (rel >= all[i].min) return all[i];
		} else for (RepLevel level : all) if (rel <= level.max) return level;
		return NEUTRAL;
	}
}
