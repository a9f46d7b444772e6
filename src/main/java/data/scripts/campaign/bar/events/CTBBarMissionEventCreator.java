/*
 * Offers CTBBarMissionEvent in the portside bar as a priority event. The event stays available for
 * a random 15 to just under 30 days and has a zero timeout duration.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventCreator;

public class CTBBarMissionEventCreator extends BaseBarEventCreator {

    @Override
    public PortsideBarEvent createBarEvent() {
        return new CTBBarMissionEvent();
    }

    @Override
    public boolean isPriority() {
        return true;
    }

    @Override
    public float getBarEventActiveDuration() {
        return 15f + (float) Math.random() * 15f;
    }

    @Override
    public float getBarEventTimeoutDuration() {
        return 0;
    }
}
