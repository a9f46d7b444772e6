/*
 * Registers its weapon as the controlling deco weapon with the shared CTBCombatDataPlugin, via
 * getDecoWeaponController with true, on unpaused frames with a live ship. Lookup repeats every
 * frame while the returned controller is null. Follower weapons look up the same controller with
 * false.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

public class CTBDecoMissileWeaponControllerEveryFrameEffect implements EveryFrameWeaponEffectPlugin { 
	
	//first missile controller

	private final float ratemulti = 1;
	private final boolean fullreload = true;
	private final float cargovaluemulti = 1;
	
	private CTBCombatDataPlugin.CTBDecoWeaponController Controller = null;


	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) {return;}

		if(!weapon.getShip().isAlive())
			return;
		
		if(Controller==null) {
			registWeapon(weapon);
		}
	}
	
	void registWeapon(WeaponAPI weapon) {
		CTBCombatDataPlugin dataplugin= CjyToolClass.getCombatDataPlugin();
		Controller = dataplugin.getDecoWeaponController(weapon,true);
	}
	
}
