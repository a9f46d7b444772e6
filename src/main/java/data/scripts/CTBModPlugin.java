package data.scripts;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.ids.Tags;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarShopEventCreator;
import data.scripts.campaign.bar.events.CTBScholarBarEventCreator;
import data.scripts.campaign.fleet.CTBStationFleetManager;
import data.scripts.campaign.intel.bases.CTBMotherStationIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.everyframe.CTBWeaponDataPlugin;
import data.scripts.ships.ai.CTBShieldModuleAI;
import data.scripts.weapons.CTBAssaultCoilEveryFrameEffect;
import data.scripts.weapons.CTBDecoMissileWeaponControllerEveryFrameEffect;
import data.scripts.weapons.CTBIRGuideMissileLauncherEveryFrameEffect;
import data.scripts.weapons.CTBRDroneCarrierEveryFrameEffect;
import data.scripts.weapons.CTBRadarMissileLauncherEveryFrameEffect;
import data.scripts.weapons.CTBRadarWeaponEveryFrameEffect;
import data.scripts.weapons.CTBTeslaCoilWeaponEveryFrameEffect;
import data.scripts.weapons.ai.CTBAssaultProjAI;
import data.scripts.weapons.ai.CTBDecoWeaponFireCommandProjectileAI;
import data.scripts.weapons.ai.CTBGuideLaserWeaponAI;
import data.scripts.weapons.ai.CTBGuideRocAI;
import data.scripts.weapons.ai.CTBHydraMissileAI;
import data.scripts.weapons.ai.CTBIRGuideMissileAI;
import data.scripts.weapons.ai.CTBLaserGuideMissileAI;
import data.scripts.weapons.ai.CTBRadarGuideMissileAI;
import data.scripts.weapons.ai.CTBRadarMissileWeaponAI;
import data.scripts.weapons.ai.CTBRadarWeaponAI;
import data.scripts.weapons.ai.CTBRepairLauncherAI;
import data.scripts.weapons.ai.CTBTeslaCoilProjAI;
import data.scripts.weapons.ai.CTB_DanmakuTestAI;

import java.util.HashMap;
import java.util.Map;

