// Engine stand-in: the host's settings, loading CSV and JSON files from the mod folder.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.SettingsAPI;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.FactionSpecAPI;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.campaign.econ.IndustrySpecAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.combat.ai.BasicShipAI;
import com.fs.starfarer.graphics.Sprite;
import com.fs.starfarer.loading.specs.HullSpec;
import com.fs.starfarer.loading.specs.ShipSystemSpec;
import com.fs.starfarer.loading.specs.ShipVariant;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves settings, specs and files from the one mod folder it is given; outside code fills its
 * spec maps, and the campaign specs are built on first use. Unlike the game,
 * getMergedSpreadsheetDataForMod ignores modId and only merges, by id, the rows of that single
 * file; the game combines the file across core and every enabled mod. getSprite ignores
 * emptySpriteIfMissing and always returns a blank placeholder with no texture. isDevMode stays
 * false because nothing sets it.
 */
public class Settings implements SettingsAPI {
	private final File modDir;
	private final ModManager modManager;
	private final Map<String, Object> plugins = new HashMap<>();
	/** Spec registries by id; the engine fills them. */
	public final Map<String, HullModSpecAPI> hullModSpecs = new HashMap<>();
	public final Map<String, WeaponSpecAPI> weaponSpecs = new LinkedHashMap<>();
	public final Map<String, ShipHullSpecAPI> hullSpecs = new HashMap<>();
	public final Map<String, ShipVariantAPI> variants = new HashMap<>();
	public final Map<String, FighterWingSpecAPI> wingSpecs = new HashMap<>();
	public final Map<String, ShipSystemSpec> systemSpecs = new HashMap<>();
	/** Where the mouse is on the screen. */
	public int mouseX, mouseY;
	private CampaignSpecs campaignSpecs;
	private boolean devMode;

	public Settings(File modDir, Set<String> enabledMods) {
		this.modDir = modDir;
		this.modManager = new ModManager(enabledMods);
	}

	public File getModDir() {
		return modDir;
	}

	/** The campaign's spec registries, made on first use. */
	public CampaignSpecs getCampaignSpecs() {
		if (campaignSpecs == null) campaignSpecs = new CampaignSpecs(this);
		return campaignSpecs;
	}

	@Override
	public CommoditySpecAPI getCommoditySpec(String id) {
		return getCampaignSpecs().getCommodity(id);
	}

	@Override
	public List<CommoditySpecAPI> getAllCommoditySpecs() {
		return getCampaignSpecs().getAllCommodities();
	}

	@Override
	public FactionSpecAPI getFactionSpec(String id) {
		return getCampaignSpecs().factions.get(id);
	}

	@Override
	public SpecialItemSpecAPI getSpecialItemSpec(String id) {
		return getCampaignSpecs().specialItems.get(id);
	}

	@Override
	public SkillSpecAPI getSkillSpec(String id) {
		return getCampaignSpecs().skills.get(id);
	}

	@Override
	public IndustrySpecAPI getIndustrySpec(String id) {
		return getCampaignSpecs().industries.get(id);
	}

	@Override
	public AICoreOfficerPlugin getAICoreOfficerPlugin(String coreId) {
		return getCampaignSpecs().aiCores.get(coreId);
	}

	@Override
	public JSONArray getMergedSpreadsheetDataForMod(String idColumn, String path, String modId) throws IOException, JSONException {
		return CampaignSpecs.merge(loadCSV(path), idColumn);
	}

	@Override
	public boolean isDevMode() {
		return devMode;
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

	@Override
	public HullModSpecAPI getHullModSpec(String id) {
		return hullModSpecs.get(id);
	}

	@Override
	public WeaponSpecAPI getWeaponSpec(String id) {
		return weaponSpecs.get(id);
	}

	@Override
	public List<WeaponSpecAPI> getAllWeaponSpecs() {
		return new ArrayList<>(weaponSpecs.values());
	}

	@Override
	public ShipHullSpecAPI getHullSpec(String id) {
		return hullSpecs.get(id);
	}

	/** A variant by id; as the host does, every hull also has a bare "<hullId>_Hull" variant (its built-in hull mods only). */
	@Override
	public ShipVariantAPI getVariant(String id) {
		ShipHullSpecAPI hull = id.endsWith("_Hull") ? hullSpecs.get(id.substring(0, id.length() - "_Hull".length())) : null;
		if (variants.containsKey(id) || !(hull instanceof HullSpec)) return variants.get(id);
		ShipVariant bare = new ShipVariant(id, hull);
		bare.hullMods.addAll(((HullSpec) hull).builtInMods);
		return bare;
	}

	@Override
	public FighterWingSpecAPI getFighterWingSpec(String id) {
		return wingSpecs.get(id);
	}

	/** The engine's default AI: it keeps the config and flags and gives no commands. */
	@Override
	public ShipAIPlugin createDefaultShipAI(ShipAPI ship, ShipAIConfig config) {
		return new BasicShipAI(ship, config);
	}

	/** A blank sprite placeholder, named as getSpriteName names it (or category/key). */
	@Override
	public SpriteAPI getSprite(String category, String key) {
		String name = getSpriteName(category, key);
		return new Sprite(name != null ? name : category + "/" + key);
	}

	@Override
	public SpriteAPI getSprite(String category, String key, boolean emptySpriteIfMissing) {
		return getSprite(category, key);
	}

	/** The sprite file that data/config/settings.json names under "graphics", category, key; null if none. */
	@Override
	public String getSpriteName(String category, String key) {
		try {
			JSONObject graphics = loadJSON("data/config/settings.json").optJSONObject("graphics");
			JSONObject inCategory = graphics != null ? graphics.optJSONObject(category) : null;
			return inCategory != null ? inCategory.optString(key, null) : null;
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	@Override
	public int getMouseX() {
		return mouseX;
	}

	@Override
	public int getMouseY() {
		return mouseY;
	}
}
