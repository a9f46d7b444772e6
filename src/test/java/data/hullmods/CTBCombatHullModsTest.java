/*
 * Spawns ship variants in a fresh combat engine and checks what the mod's hull mods do to them:
 * stat changes fixed at creation, effects that appear only while the engine advances, and the
 * fitting rules and description values the hull mod specs report. Each test starts from the state
 * battle() builds, so the mod, a new game and a battle exist before any ship does. spawn() places
 * a ship for side 0 at the origin facing 0 degrees, and run() moves time in fixed 0.1-second
 * frames. Results are read back through the ship's mutable stats, its weapons, the engine's
 * missile list and the combat data plugin reached through CjyToolClass.
 */
package data.hullmods;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.DroneLauncherSystem;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.ModLoader;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;
import data.scripts.ships.ai.CTBRepairSysDroneAI;
import data.scripts.weapons.ai.CTBErosionBallAI;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBCombatHullModsTest {
	private CombatEngine engine;

	@Before
	public void battle() throws Exception {
		// The working directory is read as the mod folder, so the data files must be reachable
		// from there when the tests run.
		ModLoader.load(new File("."));
		NewGame.create();
		engine = CombatEngine.startBattle();
	}

	private Ship spawn(String variant) {
		return engine.spawnShip(variant, 0, new Vector2f(), 0f);
	}

	/**
	 * Steps the engine in 0.1-second frames while the float sum of time stays below seconds;
	 * run(1f) stops after ten frames and run(0.2f) after two.
	 */
	private void run(float seconds) {
		for (float t = 0; t < seconds; t += 0.1f) engine.advance(0.1f);
	}

	/**
	 * Fetches the effect from the loaded hull mod spec, so a test can ask it about any ship,
	 * whether or not that ship has the mod.
	 */
	private static BaseHullMod effect(String id) {
		return Global.getSettings().getHullModSpec(id).getEffect();
	}

	@Test
	public void hullModsChangeStatsAtShipCreation() {
		MutableShipStatsAPI core = spawn("ctb_icewalker_Core").getMutableStats();
		assertEquals(4000f, core.getFluxCapacity().getModifiedValue(), 0.01f); // CTBEnergyCore
		assertEquals(400.5f, core.getFluxDissipation().getModifiedValue(), 0.01f);
		// The base is set here so the modified value shows the multiplier alone: 100 becomes 80, a
		// factor of 0.8.
		core.getPeakCRDuration().setBaseValue(100f);
		assertEquals(80f, core.getPeakCRDuration().getModifiedValue(), 0.01f); // CTBCorePowerLimit
		// computeEffective applies the bonus to the given base: overload time 10 becomes 5, max
		// turn rate 100 becomes 200, turn acceleration 100 becomes 150.
		assertEquals(5f, core.getOverloadTimeMod().computeEffective(10f), 0.01f);
		assertEquals(200f, core.getMissileMaxTurnRateBonus().computeEffective(100f), 0.01f); // CTBMslBuff (built in)
		assertEquals(150f, core.getMissileTurnAccelerationBonus().computeEffective(100f), 0.01f);
		MutableShipStatsAPI queen = spawn("ctb_queenbee_Supply").getMutableStats();
		assertEquals(1300f, queen.getCargoMod().computeEffective(300f), 0.01f); // CTBQueenBeeHullMod
		// From a base of 0, only a flat addition can give 200, so the enablers add minimum crew
		// rather than scale it.
		assertEquals(200f, queen.getMinCrewMod().computeEffective(0f), 0.01f); // CTBSupplyFactoryEnable
		// The -1 here, against 0 on the fuel-only hull where no line is left, is the burn penalty
		// of a running line.
		assertEquals(-1f, queen.getMaxBurnLevel().getModifiedValue(), 0.01f); // CTBSupplyFactory with a line on
		assertEquals(200f, spawn("ctb_queenbee_Refinery").getMutableStats().getMinCrewMod().computeEffective(0f), 0.01f); // CTBOreRefEnable
		assertEquals(200f, spawn("ctb_queenbee_Erosion").getMutableStats().getMinCrewMod().computeEffective(0f), 0.01f); // CTBErosionFactoryEnable
		Ship carrier = spawn("ctb_tundrawalker_Cru"); // CTBCarrierCru, no wings
		assertEquals(12000f, carrier.getMaxFlux(), 0.01f);
		assertEquals(600f, carrier.getMutableStats().getFluxDissipation().getModifiedValue(), 0.01f);
	}

	@Test
	public void fuelLineTakesItselfOffWithoutTheErosionWorks() {
		Ship ship = spawn("ctb_queenbee_FuelOnly");
		// The enabler is part of the variant yet is gone once the ship exists, because the hull
		// has no erosion works; the erosion variant keeps it.
		assertFalse(ship.getVariant().hasHullMod("CTBFuelFactoryEnable"));
		assertEquals(0f, ship.getMutableStats().getMaxBurnLevel().getModifiedValue(), 0f); // no line left: full burn level
		assertTrue(spawn("ctb_queenbee_Erosion").getVariant().hasHullMod("CTBFuelFactoryEnable"));
	}

	@Test
	public void spareOrdnancePointsOfTheCaptainsShipSpeedItUp() {
		MutableShipStatsAPI stats = spawn("ctb_icewalker_Tuned").getMutableStats();
		// Ratios of modified to base value isolate the bonus: acceleration x1.4 and top speed x1.2
		// for the spawned ship.
		assertEquals(1.4f, stats.getAcceleration().getModifiedValue() / stats.getAcceleration().getBaseValue(), 0.001f);
		assertEquals(1.2f, stats.getMaxSpeed().getModifiedValue() / stats.getMaxSpeed().getBaseValue(), 0.001f);
		// Built with a null fleet member, the same variant has no captain, and its acceleration
		// keeps its base value.
		MutableShipStatsAPI noCaptain = engine.createShip(Global.getSettings().getVariant("ctb_icewalker_Tuned"), null, 0).getMutableStats();
		assertEquals(noCaptain.getAcceleration().getBaseValue(), noCaptain.getAcceleration().getModifiedValue(), 0.001f);
	}

	@Test
	public void laserTargetPointAheadLengthensGunRange() {
		Ship ship = spawn("ctb_icewalker_Tuned");
		// The range of the first weapon is read before any targeting data is set, so it is the
		// base range.
		Weapon gun = (Weapon) ship.getAllWeapons().get(0);
		float base = gun.getRange();
		// The ship sits at the origin facing 0 degrees, so (500, 0) lies straight ahead and gives
		// 15 percent more range, while (0, 500) lies to the side and range returns to base.
		CjyToolClass.getCombatDataPlugin().setTargetingData("t", new Vector2f(500f, 0f), 0, null);
		assertEquals(base * 1.15f, gun.getRange(), 0.01f);
		CjyToolClass.getCombatDataPlugin().setTargetingData("t", new Vector2f(0f, 500f), 0, null);
		assertEquals(base, gun.getRange(), 0.01f);
	}

	@Test
	public void shieldModuleTakesNoHullDamage() {
		Ship ship = spawn("ctb_icewalker_Tuned");
		// 1000 high-explosive damage at the ship's own location leaves the Tuned variant at full
		// hull, while the same call on the Standard variant removes exactly 1000 hitpoints.
		engine.applyDamage(ship, ship.getLocation(), 1000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
		assertEquals(ship.getMaxHitpoints(), ship.getHitpoints(), 0f);
		Ship plain = spawn("ctb_icewalker_Standard");
		engine.applyDamage(plain, plain.getLocation(), 1000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
		assertEquals(plain.getMaxHitpoints() - 1000f, plain.getHitpoints(), 0f);
	}

	@Test
	public void energyCoreStoresItsAuxiliaryOutputEachFrame() {
		Ship ship = spawn("ctb_icewalker_Core");
		// The combat data plugin keeps this core script per ship; the assertion below reads it
		// after one second of frames.
		CTBEnergyCoreScript core = CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship, true);
		// The core variant's vent rate multiplier is 0, so venting gives no flux back.
		assertEquals(0f, ship.getMutableStats().getVentRateMult().getModifiedValue(), 0f);
		run(1f);
		// Half the hull's 400 dissipation a second into a store of max flux (not doubled with the overload protocol).
		assertEquals(200f / 4000f, core.getEnergyLevel(), 0.002f);
	}

	@Test
	public void ammoBoxFillsAndTheReloaderEmptiesItIntoTheParentsWeapon() {
		Ship mother = spawn("ctb_mothership_Ammo");
		run(0.2f);
		// Two torpedo launchers in RELOAD slots: 4 rounds each, then 8 a turn while the 150000 damage budget lasts;
		// the flak gun of unlimited ammo in the third RELOAD slot stays out.
		assertEquals(java.util.Map.of("Torpedo Launcher", 104), CjyToolClass.CTBAmmoBoxGetAmmoData(engine, mother.getId()));
		assertEquals(18f, mother.getMutableStats().getMaxSpeed().getModifiedValue(), 0.01f);
		Weapon fed = null;
		// The launcher in slot MS2 RELOAD is emptied, so any ammo it holds afterwards came from
		// the reloader.
		for (var w : mother.getAllWeapons()) if (w.getSlot().getId().equals("MS2 RELOAD")) fed = (Weapon) w;
		fed.setAmmo(0);
		ShipAPI crane = null;
		// The reloader is found among the child modules by its hull mod, not by its slot.
		for (ShipAPI m : mother.getChildModulesCopy()) if (m.getVariant().hasHullMod("CTBReloaderModule")) crane = m;
		// Over 60 frames the crane's offset from the mothership must stay on the line y = 100
		// between x = 0 and x = 100, within 1 unit.
		for (int i = 0; i < 60; i++) {
			engine.advance(0.1f);
			Vector2f at = CjyToolClass.LocationToOffSet(mother, crane.getLocation()); // on its path, MS2 Waypoint0 to Waypoint1
			assertTrue(at.toString(), Math.abs(at.y - 100f) < 1f && at.x > -1f && at.x < 101f);
		}
		assertTrue(fed.getAmmo() > 0);
		// Ammo is kept: what the launcher gained is what the box lost from 104, within one round.
		assertEquals(104 - fed.getAmmo(), (int) CjyToolClass.CTBAmmoBoxGetAmmoData(engine, mother.getId()).get("Torpedo Launcher"), 1);
	}

	@Test
	public void droneIsHandedToTheRepairDroneAi() {
		Ship mother = spawn("ctb_mothership_Factory");
		engine.advance(0.1f); // its drone launcher system launches a drone with the engine's drone AI
		ShipAPI drone = ((DroneLauncherSystem) mother.getSystem()).getDrones().get(0);
		// A second frame is needed before the swap shows, because the drone is launched with the
		// engine's own AI first.
		engine.advance(0.1f);
		assertTrue(drone.getShipAI() instanceof CTBRepairSysDroneAI);
	}

	@Test
	public void erosionWorksBlowUpWhenAQuarterOfTheHullGoesInASecond() {
		Ship ship = spawn("ctb_queenbee_Erosion");
		engine.advance(0.1f);
		// 2000 damage in one hit is meant to pass the quarter-of-hull-in-a-second trigger.
		engine.applyDamage(ship, ship.getLocation(), 2000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
		// Waits at most 30 frames, 3 seconds, and stops at the first frame in which a missile
		// exists.
		for (int i = 0; i < 30 && engine.getMissiles().isEmpty(); i++) engine.advance(0.1f);
		assertFalse(engine.getMissiles().isEmpty());
		// Every missile in the engine, not only the first, must be run by the erosion ball AI.
		for (MissileAPI m : engine.getMissiles()) assertTrue(m.getMissileAI() instanceof CTBErosionBallAI);
		// Outside the campaign the erosion ammo comes from the side's default pool of 240.
		assertTrue((int) CjyToolClass.getCustomData().get("0ctb_erosion_ammo") < 240);
	}

	@Test
	public void fittingRules() {
		// The laser-guide mod fits only the variant carrying the matching weapon; on a plain ship
		// it refuses and gives the fixed reason text.
		assertTrue(effect("CTBNoLaserGuide").isApplicableToShip(spawn("ctb_icewalker_LaserGuided")));
		Ship plain = spawn("ctb_icewalker_Standard");
		assertFalse(effect("CTBNoLaserGuide").isApplicableToShip(plain));
		assertEquals("没有安装对应的武器", effect("CTBNoLaserGuide").getUnapplicableReason(plain));
		assertTrue(effect("CTBDummyHullmod").isApplicableToShip(plain));
		assertFalse(effect("CTBCorePowerLimit").isApplicableToShip(plain));
		Ship refinery = spawn("ctb_queenbee_Refinery");
		// The supply and ore lines exclude each other: each refuses a hull that already runs the
		// other.
		assertFalse(effect("CTBSupplyFactoryEnable").isApplicableToShip(refinery));
		assertFalse(effect("CTBOreRefEnable").isApplicableToShip(spawn("ctb_queenbee_Supply")));
		Ship shielded = spawn("ctb_icewalker_Core");
		// With shield damage taken halved by a test modifier, parameter 1 reads "0.4", so the
		// value comes from the ship's current shield stat and not from the spec alone.
		shielded.getMutableStats().getShieldDamageTakenMult().modifyMult("test", 0.5f);
		assertEquals("0.4", effect("CTBSpecialShieldDescriptionMod").getDescriptionParam(1, ShipAPI.HullSize.CRUISER, shielded));
	}
}
