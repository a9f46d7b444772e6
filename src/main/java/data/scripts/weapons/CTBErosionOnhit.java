/*
 * Handles erosion projectile hits in three ways, chosen by weapon id. Weapons whose id contains
 * ctb_rgmissile or ctb_rgm_pod spawn a ctb_erosion_damage2 projectile at the hit point and drop
 * the original from the proximity fuse. Fighter torpedo launchers spawn the same projectile with
 * doubled damage and stop there. Every other hit spawns a ctb_erosion_effect missile driven by a
 * CTBErosionBallAI, which is told what to cling to, how to attach, where, and a count that also
 * sets the missile's damage.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import data.libs.CjyToolClass;
import data.scripts.weapons.ai.CTBErosionBallAI;
import data.scripts.weapons.ai.scripts.CTBProximityFuse;

import java.awt.Color;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.combat.entities.SimpleEntity;
import org.lwjgl.util.vector.Vector2f;

public class CTBErosionOnhit implements OnHitEffectPlugin {
    public CTBErosionOnhit() {
    }

    public static enum HitMode {
        FLY,SHIELD,ENTITY,STAY,
    }

    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        Vector2f offset = null;
        // A projectile with no weapon fails the id test and takes the erosion-ball branch; only
        // weapons matching either substring reach the else branch.
        if (projectile.getWeapon() == null || !projectile.getWeapon().getId().contains("ctb_rgmissile") && !projectile.getWeapon().getId().contains("ctb_rgm_pod")){
            if (projectile.getWeapon() != null && projectile.getWeapon().getId().contains("ctb_torpedolauncher_fighter")){
                DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(null,null,"ctb_erosion_damage2",point,projectile.getFacing(),projectile.getVelocity());
                // The spawned projectile's velocity is set explicitly by copying the parent
                // projectile's x and y components.
                proj2.getVelocity().set(projectile.getVelocity().getX(),projectile.getVelocity().getY());
                proj2.getDamage().getModifier().modifyMult("CTBFighterMulti",2);
                return;
            }
            // A hull hit on a ship with CTBShieldModuleMod counts as a shield hit. If that ship is
            // a module, the hit is moved to its parent station.
            if (target instanceof ShipAPI && !shieldHit){
                if (((ShipAPI)target).getVariant().hasHullMod("CTBShieldModuleMod")){
                    shieldHit = true;
                    if (((ShipAPI)target).getParentStation()!=null){
                        target = ((ShipAPI)target).getParentStation();
                    }
                }
            }
            HitMode mode;
            CombatEntityAPI tg;
            if (shieldHit) {
                // Finds where the line from the hit point to the target's centre crosses its hull.
                // If a crossing exists on a normal ship, the ball attaches there in ENTITY mode,
                // and an arc with zero damage and zero EMP marks the jump from the shield point.
                // Otherwise it sticks to the shield at the hit point.
                Vector2f pt = CollisionUtils.getCollisionPoint(point, target.getLocation(), target);
                if (pt != null && !((ShipAPI)target).getVariant().hasHullMod("CTBShieldModuleMod")) {
                    mode = HitMode.ENTITY;
                    engine.spawnEmpArc(projectile.getSource(), point, null, new SimpleEntity(pt), DamageType.ENERGY, 0, 0, 100000, null, 50, new Color(229, 244, 252, 100), new Color(229, 244, 252, 255));
                }else{
                    pt = point;
                    mode = HitMode.SHIELD;
                }
                tg = target;

                // The offset locates the attach point relative to the target so the ball can
                // follow it as it moves.
                offset = CjyToolClass.LocationToOffSet(target, pt);
            } else {
                // Projectiles and missiles get no anchor: STAY mode with a null target and null
                // offset.
                if (target instanceof DamagingProjectileAPI || target instanceof MissileAPI) {
                    mode = HitMode.STAY;
                    tg = null;
                } else {
                    mode = HitMode.ENTITY;
                    tg = target;
                    offset = CjyToolClass.LocationToOffSet(target, point);
                }
            }
            // Defaults to 4. A hit with no weapon rolls instead: above 0.9 gives 8 (10%), above
            // 0.6 gives 4 (30%), otherwise 2 (60%).
            int num = 4;
            if (projectile.getWeapon()==null)
            {
                double r = Math.random();
                if (r>0.9)num = 8;
                else if (r>0.6)num = 4;
                else num = 2;
            }
            else if (projectile.getWeapon().getId().contains("ctb_torpedolauncher_fighter"))
            {
                num = 2;
            }
            MissileAPI msl = (MissileAPI) engine.spawnProjectile(projectile.getSource(),projectile.getWeapon(),"ctb_erosion_effect",point,projectile.getFacing(),projectile.getVelocity());
            CTBErosionBallAI ai = new CTBErosionBallAI(msl,projectile.getSource());
            // A count of 2 keeps the spec's damage, 3–4 sets 4000, and above 4 sets 8000.
            if(num>2){
                if(num<=4){
                    msl.getDamage().setDamage(4000);
                }else{
                    msl.getDamage().setDamage(8000);
                }
            }
            // The AI is initialised before it is attached, so its state is ready on the missile's
            // first frame.
            ai.init(tg,mode,offset,num);
            msl.setMissileAI(ai);
        }
        else
        {
            DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(null,null,"ctb_erosion_damage2",point,projectile.getFacing(),projectile.getVelocity());
            proj2.getVelocity().set(projectile.getVelocity().getX(),projectile.getVelocity().getY());
            CTBProximityFuse.getInstance().removeProj(projectile);
        }
    }
}
