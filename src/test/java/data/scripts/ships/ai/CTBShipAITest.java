/*
 * Runs the mod's ship AIs inside a fresh combat engine that @Before starts after loading the mod
 * from the working directory. Each test spawns ships, lets the engine or the mod's code attach the
 * AI under test, and steps time in 0.1 s frames. It then checks collision class, hitpoints and the
 * engine controller's flags for one frame. Some tests call the AI's advance directly so that those
 * flags reflect that AI's own commands for the frame.
 */
package data.scripts.ships.ai;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.CTBModPlugin;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

/**
 * The mod's ship AIs: the one CTBModPlugin.pickShipAI gives the shield modules, and those the
 * mod's own code puts on the ships it spawns or releases; the commands they give in a frame.
 */
public class CTBShipAITest {
	private CombatEngine engine;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
	}

	private void run(float seconds) {
		// The 1e-4 margin absorbs float drift: for run(2.5f), t reaches about 2.4999998 after 25
		// steps, and that is not below 2.4999, so exactly 25 frames run.
		for (float t = 0; t < seconds - 1e-4f; t += 0.1f) engine.advance(0.1f);
	}

	private ShipAPI shipWithAI(Class<?> ai) {
		// Returns the first ship whose AI is of the given class, or fails the test with that
		// class's name.
		for (ShipAPI s : engine.getShips()) if (ai.isInstance(s.getShipAI())) return s;
		throw new AssertionError(ai.getSimpleName());
	}

	@Test
	public void shieldModuleRunsItsAIAndStaysWholeAndPassableWhileItsShieldIsDown() {
		Ship carrier = engine.spawnShip("ctb_modulecarrier_Shield", 0, new Vector2f(), 0f);
		ShipAPI module = carrier.getChildModulesCopy().get(0);
		assertTrue(module.getShipAI() instanceof CTBShieldModuleAI);
		// One frame after the module is cut to 100 hitpoints, it must be back at full, have no
		// collision, and the carrier must not count as using the module shield.
		module.setHitpoints(100f);
		engine.advance(0.1f);
		assertEquals(module.getMaxHitpoints(), module.getHitpoints(), 0f);
		assertEquals(CollisionClass.NONE, module.getCollisionClass());
		assertFalse(CTBModPlugin.isUsingCTBModuleShield(carrier));
	}

	@Test
	public void twilightCoverDecoyChasesTheNearestEnemyThenTurnsSolidAndBleedsOut() {
		Ship twilight = engine.spawnShip("ctb_twilight_Standard", 0, new Vector2f(), 0f);
		engine.spawnShip("ctb_twilight_Standard", 1, new Vector2f(600, 300), 180f);
		engine.spawnProjectile(twilight, null, "ctb_deco_twilight_shipcover", new Vector2f(80, 0), 0f, null);
		engine.advance(0.1f); // the mod's spawner turns the shot into a decoy drone with its AI
		ShipAPI cover = shipWithAI(CTBTwilightDecoCoverAI.class);
		assertEquals(CollisionClass.FIGHTER, cover.getCollisionClass());
		// Calling the AI once directly sets the controller flags for that frame; with the enemy at
		// (600, 300) the decoy accelerates and turns left.
		cover.getShipAI().advance(0.1f);
		ShipEngineControllerAPI c = cover.getEngineController();
		assertTrue(c.isAccelerating() && c.isTurningLeft());
		run(2.5f);
		assertEquals(CollisionClass.SHIP, cover.getCollisionClass());
		assertTrue(cover.getHitpoints() < cover.getMaxHitpoints());
	}

	@Test
	public void releasedAmmoBoxDriftsAwayAndBleedsAPointEveryHalfSecond() {
		Ship carrier = engine.spawnShip("ctb_modulecarrier_Box", 0, new Vector2f(), 0f);
		ShipAPI box = carrier.getChildModulesCopy().get(0);
		// The box is released 11.2 s in, after 112 frames.
		run(11.2f); // its system releases the empty box and gives it CTBDoNothingShipAI
		assertTrue(box.getShipAI() instanceof CTBDoNothingShipAI);
		box.getShipAI().advance(0.1f);
		assertTrue(box.getEngineController().isAccelerating());
		float hp = box.getHitpoints();
		run(3f);
		// A point every half second over 3 s costs 6 hitpoints, with a tolerance of 1.
		assertEquals(hp - 6f, box.getHitpoints(), 1f);
	}
}
