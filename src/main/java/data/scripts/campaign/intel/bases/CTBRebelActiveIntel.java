/*
 * Shows one rebel base's activity against one star system and puts an activity condition on the
 * affected markets while it runs. The constructor picks the condition variant from the manager's
 * rebelUnknow flag. It records only the markets it actually changed, and registers itself only
 * when it changed at least one. Each frame it checks the base. notifyEnding strips both variants
 * from exactly the recorded markets. On the map it sits at the system's center and, once the base
 * is visible, draws an arrow from the base to that center.
 */
package data.scripts.campaign.intel.bases;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.scripts.everyframe.CTBObjRunner;
import data.scripts.impl.CTBIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Rebel activity in one target system of a rebel base. It registers itself on construction and
 * marks the base's affected ctb_trader markets there with the rebel activity condition (the
 * "unknow" one while the rebels are still unknown; CTBRebelBaseIntel.pickTarget passes over
 * markets carrying the known one). It ends, removing the conditions, once the base ends or moves
 * to another target.
 */
public class CTBRebelActiveIntel extends BaseIntelPlugin {
    private final StarSystemAPI target;
    private final CTBRebelBaseIntel base;
    /**
     * Holds only the markets this intel added a condition to, so ending it never touches markets
     * it did not change.
     */
    private final List<MarketAPI> markets = new ArrayList<>();

    public CTBRebelActiveIntel(StarSystemAPI target, CTBRebelBaseIntel base) {
        this.target = target;
        this.base = base;
        // The variant is chosen once here; a later change of rebelUnknow does not swap conditions
        // already added.
        String condition = CTBRebelBaseManager.getInstance().rebelUnknow ? CTBIds.REBEL_ACTIVITY_UNKNOW : CTBIds.REBEL_ACTIVITY;
        for (MarketAPI market : base.getAffectedMarkets(target)) {
            // Markets that already carry the condition are skipped, so ending this intel cannot
            // remove a condition it did not add.
            if (!market.getFactionId().equals(CTBIds.CTB_FACTION_ID) || market.hasCondition(condition)) continue;
            market.addCondition(condition);
            markets.add(market);
        }
        // With nothing changed, the intel ends before it is added to the manager or run as a
        // script.
        if (markets.isEmpty()) {
            endImmediately();
            return;
        }
        // The intel is hidden exactly when its base is.
        Global.getSector().getIntelManager().addIntel(this, base.isHidden());
        Global.getSector().addScript(this);
    }

    @Override
    protected void advanceImpl(float amount) {
        // The target is compared by reference, so any retargeting of the base ends this intel.
        if (base.isEnding() || base.isEnded() || base.getTarget() != target) {
            endAfterDelay();
        }
    }

    @Override
    protected void notifyEnding() {
        super.notifyEnding();
        for (MarketAPI market : markets) {
            // Both variants are removed, because the recorded market may hold either one.
            market.removeCondition(CTBIds.REBEL_ACTIVITY);
            market.removeCondition(CTBIds.REBEL_ACTIVITY_UNKNOW);
        }
        // Clearing the list means a repeated ending removes nothing, and it leaves the bullet list
        // empty.
        markets.clear();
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
    protected void addBulletPoints(TooltipMakerAPI info, ListInfoMode mode) {
        bullet(info);
        // One line per recorded market; the list is empty once the intel is ending.
        for (MarketAPI market : markets) {
            info.addPara(market.getName(), mode == ListInfoMode.IN_DESC ? 10f : 3f);
        }
        unindent(info);
    }

    @Override
    public String getSmallDescriptionTitle() {
        return getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_RebelActive_Desc", false) + target.getNameWithLowercaseType(), 10f);
        addBulletPoints(info, ListInfoMode.IN_DESC);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Colony threats");
        tags.add(CTBIds.CTB_FACTION_ID);
        return tags;
    }

    @Override
    public FactionAPI getFactionForUIColors() {
        return Global.getSector().getFaction(CTBIds.CTB_REBEL_FACTION_ID);
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map) {
        // The arrow gives the base away, so it is drawn only once the base is known.
        if (base.isHidden() || base.getEntity() == null) return null;
        List<ArrowData> arrows = new ArrayList<>();
        ArrowData arrow = new ArrowData(base.getEntity(), target.getCenter());
        arrow.color = getFactionForUIColors().getBaseUIColor();
        arrows.add(arrow);
        return arrows;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        return target.getCenter();
    }

    @Override
    public String getIcon() {
        return Global.getSettings().getSpriteName("intel", "CTB_Rebel_Base");
    }

    @Override
    public String getName() {
        // The title is the random text followed by the target system's name.
        String name = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_RebelActive_Title", false) + target.getName();
        if (isEnding() || isEnded()) {
            return name + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
        }
        return name;
    }
}
