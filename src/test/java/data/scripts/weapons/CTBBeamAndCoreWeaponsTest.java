/*
 * Checks two energy weapons in a fresh combat engine. One is the huge beam, whose bonus damage
 * depends on the target's armour rating. The other is the core gun, which reloads from a limited
 * energy store.
 */
package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBBeamAndCoreWeaponsTest {
	private CombatEngine engine;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
	}

	/**
	 * Forces the beam to fire in each of ten 0.1 s frames, one second in all, and returns the hull
	 * the target 600 away has lost.
	 */
	private float hullLostToOneSecondOfHugeBeam(String targetVariant) {
		Ship ship = engine.spawnShip("ctb_tundrawalker_HugeBeam", 0, new Vector2f(), 0f);
		Ship target = engine.spawnShip(targetVariant, 1, new Vector2f(600f, 0f), 180f);
		Weapon beam = CTBAmmoOnFireTest.weapon(ship, "ctb_hugebeam");
		for (int i = 0; i < 10; i++) {
			beam.setForceFireOneFrame(true);
			engine.advance(0.1f);
		}
		return target.getMaxHitpoints() - target.getHitpoints();
	}

	/** The huge beam adds high explosive every 0.1 s of beam time on hulls rated over 600 armor: 5 up to 800. */
	@Test
	public void theHugeBeamAddsDamageOnHeavyArmor() {
		// That is 1000 from the beam itself plus 10 ticks of 5 bonus damage.
		assertEquals(1000f + 10 * 5f, hullLostToOneSecondOfHugeBeam("ctb_icewalker_Standard"), 0.5f);
	}

	@Test
	public void theHugeBeamAddsNothingOnLightArmor() {
		assertEquals(1000f, hullLostToOneSecondOfHugeBeam("ctb_tundrawalker_Hull"), 0.5f);
	}

	/** The energy core gun reloads one round a frame at most, each costing 70 of its 700 store (10 rounds). */
	@Test
	public void theCoreGunReloadsFromItsEnergyStore() {
		Ship ship = engine.spawnShip("ctb_icewalker_Charge", 0, new Vector2f(), 0f);
		// Holding fire keeps the gun from spending the rounds the test counts.
		ship.setHoldFire(true);
		Weapon gun = CTBAmmoOnFireTest.weapon(ship, "ctb_chargesys_gun_small");
		// The first frame lets the gun's effect start before the ammo is emptied.
		engine.advance(0.1f);
		gun.setAmmo(0);
		engine.advance(0.1f);
		assertEquals(1, gun.getAmmo());
		// After 20 more frames the ammo stops at 10, which is 700 of store at 70 a round.
		for (int i = 0; i < 20; i++) engine.advance(0.1f);
		assertEquals(10, gun.getAmmo());
	}
}
