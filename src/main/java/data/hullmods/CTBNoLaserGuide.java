/*
 * Hull mod whose only rule is placement: it applies only when some mounted weapon has an id in the
 * weapons set, which holds ctb_lgmissile. getUnapplicableReason repeats the same scan, returning
 * null on a match and a message otherwise.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.HashSet;
import java.util.Set;

public class CTBNoLaserGuide extends BaseHullMod {

    private static final Set<String> weapons = new HashSet<>();
    static {
        weapons.add("ctb_lgmissile");
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon == null) continue;
            if (!weapons.contains(weapon.getId())) continue;

            return true;
        }
        return false;
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon == null) continue;
            if (!weapons.contains(weapon.getId())) continue;

            return null;
        }
        return "没有安装对应的武器";
    }
}
