/*
 * Spawns fleets for a single source entity through the base source-based fleet manager, adding a
 * strength bonus that grows with each fleet this source has lost in battle. When a flag in the
 * beta character's memory is set, a remnant-owned source switches to ctb_rebel. From then on, its
 * fleets receive extra ship variants, a generated commander and a payment flag. Losses are counted
 * from despawn reports. Once at least one fleet is lost, an inner provider offers a hyperspace
 * encounter point at the source's position; the provider is created and registered on the first
 * advance after construction or load.
 */
package data.scripts.campaign.fleet;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.enc.EncounterManager;
import com.fs.starfarer.api.impl.campaign.enc.EncounterPoint;
import com.fs.starfarer.api.impl.campaign.enc.EncounterPointProvider;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.fleets.SourceBasedFleetManager;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantAssignmentAI;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantSeededFleetManager;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.campaign.intel.bases.CTBRebelBaseIntel;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

//蜂巢生成舰队的方法
public class CTBStationFleetManager extends SourceBasedFleetManager {
	/**
	 * Inclusive bounds of the raw point roll, taken before the loss bonus and the scaling.
	 */
	protected int minPts;
	protected int maxPts;
	/**
	 * Number of fleets from this source destroyed in battle; it only ever increases, raises the
	 * strength of later fleets and enables the encounter point.
	 */
	protected int totalLost;
	
	public CTBStationFleetManager(SectorEntityToken source, float thresholdLY,
								  int minFleets, int maxFleets, float respawnDelay,
								  int minPts, int maxPts) {
		super(source, thresholdLY, minFleets, maxFleets, respawnDelay);
		this.minPts = minPts;
		this.maxPts = maxPts;
	}
	
	protected CampaignFleetAPI spawnFleet() {
		if (source == null) return null;

		// The conversion happens inside a spawn and only from remnant, so it runs at most once per
		// source; afterwards remnant and ctb_rebel are mutually cooperative.
		if (source.getFaction().getId().equals("remnant")
				&&CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().getBoolean("$CTBCanUpgradeQueenBee"))
		{
			source.setFaction("ctb_rebel");
			Global.getSector().getFaction("remnant").setRelationship("ctb_rebel", RepLevel.COOPERATIVE);
			Global.getSector().getFaction("ctb_rebel").setRelationship("remnant", RepLevel.COOPERATIVE);
		}

		Random random = new Random();
		int combatPoints = minPts + random.nextInt(maxPts - minPts + 1);
		// Each loss adds 4 raw points, capped at maxPts; with minPts 4, maxPts 10, 2 losses and a
		// roll of 7, the total is 7 + 8 = 15, which makes a patrolMedium fleet of 120 points.
		int bonus = totalLost * 4;
		if (bonus > maxPts) {
			bonus = maxPts;
		}
		combatPoints += bonus;
		// Thresholds on the raw total: 8 or less is small, 9 to 16 is medium, and anything above
		// 16 is large.
		String type = "patrolSmall";
		if (combatPoints > 8) {
			type = "patrolMedium";
		}
		if (combatPoints > 16) {
			type = "patrolLarge";
		}

		combatPoints *= 8f;

		// The parameters always name remnant as the fleet faction; the source's faction is applied
		// after creation.
		FleetParamsV3 params = new FleetParamsV3(
									   source.getMarket(),
									   source.getLocationInHyperspace(),
									   "remnant",
									   1f, // qualityOverride
									   type,
									   combatPoints, // combatPts
									   0f, // freighterPts 
									   0f, // tankerPts
									   0f, // transportPts
									   0f, // linerPts
									   0f, // utilityPts
									   0f // qualityMod
									   );
		params.random = random;
		// Rebel sources get one fixed lead variant plus weighted random extras, and the Release
		// variants gain relative weight as the fleet type grows.
		if (source.getFaction().getId().equals("ctb_rebel")){
			WeightedRandomPicker<String> picker = new WeightedRandomPicker<String>(random);
			// One extra pick per raw (unscaled) combat point. The loop stops only when the count runs out,
			// since picker.pick leaves items in the picker.
			int add = combatPoints / 8;
			List<String> addShip = new ArrayList<>();
			if (type.equals("patrolLarge")){
				picker.add("ctb_gaecof_auto_Standard",3);
				picker.add("ctb_gaecof_auto_Release",3);
				picker.add("ctb_gaecof2_auto_Standard",3);
				picker.add("ctb_gaecof2_auto_Release",3);
				picker.add("ctb_bexhed_auto_Standard",5);
				picker.add("ctb_bexhed_auto_Release",5);
				picker.add("ctb_bexhed2_auto_Standard",5);
				picker.add("ctb_bexhed2_auto_Release",5);
				// Large fleets lead with ctb_aecaps, using the Release variant with about a 20%
				// chance.
				if (Math.random()>0.8){
					addShip.add("ctb_aecaps_auto_Release");
				}
				else { addShip.add("ctb_aecaps_auto_Standard"); }
			}
			else if (type.equals("patrolMedium")){
				picker.add("ctb_gaecof_auto_Standard",5);
				picker.add("ctb_gaecof_auto_Release",2);
				picker.add("ctb_bexhed_auto_Standard",5);
				picker.add("ctb_bexhed_auto_Release",2);
				picker.add("ctb_gaecof2_auto_Standard",5);
				picker.add("ctb_gaecof2_auto_Release",2);
				picker.add("ctb_bexhed2_auto_Standard",5);
				picker.add("ctb_bexhed2_auto_Release",2);
				addShip.add("ctb_bexhed_auto_Release");
			}
			else {
				picker.add("ctb_gaecof_auto_Standard",10);
				picker.add("ctb_gaecof_auto_Release",3);
				picker.add("ctb_bexhed_auto_Standard",5);
				picker.add("ctb_bexhed_auto_Release",1);
				picker.add("ctb_gaecof2_auto_Standard",10);
				picker.add("ctb_gaecof2_auto_Release",3);
				picker.add("ctb_bexhed2_auto_Standard",5);
				picker.add("ctb_bexhed2_auto_Release",1);
				addShip.add("ctb_gaecof_auto_Release");
			}
			while (!picker.isEmpty()&&add>0){
				addShip.add(picker.pick());
				add--;
			}
			params.addShips=addShip;
		}
		params.blockFallback = true;
		CampaignFleetAPI fleet = FleetFactoryV3.createFleet(params);
		if (fleet == null) return null;

		LocationAPI location = source.getContainingLocation();
		location.addEntity(fleet);
		
		RemnantSeededFleetManager.initRemnantFleetProperties(random, fleet, false);
		
		fleet.setLocation(source.getLocation().x, source.getLocation().y);
		fleet.setFacing(random.nextFloat() * 360f);
		// The cast requires the source to sit in a star system; the remnant assignment AI then
		// directs the fleet around that source.
		fleet.addScript(new RemnantAssignmentAI(fleet, (StarSystemAPI)source.getContainingLocation(), source));
		// reportFleetDespawnedToListener matches this id when it counts losses for this source.
		fleet.getMemoryWithoutUpdate().set("$sourceId", source.getId());

		// Rebel fleets are flagged for payment and get a generated commander, who also captains
		// the flagship.
		if (source.getFaction().getId().equals("ctb_rebel")) {
			fleet.getMemoryWithoutUpdate().set("$CTB_Payment",true);
			PersonAPI cap = CTBRebelBaseIntel.creatCap();
			fleet.setCommander(cap);
			fleet.getFlagship().setCaptain(cap);
		}
		// Applied last, so the fleet carries the source's current faction even though it was built
		// as remnant.
		fleet.setFaction(source.getFaction().getId(), true);

		return fleet;
	}

