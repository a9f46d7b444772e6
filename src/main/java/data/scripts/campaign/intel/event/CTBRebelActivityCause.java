/*
 * Declares a hostile-activity cause that adds nothing to its base class and only passes the event
 * intel up.
 */
package data.scripts.campaign.intel.event;

import com.fs.starfarer.api.impl.campaign.intel.events.BaseHostileActivityCause2;
import com.fs.starfarer.api.impl.campaign.intel.events.HostileActivityEventIntel;

public class CTBRebelActivityCause extends BaseHostileActivityCause2 {
    public CTBRebelActivityCause(HostileActivityEventIntel intel) {
        super(intel);
    }
}
