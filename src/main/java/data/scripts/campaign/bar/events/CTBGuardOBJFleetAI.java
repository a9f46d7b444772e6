/*
 * Fleet AI that keeps a fleet orbiting a guarded entity, pulls it back with a short defend order
 * when it strays, and once the entity is gone or dead sends the fleet after the player fleet,
 * despawning it when the player is over 6000 units away.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseAssignmentAI;

import org.lazywizard.lazylib.MathUtils;

//重写一个防守目标，目标消失时自动攻击小队
public class CTBGuardOBJFleetAI extends BaseAssignmentAI {

    private SectorEntityToken toGuard;
    private boolean isReturning = false;

    /**
     * Fleet and target are set before giveInitialAssignments, which queues the first 100-day orbit
     * order.
     */
    public CTBGuardOBJFleetAI(CampaignFleetAPI fleet, SectorEntityToken toGuard) {
        this.fleet = fleet;
        this.toGuard = toGuard;

        giveInitialAssignments();
    }

    @Override
    protected void giveInitialAssignments() {
        pickNext();
    }

    protected void pickNext() {
        fleet.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, (SectorEntityToken) toGuard, 100.0F);
    }

    public void advance(float amount) {
        super.advance(amount);

        // A fleet more than 3000 units away while still on its orbit order is reset to a five-day
        // defend order placed at the front of the queue.
        if (MathUtils.getDistance(toGuard.getLocation(), fleet.getLocation()) > 3000f && fleet.getCurrentAssignment().getAssignment() == FleetAssignment.ORBIT_AGGRESSIVE) {
            fleet.clearAssignments();
            fleet.addAssignmentAtStart(FleetAssignment.DEFEND_LOCATION, (SectorEntityToken) toGuard, 5, null);
        }

        if (toGuard == null || !toGuard.isAlive()) {
            // Checking the current assignment keeps the attack order from being cleared and
            // re-added every frame.
            if (fleet.getCurrentAssignment().getAssignment() != FleetAssignment.ATTACK_LOCATION) {
                fleet.clearAssignments();
                fleet.addAssignment(FleetAssignment.ATTACK_LOCATION, Global.getSector().getPlayerFleet(), 999);
            }
            if (MathUtils.getDistance(Global.getSector().getPlayerFleet().getLocation(), fleet.getLocation()) > 6000f) {
                fleet.despawn();
            }

        }

    }
}
