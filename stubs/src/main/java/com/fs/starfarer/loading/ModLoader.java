// Engine stand-in: the host's mod loading. Reads mod_info.json, the specs (SpecLoader) and the
// dialog rules (Rules), creates the mod plugin by its class name and calls onApplicationLoad.
// The host's own content that the mod names (stubs/core, a data folder as a mod's) loads first.
// The other mods under stubs/mods (each a folder with its mod_info.json) are enabled beside it
// and their specs loaded. The launcher and the tests load the mod through it.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.sound.SoundPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class ModLoader {
	/** The renderer library that stubs/ ships a stand-in of, so it counts as enabled. */
	public static final String SHADER_LIB_ID = "shaderLib";
	/** Where the other enabled mods' folders are, in the mod folder. */
	public static final String OTHER_MODS = "stubs/mods";
	/** Where the host's own data is, in the mod folder. */
	public static final String HOST_DATA = "stubs/core/";

	/** The loaded mod plugin; the combat engine asks it for the mod's AIs. */
	public static BaseModPlugin plugin;

	public static BaseModPlugin load(File modDir) throws Exception {
		Set<String> enabled = new HashSet<>();
		enabled.add(SHADER_LIB_ID);
		Settings settings = new Settings(modDir, enabled);
		JSONObject info = settings.loadJSON("mod_info.json");
		enabled.add(info.getString("id"));
		Global.setSettings(settings);
		if (Global.getSoundPlayer() == null) Global.setSoundPlayer(new SoundPlayer());
		if (Global.getFactory() == null) Global.setFactory(new com.fs.starfarer.campaign.Factory());
		SpecLoader.load(settings, HOST_DATA);
		SpecLoader.load(settings, "");
		File[] others = new File(modDir, OTHER_MODS).listFiles(f -> new File(f, "mod_info.json").exists());
		if (others != null) Arrays.sort(others);
		for (File other : others == null ? new File[0] : others) {
			String folder = OTHER_MODS + "/" + other.getName() + "/";
			enabled.add(settings.loadJSON(folder + "mod_info.json").getString("id"));
			SpecLoader.load(settings, folder);
		}
		com.fs.starfarer.campaign.Rules.load(settings);
		plugin = (BaseModPlugin) Class.forName(info.getString("modPlugin")).getDeclaredConstructor().newInstance();
		plugin.onApplicationLoad();
		return plugin;
	}
}
