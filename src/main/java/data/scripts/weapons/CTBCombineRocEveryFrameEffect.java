/*
 * Launches ctb_combine_roc projectiles through the inherited reload and shoot routines while the
 * weapon itself fires. Each frame it derives launch parameters, scales them for large weapons,
 * hardpoints and large slots, and runs ReloadCheck. There is no target scan or latched shoot flag:
 * ShootIfCanShoot is called only on frames where the weapon is firing and its cooldown is counting
 * down.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

public class CTBCombineRocEveryFrameEffect extends CTBBaseCombineWeaponEveryFrameEffect {

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) {return;}

        if(!weapon.getShip().isAlive() || weapon.getShip() == null) {
            return;
        }

        float ChargeDown = 6f;//死区
        float FullReloadTime = 40f;//完全装填
        int MaxAmmo = 40;//装填上限
        int burstsize = 2;//单次装填
        float burstdelay = 0.12f;
        float angle_launch = 30f;//发射口偏离
        float dis_launch = 16f;//枪口长度
        float angle_proj = 1f + (float)Math.random() * 3f;//炮弹散布

        String weaponid = "ctb_combine_roc";//运载武器
        String soundid = "annihilator_fire";


        // A large weapon holds 80 with 4 per reload and has a full reload of 80; a large slot then
        // halves that to 40.
        if(weapon.getSize() == WeaponAPI.WeaponSize.LARGE){//大型变换
            angle_launch = 42f;//发射口偏离
            dis_launch = 23f;//枪口长度
            MaxAmmo *= 2;
            burstsize *= 2;
            FullReloadTime *= 2f;
            if (weapon.getSlot().isHardpoint()) {
                angle_launch = 37f;//发射口偏离
                dis_launch = 18f;//枪口长度
            }
        }else if(weapon.getSlot().isHardpoint()){
            angle_launch = 27f;//发射口偏离
        }

        if(weapon.getSlot().getSlotSize() == WeaponAPI.WeaponSize.LARGE) {
            FullReloadTime *= 0.5f;
        }




        super.ReloadCheck(amount,FullReloadTime,MaxAmmo,burstsize,ChargeDown);


        // Both conditions must hold, so launches are attempted only on frames while the weapon
        // reports firing and is in cooldown.
        if ((weapon.isFiring() && weapon.getCooldownRemaining()>0)) {
            super.ShootIfCanShoot(amount,engine, weapon, burstdelay, angle_launch, dis_launch, angle_proj, weaponid, soundid,true);
        }
    }
}
