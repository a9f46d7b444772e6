// Host stand-in: the spec of a mod (mod_info.json).
package com.fs.starfarer.api;

public interface ModSpecAPI {
	String getId();
}
