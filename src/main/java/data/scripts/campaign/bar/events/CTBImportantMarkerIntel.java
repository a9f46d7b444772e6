/*
 * Intel entry that marks a person or entity as important until a memory flag clears. The
 * constructor sets Key to true in the marked one's memory and flags it important. advanceImpl
 * watches that flag each tick; when it is missing or false it optionally sets Memoryid on the
 * player fleet, removes the importance marks and ends the intel, and notifyEnded then removes it
 * from the sector's scripts. Other code ends the marker by unsetting Key and can learn that it
 * finished through Memoryid.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Set;

public class CTBImportantMarkerIntel extends BaseIntelPlugin {
    private final SectorEntityToken Target;
    private final PersonAPI person;
    private final String Key;
    private final boolean setMemory;
    private final String Memoryid;
    private final String importantReason;
    private final String SmallDescription;
    private final String icon;


    /**
     * A non-null person takes precedence: its memory gets the flag and it is made important, while
     * Entity is still stored as Target for the map and description. With no person, Entity carries
     * the flag; with neither, Target stays null and the first tick finds no memory, so the intel
     * ends.
     */
    public CTBImportantMarkerIntel(SectorEntityToken Entity, PersonAPI person, boolean setMemory, String key, String SmallDescription, String icon, String Memoryid, String importantReason) {
        this.icon = icon;
        this.setMemory = setMemory;
        this.SmallDescription = SmallDescription;
        Key = key;
        if (person != null) {
            person.getMemoryWithoutUpdate().set(Key, true);
            this.person = person;
            Misc.makeImportant(person, importantReason);
            Target = Entity;
        } else {
            this.person = null;
            if (Entity != null) {
                Entity.getMemoryWithoutUpdate().set(Key, true);
                Target = Entity;
                Misc.makeImportant(Target, importantReason);
            } else {
                Target = null;
            }
        }
        this.Memoryid = Memoryid;
        this.importantReason = importantReason;
    }

    @Override
    protected void advanceImpl(float amount) {
        MemoryAPI memory = null;
        if (person != null) {
            memory = person.getMemory();
        } else if (Target != null) {
            memory = Target.getMemory();
        }

        if (memory == null || memory.get(Key) == null || !memory.getBoolean(Key)) {
            if (setMemory) {
                Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set(Memoryid, true);
            }
            if (Target != null) {
                Misc.makeUnimportant(Target, importantReason);
            }
            if (person != null) {
                Misc.makeUnimportant(person, importantReason);
            }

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
        // Uses the person's name when no Target is set.
        info.addPara(SmallDescription + (Target != null ? Target.getName() : person.getNameString()), 3);
        addBulletPoints(info, ListInfoMode.IN_DESC);
    }


    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        // Files the intel under the Accepted and Missions tags.
        tags.add("Accepted");
        tags.add("Missions");

        return tags;
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map) {
        return null;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        if (Target != null) {
            return Target;
        } else {
            // With no Target, the map falls back to the primary entity of the person's market.
            return person.getMarket().getPrimaryEntity();
        }
    }

    public String getIcon() {
        return Global.getSettings().getSpriteName("intel", icon);
    }

    public String getName() {
        String n;
        // Unlike createSmallDescription, the person's name is preferred over Target's.
        if (person != null) {
            n = person.getNameString();
        } else {
            n = Target.getName();
        }
        // Once ending or ended, a random phrase from the Common_String_End category is appended
        // after a dash.
        if (!isEnded() && !isEnding()) {
            return SmallDescription + n;
        }
        return SmallDescription + n + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
    }
}
