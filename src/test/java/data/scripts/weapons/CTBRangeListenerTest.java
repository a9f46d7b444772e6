package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.weapons.listeners.CTBRGMWeaponRangeModifier;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBRangeListenerTest {
	private CombatEngine engine;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
	}

	/** With the laser targeting mod, a gun aimed within 10 degrees of where a friendly targeting beam hits reaches 15% farther. */
	@Test
	public void aTargetingBeamHitLengthensTheGunsAimedAtIt() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Laser", 0, new Vector2f(), 0f);
		// Hold fire keeps autofire from firing the beam, so the first check sees the plain 700.
		ship.setHoldFire(true);
		// The enemy 500 straight ahead gives the targeting beam something to hit.
		engine.spawnShip("ctb_tundrawalker_Hull", 1, new Vector2f(500f, 0f), 180f);
		Weapon gun = CTBAmmoOnFireTest.weapon(ship, "ctb_chain_ac");
		engine.advance(0.1f);
		assertEquals(700f, gun.getRange(), 0.01f);
		CTBAmmoOnFireTest.weapon(ship, "ctb_targetingbeam").setForceFireOneFrame(true);
		engine.advance(0.1f);
		// The bonus is 700 × 1.15 = 805.
		assertEquals(700f * 1.15f, gun.getRange(), 0.01f);
		// Twenty degrees off the beam's hit point is outside the 10 degree window, so the bonus is
		// gone.
		gun.setCurrAngle(20f);
		assertEquals(700f, gun.getRange(), 0.01f);
		// With no combat engine set, the range falls back to 700 even though the beam hit stands.
		Global.setCombatEngine(null); // outside combat, as on the refit screen
		assertEquals(700f, gun.getRange(), 0.01f);
	}

	/** The player's selected radar missile pod adds its range listener: 4 times the range (the radar's 25% on top) while the radar on autofire holds a contact. */
	@Test
	public void theRadarMissilePodAddsItsRangeListener() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Radar", 0, new Vector2f(), 0f);
		ship.setSelectedGroup(ship.getWeaponGroupsCopy().get(0));
		engine.spawnShip("ctb_tundrawalker_Hull", 1, new Vector2f(1200f, 0f), 180f);
		Weapon pod = CTBAmmoOnFireTest.weapon(ship, "ctb_rgm_pod");
		// These 2 s let the radar on autofire pick up the enemy 1200 ahead.
		for (int i = 0; i < 20; i++) engine.advance(0.1f);
		assertTrue(ship.hasListenerOfClass(CTBRGMWeaponRangeModifier.class));
		// The range is 1500 × 1.25 × 4 = 7500.
		assertEquals(1500f * 1.25f * 4f, pod.getRange(), 0.01f);
	}
}
