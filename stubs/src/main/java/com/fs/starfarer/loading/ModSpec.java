// Engine stand-in: the spec of a mod the host knows.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.ModSpecAPI;

public class ModSpec implements ModSpecAPI {
	private final String id;

	public ModSpec(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
}
