// Host stand-in: the sector, the campaign's world.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;

public interface SectorAPI {
	void addScript(EveryFrameScript script);

	void removeScript(EveryFrameScript script);

	List<EveryFrameScript> getScripts();

	boolean hasScript(Class<?> c);

	/** Applies a reputation action (CoreReputationPlugin.RepActionEnvelope) to a faction, by id. */
	void adjustPlayerReputation(Object action, String factionId);

	/** Applies a reputation action (CoreReputationPlugin.RepActionEnvelope) to a person. */
	void adjustPlayerReputation(Object action, PersonAPI person);

	List<FactionAPI> getAllFactions();

	FactionAPI getFaction(String id);

	FactionAPI getPlayerFaction();

	List<String> getAllFighterWingIds();

	CampaignUIAPI getCampaignUI();

	CampaignClockAPI getClock();

	EconomyAPI getEconomy();

	LocationAPI getHyperspace();

	IntelManagerAPI getIntelManager();

	ListenerManagerAPI getListenerManager();

	MemoryAPI getMemoryWithoutUpdate();

	CampaignFleetAPI getPlayerFleet();

	PersonAPI getPlayerPerson();

	MutableCharacterStatsAPI getPlayerStats();

	StarSystemAPI getStarSystem(String name);

	List<StarSystemAPI> getStarSystems();

	boolean isInNewGameAdvance();

	boolean isPaused();
}
