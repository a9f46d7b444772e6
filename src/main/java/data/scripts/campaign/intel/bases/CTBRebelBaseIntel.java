/*
 * Runs a rebel base in one star system as campaign intel. The constructor builds a station fleet
 * at a picked orbit and spawns four guard fleets. It also registers the object as intel and as a
 * listener, attaches it to the station as an every-frame script, and picks a first raid target.
 * advanceImpl then reveals the intel once the player shares the base's location, and on each 20–40
 * day tick it retargets and may launch a multi-fleet raid on a system with ctb_trader markets.
 * Raid state lives in CTBRebelBaseManager's raiding flag and in raidFleets, which battle and
 * despawn callbacks shrink until the raid counts as defeated. Destroying the station ends the
 * intel and can pay the player.
 */
package data.scripts.campaign.intel.bases;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.DebugFlags;
import com.fs.starfarer.api.impl.campaign.NPCHassler;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.fleets.RouteLocationCalculator;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.impl.campaign.intel.bases.PirateBaseManager;
import com.fs.starfarer.api.impl.campaign.missions.hub.HubMissionWithTriggers;
import com.fs.starfarer.api.impl.campaign.procgen.MarkovNames;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantSeededFleetManager;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantThemeGenerator;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBCommonImportantIntel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

public class CTBRebelBaseIntel extends BaseIntelPlugin implements EveryFrameScript, FleetEventListener {
    public static String MEM_FLAG = "$core_pirateBase";

    /**
     * Linear scan over every registered intel of this class, comparing systems by identity;
     * returns the first match, or null when no base sits in that system.
     */
    public static CTBRebelBaseIntel getIntelFor(StarSystemAPI system) {
        for (IntelInfoPlugin intel : Global.getSector().getIntelManager().getIntel(CTBRebelBaseIntel.class)) {
            if (((CTBRebelBaseIntel) intel).getSystem() == system) return (CTBRebelBaseIntel) intel;
        }
        return null;
    }
    /**
     * Same scan as the system lookup, but matched by identity against the station entity, so only
     * the exact station token finds its intel.
     */
    public static CTBRebelBaseIntel getIntelFor(SectorEntityToken station) {
        for (IntelInfoPlugin intel : Global.getSector().getIntelManager().getIntel(CTBRebelBaseIntel.class)) {
            if (((CTBRebelBaseIntel) intel).getEntity() == station) return (CTBRebelBaseIntel) intel;
        }
        return null;
    }
    /**
     * Identity-only marker sent with the update that reports the base as discovered; it carries no
     * data.
     */
    public static Object DISCOVERED_PARAM = new Object();
    public static Logger log = Global.getLogger(CTBRebelBaseIntel.class);
    /**
     * System holding the base; raids launch from here and it is marked as recently used when the
     * base dies.
     */
    protected StarSystemAPI system;
    /**
     * The station fleet once built. Most UI methods dereference it, so they assume the constructor
     * got past placement.
     */
    protected SectorEntityToken entity;
    protected float elapsedDays = 0f;
    /**
     * Divisor for getTimeRemainingFraction; with elapsedDays at 9, the fraction is 1 - 9/45 = 0.8.
     */
    protected float duration = 45f;
    /**
     * Drives the roughly monthly logic in advanceImpl. Each elapse falls somewhere between 20 and
     * 40 days.
     */
    protected IntervalUtil monthlyInterval = new IntervalUtil(20f, 40f);

    protected int raidTimeoutMonths = 0;

    public SectorEntityToken getBase() {
        return entity;
    }

    /**
     * Builds and places the station, names it, and registers this intel and its listeners. It then
     * spawns guards, attaches itself as the station's script and may start a raid at once. Two
     * early exits: no candidate location, or no name within ten tries. Both call endImmediately,
     * and the second also despawns the already spawned station.
     */
    public CTBRebelBaseIntel(StarSystemAPI system, String factionId) {
        this.system = system;

        // Equal weights across six location kinds, so each qualifying spot in the system is
        // equally likely whatever its kind.
        LinkedHashMap<BaseThemeGenerator.LocationType, Float> weights = new LinkedHashMap<BaseThemeGenerator.LocationType, Float>();
        weights.put(BaseThemeGenerator.LocationType.IN_ASTEROID_BELT, 10f);
        weights.put(BaseThemeGenerator.LocationType.IN_ASTEROID_FIELD, 10f);
        weights.put(BaseThemeGenerator.LocationType.IN_RING, 10f);

        weights.put(BaseThemeGenerator.LocationType.IN_SMALL_NEBULA, 10f);

        weights.put(BaseThemeGenerator.LocationType.GAS_GIANT_ORBIT, 10f);
        weights.put(BaseThemeGenerator.LocationType.PLANET_ORBIT, 10f);

        WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs = BaseThemeGenerator.getLocations(null, system, null, 100f, weights);
        BaseThemeGenerator.EntityLocation loc = locs.pick();
        // With no candidate spot there is nowhere to put the station, so the intel ends before any
        // fleet is created.
        if (loc == null) {
            endImmediately();
            return;
        }

        // The station starts as an empty remnant battlestation fleet. The faction is switched to
        // ctb_rebel only after placement.
        CampaignFleetAPI fleet = FleetFactoryV3.createEmptyFleet("remnant", "battlestation", null);
        fleet.setId("ctb_rebel_RandomBase");

        FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "remnant_station2_Damaged");
        fleet.getFleetData().addFleetMember(member);
        // Full combat readiness, so the damaged station hull fights at its cap from the start.
        member.getRepairTracker().setCR(member.getRepairTracker().getMaxCR());

        // Memory flags read by fleet AI: make the station aggressive, forbid jumping and allow
        // disengaging.
        fleet.getMemoryWithoutUpdate().set("$cfai_makeAggressive", true);
        fleet.getMemoryWithoutUpdate().set("$cfai_noJump", true);
        fleet.getMemoryWithoutUpdate().set("$cfai_makeAllowDisengage", true);
        fleet.addTag("neutrino_high");

        // Station mode plus a null AI below keep the fleet fixed on its orbit instead of moving
        // like a normal fleet.
        fleet.setStationMode(true);

