/*
 * Static lookup tables, built once in the static initializer, that map short keys to a
 * shield-block tag and skin ids to themselves; a third table holds a single sound entry. Each
 * getter returns null for an unknown key instead of throwing, so callers must check for null. Two
 * constants and a helper supply shared key strings.
 */
package data.scripts.impl;

import com.fs.starfarer.api.combat.ShipAPI;

import java.util.HashMap;
import java.util.Map;

public class CTBCommonString {

	/**
	 * Fifteen short keys, all mapped to the same tag ctb_shieldblocks.
	 */
	private static final Map<String, String> tags;
	private static final Map<String, String> weapon_fire_sounds;
	/**
	 * Identity map: each skin id maps to itself, so a lookup acts as a membership test that
	 * returns the id or null.
	 */
	private static final Map<String, String> ship_skins;

	public static final String Energe_Core_Key = "CTB_EnergyCoreMap";
	public static final String Deco_Controller_Key = "CTB_DecoControllerMap";

	static {
		tags = new HashMap<>();
		weapon_fire_sounds = new HashMap<>();
		ship_skins = new HashMap<>();

		weapon_fire_sounds.put("", "");

		ship_skins.put("ctb_gaecof_green", "ctb_gaecof_green");
		ship_skins.put("ctb_gaecof_red", "ctb_gaecof_red");
		ship_skins.put("ctb_bexhed_green", "ctb_bexhed_green");
		ship_skins.put("ctb_bexhed_red", "ctb_bexhed_red");
		ship_skins.put("ctb_aecaps_green", "ctb_aecaps_green");
		ship_skins.put("ctb_aecaps_red", "ctb_aecaps_red");
		ship_skins.put("ctb_gaecof_auto_green", "ctb_gaecof_auto_green");
		ship_skins.put("ctb_gaecof_auto_red", "ctb_gaecof_auto_red");
		ship_skins.put("ctb_bexhed_auto_green", "ctb_bexhed_auto_green");
		ship_skins.put("ctb_bexhed_auto_red", "ctb_bexhed_auto_red");
		ship_skins.put("ctb_aecaps_auto_green", "ctb_aecaps_auto_green");
		ship_skins.put("ctb_aecaps_auto_red", "ctb_aecaps_auto_red");
		ship_skins.put("ctb_gaecof2_green", "ctb_gaecof2_green");
		ship_skins.put("ctb_gaecof2_red", "ctb_gaecof2_red");
		ship_skins.put("ctb_bexhed2_green", "ctb_bexhed2_green");
		ship_skins.put("ctb_bexhed2_red", "ctb_bexhed2_red");
		ship_skins.put("ctb_gaecof2_auto_green", "ctb_gaecof2_auto_green");
		ship_skins.put("ctb_gaecof2_auto_red", "ctb_gaecof2_auto_red");
		ship_skins.put("ctb_bexhed2_auto_green", "ctb_bexhed2_auto_green");
		ship_skins.put("ctb_bexhed2_auto_red", "ctb_bexhed2_auto_red");
		ship_skins.put("ctb_empty", "ctb_empty");

		tags.put("sh_b", "ctb_shieldblocks");
		tags.put("sh_b2", "ctb_shieldblocks");
		tags.put("sh_bl", "ctb_shieldblocks");
		tags.put("sh_br", "ctb_shieldblocks");
		tags.put("sh_c", "ctb_shieldblocks");
		tags.put("sh_f", "ctb_shieldblocks");
		tags.put("sh_fl", "ctb_shieldblocks");
		tags.put("sh_fl2", "ctb_shieldblocks");
		tags.put("sh_fr", "ctb_shieldblocks");
		tags.put("sh_fr2", "ctb_shieldblocks");
		tags.put("sh_ml", "ctb_shieldblocks");
		tags.put("sh_ml2", "ctb_shieldblocks");
		tags.put("sh_mm", "ctb_shieldblocks");
		tags.put("sh_mr", "ctb_shieldblocks");
		tags.put("sh_mr2", "ctb_shieldblocks");

	}

	/**
	 * Checks the key set before the get, so an unknown key, including null, gives null.
	 */
	public static String getStringsTag(String key) {
		if (tags.keySet().contains(key)) {
			return tags.get(key);
		}
		return null;
	}

	public static String getWeaponFireSound(String key) {
		if (weapon_fire_sounds.keySet().contains(key)) {
			return weapon_fire_sounds.get(key);
		}
		return null;
	}
	
	/**
	 * Appends a fixed suffix to the ship's id; for example, id "ship_7" gives
	 * "ship_7CTB_DecoController", one key per ship id.
	 */
	public static String getDecoControllerId(ShipAPI ship) {
		return ship.getId() + "CTB_DecoController";
	}
	
	/**
	 * Returns the id itself when it is listed, and null otherwise.
	 */
	public static String getShipSkin(String id) {
		if (ship_skins.get(id) != null) {
			return ship_skins.get(id);
		}
		return null;
	}

}
