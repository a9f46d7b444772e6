// Engine stand-in: a jump point between a star system and hyperspace.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.JumpPointAPI;

public class JumpPoint extends BaseEntity implements JumpPointAPI {
	public JumpPoint(String id, String name) {
		super(id, name, "neutral");
	}
}
