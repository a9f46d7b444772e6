/*
 * Checks that the erosion ball system is never triggered by its AI and changes no ship stat while
 * on. One second of battle against an enemy 500 ahead must leave the system idle. After a manual
 * use and 0.5 s, the system must be active while max speed stays 40 and the stats script reports
 * no status data.
 */
package data.shipsystems.scripts;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.ShipSystemAPI.SystemState;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.ShipSystem;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

/** The queen bee's erosion ball system (CTBEroBallShoot): used by hand only, it runs its cycle and changes nothing of the ship. */
public class CTBEroBallShootSysTest {
	@Test
	public void erosionBallSystemRunsItsCycleWithoutTouchingTheShipsStats() throws Exception {
		ModLoader.load(new File("."));
		CombatEngine engine = CombatEngine.startBattle();
		Ship ship = engine.spawnShip("ctb_queenbee_Erosion", 0, new Vector2f(), 0f);
		engine.spawnShip("ctb_tundrawalker_Hull", 1, new Vector2f(500f, 0f), 180f);
		// 10 frames of 0.1 s give the ship's AI one second to use the system against the enemy 500
		// ahead.
		for (int i = 0; i < 10; i++) engine.advance(0.1f);
		assertEquals(SystemState.IDLE, ship.getSystem().getState()); // its AI never uses it
		ShipSystemStatsScript script = ((ShipSystem) ship.getSystem()).statsScript;
		assertTrue(script instanceof CTBEroBallShootSys);
		ship.useSystem();
		// Half a second is enough for the system to reach ACTIVE.
		engine.advance(0.5f);
		assertEquals(SystemState.ACTIVE, ship.getSystem().getState());
		assertEquals(40f, ship.getMaxSpeed(), 0f);
		assertNull(script.getStatusData(0, ShipSystemStatsScript.State.ACTIVE, 1f));
	}
}
