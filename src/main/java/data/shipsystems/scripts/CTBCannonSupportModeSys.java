/*
 * While active, finds the weapon in a slot whose id contains "MA 001" and caches it. The system is
 * deactivated if no such weapon exists or the weapon is not firing. While active, it halves max
 * speed and turn rate, sets acceleration to ×0.3, turn acceleration to ×1.5 and energy rate of
 * fire to ×10; unapply removes all of these.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import java.util.List;

public class CTBCannonSupportModeSys extends BaseShipSystemScript {

    /**
     * Cached after the first successful lookup; while it is null, the lookup is retried on every
     * apply.
     */
    private WeaponAPI weapon;
    boolean firing = false;

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        if (weapon == null) {
            weapon = getMainWeapon((ShipAPI) stats.getEntity());
        }

        if (weapon == null) {
            ((ShipAPI) stats.getEntity()).getSystem().deactivate();
            return;
        }

        // Deactivation is requested, but the modifiers below are still applied this frame.
        if (!weapon.isFiring()) {
            ((ShipAPI) stats.getEntity()).getSystem().deactivate();
        }

        stats.getMaxSpeed().modifyMult(id, 0.5f);
        stats.getAcceleration().modifyMult(id, 0.3f);
        stats.getMaxTurnRate().modifyMult(id, 0.5f);
        stats.getTurnAcceleration().modifyMult(id, 1.5f);
        stats.getEnergyRoFMult().modifyMult(id, 10.0f);
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        stats.getMaxSpeed().unmodify(id);
        stats.getAcceleration().unmodify(id);
        stats.getMaxTurnRate().unmodify(id);
        stats.getTurnAcceleration().unmodify(id);
        stats.getEnergyRoFMult().unmodify(id);
    }

    WeaponAPI getMainWeapon(ShipAPI ship) {
        WeaponAPI ret = null;

        List<WeaponAPI> weaps = ship.getAllWeapons();
        // The last matching slot in the list wins.
        for (WeaponAPI weap : weaps) {
            if (weap == null) {
                continue;
            } else if (weap.getSlot().getId().contains("MA 001")) {
                ret = weap;
            }
        }

        return ret;
    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        // The status appears only in the first slot, and only while firing is true.
        if ((index == 0) && firing) {
            return new StatusData("全舰电力限制", false);
        }
        return null;
    }
}
