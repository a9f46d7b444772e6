/*
 * Fires ctb_lgmissile projectiles through the inherited reload and shoot routines, aimed by
 * targeting data shared through CTBCombatDataPlugin. Each frame it slides the barrel sprite
 * according to the base class's charge-down, builds and scales launch parameters, and runs
 * ReloadCheck. While the weapon is ready and firing or autofiring, needFire is polled about once
 * per second. A hit latches shoot until isReady turns false.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBCombineMslLaserEveryFrameEffect extends CTBBaseCombineWeaponEveryFrameEffect {

    private float timer = 0f;
    boolean shoot = false;
    /**
     * Holds the barrel sprite's original vertical centre; 9999 means it has not been captured yet.
     */
    float msloc2 = 9999f;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) {return;}

        if(!weapon.getShip().isAlive() || weapon.getShip() == null) {
            return;
        }


        if(weapon.getBarrelSpriteAPI()!=null){
            if(msloc2==9999f)
                msloc2 = weapon.getBarrelSpriteAPI().getCenterY();

            // The centre is shifted by -20 × min(1, chargedown_) from its rest value, e.g. a
            // charge-down of 0.5 gives -10 and anything of 1 or more gives -20.
            if(maxammo_>0 && chargedown_>0)
                weapon.getBarrelSpriteAPI().setCenterY(-20f*Math.min(1f,chargedown_)+msloc2);
        }

        float ChargeDown = 5f;//死区
        float FullReloadTime = 10f;//完全装填
        int MaxAmmo = 3;//装填上限
        int burstsize = 1;//单次装填
        float burstdelay = 0.25f;
        float angle_launch = 10f;//发射口偏离
        float dis_launch = 25f;//枪口长度
        float angle_proj = 0f;//炮弹散布

        String weaponid = "ctb_lgmissile";//运载武器
        String soundid = "harpoon_fire";


        // A large weapon gets capacity 6, charge-down 4 (5 × 0.8) and full reload 20, and still
        // loads one per reload.
        if(weapon.getSize() == WeaponAPI.WeaponSize.LARGE){//大型变换
            angle_launch = 42f;//发射口偏离
            dis_launch = 23f;//枪口长度
            MaxAmmo *= 2;
            burstsize *= 1;
            ChargeDown *= 0.8f;//死区
            FullReloadTime *= 2f;
            if (weapon.getSlot().isHardpoint()) {
                angle_launch = 37f;//发射口偏离
                dis_launch = 18f;//枪口长度
            }
        }else if(weapon.getSlot().isHardpoint()){
            angle_launch = 10f;//发射口偏离
        }

        // This doubling stacks with the size change, so a large weapon in a large slot holds 12
        // and a small one 6.
        if(weapon.getSlot().getSlotSize() == WeaponAPI.WeaponSize.LARGE) {
            MaxAmmo *= 2;
        }


        super.ReloadCheck(amount,FullReloadTime,MaxAmmo,burstsize,ChargeDown);

        if(isReady() && !shoot) {
            boolean auto = false;
            if (weapon.getShip().getWeaponGroupFor(weapon) != null)
                auto = weapon.getShip().getWeaponGroupFor(weapon).isAutofiring();

            if ((auto || weapon.isFiring())) {
                timer += amount;
                if (timer > 1f) {
                    timer = 0f;
                    if(needFire(weapon))
                        shoot = true;
                }
            }
        }

        if(shoot) {
            if (!isReady()){
                shoot = false;
                return;
            }
            super.ShootIfCanShoot(amount,engine, weapon, burstdelay, angle_launch, dis_launch, angle_proj, weaponid, soundid,false);
        }
    }

    /**
     * Returns true for the first targeting entry owned by this ship's side that lies within 15
     * degrees either side of the weapon's current facing and closer than 2000.
     */
    private boolean needFire(WeaponAPI weapon){
        float ScaningAngle = 15f;//探测角度（单边）

        float range = 2000f;

        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        Set<String> targetList = dataplugin.getTargetingData().keySet();
        if(!targetList.isEmpty())
        for(String k:targetList) {
            if (k == null)
                continue;
            Vector2f loc_ = dataplugin.getTargetingData().get(k).getLocation();
            int owner = dataplugin.getTargetingData().get(k).getOwner();
            if(loc_!=null) {
                if (owner == weapon.getShip().getOwner()) {
                    // The angle difference is wrapped into -180..180. For example, a bearing of
                    // 350 against a facing of 5 gives 345, which wraps to -15; that is just
                    // outside the cone because both bounds are strict.
                    float target_angle = VectorUtils.getAngle(weapon.getLocation(), loc_) - weapon.getCurrAngle();
                    if (target_angle > 180){
                        target_angle -= 360;
                    } else if (target_angle < -180){
                        target_angle += 360;
                    }
                    if(target_angle < ScaningAngle && target_angle > -ScaningAngle)
                        if(MathUtils.getDistance(weapon.getLocation(),loc_)<range) {
                            return true;
                        }
                }
            }
        }
        return false;
    }
}
