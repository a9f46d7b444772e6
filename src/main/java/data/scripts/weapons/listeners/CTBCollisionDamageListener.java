/*
 * Changes damage to and from one ship when the hit point lies within 15 units of any weapon
 * registered with addWeapon, using the modifier id CTBMeleeDamageTaken on incoming hits and
 * CTBMeleeDamageDeal on outgoing ones. getInstance keeps a single listener per ship, so every
 * caller shares one weapon set and one reduceExpDamage flag. On incoming non-shield hits near
 * those weapons, damage is cut to a fraction. A collision near them also arms the flag, so the
 * next sourced explosion with a blank spec id is cut to 0.2. On outgoing collision damage near
 * them, damage is multiplied by 10.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.combat.entities.DamagingExplosion;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class CTBCollisionDamageListener implements DamageTakenModifier, DamageDealtModifier {

    /**
     * Weapons whose current locations are the reference points for the 15-unit proximity test in
     * both modifier methods; an empty set means nothing is ever close enough.
     */
    private final Set<WeaponAPI> weapons = new HashSet<>();
    /**
     * Armed by a near-weapon collision and cleared by the next non-shield hit that reaches the
     * clearing step. An explosion that takes the 0.5 branch returns first and leaves it set.
     */
    private boolean reduceExpDamage = false;

    private final ShipAPI ship;

    public CTBCollisionDamageListener(ShipAPI ship) {
        this.ship = ship;
    }

    /**
     * Reuses the first attached listener of this class, or creates and attaches one, so repeated
     * calls on one ship never stack listeners.
     */
    public static CTBCollisionDamageListener getInstance(ShipAPI ship) {
        if (ship.hasListenerOfClass(CTBCollisionDamageListener.class)) {
            return ship.getListeners(CTBCollisionDamageListener.class).get(0);
        } else {
            CTBCollisionDamageListener listener = new CTBCollisionDamageListener(ship);
            ship.addListener(listener);
            return listener;
        }
    }

    public void addWeapon(WeaponAPI weapon) {
        weapons.add(weapon);
    }

    @Override
    public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
        // Shield hits pass unchanged and leave the flag untouched.
        if (shieldHit) {
            return null;
        }

        // Explosions are handled before the proximity test. With no armed flag, or no source,
        // damage is halved at any distance. With the flag armed and a source, a blank spec id gets
        // 0.2 and clears the flag. A named spec falls through to the normal path.
        if (param instanceof DamagingProjectileAPI && param instanceof DamagingExplosion) {
            DamagingProjectileAPI proj = (DamagingProjectileAPI) param;
            if (reduceExpDamage && proj.getSource() != null) {
                if (proj.getProjectileSpecId() == null || proj.getProjectileSpecId().isEmpty()) {
                    damage.getModifier().modifyMult("CTBMeleeDamageTaken", 0.2F);

                    reduceExpDamage = false;
                    return "CTBMeleeDamageTaken";
                }
            } else {
                damage.getModifier().modifyMult("CTBMeleeDamageTaken", 0.5F);
                return "CTBMeleeDamageTaken";
            }
        }

        // Any hit reaching here ends the post-collision window, whether or not it is near a
        // weapon.
        reduceExpDamage = false;

        if (point == null) {
            return null;
        }

        boolean closeEnough = false;
        for (WeaponAPI weap : weapons) {
            if (Misc.getDistance(weap.getLocation(), point) < 15) {
                closeEnough = true;
                break;
            }
        }

        if (!closeEnough) {
            return null;
        }

        // A null param is treated as a collision; arming the flag lets the explosion that follows
        // be reduced.
        if (param == null) {
            //collision
            reduceExpDamage = true;
        }

        // Default multiplier keeps one fifth of the damage.
        float reduce = 0.2F;
        if (param instanceof MissileAPI) {
            if (target instanceof ShipAPI) {
                ShipAPI ship = (ShipAPI) target;
                // A missile hitting while the target ship's shield is up, but not on the shield,
                // keeps the 0.2 default and skips radius scaling.
                if (ship.getShield() != null && ship.getShield().isOn()) {
                    damage.getModifier().modifyMult("CTBMeleeDamageTaken", reduce);
                    return "CTBMeleeDamageTaken";
                }
            }
            MissileAPI proj = (MissileAPI) param;
            if (proj.getSpec().getExplosionRadius() > 15) {
                // Radius divided by 300, clamped to 0.1..0.8. For example, 90 gives 0.3, 20 gives
                // 0.067 and is raised to 0.1, and 400 is capped at 0.8. A radius of 15 or less
                // keeps 0.2.
                reduce = Math.min(0.8F, Math.max(0.1F, proj.getSpec().getExplosionRadius() / 300F));
            }
        }

        damage.getModifier().modifyMult("CTBMeleeDamageTaken", reduce);

        return "CTBMeleeDamageTaken";
    }

    @Override
    public String modifyDamageDealt(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
        // Only collision damage (null param) is boosted, and only when the point is within 15 of a
        // registered weapon.
        if (param == null) {
            boolean closeEnough = false;
            for (WeaponAPI weap : weapons) {
                if (Misc.getDistance(weap.getLocation(), point) < 15) {
                    closeEnough = true;
                    break;
                }
            }

            if (!closeEnough) {
                return null;
            }

            damage.getModifier().modifyMult("CTBMeleeDamageDeal", 10.0F);
            return "CTBMeleeDamageDeal";
        }

        return null;
    }
}
