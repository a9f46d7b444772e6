/*
 * Tracks a delivery request to one planet. The constructor flags the planet with a memory key and
 * marks it important, and advanceImpl ends the intel and removes that mark once other code deletes
 * the key or sets it false. The description shows a character portrait and the trader faction
 * crest, then a cargo list. That list is built from the amounts CTBBarMissionEvent holds for
 * metals, supplies, heavy machinery, rare metals and crew. Names and phrases come from the
 * CTBObjRunner text manager, with an end suffix once the intel is ending.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.List;
import java.util.Set;

public class CTBDelivPlanetIntel extends BaseIntelPlugin {

    private final SectorEntityToken Target;
    private final String Key;
    private final String icon;

    public CTBDelivPlanetIntel(SectorEntityToken Planet, String key, String icon) {
        this.icon = icon;
        Key = key;
        // Setting the key true here keeps advanceImpl from ending the intel at once.
        Planet.getMemoryWithoutUpdate().set(this.Key, true);
        this.Target = Planet;
        // The reason string must match the one in advanceImpl so that the same importance mark is
        // later removed.
        Misc.makeImportant(this.Target, "ctb_important");
    }

    @Override
    protected void advanceImpl(float amount) {
        // Either case ends the intel: the key removed from the planet's memory, or the key still
        // present but not true.
        if (this.Target.getMemoryWithoutUpdate().get(Key) == null) {
            Misc.makeUnimportant(this.Target, "ctb_important");
            this.endImmediately();
        } else if (!this.Target.getMemoryWithoutUpdate().getBoolean(Key)) {
            Misc.makeUnimportant(this.Target, "ctb_important");
            this.endImmediately();
        }
    }

    @Override
    protected void notifyEnded() {
        super.notifyEnded();
        // Once ended, the intel is dropped from the sector's scripts.
        Global.getSector().removeScript(this);
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        info.addPara(this.getName(), this.getTitleColor(mode), 0f);
        this.addBulletPoints(info, mode);
    }

    @Override
    public String getSmallDescriptionTitle() {
        return this.getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        Color h = Misc.getHighlightColor();
        Color g = Misc.getGrayColor();
        Color tc = Misc.getTextColor();
        float pad = 3f;
        float opad = 10f;

        info.addImages(width, 80, opad, opad * 2f,
                new String[]{CjyToolClass.getCharaAlpha().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE, ""), Global.getSector().getFaction("ctb_trader").getCrest()});

        // Each commodity is added only when its stored amount is positive, so a zero entry leaves
        // no empty stack in the display.
        CargoAPI cargo = Global.getFactory().createCargo(true);
        if ((int) CTBBarMissionEvent.getEventData("NeedMetal") > 0)
            cargo.addCommodity(Commodities.METALS, (int) CTBBarMissionEvent.getEventData("NeedMetal"));
        if ((int) CTBBarMissionEvent.getEventData("NeedSupply") > 0)
            cargo.addCommodity(Commodities.SUPPLIES, (int) CTBBarMissionEvent.getEventData("NeedSupply"));
        if ((int) CTBBarMissionEvent.getEventData("NeedHeavyM") > 0)
            cargo.addCommodity(Commodities.HEAVY_MACHINERY, (int) CTBBarMissionEvent.getEventData("NeedHeavyM"));
        if ((int) CTBBarMissionEvent.getEventData("NeedRareM") > 0)
            cargo.addCommodity(Commodities.RARE_METALS, (int) CTBBarMissionEvent.getEventData("NeedRareM"));
        if ((int) CTBBarMissionEvent.getEventData("NeedCrew") > 0)
            cargo.addCommodity(Commodities.CREW, (int) CTBBarMissionEvent.getEventData("NeedCrew"));

        // The text joins the character's name, a random phrase and the target planet name, and
        // ends with a colon ahead of the cargo list.
        String LargeDesc = "\n\n" + CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById("$CTB_Chara_alpha").getPerson().getNameString() +
                CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_Deliver_NeedYou", false) + this.Target.getName() + ":";
        info.addPara(LargeDesc, pad);
        info.showCargo(cargo, 6, true, pad);
        this.addBulletPoints(info, ListInfoMode.IN_DESC);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        // Adds the Accepted and Missions tags to the set the base class builds.
        Set tags = super.getIntelTags(map);
        tags.add("Accepted");
        tags.add("Missions");
        return tags;
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map) {
        // No arrows are drawn; the map location is the target planet itself.
        return null;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        return this.Target;
    }

    @Override
    public String getIcon() {
        // The stored icon is a key looked up in the intel sprite category of the settings.
        return Global.getSettings().getSpriteName("intel", this.icon);
    }

    @Override
    public String getName() {
        // Ended or ending intel gets the end string appended after " - ", following the planet
        // name; otherwise the name stops at the planet.
        if (isEnded() || isEnding())
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_Deliver_NeedYouShort", false) + this.Target.getName() + " - " +
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
        else return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_Deliver_NeedYouShort", false) + this.Target.getName();

    }
}
