// Host stand-in: the host's static entry point to its services. The launcher and the engine
// stand-in fill it.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;

import org.apache.log4j.Logger;

public class Global {
	private static SettingsAPI settings;
	private static SectorAPI sector;
	private static CombatEngineAPI combatEngine;
	private static FactoryAPI factory;
	private static SoundPlayerAPI soundPlayer;
	private static GameState currentState = GameState.TITLE;

	public static SettingsAPI getSettings() {
		return settings;
	}

	public static void setSettings(SettingsAPI s) {
		settings = s;
	}

	public static SectorAPI getSector() {
		return sector;
	}

	public static void setSector(SectorAPI s) {
		sector = s;
	}

	public static CombatEngineAPI getCombatEngine() {
		return combatEngine;
	}

	public static void setCombatEngine(CombatEngineAPI e) {
		combatEngine = e;
	}

	public static FactoryAPI getFactory() {
		return factory;
	}

	public static void setFactory(FactoryAPI f) {
		factory = f;
	}

	public static SoundPlayerAPI getSoundPlayer() {
		return soundPlayer;
	}

	public static void setSoundPlayer(SoundPlayerAPI s) {
		soundPlayer = s;
	}

	public static GameState getCurrentState() {
		return currentState;
	}

	public static void setCurrentState(GameState s) {
		currentState = s;
	}

	public static Logger getLogger(Class<?> c) {
		return Logger.getLogger(c);
	}
}