	/**
	 * Builds a female person of the ctb_trader faction with a fixed portrait and name and an
	 * unknown post and rank.
	 */
	private PersonAPI creatFakeAlrina(){
		PersonAPI cap = Global.getSector().getFaction("ctb_trader").createRandomPerson(FullName.Gender.FEMALE);
		cap.setPortraitSprite(Global.getSettings().getSpriteName("intel", "CTB_QBChara"));
		cap.setName(new FullName("A■■■", "A(C)-018", FullName.Gender.FEMALE));
		cap.setPostId(Ranks.POST_UNKNOWN);
		cap.setRankId(Ranks.UNKNOWN);
		return cap;
	}


	
	public class CTBSystemEPGenerator implements EncounterPointProvider {
		public List<EncounterPoint> generateEncounterPoints(LocationAPI where) {
			// A point is offered only for hyperspace and only once this source has lost a fleet;
			// it sits at the source's hyperspace position as an outside-system point keyed by the
			// source id.
			if (!where.isHyperspace()) return null;
			
			if (totalLost > 0 && source != null) {
				String id = "ep_" + source.getId();
				EncounterPoint ep = new EncounterPoint(id,
																  where,
																  source.getLocationInHyperspace(),
																  EncounterManager.EP_TYPE_OUTSIDE_SYSTEM);
				ep.custom = this;
				
				List<EncounterPoint> result = new ArrayList<EncounterPoint>();
				result.add(ep);
				return result;
			}
			return null;
		}
	}
	
	/**
	 * Returns the loaded instance unchanged; the transient fields below are rebuilt lazily in
	 * advance.
	 */
	protected Object readResolve() {
		return this;
	}
	
	protected transient boolean addedListener = false;
	@Override
	public void advance(float amount) {
		// Because addedListener is transient, it is false again after a load, so the generator is
		// recreated and registered before the base logic runs.
		if (!addedListener) {
			epGen = new CTBSystemEPGenerator();
			Global.getSector().getListenerManager().addListener(epGen, true);
			addedListener = true;
		}
		
		super.advance(amount);
	}

	@Override
	public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
		super.reportFleetDespawnedToListener(fleet, reason, param);
		// Base bookkeeping runs first; only battle destruction of a fleet tagged with this
		// source's id counts as a loss, so despawns for any other reason leave the bonus
		// unchanged.
		if (reason == CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE) {
			String sid = fleet.getMemoryWithoutUpdate().getString("$sourceId");
			if (sid != null && source != null && sid.equals(source.getId())) {
				totalLost++;
			}
		}
	}

	protected transient CTBSystemEPGenerator epGen;

	public int getTotalLost() {
        return totalLost;
    }
}
