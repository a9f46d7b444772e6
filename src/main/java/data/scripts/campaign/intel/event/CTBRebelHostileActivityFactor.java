/*
 * Defines a hostile-activity factor that hooks itself into the sector's listener manager as soon
 * as it is built, so it can receive fleet-group, fleet and colony-hostile-act callbacks. The
 * static addEvent entry point first clears earlier listeners of this class, then attaches a new
 * factor together with a CTBRebelActivityCause to the current hostile-activity event intel.
 */
package data.scripts.campaign.intel.event;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.listeners.ColonyPlayerHostileActListener;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.impl.campaign.intel.events.BaseHostileActivityFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.HostileActivityEventIntel;
import com.fs.starfarer.api.impl.campaign.intel.group.FleetGroupIntel;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.MarketCMD;

public class CTBRebelHostileActivityFactor extends BaseHostileActivityFactor implements FleetGroupIntel.FGIEventListener, FleetEventListener, ColonyPlayerHostileActListener {

    /**
     * Registration happens in the constructor, so every instance created, including one made
     * outside addEvent, ends up in the listener manager.
     */
    public CTBRebelHostileActivityFactor(HostileActivityEventIntel intel) {
        super(intel);
        Global.getSector().getListenerManager().addListener(this);
    }

    public static void addEvent() {
        // Removal has to come before construction, because the new factor's constructor adds
        // itself; without this step each call would leave every earlier instance still registered
        // alongside the new one, and each callback would then reach all of them.
        Global.getSector().getListenerManager().removeListenerOfClass(CTBRebelHostileActivityFactor.class);
        // The intel fetched here is used directly, so this entry point relies on a
        // hostile-activity event intel already being available.
        HostileActivityEventIntel intel = HostileActivityEventIntel.get();
        // The factor and the cause are built from the same intel instance and added to it as one
        // pair.
        intel.addActivity(new CTBRebelHostileActivityFactor(intel), new CTBRebelActivityCause(intel));
    }

    @Override
    public void reportFGIAborted(FleetGroupIntel intel) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void reportRaidForValuablesFinishedBeforeCargoShown(InteractionDialogAPI dialog, MarketAPI market, MarketCMD.TempData actionData, CargoAPI cargo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void reportRaidToDisruptFinished(InteractionDialogAPI dialog, MarketAPI market, MarketCMD.TempData actionData, Industry industry) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void reportTacticalBombardmentFinished(InteractionDialogAPI dialog, MarketAPI market, MarketCMD.TempData actionData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void reportSaturationBombardmentFinished(InteractionDialogAPI dialog, MarketAPI market, MarketCMD.TempData actionData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
