/*
 * Mission intel whose text comes from a supplied CTBIntelStringCreator and whose tags, arrows, map
 * location and icon are fixed at construction. The constructor can raise a trigger flag in sector
 * memory. advanceImpl ends the intel once a positive day limit passes or once that flag no longer
 * reads true. addMissionFleet can attach a spawned fleet, which advanceImpl then watches. When the
 * fleet is gone, despawning, or no longer led by its recorded flagship, the intel can schedule its
 * own end and raise a one-shot memory flag. A delayed end also despawns the fleet, and notifyEnded
 * drops the intel from the sector's scripts.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantSeededFleetManager;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.util.List;
import java.util.Random;
import java.util.Set;

public class CTBCommonImportantIntel extends BaseIntelPlugin {

    /**
     * Sector clock timestamp taken at creation; the day limit in advanceImpl is measured from it.
     */
    private long timestamps;
    /**
     * Days before the intel ends on its own; zero or a negative value turns the time limit off.
     */
    private float removeDelay;
    /**
     * Sector memory key set true at construction; the intel ends on the next advance once the key
     * stops reading true.
     */
    private final String triggerKey;
    private final CTBIntelStringCreator SmallDescriptionCreator;
    private final Set<String> IntelTags;
    private final List<ArrowData> ArrowData;
    private SectorEntityToken MapLocation;
    private final String Icon;

    public CTBCommonImportantIntel(float daysToRemove, CTBCommonImportantIntel.CTBIntelStringCreator SmallDescriptionCreator, Set<String> IntelTags, List<ArrowData> ArrowData, SectorEntityToken MapLocation, String Icon, String triggerKey) {
        timestamps = Global.getSector().getClock().getTimestamp();
        removeDelay = daysToRemove;
        this.SmallDescriptionCreator = SmallDescriptionCreator;
        this.IntelTags = IntelTags;
        this.ArrowData = ArrowData;
        this.MapLocation = MapLocation;
        this.Icon = Icon;
        this.triggerKey = triggerKey;
        // The flag is raised right away so the check in advanceImpl does not end the intel on its
        // first advance; a null key skips both this step and that check.
        if (triggerKey != null) {
            Global.getSector().getMemoryWithoutUpdate().set(triggerKey, true);
        }
    }

    @Override
    protected void advanceImpl(float amount) {
        // Example: with daysToRemove 30, the intel ends on the first advance more than 30 days
        // after construction.
        if (this.removeDelay > 0 && Global.getSector().getClock().getElapsedDaysSince(timestamps) > this.removeDelay) {
            endImmediately();
        }
        if (triggerKey != null) {
            if (!Global.getSector().getMemoryWithoutUpdate().getBoolean(triggerKey)) endImmediately();
        }
        // Before addMissionFleet runs, fleet is null but both follow-up actions are off, so
        // nothing happens. The flagship test catches a fleet that has lost its recorded flagship
        // even though the fleet object still exists.
        if (fleet == null || ((flagship != null) && (fleet.getFlagship() != flagship)) || fleet.isDespawning()) {
            // The flag is cleared after scheduling so endAfterDelay, which also despawns the
            // fleet, runs only once.
            if (endIntelIfNoFleet) {
                endAfterDelay(noFleetEndDelay);
                endIntelIfNoFleet = false;
            }
            // Nulling the key after setting it makes this a one-shot signal for whatever reads
            // that key.
            if (noFleetMemoryKey != null) {
                Global.getSector().getMemoryWithoutUpdate().set(noFleetMemoryKey, true);
                noFleetMemoryKey = null;
            }
        }
    }

    @Override
    public void endAfterDelay(float days) {
        // Despawning here means any delayed end, whether from advanceImpl or another caller,
        // removes the mission fleet without waiting for the delay.
        super.endAfterDelay(days);
        despawnFleet();
    }

    @Override
    protected void notifyEnded() {
        super.notifyEnded();
        Global.getSector().removeScript(this);
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        info.addPara(this.getName(), this.getTitleColor(mode), 0f);
        this.addBulletPoints(info, mode);
    }

    @Override
    public String getSmallDescriptionTitle() {
        return this.SmallDescriptionCreator.getTitle();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        SmallDescriptionCreator.createSmallDescription(info, width, height);
        this.addBulletPoints(info, ListInfoMode.IN_DESC);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        return this.IntelTags;
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map) {
        return this.ArrowData;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        return this.MapLocation;
    }

    @Override
    public String getIcon() {
        return this.Icon;
    }

    @Override
    public String getName() {
        // The creator is told whether the intel is ended or ending, so it can word the name to
        // match.
        return SmallDescriptionCreator.getName(isEnded() || isEnding());
    }

    /**
     * Mission fleet state; all of it keeps these defaults until addMissionFleet fills it in.
     */
    private CampaignFleetAPI fleet = null;
    private boolean endIntelIfNoFleet = false;
    private float noFleetEndDelay = 0;
    private String noFleetMemoryKey = null;
    private FleetMemberAPI flagship = null;

    public CampaignFleetAPI getFleet() {
        return this.fleet;
    }

    public void despawnFleet() {
        if (fleet != null) {
            fleet.despawn();
        }
    }

    /**
     * The system must be non-null, because creatMissionFleet returns null without one and the
     * flagship is read from the result at once. The flagship is kept so advanceImpl can tell when
     * it changes, and endDelay is the number of days passed to endAfterDelay once the fleet is
     * lost.
     */
    public void addMissionFleet(StarSystemAPI system, List<Object> params, SectorEntityToken anchor, String faction, float shipQuality, boolean endIfDestroyed, float endDelay, String noFleetMemoryKey) {
        fleet = creatMissionFleet(system, params, anchor, faction, shipQuality);
        this.endIntelIfNoFleet = endIfDestroyed;
        this.noFleetEndDelay = endDelay;
        this.noFleetMemoryKey = noFleetMemoryKey;
        this.flagship = fleet.getFlagship();
    }

    // params: 0 fleet type, 1 combat points, 2 drop data, 3 flag (read but unused), 4 flagship variant id, 5 fleet memory key
    protected CampaignFleetAPI creatMissionFleet(StarSystemAPI system, List<Object> params, SectorEntityToken anchor, String faction, float shipQuality) {
        // No system means nothing is spawned.
        if (system == null) return null;
        // Index 0 must be a String and index 1 an Integer; any other type fails these casts.
        String size = (String) params.get(0);
        int combatpts = (int) params.get(1);
        // Only the fleet type and combat points are set from params; the six trailing numeric
        // arguments are all zero.
        FleetParamsV3 param = new FleetParamsV3(
                null,
                null,
                faction,
                shipQuality,
                size,
                combatpts,
                0f,
                0f,
                0f,
                0f,
                0f,
                0f
        );
        CampaignFleetAPI fleet = FleetFactoryV3.createFleet(param);
        // The fleet spawns at the anchor's position with no offset.
        system.spawnFleet(anchor, 0f, 0f, fleet);
        if (faction.equals("remnant")) {
            // Remnant fleets get their faction-specific setup from a fresh, unseeded Random.
            RemnantSeededFleetManager.initRemnantFleetProperties(new Random(), fleet, false);
        }
        if (params.get(2) != null && params.get(2) instanceof SalvageEntityGenDataSpec.DropData) {
            // The same drop data is added to both the random drops and the value drops.
            fleet.getDropRandom().add((SalvageEntityGenDataSpec.DropData) params.get(2));
            fleet.getDropValue().add((SalvageEntityGenDataSpec.DropData) params.get(2));
        }
        // A null variant id, or one containing "none" anywhere, keeps the generated flagship.
        if (params.get(4) != null && !((String) params.get(4)).contains("none")) {
            FleetMemberAPI Member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, (String) params.get(4));
            Member.getRepairTracker().setCrashMothballed(false);
            Member.getRepairTracker().setMothballed(false);
            // The new ship joins un-mothballed at 0.7 combat readiness, with the same owner as the
            // old flagship.
            Member.getRepairTracker().setCR(0.7f);
            Member.setOwner(fleet.getFlagship().getOwner());
            fleet.getFleetData().addFleetMember(Member);
            // The captain moves from the old flagship to the new ship and the flagship mark is
            // swapped, then the member list is sorted again.
            PersonAPI cap = fleet.getFlagship().getCaptain();
            fleet.getFlagship().setCaptain(null);
            fleet.getFlagship().setFlagship(false);
            if (cap != null) Member.setCaptain(cap);
            Member.setFlagship(true);
            fleet.getFleetData().sort();
        }
        // Even unused, index 3 must hold a non-null Boolean, because the cast unboxes it.
        boolean stop = (boolean) params.get(3);
        // Index 5 uses contentEquals, so only the exact string "none" is skipped, unlike the
        // substring test on index 4; the key is set true in both memory views.
        if (params.get(5) != null && !((String) params.get(5)).contentEquals("none")) {
            fleet.getMemory().set((String) params.get(5), true);
            fleet.getMemoryWithoutUpdate().set((String) params.get(5), true);
        }

        return fleet;
    }

    /**
     * Callback that supplies all of the intel's text; the description method gets the tooltip and
     * the panel size.
     */
    public interface CTBIntelStringCreator {
        void createSmallDescription(TooltipMakerAPI tooltip, float width, float height);

        String getTitle();

        String getName(boolean ended);
    }

}
