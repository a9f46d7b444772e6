/*
 * Refills a weapon's ammo over time from a reserve. advanceAlt reads the reload size, rate and
 * pack for each weapon from the shared weapon data table. It fills the reserve either once with
 * twice the max ammo or from commodity items taken from the ship's cargo. Each elapsed second
 * moves rate units from the reserve into a pending count, which turns into ammo in steps of the
 * reload size. advance calls it with no commodity, in full-reload-only mode and with an unchanged
 * rate.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBWeaponDataPlugin;

public class CTBBaseReloadSystemEveryFrameEffect implements EveryFrameWeaponEffectPlugin {
	/**
	 * The interval only advances once the checks below pass, so time spent full or with too little
	 * reserve does not count toward it.
	 */
	private final IntervalUtil tracker = new IntervalUtil(1.f, 1.f);
	private float ammo_Storage=0f;
	private float ammo_using=0f;
	boolean init=false;
	boolean useCargo=false;

	@Override
	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		if (engine.isPaused()){return;}
		if (!weapon.getShip().isAlive()) {
			return;
		}
		boolean fullreload=true;
		float ratemulti=1;
		boolean cargorequired=false;
		float cargovaluemulti=1;
		advanceAlt(engine,weapon, amount,null,fullreload,ratemulti,cargorequired,cargovaluemulti);

	}

	public void advanceAlt(CombatEngineAPI engine, WeaponAPI weapon, float amount,String commodityid,boolean fullreloadonly,float ratemulti,boolean cargorequired,float cargovaluemulti) {
		ShipAPI ship=weapon.getShip();
		// The reserve source is chosen on the first call only. Without a commodity or reachable
		// cargo, the reserve is set once to twice the max ammo.
		if (!init){
			init=true;
			if (commodityid!=null&&CjyToolClass.checkCargoAvailable(engine,ship)&&CjyToolClass.getCargo(engine,ship)!=null){
				useCargo=true;
			}else{
				ammo_Storage+=weapon.getMaxAmmo()*(float)2;
			}
		}
		int max = weapon.getMaxAmmo();
		int now = weapon.getAmmo();
		// The weapon data table must have an entry for this weapon id, or the field read throws.
		int reloadSize=((CTBWeaponDataPlugin.CTBWeaponData) CTBModPlugin.getWeaponDataPlugin().getWeaponData().get(weapon.getId())).size;
		if (reloadSize==0||max==0) {return;}
		// In full-reload-only mode, reloading waits until ammo reaches 0. Otherwise it waits until
		// a whole reloadSize fits under the max.
		if ((now + reloadSize) > max&&!fullreloadonly||now>0&&fullreloadonly) { return; }
		float rate=((CTBWeaponDataPlugin.CTBWeaponData) CTBModPlugin.getWeaponDataPlugin().getWeaponData().get(weapon.getId())).rate;
		int reloadnum =((CTBWeaponDataPlugin.CTBWeaponData) CTBModPlugin.getWeaponDataPlugin().getWeaponData().get(weapon.getId())).pack;
		rate*=ratemulti;
		if (rate==0){return;}
		// In cargo mode, one commodity item is taken only while the reserve is below one
		// reloadSize, and it adds pack·cargovaluemulti to the reserve.
		if (reloadSize>ammo_Storage&&useCargo&&CjyToolClass.tryGetItemInCombat(engine,commodityid,1,ship.getId(),CjyToolClass.getFactionIDFromShip(engine,ship),CjyToolClass.getCargo(engine,ship),ship)){
			ammo_Storage+=reloadnum*cargovaluemulti;
		}
		if (ammo_Storage<rate){return;}

		tracker.advance(amount);
		if (tracker.intervalElapsed()) {
			ammo_using+=rate;
			ammo_Storage-=rate;
			// Ammo is added only once the pending count is strictly above reloadSize. With rate 3
			// and size 5, five rounds arrive after two seconds and 1 stays pending. With rate 5
			// and size 5, the first five also arrive after two seconds.
			if (ammo_using>reloadSize) {
				weapon.setAmmo(now + reloadSize);
				ammo_using-=reloadSize;
			}
		}
	}
}
