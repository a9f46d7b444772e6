package data.scripts.ships.ai;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.impl.CTBGenericDroneLauncher;

import java.io.File;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

/**
 * The repair drone launcher's shot (ctb_rdrone_projectile) turned into a drone by the mod's
 * projectile spawner, flown by CTBRepairDroneAI for the launcher's ship.
 */
public class CTBRepairDroneTest {
	private CombatEngine engine;
	private Ship ship;
	private WeaponAPI launcher;
	private ShipAPI drone;

	@Before
	public void launch() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
		ship = engine.spawnShip("ctb_tundrawalker_Drone", 0, new Vector2f(), 0f);
		launcher = ship.getAllWeapons().get(0);
		// Up to eight 0.1 s ticks, so 0.8 s for the shot to be fired and turned into a drone; if
		// none appears, drone stays null and every test fails on its first use.
		for (int i = 0; i < 8 && drone == null; i++) {
			engine.advance(0.1f); // its autofire AI fires the loaded drone; half a second later the shot becomes the drone
			for (ShipAPI s : engine.getShips()) if (s.getHullSpec().getHullId().equals("ctb_r_drone")) drone = s;
		}
	}

	private void run(float seconds) {
		// The 1e-4 margin keeps float sums of 0.1 from adding a tick: run(0.4f) advances exactly
		// four times, not five.
		for (float t = 0; t < seconds - 1e-4f; t += 0.1f) engine.advance(0.1f);
	}

	@Test
	public void launchedShotBecomesADroneServingTheLaunchersShip() {
		// The cast fails if the spawner gave the drone any other AI.
		CTBRepairDroneAI ai = (CTBRepairDroneAI) drone.getShipAI();
		assertTrue(engine.getMissiles().isEmpty());
		assertSame(ship, ai.GetTargetShip());
		assertSame(launcher, ai.GetLauncher());
		// Set.of(drone) requires the launcher to hold exactly this one child, no leftover
		// registration.
		assertEquals(Set.of(drone), ((CTBGenericDroneLauncher) launcher.getEffectPlugin()).getAllChilds());
		assertTrue(drone.isDrone());
	}

	@Test
	public void droneFliesBackInsideItsLeashAndTakesUpRepairWorkOnceTheLauncherAllowsIt() {
		CTBRepairDroneAI ai = (CTBRepairDroneAI) drone.getShipAI();
		launcher.disable();
		drone.getVelocity().set(0f, 0f);
		drone.getLocation().set(110f, 0f); // 40 between the hulls, past half the ship's 60 radius
		run(0.4f);
		assertEquals(CTBRepairDroneAI.AIMode.RETURN, ai.getmode());
		run(3.4f); // turns and flies back
		assertEquals(CTBRepairDroneAI.AIMode.DEFAULT, ai.getmode()); // the launcher lets its drones work from 2 s on
		run(1.5f);
		assertEquals(CTBRepairDroneAI.AIMode.REPAIR, ai.getmode());
	}

	@Test
	public void droneRepairsABrokenArmourCell() {
		ArmorGridAPI grid = ship.getArmorGrid();
		// Integer halves pick the middle cell; for a 5 x 7 grid that is (2, 3).
		int x = grid.getGrid().length / 2, y = grid.getGrid()[0].length / 2;
		grid.setArmorValue(x, y, 0f);
		run(30f);
		assertTrue(grid.getArmorValue(x, y) > grid.getMaxArmorInCell() * 0.8f); // past 80% the drone leaves the cell
	}
}
