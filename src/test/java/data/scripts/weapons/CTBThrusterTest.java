/*
 * Checks a vector thruster weapon and its engine controller on a ship spawned facing 90. A helper
 * steps the battle in 0.1 s frames and can repeat one helm command on every frame. The tests read
 * the thruster's angle and the mounted engine's slot angle after each span.
 */
package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI.ShipEngineAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBThrusterTest {
	private CombatEngine engine;
	private Ship ship;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
		ship = engine.spawnShip("ctb_tundrawalker_Thruster", 0, new Vector2f(), 90f);
	}

	private void run(float seconds, ShipCommand command) {
		for (int i = 0; i < Math.round(seconds / 0.1f); i++) {
			// The command is given again before every step, so it holds for the whole span and not
			// just one frame.
			if (command != null) ship.giveCommand(command, null, 0);
			engine.advance(0.1f);
		}
	}

	/** The vector thruster points at its controller's engine angle plus 1.5 times its own offset (20), turned with the ship. */
	@Test
	public void theThrusterFollowsTheShipAndItsControllersAcceleration() {
		Weapon thruster = CTBAmmoOnFireTest.weapon(ship, "ctb_vectorthruster");
		run(0.5f, null);
		// After 0.5 s the thruster has turned 45 of its way on from 200.
		assertEquals("turns at the controller's 90 a second", 200f + 45f, thruster.getCurrAngle(), 0.01f);
		run(0.7f, null);
		// It settles at the ship's facing of 90, plus the engine angle of 180, plus 1.5 times the
		// offset of 20.
		assertEquals(90f + 180f + 30f, thruster.getCurrAngle(), 0.01f);
		ship.setFacing(0f);
		run(1f, null);
		assertEquals(210f, thruster.getCurrAngle(), 0.01f);
		run(0.4f, ShipCommand.ACCELERATE);
		assertEquals(180f, thruster.getCurrAngle(), 0.01f);
	}

	/** The controller swings its engine half its slot arc (30) against a turn, once the turn has lasted 0.2 s. */
	@Test
	public void theControllerSwingsItsEngineAgainstATurn() {
		ShipEngineAPI engineOnMount = ship.getEngineController().getShipEngines().get(0);
		run(0.2f, ShipCommand.TURN_LEFT);
		assertEquals(180f, engineOnMount.getEngineSlot().getAngle(), 0.01f);
		run(0.5f, ShipCommand.TURN_LEFT);
		// After 0.7 s of turning, the slot sits at 180 minus 30.
		assertEquals(150f, engineOnMount.getEngineSlot().getAngle(), 0.01f);
		run(0.4f, null);
		assertEquals(180f, engineOnMount.getEngineSlot().getAngle(), 0.01f);
	}
}
