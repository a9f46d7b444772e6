// Host stand-in: the spec of a skill.
package com.fs.starfarer.api.characters;

public interface SkillSpecAPI {
	String getId();

	String getName();
}
