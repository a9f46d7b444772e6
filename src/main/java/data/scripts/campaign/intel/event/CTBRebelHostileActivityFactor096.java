/*
 * Defines a second hostile-activity factor with the same shape as CTBRebelHostileActivityFactor
 * but without the fleet-group intel listener interface, so it takes only fleet and
 * colony-hostile-act callbacks. Building an instance registers it with the sector's listener
 * manager right away, and the static addEvent entry point clears old listeners before attaching a
 * new factor and cause to the current hostile-activity event intel.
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
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.MarketCMD;

public class CTBRebelHostileActivityFactor096 extends BaseHostileActivityFactor implements FleetEventListener, ColonyPlayerHostileActListener {

    /**
     * Creating an instance is enough to start receiving callbacks; nothing in this class
     * unregisters it again.
     */
    public CTBRebelHostileActivityFactor096(HostileActivityEventIntel intel) {
        super(intel);
        Global.getSector().getListenerManager().addListener(this);
    }

    /**
     * Removes every listener registered under CTBRebelHostileActivityFactor's class before
     * constructing the new factor, whose constructor adds itself; without this removal each call
     * would leave one more listener of that class in place.
     */
    public static void addEvent() {
        Global.getSector().getListenerManager().removeListenerOfClass(CTBRebelHostileActivityFactor.class);
        // The intel fetched here is shared by the factor and the cause added on the next line.
        HostileActivityEventIntel intel = HostileActivityEventIntel.get();
        intel.addActivity(new CTBRebelHostileActivityFactor(intel), new CTBRebelActivityCause(intel));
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
