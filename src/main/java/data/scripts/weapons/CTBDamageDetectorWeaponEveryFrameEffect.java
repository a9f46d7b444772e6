/*
 * Runs the drone launcher effect first, then forces the weapon to fire for one frame whenever the
 * shared armor repair checker lists this ship as needing armor or weapon repair, and forbids
 * firing otherwise.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;

public class CTBDamageDetectorWeaponEveryFrameEffect extends CTBRDroneLauncherEveryFrameEffect {


	@Override
	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		super.advance(amount,engine,weapon);
		if (engine == null) {
			return;
		}

		if (engine.isPaused()) {return;}

		// With zero ammo, neither force flag is set this frame.
		if (weapon.getAmmo()==0)
			return;

		if(weapon.getShip() == null || !weapon.getShip().isAlive()) {
			return;
		}

		if(needRepair(amount,weapon.getShip()))
			weapon.setForceFireOneFrame(true);
		else
		    weapon.setForceNoFireOneFrame(true);
	}

	float checktimer = 0f;
	/**
	 * Only whether the ship is a key in needRepairArmor or needRepairWeapon matters.
	 */
	private boolean needRepair(float amount, ShipAPI ship){
		return CjyToolClass.getArmorRepairChecker().needRepairArmor.containsKey(ship) || CjyToolClass.getArmorRepairChecker().needRepairWeapon.containsKey(ship);
	}
}
