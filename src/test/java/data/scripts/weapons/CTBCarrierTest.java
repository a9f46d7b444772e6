package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI.SystemState;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.CombatFleetManager;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.ships.ai.CTBFighterControlAI;
import data.scripts.ships.ai.CTBFighterControlAI.FState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

/**
 * The carrier as its weapons and system join it: the launch tower (ctb_carriermanager) keeps a
 * fighter reserve and launches a fighter onto a free runway (ctb_carrierunway), the fighter's
 * control AI docks, takes off, lands and is repaired, the runway hands it over and calls it home,
 * and the takeoff system's AI orders takeoffs.
 */
public class CTBCarrierTest {
	private CombatEngine engine;
	private Ship carrier;
	private CTBFighterLauncherManagerEveryFrame tower;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
		carrier = engine.spawnShip("ctb_carrier_Standard", 0, new Vector2f(), 0f);
		tower = (CTBFighterLauncherManagerEveryFrame) CTBAmmoOnFireTest.weapon(carrier, "ctb_carriermanager").getEffectPlugin();
	}

	private void run(float seconds) {
		// Float margin again: run(2.1f) is 21 ticks, not 22.
		for (float t = 0; t < seconds - 1e-4f; t += 0.1f) engine.advance(0.1f);
	}

	/**
	 * Counts every ship with the fighter hull, docked or flying.
	 */
	private List<ShipAPI> fighters() {
		List<ShipAPI> out = new ArrayList<>();
		for (ShipAPI s : engine.getShips()) if (s.getHullSpec().getHullId().equals("ctb_scorpion")) out.add(s);
		return out;
	}

	/**
	 * Throws ClassCastException once the fighter's AI has been handed over.
	 */
	private static FState state(ShipAPI fighter) {
		return ((CTBFighterControlAI) fighter.getShipAI()).getState();
	}

	@Test
	public void towerLaunchesAFighterFromItsReserveOntoTheFarthestRunway() {
		run(2.1f); // a tick a second; the second tick is past the 1.5 s launch delay
		assertEquals(1, fighters().size());
		ShipAPI fighter = fighters().get(0);
		assertEquals(3f, tower.reload, 0f); // two runways plus two, one spent
		assertEquals(1, tower.getCurrFighterNum());
		Vector2f runway = null;
		for (WeaponAPI w : carrier.getAllWeapons()) if (w.getSlot().getId().equals("RW 001")) runway = w.getLocation();
		assertEquals(runway, fighter.getLocation()); // of the two runways, the one farther from the tower
		assertEquals(FState.RELOAD, state(fighter));
		run(0.5f);
		assertEquals(FState.STAY, state(fighter));
	}

	@Test
	public void noFighterIsLaunchedWithoutFreeDeploymentPoints() {
		((CombatFleetManager) engine.getFleetManager(0)).maxStrength = 1f; // a fighter needs 2
		run(4.1f);
		assertTrue(fighters().isEmpty());
		// The reserve stays at two runways plus two, since no launch spent any.
		assertEquals(4f, tower.reload, 0f);
	}

	@Test
	public void dockedFighterRidesWithTheCarrier() {
		run(2.6f);
		ShipAPI fighter = fighters().get(0);
		// Taken before the carrier moves, to prove the fighter keeps its place on deck.
		Vector2f offset = Vector2f.sub(fighter.getLocation(), carrier.getLocation(), null);
		carrier.getVelocity().set(0f, 40f);
		run(1f);
		assertEquals(FState.STAY, state(fighter));
		// 40 a second for one second.
		assertEquals(40f, carrier.getLocation().y, 0.01f);
		assertEquals(offset, Vector2f.sub(fighter.getLocation(), carrier.getLocation(), null));
		assertEquals(carrier.getVelocity(), fighter.getVelocity());
	}

	@Test
	public void takeoffAIWaitsForAFullDeckAgainstADistantEnemyThenLaunchesThemOneATick() {
		// Enemy far off at 5000, so the AI waits for the deck to fill before taking off.
		engine.spawnShip("ctb_tundrawalker_Hull", 1, new Vector2f(5000f, 0f), 180f);
		run(4f);
		// At 4 s one fighter waits and the second is not yet on deck, so the system stays idle.
		assertEquals(1, tower.getWaitingForTakeoffNum());
		assertEquals(SystemState.IDLE, carrier.getSystem().getState());
		run(4f);
		// Four seconds later every fighter has left the deck.
		for (ShipAPI fighter : fighters()) assertNotEquals(FState.STAY, state(fighter));
		assertEquals(2, fighters().size());
		assertEquals(SystemState.COOLDOWN, carrier.getSystem().getState()); // switched off with none left waiting
	}

	@Test
	public void runwayHandsAClearedFighterToItsOwnAIThenCallsItHomeOnceNoEnemyIsNear() {
		run(2.6f);
		ShipAPI fighter = fighters().get(0);
		CTBFighterControlAI control = (CTBFighterControlAI) fighter.getShipAI();
		// Using the system orders the waiting fighter to take off.
		carrier.useSystem();
		run(0.5f);
		assertEquals(FState.TAKE_OFF, control.getState());
		Ship enemy = engine.spawnShip("ctb_tundrawalker_Hull", 1, new Vector2f(600f, 0f), 180f);
		// The fighter is expected to take over the carrier's target once handed over.
		carrier.setShipTarget(enemy);
		run(1.6f); // flies 250 clear of its runway
		assertNotSame(control, fighter.getShipAI());
		assertSame(enemy, fighter.getShipTarget());
		assertEquals(FState.NOTUSE, control.getState()); // the enemy is near: 40 for staying out, 20 against with the system off
		engine.removeEntity(enemy);
		// With the enemy gone the runway calls the fighter home and takes back its AI.
		run(1.1f);
		assertEquals(FState.RETURN, control.getState());
		assertSame(control, fighter.getShipAI());
	}

	@Test
	public void returningFighterLandsIsRepairedAfterTwelveSecondsAndWaitsOnDeckAgain() {
		run(2.6f);
		ShipAPI fighter = fighters().get(0);
		// Damaged so the later check shows whether the repair restores it.
		fighter.setHitpoints(100f);
		((CTBFighterControlAI) fighter.getShipAI()).setState(FState.RETURN); // back at its runway
		run(1.2f); // lands in 0.9 s
		assertEquals(FState.RESPAWN, state(fighter));
		assertEquals(CollisionClass.NONE, fighter.getCollisionClass());
		// 11.6 s after landing, still short of the 12 s repair, so hull is unchanged.
		run(11.3f);
		assertEquals(100f, fighter.getHitpoints(), 0f);
		run(1.5f);
		assertEquals(FState.STAY, state(fighter));
		// 13.1 s after landing the repair is done and the fighter is at full hull.
		assertEquals(fighter.getMaxHitpoints(), fighter.getHitpoints(), 0f);
		assertEquals(CollisionClass.FIGHTER, fighter.getCollisionClass());
	}
}
