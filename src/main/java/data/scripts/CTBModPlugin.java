package data.scripts;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.campaign.ids.Tags;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBWeaponDataPlugin;

import java.util.HashMap;
import java.util.Map;

public class CTBModPlugin extends BaseModPlugin {
	public static boolean hasAoTD = false;
	public static boolean hastemplars = false;
	private static final CTBWeaponDataPlugin weaponDataPlugin = new CTBWeaponDataPlugin();
	// weapon id -> ammo box pool key, for weapons that share one pool (see CTBAmmoBoxHullMod.getAmmoKey)
	public static final Map<String, String> AmmoKey = new HashMap<>();
	// sector memory keys of the story objects made at new game
	public static final String RebelSystemKey = "$CTB_Rebel_System";
	public static final String StrangePlanetKey = "$CTB_Strange_Planet";

	@Override
	public void onApplicationLoad() throws Exception {
		hasAoTD = Global.getSettings().getModManager().isModEnabled("aod_core");
		hastemplars = Global.getSettings().getModManager().isModEnabled("Templars");
		weaponDataPlugin.init();
		if (Global.getSettings().getModManager().isModEnabled("shaderLib")) {
			CTBModPluginAlt.initShaderLib();
		}
	}

	public static CTBWeaponDataPlugin getWeaponDataPlugin() {
		return weaponDataPlugin;
	}

	/**
	 * A random system with a jump point other than the rebel system, without markets if
	 * uninhabited (falling back to any such system). Null when no system fits.
	 */
	public static StarSystemAPI SystemPicker(boolean uninhabited) {
		WeightedRandomPicker<StarSystemAPI> picker = new WeightedRandomPicker<>();
		for (StarSystemAPI system : Global.getSector().getStarSystems()) {
			if (system.getJumpPoints().isEmpty() || system.hasPulsar() || system.hasTag(Tags.THEME_SPECIAL)) continue;
			if (uninhabited && !Misc.getMarketsInLocation(system).isEmpty()) continue;
			if (system == getRelbeSystem()) continue;
			picker.add(system);
		}
		if (picker.isEmpty() && uninhabited) return SystemPicker(false);
		return picker.pick();
	}

	/**
	 * The system of the rebels' mother station, kept in sector memory under RebelSystemKey.
	 */
	public static StarSystemAPI getRelbeSystem() {
		return (StarSystemAPI) Global.getSector().getMemoryWithoutUpdate().get(RebelSystemKey);
	}

	/**
	 * The planet whose memory holds StrangePlanetKey (true until surveyed), or null.
	 */
	public static PlanetAPI getStrangePlanet() {
		for (StarSystemAPI system : Global.getSector().getStarSystems()) {
			for (PlanetAPI planet : system.getPlanets()) {
				if (planet != null && planet.getMemoryWithoutUpdate().contains(StrangePlanetKey)) return planet;
			}
		}
		return null;
	}

	/**
	 * A module carrying CTBShieldModuleMod.
	 */
	public static boolean isCTBModuleShield(ShipAPI ship) {
		return ship != null && CjyToolClass.isModuleShield(ship);
	}

	/**
	 * The ship is, or has among its modules, a live shield module whose shield is up (a lowered
	 * module shield stops colliding, see CTBShieldModuleAI).
	 */
	public static boolean isUsingCTBModuleShield(ShipAPI ship) {
		if (ship == null) return false;
		if (isCTBModuleShield(ship)) return ship.isAlive() && ship.getCollisionClass() != CollisionClass.NONE;
		if (ship.getChildModulesCopy() == null) return false;
		for (ShipAPI module : ship.getChildModulesCopy()) {
			if (isCTBModuleShield(module) && module.isAlive() && module.getCollisionClass() != CollisionClass.NONE) return true;
		}
		return false;
	}
}
