// Engine stand-in: the host's mod loading. Reads mod_info.json, creates the mod plugin by its
// class name and calls onApplicationLoad. The launcher and the tests load the mod through it.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class ModLoader {
	/** The renderer library that stubs/ ships a stand-in of, so it counts as enabled. */
	public static final String SHADER_LIB_ID = "shaderLib";

	public static BaseModPlugin load(File modDir) throws Exception {
		Set<String> enabled = new HashSet<>();
		enabled.add(SHADER_LIB_ID);
		Settings settings = new Settings(modDir, enabled);
		JSONObject info = settings.loadJSON("mod_info.json");
		enabled.add(info.getString("id"));
		Global.setSettings(settings);
		BaseModPlugin plugin = (BaseModPlugin) Class.forName(info.getString("modPlugin")).getDeclaredConstructor().newInstance();
		plugin.onApplicationLoad();
		return plugin;
	}
}
