/*
 * Adds a second hit of damage when a projectile strikes a ship, sized from the projectile's own
 * damage and a per-hull-size multiplier. Fighters, by hull size or by fighter collision class, get
 * the largest multiplier, and an entry of zero ends the effect. On a shield hit the multiplier
 * drops by 0.01 per unit of distance between the shield impact and the hull, and the extra hit is
 * energy damage that bypasses shields. On a hull hit the multiplier is halved and the extra hit is
 * high explosive.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import java.util.HashMap;
import java.util.Map;

import org.lazywizard.lazylib.CollisionUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBHydraOnhitPlugin implements OnHitEffectPlugin
{
    /**
     * Multiplier per hull size applied to the projectile's damage amount; DEFAULT maps to 0, so
     * such targets take no extra hit.
     */
    private static final Map<ShipAPI.HullSize, Float> T_Size = new HashMap<>();

    static {T_Size.put(ShipAPI.HullSize.DEFAULT, 0F);T_Size.put(ShipAPI.HullSize.FIGHTER, 2F);T_Size.put(ShipAPI.HullSize.FRIGATE, 0.5F);T_Size.put(ShipAPI.HullSize.DESTROYER, 0.5F);T_Size.put(ShipAPI.HullSize.CRUISER, 0.5F);T_Size.put(ShipAPI.HullSize.CAPITAL_SHIP, 0.5F);}

    @Override
    public void  onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine)
    {
        if (target instanceof ShipAPI)
        {
            boolean bypassShields = false;
            boolean softFlux = false;
            DamageType type = projectile.getDamageType();
            ShipAPI ship = (ShipAPI)target;
            ShipAPI.HullSize hsize = ship.getHullSize();
            float mul = 1;
            // Non-fighter hulls that collide as fighters are handled as fighters at 0.8 strength,
            // so their multiplier is 2 × 0.8 = 1.6.
            if (hsize != ShipAPI.HullSize.FIGHTER && ship.getCollisionClass() == CollisionClass.FIGHTER){hsize = ShipAPI.HullSize.FIGHTER;mul *=0.8;}
            if (T_Size.get(hsize) == 0){return ;}

            float mult = T_Size.get(hsize) * mul;
            float damage = projectile.getDamageAmount();
            if (shieldHit)
            {
                // Finds where the line from the shield impact to the ship's centre meets the hull;
                // if that point or the impact is null, the shield radius stands in for the
                // distance.
                Vector2f point2 = CollisionUtils.getCollisionPoint(point,target.getLocation(),target);
                float range;
                if (point2 != null && point != null) {range = MathUtils_getDistanceAlt(point, point2);} else {range = target.getShield().getRadius();}
                // Example: a fighter-class target at 1.6 with a 50-unit gap gives 1.6 − 0.5 = 1.1,
                // while a capital at 0.5 with a 60-unit gap gives −0.1 and no extra hit.
                mult -= range * 0.01F;
                if (mult <= 0){return ;}
                bypassShields = true;
                type = DamageType.ENERGY;
            }
            else {mult *= 0.5;type = DamageType.HIGH_EXPLOSIVE;}
            damage *=mult;
            engine.applyDamage(target,point,damage,type,0,bypassShields,softFlux,projectile.getSource());
        }
    }
    /**
     * Returns 0 when either point is null or when the points are within one unit of each other
     * (squared distance at most 1); otherwise it returns the true distance.
     */
    public static float MathUtils_getDistanceAlt(Vector2f loc1, Vector2f loc2)
    {
        if (loc1 == null || loc2 == null) {return 0;}
        float deltaX = (loc1.x - loc2.x);
        float deltaY = (loc1.y - loc2.y);

        float distSquared = deltaX * deltaX + deltaY * deltaY;

        if (distSquared > 1){return (float) Math.hypot(deltaX, deltaY);}
        return 0;
    }
}
