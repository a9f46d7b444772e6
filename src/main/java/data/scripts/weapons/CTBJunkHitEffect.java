/*
 * Handles the hit of a junk projectile on any target. Before any damage, it pushes the target
 * along the projectile's velocity in proportion to their masses. It then deals kinetic damage that
 * grows with the relative speed of target and projectile, multiplied heavily against missiles.
 * Projectiles whose spec id contains ctb_junkomegabomb_proj also burst into randomly chosen
 * fragment projectiles with sparks, and every hit adds a yellow impact particle. Nothing happens
 * when the engine is absent or paused.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBJunkHitEffect implements OnHitEffectPlugin {


    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target,
                      Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        if (engine == null) {
            return;
        }
        if (engine.isPaused()) {
            return;
        }

        String Soundid;

        if (target instanceof ShipAPI && !shieldHit) {  // 护盾模块的船体命中视为护盾命中
            if (((ShipAPI) target).getHullSpec().getBaseHullId().contentEquals("CTBShieldModuleMod")) {
                shieldHit = true;
            }
        }
        if (shieldHit) {
            Soundid = "hit_shield_light_gun";
        } else if (target.getCollisionClass() == CollisionClass.ASTEROID) {
            Soundid = "collision_asteroids";
        } else if (target instanceof ShipAPI) {
            Soundid = "collision_asteroid_ship";
        } else {
            Soundid = "gun_hit_glancing_01";
        }

        //Computing the resulting velocity for the target for this effect
        float massRatio = (projectile.getMass() * 0.5f) / target.getMass();

        // The push is applied by writing into the vector returned by getVelocity, without any
        // separate setter call.
        Vector2f targetV = target.getVelocity();    // 目标原有速度
        Vector2f relVel = new Vector2f();           // 相对速度
        // Relative velocity is taken before the push, so damage uses the speeds just before
        // impact.
        relVel.setX(targetV.getX() - projectile.getVelocity().getX());
        relVel.setY(targetV.getY() - projectile.getVelocity().getY());
        // Example: a projectile of mass 10 hitting a target of mass 100 gives a ratio of 5/100 =
        // 0.05, so 5% of the projectile's velocity is added.
        targetV.setX(targetV.getX() + projectile.getVelocity().getX() * massRatio);
        targetV.setY(targetV.getY() + projectile.getVelocity().getY() * massRatio);

        //Clamp the target's speed to the projectile's speed
        if (massRatio > 1.0f) {
            // Example: a ratio of 2 marks a target light enough to be flung; its new velocity is
            // rescaled to the projectile's speed.
            float scale = projectile.getVelocity().length() / targetV.length();
            targetV.setX(targetV.getX() * scale);
            targetV.setY(targetV.getY() * scale);
        }

        // At a relative speed of 50 the multiplier is 1; a 100-damage projectile at a relative
        // speed of 500 deals 1000.
        float damage = projectile.getDamageAmount() * (relVel.length() * 0.02f);    // 伤害随相对速度变化
        float maxnum=5;
        float min=5;
        // Missiles take 100 times the damage and produce 1 to 4 fragments instead of 5 to 9.
        if (target instanceof MissileAPI) {
            damage *= 100f;
            maxnum=4f;
            min=1;

        }

        // 碎片弹分裂出随机碎片
        if (projectile.getProjectileSpecId().contains("ctb_junkomegabomb_proj")) {
            // The bound is drawn again on every check, but it always stays between min and min +
            // maxnum − 1, so the count stays in that range.
            for (int i = 0; i < Math.floor(Math.random() * maxnum + min); i++) {
                // Each fragment's heading is offset by up to 30 degrees either way.
                float offset = (float) (Math.random() - 0.5) * 60f;
                CombatEntityAPI p=spawnP(engine,junckPicker.pick(), offset, projectile.getSource(),projectile);
                // The copy leaves the fragment's velocity unchanged; the spark drifts at 20% of
                // that speed.
                Vector2f vel=new Vector2f(p.getVelocity());
                vel.scale(0.2f);
                engine.addHitParticle(point,vel, (float) Math.random() * 5 + 3, 2f, Color.white);


            }
        }

        //Particle FX
        engine.addHitParticle(point,
                MathUtils.getPointOnCircumference(null, MathUtils.getRandomNumberInRange(relVel.length() * 0.007f, relVel.length() * 0.17f), MathUtils.getRandomNumberInRange(projectile.getFacing() - 180f, projectile.getFacing() + 180f)),
                (float) Math.random() * 2f + 6f, 1f, 1.6f, new Color(255, 220, 28, 200));


        //Dealing damage
        engine.applyDamage(target, point, damage, DamageType.KINETIC, 0f, false, false, projectile.getSource());
    }


    /**
     * Fires the fragment weapon from the parent projectile's location, heading along its velocity
     * plus the given offset; fragment ids must spawn missiles, because the result is cast to
     * MissileAPI.
     */
    private CombatEntityAPI spawnP(CombatEngineAPI engine, String weaponid, float facing,ShipAPI ship, DamagingProjectileAPI missile) {

        MissileAPI proj = (MissileAPI) engine.spawnProjectile(ship,
                missile.getWeapon(),
                weaponid,
                missile.getLocation(),
                VectorUtils.getFacing(missile.getVelocity()) + facing,
                (Vector2f) missile.getVelocity().scale(0.8f));

        // Randomize the flight time by up to one second either way
        float time = proj.getFlightTime();
        float jitter=((float) Math.random());
        // Maps a value in [0, 1) to [−1, 1).
        jitter=jitter*2f-1f;
        proj.setFlightTime(time+jitter);

        return proj;
    }

    /**
     * Weights total 10: the first id is picked half the time, and each of the other five is picked
     * 10% of the time.
     */
    public static final WeightedRandomPicker<String> junckPicker = new WeightedRandomPicker<>();
    static{
        junckPicker.add("ctb_junklauncher_small",5F);
        junckPicker.add("ctb_junklauncher_small2",1F);
        junckPicker.add("ctb_junklauncher_small3",1F);
        junckPicker.add("ctb_junklauncher_small4",1F);
        junckPicker.add("ctb_junklauncher_small5",1F);
        junckPicker.add("ctb_junklauncher_small6",1F);

    }
}
