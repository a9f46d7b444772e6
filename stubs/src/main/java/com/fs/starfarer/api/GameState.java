// Host stand-in: which part of the game is running.
package com.fs.starfarer.api;

public enum GameState {
	TITLE, CAMPAIGN, COMBAT
}
