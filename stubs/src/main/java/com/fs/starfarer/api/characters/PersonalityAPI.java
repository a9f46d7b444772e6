// Host stand-in: an officer's personality (timid, cautious, steady, aggressive, reckless).
package com.fs.starfarer.api.characters;

public interface PersonalityAPI {
	String getId();
}