        RemnantThemeGenerator.addRemnantStationInteractionConfig(fleet);

        // Abilities are wiped so the transponder is the only one. Turning it on, together with the
        // flat 10000 detected-range bonus, makes the station easy to spot once the player is in
        // the system.
        fleet.clearAbilities();
        fleet.addAbility("transponder");
        fleet.getAbility("transponder").activate();
        fleet.getDetectedRangeMod().modifyFlat("gen", 10000f);
        fleet.setAI(null);

        // The commander is generated by the alpha core officer plugin under the station's current
        // faction id, which is still remnant at this point.
        AICoreOfficerPlugin officerPlugin = Misc.getAICoreOfficerPlugin("alpha_core");
        fleet.setCommander(officerPlugin.createPerson("alpha_core", fleet.getFaction().getId(), new Random()));

        // Fallback placement when the picked spot lacks a point or an orbit.
        if (loc.location == null || loc.orbit == null) {
            if (!system.getPlanets().isEmpty()) {
                // Takes the last planet in the list. With no orbit of its own it gets a
                // 1000-radius, 200-day orbit around the system center.
                PlanetAPI p = system.getPlanets().get(system.getPlanets().size() - 1);
                system.spawnFleet(p, 0, 0, fleet);
                if (p.getOrbit() == null) {
                    fleet.setCircularOrbit(system.getCenter(), 0, 1000, 200);
                } else {
                    // Otherwise it orbits the planet's focus at the planet-to-star distance plus
                    // 1000, with the planet's period. A planet 4000 from the star gives radius
                    // 5000.
                    fleet.setCircularOrbit(p.getOrbit().getFocus(), 0, Misc.getDistance(p, system.getStar()) + 1000, p.getOrbit().getOrbitalPeriod());
                }

            } else {
                // No planets: the station circles the star at radius 1000 with a 200-day period.
                system.spawnFleet(system.getStar(), 0, 0, fleet);
                fleet.setCircularOrbit(system.getStar(), 0, 1000, 200);
            }
        } else {
            system.spawnFleet(system.createToken(loc.location), 0, 0, fleet);
            fleet.setOrbit(loc.orbit);
        }

        // entity is set before the name check, so a failed name still leaves it pointing at a
        // despawned fleet.
        entity = fleet;
        fleet.setFaction("ctb_rebel");

        String name = generateName();
        // generateName returns null after ten rejected attempts. The station is then removed and
        // the intel ends before any listeners or guards are added.
        if (name == null) {
            fleet.despawn();
            endImmediately();
            return;
        }

        entity.setName(name);

        // Replaces the plain orbit with a spinning one at -5, so the station also rotates.
        BaseThemeGenerator.convertOrbitWithSpin(entity, -5f);

        // A discoverable entity drives getName, getMapLocation and the description toward their
        // unknown-location variants.
        entity.setSensorProfile(1f);
        entity.setDiscoverable(true);

        // addIntel stamps the intel, and clearing timestamp right after makes isHidden return true
        // until makeKnown re-adds it on discovery.
        Global.getSector().getIntelManager().addIntel(this, true);
        timestamp = null;

        // Global listener registration, undone in notifyEnding. The station fleet's own event
        // listener is attached later, in advanceImpl.
        Global.getSector().getListenerManager().addListener(this);


        {
            // First guard at level 2, set to alternate between orbiting the station and the first
            // jump point. It appears in-system only if the player is in this system and not in
            // hyperspace; the same test decides placement for every guard below. Both jump-point
            // guards call getJumpPoints().get(...), so the system needs at least one jump point
            // here.
            CampaignFleetAPI guard = createFleet(system, Misc.random,
                    !Global.getSector().getPlayerFleet().isInHyperspace()
                    && system == Global.getSector().getPlayerFleet().getStarSystem(), false, 2);
            guard.addScript(new guardFleetScript(guard, fleet, (SectorEntityToken) system.getJumpPoints().get(0), false));
        }
        {
            CampaignFleetAPI guard = createFleet(system, Misc.random,
                    !Global.getSector().getPlayerFleet().isInHyperspace()
                    && system == Global.getSector().getPlayerFleet().getStarSystem(), false, 2);
            // Second level-2 guard, tied to the last jump point. With a single jump point both
            // guards share it.
            guard.addScript(new guardFleetScript(guard, fleet, (SectorEntityToken) system.getJumpPoints().get(system.getJumpPoints().size() - 1), false));
        }
        {
            // Level-4 guard whose source and orbit target are both the station, so it stays near
            // the base.
            CampaignFleetAPI guard = createFleet(system, Misc.random,
                    !Global.getSector().getPlayerFleet().isInHyperspace()
                    && system == Global.getSector().getPlayerFleet().getStarSystem(), false, 4);
            guard.addScript(new guardFleetScript(guard, entity, entity, false));
        }
        {
            // Level 8 exceeds createFleet's guard cap of 5, so this guard is built at level 5 with
            // averageSMods 3.
            CampaignFleetAPI guard = createFleet(system, Misc.random,
                    !Global.getSector().getPlayerFleet().isInHyperspace()
                    && system == Global.getSector().getPlayerFleet().getStarSystem(), false, 8);
            guard.addScript(new guardFleetScript(guard, entity, entity, false));
        }
        // The station carries this intel as its script, so advanceImpl runs only while the station
        // is in play.
        fleet.addScript(this);
        // Must follow the guard setup: the raid check right below needs target, and pickTarget
        // reads entity's hyperspace location.
        updateTarget();

