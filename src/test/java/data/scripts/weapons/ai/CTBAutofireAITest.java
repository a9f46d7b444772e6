/*
 * Checks the autofire AI that each mod weapon gets once a battle is running. Before every test,
 * battle() loads the mod data and starts a fresh battle, so no ships carry over from one test to
 * the next. Each test spawns ships by variant id, finds one weapon by id and advances the engine
 * one 0.1 s frame so the AI can decide. It then checks the AI's class, its shouldFire answer, its
 * target or the weapon's ammo.
 */
package data.scripts.weapons.ai;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

/** The mod's autofire AIs as CTBModPlugin.pickWeaponAutofireAI gives them to the weapons. */
public class CTBAutofireAITest {
	/**
	 * Replaced in battle() before each test and used by every test in the class.
	 */
	private CombatEngine engine;

	@Before
	public void battle() throws Exception {
		// The relative path is resolved against the working directory, so the tests only find the
		// mod data when they run from the mod's folder.
		ModLoader.load(new File("."));
		// The battle is started after loading, so the variant ids passed to spawnShip are already
		// loaded.
		engine = CombatEngine.startBattle();
	}

	/**
	 * Returns the weapon cast to the concrete Weapon so tests can read its autofireAI field; when
	 * several weapons share the id, the first in getAllWeapons wins.
	 */
	private static Weapon weapon(Ship ship, String id) {
		for (WeaponAPI w : ship.getAllWeapons()) if (w.getId().equals(id)) return (Weapon) w;
		// With no match the test fails with the missing id as its message, instead of a later
		// NullPointerException.
		throw new AssertionError(id);
	}

	@Test
	public void radarMissileLauncherFiresAtTheLockedShipInItsArc() {
		// Owner 0 and owner 1 are opposing sides; the enemy sits 1200 dead ahead and faces back
		// toward the shooter.
		Ship ship = engine.spawnShip("ctb_tundrawalker_Rgm", 0, new Vector2f(), 0f);
		ship.setShipTarget(engine.spawnShip("ctb_tundrawalker_Hull", 1, new Vector2f(1200, 0), 180f));
		Weapon pod = weapon(ship, "ctb_rgm_pod");
		// One frame lets the engine run the weapon's AI before its decision and the ammo are read.
		engine.advance(0.1f);
		assertTrue(pod.autofireAI instanceof CTBRadarMissileWeaponAI);
		assertTrue(pod.autofireAI.shouldFire());
		// The previous test would show 8 here if the pod held fire, so 8 - 2 = 6 means exactly one
		// burst left.
		assertEquals(6, pod.getAmmo()); // one burst of two
	}

	@Test
	public void radarMissileLauncherHoldsFireAtAShieldFacingItWithFluxToSpare() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Rgm", 0, new Vector2f(), 0f);
		// The layout matches the previous test and only the target's variant differs, so the held
		// fire comes from that hull.
		ship.setShipTarget(engine.spawnShip("ctb_twilight_Standard", 1, new Vector2f(1200, 0), 180f));
		Weapon pod = weapon(ship, "ctb_rgm_pod");
		engine.advance(0.1f);
		assertFalse(pod.autofireAI.shouldFire());
		// Full ammo shows that nothing left the pod during the frame.
		assertEquals(8, pod.getAmmo());
	}

	@Test
	public void guideLaserLightsTheHeaviestHullInReach() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Tlaser", 0, new Vector2f(), 0f);
		// This enemy is nearer, at 400 ahead, but is not the one expected to be picked.
		engine.spawnShip("ctb_gaecof_auto_Standard", 1, new Vector2f(400, 0), 180f);
		// The expected target is behind the ship, about sqrt(1000² + 300²) ≈ 1044 away, so
		// distance alone would not choose it.
		Ship cruiser = engine.spawnShip("ctb_tundrawalker_Hull", 1, new Vector2f(-1000, 300), 0f);
		Weapon laser = weapon(ship, "ctb_tlaser");
		engine.advance(0.1f);
		assertTrue(laser.autofireAI instanceof CTBGuideLaserWeaponAI);
		// The AI's target is a point, compared with the cruiser's location rather than with the
		// ship object.
		assertEquals(cruiser.getLocation(), laser.autofireAI.getTarget());
	}

	/** An ally the ship has selected as its target is never lit. */
	@Test
	public void guideLaserLeavesASelectedAllyAlone() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Tlaser", 0, new Vector2f(), 0f);
		// Owner 0 is the ship's own side, so the selected target is an ally.
		ship.setShipTarget(engine.spawnShip("ctb_tundrawalker_Hull", 0, new Vector2f(400, 0), 180f));
		Weapon laser = weapon(ship, "ctb_tlaser");
		engine.advance(0.1f);
		// No enemy is spawned, so the only candidate is the ally, and null means it was not taken.
		assertNull(laser.autofireAI.getTarget());
	}

	@Test
	public void repairDroneLauncherWantsToFireWhileItHoldsADrone() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Drone", 0, new Vector2f(), 0f);
		Weapon launcher = weapon(ship, "ctb_repairlauncher");
		// The launcher's ammo count stands for the number of loaded drones.
		launcher.setAmmo(1); // one drone loaded
		engine.advance(0.1f);
		assertTrue(launcher.autofireAI instanceof CTBRepairLauncherAI);
		assertTrue(launcher.autofireAI.shouldFire());
		// Emptying the launcher and running one more frame shows that the AI rereads the ammo each
		// frame instead of keeping its first answer.
		launcher.setAmmo(0);
		engine.advance(0.1f);
		assertFalse(launcher.autofireAI.shouldFire());
	}
}
