// Engine stand-in: the host's settings, loading CSV and JSON files from the mod folder.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.SettingsAPI;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings implements SettingsAPI {
	private final File modDir;
	private final ModManager modManager;
	private final Map<String, Object> plugins = new HashMap<>();

	public Settings(File modDir, Set<String> enabledMods) {
		this.modDir = modDir;
		this.modManager = new ModManager(enabledMods);
	}

	public File getModDir() {
		return modDir;
	}

	/** Each row a JSONObject of its cells as strings, by header; rows with no cell filled are skipped. */
	@Override
	public JSONArray loadCSV(String path) throws IOException, JSONException {
		JSONArray rows = new JSONArray();
		try (Reader in = Files.newBufferedReader(new File(modDir, path).toPath(), StandardCharsets.UTF_8);
			 CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true)
					 .setAllowMissingColumnNames(true).build().parse(in)) {
			for (CSVRecord record : parser) {
				JSONObject row = new JSONObject();
				boolean filled = false;
				for (String column : parser.getHeaderNames()) {
					String value = record.isSet(column) ? record.get(column) : "";
					filled |= !value.isEmpty();
					row.put(column, value);
				}
				if (filled) rows.put(row);
			}
		}
		return rows;
	}

	public JSONObject loadJSON(String path) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(new File(modDir, path).toPath()), StandardCharsets.UTF_8));
	}

	@Override
	public ModManagerAPI getModManager() {
		return modManager;
	}

	/** The one instance of the plugin that data/config/settings.json names under "plugins". */
	@Override
	public Object getPlugin(String id) {
		return plugins.computeIfAbsent(id, key -> {
			try {
				String className = loadJSON("data/config/settings.json").getJSONObject("plugins").getString(key);
				return Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new RuntimeException("No plugin " + key, e);
			}
		});
	}
}
