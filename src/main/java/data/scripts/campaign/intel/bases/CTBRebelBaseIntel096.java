/*
 * Spawns a hostile station in a star system, guards it with four escort fleets, and tracks it as a
 * hidden intel entry that periodically sends raid fleets against systems holding "ctb_trader"
 * markets. The constructor places and names the station, registers the intel and a global
 * listener, creates the guards, picks a first target and may start a raid at once. advanceImpl
 * reveals the base, caps raid length, and on roughly monthly ticks picks new targets and starts
 * raids. Fleet despawn and battle callbacks shrink raidFleets, and destroying the station ends the
 * intel and pays the player. Raid state is shared through CTBRebelBaseManager, so only one raid
 * runs at a time across all bases.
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
import com.fs.starfarer.api.impl.campaign.Tuning;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.fleets.RouteLocationCalculator;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.ids.FleetTypes;
import com.fs.starfarer.api.impl.campaign.ids.Tags;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.impl.campaign.intel.bases.PirateBaseManager;
import com.fs.starfarer.api.impl.campaign.missions.hub.HubMissionWithTriggers;
import com.fs.starfarer.api.impl.campaign.procgen.MarkovNames;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator.EntityLocation;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator.LocationType;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantSeededFleetManager;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantThemeGenerator;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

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

public class CTBRebelBaseIntel096 extends BaseIntelPlugin implements EveryFrameScript, FleetEventListener {
	/**
	 * Scans the intel registered under CTBRebelBaseIntel and returns the first entry whose system
	 * is the same object as the argument, or null if none matches.
	 */
	public static CTBRebelBaseIntel getIntelFor(StarSystemAPI system) {
		for (IntelInfoPlugin intel : Global.getSector().getIntelManager().getIntel(CTBRebelBaseIntel.class)) {
			if ((((CTBRebelBaseIntel)intel).getSystem() == system)) {
				return (CTBRebelBaseIntel)intel;
			}
		}
		return null;
	}
	
	/**
	 * Same scan as the system lookup, but matches on the station entity by identity; returns null
	 * when no entry holds that entity.
	 */
	public static CTBRebelBaseIntel getIntelFor(SectorEntityToken station) {
		for (IntelInfoPlugin intel : Global.getSector().getIntelManager().getIntel(CTBRebelBaseIntel.class)) {
			if ((((CTBRebelBaseIntel)intel).getEntity() == station)) {
				return (CTBRebelBaseIntel)intel;
			}
		}
		return null;
	}
	
	public static String MEM_FLAG = "$core_pirateBase";
	
	
	protected StarSystemAPI system;
	protected SectorEntityToken entity;
	protected float elapsedDays = 0f;
	/**
	 * Used only as the divisor in getTimeRemainingFraction.
	 */
	protected float duration = 45f;

	/**
	 * Each time this 20–40 day interval elapses, advanceImpl treats it as one month.
	 */
	protected IntervalUtil monthlyInterval = new IntervalUtil(20f, 40f);
	
	/**
	 * Months left before a random raid may start; lowered by one per monthly tick and floored at
	 * 0.
	 */
	protected int raidTimeoutMonths = 0;
	
	public SectorEntityToken getBase() {
		return entity;
	}
	
	public CTBRebelBaseIntel096(StarSystemAPI system, String factionId) {

		this.system = system;
		
		// configure the raidTimeoutMonths
		raidTimeoutMonths = Tuning.PIRATE_RAID_MIN_TIMEOUT_MONTHS + 
				Misc.random.nextInt(Tuning.PIRATE_RAID_MAX_TIMEOUT_MONTHS - Tuning.PIRATE_RAID_MIN_TIMEOUT_MONTHS + 1);
		
		// Six location kinds, all at weight 10, so each kind the system offers is equally likely.
		LinkedHashMap<LocationType, Float> weights = new LinkedHashMap<LocationType, Float>();
		weights.put(LocationType.IN_ASTEROID_BELT, 10f);
		weights.put(LocationType.IN_ASTEROID_FIELD, 10f);
		weights.put(LocationType.IN_RING, 10f);
		weights.put(LocationType.IN_SMALL_NEBULA, 10f);
		weights.put(LocationType.GAS_GIANT_ORBIT, 10f);
		weights.put(LocationType.PLANET_ORBIT, 10f);
		
		WeightedRandomPicker<EntityLocation> locs = BaseThemeGenerator.getLocations(null, system,
																		  null, 100f, weights);

		EntityLocation loc = locs.pick();
		// No usable spot: end before any fleet is spawned, so nothing needs to be despawned.
		if (loc == null) {
			endImmediately();
			return;
		}
		
		CampaignFleetAPI fleet = null;
		
		// The station is an empty battlestation fleet holding a single damaged station hull; its
		// CR is raised to the maximum so it starts at full readiness.
		fleet = FleetFactoryV3.createEmptyFleet("remnant", FleetTypes.BATTLESTATION, null);
		fleet.setId("ctb_rebel_RandomBase");
		FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "remnant_station2_Damaged");
		fleet.getFleetData().addFleetMember(member);
		
		member.getRepairTracker().setCR(member.getRepairTracker().getMaxCR());
		
		fleet.getMemoryWithoutUpdate().set("$cfai_makeAggressive", true);
		fleet.getMemoryWithoutUpdate().set("$cfai_noJump", true);
		fleet.getMemoryWithoutUpdate().set("$cfai_makeAllowDisengage", true);
		fleet.addTag("neutrino_high");
		
		fleet.setStationMode(true);
		
		RemnantThemeGenerator.addRemnantStationInteractionConfig(fleet);
		
		fleet.clearAbilities();
		fleet.addAbility("transponder");
		fleet.getAbility("transponder").activate();
		
		// A flat +10000 to detected range makes the station visible from very far away.
		fleet.getDetectedRangeMod().modifyFlat("gen", 10000f);
		
		fleet.setAI(null);
		AICoreOfficerPlugin officerPlugin = Misc.getAICoreOfficerPlugin("alpha_core");
		// The commander is an alpha-core person built for the fleet's faction at this point,
		// before the faction is switched to ctb_rebel.
		fleet.setCommander(officerPlugin.createPerson("alpha_core", fleet.getFaction().getId(), new Random()));
		
		// Placement falls through three cases. First, the picked location and orbit. Otherwise the
		// last planet in the list: circle the system center at 1000 if that planet has no orbit,
		// or else circle its orbit focus at the planet's distance from the star plus 1000, using
		// the same period. Otherwise circle the star at 1000 with period 200.
		if (loc.location != null && loc.orbit != null) {
			system.spawnFleet(system.createToken(loc.location), 0, 0, fleet);
			fleet.setOrbit(loc.orbit);
		} else if (!system.getPlanets().isEmpty()) {
			PlanetAPI p = system.getPlanets().get(system.getPlanets().size() - 1);
			system.spawnFleet(p, 0, 0, fleet);
			if (p.getOrbit() == null) {
				fleet.setCircularOrbit(system.getCenter(), 0, 1000, 200);
			} else {
				fleet.setCircularOrbit(p.getOrbit().getFocus(), 0, 
									   Misc.getDistance(p, system.getStar()) + 1000, 
							           p.getOrbit().getOrbitalPeriod());
			}
		} else {
			system.spawnFleet(system.getStar(), 0, 0, fleet);
			fleet.setCircularOrbit(system.getStar(), 0, 1000, 200);
		}
		
		this.entity = fleet;
		fleet.setFaction("ctb_rebel");
		
		// 基地命名
		String name = generateName();
		
		// The fleet is already spawned by now, so it has to be despawned before ending.
		if (name == null) {
			fleet.despawn();
			endImmediately();
			return;
		}
		
		entity.setName(name);
		
		BaseThemeGenerator.convertOrbitWithSpin(entity, -5f);
		
		entity.setSensorProfile(1f);
		entity.setDiscoverable(true);
		
		// Adding the intel and then nulling the timestamp keeps it hidden (see isHidden) until
		// makeKnown re-adds it.
		Global.getSector().getIntelManager().addIntel(this, true);
		timestamp = null;
		
		// This global registration is undone in notifyEnding.
		Global.getSector().getListenerManager().addListener(this);
		
		// Jump guard A holds the first jump point and B holds the last, so both guard the same
		// point in a system with one jump point. The guard levels are 2, 2, 4 and 8; level 8
		// yields 3 average S-mods in createFleet.
		CampaignFleetAPI jumpGuardA = createFleet(system, Misc.random, !Global.getSector().getPlayerFleet().isInHyperspace() && target == Global.getSector().getPlayerFleet().getStarSystem(), false, 2);
		jumpGuardA.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, system.getJumpPoints().get(0), Float.MAX_VALUE);
		
		CampaignFleetAPI jumpGuardB = createFleet(system, Misc.random, !Global.getSector().getPlayerFleet().isInHyperspace() && target == Global.getSector().getPlayerFleet().getStarSystem(), false, 2);
		jumpGuardB.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, system.getJumpPoints().get(system.getJumpPoints().size()-1), Float.MAX_VALUE);
		
		CampaignFleetAPI orbitGuardA = createFleet(system, Misc.random, !Global.getSector().getPlayerFleet().isInHyperspace() && target == Global.getSector().getPlayerFleet().getStarSystem(), false, 4);
		orbitGuardA.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, entity, Float.MAX_VALUE);
		
		
		CampaignFleetAPI orbitGuardB = createFleet(system, Misc.random, !Global.getSector().getPlayerFleet().isInHyperspace() && target == Global.getSector().getPlayerFleet().getStarSystem(), false, 8);
		orbitGuardB.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, entity, Float.MAX_VALUE);
		
		
		// Runs after the guards exist and sets the first raid target; a null result leaves the
		// base without a target until a later monthly tick.
		updateTarget();

		// In dev mode only, a separate intel entry pointing at the base is registered and scripted
		// so the base can be found.
		if(Global.getSettings().isDevMode()) {
			CTBCommonImportantIntel intel = new CTBCommonImportantIntel(0, new CTBCommonImportantIntel.CTBIntelStringCreator() {
				@Override
				public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
					Color h = Misc.getHighlightColor();
					Color g = Misc.getGrayColor();
					Color tc = Misc.getTextColor();
					float pad = 3f;
					float opad = 10f;
					info.addPara("开发模式显示目标", (float)pad);
				}
				@Override
				public String getTitle() {
					return "目标位置";
				}
				@Override
				public String getName(boolean isEnd) {
					return "目标";
				}
			}, new HashSet<String>(Arrays.asList("Accepted")), null, getBase(), Global.getSector().getFaction("ctb_rebel").getCrest(), "$CTBRebelBaseNoticeIntel");
			if (!intel.isDone()) {
				Global.getSector().getIntelManager().addIntel(intel, false, null);
				Global.getSector().addScript(intel);
			}
		}
		
		system.getCenter().getMemoryWithoutUpdate().set(PirateBaseManager.RECENTLY_USED_FOR_BASE, true);
		
		// An opening raid sets a long timeout of 120–239 months, since nextInt(120) yields 0–119.
		if (target != null && canStartNewRaid()) {
			startRaid(target);
			raidTimeoutMonths = 120 + Misc.random.nextInt(120);
		}
	}

	@Override
	public boolean isHidden() {
		// Besides the base rule, the entry stays hidden while it has no timestamp, which the
		// constructor clears on purpose.
		if (super.isHidden()) return true;
		return timestamp == null;
	}
	
	
	/**
	 * True after every fleet of the last raid was lost; it selects the "raid defeated" line in the
	 * description and is reset by stopRaid and startRaid.
	 */
	boolean raiderDefeated = false;
	/**
	 * Ends the current raid. Tracked fleets outside the player's current location are despawned;
	 * fleets the player can see are only dropped from tracking. raidLevel rises by one here with
	 * no cap; startRaid caps it at 10. This runs on timeouts and on every aborted startRaid.
	 */
	public void stopRaid() {
		if (!raidFleets.isEmpty()) {
			List<CampaignFleetAPI> list = new ArrayList<CampaignFleetAPI>(raidFleets);
			raidFleets.clear();
			for (CampaignFleetAPI f : list) {
				if(!f.isInCurrentLocation()){
					f.despawn();
				}
			}
		}
		raidLevel++;
		CTBRebelBaseManager.getInstance().setRaiding(false);
		raiderDefeated = false;
	}
	
	/**
	 * Raid escalation level: capped at 10 in startRaid and lowered, never below 1, when a raid is
	 * wiped out.
	 */
	int raidLevel = 0;
	
	/**
	 * Replaces any earlier raid. It needs a ctb_trader market in the target, a jump point in the
	 * home system and a jump point found toward the target; any missing piece aborts through
	 * stopRaid. It then sets the manager's raiding flag, spawns the fleets and stamps
	 * raidTimeStamp, which advanceImpl uses to end raids after 60 days.
	 */
	public void startRaid(StarSystemAPI target) {
		log.info("开始突袭");
		if (!raidFleets.isEmpty()) {
			List<CampaignFleetAPI> list = new ArrayList<CampaignFleetAPI>(raidFleets);
			raidFleets.clear();
			// Unlike stopRaid, this despawns every old raider, including ones in the player's
			// location.
			for (CampaignFleetAPI f : list) {
				f.despawn();
			}
		}
		
		boolean hasTargets = false;
		for (MarketAPI curr : Misc.getMarketsInLocation(target)) {
			if (curr.getFaction().getId().equals("ctb_trader")) {
				hasTargets = true;
				break;
			}
		}
		
		if (!hasTargets) {
			log.info("找不到目标，突袭终止");
			stopRaid();
			return;
		}
		
		CTBRebelBaseManager.getInstance().setRaiding(true);
		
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
		
		if(gather == null || api == null){
			log.info("找不到跳跃点，突袭终止");
			stopRaid();
			return;
		}
		
		Random random = new Random();
		
		raidLevel = Math.min(10, raidLevel+1);
		// Fleet count runs from raidLevel to 2×raidLevel; e.g. raidLevel 3 gives 3 + nextInt(4),
		// so 3 to 6 fleets.
		int fleetNum =  raidLevel + random.nextInt(1+raidLevel);
		
		log.info("生成突袭舰队 " + fleetNum + " 在 " + target.getName());
		for(int i=0;i<fleetNum;++i){
			CampaignFleetAPI raidFleet = createFleet(target, random, !Global.getSector().getPlayerFleet().isInHyperspace() && target == Global.getSector().getPlayerFleet().getStarSystem(), true, raidLevel);
			if (raidFleet != null) {
				raidFleets.add(raidFleet);
			}
		}
		
		raiderDefeated = false;
		
		// Every fleet failed to generate, so the raid is aborted through stopRaid.
		if(raidFleets.isEmpty()){
			log.info("生成舰队数 0 ，终止");
			stopRaid();
			return;
		}
		
		raidTimeStamp = Global.getSector().getClock().getTimestamp();
	}
	
	/**
	 * Raid fleets still counted as alive. When it empties in a callback, the raid is over and
	 * counts as defeated.
	 */
	final List<CampaignFleetAPI> raidFleets = new ArrayList<>();
	
	/**
	 * The payment flag is set on every fleet made by createFleet; the raider flag only on raid
	 * fleets, and the despawn and battle callbacks check it.
	 */
	public static final	String	CTB_PAYMENT_KEY		= "$CTB_Payment";
	public static final	String	CTB_RAIDER_KEY		= "$CTB_isRaider";
	
	/**
	 * Builds one escort or raid fleet from an explicit ship list: one fixed hull plus shipCount
	 * picks from eight equally weighted variants. Picks are drawn with replacement, so the loop
	 * always adds shipCount entries. level must be at least 1 because it feeds nextInt(4*level).
	 * Returns null if the factory makes no fleet.
	 */
	public CampaignFleetAPI createFleet(StarSystemAPI system, Random random, boolean playerInSys, boolean isRaider, int level) {
		
		int combatPoints = 1;
		String type = "patrolLarge";
		
		FleetParamsV3 params = new FleetParamsV3(
				getBase().getMarket(),
				system.getLocation(),
				"remnant", 
				1f, // quality override
				type,
				combatPoints, // combatPts
				0f, // freighterPts 
				0f, // tankerPts
				0f, // transportPts
				0f, // linerPts
				0f, // utilityPts
				1.5f // qualityMod
		);
		
		params.random = random;
		
		WeightedRandomPicker<String>	picker	= new WeightedRandomPicker<String>(random);
		picker.add("ctb_gaecof_auto_Standard", 10f);
		picker.add("ctb_gaecof_auto_Release", 10f);
		picker.add("ctb_bexhed_auto_Standard", 10f);
		picker.add("ctb_bexhed_auto_Release", 10f);
		picker.add("ctb_gaecof2_auto_Standard", 10f);
		picker.add("ctb_gaecof2_auto_Release", 10f);
		picker.add("ctb_bexhed2_auto_Standard", 10f);
		picker.add("ctb_bexhed2_auto_Release", 10f);
	
		// Levels above 5 turn into S-mods and the level is clamped to 5; e.g. level 8 gives min(3,
		// 3) = 3 S-mods, and shipCount is then 2 + nextInt(20), which is 2 to 21.
		if(level>5){
			int smods = Math.min(3, level - 5);
			level = 5;
			if(smods > 0){
				params.averageSMods= smods;
			}
		}
		
		int shipCount = 2+random.nextInt(4*level);
		params.maxNumShips = shipCount;
		List<String> shipIds = new ArrayList<>();
		shipIds.add("ctb_bexhed_Release");
		for (; !picker.isEmpty() && shipCount > 0; shipCount--) {
			shipIds.add(picker.pick());
		}
		
		params.addShips = shipIds;
		params.aiCores = HubMissionWithTriggers.OfficerQuality.AI_BETA_OR_GAMMA;
		
		
		params.banPhaseShipsEtc = true;
		params.blockFallback = true;
		

		CampaignFleetAPI fleet = FleetFactoryV3.createFleet(params);
		
		if (fleet == null) return null;
		
		WeightedRandomPicker<SectorEntityToken> jumpPoints = new WeightedRandomPicker<>(random);
		for (SectorEntityToken j : system.getJumpPoints()) {
			jumpPoints.add(j, 10f);
		}
		
		// When the player is not in the target system, nextInt(10) <= 5 matches 6 of 10 values, so
		// the fleet spawns inside the system 60% of the time. In that case planets join the raid
		// destinations at weight 1 against the jump points' 10. Otherwise the fleet spawns in
		// hyperspace at the system's anchor and raids only toward jump points.
		if(!playerInSys && random.nextInt(10) <= 5){
			LocationAPI location = jumpPoints.pick().getContainingLocation();
			location.addEntity(fleet);
			
			for (PlanetAPI p : system.getPlanets()) {
				jumpPoints.add(p, 1f);
			}
			
			if(isRaider){
				fleet.getMemoryWithoutUpdate().set(CTB_RAIDER_KEY, true);
				fleet.addAssignment(FleetAssignment.RAID_SYSTEM, jumpPoints.pick(), 30);
			}
		}else{
			Global.getSector().getHyperspace().addEntity(fleet);
			fleet.setLocation(system.getHyperspaceAnchor().getLocationInHyperspace().x, system.getHyperspaceAnchor().getLocationInHyperspace().y);
			if(isRaider){
				fleet.getMemoryWithoutUpdate().set(CTB_RAIDER_KEY, true);
				fleet.addAssignment(FleetAssignment.RAID_SYSTEM, jumpPoints.pick(), 30);
			}
		}
		
		// Remnant properties are applied first; then the faction, commander and flagship captain
		// are replaced with ctb_rebel ones.
		RemnantSeededFleetManager.initRemnantFleetProperties(random, fleet, false);
		fleet.setFacing(random.nextFloat() * 360f);
	
		fleet.getMemoryWithoutUpdate().set("$sourceId", getBase().getId());
		fleet.setFaction("ctb_rebel", true);
		PersonAPI cap = creatCap();
		fleet.setCommander(cap);
		fleet.getFlagship().setCaptain(cap);
		
		fleet.getMemoryWithoutUpdate().set(CTB_PAYMENT_KEY, true);
		
		return fleet;
	}
	
	/**
	 * Makes a random female ctb_rebel person with five combat skills, each at level 1; every fleet
	 * from createFleet gets a fresh one.
	 */
	public static PersonAPI creatCap(){
		PersonAPI	person	= Global.getSector().getFaction("ctb_rebel").createRandomPerson(FullName.Gender.FEMALE);
		person.getStats().setSkillLevel("energy_weapon_mastery", 1.0F);
		person.getStats().setSkillLevel("coordinated_maneuvers", 1.0F);
		person.getStats().setSkillLevel("electronic_warfare", 1.0F);
		person.getStats().setSkillLevel("flux_regulation", 1.0F);
		person.getStats().setSkillLevel("damage_control", 1.0F);
		
		return person;
	}

	public StarSystemAPI getSystem() {
		return system;
	}



	public CampaignFleetAPI getAddedListenerTo() {
		return addedListenerTo;
	}

	/**
	 * The fleet this intel is attached to as a per-fleet event listener; advanceImpl keeps it
	 * equal to the station.
	 */
	protected CampaignFleetAPI addedListenerTo = null;
	
	
	/**
	 * Per-frame upkeep. It reveals the base when the player shares its location, force-ends raids
	 * older than 60 days and keeps the station listener attached. It drops a target with no
	 * affected markets, then runs the monthly tick: retarget, and raid when allowed.
	 */
	@Override
	protected void advanceImpl(float amount) {
		float days = Global.getSector().getClock().convertToDays(amount);

		// Runs only while the player is in the station's location and the entry is hidden; once
		// makeKnown gives it a timestamp, this stops firing.
		if(getPlayerVisibleTimestamp() == null && entity.isInCurrentLocation() && isHidden()){
			makeKnown();
			sendUpdateIfPlayerHasIntel(DISCOVERED_PARAM, false);
		}
		
		// Checks the manager's shared raiding flag, so a raid from another base can also trip this
		// with this base's timestamp.
		if (CTBRebelBaseManager.getInstance().isRaiding() && Global.getSector().getClock().getElapsedDaysSince(raidTimeStamp) > 60 ) {
			stopRaid();
		}
		
		CampaignFleetAPI fleet = (CampaignFleetAPI) entity;
		// Moves the listener if the entity ever changes, so callbacks come from only one station
		// fleet.
		if (fleet != null && addedListenerTo != fleet) {
			if (addedListenerTo != null) {
				addedListenerTo.removeEventListener(this);
			}
			fleet.addEventListener(this);
			addedListenerTo = fleet;
		}
		
		if (target != null && getAffectedMarkets(target).isEmpty()) {
			clearTarget();
		}
		
		// Debug flag speeds this base's clock a hundredfold, so monthly ticks come every 0.2–0.4
		// days.
		if (DebugFlags.RAID_DEBUG) days *= 100f;
		
		monthlyInterval.advance(days);
		if (monthlyInterval.intervalElapsed()) {
			monthsWithSameTarget++;
			
			raidTimeoutMonths--;
			if (raidTimeoutMonths < 0) raidTimeoutMonths = 0;
			
			// With a target kept over 6 months, there is a 20% chance per monthly tick to repick;
			// a missing target is always repicked.
			if ((monthsWithSameTarget > 6 && (float) Math.random() < 0.2f)
					|| (target == null)) {
				updateTarget();
			}

			// never start random raids before 60 days have passed
			boolean allowRandomRaids = CTBRebelBaseManager.getInstance().getDaysSinceStart() > 60;
			
			// Dev mode skips both the 60-day start gate and the timeout; after a raid the timeout
			// becomes 30–89 months.
			if (target != null && canStartNewRaid() &&
					(Global.getSettings().isDevMode() || (allowRandomRaids && raidTimeoutMonths <= 0))) {
				startRaid(target);
				raidTimeoutMonths = 30 + Misc.random.nextInt(60);
			}
		}
	}


	/**
	 * Clock timestamp of the last raid start; only read while the manager reports a raid in
	 * progress.
	 */
	private long raidTimeStamp = 0;

	/**
	 * One raid at a time for all bases sharing the manager.
	 */
	boolean canStartNewRaid() {
		return !CTBRebelBaseManager.getInstance().isRaiding();
	}


	public void makeKnown() {
		makeKnown(null);
	}
	/**
	 * Acts only while there is no visible timestamp. Removing and re-adding the intel is what
	 * gives it one, which unhides it. With no text panel, the notification message is suppressed.
	 */
	public void makeKnown(TextPanelAPI text) {
		if(getPlayerVisibleTimestamp() == null){
			Global.getSector().getIntelManager().removeIntel(this);
			Global.getSector().getIntelManager().addIntel(this, text == null, text);
		}
	}
	

	/**
	 * Yields 1 at zero elapsed days and 0 at 45 days.
	 */
	public float getTimeRemainingFraction() {
		float remaining = 1f - (elapsedDays / duration);
		return remaining;
	}

	
	@Override
	protected void notifyEnding() {
		super.notifyEnding();

		log.info(String.format("Removing ctb_rebel base at [%s]", system.getName()));
		
		Global.getSector().getListenerManager().removeListener(this);
		CTBRebelBaseManager.getInstance().setRaiding(false);
		clearTarget();
	}
	@Override
	protected void notifyEnded() {
		super.notifyEnded();
	}

	
	
	
	/**
	 * Ignored once ending. A flagged raider that is no longer tracked, left over from a replaced
	 * or stopped raid, just loses its flag. A tracked one is removed for any despawn reason, and
	 * the last removal ends the raid as defeated with raidLevel lowered, minimum 1. A despawn of
	 * the station itself ends the intel.
	 */
	public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
		if (isEnding() || fleet == null) {
			return;
		}

		if (fleet.getMemoryWithoutUpdate().getBoolean(CTB_RAIDER_KEY)) {
			if(!raidFleets.contains(fleet)){
				fleet.getMemoryWithoutUpdate().unset(CTB_RAIDER_KEY);
			}else{
				raidFleets.remove(fleet);
				if(raidFleets.isEmpty()){
					CTBRebelBaseManager.getInstance().setRaiding(false);
					raiderDefeated = true;
					
					raidLevel = Math.max(1, raidLevel-1);
				}
			}
		}

		if (addedListenerTo != null && fleet == addedListenerTo) {
			
			// Any despawn of the station ends the intel, not only destruction in battle.
			Misc.fadeAndExpire(entity);
			endAfterDelay();

			if (reason == CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE && param instanceof BattleAPI) {
				BattleAPI b = (BattleAPI) param;
				if (b.isPlayerInvolved()) {
					// Payment is involvement × manager payment × 2 × fleet size count, at least 1. For
					// example, 0.5 × 10000 × 2 × 1 gives 10000 credits.
					int payment = (int) (b.getPlayerInvolvementFraction() * CTBRebelBaseManager.getInstance().payment * 2);
					
					payment *= Math.max(1, fleet.getFleetSizeCount());
					
					CTBRebelBaseManager.getInstance().reportBattle(b.getPlayerInvolvementFraction());
					
					if(payment > 0){
						Global.getSector().getPlayerFleet().getCargo().getCredits().add(payment);
						CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
						// A fixed +0.05 reputation with ctb_trader, granted only when the payment
						// is positive.
						impact.delta = 0.05f;
						if(impact.delta < 0.01f) impact.delta = 0.01f;
						Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM, impact, 
								null, null, false, true), "ctb_trader");
					}
				}
			}
			
			// Reported for every station despawn, paid or not.
			CTBRebelBaseManager.getInstance().reportDestroyed();
			
			PirateBaseManager.markRecentlyUsedForBase(system);
		}
	}


	/**
	 * A tracked raider counts as lost only when it was not the primary winner and the player took
	 * part; battles between raiders and others leave it tracked.
	 */
	public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
		if (fleet == null) return;
		
		if(fleet.getMemoryWithoutUpdate().getBoolean(CTB_RAIDER_KEY)){
			if(!raidFleets.contains(fleet)){
				fleet.getMemoryWithoutUpdate().unset(CTB_RAIDER_KEY);
			}else if(primaryWinner != fleet && battle.isPlayerInvolved()){
				if(raidFleets.contains(fleet)){
					raidFleets.remove(fleet);
					
					if(raidFleets.isEmpty()){
						CTBRebelBaseManager.getInstance().setRaiding(false);
						raiderDefeated = true;
						raidLevel = Math.max(1, raidLevel-1);
						
					}
				}else{
					fleet.getMemoryWithoutUpdate().unset(CTB_RAIDER_KEY);
				}
			}
		}
	}
	
	/**
	 * Not advanced while the game is paused.
	 */
	public boolean runWhilePaused() {
		return false;
	}
	
	@Override
	protected void addBulletPoints(TooltipMakerAPI info, ListInfoMode mode) {
		Color h = Misc.getHighlightColor();
		Color g = Misc.getGrayColor();
		float pad = 3f;
		float opad = 10f;
		
		float initPad = pad;
		if (mode == ListInfoMode.IN_DESC) initPad = opad;
		
		bullet(info);
		unindent(info);
	}


	@Override
	public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
		Color c = getTitleColor(mode);
		info.addPara(getName(), c, 0f);

		addBulletPoints(info, mode);
	}

	/**
	 * Sorting uses the faction prefix only, so all such bases sort together.
	 */
	@Override
	public String getSortString() {
		String base = Misc.ucFirst(getFactionForUIColors().getPersonNamePrefix());
		return base + " 据点";
	}
	
	/**
	 * Ending wins over everything. While the station is still discoverable, the title shows a
	 * no-details suffix in place of its name.
	 */
	@Override
	public String getName() {
		String base = Misc.ucFirst(getFactionForUIColors().getPersonNamePrefix());
		String name = entity.getName();
		
		if (isEnding()) {
			return base + " 据点 - 任务取消";
		}
		
		if(entity.isDiscoverable()){
			return base + " 据点 - " + "确切信息不详";
		}else{
			return base + " 据点 - " + name;
		}
	}

	@Override
	public FactionAPI getFactionForUIColors() {
		return entity.getFaction();
	}

	@Override
	public String getSmallDescriptionTitle() {
		return getName();
	}

	/**
	 * With the manager's rebelUnknow set, the faction's display name is shown; otherwise a
	 * placeholder faction name is shown. The defense text depends on whether the station is still
	 * discoverable. The recent-events line checks raiding first, then ending, then raiderDefeated,
	 * and otherwise reports a completed raid.
	 */
	@Override
	public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
		Color h = Misc.getHighlightColor();
		Color g = Misc.getGrayColor();
		Color tc = Misc.getTextColor();
		float pad = 3f;
		float opad = 10f;
		
		

		FactionAPI faction = entity.getFaction();
		

		info.addImage(faction.getLogo(), width, 128, opad);
		

		faction.getDisplayNameHasOrHave();
		
		
		// Both branches take the same highlight colors; only the faction text differs.
		if(CTBRebelBaseManager.getInstance().rebelUnknow){
			LabelAPI label = info.addPara("%s 在 %s 建立了用以袭击 %s 殖民地的基地。", opad, faction.getBaseUIColor(), faction.getDisplayNameWithArticleWithoutArticle(),entity.getContainingLocation().getNameWithLowercaseType(), Global.getSector().getFaction("ctb_trader").getDisplayName());
			label.setHighlightColors(faction.getBaseUIColor(),entity.getStarSystem().getStar().getLightColor(), Global.getSector().getFaction("ctb_trader").getBaseUIColor());
		}else{
			LabelAPI label = info.addPara("%s 在 %s 建立了用以袭击 %s 殖民地的基地。", opad, faction.getBaseUIColor(), "不明势力",entity.getContainingLocation().getNameWithLowercaseType(), Global.getSector().getFaction("ctb_trader").getDisplayName());
			label.setHighlightColors(faction.getBaseUIColor(),entity.getStarSystem().getStar().getLightColor(), Global.getSector().getFaction("ctb_trader").getBaseUIColor());
		}

		
		if (!entity.isDiscoverable()) {
			info.addPara("它不仅拥有强大的防御能力，还受到大量舰队的保护。", opad);
		}else{
			info.addPara("你目前尚不清楚这处基地的确切位置与防御战力。", opad);
		}
		
		info.addSectionHeading("近期事件", faction.getBaseUIColor(), faction.getDarkUIColor(), Alignment.MID, opad);
		
		if (CTBRebelBaseManager.getInstance().isRaiding()) {
			if (target != null && !getAffectedMarkets(target).isEmpty() && !isEnding()) {
				info.addPara("该基地的突袭舰队目前正在向 " + target.getNameWithLowercaseType() +" 发动袭击。", opad);
			}
		} else if (isEnding()) {
			info.addPara("突袭行动因前线集结据点被摧毁而终止。", opad);
		} else if (raiderDefeated) {
			info.addPara("上一次的突袭计划遭到了有效的抵抗，突袭舰队被完全消灭。", opad);
		} else {
			info.addPara("突袭舰队已完成任务并返回。", opad);
		}
	}
	
	@Override
	public String getIcon() {
		return Global.getSettings().getSpriteName("intel", "CTB_Rebel_Base");
	}
	
	@Override
	public Set<String> getIntelTags(SectorMapAPI map) {
		Set<String> tags = super.getIntelTags(map);
		tags.add(Tags.INTEL_EXPLORATION);
		
		if(!CTBRebelBaseManager.getInstance().rebelUnknow ){
			tags.add(Tags.INTEL_BOUNTY);
		}
		
		if(target!= null && !Misc.getMarketsInLocation(target, Factions.PLAYER).isEmpty()){
			tags.add("Colony threats");
		}
		
		tags.add(entity.getFaction().getId());
		return tags;
	}


	@Override
	public SectorEntityToken getMapLocation(SectorMapAPI map) {
		// While undiscovered, only the system center is shown, not the station.
		if (entity.isDiscoverable()) {
			return system.getCenter();
		}
		return entity;
	}
	
	
	/**
	 * Makes up to 10 Markov attempts. It skips names beginning with "the ", appends a postfix and
	 * accepts the first result of at most 22 characters. It returns null after 10 misses, which
	 * makes the constructor abort.
	 */
	protected String generateName() {
		MarkovNames.loadIfNeeded();
		
		MarkovNames.MarkovNameResult gen = null;
		
		for (int i = 0; i < 10; i++) {
			gen = MarkovNames.generate(null);
			if (gen != null) {
				String test = gen.name;
				if (test.toLowerCase().startsWith("the ")) continue;
				
				String p = pickPostfix();
				if (p != null && !p.isEmpty()) {
					test += " " + p;
				}
				if (test.length() <= 22) return test;
			}
		}
		
		return null;
	}
	
	protected String pickPostfix() {
		// Six equally weighted suffixes; the picker is unseeded, so names don't follow the fleet
		// random.
		WeightedRandomPicker<String> post = new WeightedRandomPicker<String>();
		post.add("堡垒");
		post.add("要塞");
		post.add("空间站");
		
		post.add("轨道站");
		post.add("补给站");
		post.add("精炼站");
		
		return post.pick();
	}
	
	
	
	/**
	 * Reset whenever the target changes; the monthly tick reads it to allow retargeting after 6
	 * months.
	 */
	protected int monthsWithSameTarget = 0;
	protected int monthsAtCurrentTier = 0;
	
	
	
	/**
	 * Current raid target system; null when no system scored.
	 */
	protected StarSystemAPI target = null;
	
	/**
	 * Repicking the same system keeps the month count running; only a real change resets it.
	 */
	public void updateTarget() {
		StarSystemAPI newTarget = pickTarget();
		if (newTarget == target) return;
		
		clearTarget();
		
		target = newTarget;
		monthsWithSameTarget = 0;
		

		if (target != null) {}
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
	 * Returns every market in the system that affectsMarket accepts; empty means the target is
	 * dropped in advanceImpl.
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
	 * Excludes hidden markets, markets of the station's own faction and player-faction markets.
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

	/**
	 * When set and valid, pickTarget returns it in place of the weighted pick.
	 */
	protected StarSystemAPI forceTarget = null;
	/**
	 * Each system scores the size of each affected ctb_trader market without the
	 * ctb_rebel_activity condition, times a distance factor. The factor is 1 up to 10 LY, falls
	 * linearly and floors at 0.1 from 19 LY. E.g. a size-6 market 15 LY away gives 6 × (1 − 5/10)
	 * = 3. The forced target counts as valid even if all its markets carry that condition, because
	 * validity is set before the skip.
	 */
	protected StarSystemAPI pickTarget() {		
		WeightedRandomPicker<StarSystemAPI> picker = new WeightedRandomPicker<StarSystemAPI>();
		
		boolean forceTargetIsValid = false;
		
		for (StarSystemAPI system : Global.getSector().getEconomy().getStarSystemsWithMarkets()) {
			
			float score = 0f;
			for (MarketAPI curr : Global.getSector().getEconomy().getMarkets(system)) {
				if (!affectsMarket(curr)) continue;
				
				
				if(curr.getFactionId().equals("ctb_trader")){
					if (system == forceTarget) {
						forceTargetIsValid = true;
					}
					
					if(curr.hasCondition("ctb_rebel_activity")){
						continue;
					}
					
					float weight = curr.getSize();
					
					float dist = Misc.getDistanceLY(curr.getLocationInHyperspace(), entity.getLocationInHyperspace());
					float mult = (1f - Math.max(0f, dist - 10f) / 10f);
					if (mult < 0.1f) mult = 0.1f;
					if (mult > 1f) mult = 1f;
					score += weight * mult;
				
				}
			}
			
			picker.add(system, score);
		}
		
		// a valid forced target overrides the weighted pick
		if (forceTargetIsValid) {
			return forceTarget;
		}
		
		return picker.pick();
	}

	
	
	/**
	 * Reads only the shared raiding flag, so it reports 0.1 during any base's raid, not just this
	 * one's.
	 */
	public float getAccessibilityPenalty() {
		if(CTBRebelBaseManager.getInstance() != null){
			if(CTBRebelBaseManager.getInstance().isRaiding()){
				return 0.1f;
			}
			return 0f;
		}
		
		return 0f;
	}

	/**
	 * Like the accessibility penalty: 1 while any raid is running, else 0.
	 */
	public float getStabilityPenalty() {
		if(CTBRebelBaseManager.getInstance() != null){
			if(CTBRebelBaseManager.getInstance().isRaiding()){
				return 1f;
			}
			return 0f;
		}
		
		return 0f;
	}

	public SectorEntityToken getEntity() {
		return entity;
	}

	
	
	
	/**
	 * Passed to sendUpdateIfPlayerHasIntel when the base is first revealed.
	 */
	public static Object DISCOVERED_PARAM = new Object();
	
	
	public static Logger log = Global.getLogger(CTBRebelBaseIntel.class);
}