public class CTBModPlugin extends BaseModPlugin {
	/**
	 * Set once per application load in onApplicationLoad; both stay false until then.
	 */
	public static boolean hasAoTD = false;
	public static boolean hastemplars = false;
	/**
	 * A single shared instance, initialised in onApplicationLoad and handed out by
	 * getWeaponDataPlugin.
	 */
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
		// CTBModPluginAlt.initShaderLib is reached only when shaderLib is enabled.
		if (Global.getSettings().getModManager().isModEnabled("shaderLib")) {
			CTBModPluginAlt.initShaderLib();
		}
	}

	@Override
	public void onNewGame() {
		// first, so that SystemPicker keeps the story's other places out of the rebel system
		createRebelMother();
		createStrangePlanet();
	}

	@Override
	public void onNewGameAfterEconomyLoad() {
	}

	@Override
	public void onGameLoad(boolean newGame) {
		// the sector script that runs the mod's campaign jobs, with the text and portrait managers it holds
		CTBObjRunner runner = CTBObjRunner.getInstance();
		// Called only for their effect; the returned managers are not kept here.
		runner.getTextManagerInstance();
		runner.getPortraitsManagerInstance();
		// the three sisters of the bar events (the scholar event asks for Alpha before any prompt)
		if (Global.getSector().getMemoryWithoutUpdate().get(CjyToolClass.Chara_Key) == null) CjyToolClass.creatCharasPicker();
		// the rebel base manager, a runner of CTBObjRunner; it sleeps until CTB_BetaSpecialAction wakes it
		CTBRebelBaseManager.getInstance();
		// the mod's bar events (the shop adds the mission creator itself when the story reaches it)
		BarEventManager bar = BarEventManager.getInstance();
		// onGameLoad runs on every load as well as on a new game, so the check keeps a single
		// creator of each class.
		if (!bar.hasEventCreator(CTBBarShopEventCreator.class)) bar.addEventCreator(new CTBBarShopEventCreator());
		if (!bar.hasEventCreator(CTBScholarBarEventCreator.class)) bar.addEventCreator(new CTBScholarBarEventCreator());
	}

	/**
	 * The rebel system (an uninhabited one, kept under RebelSystemKey) and the rebels' mother
	 * station in it: a remnant station, with its intel and its fleet manager, which turns it
	 * ctb_rebel once Beta's queen bee upgrade is enabled.
	 */
	private static void createRebelMother() {
		StarSystemAPI system = SystemPicker(true);
		// With no system to pick, the rebel base is simply not made. When a rebel system is
		// already stored, nothing is spawned again.
		if (system == null || getRelbeSystem() != null) return;
		// Stored before anything spawns, so that later SystemPicker calls skip this system.
		Global.getSector().getMemoryWithoutUpdate().set(RebelSystemKey, system);
		CampaignFleetAPI station = FleetFactoryV3.createEmptyFleet("remnant", "battlestation", null);
		station.getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, "remnant_station2_Standard"));
		station.setStationMode(true);
		// With no AI and $cfai_noJump the station stays where it is put and never jumps out.
		station.setAI(null);
		station.getMemoryWithoutUpdate().set("$cfai_noJump", true);
		system.spawnFleet(system.getStar(), 0f, 0f, station);
		// The station orbits the star at 3500 units, starting at angle 0, with an orbital period
		// of 200.
		station.setCircularOrbit(system.getStar(), 0f, 3500f, 200f);
		new CTBMotherStationIntel(station);
		station.addScript(new CTBStationFleetManager(station, 1f, 1, 3, 20f, 4, 12));
	}

	/**
	 * The mod's missile AIs: by the weapon the shot is spawned as (the ids the launchers and the
	 * ammo on-fire effect spawn), by the launcher effect the AI reads back (IR seeker, coils, deco
	 * controller), or by the weapon file's "CTB_DanmakuTestAI" tag. Carrier shells such as
	 * ctb_rgm_start keep the engine's AI.
	 */
	@Override
	public MissileAIPlugin pickMissileAI(MissileAPI missile, ShipAPI launchingShip) {
		// A switch on a null String throws, so a missile without a spec is switched on "" and
		// falls through to the checks below.
		String id = missile.getWeaponSpec() != null ? missile.getWeaponSpec().getWeaponId() : "";
		switch (id) {
			case "ctb_rgmissile_normal", "ctb_rgmissile_erosion":
				return new CTBRadarGuideMissileAI(missile, launchingShip);
			case "ctb_lgmissile", "ctb_lgmissile_normal", "ctb_lgmissile_erosion":
				return new CTBLaserGuideMissileAI(missile, launchingShip);
			case "ctb_hydra", "ctb_combine_hydra":
				return new CTBHydraMissileAI(missile, launchingShip);
			case "ctb_combine_roc":
				return new CTBGuideRocAI(missile, launchingShip);
			default:
				break;
		}
		// The first matching check wins, so a launcher effect that extends another must be tested
		// before its parent.
		EveryFrameWeaponEffectPlugin effect = missile.getWeapon() != null ? missile.getWeapon().getEffectPlugin() : null;
		if (effect instanceof CTBIRGuideMissileLauncherEveryFrameEffect) return new CTBIRGuideMissileAI(missile, launchingShip);
		if (effect instanceof CTBTeslaCoilWeaponEveryFrameEffect) return new CTBTeslaCoilProjAI(missile, launchingShip);
		if (effect instanceof CTBAssaultCoilEveryFrameEffect) return new CTBAssaultProjAI(missile, launchingShip);
		if (effect instanceof CTBDecoMissileWeaponControllerEveryFrameEffect) return new CTBDecoWeaponFireCommandProjectileAI(missile, launchingShip);
		if (missile.getWeaponSpec() != null && missile.getWeaponSpec().hasTag("CTB_DanmakuTestAI")) return new CTB_DanmakuTestAI(missile, launchingShip);
		// Null leaves the engine's own missile AI in place.
		return null;
	}

	/**
	 * The mod's autofire AIs: radar and radar-missile launchers by their effect, the repair drone
	 * launcher and the guide laser by id, the repair drone carrier (its effect extends the
	 * launcher's) by its effect.
	 */
	@Override
	public AutofireAIPlugin pickWeaponAutofireAI(WeaponAPI weapon) {
		EveryFrameWeaponEffectPlugin effect = weapon.getEffectPlugin();
		if (effect instanceof CTBRadarWeaponEveryFrameEffect) return new CTBRadarWeaponAI(weapon);
		if (effect instanceof CTBRadarMissileLauncherEveryFrameEffect) return new CTBRadarMissileWeaponAI(weapon);
		// The carrier effect extends the launcher's, so both weapons share the repair launcher AI.
		if ("ctb_repairlauncher".equals(weapon.getId()) || effect instanceof CTBRDroneCarrierEveryFrameEffect) return new CTBRepairLauncherAI(weapon);
		if ("ctb_tlaser".equals(weapon.getId())) return new CTBGuideLaserWeaponAI(weapon);
		return null;
	}

	/**
	 * Shield modules (the ctb_shield_* hulls CTBShieldModuleAI knows) run CTBShieldModuleAI.
	 */
	@Override
	public ShipAIPlugin pickShipAI(FleetMemberAPI member, ShipAPI ship) {
		// The base hull id is used, so skins of a ctb_shield_ hull match as well.
		String hullId = ship.getHullSpec().getBaseHullId();
		if (hullId != null && hullId.startsWith("ctb_shield_")) return new CTBShieldModuleAI(ship);
		return null;
	}

	/**
	 * The strange planet of Alpha's missions (StrangePlanetKey true until surveyed): a planet of an
	 * uninhabited system, its condition market carrying the crystal growth (ctb_ore_growth).
	 */
	private static void createStrangePlanet() {
		StarSystemAPI system = SystemPicker(true);
		if (system == null || getStrangePlanet() != null) return;
		// Only the first non-star planet becomes the strange planet. A system that holds stars
		// alone gets none, and getStrangePlanet stays null.
		for (PlanetAPI planet : system.getPlanets()) {
			if (planet.isStar()) continue;
			// When SystemPicker falls back to an inhabited system, the planet may already have a
			// market, which then keeps it and only gains the condition.
			if (planet.getMarket() == null) {
				// A size-0 condition market with the id planetId + "_market".
				MarketAPI market = Global.getFactory().createMarket(planet.getId() + "_market", planet.getName(), 0);
				market.setPrimaryEntity(planet);
				planet.setMarket(market);
			}
			planet.getMarket().addCondition("ctb_ore_growth");
			planet.getMemoryWithoutUpdate().set(StrangePlanetKey, true);
			return;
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
			// Systems without jump points, with a pulsar or tagged as special themes are never
			// picked.
			if (system.getJumpPoints().isEmpty() || system.hasPulsar() || system.hasTag(Tags.THEME_SPECIAL)) continue;
			if (uninhabited && !Misc.getMarketsInLocation(system).isEmpty()) continue;
			// During createRebelMother the key is still unset, so no system is excluded at that
			// point.
			if (system == getRelbeSystem()) continue;
			picker.add(system);
		}
		// Recurses at most once, because the call with false never recurses.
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
		// Scans every planet of the sector on each call, and shouldShowAtMarket calls it on every
		// check. The first planet carrying the key wins.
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
		// A shield module counts only for itself; its own child modules are not checked.
		if (isCTBModuleShield(ship)) return ship.isAlive() && ship.getCollisionClass() != CollisionClass.NONE;
		if (ship.getChildModulesCopy() == null) return false;
		for (ShipAPI module : ship.getChildModulesCopy()) {
			if (isCTBModuleShield(module) && module.isAlive() && module.getCollisionClass() != CollisionClass.NONE) return true;
		}
		return false;
	}
}
