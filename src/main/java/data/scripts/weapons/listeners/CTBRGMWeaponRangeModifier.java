/*
 * Quadruples the range of the two listed radar-missile weapon ids when at least one
 * radar-targeting record belongs to another side and passes its own validity check. The record
 * must also pass CTBRadarMissileWeaponAI's target and firing checks. Nothing changes when there is
 * no combat engine or it is paused, and percent and flat mods stay zero.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponRangeModifier;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.weapons.ai.CTBRadarMissileWeaponAI;

import java.util.HashSet;
import java.util.Set;

public class CTBRGMWeaponRangeModifier implements WeaponRangeModifier {

    /**
     * Eligible weapon ids; any other weapon gets 1.
     */
    private static final Set<String> weapons = new HashSet<>();

    static {
        weapons.add("ctb_rgmissile");
        weapons.add("ctb_rgm_pod");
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
        if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) {
            return 1F;
        }

        if (weapons.contains(weapon.getId()) && hasRadarTarget(weapon)) {
            return 4.0f;
        }
        return 1F;
    }

    @Override
    public float getWeaponRangeFlatMod(ShipAPI ship, WeaponAPI weapon) {
        return 0.0F;
    }

    public static boolean hasRadarTarget(WeaponAPI weap) {
        for (CTBCombatDataPlugin.CTBRadarTargetData d : CjyToolClass.getCombatDataPlugin().getRadarTargetingData().values()) {
            // Records owned by the weapon's own side are skipped.
            if (d.targetOwner == weap.getShip().getOwner()) {
                continue;
            }

            // All three checks must pass, with the weapon's projectile range as the reach and 30
            // as the firing argument; the first record that passes returns true.
            if (d.isValidTarget() && CTBRadarMissileWeaponAI.isValidTarget(d, weap, CjyToolClass.getProjectileRange(weap))
                    && CTBRadarMissileWeaponAI.shouldFire(d.getLocation(), weap, 30F)) {
                return true;
            }
        }

        return false;
    }

}
