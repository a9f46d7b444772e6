/*
 * Runs when an erosion damage projectile hits. A hit on a shield-module ship is moved to its
 * parent station. A pending erosion ball registered for the firing ship and slot is then
 * redirected to the struck entity. Shield hits get a small extra energy hit, and any hit may, by a
 * chance chosen from the projectile spec id, release a shield-piercing EMP arc.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import data.libs.CjyToolClass;
import data.scripts.weapons.ai.CTBErosionBallAI;

import java.awt.Color;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBErosionOnhitPlugin implements OnHitEffectPlugin{


    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        if (target instanceof ShipAPI){
            if (((ShipAPI)target).getVariant().hasHullMod("CTBShieldModuleMod")){

                // A module's hit goes to its parent station; a ship with no parent station keeps
                // the hit itself.
                if (((ShipAPI)target).getParentStation() != null) {
                    target = ((ShipAPI)target).getParentStation();
                }
            }
        }

        if (projectile.getSource()!=null && projectile.getWeapon()!=null) {
            // The key joins the source ship id and the weapon slot id, so each launcher slot has
            // its own map in combat custom data.
            String k = "CTBEroBall"+projectile.getSource().getId()+projectile.getWeapon().getSlot().getId();
            // The map pairs each in-flight projectile with the ball AI it should redirect.
            Map<DamagingProjectileAPI,CTBErosionBallAI> dmgmap = (Map<DamagingProjectileAPI,CTBErosionBallAI>) CjyToolClass.getCustomData().get(k);
            if (dmgmap != null) {
                CTBErosionBallAI ai = dmgmap.get(projectile);
                if (ai != null) {
                    CTBErosionOnhit.HitMode mode = CTBErosionOnhit.HitMode.ENTITY;
                    if (shieldHit)mode = CTBErosionOnhit.HitMode.SHIELD;
                    // The ball is handed the new entity, the offset of the hit point from it, and
                    // SHIELD or ENTITY mode.
                    ai.setNewEntity(target,CjyToolClass.LocationToOffSet(target,point),mode);
                    // The slot's entry is removed whether or not this projectile was in the map,
                    // so only the first hit after registration can redirect the ball.
                    CjyToolClass.getCustomData().remove(k);
                }else{
                    CjyToolClass.getCustomData().remove(k);
                }
            }
        }
        if (target != null && shieldHit) {
            // Shield hits add 10 energy damage at the hit point through the shared damage helper.
            CjyToolClass.ApplyDamageByProjectile(engine, point, 10, DamageType.ENERGY, false, projectile.getSource(), projectile.getWeapon(), projectile.getFacing(), projectile.getVelocity(), 10, true);


        }
        // The chance is 5% by default, and 10%, 15% or 20% for specs containing damagea, damageb
        // or damagev. The first match wins.
        float chance = 0.05F;
        if (projectile.getProjectileSpecId().contains("ctb_erosion_damagea_proj")){
            chance = 0.1F;
        }else if (projectile.getProjectileSpecId().contains("ctb_erosion_damageb_proj")){
            chance = 0.15F;
        }else if (projectile.getProjectileSpecId().contains("ctb_erosion_damagev_proj")){
            chance = 0.2F;
        }
        // Fighter torpedo launchers never arc; projectiles with no weapon can.
        if (Math.random()<chance && (projectile.getWeapon() == null || (projectile.getWeapon() != null && !projectile.getWeapon().getId().contains("ctb_torpedolauncher_fighter")))){
            // The arc starts within 30 units of the hit and targets the struck entity. It deals
            // the projectile's damage and 20 times its EMP, and its maximum range is 10 times the
            // EMP.
            engine.spawnEmpArcPierceShields(projectile.getSource(),MathUtils.getRandomPointInCircle(point,30),target,target, DamageType.ENERGY,projectile.getDamageAmount(),20*projectile.getEmpAmount(),projectile.getEmpAmount()*10,"tachyon_lance_emp_impact",3,Color.red,Color.white);
        }
    }
}
