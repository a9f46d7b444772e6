/*
 * Intel entry that stays open while the player's cargo still holds the "ctb_package2" special item
 * and the "$CTB_BpUnlockKey" event flag reads true; once either condition fails, advanceImpl ends
 * it with no delay. The card and the description both use getName, whose suffix switches once the
 * intel is ending or ended. Text comes from the text manager in the CTBObjRunner singleton by key,
 * and icons come from the "intel" sprite category. The map location follows the player fleet, and
 * no arrows are drawn.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.List;
import java.util.Set;

public class CTBBluePrintUnlockIntel extends BaseIntelPlugin {

    /**
     * Checked on every advance tick. The cargo test is skipped entirely when there is no player
     * fleet or cargo, so in that case only the event flag can end the intel.
     */
    @Override
    protected void advanceImpl(float amount) {
        if (Global.getSector().getPlayerFleet() != null && Global.getSector().getPlayerFleet().getCargo() != null) {
            CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
            // The item is matched by id with null data, so any stack of "ctb_package2" counts; a
            // quantity of exactly zero means the player no longer carries it.
            float quan = cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null));
            if (quan == 0) {
                this.endAfterDelay(0);
                return;
            }
        }

        // The flag is read from event data as a boolean; a false value ends the intel even while
        // the item is still carried.
        if (!(boolean) CjyToolClass.getEventData("$CTB_BpUnlockKey", "$CTB_BluePrintData")) {
            this.endAfterDelay(0);
        }
    }

    @Override
    protected void notifyEnded() {
        // Also removes this object from the sector's script list, so it is no longer advanced once
        // it has ended.
        super.notifyEnded();
        Global.getSector().removeScript(this);
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        info.addPara(getName(), getTitleColor(mode), 0f);
        addBulletPoints(info, mode);
    }

    @Override
    public String getSmallDescriptionTitle() {
        return getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        Color hl = Misc.getHighlightColor();
        Color gray = Misc.getGrayColor();
        Color text = Misc.getTextColor();

        float pad = 5f;
        float opad = 10f;
        addBulletPoints(info, IntelInfoPlugin.ListInfoMode.IN_DESC);
        info.addImages(width, 80, opad, opad * 2f, Global.getSettings().getSpriteName("intel", "CTB_BluePrint_Icon"));
        info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_Reped", false), pad);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        // Adds no tags of its own; the base plugin's tag set is returned as is.
        Set tags = super.getIntelTags(map);
        return tags;
    }

    @Override
    public List<IntelInfoPlugin.ArrowData> getArrowData(SectorMapAPI map) {
        return null;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        return playerFleet;
    }

    @Override
    public String getIcon() {
        return Global.getSettings().getSpriteName("intel", "CTB_BluePrint_Intel");
    }

    @Override
    public String getName() {
        // While ending or after it has ended, the title carries the "Common_String_End" suffix
        // instead of "Intel_BP_Repaired".
        if (this.isEnded() || this.isEnding()) {
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_RepTitle", false) + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
        }

        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_RepTitle", false) + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_Repaired", false);
    }
}
