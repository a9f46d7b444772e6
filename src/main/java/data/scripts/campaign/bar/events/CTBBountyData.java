/*
 * Mutable record for one bounty mission: the target system, the spawned mission fleet and an
 * optional mission target entity, plus fixed lists of names, intel tags, icon keys and spawn
 * actions. The constructor keeps the passed lists by reference and does not copy them. Fleet and
 * mission target stay null until their setters are called.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import java.util.List;

public class CTBBountyData {

    private StarSystemAPI system;
    private final List<String> names;
    private final List<String> icon;
    private final List<String> inteltags;
    private final String targetFaction;
    private CampaignFleetAPI fleet;
    private final List<CTBObjSpawnActionData> spawners;

    /**
     * Starts null; getMissionTarget returns null until setMissionTarget has been called.
     */
    private SectorEntityToken missiontarget = null;

    /**
     * The icon list must hold a sprite category at index 0 and a sprite key at index 1, because
     * getIcon reads both.
     */
    public CTBBountyData(List<String> names, List<String> inteltags, StarSystemAPI system, String targetFaction, List<String> icon, List<CTBObjSpawnActionData> spawners) {
        this.names = names;
        this.icon = icon;
        this.system = system;
        this.targetFaction = targetFaction;
        this.spawners = spawners;
        this.inteltags = inteltags;
    }

    public StarSystemAPI getTargetSystem() {
        return this.system;
    }

    public void setTargetSystem(StarSystemAPI system) {
        this.system = system;
    }

    public void setMissionTarget(SectorEntityToken target) {
        this.missiontarget = target;
    }

    public SectorEntityToken getMissionTarget() {
        if (this.missiontarget == null) {
            return null;
        }
        return this.missiontarget;
    }

    public void setMissionFleet(CampaignFleetAPI fleet) {
        this.fleet = fleet;
    }

    public CampaignFleetAPI getMissionFleet() {
        return this.fleet;
    }

    /**
     * Resolves the sprite path from the first two icon entries, for example a category of "intel"
     * and a key naming the sprite; a list shorter than two entries throws.
     */
    public String getIcon() {
        return Global.getSettings().getSpriteName(icon.get(0), icon.get(1));
    }

    public String getTargetFaction() {
        return targetFaction;
    }

    public List<String> getNames() {
        return names;
    }

    public List<String> getIntelTags() {
        return inteltags;
    }

    /**
     * Returns the same list that was passed to the constructor, so changes made by a caller show
     * up here too.
     */
    public List<CTBObjSpawnActionData> getSpawners() {
        return spawners;
    }
}
