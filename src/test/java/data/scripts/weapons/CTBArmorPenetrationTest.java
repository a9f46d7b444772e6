package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.everyframe.CTBWeaponDataPlugin;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBArmorPenetrationTest {
	private CombatEngine engine;
	private Ship shooter, target;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
		shooter = engine.spawnShip("ctb_tundrawalker_Chain", 0, new Vector2f(), 0f);
		// Hold fire so only the one round fired by hand reaches the target.
		shooter.setHoldFire(true);
		target = engine.spawnShip("ctb_tundrawalker_Hull", 1, new Vector2f(400f, 0f), 180f);
	}

	/** A Sabot round that hits 100 armor squarely: one that penetrates adds twice its damage as kinetic, else it ricochets off. */
	private float hullLostToOneSabotRound() {
		engine.fireWeapon(CTBAmmoOnFireTest.weapon(shooter, "ctb_chain_ac"));
		// Ten 0.05 s steps give the round 0.5 s to cross the 400 to the target.
		for (int i = 0; i < 10; i++) engine.advance(0.05f);
		return target.getMaxHitpoints() - target.getHitpoints();
	}

	@Test
	public void theCsvPenetrationOf40RicochetsOff100Armor() {
		// Only the round's own 60 reaches the hull: no kinetic bonus after a ricochet.
		assertEquals(60f, hullLostToOneSabotRound(), 0.01f);
		assertTrue(hasShot(1, "ctb_chain_Ricochet_proj"));
	}

	@Test
	public void aPenetrationOfThreeTimesTheArmorGoesThrough() {
		// A penetration of 400 against 100 armour; 60 + 2 x 60 + 20 / 10 = 182.
		CTBWeaponDataPlugin.addWeaponPenetration("ctb_chain_ac", 400f, 100f);
		// its shot, twice its damage as kinetic, and the round carrying on through at a tenth of 20
		assertEquals(60f + 120f + 2f, hullLostToOneSabotRound(), 0.01f);
		assertFalse(hasShot(1, "ctb_chain_Ricochet_proj"));
	}

	private boolean hasShot(int owner, String specId) {
		for (DamagingProjectileAPI p : engine.getProjectiles()) if (p.getOwner() == owner && specId.equals(p.getProjectileSpecId())) return true;
		return false;
	}
}
