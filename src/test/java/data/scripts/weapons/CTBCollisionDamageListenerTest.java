/*
 * Checks how the ram variant takes damage once its ram weapon's every-frame effect has joined the
 * ship's collision listener. The setup places an enemy 400 away and runs one frame so the listener
 * is attached. Direct hits are then applied at chosen points on the rammer, and explosions are
 * spawned to see how they are scaled.
 */
package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBCollisionDamageListenerTest {
	private CombatEngine engine;
	private Ship rammer, enemy;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
		rammer = engine.spawnShip("ctb_tundrawalker_Ram", 0, new Vector2f(), 0f);
		enemy = engine.spawnShip("ctb_tundrawalker_Hull", 1, new Vector2f(400f, 0f), 180f);
		engine.advance(0.1f);
	}

	private float lost(Vector2f point) {
		float before = rammer.getHitpoints();
		// Applies 100 kinetic damage from the enemy at the given point and returns the rammer's
		// hull loss.
		engine.applyDamage(rammer, point, 100f, DamageType.KINETIC, 0f, false, false, enemy);
		return before - rammer.getHitpoints();
	}

	/** The ram weapon's every-frame effect joins its ship's collision listener: hits within 15 of the ram take a fifth. */
	@Test
	public void hitsOnTheRamTakeAFifth() {
		// A hit at (55, 0) is within 15 of the ram and costs 20; a hit at (-50, 0) costs the full
		// 100.
		assertEquals(20f, lost(new Vector2f(55f, 0f)), 0.01f);
		assertEquals(100f, lost(new Vector2f(-50f, 0f)), 0.01f);
	}

	/** Explosions take half anywhere, when no collision came before them. */
	@Test
	public void explosionsTakeHalf() {
		DamagingExplosionSpec spec = new DamagingExplosionSpec(0.5f, 30f, 15f, 100f, 50f, CollisionClass.PROJECTILE_FF, CollisionClass.PROJECTILE_FIGHTER, 0f, 0f, 0f, 0, null, null);
		// No collision precedes this explosion, so the whole scaled loss after one frame is
		// expected to be 50.
		engine.spawnDamagingExplosion(spec, enemy, new Vector2f(-60f, 0f));
		engine.advance(0.1f);
		assertEquals(50f, rammer.getMaxHitpoints() - rammer.getHitpoints(), 0.01f);
	}
}
