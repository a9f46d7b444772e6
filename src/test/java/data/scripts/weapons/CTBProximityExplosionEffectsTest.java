/*
 * Runs erosion sparks and EMP flak through a live battle and checks their blast effects. Each test
 * loads the mod, starts a battle, and places an owner-0 source ship at the origin and an owner-1
 * enemy 400 to its right, so the source's shots are hostile to the enemy. Rifts are found by
 * scanning the engine's layered render plugins for the negative-explosion visual.
 */
package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.CombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.weapons.render.CTBNegativeExplosionVisual;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBProximityExplosionEffectsTest {
	private CombatEngine engine;
	private Ship source, enemy;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
		source = engine.spawnShip("ctb_tundrawalker_Hull", 0, new Vector2f(), 0f);
		enemy = engine.spawnShip("ctb_tundrawalker_Hull", 1, new Vector2f(400f, 0f), 180f);
	}

	/** An erosion spark fused next to an enemy leaves a rift of 6 times its damage digit for its 1.6 s lifetime. */
	@Test
	public void aFusedErosionSparkLeavesARiftSizedByItsSpec() {
		// The spark starts at 320, only 80 from the enemy's centre, so it fuses on the first step.
		spark();
		engine.advance(0.1f);
		assertEquals(1, rifts().size());
		assertEquals("radius 12 and thickness 7", 12f + 7f, rifts().get(0).getRenderRadius(), 0.001f);
		// Sixteen more 0.1 s steps make 1.7 s in all, which is past the 1.6 s lifetime.
		for (int i = 0; i < 16; i++) engine.advance(0.1f);
		assertTrue(rifts().isEmpty());
	}

	@Test
	public void aSparkCarryingItsOwnRadiusSetsTheRift() {
		// The radius is put in before the first step, so it is there when the spark fuses; 31 is
		// radius 18 plus thickness 13.
		spark().getCustomData().put("ExpRaidus", 3);
		engine.advance(0.1f);
		assertEquals(18f + 13f, rifts().get(0).getRenderRadius(), 0.001f);
	}

	/** The EMP flak's blast deals its 300 EMP as damage to enemy missiles within its 120 radius, and 1 energy damage to ships. */
	@Test
	public void theEmpFlakBlastBurnsEnemyMissilesInItsRadius() {
		// Both torpedoes are the enemy's. This one sits 60 from the flak, inside its 120 radius;
		// the other is 300 away, outside it.
		MissileAPI near = (MissileAPI) engine.spawnProjectile(enemy, null, "ctb_torpedo", new Vector2f(300f, 60f), 90f, null);
		MissileAPI far = (MissileAPI) engine.spawnProjectile(enemy, null, "ctb_torpedo", new Vector2f(300f, -300f), 270f, null);
		engine.spawnProjectile(source, null, "ctb_empflak", new Vector2f(300f, 0f), 0f, null);
		engine.advance(0.1f);
		assertFalse(engine.isEntityInPlay(near));
		assertTrue(engine.isEntityInPlay(far));
	}

	private List<CombatLayeredRenderingPlugin> rifts() {
		List<CombatLayeredRenderingPlugin> rifts = new ArrayList<>();
		for (CombatLayeredRenderingPlugin p : engine.getLayeredPlugins()) if (p instanceof CTBNegativeExplosionVisual) rifts.add(p);
		return rifts;
	}

	private DamagingProjectileAPI spark() {
		return (DamagingProjectileAPI) engine.spawnProjectile(source, null, "ctb_erosion_damage2", new Vector2f(320f, 0f), 0f, null);
	}
}
