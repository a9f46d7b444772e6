/*
 * Tracks a timed blueprint repair that depends on the player fleet carrying the special item
 * "ctb_package2". Each advance first checks the cargo: if the item is missing, it shows the loss
 * text, unsets "$CTB_BpUnlockKey" and ends. Otherwise it measures days elapsed since construction
 * against the required time. Once that time is exceeded, it sets the key true, registers a
 * CTBBluePrintUnlockIntel both as intel and as a sector script, and ends itself.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.List;
import java.util.Set;

public class CTBBluePrintLockedIntel extends BaseIntelPlugin {

    /**
     * Required repair days, compared strictly with the elapsed days. With a time of 30, the unlock
     * happens on the first advance after more than 30 days have passed.
     */
    private final float time;
    /**
     * A clock timestamp taken at construction, not a day count; elapsed days are measured from it.
     */
    private final long day;
    /**
     * Refreshed on each advance while the player fleet and its cargo exist, and shown at the end
     * of the description.
     */
    private String text = "";

    public CTBBluePrintLockedIntel(float time) {
        this.time = time;
        this.day = Global.getSector().getClock().getTimestamp();
    }

    @Override
    protected void advanceImpl(float amount) {
        float days = Global.getSector().getClock().getElapsedDaysSince(day);

        if (Global.getSector().getPlayerFleet() != null && Global.getSector().getPlayerFleet().getCargo() != null) {
            if (Global.getSector().getPlayerFleet().getCargo().getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null)) == 0) {
                text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_Lost", false);
                CjyToolClass.unsetEventData("$CTB_BpUnlockKey", "$CTB_BluePrintData");
                endAfterDelay(1);
                // Returning here skips the time check, so losing the item ends the repair even
                // after the required time has passed.
                return;
            } else {
                text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_Res", false);
            }
        }

        if (days > time) {
            CjyToolClass.setEventData("$CTB_BpUnlockKey", true, "$CTB_BluePrintData");
            CTBBluePrintUnlockIntel intel = new CTBBluePrintUnlockIntel();
            Global.getSector().getIntelManager().addIntel(intel, false);
            Global.getSector().addScript(intel);
            // Ends with zero delay because the follow-up intel takes over from this point.
            endAfterDelay(0);
        }

    }

    @Override
    protected void notifyEnded() {
        super.notifyEnded();
        // Unregisters this intel from the sector's scripts so it stops advancing after it ends.
        Global.getSector().removeScript(this);
    }

    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        info.addPara(getName(), getTitleColor(mode), 0f);
        addBulletPoints(info, mode);
    }

    @Override
    public String getSmallDescriptionTitle() {
        return getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        Color h = Misc.getHighlightColor();
        Color gray = Misc.getGrayColor();
        Color tc = Misc.getTextColor();

        float pad = 5f;
        float opad = 10f;

        addBulletPoints(info, ListInfoMode.IN_DESC);

        info.addImages(width, 80, opad, opad * 2f, Global.getSettings().getSpriteName("intel", "CTB_BluePrint_Icon"));

        info.addPara(text, pad);
    }


    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);

        return tags;
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map) {
        return null;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        // The map entry follows the player fleet rather than a fixed place.
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        return playerFleet;
    }

    @Override
    public String getIcon() {
        return Global.getSettings().getSpriteName("intel", "CTB_BluePrint_Intel");
    }

    @Override
    public String getName() {
        // The title shows the repair heading plus an ended or repairing suffix, each drawn from
        // random text entries.
        if (isEnded() || isEnding()) {
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_RepTitle", false) + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
        }

        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_RepTitle", false) + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_Repairing", false);
    }

}
