/*
 * Autofire AI for a launcher that requests fire whenever it has ammo, without choosing a target or
 * turning the weapon.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.lwjgl.util.vector.Vector2f;

public class CTBRepairLauncherAI implements AutofireAIPlugin {
	private boolean shouldFire = false;
	private CombatEntityAPI target;
	private final WeaponAPI weapon;

	public CTBRepairLauncherAI(WeaponAPI weapon) {
		this.weapon = weapon;
	}

	@Override
	public void advance(float amount) {
		CombatEngineAPI engine = Global.getCombatEngine();

		if (engine == null) {
			return;
		}
		if (engine.isPaused()) {
			return;
		}
		// Re-evaluated on each unpaused frame, so the request ends in the first frame that finds
		// ammo at 0.
		shouldFire = (weapon.getAmmo() > 0);
	}

	@Override
	public void forceOff() {
		// Stops the request only until the next unpaused advance sets it again.
		shouldFire = false;
	}

	@Override
	public Vector2f getTarget() {
		if (target == null) {
			return null;
		}
		return target.getLocation();
	}

	@Override
	public ShipAPI getTargetShip() {
		return null;
	} //不使用shipTarget

	@Override
	public WeaponAPI getWeapon() {
		return weapon;
	}

	@Override
	public boolean shouldFire() {
		return shouldFire;
	}

	@Override
	public MissileAPI getTargetMissile() {
		return null;
	}
}
