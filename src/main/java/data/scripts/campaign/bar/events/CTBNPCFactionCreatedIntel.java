/*
 * Short-lived intel announcing the ctb_trader faction at a planet: it records the sector clock at
 * creation, ends itself once more than 30 days have passed, and removes itself from the sector's
 * scripts when it ends. Its description shows the faction logo, a fixed sentence naming the
 * target's star system, and, when sector memory holds a set of faction ids under
 * $CTBRefStationFactions, a heading followed by one line per faction in that faction's UI color.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Set;

public class CTBNPCFactionCreatedIntel extends BaseIntelPlugin {
    private final SectorEntityToken Target;
    private final long timestamps;


    public CTBNPCFactionCreatedIntel(SectorEntityToken Planet) {
        Target = Planet;
        timestamps = Global.getSector().getClock().getTimestamp();
    }

    @Override
    protected void advanceImpl(float amount) {
        // E.g. created on day 0, it ends on the first tick after day 30; exactly 30.0 elapsed days
        // does not end it.
        if (Global.getSector().getClock().getElapsedDaysSince(timestamps) > 30f) {
            endImmediately();
        }
    }

    @Override
    protected void notifyEnded() {
        super.notifyEnded();
        Global.getSector().removeScript(this);
    }

    @Override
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
        // The logo spans the panel width with 10 pixels of padding.
        info.addImage(Global.getSettings().getFactionSpec("ctb_trader").getLogo(), width, 10f);
        final String LargeDesc = "一群自称来自百年前某支失事科研舰队旗舰的幸存者，在" + Target.getStarSystem().getName() + "成立了一个新的势力。";
        final Set<String> Factions = (Set<String>) Global.getSector().getMemoryWithoutUpdate().get("$CTBRefStationFactions");
        info.addPara(LargeDesc, 3);
        // A missing or empty set omits the heading as well as the list; ids with no matching
        // faction are skipped.
        if (Factions != null && !Factions.isEmpty()) {
            info.addPara("他们通过分享独特的晶矿精炼技术来确保以下势力与他们处于暂时的和平状态：", 3);
            for (String id : Factions) {
                if (Global.getSector().getFaction(id) != null) {
                    final FactionAPI faction = Global.getSector().getFaction(id);
                    info.addPara("%s", 3, faction.getBaseUIColor(), faction.getDisplayName());
                }
            }
        }
        addBulletPoints(info, ListInfoMode.IN_DESC);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Local");

        return tags;
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map) {
        return null;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        return Target;
    }

    public String getIcon() {
        return Global.getSector().getFaction("ctb_trader").getCrest();
    }

    public String getName() {
        // The title's first part is a random phrase from Common_String_Faction, so it can differ
        // each time the name is built.
        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Faction", false) + " - " + Global.getSector().getFaction("ctb_trader").getDisplayName();
    }
}
