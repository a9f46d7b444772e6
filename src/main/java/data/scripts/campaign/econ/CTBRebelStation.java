/*
 * Orbital station that can never be built and is never listed as unavailable.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.impl.campaign.econ.impl.OrbitalStation;

public class CTBRebelStation extends OrbitalStation {
    public boolean isAvailableToBuild() {
        return false;
    }

    //隐藏不能建造的太空站
    public boolean showWhenUnavailable() {
        return false;
    }
}
