// Engine stand-in: a location (hyperspace, or a star system's inside) holding entities.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class Location implements LocationAPI {
	protected final String id, name;
	protected final boolean hyperspace;
	protected final Vector2f location = new Vector2f();
	protected final List<SectorEntityToken> entities = new ArrayList<>();
	protected final Set<String> tags = new LinkedHashSet<>();
	protected long lastPlayerVisitTimestamp;
	private int tokens;

	public Location(String id, String name, boolean hyperspace) {
		this.id = id;
		this.name = name;
		this.hyperspace = hyperspace;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getNameWithLowercaseType() {
		return hyperspace ? "hyperspace" : name + " star system";
	}

	@Override
	public boolean isHyperspace() {
		return hyperspace;
	}

	/** Where the location is in hyperspace. */
	@Override
	public Vector2f getLocation() {
		return location;
	}

	/** Adds the entity here, taking it out of the location it was in. */
	@Override
	public void addEntity(SectorEntityToken entity) {
		if (entity.getContainingLocation() instanceof Location && entity.getContainingLocation() != this)
			((Location) entity.getContainingLocation()).entities.remove(entity);
		if (!entities.contains(entity)) entities.add(entity);
		if (entity instanceof BaseEntity) ((BaseEntity) entity).setContainingLocation(this);
	}

	@Override
	public void removeEntity(SectorEntityToken entity) {
		entities.remove(entity);
		if (entity instanceof BaseEntity && entity.getContainingLocation() == this) ((BaseEntity) entity).setContainingLocation(null);
	}

	@Override
	public <T> List<T> getEntities(Class<T> c) {
		List<T> result = new ArrayList<>();
		for (SectorEntityToken e : entities) if (c.isInstance(e)) result.add(c.cast(e));
		return result;
	}

	public List<CampaignFleetAPI> getFleets() {
		return getEntities(CampaignFleetAPI.class);
	}

	@Override
	public List<PlanetAPI> getPlanets() {
		return getEntities(PlanetAPI.class);
	}

	@Override
	public List<SectorEntityToken> getJumpPoints() {
		return new ArrayList<>(getEntities(JumpPointAPI.class));
	}

	/** The entities tagged "asteroid". */
	@Override
	public List<SectorEntityToken> getAsteroids() {
		List<SectorEntityToken> result = new ArrayList<>();
		for (SectorEntityToken e : entities) if (e.hasTag("asteroid")) result.add(e);
		return result;
	}

	@Override
	public List<SectorEntityToken> getCustomEntitiesWithTag(String tag) {
		List<SectorEntityToken> result = new ArrayList<>();
		for (SectorEntityToken e : entities)
			if (e instanceof BaseEntity && ((BaseEntity) e).getCustomEntityType() != null && e.hasTag(tag)) result.add(e);
		return result;
	}

	@Override
	public SectorEntityToken addCustomEntity(String id, String name, String type, String factionId) {
		BaseEntity entity = new BaseEntity(id, name, factionId);
		entity.customEntityType = type;
		addEntity(entity);
		return entity;
	}

	/** A point here, not added to the entities. */
	@Override
	public SectorEntityToken createToken(Vector2f at) {
		BaseEntity token = new BaseEntity(id + "_token_" + tokens++, null, "neutral");
		token.setContainingLocation(this);
		token.getLocation().set(at);
		return token;
	}

	@Override
	public void spawnFleet(SectorEntityToken anchor, float xOffset, float yOffset, CampaignFleetAPI fleet) {
		addEntity(fleet);
		fleet.setLocation(anchor.getLocation().x + xOffset, anchor.getLocation().y + yOffset);
	}

	public void addTag(String tag) {
		tags.add(tag);
	}

	@Override
	public boolean hasTag(String tag) {
		return tags.contains(tag);
	}

	@Override
	public long getLastPlayerVisitTimestamp() {
		return lastPlayerVisitTimestamp;
	}

	public void setLastPlayerVisitTimestamp(long timestamp) {
		lastPlayerVisitTimestamp = timestamp;
	}

	public void advance(float days, float amount) {
		for (SectorEntityToken e : new ArrayList<>(entities)) if (e instanceof BaseEntity) ((BaseEntity) e).advance(days, amount);
	}

	@Override
	public String toString() {
		return name;
	}
}
