// Host stand-in: the host's settings and loaders, declared from the mod's calls.
package com.fs.starfarer.api;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public interface SettingsAPI {
	JSONArray loadCSV(String path) throws IOException, JSONException;

	ModManagerAPI getModManager();

	Object getPlugin(String id);
}
