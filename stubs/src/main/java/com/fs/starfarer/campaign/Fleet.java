// Engine stand-in: a fleet: members, cargo, commander, assignments (each runs out after its days),
// abilities and listeners; despawn takes it out of its location and tells its listeners. Each frame the ships' hull mods advance in the campaign.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAIAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.FleetAssignmentDataAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.characters.AbilityPlugin;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec.DropData;
import com.fs.starfarer.campaign.fleet.FleetData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Fleet extends BaseEntity implements CampaignFleetAPI {
	public static class Assignment implements FleetAssignmentDataAPI {
		private final FleetAssignment assignment;
		private final SectorEntityToken target;
		private float daysLeft;
		private final Script onCompletion;

		public Assignment(FleetAssignment assignment, SectorEntityToken target, float days, Script onCompletion) {
			this.assignment = assignment;
			this.target = target;
			this.daysLeft = days;
			this.onCompletion = onCompletion;
		}

		@Override
		public FleetAssignment getAssignment() {
			return assignment;
		}

		@Override
		public SectorEntityToken getTarget() {
			return target;
		}
	}

	public static class Ability implements AbilityPlugin {
		private final String id;
		private boolean active;

		public Ability(String id) {
			this.id = id;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public void activate() {
			// Once activated, an ability stays active for good here; the engine's abilities run
			// for a time, have cooldowns and can be turned off.
			active = true;
		}

		@Override
		public boolean isActive() {
			return active;
		}
	}

	private final FleetData fleetData = new FleetData(this);
	private final Cargo cargo = new Cargo(false, fleetData);
	private PersonAPI commander;
	private final List<Assignment> assignments = new ArrayList<>();
	private final Map<String, Ability> abilities = new LinkedHashMap<>();
	private final List<FleetEventListener> eventListeners = new ArrayList<>();
	private CampaignFleetAIAPI ai;
	private Boolean stationMode;
	private final MutableStat detectedRangeMod = new MutableStat(0f);
	private boolean despawning;

	public Fleet(String id, String name, String factionId) {
		super(id, name, factionId);
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	/** Sets the faction, and the captains' faction too if asked. */
	@Override
	public void setFaction(String factionId, boolean includeCaptains) {
		setFaction(factionId);
		if (!includeCaptains) return;
		for (FleetMemberAPI m : fleetData.getMembersListWithFightersCopy()) if (m.getCaptain() != null) m.getCaptain().setFaction(factionId);
		if (commander != null) commander.setFaction(factionId);
	}

	@Override
	public FleetData getFleetData() {
		return fleetData;
	}

	@Override
	public CargoAPI getCargo() {
		return cargo;
	}

	@Override
	public FleetMemberAPI getFlagship() {
		return fleetData.getFlagship();
	}

	@Override
	public List<FleetMemberAPI> getMembersWithFightersCopy() {
		return fleetData.getMembersListWithFightersCopy();
	}

	@Override
	public PersonAPI getCommander() {
		return commander;
	}

	@Override
	public void setCommander(PersonAPI commander) {
		this.commander = commander;
	}

	@Override
	public float getFleetPoints() {
		float fp = 0f;
		for (FleetMemberAPI m : fleetData.getMembersListCopy()) fp += m.getFleetPointCost();
		return fp;
	}

	@Override
	public int getFleetSizeCount() {
		return fleetData.getMembersListCopy().size();
	}

	@Override
	public void addAssignment(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays) {
		assignments.add(new Assignment(assignment, target, maxDurationInDays, null));
	}

	@Override
	public void addAssignmentAtStart(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays, Script onCompletion) {
		assignments.add(0, new Assignment(assignment, target, maxDurationInDays, onCompletion));
	}

	@Override
	public FleetAssignmentDataAPI getCurrentAssignment() {
		return assignments.isEmpty() ? null : assignments.get(0);
	}

	@Override
	public List<FleetAssignmentDataAPI> getAssignmentsCopy() {
		return new ArrayList<>(assignments);
	}

	@Override
	public void clearAssignments() {
		assignments.clear();
	}

	@Override
	public void addAbility(String id) {
		abilities.computeIfAbsent(id, Ability::new);
	}

	@Override
	public AbilityPlugin getAbility(String id) {
		return abilities.get(id);
	}

	@Override
	public void clearAbilities() {
		abilities.clear();
	}

	@Override
	public void addEventListener(FleetEventListener listener) {
		if (!eventListeners.contains(listener)) eventListeners.add(listener);
	}

	@Override
	public void removeEventListener(FleetEventListener listener) {
		eventListeners.remove(listener);
	}

	@Override
	public void setAI(CampaignFleetAIAPI ai) {
		this.ai = ai;
	}

	public CampaignFleetAIAPI getAI() {
		return ai;
	}

	@Override
	public void setStationMode(Boolean stationMode) {
		this.stationMode = stationMode;
	}

	@Override
	public MutableStat getDetectedRangeMod() {
		return detectedRangeMod;
	}

	@Override
	public List<DropData> getDropRandom() {
		return dropRandom;
	}

	@Override
	public List<DropData> getDropValue() {
		return dropValue;
	}

	@Override
	public void despawn() {
		despawn(CampaignEventListener.FleetDespawnReason.PLAYER_FAR_AWAY, null);
	}

	/** The fleet's own listeners, then the sector's (its listener manager's), each once. */
	private List<FleetEventListener> allListeners() {
		List<FleetEventListener> all = new ArrayList<>(eventListeners);
		if (com.fs.starfarer.api.Global.getSector() instanceof Sector)
			for (FleetEventListener l : ((Sector) com.fs.starfarer.api.Global.getSector()).getListenerManager().getListeners(FleetEventListener.class))
				if (!all.contains(l)) all.add(l);
		return all;
	}

	/** Takes the fleet out of its location and tells its listeners and the sector's why. */
	@Override
	public void despawn(CampaignEventListener.FleetDespawnReason reason, Object param) {
		if (despawning) return;
		despawning = true;
		alive = false;
		if (containingLocation != null) containingLocation.removeEntity(this);
		for (FleetEventListener l : allListeners()) l.reportFleetDespawnedToListener(this, reason, param);
	}

	/** Tells the fleet's listeners and the sector's of a battle it was in. */
	public void reportBattleOccurred(CampaignFleetAPI primaryWinner, BattleAPI battle) {
		for (FleetEventListener l : allListeners()) l.reportBattleOccurred(this, primaryWinner, battle);
	}

	@Override
	public boolean isDespawning() {
		return despawning;
	}

	@Override
	public void advance(float days, float amount) {
		super.advance(days, amount);
		// The hull mods of each ship advance in the campaign every frame.
		for (FleetMemberAPI m : fleetData.getMembersListCopy()) {
			for (String modId : m.getVariant() == null ? List.<String>of() : new ArrayList<>(m.getVariant().getHullMods())) {
				com.fs.starfarer.api.loading.HullModSpecAPI mod = com.fs.starfarer.api.Global.getSettings().getHullModSpec(modId);
				if (mod != null) mod.getEffect().advanceInCampaign(m, amount);
			}
		}
		// Only the first assignment's days count down, and its target is never read, so no AI
		// carries the assignment out as in the engine.
		if (assignments.isEmpty()) return;
		Assignment current = assignments.get(0);
		current.daysLeft -= days;
		if (current.daysLeft <= 0) {
			assignments.remove(current);
			if (current.onCompletion != null) current.onCompletion.run();
		}
	}
}
