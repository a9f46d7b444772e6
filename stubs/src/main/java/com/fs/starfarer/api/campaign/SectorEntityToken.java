// Host stand-in: an entity in the sector.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec.DropData;

import java.util.Collection;

import org.lwjgl.util.vector.Vector2f;

public interface SectorEntityToken {
	String getId();

	String getName();

	void setName(String name);

	Vector2f getLocation();

	Vector2f getLocationInHyperspace();

	void setLocation(float x, float y);

	float getFacing();

	void setFacing(float facing);

	float getRadius();

	LocationAPI getContainingLocation();

	StarSystemAPI getStarSystem();

	boolean isInHyperspace();

	boolean isInCurrentLocation();

	FactionAPI getFaction();

	void setFaction(String factionId);

	MarketAPI getMarket();

	void setMarket(MarketAPI market);

	MemoryAPI getMemory();

	MemoryAPI getMemoryWithoutUpdate();

	boolean isAlive();

	boolean isDiscoverable();

	void setDiscoverable(Boolean discoverable);

	void setSensorProfile(Float profile);

	void setCustomDescriptionId(String id);

	void addTag(String tag);

	boolean hasTag(String tag);

	Collection<String> getTags();

	OrbitAPI getOrbit();

	void setOrbit(OrbitAPI orbit);

	void setCircularOrbit(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays);

	void setCircularOrbitPointingDown(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays);

	void addScript(EveryFrameScript script);

	void addDropRandom(DropData data);

	void addDropValue(DropData data);
}
