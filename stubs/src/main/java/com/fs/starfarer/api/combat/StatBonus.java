// Host stand-in: a bonus applied to a value the caller gives, with flat, percent and mult
// modifiers by source id (kept as a MutableStat's): (value + value * percent / 100 + flat) * mult.
package com.fs.starfarer.api.combat;

public class StatBonus extends MutableStat {
	public StatBonus() {
		super(0f);
	}

	public float getFlatBonus() {
		return getFlatMod();
	}

	public float getBonusMult() {
		return getMult();
	}

	public float computeEffective(float value) {
		return (value + value * getPercentMod() / 100f + getFlatBonus()) * getBonusMult();
	}
}
