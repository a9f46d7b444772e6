// Engine stand-in: the host's launcher. Loads the mod from the working folder and plays its part
// of the game: application load, a new game, some campaign days and a short battle.
package com.fs.starfarer.launcher;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.apache.log4j.BasicConfigurator;

public class Launcher {
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		File modDir = new File(args.length > 0 ? args[0] : ".");
		BaseModPlugin plugin = ModLoader.load(modDir);
		System.out.println("Loaded mod plugin " + plugin.getClass().getName());
		plugin.onNewGame();
		plugin.onNewGameAfterEconomyLoad();
		plugin.onGameLoad(true);
		System.out.println("New game started");
	}
}
