// Host stand-in: the base of a mod plugin; the host calls these at the points of the game's life.
package com.fs.starfarer.api;

public class BaseModPlugin {
	public void onApplicationLoad() throws Exception {
	}

	public void onNewGame() {
	}

	public void onNewGameAfterEconomyLoad() {
	}

	public void onGameLoad(boolean newGame) {
	}
}
