// Engine stand-in: the sector and all it holds. advance(days) moves the clock, memory expiry and
// entities, and runs the scripts (added, then transient) frame by frame, dropping those done.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.RelationshipAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Sector implements SectorAPI {
	/** Days per frame of advance. */
	public static final float FRAME_DAYS = 0.1f;
	private final Memory memory = new Memory();
	private final CampaignClock clock = new CampaignClock();
	private final Map<String, Faction> factions = new LinkedHashMap<>();
	private final Location hyperspace = new Location("hyperspace", "Hyperspace", true);
	private final List<StarSystemAPI> starSystems = new ArrayList<>();
	private final Economy economy = new Economy();
	private final IntelManager intelManager = new IntelManager();
	private final ListenerManager listenerManager = new ListenerManager();
	private final CampaignUI campaignUI = new CampaignUI();
	private final List<EveryFrameScript> scripts = new ArrayList<>(), transientScripts = new ArrayList<>();
	public final List<String> fighterWingIds = new ArrayList<>();
	private Fleet playerFleet;
	private PersonAPI playerPerson;
	/**
	 * Neither flag is set anywhere in this stub, so isPaused and isInNewGameAdvance always give
	 * false; in the game, isInNewGameAdvance is true while a new sector is advanced before play
	 * begins.
	 */
	private boolean paused, inNewGameAdvance;

	public Sector() {
		addFaction("player", "Player");
		addFaction("neutral", "Neutral");
	}

	public Faction addFaction(String id, String displayName) {
		return factions.computeIfAbsent(id, k -> new Faction(k, displayName));
	}

	public StarSystem createStarSystem(String name, float x, float y) {
		StarSystem system = new StarSystem(name, hyperspace, x, y);
		starSystems.add(system);
		return system;
	}

	public void setPlayerFleet(Fleet fleet, PersonAPI person) {
		playerFleet = fleet;
		playerPerson = person;
		fleet.setCommander(person);
	}

	/** Runs each script once for the frame (while paused only those that run then); drops those done. */
	public static void runScripts(List<EveryFrameScript> scripts, float amount) {
		boolean paused = com.fs.starfarer.api.Global.getSector() != null && com.fs.starfarer.api.Global.getSector().isPaused();
		for (EveryFrameScript s : new ArrayList<>(scripts)) {
			if (!scripts.contains(s)) continue;
			if (s.isDone()) {
				scripts.remove(s);
				continue;
			}
			if (!paused || s.runWhilePaused()) s.advance(amount);
			if (s.isDone()) scripts.remove(s);
		}
	}

	/** Advances the campaign by the days, in frames of FRAME_DAYS. */
	public void advance(float days) {
		while (days > 1e-6f) {
			float frame = Math.min(FRAME_DAYS, days);
			days -= frame;
			float amount = clock.convertToSeconds(frame);
			if (!paused) {
				clock.advance(frame);
				memory.advance(frame);
				hyperspace.advance(frame, amount);
				for (StarSystemAPI s : new ArrayList<>(starSystems)) ((Location) s).advance(frame, amount);
				economy.advance(amount);
				if (playerFleet != null && playerFleet.getContainingLocation() instanceof Location)
					((Location) playerFleet.getContainingLocation()).setLastPlayerVisitTimestamp(clock.getTimestamp());
			}
			runScripts(scripts, amount);
			runScripts(transientScripts, amount);
		}
	}

	@Override
	public void addScript(EveryFrameScript script) {
		scripts.add(script);
	}

	@Override
	public void removeScript(EveryFrameScript script) {
		scripts.remove(script);
	}

	@Override
	public List<EveryFrameScript> getScripts() {
		return scripts;
	}

	@Override
	public boolean hasScript(Class<?> c) {
		for (EveryFrameScript s : scripts) if (c.isInstance(s)) return true;
		return false;
	}

	/** Applies a CoreReputationPlugin.RepActionEnvelope holding a CustomRepImpact to the player's relation with the faction. */
	@Override
	public void adjustPlayerReputation(Object action, String factionId) {
		Faction faction = factions.get(factionId);
		if (faction != null) adjust(action, faction.getRelToPlayer());
	}

	@Override
	public void adjustPlayerReputation(Object action, PersonAPI person) {
		adjust(action, person.getRelToPlayer());
	}

	/**
	 * Only a RepActionEnvelope whose param is a CustomRepImpact changes anything here; the game's
	 * reputation plugin also handles its other reputation actions, which this stub ignores without
	 * effect.
	 */
	private static void adjust(Object action, RelationshipAPI rel) {
		if (!(action instanceof CoreReputationPlugin.RepActionEnvelope)) return;
		Object param = ((CoreReputationPlugin.RepActionEnvelope) action).param;
		if (param instanceof CoreReputationPlugin.CustomRepImpact) {
			CoreReputationPlugin.CustomRepImpact impact = (CoreReputationPlugin.CustomRepImpact) param;
			rel.adjustRelationship(impact.delta, impact.limit);
		}
	}

	@Override
	public List<FactionAPI> getAllFactions() {
		return new ArrayList<>(factions.values());
	}

	@Override
	public FactionAPI getFaction(String id) {
		return factions.get(id);
	}

	@Override
	public FactionAPI getPlayerFaction() {
		return factions.get("player");
	}

	@Override
	public List<String> getAllFighterWingIds() {
		return fighterWingIds;
	}

	@Override
	public CampaignUI getCampaignUI() {
		return campaignUI;
	}

	@Override
	public CampaignClock getClock() {
		return clock;
	}

	@Override
	public Economy getEconomy() {
		return economy;
	}

	@Override
	public LocationAPI getHyperspace() {
		return hyperspace;
	}

	@Override
	public IntelManager getIntelManager() {
		return intelManager;
	}

	@Override
	public ListenerManager getListenerManager() {
		return listenerManager;
	}

	@Override
	public MemoryAPI getMemoryWithoutUpdate() {
		return memory;
	}

	@Override
	public Fleet getPlayerFleet() {
		return playerFleet;
	}

	@Override
	public PersonAPI getPlayerPerson() {
		return playerPerson;
	}

	@Override
	public MutableCharacterStatsAPI getPlayerStats() {
		return playerPerson == null ? null : playerPerson.getStats();
	}

	@Override
	public StarSystemAPI getStarSystem(String name) {
		for (StarSystemAPI s : starSystems) if (s.getName().equalsIgnoreCase(name)) return s;
		return null;
	}

	@Override
	public List<StarSystemAPI> getStarSystems() {
		return new ArrayList<>(starSystems);
	}

	@Override
	public boolean isInNewGameAdvance() {
		return inNewGameAdvance;
	}

	@Override
	public boolean isPaused() {
		return paused;
	}
}
