/*
 * Spawns two Standard icewalkers 500 units apart, facing each other, and checks that the variant
 * brings its built-in missile bonus, its system and its weapon. While the system is active, energy
 * rate of fire is x10, and the enemy has lost exactly 60 hull. Once the enemy is made a hulk, the
 * system is in cooldown within 0.7 seconds and the multiplier is back to 1.
 */
package data.scripts;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.ShipSystemAPI.SystemState;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBCombatJoinTest {
	@Test
	public void aShipFromItsVariantCarriesItsHullModWeaponAndSystem() throws Exception {
		ModLoader.load(new File("."));
		CombatEngine engine = CombatEngine.startBattle();
		Ship ship = engine.spawnShip("ctb_icewalker_Standard", 0, new Vector2f(), 0f);
		Ship enemy = engine.spawnShip("ctb_icewalker_Standard", 1, new Vector2f(500f, 0f), 180f);
		assertEquals(2f, ship.getMutableStats().getMissileMaxTurnRateBonus().computeEffective(1f), 0f);
		ship.useSystem();
		engine.advance(0.6f);
		assertEquals(SystemState.ACTIVE, ship.getSystem().getState());
		assertEquals(10f, ship.getMutableStats().getEnergyRoFMult().getModifiedValue(), 0f);
		assertEquals(enemy.getMaxHitpoints() - 60f, enemy.getHitpoints(), 0f);
		// Making the only enemy a hulk leaves the system nothing to fire at before the cooldown
		// check.
		enemy.setHulk(true);
		engine.advance(0.1f);
		engine.advance(0.6f);
		assertEquals(SystemState.COOLDOWN, ship.getSystem().getState());
		assertEquals(1f, ship.getMutableStats().getEnergyRoFMult().getModifiedValue(), 0f);
	}
}
