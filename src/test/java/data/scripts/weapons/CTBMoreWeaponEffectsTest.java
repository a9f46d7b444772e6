package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.EngineController;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.graphics.Sprite;
import com.fs.starfarer.loading.ModLoader;
import com.fs.starfarer.loading.Settings;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.plugin.CTBApplyDamageData;
import data.scripts.ships.ai.CTBRepairDroneAI;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

/** Weapon effects joined by their .wpn files, each run through a battle. */
public class CTBMoreWeaponEffectsTest {
	private CombatEngine engine;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
	}

	private Ship ship(String variant, int owner, float x, float y, float facing) {
		return engine.spawnShip(variant, owner, new Vector2f(x, y), facing);
	}

	private static Weapon weapon(Ship ship, String id) {
		return CTBAmmoOnFireTest.weapon(ship, id);
	}

	private void run(float seconds) {
		// Rounds to whole ticks: run(0.5f) advances 5 times, run(3.1f) 31.
		for (int i = 0; i < Math.round(seconds / 0.1f); i++) engine.advance(0.1f);
	}

	private int projectiles(String specId) {
		int n = 0;
		for (DamagingProjectileAPI p : engine.getProjectiles()) if (specId.equals(p.getProjectileSpecId())) n++;
		return n;
	}

	/** The damage detector holds its drone while nothing needs repair, and launches it once the repair checker lists its ship. */
	@Test
	public void theDamageDetectorFiresWhenItsShipNeedsRepair() {
		Ship ship = ship("ctb_tundrawalker_Detector", 0, 0, 0, 0);
		Weapon detector = weapon(ship, "ctb_damagedetector");
		run(0.5f);
		// Nothing needs repair, so the detector keeps its drone.
		assertEquals(1, detector.getAmmo());
		// A disabled weapon puts the ship on the repair checker's list.
		weapon(ship, "ctb_chain_ac").disable();
		run(0.5f);
		assertEquals(0, detector.getAmmo());
	}

	/** The drone launcher counts its live drones against its one-drone cap: no reload while its drone is out (told to work after 2 s), a reload once it dies. */
	@Test
	public void theDroneLauncherReloadsOnlyWhenItsDroneIsGone() {
		Ship ship = ship("ctb_tundrawalker_Drone", 0, 0, 0, 0);
		ship.setHoldFire(true);
		Weapon launcher = weapon(ship, "ctb_repairlauncher");
		Ship drone = ship("ctb_repairdrone_Standard", 0, 0, 100, 0);
		CTBRepairDroneAI ai = new CTBRepairDroneAI(drone);
		((CTBRDroneLauncherEveryFrameEffect) launcher.getEffectPlugin()).addChild(drone, ai); // as the common spawner registers a launched drone
		// Emptied so the test shows whether a reload happens while the drone is out.
		launcher.setAmmo(0);
		// 3.1 s is past the 2 s after which the drone is told to work.
		run(3.1f);
		assertEquals(0, launcher.getAmmo());
		assertTrue(ai.isWorking());
		// A hulk no longer counts as a live drone, so the cap frees up.
		drone.setHulk(true);
		run(3.1f);
		assertEquals(1, launcher.getAmmo());
	}

	/** The carrier launches drones of the second variant and sends idle ones to an ally in need within 3000, at most two to one ally. */
	@Test
	public void theDroneCarrierSendsAtMostTwoIdleDronesToADamagedAlly() {
		Ship carrier = ship("ctb_tundrawalker_Carrier", 0, 0, 0, 0);
		Ship ally = ship("ctb_tundrawalker_Chain", 0, 0, 2500, 0); // far enough that the sent drones are still on their way at the count
		CTBRDroneCarrierEveryFrameEffect effect = (CTBRDroneCarrierEveryFrameEffect) weapon(carrier, "ctb_repaircarrier").getEffectPlugin();
		// A third idle drone, so the cap of two per ally is what holds back one of the three.
		Ship third = ship("ctb_repairdrone_Standard", 0, 0, 100, 0);
		effect.addChild(third, new CTBRepairDroneAI(third)); // as the common spawner registers a launched drone
		weapon(ally, "ctb_chain_ac").disable();
		run(8f); // meanwhile it launches two drones of its own
		int launched = 0, sent = 0;
		for (ShipAPI s : engine.getShips()) if (s.getHullSpec().getHullId().equals("ctb_r_drone2")) launched++;
		// Only drones aimed at the ally and working count as sent.
		for (CTBRDroneLauncherEveryFrameEffect.ChildData d : effect.child_Datas) if (d.getAI().GetTargetShip() == ally && d.getAI().isWorking()) sent++;
		assertEquals(2, launched);
		assertEquals(2, sent);
	}

	/** A repair drone's gun, once it fires on an engine, adds a quarter of its hitpoints a frame and repairs it on the third step. */
	@Test
	public void theRepairDroneGunRepairsAnEngineInThreeSteps() {
		Ship drone = ship("ctb_repairdrone_Standard", 0, 0, 100, 0);
		Ship ally = ship("ctb_tundrawalker_Hull", 0, 0, 0, 0);
		EngineController.Engine eng = (EngineController.Engine) ally.getEngineController().getShipEngines().get(0);
		// Disabled at zero hitpoints, so each repair step shows in both values.
		eng.disable(false);
		eng.setHitpoints(0f);
		CTBRepairDroneWeaponEveryFrameEffect gun = (CTBRepairDroneWeaponEveryFrameEffect) weapon(drone, "ctb_repairdrone_gun").getEffectPlugin();
		gun.SetEngine(CTBRepairDroneAI.REPAIRMode.ENGINE, eng, ally);
		engine.fireWeapon(weapon(drone, "ctb_repairdrone_gun"));
		engine.advance(0.1f);
		// The first step adds a quarter of the engine's maximum.
		assertEquals(eng.getMaxHitpoints() * 0.25f, eng.getHitpoints(), 0.01f);
		engine.advance(0.1f);
		// After the second step the engine is still down.
		assertTrue(eng.isDisabled());
		engine.advance(0.1f);
		// The third step brings it back, at full hitpoints.
		assertFalse(eng.isDisabled());
		assertEquals(eng.getMaxHitpoints(), eng.getHitpoints(), 0.01f);
	}

	/** The reload crane takes a torpedo from the ammo box, rides 2 s to its second waypoint and loads it in 2.5 s (1500 damage at 600 a second). */
	@Test
	public void theReloadCraneCarriesARoundFromTheAmmoBox() {
		Ship ship = ship("ctb_craneship_Standard", 0, 0, 0, 0);
		Weapon torpedo = weapon(ship, "ctb_torpedolauncher");
		Weapon crane = weapon(ship, "ctb_reloaddeco");
		run(0.2f);
		// Set below the launcher's load so the crane has a round to bring.
		torpedo.setAmmo(3);
		run(3f);
		// After 3 s the crane sits at its second waypoint, x = 40, with the round not yet loaded.
		assertEquals(40f, crane.getSlot().getLocation().x, 0.01f);
		assertEquals(3, torpedo.getAmmo());
		run(2f);
		// 2 + 2.5 = 4.5 s is within the 5 s run, so one round is added.
		assertEquals(4, torpedo.getAmmo());
	}

	/** The laser-guided combined gun, once its 5 s charge-down is over, launches its missiles at a friendly targeting-beam spot ahead. */
	@Test
	public void theLaserCombinedGunLaunchesAtATargetingBeamSpot() {
		Ship ship = ship("ctb_tundrawalker_LaserCombine", 0, 0, 0, 0);
		ship("ctb_tundrawalker_Hull", 1, 800, 0, 180);
		Weapon gun = weapon(ship, "ctb_combine_lasergun");
		Weapon beam = weapon(ship, "ctb_targetingbeam");
		// 80 ticks are 8 s, past the 5 s charge-down.
		for (int i = 0; i < 80; i++) {
			gun.setForceFireOneFrame(true);
			beam.setForceFireOneFrame(true);
			engine.advance(0.1f);
		}
		assertTrue(projectiles("ctb_lgmissile_proj") > 0);
	}

	/** The flare dispenser answers a hostile missile closing on its ship with a burst of five flares, then pauses 6 s. */
	@Test
	public void theFlareDispenserBurstsAtAnIncomingMissile() {
		Ship ship = ship("ctb_tundrawalker_Flare", 0, 0, 0, 0);
		Ship enemy = ship("ctb_tundrawalker_Hull", 1, 2000, 0, 180);
		Weapon flares = weapon(ship, "ctb_flaredeco");
		engine.advance(0.1f);
		// Hostile torpedo 250 ahead, facing back at the ship.
		engine.spawnProjectile(enemy, null, "ctb_torpedolauncher", new Vector2f(250, 0), 180f, null);
		run(1f);
		// One burst of five flares within the second.
		assertEquals(5, projectiles("flarelauncher1"));
		// Five spent leaves 15.
		assertEquals(15, flares.getAmmo());
	}

	/** The gauge overlay of the charge cannon picks its image from the charge level (0.55 -> 3, empty -> 0) and goes when the ship dies. */
	@Test
	public void theChargeGaugeShowsTheChargeBand() throws Exception {
		Ship ship = ship("ctb_tundrawalker_Gauge", 0, 0, 0, 0);
		Weapon gun = weapon(ship, "ctb_chargesys_lageweapon");
		ship.setHoldFire(true);
		// A charge of 0.55 falls in the band for image 3.
		gun.setChargeLevel(0.55f);
		engine.advance(0.1f);
		assertEquals(1, CjyToolClass.getRenders().size());
		CTBCombatDataPlugin.CTB_RenderData overlay = CjyToolClass.getRenders().iterator().next();
		assertTrue(spriteName(overlay).endsWith("ctb_chargesys_lageweapon3"));
		// With no ammo the gauge shows image 0.
		gun.setAmmo(0);
		engine.advance(0.1f);
		assertTrue(spriteName(overlay).endsWith("ctb_chargesys_lageweapon0"));
		ship.setHulk(true);
		engine.advance(0.1f);
		// A dead ship's overlay is dropped from the render list.
		assertTrue(CjyToolClass.getRenders().isEmpty());
	}

	private static String spriteName(CTBCombatDataPlugin.CTB_RenderData data) throws Exception {
		// Reads the private field "sprite" by reflection; renaming that field breaks this test.
		Field f = CTBCombatDataPlugin.CTB_RenderData.class.getDeclaredField("sprite");
		f.setAccessible(true);
		return ((Sprite) f.get(data)).getName();
	}

	/** The left side thruster reads its ship's helm: idle none, a left turn eases it, a left turn under thrust drives it. */
	@Test
	public void theSideThrusterFollowsTheHelm() {
		Ship ship = ship("ctb_craneship_Standard", 0, 0, 0, 0);
		engine.advance(0.1f);
		// The thruster is stored in the ship's custom data after the first tick.
		CTBEngineController thruster = (CTBEngineController) ship.getCustomData().get("THCTBEngine");
		assertEquals(CTBEngineController.Acc.None, thruster.getAcc(ship));
		// Commands last one frame, so each tick is given them again.
		ship.giveCommand(ShipCommand.TURN_LEFT, null, 0);
		engine.advance(0.1f);
		assertEquals(CTBEngineController.Acc.DeAcc, thruster.getAcc(ship));
		ship.giveCommand(ShipCommand.TURN_LEFT, null, 0);
		ship.giveCommand(ShipCommand.ACCELERATE, null, 0);
		engine.advance(0.1f);
		assertEquals(CTBEngineController.Acc.Acc, thruster.getAcc(ship));
	}

	/** The charge ion beam spends its store (1200, 240 a second) faster than the ship's energy core refills it, is held off once empty, and fires again when refilled. */
	@Test
	public void theIonBeamRunsOnItsEnergyStore() {
		ship("ctb_tundrawalker_Hull", 0, 0, -1000, 0); // the player's
		Ship ship = ship("ctb_tundrawalker_IonBeam", 0, 0, 0, 0);
		ship("ctb_tundrawalker_Hull", 1, 600, 0, 180);
		Weapon beam = weapon(ship, "ctb_chargesys_ionbeam");
		int frames = 0;
		// 1200 / 240 = 5 s of store; running past 50 frames shows the core's charge stretching it,
		// and the 300 frame cap stops an endless loop.
		do {
			beam.setForceFireOneFrame(true);
			engine.advance(0.1f);
		} while (beam.isFiring() && ++frames < 300);
		assertTrue("outlasts its 5 s store on the core's charge, then stops", frames > 50 && frames < 300);
		// Two forced frames show the beam held off while it is empty.
		for (int i = 0; i < 2; i++) {
			beam.setForceFireOneFrame(true);
			engine.advance(0.1f);
		}
		assertFalse("held off until the store is full again", beam.isFiring());
		frames = 0;
		// Up to 3000 ticks (300 s) for the store to refill and the beam to fire again.
		do {
			beam.setForceFireOneFrame(true);
			engine.advance(0.1f);
		} while (!beam.isFiring() && ++frames < 3000);
		assertTrue(beam.isFiring());
	}

	/** The deco light (slot DL 03_15_04: wait 3, keep 1.5, every 4) blinks on after 3 s in the hull's colour, in the danger colour below half hull. */
	@Test
	public void theDecoLightBlinksOnItsSlotTiming() {
		Ship ship = ship("ctb_tundrawalker_DecoLight", 0, 0, 0, 0);
		Weapon light = weapon(ship, "ctb_decolight");
		run(2.5f);
		// At 2.5 s the 3 s wait is not over, so the light is dark.
		assertEquals(0, light.getSprite().getColor().getAlpha());
		run(1f);
		assertEquals(new Color(102, 176, 255, 255), light.getSprite().getColor());
		assertEquals(1, ((Weapon.Animation) light.getAnimation()).getFrame());
		run(2.5f);
		// At 6 s the first blink (3 to 4.5 s) is over and the next starts at 7.
		assertEquals(0, ((Weapon.Animation) light.getAnimation()).getFrame());
		// 40% of hull is below half, so the danger colour applies.
		ship.setHitpoints(ship.getMaxHitpoints() * 0.4f);
		// 7.5 s is inside the second blink (7 to 8.5 s).
		run(1.5f);
		assertEquals(new Color(227, 50, 0, 255), light.getSprite().getColor());
	}

	/** An erosion pulse hitting a raised shield adds a 10 energy hit through an applied-damage shot. */
	@Test
	public void anErosionPulseOnAShieldAddsTenEnergy() {
		Ship shooter = ship("ctb_tundrawalker_Hull", 0, 0, 0, 0);
		Ship target = ship("ctb_icewalker_Standard", 1, 300, 0, 180);
		target.setHoldFire(true);
		target.getShield().toggleOn();
		// Spawned 125 short of the target.
		engine.spawnProjectile(shooter, null, "ctb_erosion_damage", new Vector2f(300 - 125, 0), 0f, null);
		engine.advance(0.1f);
		// The pulse's own hit gives 50 flux in the first tick.
		assertEquals(50f, target.getFluxTracker().getCurrFlux(), 0.01f);
		engine.advance(0.1f);
		// The applied-damage shot adds its 10 energy a tick later.
		assertEquals(60f, target.getFluxTracker().getCurrFlux(), 0.01f);
	}

	/** On a ship that carries the shield-module hull mod but has no parent station, the pulse's ten energy goes to that ship's own shield. */
	@Test
	public void anErosionPulseOnAShieldModuleShipWithoutParentHitsThatShip() {
		Ship shooter = ship("ctb_tundrawalker_Hull", 0, 0, 0, 0);
		Ship target = ship("ctb_icewalker_Tuned", 1, 300, 0, 180);
		target.setHoldFire(true);
		target.getShield().toggleOn();
		engine.spawnProjectile(shooter, null, "ctb_erosion_damage", new Vector2f(300 - 125, 0), 0f, null);
		engine.advance(0.1f);
		engine.advance(0.1f);
		// 50 + 10 on this ship, since it has no parent station to take the ten.
		assertEquals(60f, target.getFluxTracker().getCurrFlux(), 0.01f);
	}

	/** Junk hits for its base damage plus base times 0.02 of the closing speed (200: four times) and pushes the target. */
	@Test
	public void junkHitsHarderWithClosingSpeed() {
		Ship ship = ship("ctb_tundrawalker_Chain", 0, 0, 0, 0);
		Ship target = ship("ctb_tundrawalker_Hull", 1, 300, 0, 180);
		ship.setHoldFire(true);
		Weapon launcher = weapon(ship, "ctb_junklauncher_small");
		launcher.setCurrAngle(0f);
		engine.fireWeapon(launcher);
		run(1.5f);
		// 50 + 50 x 200 x 0.02 = 250.
		assertEquals(50f + 50f * 200f * 0.02f, target.getMaxHitpoints() - target.getHitpoints(), 0.5f);
		assertTrue(target.getVelocity().x > 0f);
	}

	/** Damage stored for an applied-damage shot lands with its hit, once. */
	@Test
	public void anAppliedDamageShotDealsItsStoredDamageOnce() {
		Ship shooter = ship("ctb_tundrawalker_Hull", 0, 0, 0, 0);
		Ship target = ship("ctb_tundrawalker_Hull", 1, 300, 0, 180);
		DamagingProjectileAPI shot = (DamagingProjectileAPI) engine.spawnProjectile(shooter, null, "ctb_apply_damage", new Vector2f(300 - 60, 0), 0f, null);
		Map<DamagingProjectileAPI, CTBApplyDamageData> stored = new HashMap<>();
		stored.put(shot, new CTBApplyDamageData(300f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, shooter));
		// Stored under the key that the applied-damage handling reads.
		CjyToolClass.getCustomData().put(CjyToolClass.ApplyDamageKey, stored);
		engine.advance(0.1f);
		// 1 from the shot itself plus the stored 300.
		assertEquals(1f + 300f, target.getMaxHitpoints() - target.getHitpoints(), 0.01f);
		// The entry is removed after it lands, so it cannot land twice.
		assertTrue(stored.isEmpty());
	}

	/** The player's IR pod, its group selected and the cursor on an enemy's engine, locks that ship with the engine's heat. */
	@Test
	public void theIRPodLocksTheHeatOfTheEngineUnderTheCursor() {
		Ship ship = ship("ctb_tundrawalker_Rgm", 0, 0, 0, 0);
		Ship enemy = ship("ctb_tundrawalker_Hull", 1, 1000, 0, 0);
		ship.setHoldFire(true);
		// Group 1 is the one that holds the IR pod.
		ship.setSelectedGroup(ship.getWeaponGroupsCopy().get(1));
		Settings settings = (Settings) Global.getSettings();
		settings.mouseX = 960;
		settings.mouseY = 0;
		Weapon pod = weapon(ship, "ctb_irgm_pod");
		pod.setCurrAngle(0f);
		run(1.5f); // past the 1 s before a first lock
		CTBIRGuideMissileLauncherEveryFrameEffect effect = (CTBIRGuideMissileLauncherEveryFrameEffect) pod.getEffectPlugin();
		assertSame(enemy, effect.getMissileTargetEntity());
		// nozzle 30 x 10 / 256, exhaust straight at the pod, 980 away: x (0.52 + 0.5)
		assertEquals(300f / 256f * (1f + (500f - 980f) / 1000f + 0.5f), effect.getMissileTargetIR(), 0.01f);
	}

	/** A radar on autofire reports a cruiser in its 12 degree beam as a contact of strength 2.5 and adds 25% missile range. */
	@Test
	public void theRadarReportsAContactInItsBeam() {
		Ship ship = ship("ctb_tundrawalker_Radar", 0, 0, 0, 0);
		Ship enemy = ship("ctb_tundrawalker_Hull", 1, 1500, 0, 180);
		run(0.3f);
		CTBCombatDataPlugin.CTBRadarTargetData contact = CjyToolClass.getCombatDataPlugin().getRadarTargetingData()
				.get(CTBRadarWeaponEveryFrameEffect.GeneratetargetKey(ship, enemy, false));
		assertNotNull(contact);
		assertEquals(2.5f, contact.getSignalStrength(), 0.001f);
		// The contact adds 25% missile range to the ship.
		assertEquals(25f, ship.getMutableStats().getMissileWeaponRangeBonus().getPercentMod(), 0.001f);
	}
}
