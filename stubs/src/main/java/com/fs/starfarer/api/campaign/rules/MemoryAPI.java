// Host stand-in: a memory of keyed values, each may expire.
package com.fs.starfarer.api.campaign.rules;

public interface MemoryAPI {
	void set(String key, Object value);

	void set(String key, Object value, float expireDays);

	void unset(String key);

	Object get(String key);

	boolean contains(String key);

	boolean is(String key, Object value);

	boolean getBoolean(String key);

	float getFloat(String key);

	int getInt(String key);

	long getLong(String key);

	String getString(String key);
}
