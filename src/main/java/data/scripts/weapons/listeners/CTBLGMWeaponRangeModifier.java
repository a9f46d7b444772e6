/*
 * Multiplies the range of the two listed guided-missile weapon ids by 1.75 while any
 * targeting-data entry with the same owner lies within ±90° of the weapon's current facing. Ships
 * with the CTBNoLaserGuide hullmod, a missing combat engine, or a paused engine always get 1.
 * Percent and flat mods are zero, so only the multiplier acts. hasLaserTarget reads the shared
 * combat data plugin's targeting map.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponRangeModifier;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.util.HashSet;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBLGMWeaponRangeModifier implements WeaponRangeModifier {

    /**
     * Weapon ids eligible for the boost; any other weapon gets 1.
     */
    private static final Set<String> weapons = new HashSet<>();

    static {
        weapons.add("ctb_lgmissile");
        weapons.add("ctb_lgm_pod");
    }

    @Override
    public float getWeaponRangePercentMod(ShipAPI ship, WeaponAPI weapon) {
        return 0.0F;
    }

    @Override
    public float getWeaponRangeMultMod(ShipAPI ship, WeaponAPI weapon) {
        if (weapon == null || ship == null) {
            return 1F;
        }
        if (ship.getVariant().hasHullMod("CTBNoLaserGuide")) {
            return 1F;
        }
        if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) {
            return 1F;
        }

        // The spec range is passed on but hasLaserTarget here ignores it, so any distance
        // qualifies.
        float range = weapon.getSpec().getMaxRange();
        int owner = ship.getOwner();
        Vector2f loc = weapon.getLocation();
        float angle = weapon.getCurrAngle();
        if (weapons.contains(weapon.getId()) && hasLaserTarget(range, owner, loc, angle)) {
            return 1.75f;
        }
        return 1F;
    }

    @Override
    public float getWeaponRangeFlatMod(ShipAPI ship, WeaponAPI weapon) {
        return 0.0F;
    }

    public static boolean hasLaserTarget(float range, int owner, Vector2f weaponLoc, float weaponFac) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();

        // The map's keys are iterated, and each entry is looked up again to read its location and
        // owner.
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

            // Only entries owned by the same side as the firing ship count.
            if (loc_ != null && owner == o) {
                // Bearing to the entry relative to the weapon's facing, normalized before the cone
                // test. For example, facing 10 with a bearing of 95 gives 85, which is inside the
                // ±90 cone.
                float target_angle = VectorUtils.getAngle(weaponLoc, loc_) - weaponFac;
                target_angle = CjyToolClass.normalizeAngle(target_angle);
                if (target_angle < 90 && target_angle > -90) {
                    return true;
                }
            }
        }

        return false;
    }

}
