/*
 * Tracks the rebel mother station fleet on the intel screen and pays a bounty when it is
 * destroyed. The constructor listens on the fleet and stores both itself and the fleet in sector
 * memory. knowMother then makes the intel visible and runs it as a sector script. While it runs,
 * advanceImpl watches the stored fleet through isStationStillAlive. The despawn callback clears
 * the station key, pays the player's share and ends the intel. notifyEnded removes the script and
 * the intel key.
 */
package data.scripts.campaign.intel.bases;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.everyframe.CTBObjRunner;

import java.util.Set;

/**
 * The rebels' mother station (the "Ember" station). Created with the station and kept in sector
 * memory under "$CTBMotherIntel"; the station itself is kept under "$CTBMotherStation", so its
 * state is known even before the player learns of it. knowMother adds the intel to the intel
 * manager with a bounty that is paid when the player takes part in destroying the station.
 */
public class CTBMotherStationIntel extends BaseIntelPlugin implements FleetEventListener {
    public static final String IntelKey = "$CTBMotherIntel";
    public static final String StationKey = "$CTBMotherStation";

    /**
     * The fleet is compared by identity in the despawn callback, so only this station triggers
     * payment and ending.
     */
    private final CampaignFleetAPI station;
    /**
     * Zero means no bounty: the reward bullet is hidden, the Bounties tag is left off and nothing
     * is paid.
     */
    private int reward = 0;
    /**
     * Set only by knowMother; it decides whether a despawn pays out and whether ending is delayed.
     */
    private boolean known = false;

    public CTBMotherStationIntel(CampaignFleetAPI station) {
        this.station = station;
        // Without this registration reportFleetDespawnedToListener would never run for the
        // station.
        station.addEventListener(this);
        Global.getSector().getMemoryWithoutUpdate().set(IntelKey, this);
        Global.getSector().getMemoryWithoutUpdate().set(StationKey, station);
    }

    /**
     * False when no station was ever made or once it is destroyed.
     */
    public static boolean isStationStillAlive() {
        Object station = Global.getSector().getMemoryWithoutUpdate().get(StationKey);
        return station instanceof SectorEntityToken && ((SectorEntityToken) station).isAlive();
    }

    /**
     * Reveals the station to the player and sets the bounty paid for it; calling it again only
     * changes the bounty.
     */
    public void knowMother(int reward) {
        this.reward = reward;
        // The guard keeps a dead station from being revealed and stops a repeat call from adding
        // the intel and the script twice.
        if (known || !isStationStillAlive()) return;
        known = true;
        // The same reason string is passed to makeUnimportant on despawn, which clears this mark.
        Misc.makeImportant(station, "ctbDestroyMother");
        Global.getSector().getIntelManager().addIntel(this, false);
        // Running as a script is what makes advanceImpl tick; notifyEnded removes it again.
        Global.getSector().addScript(this);
    }

    @Override
    protected void advanceImpl(float amount) {
        // Checking isEnding first stops endAfterDelay from being called again on every later
        // frame.
        if (!isEnding() && !isEnded() && !isStationStillAlive()) {
            endAfterDelay();
        }
    }

    @Override
    protected void notifyEnded() {
        super.notifyEnded();
        Global.getSector().removeScript(this);
        Global.getSector().getMemoryWithoutUpdate().unset(IntelKey);
    }

    public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
        if (fleet != station) return;
        // Unsetting the key makes isStationStillAlive false from now on, even though the fleet
        // object is still held here.
        Global.getSector().getMemoryWithoutUpdate().unset(StationKey);
        Misc.makeUnimportant(station, "ctbDestroyMother");
        // The bounty is paid by the player's share of the battle that destroyed the station.
        if (known && reward > 0 && reason == CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE && param instanceof BattleAPI) {
            BattleAPI b = (BattleAPI) param;
            if (b.isPlayerInvolved()) {
                // Example: a reward of 100000 with an involvement fraction of 0.5 adds 50000
                // credits; the int cast drops any fraction.
                Global.getSector().getPlayerFleet().getCargo().getCredits().add((int) (reward * b.getPlayerInvolvementFraction()));
            }
        }
        // An unknown intel was never added to the manager, so it can end at once; a known one
        // stays listed through the delay.
        if (known) {
            endAfterDelay();
        } else {
            endImmediately();
        }
    }

    /**
     * Required by FleetEventListener; battles that do not despawn the station need no handling.
     */
    public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        info.addPara(getName(), getTitleColor(mode), 0f);
        addBulletPoints(info, mode);
    }

    @Override
    protected void addBulletPoints(TooltipMakerAPI info, ListInfoMode mode) {
        // The bullet is drawn only while a bounty is offered and the intel is still live.
        if (reward <= 0 || isEnding() || isEnded()) return;
        bullet(info);
        // The padding is 10 inside the description and 3 in the list entry.
        info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_Mother_Reward", false) + Misc.getDGSCredits(reward), mode == ListInfoMode.IN_DESC ? 10f : 3f);
        unindent(info);
    }

    @Override
    public String getSmallDescriptionTitle() {
        return getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        info.addImage(getFactionForUIColors().getLogo(), width, 128, 10f);
        // The random description text is followed by the name of the location that holds the
        // station.
        info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_Mother_Desc", false) + station.getContainingLocation().getNameWithLowercaseType(), 10f);
        addBulletPoints(info, ListInfoMode.IN_DESC);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Exploration");
        if (reward > 0) tags.add("Bounties");
        tags.add("ctb_rebel");
        return tags;
    }

    @Override
    public FactionAPI getFactionForUIColors() {
        return Global.getSector().getFaction("ctb_rebel");
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        return station;
    }

    @Override
    public String getIcon() {
        return Global.getSettings().getSpriteName("intel", "CTB_Rebel_Base");
    }

    @Override
    public String getName() {
        String name = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_Mother_Title", false);
        // Once ending, the title gets the shared end suffix.
        if (isEnding() || isEnded()) {
            return name + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
        }
        return name;
    }
}
