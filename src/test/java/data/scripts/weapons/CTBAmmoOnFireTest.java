package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBAmmoOnFireTest {
	private CombatEngine engine;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
	}

	/** Each shot of the chain autocannon is replaced by the next round of its Sabot, HE, Fragment belt. */
	@Test
	public void theChainGunCyclesItsAmmoBelt() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Chain", 0, new Vector2f(), 0f);
		Weapon gun = weapon(ship, "ctb_chain_ac");
		List<String> shots = new ArrayList<>();
		// Four shots so the three-round belt wraps back to Sabot.
		for (int i = 0; i < 4; i++) {
			engine.fireWeapon(gun);
			shots.add(last().getProjectileSpecId());
		}
		assertEquals(List.of("ctb_chain_ac_Sabot_proj", "ctb_chain_ac_HE_proj", "ctb_chain_ac_Fragment_proj", "ctb_chain_ac_Sabot_proj"), shots);
		// One projectile per shot: each dummy shot is replaced, not kept beside its round.
		assertEquals(4, engine.getProjectiles().size());
	}

	/** The cannon's dummy shot becomes the round its target calls for, loaded after the one in the breech: HE on armour past its penetration, anti-air HE with only a missile near. */
	@Test
	public void theCannonPicksItsRoundByTarget() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Cannon", 0, new Vector2f(), 0f);
		Ship enemy = engine.spawnShip("ctb_icewalker_Standard", 1, new Vector2f(700f, 0f), 180f);
		Weapon cannon = weapon(ship, "ctb_cannon_00");
		// The enemy at 700 has armour past the round's penetration, which calls for HE.
		engine.fireWeapon(cannon);
		assertEquals("ctb_cannon_HE_proj", last().getProjectileSpecId());
		engine.removeEntity(enemy);
		// The enemy is removed, but the torpedo it fires stays hostile, so a missile is the only
		// threat near.
		engine.spawnProjectile(enemy, null, "ctb_torpedolauncher", new Vector2f(400f, 0f), 180f, null);
		engine.fireWeapon(cannon);
		// Still HE: the round chosen for the missile is loaded behind the one already in the
		// breech.
		assertEquals("ctb_cannon_HE_proj", last().getProjectileSpecId());
		engine.fireWeapon(cannon);
		assertEquals("ctb_cannon_AAHE_proj", last().getProjectileSpecId());
	}

	/** A torpedo start becomes a plain torpedo, or with erosion ammo in use an erosion torpedo at a thousandth of the damage. */
	@Test
	public void theTorpedoStartBecomesTheTorpedoOfTheShipsAmmo() {
		Ship plain = engine.spawnShip("ctb_tundrawalker_Combine", 0, new Vector2f(), 0f);
		Ship erosion = engine.spawnShip("ctb_tundrawalker_Erosion", 0, new Vector2f(0f, 500f), 0f);
		engine.fireWeapon(weapon(plain, "ctb_torpedolauncher"));
		assertEquals("ctb_torpedo_proj", last().getProjectileSpecId());
		engine.fireWeapon(weapon(erosion, "ctb_torpedolauncher"));
		assertEquals("ctb_erosiontorpedo_proj", last().getProjectileSpecId());
		// 1.5 is a thousandth of 1500, the erosion torpedo's scaled damage.
		assertEquals(1.5f, last().getDamageAmount(), 0.001f);
	}

	/** The module controller turns each shot into one fire command, and once given its module turns it and groups itself. */
	@Test
	public void theModuleControllerCommandsItsModule() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Module", 0, new Vector2f(), 0f);
		Ship module = engine.spawnShip("ctb_tundrawalker_Hull", 0, new Vector2f(20f, 0f), 0f);
		Weapon controller = weapon(ship, "ctb_modulecontroller");
		CTBModuleWeaponController effect = (CTBModuleWeaponController) controller.getEffectPlugin();
		engine.fireWeapon(controller);
		// The controller spawns no projectile; a shot only raises a fire command.
		assertTrue(engine.getProjectiles().isEmpty());
		assertTrue(effect.getFireCommand());
		// Reading the command clears it, so a second read is false.
		assertFalse(effect.getFireCommand());
		// No weapon group until a child module is given.
		assertNull(ship.getWeaponGroupFor(controller));
		effect.setChildModule(module, 100f);
		controller.setCurrAngle(45f);
		engine.advance(0.1f);
		// The module is turned to the controller's 45 degree angle within one tick.
		assertEquals(45f, module.getFacing(), 0.01f);
		assertNotNull(ship.getWeaponGroupFor(controller));
		// Once the module is a hulk the controller is put out of action for good.
		module.setHulk(true);
		engine.advance(0.1f);
		assertTrue(controller.isPermanentlyDisabled());
	}

	/**
	 * Shared by the other weapon tests; fails with the weapon id when the ship lacks it.
	 */
	static Weapon weapon(Ship ship, String id) {
		for (WeaponAPI w : ship.getAllWeapons()) if (w.getId().equals(id)) return (Weapon) w;
		throw new AssertionError(id);
	}

	/**
	 * The most recently added projectile; throws on an empty list.
	 */
	private DamagingProjectileAPI last() {
		List<DamagingProjectileAPI> all = engine.getProjectiles();
		return all.get(all.size() - 1);
	}
}
