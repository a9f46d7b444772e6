// Engine stand-in: a memory of keyed values; a value set with an expiry is removed once that
// many days have passed (advance).
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Memory implements MemoryAPI {
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, Float> expire = new HashMap<>();

	@Override
	public void set(String key, Object value) {
		values.put(key, value);
		expire.remove(key);
	}

	@Override
	public void set(String key, Object value, float expireDays) {
		values.put(key, value);
		expire.put(key, expireDays);
	}

	@Override
	public void unset(String key) {
		values.remove(key);
		expire.remove(key);
	}

	@Override
	public Object get(String key) {
		return values.get(key);
	}

	@Override
	public boolean contains(String key) {
		return values.containsKey(key);
	}

	@Override
	public boolean is(String key, Object value) {
		return Objects.equals(values.get(key), value);
	}

	@Override
	public boolean getBoolean(String key) {
		return Boolean.TRUE.equals(values.get(key));
	}

	@Override
	public float getFloat(String key) {
		Object v = values.get(key);
		return v instanceof Number ? ((Number) v).floatValue() : 0f;
	}

	@Override
	public int getInt(String key) {
		Object v = values.get(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	@Override
	public long getLong(String key) {
		Object v = values.get(key);
		return v instanceof Number ? ((Number) v).longValue() : 0L;
	}

	@Override
	public String getString(String key) {
		Object v = values.get(key);
		return v == null ? null : v.toString();
	}

	public void advance(float days) {
		for (Iterator<Map.Entry<String, Float>> it = expire.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Float> e = it.next();
			e.setValue(e.getValue() - days);
			if (e.getValue() <= 0) {
				values.remove(e.getKey());
				it.remove();
			}
		}
	}
}
