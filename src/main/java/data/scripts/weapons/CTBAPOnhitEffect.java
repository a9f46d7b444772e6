/*
 * Decides whether a projectile hit on a ship counts as a shield hit, then passes the hit to the
 * inherited onHitAlt with per-size tables and a random flag. A hull hit becomes a shield hit if
 * one of these holds: the ship has the Templar lattice hullmod (checked only when
 * CTBModPlugin.hastemplars is set), CTBModPlugin.isCTBModuleShield accepts it, or
 * CTBAPOnhitHSICheck.isShieldHit returns true.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import data.scripts.CTBModPlugin;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CTBAPOnhitEffect extends CTBArmorPeneAmmoOnHit {
	private static final Color Pene_COLOR = new Color(255,255,255,100);
	
	/**
	 * Suffix string handed to onHitAlt.
	 */
	String RicochetString="_Ricochet";
	private final DamageType damage2type=DamageType.HIGH_EXPLOSIVE;
	
	/**
	 * Raw maps keyed by WeaponAPI.WeaponSize with Float values. Every table gives SMALL, MEDIUM
	 * and LARGE the same number, so weapon size does not change what onHitAlt receives.
	 */
	private static final Map W_Buff = new HashMap();

	static {
		W_Buff.put(WeaponAPI.WeaponSize.SMALL, 2f);
		W_Buff.put(WeaponAPI.WeaponSize.MEDIUM, 2f);
		W_Buff.put(WeaponAPI.WeaponSize.LARGE, 2f);
	}
	private static final Map W_Buff2 = new HashMap();

	static {
		W_Buff2.put(WeaponAPI.WeaponSize.SMALL, 9f);
		W_Buff2.put(WeaponAPI.WeaponSize.MEDIUM, 9f);
		W_Buff2.put(WeaponAPI.WeaponSize.LARGE, 9f);
	}
		private static final Map W_Buff3 = new HashMap();

	static {
		W_Buff3.put(WeaponAPI.WeaponSize.SMALL, 9f);
		W_Buff3.put(WeaponAPI.WeaponSize.MEDIUM, 9f);
		W_Buff3.put(WeaponAPI.WeaponSize.LARGE, 9f);
	}
	private static final Map P_Delay = new HashMap();

	static {
		P_Delay.put(WeaponAPI.WeaponSize.SMALL, 0.06f);
		P_Delay.put(WeaponAPI.WeaponSize.MEDIUM,0.06f);
		P_Delay.put(WeaponAPI.WeaponSize.LARGE, 0.06f);
	}

		private static final Map W_Buff4 = new HashMap();

	static {
		W_Buff4.put(WeaponAPI.WeaponSize.SMALL, 2f);
		W_Buff4.put(WeaponAPI.WeaponSize.MEDIUM, 2f);
		W_Buff4.put(WeaponAPI.WeaponSize.LARGE, 2f);
	}
	private final boolean critical_damage=false;
	
	@Override
	public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {

		if (!shieldHit ){
				if(target instanceof ShipAPI){
					ShipAPI ship= (ShipAPI) target;
					
					// Hits on fighters that are already dead or hulked end here, and onHitAlt is
					// not called.
					if(ship.isFighter() && (!ship.isAlive() || ship.isHulk()))return;
					
					//a Templar lattice shield counts as a shield hit
					if(CTBModPlugin.hastemplars){
						if(ship.getVariant().getHullMods().contains("tem_latticeshield"))shieldHit=true;
					}
					
					if(!shieldHit && CTBModPlugin.isCTBModuleShield(ship))shieldHit=true;

                    //HSI compat
                    if(!shieldHit && CTBAPOnhitHSICheck.isShieldHit(ship))shieldHit=true;

				}
		}
		
		
	// Math.random()<0.05f makes this argument true on about one hit in twenty.
	onHitAlt(projectile, target, point, shieldHit, engine,  RicochetString,W_Buff,W_Buff2, W_Buff3,W_Buff4,P_Delay, (Math.random()<0.05f),damage2type,Pene_COLOR,0f);
			
		
	}
	
}
