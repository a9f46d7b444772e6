// Host stand-in: the host's settings and loaders, declared from the mod's calls.
package com.fs.starfarer.api;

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

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public interface SettingsAPI {
	JSONArray loadCSV(String path) throws IOException, JSONException;

	ModManagerAPI getModManager();

	Object getPlugin(String id);

	HullModSpecAPI getHullModSpec(String id);

	WeaponSpecAPI getWeaponSpec(String id);

	List<WeaponSpecAPI> getAllWeaponSpecs();

	ShipHullSpecAPI getHullSpec(String id);

	ShipVariantAPI getVariant(String id);

	FighterWingSpecAPI getFighterWingSpec(String id);

	ShipAIPlugin createDefaultShipAI(ShipAPI ship, ShipAIConfig config);

	SpriteAPI getSprite(String category, String key);

	SpriteAPI getSprite(String category, String key, boolean emptySpriteIfMissing);

	String getSpriteName(String category, String key);

	int getMouseX();

	int getMouseY();

	CommoditySpecAPI getCommoditySpec(String id);

	List<CommoditySpecAPI> getAllCommoditySpecs();

	FactionSpecAPI getFactionSpec(String id);

	SpecialItemSpecAPI getSpecialItemSpec(String id);

	SkillSpecAPI getSkillSpec(String id);

	IndustrySpecAPI getIndustrySpec(String id);

	AICoreOfficerPlugin getAICoreOfficerPlugin(String coreId);

	/** The CSV at path in the mod folder; a later row with the same id as an earlier one replaces it. */
	JSONArray getMergedSpreadsheetDataForMod(String idColumn, String path, String modId) throws IOException, JSONException;

	boolean isDevMode();
}
