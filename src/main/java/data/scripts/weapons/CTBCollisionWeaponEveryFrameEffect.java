/*
 * Registers the weapon once with the per-ship collision damage listener from
 * CTBCollisionDamageListener.getInstance, on the first unpaused frame with a live ship; after
 * that, advance does nothing.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.weapons.listeners.CTBCollisionDamageListener;

public class CTBCollisionWeaponEveryFrameEffect implements EveryFrameWeaponEffectPlugin { 
	

	/**
	 * The flag belongs to this plugin instance, so its weapon is added to the listener at most
	 * once even though advance runs every frame.
	 */
	boolean init=false;

	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		if (engine == null) {
			return;
		}
        if (engine.isPaused()) {return;}
        
        if(weapon.getShip()==null || !weapon.getShip().isAlive()) {
			return;
		}

		if(!init) {
			CTBCollisionDamageListener.getInstance(weapon.getShip()).addWeapon(weapon);
			
			init=true;
		}
		
	}

}
