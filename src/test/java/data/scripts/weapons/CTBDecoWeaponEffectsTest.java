package data.scripts.weapons;

import static org.junit.Assert.*;

import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.FluxTracker;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class CTBDecoWeaponEffectsTest {
	private CombatEngine engine;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
	}

	/** Under ship AI the follower gun fires out its 6 rounds, then holds its "MA 001" master 3 s; venting cools the master 2 s a second faster. */
	@Test
	public void theFollowerGunSpendsItsAmmoThenHoldsItsMaster() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Follower", 0, new Vector2f(), 0f);
		Weapon follower = CTBAmmoOnFireTest.weapon(ship, "ctb_gunfollower");
		Weapon master = CTBAmmoOnFireTest.weapon(ship, "ctb_ventcooling");
		// At most 50 ticks (5 s) for the follower to spend its rounds under ship AI.
		for (int i = 0; i < 50 && follower.getAmmo() > 0; i++) engine.advance(0.1f);
		assertEquals(0, follower.getAmmo());
		// The master is held 3 s, one tick of which has passed since the last round.
		assertEquals(3f - 0.1f, master.getCooldownRemaining(), 0.001f);
		((FluxTracker) ship.getFluxTracker()).setVentDuration(5f);
		engine.advance(0.1f);
		assertEquals(3f - 0.1f - 0.3f, master.getCooldownRemaining(), 0.001f);
	}

	/** The flux radiator glows with the ship's flux; on a tundrawalker only when carrier conversion raised its dissipation. */
	@Test
	public void theRadiatorGlowsWithFluxOnAConvertedTundrawalker() {
		Ship converted = engine.spawnShip("ctb_tundrawalker_Radiator", 0, new Vector2f(), 0f);
		Ship plain = engine.spawnShip("ctb_tundrawalker_Lights", 0, new Vector2f(0f, 500f), 0f);
		converted.getFluxTracker().increaseFlux(3000f, false);
		plain.getFluxTracker().increaseFlux(3000f, false);
		engine.advance(0.1f);
		float level = converted.getFluxLevel();
		// Alpha is 255 times the flux level, truncated.
		assertEquals((int) (255f * level), CTBAmmoOnFireTest.weapon(converted, "ctb_fluxradiator").getSprite().getColor().getAlpha());
		assertEquals(1, ((Weapon.Animation) CTBAmmoOnFireTest.weapon(converted, "ctb_fluxradiator").getAnimation()).getFrame());
		// The plain tundrawalker has no conversion, so its radiator stays dark at the same flux.
		assertEquals(0, CTBAmmoOnFireTest.weapon(plain, "ctb_fluxradiator").getSprite().getColor().getAlpha());
	}

	/** The drone ejector spins down once its launcher is empty, holds the launcher on cooldown, and spins up when a drone is reloaded. */
	@Test
	public void theEjectorFollowsItsDroneLaunchersAmmo() {
		Ship ship = engine.spawnShip("ctb_tundrawalker_Ejector", 0, new Vector2f(), 0f);
		ship.setHoldFire(true); // no drone is launched
		Weapon launcher = CTBAmmoOnFireTest.weapon(ship, "ctb_repairlauncher");
		Weapon.Animation ejector = (Weapon.Animation) CTBAmmoOnFireTest.weapon(ship, "ctb_icewalker_ejector").getAnimation();
		engine.advance(0.1f);
		// Frame 2 is the spun-up ejector while the launcher holds a drone.
		assertEquals(2, ejector.getFrame());
		launcher.setAmmo(0);
		for (int i = 0; i < 12; i++) engine.advance(0.1f);
		assertEquals(0, ejector.getFrame());
		// The launcher's cooldown stays at full, one tick below it when read.
		assertEquals(launcher.getCooldown(), launcher.getCooldownRemaining() + 0.1f, 0.001f);
		// 2.5 s more for the launcher to reload a drone, which spins the ejector up.
		for (int i = 0; i < 25; i++) engine.advance(0.1f);
		assertEquals(1, launcher.getAmmo());
		assertEquals(1, ejector.getFrame());
	}
}
