// Host stand-in: a bonus applied to a value the caller gives, with flat, percent and mult
// modifiers by source id: (value + value * percent / 100 + flat) * mult.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.combat.MutableStat.StatMod;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatBonus {
	private final Map<String, StatMod> flat = new LinkedHashMap<>(), percent = new LinkedHashMap<>(), mult = new LinkedHashMap<>();

	public void modifyFlat(String source, float value) {
		modifyFlat(source, value, null);
	}

	public void modifyFlat(String source, float value, String desc) {
		flat.put(source, new StatMod(source, value, desc));
	}

	public void modifyPercent(String source, float value) {
		percent.put(source, new StatMod(source, value, null));
	}

	public void modifyMult(String source, float value) {
		modifyMult(source, value, null);
	}

	public void modifyMult(String source, float value, String desc) {
		mult.put(source, new StatMod(source, value, desc));
	}

	public void unmodify(String source) {
		flat.remove(source);
		percent.remove(source);
		mult.remove(source);
	}

	public void unmodifyFlat(String source) {
		flat.remove(source);
	}

	public void unmodifyMult(String source) {
		mult.remove(source);
	}

	public float getFlatBonus() {
		return MutableStat.sum(flat);
	}

	public float getPercentMod() {
		return MutableStat.sum(percent);
	}

	public float getBonusMult() {
		float m = 1f;
		for (StatMod mod : mult.values()) m *= mod.value;
		return m;
	}

	public float computeEffective(float value) {
		return (value + value * getPercentMod() / 100f + getFlatBonus()) * getBonusMult();
	}
}
