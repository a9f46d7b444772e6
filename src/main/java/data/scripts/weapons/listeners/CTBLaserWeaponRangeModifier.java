/*
 * Gives non-beam, non-missile weapons a range multiplier of 1.15, or 1.25 when
 * CTBLaserTargetingMod is built in as an s-mod. It applies while a same-owner targeting-data entry
 * lies within twice the weapon's spec max range and within ±10° of its current facing. Unlike the
 * missile variants, it does not check whether combat is paused. Percent and flat mods are zero.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponRangeModifier;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBLaserWeaponRangeModifier implements WeaponRangeModifier {

    public static final int Range = 15;
    /**
     * Base multiplier returned when a target qualifies.
     */
    public static final float Range2 = 1.15F;
    
    @Override
    public float getWeaponRangePercentMod(ShipAPI ship, WeaponAPI weapon) {
        return 0.0F;
    }

    @Override
    public float getWeaponRangeMultMod(ShipAPI ship, WeaponAPI weapon) {
        if (weapon == null || ship == null) {
            // Returns 0, not 1, on null input.
            return 0F;
        }
        float wRange = Range2;
        if (ship.getVariant().getSMods().contains("CTBLaserTargetingMod")) {
            // The s-mod adds 0.1 to the base multiplier, giving 1.25.
            wRange = Range2 + 0.1F;
        }

        if (Global.getCombatEngine() == null) {
            return 1.0F;
        }
        
        // Spec max range, before any modifiers, sets the distance cap below.
        float range = weapon.getSpec().getMaxRange();
        int owner = ship.getOwner();
        Vector2f loc = weapon.getLocation();
        float angle = weapon.getCurrAngle();
        // Beams and missile-type weapons never receive the bonus.
        if (!weapon.isBeam() && weapon.getType() != WeaponAPI.WeaponType.MISSILE
                && hasLaserTarget(range, owner, loc, angle)) {
            return wRange;
        }
        return 1.0F;
    }

    @Override
    public float getWeaponRangeFlatMod(ShipAPI ship, WeaponAPI weapon) {
        return 0.0F;
    }

    public static boolean hasLaserTarget(float range, int owner, Vector2f weaponLoc, float weaponFac) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();

        Set<String> targetList = dataplugin.getTargetingData().keySet();
        if (targetList.isEmpty()) {
            return false;
        }

        for (String k : targetList) {
            if (k == null) {
                continue;
            }
            Vector2f loc_ = (dataplugin.getTargetingData().get(k)).getLocation();
            int o = (dataplugin.getTargetingData().get(k)).getOwner();

            // The entry must be within twice the spec range. For example, a spec range of 600
            // accepts entries up to 1200 away.
            if (loc_ != null && owner == o && !(MathUtils.getDistance(weaponLoc, loc_) > range * 2)) {
                float target_angle = VectorUtils.getAngle(weaponLoc, loc_) - weaponFac;
                target_angle = CjyToolClass.normalizeAngle(target_angle);
                // A narrow ±10° cone, compared with ±90 in the guided-missile modifier.
                if (target_angle < 10 && target_angle > -10) {
                    return true;
                }
            }
        }

        return false;
    }
}
