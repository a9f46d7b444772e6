package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBReloadEffectsTest {
	private CombatEngine engine;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
	}

	private void run(float seconds) {
		// Rounding keeps float division (3f / 0.1f) from truncating to one frame too few.
		for (int i = 0; i < Math.round(seconds / 0.1f); i++) engine.advance(0.1f);
	}

	/** ctb_chain_ac reloads 4 rounds (ctb_reload.csv) once empty, when 2 a second have added up past 4. */
	@Test
	public void anEmptyGunReloadsTheCsvSizeAtTheCsvRate() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Chain", 0, new Vector2f(), 0f);
		WeaponAPI gun = CTBAmmoOnFireTest.weapon(ship, "ctb_chain_ac");
		gun.setAmmo(0);
		// At 2 a second the count reaches 4 only after 2 s and must pass it, so nothing is loaded
		// yet.
		run(2.05f);
		assertEquals(0, gun.getAmmo());
		run(1f);
		assertEquals(4, gun.getAmmo());
		// The magazine is not empty, so 3 s more add nothing.
		run(3f);
		assertEquals("full reloads only start from empty", 4, gun.getAmmo());
	}

	/** The cargo reloader tops up in 2s (its csv size) while that fits, without cargo from its own reserve. */
	@Test
	public void theCargoReloaderTopsUpWhileTheSizeFits() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Chain", 0, new Vector2f(), 0f);
		WeaponAPI launcher = CTBAmmoOnFireTest.weapon(ship, "ctb_junklauncher_small");
		launcher.setAmmo(7);
		// 7 + 2 gives 9. A further 2 no longer fits, so 9 holds through the next 5 s.
		run(3.05f);
		assertEquals(9, launcher.getAmmo());
		run(5f);
		assertEquals(9, launcher.getAmmo());
	}

	/** The repair drone launcher holds one drone at most and, with none out, reloads it at its csv rate (0.5 a second past size 1). */
	@Test
	public void theDroneLauncherHoldsOneDroneAndReloadsWhenNoneIsOut() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Drone", 0, new Vector2f(), 0f);
		ship.setHoldFire(true); // no drone is launched
		WeaponAPI launcher = CTBAmmoOnFireTest.weapon(ship, "ctb_repairlauncher");
		launcher.setAmmo(5);
		// A single frame clamps the 5 rounds down to the one-drone limit.
		engine.advance(0.1f);
		assertEquals(1, launcher.getAmmo());
		launcher.setAmmo(0);
		// At 0.5 a second the count passes 1 only after 2 s.
		run(2.05f);
		assertEquals(0, launcher.getAmmo());
		run(1f);
		assertEquals(1, launcher.getAmmo());
	}

	/** The combined rocket gun waits out its 6 s charge-down, then fires a burst of two mirrored pairs while its gun fires. */
	@Test
	public void theCombinedGunFiresRocketPairsAfterItsChargeDown() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Combine", 0, new Vector2f(), 0f);
		WeaponAPI gun = CTBAmmoOnFireTest.weapon(ship, "ctb_combine_rocgun");
		for (int i = 0; i < 70; i++) {
			// After 59 frames (5.9 s) the 6 s charge-down has not run out, so no rocket exists
			// yet.
			if (i == 59) assertEquals(0, rockets());
			gun.setForceFireOneFrame(true);
			engine.advance(0.1f);
		}
		// Eleven frames past the charge-down give two mirrored pairs, 4 rockets.
		assertEquals(4, rockets());
	}

	private int rockets() {
		int n = 0;
		for (MissileAPI m : engine.getMissiles()) if ("ctb_combine_roc_proj".equals(m.getProjectileSpecId())) n++;
		return n;
	}
}
