package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.weapons.ai.CTBErosionBallAI;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBOnHitEffectsTest {
	private CombatEngine engine;
	private Ship target;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
		// The target is on the other side (owner 1) at x 300, facing back toward the shooter at
		// the origin.
		target = engine.spawnShip("ctb_tundrawalker_Hull", 1, new Vector2f(300f, 0f), 180f);
	}

	/** A hydra hitting a cruiser's hull adds a quarter of its damage (half of the 0.5 cruiser bonus) as high explosive. */
	@Test
	public void aHydraHitAddsAQuarterOnACruiserHull() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Hydra", 0, new Vector2f(), 0f);
		// The shell starts 65 short of the target's centre, so it can hit within the single 0.1 s
		// frame that follows.
		engine.spawnProjectile(ship, CTBAmmoOnFireTest.weapon(ship, "ctb_combine_hydragun"), "ctb_combine_hydra", new Vector2f(235f, 0f), 0f, null);
		engine.advance(0.1f);
		// 150 is the shell's own damage. The bonus is 150 × 0.5 / 2 = 37.5.
		assertEquals(150f + 37.5f, target.getMaxHitpoints() - target.getHitpoints(), 0.01f);
	}

	/** An erosion torpedo hitting a ship leaves an erosion ball of 4000 damage run by the ball AI. */
	@Test
	public void anErosionTorpedoHitLeavesAnErosionBall() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Erosion", 0, new Vector2f(), 0f);
		engine.fireWeapon(CTBAmmoOnFireTest.weapon(ship, "ctb_torpedolauncher"));
		MissileAPI ball = null;
		// This waits up to 30 frames (3 s) for the torpedo to hit and the ball to appear, and
		// stops at the first ball found.
		for (int i = 0; i < 30 && ball == null; i++) {
			engine.advance(0.1f);
			for (MissileAPI m : engine.getMissiles()) if ("ctb_erosion_effect_proj".equals(m.getProjectileSpecId())) ball = m;
		}
		assertNotNull(ball);
		assertEquals(4000f, ball.getDamage().getDamage(), 0f);
		assertTrue(ball.getMissileAI() instanceof CTBErosionBallAI);
	}
}
