/*
 * Checks the missile AIs the mod gives to its shots. Each test sets up ships, then launches a shot
 * either with spawnProjectile or by firing a named weapon through fireWeapon. It then reads the
 * AI's chosen target, or the turn and accelerate commands on the missile's engine controller, or
 * what the shot did to other ships and weapons. Where a launcher-side AI must act first (a lock, a
 * lit laser spot, stored charge or a registered rack), the test advances the engine a few frames
 * before launching. Angles below are measured from the +x facing, with positive y to the left.
 */
package data.scripts.weapons.ai;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;
import data.scripts.plugin.CTBAmmoCombatReloadData;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * The mod's missile AIs as CTBModPlugin.pickMissileAI hands them to the engine: the shot's
 * commands in the frame its AI decides them (the stand-in's engine clears them after each frame).
 */
public class CTBMissileAITest {
	/**
	 * Replaced in battle() before each test.
	 */
	private CombatEngine engine;

	@Before
	public void battle() throws Exception {
		// Loads mod data relative to the working directory, as in the other tests.
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
	}

	/**
	 * Facing is in degrees; 0 points along +x, and 180 turns an enemy back toward a shooter at the
	 * origin.
	 */
	private Ship ship(String variant, int owner, float x, float y, float facing) {
		return engine.spawnShip(variant, owner, new Vector2f(x, y), facing);
	}

	/**
	 * Scans all weapons and returns the first with the id; with no match the test fails naming the
	 * id.
	 */
	private static Weapon weapon(Ship ship, String id) {
		for (WeaponAPI w : ship.getAllWeapons()) if (w.getId().equals(id)) return (Weapon) w;
		throw new AssertionError(id);
	}

	/**
	 * Returns the first missile in play with the spec id, or fails; calling it without using the
	 * result asserts that such a missile exists.
	 */
	private MissileAPI missile(String specId) {
		for (MissileAPI m : engine.getMissiles()) if (specId.equals(m.getProjectileSpecId())) return m;
		throw new AssertionError(specId);
	}

	/** One more decision of the missile's AI; the commands it gave stay until the next frame. */
	private static ShipEngineControllerAPI steer(MissileAPI m) {
		// Running the AI directly gives one extra decision outside the engine's frame, so the
		// commands can be read before anything clears them.
		m.getMissileAI().advance(0.1f);
		return m.getEngineController();
	}

	@Test
	public void guidedRocketTakesTheLauncherTargetAndTurnsTowardIt() {
		Ship shooter = ship("ctb_tundrawalker_Hull", 0, 0, 0, 0);
		// From the shot at (100, 0) the enemy lies about atan(200 / 700) ≈ 16 degrees to the left,
		// so a left turn is expected.
		Ship enemy = ship("ctb_tundrawalker_Hull", 1, 800, 200, 180);
		shooter.setShipTarget(enemy);
		// With no weapon given, the rocket can only take its target from the launching ship's
		// selected target.
		MissileAPI roc = (MissileAPI) engine.spawnProjectile(shooter, null, "ctb_combine_roc", new Vector2f(100, 0), 0f, null);
		// One engine frame lets the AI pick up the target before it is read.
		engine.advance(0.1f);
		assertSame(enemy, ((CTBGuideRocAI) roc.getMissileAI()).getTarget());
		ShipEngineControllerAPI c = steer(roc);
		assertTrue(c.isTurningLeft() && c.isAccelerating());
	}

	@Test
	public void guidedRocketDropsGuidanceForGoodOnceItsTargetLeavesTheCone() {
		Ship shooter = ship("ctb_tundrawalker_Hull", 0, 0, 0, 0);
		// From the shot at (100, 0) the enemy lies about atan(400 / 200) ≈ 63 degrees off the
		// nose.
		Ship enemy = ship("ctb_tundrawalker_Hull", 1, 300, 400, 180);
		shooter.setShipTarget(enemy);
		MissileAPI roc = (MissileAPI) engine.spawnProjectile(shooter, null, "ctb_combine_roc", new Vector2f(100, 0), 0f, null);
		engine.advance(0.1f);
		// Moved to about atan(100 / 700) ≈ 8 degrees off the nose; a rocket still guiding would
		// turn, so flying straight shows that guidance stays dropped.
		enemy.getLocation().set(800, 100);
		ShipEngineControllerAPI c = steer(roc);
		assertTrue(c.isAccelerating());
		assertFalse(c.isTurningLeft() || c.isTurningRight());
	}

	@Test
	public void hydraSalvoSpreadsOverTheEnemiesInReach() {
		Ship shooter = ship("ctb_tundrawalker_Hydra", 0, 0, 0, 0);
		// From the origin, near is about 602 away at (600, 50) and far about 702 away at (700,
		// -50).
		Ship near = ship("ctb_tundrawalker_Hull", 1, 600, 50, 180);
		Ship far = ship("ctb_tundrawalker_Hull", 1, 700, -50, 180);
		shooter.setShipTarget(near);
		Weapon gun = weapon(shooter, "ctb_combine_hydragun");
		MissileAPI first = (MissileAPI) engine.spawnProjectile(shooter, gun, "ctb_combine_hydra", new Vector2f(50, 0), 0f, null);
		// Both shots come from the same gun at the same point and facing, so only the order of
		// launch can separate their targets.
		MissileAPI second = (MissileAPI) engine.spawnProjectile(shooter, gun, "ctb_combine_hydra", new Vector2f(50, 0), 0f, null);
		engine.advance(0.1f);
		assertSame(near, ((CTBHydraMissileAI) first.getMissileAI()).getTarget());
		assertSame(far, ((CTBHydraMissileAI) second.getMissileAI()).getTarget());
	}

	@Test
	public void radarGuidedMissileOfThePodLocksTheLauncherTargetAndSteersAtIt() {
		Ship shooter = ship("ctb_tundrawalker_Rgm", 0, 0, 0, 0);
		// The enemy lies atan(400 / 1200) ≈ 18 degrees to the left of the shooter's facing.
		Ship enemy = ship("ctb_tundrawalker_Hull", 1, 1200, 400, 180);
		shooter.setShipTarget(enemy);
		// Firing through the pod sends the missile through the weapon's launch path, rather than
		// spawning its projectile directly.
		engine.fireWeapon(weapon(shooter, "ctb_rgm_pod"));
		MissileAPI m = missile("ctb_rgmissile_normal_proj");
		assertTrue(m.getMissileAI() instanceof CTBRadarGuideMissileAI);
		assertTrue(steer(m).isTurningLeft());
	}

	@Test
	public void radarGuidedMissileWithoutTargetOrRadarEchoFliesStraight() {
		Ship shooter = ship("ctb_tundrawalker_Rgm", 0, 0, 0, 0);
		// The enemy exists, but the shooter never selects it as a target.
		ship("ctb_tundrawalker_Hull", 1, 1200, 400, 180);
		engine.fireWeapon(weapon(shooter, "ctb_rgm_pod"));
		ShipEngineControllerAPI c = steer(missile("ctb_rgmissile_normal_proj"));
		assertTrue(c.isAccelerating());
		assertFalse(c.isTurningLeft() || c.isTurningRight());
	}

	@Test
	public void radarGuidedMissileBurstsOnItsProximityFuseBesideAnEnemyHull() {
		Ship shooter = ship("ctb_tundrawalker_Rgm", 0, 0, 0, 0);
		// No ship target is set, so the missile reaches the enemy only by flying straight along
		// the 0 facing.
		Ship enemy = ship("ctb_tundrawalker_Hull", 1, 1200, 0, 180);
		engine.fireWeapon(weapon(shooter, "ctb_rgm_pod"));
		MissileAPI m = missile("ctb_rgmissile_normal_proj");
		// 40 frames of 0.1 s give 4 s of flight.
		for (int i = 0; i < 40; i++) engine.advance(0.1f); // flies the 1200 to the enemy
		assertFalse(engine.isEntityInPlay(m));
		// Hull damage together with the missile's removal shows that it burst near the hull.
		assertTrue(enemy.getHitpoints() < enemy.getMaxHitpoints());
	}

	@Test
	public void irGuidedMissileTakesTheLauncherLockAndSteersAtIt() {
		ship("ctb_tundrawalker_Hull", 0, 0, -1000, 0); // the player's; the shooter's launcher locks its ship's target
		Ship shooter = ship("ctb_tundrawalker_Rgm", 0, 0, 0, 0);
		Ship enemy = ship("ctb_tundrawalker_Hull", 1, 1200, 400, 180);
		shooter.setShipTarget(enemy);
		// The first frame comes before the lock, which takes the second frame.
		engine.advance(0.1f);
		engine.advance(0.1f); // the launcher locks its ship's target
		Weapon pod = weapon(shooter, "ctb_irgm_pod");
		// atan(400 / 1200) ≈ 18.4 degrees, the angle the comment rounds.
		pod.setCurrAngle(0f); // launched straight ahead, the enemy 18 degrees to the left
		engine.fireWeapon(pod);
		// Takes the last entry of the engine's missile list as the shot just fired, instead of
		// looking it up by spec id.
		MissileAPI m = engine.getMissiles().get(engine.getMissiles().size() - 1);
		assertSame(enemy, ((CTBIRGuideMissileAI) m.getMissileAI()).getTarget());
		assertTrue(steer(m).isTurningLeft());
	}

	@Test
	public void laserGuidedMissileFollowsTheSpotOfTheGuideLaser() {
		Ship shooter = ship("ctb_tundrawalker_Tlaser", 0, 0, 0, 0);
		// From a launch at (50, 0) the enemy is about atan(250 / 850) ≈ 16 degrees to the left.
		ship("ctb_tundrawalker_Hull", 1, 900, 250, 180);
		for (int i = 0; i < 3; i++) engine.advance(0.1f); // the guide laser picks the enemy, aims and lights it
		MissileAPI m = (MissileAPI) engine.spawnProjectile(shooter, weapon(shooter, "ctb_lgmissile"), "ctb_lgmissile", new Vector2f(50, 0), 0f, null);
		assertTrue(steer(m).isTurningLeft());
	}

	@Test
	public void laserGuidedMissileWithoutALitSpotOnlyFliesOn() {
		Ship shooter = ship("ctb_tundrawalker_Tlaser", 0, 0, 0, 0);
		ship("ctb_tundrawalker_Hull", 1, 900, 250, 180);
		// Hold fire keeps the guide laser from lighting the enemy, so no spot exists when the
		// missile is launched.
		shooter.setHoldFire(true);
		for (int i = 0; i < 3; i++) engine.advance(0.1f);
		MissileAPI m = (MissileAPI) engine.spawnProjectile(shooter, weapon(shooter, "ctb_lgmissile"), "ctb_lgmissile", new Vector2f(50, 0), 0f, null);
		ShipEngineControllerAPI c = steer(m);
		assertTrue(c.isAccelerating());
		assertFalse(c.isTurningLeft() || c.isTurningRight());
	}

	@Test
	public void teslaCoilShotArcsThreeHundredIntoTheNearestEnemyAndVanishes() {
		Ship shooter = ship("ctb_tundrawalker_Tesla", 0, 0, 0, 0);
		// The enemy is 300 ahead, which makes it the nearest and only enemy.
		Ship enemy = ship("ctb_tundrawalker_Hull", 1, 300, 0, 180);
		// Hold fire stops the ship's own AI firing the coil, so the only shot is the one fired
		// below.
		shooter.setHoldFire(true);
		Weapon coil = weapon(shooter, "ctb_teslacoil");
		engine.fireWeapon(coil); // the shot leaves the coil's tip, ahead of the weapon's mount
		MissileAPI shot = missile("ctb_teslacoil_proj");
		assertTrue(shot.getMissileAI() instanceof CTBTeslaCoilProjAI);
		engine.advance(0.1f);
		// The hull loses exactly 300 within 0.01, all in the one frame.
		assertEquals(enemy.getMaxHitpoints() - 300f, enemy.getHitpoints(), 0.01f);
		assertFalse(engine.isEntityInPlay(shot));
	}

	@Test
	public void assaultCoilShotWithNothingToHitFeedsItsChargeToTheTeslaCoil() {
		Ship shooter = ship("ctb_tundrawalker_Tesla", 0, 0, 0, 0);
		shooter.setHoldFire(true);
		// 20 frames are 2 s, so roughly 40 charge is stored at 20 a second.
		for (int i = 0; i < 20; i++) engine.advance(0.1f); // the assault coil stores 20 charge a second
		CTBAmmoCombatReloadData charge = CjyToolClass.getCombatDataPlugin().getCTBAmmoCombatReloadData();
		Weapon assault = weapon(shooter, "ctb_assaultcoil");
		Weapon tesla = weapon(shooter, "ctb_teslacoil");
		// Charge is keyed by ship id followed by slot id, so each weapon slot has its own entry.
		float stored = charge.GetFloat(shooter.getId() + assault.getSlot().getId());
		assertTrue(stored > 0f);
		engine.fireWeapon(assault);
		engine.advance(0.1f); // the shot hands the charge over
		engine.advance(0.1f); // the tesla coil takes it in
		// The 2.1 tolerance allows for the 2 charge that one 0.1 s frame at 20 a second can add
		// while the shot is handed over.
		assertEquals(0f, charge.GetFloat(shooter.getId() + assault.getSlot().getId()), 2.1f);
		assertEquals(stored, charge.GetFloat(shooter.getId() + tesla.getSlot().getId()), 2.1f);
	}

	@Test
	public void decoControllerShotOrdersTheRackToFireAndGoes() {
		Ship ship = ship("ctb_tundrawalker_DecoMissile", 0, 0, 0, 0);
		// Hold fire keeps the ship from firing the controller or the rack by itself, so any change
		// in the rack's ammo comes from the command shot.
		ship.setHoldFire(true);
		engine.advance(0.1f);
		engine.advance(0.1f); // controller and rack register with the deco controller
		Weapon controller = weapon(ship, "ctb_decomissile_controller");
		Weapon rack = weapon(ship, "ctb_decomissile_follower");
		// Recorded before the command so the rack's use can be counted as a difference.
		int loaded = rack.getAmmo();
		// Spawned at the controller weapon's own location, as if the controller had fired it.
		MissileAPI command = (MissileAPI) engine.spawnProjectile(ship, controller, "ctb_decomissile_controller", controller.getLocation(), 0f, null);
		assertTrue(command.getMissileAI() instanceof CTBDecoWeaponFireCommandProjectileAI);
		engine.advance(0.1f);
		assertFalse(engine.isEntityInPlay(command));
		// One round less means the rack fired exactly once on the command.
		assertEquals(loaded - 1, rack.getAmmo());
		missile("ctb_decomissile_proj");
	}

	@Test
	public void danmakuMissileRunsTheActionsOfTheCsvChain() {
		Ship shooter = ship("ctb_tundrawalker_Hull", 0, 0, 0, 0);
		// Spawned at (0, 100) facing 90, with no launching weapon.
		MissileAPI m = (MissileAPI) engine.spawnProjectile(shooter, null, "ctb_danmaku_test", new Vector2f(0, 100), 90f, null);
		assertTrue(m.getMissileAI() instanceof CTB_DanmakuTestAI);
		engine.advance(0.1f); // the test AI hands over to a danmaku AI running test_0
		// Read again after the frame, because the missile's AI was replaced.
		CTBDanmakuAI ai = (CTBDanmakuAI) m.getMissileAI();
		assertEquals(CTBDanmakuAI.Acceleration.Acc, ai.ACC);
		assertEquals(CTBDanmakuAI.Turning.TurningLeft, ai.Turn);
		for (int i = 0; i < 3; i++) engine.advance(0.1f); // test_0 keeps 0.25 s
		// The expected point is 100 ahead of the position and facing before the frame that runs
		// test_1.
		Vector2f warped = MathUtils.getPoint(m.getLocation(), 100f, m.getFacing());
		engine.advance(0.1f); // test_1: decelerate, turn and strafe right, warp 100 along the facing
		assertEquals(CTBDanmakuAI.Acceleration.DeAcc, ai.ACC);
		assertEquals(CTBDanmakuAI.Turning.TurningRight, ai.Turn);
		assertEquals(CTBDanmakuAI.Strafeing.StrafeRight, ai.Strafe);
		// The warp lands first and the frame's movement follows, so the check adds velocity × 0.1
		// on each axis within 0.01.
		assertEquals(warped.x + m.getVelocity().x * 0.1f, m.getLocation().x, 0.01f); // plus one frame of flight
		assertEquals(warped.y + m.getVelocity().y * 0.1f, m.getLocation().y, 0.01f);
		for (int i = 0; i < 3; i++) engine.advance(0.1f); // test_2 removes the missile
		// Removal takes effect within the three frames after test_1.
		assertFalse(engine.isEntityInPlay(m));
	}

	/**
	 * The test passes only if an UnsupportedOperationException escapes.
	 */
	@Test(expected = UnsupportedOperationException.class)
	public void danmakuActionNotInTheCsvIsRefused() throws Exception {
		Ship shooter = ship("ctb_tundrawalker_Hull", 0, 0, 0, 0);
		MissileAPI m = (MissileAPI) engine.spawnProjectile(shooter, null, "ctb_danmaku_test", new Vector2f(0, 100), 90f, null);
		// The AI is built directly for an existing missile, so only setNewAction's check of the id
		// is exercised.
		new CTBDanmakuAI(m, shooter).setNewAction("no_such_action");
	}
}
