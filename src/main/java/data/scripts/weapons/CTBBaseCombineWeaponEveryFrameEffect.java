/*
 * Runs a burst magazine for combined weapons. ReloadCheck, called each frame, moves between
 * cooldown, a ready burst, and a full reload once the shot pool is empty. ShootIfCanShoot fires
 * one shot every BurstDelay while ready is set and lowers the remaining-burst count. A burst ends
 * only when ReloadCheck finds that count at exactly zero.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBBaseCombineWeaponEveryFrameEffect extends CTBBaseReloadSystemEveryFrameEffect {
    float chargedown_=0f;
    /**
     * This counts the shots left in the current burst.
     */
    private int burstSize_ =0;
    boolean first=true;
    boolean out=false;
    /**
     * This counts the shots left before a full reload, not including the burst in progress. It
     * starts at 8 and stays so until the first refill sets it to MaxAmmo.
     */
    int maxammo_=8;
    final int maxRESET=8;
    private float ammoreloading_=0;
    private float burstDelay_= 0;
    private boolean ready = false;

    public void ShootIfCanShoot(float amount, CombatEngineAPI engine, WeaponAPI weapon, float BurstDelay, float angle_launch, float dis_launch, float angle_proj, String weaponid, String soundid, boolean twice) {
        if(!ready){return;}
        if (engine.isPaused()) {
            return;
        }
        if (weapon.getShip().isAlive() && !weapon.getShip().getFluxTracker().isOverloadedOrVenting() && !weapon.getShip().isPhased()&&(!weapon.getShip().isHoldFire()||weapon.isFiring())&&!weapon.isDisabled()) {
            // burstDelay_ starts at 0, so the first shot of the first burst fires on the first
            // eligible frame.
            burstDelay_ -= amount;
            if (burstDelay_<=0){
                burstDelay_= BurstDelay;
                burstSize_--;
                spawnRoc(engine, weapon, twice, angle_launch, dis_launch, angle_proj, weaponid, soundid);
            }
        }
    }

    /**
     * chargedown_ starts at 0, so the first burst is ready at once. That first burst is not taken
     * from the pool: starting at 8 with BurstSize 4, later bursts deduct 8→4→0, so three bursts
     * fire before the pool runs out. ammoreloading_ also starts at 0, so the first empty pool
     * refills at once and later ones wait FullReloadTime.
     */
    public void ReloadCheck(float amount, float FullReloadTime, int MaxAmmo, int BurstSize, float ChargeDown) {
        if (out){
            if (ammoreloading_>0) {
                ammoreloading_ -= amount;
            } else {
                maxammo_=MaxAmmo;
                ammoreloading_ = FullReloadTime;
                out = false;
            }
            return;
        }
        if (first) {
            burstSize_ =BurstSize;
            first=false;
        }
        if (!ready) {
            chargedown_ -= amount;
            if (chargedown_<=0) {
                ready = true;
                chargedown_ =ChargeDown;
            }else {
                return;
            }
        }
        // An emptied burst clears ready, so the next burst waits a full ChargeDown. The burst is
        // then refilled from the pool, or the reload state begins.
        if (burstSize_ ==0){
            ready =false;
            if (maxammo_<=0){
                out=true;
                return;
            }
            burstSize_ =BurstSize;
            maxammo_-=BurstSize;
        }
    }

    /**
     * With twice set, two shots are spawned mirrored across the weapon's facing, the first on the
     * +angle side. Each gets smoke drifting at 20% of the shell's velocity plus the ship's
     * velocity.
     */
    public void spawnRoc (CombatEngineAPI engine, WeaponAPI weapon,boolean twice, float angle_launch, float dis_launch, float angle_proj,String weaponid,String soundid){
        int shotCount=1;
        float facing=weapon.getCurrAngle();
        if (twice){
            shotCount=2;
        }
        // alternate launch side for each shot
        int mirror=1;
        for (int i = 0; i < shotCount; i++) {
            Vector2f loc = MathUtils.getPoint(weapon.getLocation(), dis_launch, facing + mirror * angle_launch);
            DamagingProjectileAPI msl = (DamagingProjectileAPI) engine.spawnProjectile(weapon.getShip(), weapon, weaponid, loc, facing + mirror * angle_proj, weapon.getShip().getVelocity());
            Vector2f vel = new Vector2f(msl.getVelocity());
            vel.scale(0.2f);
            vel.setX(vel.getX() + weapon.getShip().getVelocity().getX());
            vel.setY(vel.getY() + weapon.getShip().getVelocity().getY());
            engine.addSmokeParticle(loc, vel, 20f, 160f, 1f, new Color(140, 140, 140,180));
            Global.getSoundPlayer().playSound(soundid, 1.0F,0.5f, loc, vel);
            mirror*=-1;
        }
    }

    public boolean isReady(){
        return this.ready;
    }
}
