/*
 * Attaches a weapon to the shared deco weapon controller as a follower and runs the inherited
 * reload routine each unpaused frame, with no commodity, full reload on, and rate and cargo
 * multipliers of 1. Lookup repeats until getDecoWeaponController(weapon, false) returns a
 * controller, which then receives this weapon through regist.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

public class CTBDecoMissileWeaponFollowerEveryFrameEffect extends CTBBaseReloadSystemEveryFrameEffect {

	private final float ratemulti = 1;
	private final boolean fullreload = true;
	private final float cargovaluemulti = 1;
	
	private CTBCombatDataPlugin.CTBDecoWeaponController Controller = null;

	@Override
	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		if (engine.isPaused()) {return;}

		if(!weapon.getShip().isAlive())
			return;
		
		if(Controller==null) {
			registWeapon(weapon);
		}
		// advanceAlt runs on every frame, including those before a controller is found.
		advanceAlt(engine,weapon,amount,null,fullreload,ratemulti,false,cargovaluemulti);
	}
	
	void registWeapon(WeaponAPI weapon) {
		CTBCombatDataPlugin dataplugin= CjyToolClass.getCombatDataPlugin();
		Controller = dataplugin.getDecoWeaponController(weapon,false);
		if(Controller!=null)
			Controller.regist(weapon);
	}
	
}
