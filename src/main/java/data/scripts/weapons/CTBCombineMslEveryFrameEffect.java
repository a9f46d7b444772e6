/*
 * Launches extra ctb_combine_hydra projectiles from a weapon through the inherited reload and
 * shoot routines. Each frame it builds launch parameters, scales them for large weapons,
 * hardpoints and large slots, and passes them to ReloadCheck. While isReady is true and the weapon
 * is firing or autofiring, needFire is polled about once per second. A hit sets shoot, which stays
 * set and calls ShootIfCanShoot each frame until isReady turns false.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.List;

import org.apache.log4j.Logger;
import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.CombatUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBCombineMslEveryFrameEffect extends CTBBaseCombineWeaponEveryFrameEffect {

    private float timer = 0f;
    /**
     * Set by a successful needFire and cleared only when the base class stops reporting ready, so
     * a volley carries on across frames.
     */
    boolean shoot = false;

    private Logger log = Global.getLogger(CTBCombineMslEveryFrameEffect.class);

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) {return;}

        if(!weapon.getShip().isAlive() || weapon.getShip() == null) {
            return;
        }

        float ChargeDown = 4f;//死区
        float FullReloadTime = 40f;//完全装填
        int MaxAmmo = 40;//装填上限
        int burstsize = 1;//单次装填
        float burstdelay = 0.25f;
        float angle_launch = 30f;//发射口偏离
        float dis_launch = 16f;//枪口长度
        // Rerolled every frame, so spread falls between 1 and 4 degrees.
        float angle_proj = 1f + (float)Math.random() * 3f;//炮弹散布

        String weaponid = "ctb_combine_hydra";//运载武器
        String soundid = "harpoon_fire";


        // A large weapon holds 80 with 2 per reload, its charge-down becomes 3.2 (4 × 0.8) and its
        // full reload 72 (40 × 1.8).
        if(weapon.getSize() == WeaponAPI.WeaponSize.LARGE){//大型变换
            angle_launch = 42f;//发射口偏离
            dis_launch = 23f;//枪口长度
            MaxAmmo *= 2;
            burstsize *= 2;
            ChargeDown *= 0.8f;//死区
            FullReloadTime *= 1.8f;
            if (weapon.getSlot().isHardpoint()) {
                angle_launch = 37f;//发射口偏离
                dis_launch = 18f;//枪口长度
            }
        }else if(weapon.getSlot().isHardpoint()){
            angle_launch = 27f;//发射口偏离
        }

        // A large slot halves full reload after the size change, so a large weapon in a large slot
        // reloads in 36 and a small one in 20.
        if(weapon.getSlot().getSlotSize() == WeaponAPI.WeaponSize.LARGE) {
            FullReloadTime *= 0.5f;
        }
        // Firing cuts charge-down by a further 20%, e.g. 3.2 becomes 2.56 for a large weapon.
        if(weapon.isFiring()){
            ChargeDown *= 0.8f;
        }


        super.ReloadCheck(amount,FullReloadTime,MaxAmmo,burstsize,ChargeDown);

        if(isReady() && !shoot) {
            boolean auto = false;
            if (weapon.getShip().getWeaponGroupFor(weapon) != null)
                auto = weapon.getShip().getWeaponGroupFor(weapon).isAutofiring();

            if ((auto || weapon.isFiring())) {
                timer += amount;
                // The timer only grows while the trigger condition holds and resets on each check,
                // so targets are scanned at most about once per second.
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
            super.ShootIfCanShoot(amount,engine, weapon, burstdelay, angle_launch, dis_launch, angle_proj, weaponid, soundid,true);
        }
    }

    /**
     * Checks ships within 1500 of the weapon. A fighter qualifies anywhere in that radius, because
     * range 0 skips the distance test; any other ship must be within 900.
     */
    private boolean needFire(WeaponAPI weapon){
        List<ShipAPI>  targets = CombatUtils.getShipsWithinRange(weapon.getLocation(), 1500f);
        for (ShipAPI target : targets) {
            if(target == null)
                continue;

            float range = 0f;
            if(!target.isFighter())
                range = 900f;

            if(isTargetValid(target,weapon,range))
                return true;
        }

        return false;
    }

    protected boolean isTargetValid(ShipAPI target, WeaponAPI weapon, float range) {
        if(target==null || weapon.getShip().getOwner()==target.getOwner() || !Global.getCombatEngine().isEntityInPlay(target))
            return false;
        if(target.isPhased() || !target.isAlive()) {
            return false;
        }
        if(target.getCollisionClass()==CollisionClass.NONE)
            return false;

        if(range!=0f) {
            // Distance is measured to where the line from the weapon to the target's centre meets
            // the target's bounds, so a large hull counts as in range before its centre does; no
            // intersection rejects the target.
            Vector2f tloc = CollisionUtils.getCollisionPoint(weapon.getLocation(), target.getLocation(), target);
            if(tloc==null)
                return false;
            if (MathUtils.getDistance(weapon.getLocation(), tloc) > range){
                return false;
            }
        }
        return true;
    }
}
