/*
 * Runs when a proximity projectile explodes and applies its EMP to enemy ships and missiles in
 * range. The radius comes from the "explosionSpec" object inside the original projectile spec's
 * behavior JSON. Ships take 1 energy damage where the line from the blast to their centre meets
 * their bounds. Missiles take damage equal to the EMP amount at their first engine. Both receive
 * the projectile's full EMP amount.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ProximityExplosionEffect;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.CombatUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBSpawnEmpDamageExplosoinPlugin implements ProximityExplosionEffect{

    @Override
    public void onExplosion(DamagingProjectileAPI explosion, DamagingProjectileAPI originalProjectile) {
        // Without a behavior JSON nothing is applied; a missing key inside it is logged as an
        // error and skipped.
        if (originalProjectile.getProjectileSpec().getBehaviorJSON() != null) {
            try {
                JSONObject json = originalProjectile.getProjectileSpec().getBehaviorJSON();
                json = json.getJSONObject("explosionSpec");
                int owner = originalProjectile.getOwner();
                float radius = (float) json.getDouble("radius");
                float coreradius = (float) json.getDouble("coreRadius");
                float emp = originalProjectile.getEmpAmount();
                float dmg = 1f;
                // Range is measured to each entity, so every entity listed is then filtered by
                // type and side.
                List<CombatEntityAPI> entities = CombatUtils.getEntitiesWithinRange(explosion.getLocation(), radius);
                for (CombatEntityAPI entity : entities) {
                    // dmg is reset for each entity so that a missile's EMP-sized damage never
                    // carries over to a ship.
                    dmg = 1f;
                    if (entity != null && entity instanceof ShipAPI || entity instanceof MissileAPI) {
                        // Entities on the projectile's side, including the owner's own ships, are
                        // never affected.
                        if (entity.getOwner() != owner) {
                            Vector2f point = entity.getLocation();
                            if (point != null && explosion.getLocation() != null) {
                                if (entity instanceof ShipAPI) {
                                    // A ship is hit only if the ray from the blast centre to the
                                    // ship's centre meets its collision bounds within the radius;
                                    // otherwise it is skipped entirely.
                                    point = CollisionUtils.getCollisionPoint(explosion.getLocation(), entity.getLocation(), entity);
                                    if (point != null && MathUtils.getDistance(explosion.getLocation(), point) <= radius) ;
                                    else
                                        continue;
                                }
                                // If a missile has no non-null engine, the hit falls back to the
                                // missile's centre.
                                if (entity instanceof MissileAPI) {
                                    dmg = emp;
                                    List<ShipEngineControllerAPI.ShipEngineAPI> engines = ((MissileAPI) entity).getEngineController().getShipEngines();
                                    // hit missiles at their first engine
                                    find:
                                    for (ShipEngineControllerAPI.ShipEngineAPI eng : engines) {
                                        if (eng != null) {
                                            point = new Vector2f(eng.getLocation());
                                            break find;
                                        }
                                    }
                                }
                                Global.getCombatEngine().applyDamage(entity, point, dmg, DamageType.ENERGY, emp, false, false, originalProjectile.getSource());
                            }
                        }
                    }
                }

            } catch (JSONException ex){
                Global.getLogger(this.getClass()).error("Failed");
            }
        }
    }
}
