/*
 * Hullmod with no effects that can be fitted to any ship, so it never returns a reason for being
 * unavailable.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;

public class CTBDummyHullmod extends BaseHullMod {

        public boolean isApplicableToShip(ShipAPI ship) {
            return true;
        }

        public String getUnapplicableReason(ShipAPI ship) {
            return null;
        }
}
