// Engine stand-in: the campaign's spec registries, filled by the engine; industries, conditions
// and special items also load from data/campaign/*.csv (id, name, plugin) when present.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.FactionSpecAPI;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.campaign.econ.IndustrySpecAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignSpecs {
	public static class Spec implements FactionSpecAPI, SpecialItemSpecAPI, SkillSpecAPI, IndustrySpecAPI {
		private final String id;
		public String name, logo, iconName, pluginClass;

		public Spec(String id, String name, String pluginClass) {
			this.id = id;
			this.name = name;
			this.pluginClass = pluginClass;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDisplayName() {
			return name;
		}

		@Override
		public String getLogo() {
			return logo;
		}

		@Override
		public String getIconName() {
			return iconName;
		}

		@Override
		public String getPluginClass() {
			return pluginClass;
		}
	}

	public static class CommoditySpec implements CommoditySpecAPI {
		private final String id;
		public String name, iconName;
		public float basePrice;
		public final Set<String> tags = new HashSet<>();

		public CommoditySpec(String id, String name, float basePrice) {
			this.id = id;
			this.name = name;
			this.basePrice = basePrice;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getIconName() {
			return iconName;
		}

		@Override
		public float getBasePrice() {
			return basePrice;
		}

		@Override
		public Set<String> getTags() {
			return tags;
		}

		@Override
		public boolean hasTag(String tag) {
			return tags.contains(tag);
		}
	}

	/** Makes an AI core's officer: a person of the faction, the core id as its id and name. */
	public static class AICoreOfficer implements AICoreOfficerPlugin {
		@Override
		public PersonAPI createPerson(String aiCoreId, String factionId, java.util.Random random) {
			// Gives only id, name and faction, unlike the game's core officers, which also carry
			// the core's skills and portrait.
			PersonAPI person = Global.getFactory().createPerson();
			person.setId(aiCoreId);
			person.getName().setFirst(aiCoreId);
			person.setFaction(factionId);
			return person;
		}
	}

	public final Map<String, CommoditySpec> commodities = new LinkedHashMap<>();
	public final Map<String, Spec> factions = new LinkedHashMap<>(), specialItems = new LinkedHashMap<>(), skills = new LinkedHashMap<>(),
			industries = new LinkedHashMap<>(), conditions = new LinkedHashMap<>();
	public final Map<String, AICoreOfficerPlugin> aiCores = new LinkedHashMap<>();
	/** Submarket id to the class of its plugin. */
	public final Map<String, String> submarketPlugins = new LinkedHashMap<>();

	public CampaignSpecs(Settings settings) {
		load(settings, "data/campaign/industries.csv", industries);
		load(settings, "data/campaign/market_conditions.csv", conditions);
		load(settings, "data/campaign/special_items.csv", specialItems);
		for (String core : new String[]{"gamma_core", "beta_core", "alpha_core"}) aiCores.put(core, new AICoreOfficer());
		// the host's own special items (named by their ids)
		for (String item : new String[]{"corrupted_nanoforge", "pristine_nanoforge"}) specialItems.put(item, new Spec(item, item, null));
		// the host's officer combat skills (named by their ids)
		for (String skill : new String[]{"ballistic_mastery", "energy_weapon_mastery", "missile_specialization", "ordnance_expert", "target_analysis", "damage_control",
				"combat_endurance", "field_modulation", "gunnery_implants", "helmsmanship", "impact_mitigation", "point_defense", "systems_expertise", "polarized_armor"}) skills.put(skill, new Spec(skill, skill, null));
		submarketPlugins.put("storage", "com.fs.starfarer.api.impl.campaign.submarkets.StoragePlugin");
	}

	private static void load(Settings settings, String path, Map<String, Spec> into) {
		if (!new File(settings.getModDir(), path).exists()) return;
		try {
			JSONArray rows = settings.loadCSV(path);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String id = row.optString("id");
				if (!id.isEmpty()) into.put(id, new Spec(id, row.optString("name", id), row.optString("plugin", null)));
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot load " + path, e);
		}
	}

	/** A new instance of the named class (by its no-argument constructor); null for no name. */
	public static <T> T create(String className, Class<T> type) {
		if (className == null || className.isEmpty()) return null;
		try {
			return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create " + className, e);
		}
	}

	/** A commodity spec by id; one the engine has not registered is made with its id as its name. */
	public CommoditySpec getCommodity(String id) {
		return commodities.computeIfAbsent(id, key -> new CommoditySpec(key, key, 0f));
	}

	public List<CommoditySpecAPI> getAllCommodities() {
		return new ArrayList<>(commodities.values());
	}

	/** The rows of a CSV, a later row with the same id as an earlier one replacing it. */
	public static JSONArray merge(JSONArray rows, String idColumn) throws org.json.JSONException {
		Map<String, Integer> index = new LinkedHashMap<>();
		List<JSONObject> merged = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			String id = row.optString(idColumn);
			Integer at = id.isEmpty() ? null : index.get(id);
			if (at != null) merged.set(at, row);
			else {
				if (!id.isEmpty()) index.put(id, merged.size());
				merged.add(row);
			}
		}
		return new JSONArray(merged);
	}
}
