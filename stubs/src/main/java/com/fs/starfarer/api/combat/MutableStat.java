// Host stand-in: a value with a base and flat, percent and mult modifiers by source id.
// Modified value: (base + base * percent / 100 + flat) * mult.
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableStat {
	public static class StatMod {
		public final String source, desc;
		public final float value;

		public StatMod(String source, float value, String desc) {
			this.source = source;
			this.value = value;
			this.desc = desc;
		}

		public float getValue() {
			return value;
		}
	}

	private float base;
	private final Map<String, StatMod> flat = new LinkedHashMap<>(), percent = new LinkedHashMap<>(), mult = new LinkedHashMap<>();

	public MutableStat(float base) {
		this.base = base;
	}

	public float getBaseValue() {
		return base;
	}

	public void setBaseValue(float base) {
		this.base = base;
	}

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

	public StatMod getMultStatMod(String source) {
		return mult.get(source);
	}

	public float getFlatMod() {
		return sum(flat);
	}

	public float getPercentMod() {
		return sum(percent);
	}

	public float getMult() {
		float m = 1f;
		for (StatMod mod : mult.values()) m *= mod.value;
		return m;
	}

	public float getModifiedValue() {
		return (base + base * getPercentMod() / 100f + getFlatMod()) * getMult();
	}

	public int getModifiedInt() {
		return Math.round(getModifiedValue());
	}

	public boolean isUnmodified() {
		return flat.isEmpty() && percent.isEmpty() && mult.isEmpty();
	}

	public boolean isNegative() {
		return getModifiedValue() < 0;
	}

	private static float sum(Map<String, StatMod> mods) {
		float s = 0f;
		for (StatMod mod : mods.values()) s += mod.value;
		return s;
	}
}
