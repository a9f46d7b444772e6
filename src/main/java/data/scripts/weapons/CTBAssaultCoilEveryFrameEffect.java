/*
 * Fires a weapon by itself once it has built up charge. Each frame adds 20 per second to a charge
 * kept under the ship-and-slot key in the shared combat reload data, up to about 200. Once per
 * second, a weapon that can fire and whose group is on autofire may spawn one shot and spend one
 * round. The chance grows with charge, and firing does not lower the charge here.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.plugin.CTBAmmoCombatReloadData;

import org.lazywizard.lazylib.MathUtils;

public class CTBAssaultCoilEveryFrameEffect implements EveryFrameWeaponEffectPlugin {
	/**
	 * step adds up frame time, so the firing roll below happens about once per second for this
	 * plugin instance.
	 */
	float step = 0f;
	private final float chargemax = 200f;

	@Override
	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		if (engine.isPaused()) {
			return;
		}
		ShipAPI ship = weapon.getShip();
		if (ship.getOriginalOwner()==-1||ship.isHulk()||!ship.isAlive()){return;}


		String id = ship.getId() + weapon.getSlot().getId();
		CTBAmmoCombatReloadData chargedata = CjyToolClass.getCombatDataPlugin().getCTBAmmoCombatReloadData();
		float chargeamount = chargedata.GetFloat(id);
		// The charge is read before the add, so it can pass the cap by one frame's increment.
		if (chargeamount < chargemax) {
			chargedata.AddDataFloat(20f * amount, id);
		}
		step += amount;
		if (step < 1f) {
			return;
		}
		step = 0f;

		if (weapon.getAmmo() == 0 || ship.isHoldFire() || ship.isPhased() || ship.getFluxTracker().isOverloadedOrVenting() || weapon.isDisabled() || !weapon.getShip().getWeaponGroupFor(weapon).isAutofiring()) {
			return;
		}
		if (ship.getSystem() != null && ship.getSystem().getId().contains("fortressshield") && ship.getSystem().isOn()) {
			return;
		}


		// A random value in [0.1, 1) is compared with charge/200. Below a charge of 20 the weapon
		// never fires, and at 100 the roll passes about 44% of the time. One in ten passing rolls
		// is then dropped.
		if (MathUtils.getRandomNumberInRange(0.1f, 1f) < chargeamount / chargemax) {
			if (Math.random()>0.9f){return;}
			weapon.setAmmo(weapon.getAmmo() - 1);
			engine.spawnProjectile(ship, weapon, weapon.getId(), weapon.getLocation(), weapon.getCurrAngle(), ship.getVelocity());
		}
	}
}