        // Developer mode only: adds a separate notice intel pointing at the base so it can be
        // found quickly.
        if(Global.getSettings().isDevMode()) {
            HashSet<String> tags = new HashSet<String>(Arrays.asList("Accepted"));
            CTBCommonImportantIntel intel =
                    new CTBCommonImportantIntel(0,
                            new CTBCommonImportantIntel.CTBIntelStringCreator() {
                                @Override
                                public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
                                    Color h = Misc.getHighlightColor();
                                    Color g = Misc.getGrayColor();
                                    Color tc = Misc.getTextColor();
                                    float pad = 3f;
                                    float opad = 10f;
                                    String txt1 = "开发模式显示目标";
                                    info.addPara(txt1, pad);
                                }
                                @Override
                                public String getTitle() {
                                    return "目标位置";
                                }
                                @Override
                                public String getName(boolean isEnd) {
                                    return "目标";
                                }
                            },
                            tags, null, getBase(),Global.getSector().getFaction("ctb_rebel").getCrest(),"$CTBRebelBaseNoticeIntel");
            if (!intel.isDone()) {
                Global.getSector().getIntelManager().addIntel(intel, false, null);
                Global.getSector().addScript(intel);
            }
        }

        // Flags the system center so base placement treats this system as recently used.
        system.getCenter().getMemoryWithoutUpdate().set(PirateBaseManager.RECENTLY_USED_FOR_BASE, true);

        // Raids can start at construction without the 60- and 120-day gates that advanceImpl
        // applies to later raids.
        if (target != null && canStartNewRaid()) {
            startRaid(target);
        }

        // Registers data under the ctb_rebel, ctb_red_crystal and base keys; notifyEnding unsets
        // the same keys.
        CjyToolClass.setCombatItemData("ctb_rebel","ctb_red_crystal",24,"base",true);
    }

    /**
     * Hidden while timestamp is null, which the constructor forces and makeKnown reverses.
     */
    @Override
    public boolean isHidden() {
        if (super.isHidden())
            return true;
        return timestamp == null;
    }

    /**
     * True after the last raid ended through losses. Only the description text reads it, and
     * startRaid and stopRaid reset it.
     */
    boolean raiderDefeated = false;

    /**
     * Dropping fleets from raidFleets does not remove them from the sector. Their guard scripts
     * stop seeing them in the list and move on to despawn checks.
     */
    public void stopRaid() {
        if (!raidFleets.isEmpty()) {
            raidFleets.clear();
        }
        CTBRebelBaseManager.getInstance().setRaiding(false);
        raiderDefeated = false;
    }

    /**
     * Raid intensity, bumped when a raid starts and lowered by one, to at least 1, when a raid is
     * beaten.
     */
    int raidLevel = 0;

    /**
     * Starts a raid only if the target holds a ctb_trader market, the base's system has a jump
     * point, and a route jump point toward the target exists; otherwise it falls back to stopRaid.
     * Fleets spawn near the target, not the base. The level goes up before spawning and again
     * after. From 0 this gives 1 and 3 fleets, then 2; next raid 3 and 5 fleets, then 4; from then
     * on 5 and 7 fleets, leaving the level at 6.
     */
    public void startRaid(StarSystemAPI target) {
        if (!raidFleets.isEmpty()) {
            raidFleets.clear();
        }

        // Any one ctb_trader market is enough; other factions' markets in the target do not count.
        boolean hasTargets = false;
        for (MarketAPI curr : Misc.getMarketsInLocation(target)) {
            if (curr.getFaction().getId().equals("ctb_trader")) {
                hasTargets = true;
                break;
            }
        }
        if (!hasTargets) {
            stopRaid();
            return;
        }

        // Sets the manager's shared raiding flag, which blocks canStartNewRaid and triggers the
        // penalty getters, until stopRaid or a defeat clears it.
        CTBRebelBaseManager.getInstance().setRaiding(true);

        // Nearest jump point to the station, by straight distance inside the base's system.
        JumpPointAPI gather = null;
        List<JumpPointAPI> points = system.getEntities(JumpPointAPI.class);
        float min = Float.MAX_VALUE;
        for (JumpPointAPI curr : points) {
            float dist = Misc.getDistance(entity.getLocation(), curr.getLocation());
            if (dist < min) {
                min = dist;
                gather = curr;
            }
        }

        JumpPointAPI api = RouteLocationCalculator.findJumpPointToUse(getFactionForUIColors(), target.getCenter());
        if (gather == null || api == null) {
            stopRaid();
            return;
        }

        Random random = new Random();

        raidLevel = (int) Math.min(5, raidLevel + 1);
        // Fleet count is the clamped level plus 2, so 3 to 7 fleets.
        int fleetNum = raidLevel + 2;
        for (int i = 0; i < fleetNum; i++) {
            CampaignFleetAPI raidFleet = createFleet(target, random,
                    !Global.getSector().getPlayerFleet().isInHyperspace()
                    && target == Global.getSector().getPlayerFleet().getStarSystem(), true, raidLevel);
            if (raidFleet != null) raidFleets.add(raidFleet);
        }

        // If every createFleet call returned null, the raid is cancelled and the raiding flag
        // reset.
        raiderDefeated = false;
        if (raidFleets.isEmpty()) {
            stopRaid();
            return;
        }

        // Start time of this raid, read by advanceImpl's 30-day raid timeout and its 120-day gap
        // between raids.
        raidTimeStamp = Global.getSector().getClock().getTimestamp();
        raidLevel++;
    }

    /**
     * Live raid fleets. Battle and despawn callbacks remove entries, and guard scripts check
     * membership to know whether a raider is still on duty.
     */
    final List<CampaignFleetAPI> raidFleets = new ArrayList<CampaignFleetAPI>();
    public static final String CTB_PAYMENT_KEY = "$CTB_Payment";
    /**
     * Memory flag marking a fleet as a raider for the battle and despawn callbacks.
     */
    public static final String CTB_RAIDER_KEY = "$CTB_isRaider";

    /**
     * Builds one ctb_rebel fleet for guard or raid duty, places it in the system or at its
     * hyperspace anchor, and gives raiders assignments and scripts. Level must be at least 1
     * because it bounds random.nextInt(2 * level). Returns null when the fleet factory yields
     * none.
     */
    public CampaignFleetAPI createFleet(StarSystemAPI system, Random random, boolean playerInSys, boolean isRaider, int level) {
        // Combat points stay at 1, so the ships in addShips, not the point budget, set the fleet's
        // content.
        int combatPoints = 1;
        String type = "raider";
        FleetParamsV3 params = new FleetParamsV3(
                getBase().getMarket(),
                system.getLocation(),
                "remnant",
                1f,
                type,
                combatPoints,
                0f,
                0f,
                0f,
                0f,
                0f,
                1.5f
        );
        params.random = random;

        // Automated variants, all at weight 10, so each is equally likely.
        WeightedRandomPicker<String> picker = new WeightedRandomPicker<>(random);
        picker.add("ctb_gaecof_auto_Standard", 10f);
        picker.add("ctb_gaecof_auto_Release", 10f);

        picker.add("ctb_bexhed_auto_Standard", 10f);
        picker.add("ctb_bexhed_auto_Release", 10f);

        picker.add("ctb_gaecof2_auto_Standard", 10f);
        picker.add("ctb_gaecof2_auto_Release", 10f);

        picker.add("ctb_bexhed2_auto_Standard", 10f);
        picker.add("ctb_bexhed2_auto_Release", 10f);

        // Levels beyond the cap become s-mods. Raiders cap at 4, guards at 5; both are then set to
        // 5. A raider at level 5 gets averageSMods 1. A guard at level 8 gets min(3, 3) = 3.
        if (isRaider) {
            if (level > 4) {
                int s = Math.min(3, level - 4);
                level = 5;
                if (s > 0) params.averageSMods = s;
            }
        } else {
            if (level > 5) {
                int s = Math.min(3, level - 5);
                level = 5;
                if (s > 0) params.averageSMods = s;
            }
        }

        // Ship count from 2 to 2*level+1. Level 2 gives 2–5 and level 5 gives 2–11.
        int add = 2 + random.nextInt(2 * level);
        params.maxNumShips = add;
        List<String> addShip = new ArrayList<String>();

        // Non-automated versions of the same hulls; exactly one is drawn, ahead of the automated
        // ships.
        WeightedRandomPicker<String> picker2 = new WeightedRandomPicker<>(random);
        picker2.add("ctb_gaecof_Standard", 10f);
        picker2.add("ctb_gaecof_Release", 10f);

        picker2.add("ctb_bexhed_Standard", 10f);
        picker2.add("ctb_bexhed_Release", 10f);

        picker2.add("ctb_gaecof2_Standard", 10f);
        picker2.add("ctb_gaecof2_Release", 10f);

        picker2.add("ctb_bexhed2_Standard", 10f);
        picker2.add("ctb_bexhed2_Release", 10f);

        addShip.add(picker2.pick());

        // Adds add automated picks while the picker has entries, so the list usually ends with
        // add+1 variant ids.
        while (!picker.isEmpty() && add > 0){
            addShip.add(picker.pick());
            add--;
        }

        params.addShips = addShip;

        // Officers come from beta or gamma AI cores, and phase ships are banned.
        params.aiCores = HubMissionWithTriggers.OfficerQuality.AI_BETA_OR_GAMMA;

        params.banPhaseShipsEtc = true;
        // Presumably keeps the factory from filling the fleet with ships beyond the listed ones.
        params.blockFallback = true;


        CampaignFleetAPI fleet = FleetFactoryV3.createFleet(params);

        if (fleet == null) {
            return null;
        }

        // spawn point and raid destinations: jump points, plus planets once spawned inside the system
        WeightedRandomPicker<SectorEntityToken> jumpPoints = new WeightedRandomPicker<>(random);
        for (SectorEntityToken j : system.getJumpPoints()) {
            jumpPoints.add(j, 10f);
        }

        // Spawns inside the system for nextInt outcomes 0–5, six in ten, and only when the player
        // is not already there; otherwise the fleet appears at the hyperspace anchor.
        if (!playerInSys && random.nextInt(10) <= 5) {
            LocationAPI location = jumpPoints.pick().getContainingLocation();
            location.addEntity(fleet);

            // Planets join the pool only for in-system spawns, at weight 1 against 10 per jump
            // point.
            for(PlanetAPI p : system.getPlanets()) {
                jumpPoints.add(p, 1f);
            }

            if(isRaider) {
                fleet.getMemoryWithoutUpdate().set(CTB_RAIDER_KEY,true);
                fleet.addAssignment(FleetAssignment.RAID_SYSTEM, jumpPoints.pick(), 30f);
            }

        } else {
            // Hyperspace spawn at the system's anchor. Raiders then travel to a picked jump point
            // before raiding, and each of those assignments lasts 30 days.
            Global.getSector().getHyperspace().addEntity(fleet);
            fleet.setLocation(system.getHyperspaceAnchor().getLocationInHyperspace().x,
                              system.getHyperspaceAnchor().getLocationInHyperspace().y);

            if(isRaider) {
                fleet.getMemoryWithoutUpdate().set(CTB_RAIDER_KEY,true);
                fleet.addAssignment(FleetAssignment.GO_TO_LOCATION, jumpPoints.pick(), 30f);
                fleet.addAssignment(FleetAssignment.RAID_SYSTEM, jumpPoints.pick(), 30f);
            }

        }

        // Applies the remnant fleet setup before the faction is changed below.
        RemnantSeededFleetManager.initRemnantFleetProperties(random, fleet, false);
        fleet.setFacing(random.nextFloat() * 360f);


        // Raiders also harass the player in the target system, and get a guard script in raider
        // mode that despawns them after the raid.
        if (isRaider) {
            fleet.addScript(new NPCHassler(fleet, system));
            fleet.addScript(new guardFleetScript(fleet, entity, null, true));
        }

        // Records the base's id as the fleet's source.
        fleet.getMemoryWithoutUpdate().set("$sourceId", getBase().getId());
        fleet.setFaction("ctb_rebel", true);
        // The generated captain both commands the fleet and flies the flagship.
        PersonAPI cap = creatCap();
        fleet.setCommander(cap);
        fleet.getFlagship().setCaptain(cap);
        // Payment flag set on every fleet from this method, guard or raider.
        fleet.getMemoryWithoutUpdate().set(CTB_PAYMENT_KEY,true);
        return fleet;
    }

    /**
     * Random female person of the ctb_rebel faction with five combat skills set to level 1.
     */
    public static PersonAPI creatCap() {

        PersonAPI person = Global.getSector().getFaction("ctb_rebel").createRandomPerson(FullName.Gender.FEMALE);
        person.getStats().setSkillLevel("energy_weapon_mastery", 1);
        person.getStats().setSkillLevel("coordinated_maneuvers",1);
        person.getStats().setSkillLevel("electronic_warfare",    1);
        person.getStats().setSkillLevel("flux_regulation",       1);
        person.getStats().setSkillLevel("damage_control",        1);


        return person;

    }

    public StarSystemAPI getSystem() {
        return system;
    }

    public CampaignFleetAPI getAddedListenerTo() {
        return addedListenerTo;
    }

    /**
     * Fleet that currently has this intel as its event listener; advanceImpl moves the listener if
     * entity changes.
     */
    protected CampaignFleetAPI addedListenerTo = null;
    @Override
    protected void advanceImpl(float amount) {
        // Per-frame driver. It ends the intel when the station is gone, reveals it when the player
        // shares its location, and keeps the listener on the station. Every 20–40 days it times
        // out long raids, retargets and may start a raid.
        if (isEnded() || isEnding()) return;

        // A missing or dead station ends everything at once and marks the system as recently used.
        if (entity == null || !entity.isAlive()) {
            endImmediately();
            PirateBaseManager.markRecentlyUsedForBase(system);
            return;
        }

        float days = Global.getSector().getClock().convertToDays(amount);

        // Discovery happens when the player is in the station's location while the intel is still
        // hidden.
        if (getPlayerVisibleTimestamp() == null &&
                entity.isInCurrentLocation() && isHidden()) {
            makeKnown();
            sendUpdateIfPlayerHasIntel(DISCOVERED_PARAM, false);
        }

        // The cast assumes entity is always the station fleet built in the constructor.
        CampaignFleetAPI fleet = (CampaignFleetAPI) entity;
        if (fleet != null && addedListenerTo != fleet) {
            if (addedListenerTo != null) {
                addedListenerTo.removeEventListener(this);
            }
            fleet.addEventListener(this);
            addedListenerTo = fleet;
        }

        // Drops the target once no market there qualifies under affectsMarket; the next tick picks
        // a new one.
        if (target != null && getAffectedMarkets(target).isEmpty()) {
            clearTarget();
        }

        // Debug flag runs the clock 100 times faster, so a 30-day tick arrives after about 0.3
        // days.
        if (DebugFlags.RAID_DEBUG) days *= 100f;
        monthlyInterval.advance(days);
        if (monthlyInterval.intervalElapsed()) {

            // A raid older than 30 days is ended here, and the return skips retargeting until the
            // next tick.
            if (CTBRebelBaseManager.getInstance().isRaiding()) {
                if (Global.getSector().getClock().getElapsedDaysSince(raidTimeStamp) > 30) {
                    stopRaid();
                    return;
                }
            }

            monthsWithSameTarget++;

            // After more than six ticks on one target there is a one-in-five chance per tick to
            // retarget. A missing target is always retargeted.
            if ((monthsWithSameTarget > 6 && (float) Math.random() < 0.2f)
                    || target == null) {
                updateTarget();
            }

            // Later raids need the manager to have run over 60 days and 120 days since the last
            // raid start. Since raidTimeStamp starts at 0, the second condition holds before any
            // raid.
            boolean allowRandomRaids = CTBRebelBaseManager.getInstance().getDaysSinceStart() > 60f
                    && Global.getSector().getClock().getElapsedDaysSince(raidTimeStamp) > 120f;
            if (target != null && canStartNewRaid()) {
                if(Global.getSettings().isDevMode() || allowRandomRaids) startRaid(target);
            }
        }
    }

    private long raidTimeStamp = 0;

    /**
     * The only gate is the manager's shared raiding flag.
     */
    boolean canStartNewRaid() {
        if (CTBRebelBaseManager.getInstance().isRaiding()) return false;

        return true;
    }

    public void makeKnown() {
        makeKnown(null);
    }

    /**
     * Only acts while no player-visible timestamp exists. Removing and re-adding the intel gives
     * it a fresh timestamp, which ends isHidden.
     */
    public void makeKnown(TextPanelAPI text) {
        if (getPlayerVisibleTimestamp() == null) {
            Global.getSector().getIntelManager().removeIntel(this);
            Global.getSector().getIntelManager().addIntel(this, text == null, text);
        }
    }

    /**
     * Elapsed over duration: 9 of 45 days leaves 0.8, and values below zero are not clamped.
     */
    public float getTimeRemainingFraction() {
        float f = 1f - elapsedDays / duration;
        return f;
    }

    /**
     * Tears down in order: global listener, the data set in the constructor, the raid, then the
     * target.
     */
    @Override
    protected void notifyEnding() {
        super.notifyEnding();

        log.info(String.format("Removing ctb_rebel base at [%s]", system.getName()));

        Global.getSector().getListenerManager().removeListener(this);
        CjyToolClass.unSetCombatItemData("ctb_rebel","ctb_red_crystal","base");
        stopRaid();
        clearTarget();
    }

    /**
     * Removes the intel and tells the manager the base is gone.
     */
    @Override
    protected void notifyEnded() {
        super.notifyEnded();
        Global.getSector().getIntelManager().removeIntel(this);
        CTBRebelBaseManager.getInstance().reportDestroyed();
    }

    /**
     * Handles two cases. A flagged raider leaving lowers raidFleets and may end the raid. The
     * station leaving ends the intel and can pay the player.
     */
    public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
        // A flagged fleet not in raidFleets belongs to a raid already dropped; its flag is cleared
        // and nothing else happens.
        if (fleet.getMemoryWithoutUpdate().getBoolean(CTB_RAIDER_KEY)) {
            if(!raidFleets.contains(fleet)) {
                fleet.getMemoryWithoutUpdate().unset(CTB_RAIDER_KEY);
                return;
            } else {
                raidFleets.remove(fleet);
            }
            
            // The raid fails when no raiders remain. At level 5 or above it also fails once fewer
            // than level/4 are left: level 6 gives 1.5, so one survivor ends it. The level then
            // drops by one, to at least 1.
            if(raidFleets.isEmpty() || (raidLevel * 0.25f > 1 && raidFleets.size() < raidLevel * 0.25f)) {
                CTBRebelBaseManager.getInstance().setRaiding(false);
                raiderDefeated = true;
                raidLevel = Math.max(1, raidLevel - 1);
            }
        }
        
        // Only the station fleet reaches here. It fades out and the intel ends after the usual
        // delay.
        if (addedListenerTo != null && fleet == addedListenerTo) {
            Misc.fadeAndExpire(entity);
            endAfterDelay();

            if (reason == CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE &&
                    param instanceof BattleAPI) {
                BattleAPI b = (BattleAPI) param;
                if (b.isPlayerInvolved()) {
                    // Reward is involvement fraction * manager payment * 2, truncated to int, then
                    // multiplied by the station fleet's size count, at least 1. Involvement 0.5 with payment
                    // 10000 gives 10000 per counted unit.
                    int payment = (int) (b.getPlayerInvolvementFraction() *
                                         CTBRebelBaseManager.getInstance().payment * 2f);

                    payment *= Math.max(1, fleet.getFleetSizeCount());
                    CTBRebelBaseManager.getInstance().reportBattle(b.getPlayerInvolvementFraction());

                    // With zero involvement the payment truncates to 0, so neither credits nor
                    // reputation change.
                    if (payment > 0) {
                        Global.getSector().getPlayerFleet().getCargo().getCredits().add(payment);

                        // Fixed +0.05 reputation toward ctb_trader for a paid kill; the 0.01 floor
                        // below never raises it.
                        CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
                        impact.delta = 0.05f;

                        if (impact.delta < 0.01f) impact.delta = 0.01f;

                            Global.getSector().adjustPlayerReputation(
                                    new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM, impact,
                                            null, null, false, true),
                                    "ctb_trader");
                    }

                }
            }

            PirateBaseManager.markRecentlyUsedForBase(system);
        }
    }

    /**
     * After each battle involving the listened fleet, checks the raiders on each side that did not
     * hold the primary winner. A raider counts as lost when its flagship died or its lost fleet
     * points exceed 80% of its current points. It then leaves raidFleets, and the same end rule as
     * the despawn handler decides whether the raid failed.
     */
    public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
        if (isEnded() || isEnding()) return;

        if (!battle.getSnapshotSideOne().contains(primaryWinner)) {
            for (CampaignFleetAPI otherFleet : battle.getSnapshotSideOne()) {
                if (!otherFleet.getMemoryWithoutUpdate().getBoolean(CTB_RAIDER_KEY))
                    continue;

                // Losses are summed until the flagship shows up among them, which counts as a loss
                // on its own. Current points 100 and losses 85 pass the 80 threshold.
                float fp = otherFleet.getFleetPoints();
                float lossFp = 0f;
                boolean flagShipDestroyed = false;
                for (FleetMemberAPI loss : Misc.getSnapshotMembersLost(otherFleet)) {
                    if (otherFleet.getFlagship() == loss) {
                        flagShipDestroyed = true;
                        break;
                    }
                    lossFp += loss.getFleetPointCost();
                }
                if (flagShipDestroyed || lossFp > fp * 0.8f) {
                    otherFleet.getMemoryWithoutUpdate().unset(CTB_RAIDER_KEY);
                    raidFleets.remove(otherFleet);
                }
            }
        }

        // Same check for side two. Neither side holding the winner makes both sides be checked.
        if (!battle.getSnapshotSideTwo().contains(primaryWinner)) {
            for (CampaignFleetAPI otherFleet : battle.getSnapshotSideTwo()) {
                if (!otherFleet.getMemoryWithoutUpdate().getBoolean(CTB_RAIDER_KEY))
                    continue;

                float fp = otherFleet.getFleetPoints();
                float lossFp = 0f;
                boolean flagShipDestroyed = false;
                for (FleetMemberAPI loss : Misc.getSnapshotMembersLost(otherFleet)) {
                    if (otherFleet.getFlagship() == loss) {
                        flagShipDestroyed = true;
                        break;
                    }
                    lossFp += loss.getFleetPointCost();
                }
                if (flagShipDestroyed || lossFp > fp * 0.8f) {
                    otherFleet.getMemoryWithoutUpdate().unset(CTB_RAIDER_KEY);
                    raidFleets.remove(otherFleet);
                }
            }
            
        }

        // Runs after every battle even without raider losses, so an already empty raidFleets
        // lowers raidLevel again.
        if(raidFleets.isEmpty() || (raidLevel * 0.25f > 1 && raidFleets.size() < raidLevel * 0.25f)) {
            CTBRebelBaseManager.getInstance().setRaiding(false);
            raiderDefeated = true;
            raidLevel = Math.max(1, raidLevel - 1);
        }
    }

    public boolean runWhilePaused() {
        return false;
    }

    /**
     * Only adds the bullet indentation and removes it again; no bullet text is written.
     */
    @Override
    protected void addBulletPoints(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        Color h = Misc.getHighlightColor();
        Color g = Misc.getGrayColor();
        float pad = 3f;
        float opad = 10f;

        float initPad = pad;
        if (mode == IntelInfoPlugin.ListInfoMode.IN_DESC) initPad = opad;

        bullet(info);

        unindent(info);
    }

    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        Color c = getTitleColor(mode);
        info.addPara(getName(), c, 0f);
        addBulletPoints(info, mode);
    }

    /**
     * Sort key is the faction's person-name prefix plus the stronghold word, so all such bases
     * sort together.
     */
    @Override
    public String getSortString() {
        String base = Misc.ucFirst(getFactionForUIColors().getPersonNamePrefix());
        return base + " 据点";
    }

    /**
     * Title suffix by priority: ending shows cancelled, a still-discoverable station shows details
     * unknown, otherwise the station's generated name.
     */
    public String getName() {
        String base = Misc.ucFirst(getFactionForUIColors().getPersonNamePrefix());
        String name = entity.getName();
        if (isEnding()) {
            return base + " 据点 - 任务取消";
        } else if (entity.isDiscoverable()) {
            return base + " 据点 - 确切信息不详";
        }
        return base + " 据点 - " + name;
    }

    /**
     * UI colors follow the station's current faction, ctb_rebel after construction.
     */
    @Override
    public FactionAPI getFactionForUIColors() {
        return entity.getFaction();
    }

    public String getSmallDescriptionTitle() {
        return getName();
    }

    /**
     * Describes the base. The manager's rebelUnknow flag picks whether the first line names the
     * faction or says unknown force. Discovery decides whether the defences are described, and
     * raid state picks one recent-events line.
     */
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        Color h = Misc.getHighlightColor();
        Color g = Misc.getGrayColor();
        Color tc = Misc.getTextColor();
        float pad = 3f;
        float opad = 10f;

        FactionAPI faction = entity.getFaction();

        info.addImage(faction.getLogo(), width, 128, opad);

        String theNameOfTheFaction = faction.getDisplayNameHasOrHave();
        LabelAPI label = null;

        // The true branch puts the faction's display name into the first placeholder, and the
        // false branch puts a fixed unknown-force label there. The highlight colors are the same
        // in both.
        if(CTBRebelBaseManager.getInstance().rebelUnknow) {
            label = info.addPara("%s 在 %s 建立了用以袭击 %s 殖民地的基地。", opad, faction.getBaseUIColor(),
                    faction.getDisplayNameWithArticleWithoutArticle(),
                    entity.getContainingLocation().getNameWithLowercaseType(),
                    Global.getSector().getFaction("ctb_trader").getDisplayName());

            label.setHighlightColors(faction.getBaseUIColor(), entity.getStarSystem().getStar().getLightColor(), Global.getSector().getFaction("ctb_trader").getBaseUIColor());
        } else {
            label = info.addPara("%s 在 %s 建立了用以袭击 %s 殖民地的基地。", opad, faction.getBaseUIColor(),
                    "不明势力",
                    entity.getContainingLocation().getNameWithLowercaseType(),
                    Global.getSector().getFaction("ctb_trader").getDisplayName());
            label.setHighlightColors(faction.getBaseUIColor(), entity.getStarSystem().getStar().getLightColor(), Global.getSector().getFaction("ctb_trader").getBaseUIColor());
        }

        // The defence line appears only once the station is no longer discoverable.
        if (!entity.isDiscoverable()) {
            info.addPara("它不仅拥有强大的防御能力，还受到大量舰队的保护。", opad);
        } else {
            info.addPara("你目前尚不清楚这处基地的确切位置与防御战力。", opad);
        }

        info.addSectionHeading("近期事件", faction.getBaseUIColor(), faction.getDarkUIColor(), Alignment.MID, opad);
        // During a raid the text names the target only when it still has affected markets and the
        // base is not ending.
        if(CTBRebelBaseManager.getInstance().isRaiding()) {
            if (target == null) {
            } else if (getAffectedMarkets(target).isEmpty() || isEnding()) {
            } else {
                info.addPara("该基地的突袭舰队目前正在向 " + target.getNameWithLowercaseType() + " 发动袭击。",opad);
            }
        } else {
            // Without a raid, ending beats defeat, which beats a normal return.
            if (isEnding()) {
                info.addPara("突袭行动因前线集结据点被摧毁而终止。", opad);
            } else if (raiderDefeated) {
                info.addPara("上一次的突袭计划遭到了有效的抵抗，突袭舰队被完全消灭。", opad);
            } else {
                info.addPara("突袭舰队已完成任务并返回。", opad);
            }
        }
    }

    public String getIcon() {
        return Global.getSettings().getSpriteName("intel", "CTB_Rebel_Base");
    }

    /**
     * Adds Bounties only when the manager's rebelUnknow flag is false. Colony threats is added
     * only when the target holds a player-faction market.
     */
    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Exploration");
        if(!CTBRebelBaseManager.getInstance().rebelUnknow) tags.add("Bounties");

        if (target != null && !Misc.getMarketsInLocation(target, "player").isEmpty()) {
            tags.add("Colony threats");
        }

        tags.add(entity.getFaction().getId());

        return tags;
    }

    /**
     * While discoverable the map points at the system center, hiding the exact spot.
     */
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        if (entity.isDiscoverable()) {
            return system.getCenter();
        }
        return entity;
    }


    /**
     * Up to ten Markov names. It rejects ones starting with "the ", appends a random postfix after
     * a space, and keeps the first result of 22 characters or fewer. Returns null if all ten fail,
     * which aborts the constructor.
     */
    protected String generateName() {
        MarkovNames.loadIfNeeded();
        MarkovNames.MarkovNameResult build = null;
        for (int i = 0; i < 10; i++) {
            build = MarkovNames.generate(null);
            if (build != null) {
                String test = build.name;
                if (test.toLowerCase().startsWith("the ")) continue;

                String p = pickPostfix();
                if (p != null && !p.isEmpty()) {
                    test += " " + p;
                }
                if (test.length() <= 22) {
                    return test;
                }
            }
        }
        return null;
    }

    /**
     * Six postfixes with equal default weight.
     */
    protected String pickPostfix() {
        WeightedRandomPicker<String> post = new WeightedRandomPicker<String>();
        post.add("堡垒");
        post.add("要塞");
        post.add("空间站");
        post.add("轨道站");
        post.add("补给站");
        post.add("精炼站");

        return post.pick();
    }


    protected int monthsWithSameTarget = 0;
    protected int monthsAtCurrentTier = 0;
    /**
     * Raid target system, chosen by pickTarget and reset by clearTarget.
     */
    protected StarSystemAPI target = null;
    /**
     * Keeps the counter when the pick matches the current target. A new target resets it and
     * creates a CTBRebelActiveIntel for that target and this base.
     */
    public void updateTarget() {
        StarSystemAPI newTarget = pickTarget();
        if (newTarget == target) return;

        clearTarget();
        target = newTarget;
        monthsWithSameTarget = 0;

        if (target != null) {
            CTBRebelActiveIntel active = new CTBRebelActiveIntel(target, this);
        }
    }
    public StarSystemAPI getTarget() {
        return target;
    }
    protected void clearTarget() {
        if (target != null) {
            target = null;
            monthsWithSameTarget = 0;
        }
    }

    /**
     * Markets in the system that pass affectsMarket; an empty list makes advanceImpl drop the
     * target.
     */
    public List<MarketAPI> getAffectedMarkets(StarSystemAPI system) {
        List<MarketAPI> result = new ArrayList<MarketAPI>();
        for (MarketAPI curr : Global.getSector().getEconomy().getMarkets(system)) {
            if (!affectsMarket(curr)) continue;
            result.add(curr);
        }
        return result;
    }

    /**
     * Excludes hidden markets, the station's own faction and the player faction. pickTarget
     * further keeps only ctb_trader.
     */
    public boolean affectsMarket(MarketAPI market) {
        if (market.isHidden()) return false;
        if (market.getFaction() == entity.getFaction()) return false;
        if (market.getFaction().isPlayerFaction()) return false;
        return true;
    }

    public StarSystemAPI getForceTarget() {
        return forceTarget;
    }

    public void setForceTarget(StarSystemAPI forceTarget) {
        this.forceTarget = forceTarget;
    }

    protected StarSystemAPI forceTarget = null;
    /**
     * Weighs each system with markets by the summed size of its eligible ctb_trader markets,
     * scaled by distance from the base. The force target wins whenever it has at least one
     * eligible ctb_trader market. Systems scoring 0 are added at weight 0.
     */
    protected StarSystemAPI pickTarget() {
        WeightedRandomPicker<StarSystemAPI> picker = new WeightedRandomPicker<StarSystemAPI>();

        boolean forceTargetIsValid = false;

        for (StarSystemAPI system : Global.getSector().getEconomy().getStarSystemsWithMarkets()) {

            float score = 0f;
            for (MarketAPI curr : Global.getSector().getEconomy().getMarkets(system)) {
                if (!affectsMarket(curr)) continue;

                if (!curr.getFactionId().equals("ctb_trader")) continue;

                // Validity is set before the activity check, so a forced system counts even when
                // all its markets already have the rebel-activity condition.
                if(system == forceTarget) forceTargetIsValid = true;

                if (curr.hasCondition("ctb_rebel_activity")) continue;

                // Weight is size times a distance factor: full within 10 LY, then down by 0.1 per
                // LY to a floor of 0.1. A size-5 market at 15 LY gives 5 × 0.5 = 2.5, and at 25 LY
                // gives 5 × 0.1 = 0.5.
                float w = curr.getSize();
                float dist = Misc.getDistanceLY(curr.getLocationInHyperspace(), entity.getLocationInHyperspace());
                float mult = 1f - Math.max(0f, dist - 10f) / 10f;
                if (mult < 0.1f) mult = 0.1f;
                if (mult > 1f) mult = 1f;
                w *= mult;

                score += w;
            }
            picker.add(system, score);
        }
        if(forceTargetIsValid) return forceTarget;
        return picker.pick();
    }

    /**
     * Penalty values that apply only while the manager's raiding flag is set: 0.1 accessibility
     * and 1 stability, else 0.
     */
    public float getAccessibilityPenalty() {
        if (CTBRebelBaseManager.getInstance()!=null) {
            if(CTBRebelBaseManager.getInstance().isRaiding()) return 0.1f;
            return 0;
        }
        return 0;
    }

    public float getStabilityPenalty() {
        if (CTBRebelBaseManager.getInstance()!=null) {
            if(CTBRebelBaseManager.getInstance().isRaiding()) return 1f;
            return 0;
        }
        return 0;
    }

    public SectorEntityToken getEntity() {
        return entity;
    }

    /**
     * Per-fleet duty script. Guards keep re-queuing orbits while their source lives. Raiders stay
     * while the raid runs and they remain in raidFleets. Once duty ends, the fleet despawns when
     * away from the player.
     */
    private class guardFleetScript implements EveryFrameScript {
        final CampaignFleetAPI fleet;
        final SectorEntityToken source;
        final SectorEntityToken guard;
        final boolean isRaider;

        /**
         * For jump-point guards, source is the station and guard the jump point. For base guards
         * both are the station. Raiders get the station and null.
         */
        public guardFleetScript(CampaignFleetAPI fleet,SectorEntityToken source, SectorEntityToken guard,boolean isRaider) {
            this.fleet = fleet;
            this.source = source;
            this.guard = guard;
            this.isRaider = isRaider;
        }

        boolean done = false;

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public boolean runWhilePaused() {
            return false;
        }

        @Override
        public void advance(float amount) {
            if (done) return;

            // A dead fleet finishes the script so it stops running.
            if (fleet == null || !fleet.isAlive()) {
                done = true;
                return;
            }

            // still on duty: guards keep their orbit assignments, raiders keep raiding
            if (source != null && source.isAlive() && (!isRaider || (CTBRebelBaseManager.getInstance().isRaiding() && raidFleets.contains(fleet)))) {
                // Guards refill only when idle: 5 days orbiting the source passively, then 20 days
                // orbiting the guard target aggressively. The loop repeats.
                if(!isRaider && fleet.getAssignmentsCopy().isEmpty()){
                    fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE,source,5f);
                    fleet.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE,guard,20f);
                }
                return;
            }

            // Off duty in hyperspace, the fleet despawns when the player is in a system or more
            // than 10 LY away in hyperspace.
            if (fleet.isInHyperspace()) {
                if (Global.getSector().getPlayerFleet().isInHyperspace()) {
                    if (Misc.getDistanceLY(fleet, Global.getSector().getPlayerFleet()) > 10f) {
                        fleet.despawn(CampaignEventListener.FleetDespawnReason.PLAYER_FAR_AWAY, null);
                        done = true;
                    }
                } else {
                    fleet.despawn(CampaignEventListener.FleetDespawnReason.PLAYER_FAR_AWAY, null);
                    done = true;
                }
            } else if (Global.getSector().getPlayerFleet().isInHyperspace() ||
                    Global.getSector().getPlayerFleet().getStarSystem() != fleet.getStarSystem()){
                // Off duty in a system, the fleet despawns when the player is in hyperspace or in
                // another system.
                fleet.despawn(CampaignEventListener.FleetDespawnReason.PLAYER_FAR_AWAY, null);
                done = true;
            }
        }
    }

}
