/*
 * Applies extra damage recorded against a projectile when that projectile hits. The records live
 * in a map in CjyToolClass custom data under ApplyDamageKey, keyed by projectile.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import data.libs.CjyToolClass;
import data.scripts.plugin.CTBApplyDamageData;

import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CTBApplyDamageProjPlugin implements OnHitEffectPlugin {

    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        Map<DamagingProjectileAPI,CTBApplyDamageData> dataMap=(Map) CjyToolClass.getCustomData().get(CjyToolClass.ApplyDamageKey);
        // Without a registered map, the hit has no extra effect.
        if(dataMap==null) return;
        CTBApplyDamageData data=dataMap.get(projectile);
        if(data!=null){

            engine.applyDamage(target, point, data.getDamage(), data.getDamageType(), data.getEmpAmount(), data.isPassShields(), data.isDealsSoftFlux(), data.getSource());
            // Removing the entry after use means a later hit by the same projectile finds no
            // record and adds nothing.
            dataMap.remove(projectile);
        }
    }
}
