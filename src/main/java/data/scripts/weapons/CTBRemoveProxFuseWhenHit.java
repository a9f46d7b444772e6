/*
 * On-hit effect that, whenever a projectile carrying it hits, passes that projectile to removeProj
 * on the shared CTBProximityFuse instance.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import data.scripts.weapons.ai.scripts.CTBProximityFuse;

import org.lwjgl.util.vector.Vector2f;

public class CTBRemoveProxFuseWhenHit implements OnHitEffectPlugin {
    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        // Null projectiles are skipped; target, hit point and damage result are unused.
        if (projectile!=null) CTBProximityFuse.getInstance().removeProj(projectile);
    }
}
