/*
 * Offers the scholar bar event as a priority event, with no cooldown after it lapses and a very
 * long cooldown after it is accepted.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventCreator;

public class CTBScholarBarEventCreator extends BaseBarEventCreator {
   public PortsideBarEvent createBarEvent() {
      return new CTBScholarBarEvent();
   }

   public boolean isPriority() {
      return true;
   }

   public float getBarEventActiveDuration() {
      // Math.random() lies in [0,1), so the event stays up for 15 to just under 30 days; for
      // example, 0.4 gives 21 days.
      return 15.0F + (float) Math.random() * 15.0F;
   }

   public float getBarEventTimeoutDuration() {
      return 0.0F;
   }

   public float getBarEventAcceptedTimeoutDuration() {
      return 10000000000.0F;
   }

   public float getBarEventFrequencyWeight() {
      // Zero weight keeps a finished event from ever being offered again.
      if (CTBScholarBarEvent.isFinished()) {
         return 0.0F;
      } else {
         return super.getBarEventFrequencyWeight();
      }
   }
}
