package data.shipsystems.scripts;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI.SystemState;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.DroneLauncherSystem;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.CTBModPlugin;
import data.scripts.ships.ai.CTBDoNothingShipAI;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

/**
 * The mod's ship systems as the hulls' data/shipsystems files join them: the stats their scripts
 * set while on, and their AIs switching them on.
 */
public class CTBShipSystemTest {
	private CombatEngine engine;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
	}

	private Ship ship(String variant, int owner, float x, float y, float facing) {
		return engine.spawnShip(variant, owner, new Vector2f(x, y), facing);
	}

	private void run(float seconds) {
		for (float t = 0; t < seconds - 1e-4f; t += 0.1f) engine.advance(0.1f);
	}

	/** Whether the system comes on in the next seconds of battle (a drone launcher's cycle is short). */
	private boolean usedWithin(ShipSystemAPI system, float seconds) {
		boolean used = false;
		for (float t = 0; t < seconds - 1e-4f; t += 0.1f) {
			engine.advance(0.1f);
			used |= system.isActive();
		}
		return used;
	}

	@Test
	public void decoBurnDriveRaisesSpeedAndHalvesHullDamageWhileOn() {
		Ship ship = ship("ctb_twilight_Standard", 0, 0, 0, 0);
		MutableShipStatsAPI stats = ship.getMutableStats();
		ship.useSystem();
		run(0.6f);
		assertEquals(SystemState.ACTIVE, ship.getSystem().getState());
		assertEquals(60f + 300f, ship.getMaxSpeed(), 0.01f);
		assertEquals(0.5f, stats.getHullDamageTakenMult().getModifiedValue(), 0f);
		run(3f);
		assertEquals(SystemState.COOLDOWN, ship.getSystem().getState());
		assertEquals(60f, ship.getMaxSpeed(), 0.01f);
		assertEquals(1f, stats.getHullDamageTakenMult().getModifiedValue(), 0f);
	}

	@Test
	public void dashAIBurnsAtATargetDeadAheadInMidRange() {
		Ship ship = ship("ctb_twilight_Standard", 0, 0, 0, 0);
		ship.setShipTarget(ship("ctb_twilight_Standard", 1, 520, 0, 180)); // a gap of 400
		engine.advance(0.1f);
		assertTrue(ship.getSystem().isOn());
	}

	@Test
	public void dashAIBurnsAwayFromAnEnemyCloseBehind() {
		Ship ship = ship("ctb_twilight_Standard", 0, 0, 0, 0);
		ship.setShipTarget(ship("ctb_twilight_Standard", 1, 471, 220, 180)); // 25 degrees off the bow: alone not worth it
		ship("ctb_mothership_Ammo", 1, -700, 0, 0);
		run(0.2f); // the threats are summed after the system AI's first frame
		assertTrue(ship.getSystem().isOn());
	}

	@Test
	public void dashAIHoldsWhenTheTargetIsOffTheBow() {
		Ship ship = ship("ctb_twilight_Standard", 0, 0, 0, 0);
		ship.setShipTarget(ship("ctb_twilight_Standard", 1, 0, 520, 180));
		engine.advance(0.1f);
		assertEquals(SystemState.IDLE, ship.getSystem().getState());
	}

	@Test
	public void emptyAmmoBoxIsReleasedByItsSystemAfterTenSecondsOn() {
		Ship ship = ship("ctb_modulecarrier_Box", 0, 0, 0, 0);
		ShipAPI box = ship.getChildModulesCopy().get(0);
		run(1.2f); // the AI checks once a second: the box holds no ammo
		assertTrue(ship.getSystem().isOn());
		run(10f);
		assertNull(box.getParentStation());
		assertTrue(box.getShipAI() instanceof CTBDoNothingShipAI);
		run(1f);
		assertEquals(SystemState.COOLDOWN, ship.getSystem().getState());
	}

	@Test
	public void reloadAIOfIcewalkerTwoHullsNeverReleasesTheBox() {
		Ship ship = ship("ctb_icewalker2_Standard", 0, 0, 0, 0);
		run(2.2f);
		assertEquals(SystemState.IDLE, ship.getSystem().getState());
	}

	@Test
	public void shieldArrayAIRaisesTheModuleShieldsWhenAnEnemyClosesIn() {
		Ship ship = ship("ctb_modulecarrier_Shield", 0, 0, 0, 0);
		ShipAPI module = ship.getChildModulesCopy().get(0);
		engine.advance(0.1f);
		assertEquals(CollisionClass.NONE, module.getCollisionClass());
		ship("ctb_twilight_Standard", 1, 500, 0, 180);
		run(0.5f);
		assertTrue(ship.getPhaseCloak().isOn());
		assertEquals(CollisionClass.SHIP, module.getCollisionClass());
		assertTrue(CTBModPlugin.isUsingCTBModuleShield(ship));
	}

	@Test
	public void energyCoreAIPowersUpWithAnEnemyInReach() {
		NewGame.create(); // the core draws its fuel through the sector's combat item data
		Ship ship = ship("ctb_coreship_Standard", 0, 0, 0, 0);
		ship("ctb_twilight_Standard", 1, 700, 0, 180);
		run(0.2f);
		assertTrue(ship.getSystem().isActive());
	}

	/** With the player's ship gone, a core on the player's side still draws its fuel and powers up. */
	@Test
	public void energyCoreRunsWithNoPlayerShip() {
		NewGame.create();
		Ship ship = ship("ctb_coreship_Standard", 0, 0, 0, 0);
		ship("ctb_twilight_Standard", 1, 700, 0, 180);
		engine.setPlayerShip(null);
		run(0.2f);
		assertTrue(ship.getSystem().isActive());
	}

	@Test
	public void energyCoreAIKeepsOffAShipWithoutACore() {
		Ship ship = ship("ctb_coreship_Hull", 0, 0, 0, 0);
		ship("ctb_twilight_Standard", 1, 700, 0, 180);
		run(0.2f);
		assertEquals(SystemState.IDLE, ship.getSystem().getState());
	}

	@Test
	public void repairDroneAISendsTheRecalledDronesOutWhenAWeaponIsDown() {
		Ship ship = ship("ctb_mothership_Ammo", 0, 0, 0, 0);
		DroneLauncherShipSystemAPI drones = (DroneLauncherShipSystemAPI) ship.getSystem();
		((DroneLauncherSystem) drones).setDroneOrders(DroneLauncherShipSystemAPI.DroneOrders.RECALL);
		assertFalse(usedWithin(drones, 1.2f));
		ship.getAllWeapons().get(0).disable();
		assertTrue(usedWithin(drones, 1.2f));
	}

	@Test
	public void repairDroneAIUsesTheLauncherOnceItsDronesReportIdle() {
		Ship ship = ship("ctb_mothership_Ammo", 0, 0, 0, 0); // its drones' AI is taken over by the drones' hull mod
		assertFalse(usedWithin(ship.getSystem(), 1.5f));
		assertTrue(usedWithin(ship.getSystem(), 1.5f)); // idle for 2 s: nothing of the mothership needs repair
	}

	@Test
	public void shuttleModuleCannotVentAndPassesItsFluxToTheParent() {
		Ship ship = ship("ctb_modulecarrier_Mover", 0, 0, 0, 0);
		ShipAPI module = ship.getChildModulesCopy().get(0);
		module.useSystem();
		module.getFluxTracker().increaseFlux(1000f, false);
		engine.advance(0.1f);
		assertEquals(0f, module.getMutableStats().getVentRateMult().getModifiedValue(), 0f);
		assertEquals(40f, ship.getCurrFlux(), 0.01f); // at most 400 a second while the module runs hotter
	}
}
