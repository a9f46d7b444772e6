// Host stand-in: a location (star system or hyperspace).
package com.fs.starfarer.api.campaign;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public interface LocationAPI {
	String getId();

	String getName();

	String getNameWithLowercaseType();

	boolean isHyperspace();

	Vector2f getLocation();

	void addEntity(SectorEntityToken entity);

	void removeEntity(SectorEntityToken entity);

	<T> List<T> getEntities(Class<T> c);

	List<PlanetAPI> getPlanets();

	List<SectorEntityToken> getJumpPoints();

	List<SectorEntityToken> getAsteroids();

	List<SectorEntityToken> getCustomEntitiesWithTag(String tag);

	SectorEntityToken addCustomEntity(String id, String name, String type, String factionId);

	SectorEntityToken createToken(Vector2f location);

	boolean hasTag(String tag);

	void spawnFleet(SectorEntityToken anchor, float xOffset, float yOffset, CampaignFleetAPI fleet);

	long getLastPlayerVisitTimestamp();
}
