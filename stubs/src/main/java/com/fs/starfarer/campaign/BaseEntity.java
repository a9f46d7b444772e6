// Engine stand-in: an entity in the sector: where it is, its faction, market, memory, tags,
// orbit and scripts. advance moves it along its orbit, expires its memory and runs its scripts.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec.DropData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class BaseEntity implements SectorEntityToken {
	protected String id, name, factionId, customDescriptionId, customEntityType;
	protected final Vector2f location = new Vector2f();
	protected float facing, radius;
	protected Location containingLocation;
	protected MarketAPI market;
	protected final Memory memory = new Memory();
	protected boolean alive = true;
	protected Boolean discoverable;
	protected Float sensorProfile;
	protected final Set<String> tags = new LinkedHashSet<>();
	protected OrbitAPI orbit;
	protected final List<EveryFrameScript> scripts = new ArrayList<>();
	public final List<DropData> dropRandom = new ArrayList<>(), dropValue = new ArrayList<>();

	public BaseEntity(String id, String name, String factionId) {
		this.id = id;
		this.name = name;
		this.factionId = factionId;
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
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Vector2f getLocation() {
		return location;
	}

	@Override
	public Vector2f getLocationInHyperspace() {
		return containingLocation == null || containingLocation.isHyperspace() ? location : containingLocation.getLocation();
	}

	@Override
	public void setLocation(float x, float y) {
		location.set(x, y);
	}

	@Override
	public float getFacing() {
		return facing;
	}

	@Override
	public void setFacing(float facing) {
		this.facing = facing;
	}

	@Override
	public float getRadius() {
		return radius;
	}

	@Override
	public LocationAPI getContainingLocation() {
		return containingLocation;
	}

	public void setContainingLocation(Location location) {
		this.containingLocation = location;
	}

	@Override
	public StarSystemAPI getStarSystem() {
		return containingLocation instanceof StarSystemAPI ? (StarSystemAPI) containingLocation : null;
	}

	@Override
	public boolean isInHyperspace() {
		return containingLocation != null && containingLocation.isHyperspace();
	}

	/** In the location of the player's fleet. */
	@Override
	public boolean isInCurrentLocation() {
		SectorEntityToken player = Global.getSector() == null ? null : Global.getSector().getPlayerFleet();
		return containingLocation != null && player != null && player.getContainingLocation() == containingLocation;
	}

	@Override
	public FactionAPI getFaction() {
		return Global.getSector().getFaction(factionId);
	}

	@Override
	public void setFaction(String factionId) {
		this.factionId = factionId;
	}

	@Override
	public MarketAPI getMarket() {
		return market;
	}

	@Override
	public void setMarket(MarketAPI market) {
		this.market = market;
	}

	/**
	 * This returns the same object as getMemoryWithoutUpdate and changes nothing on read, unlike
	 * the game, which updates the memory before handing it out; here expiry happens only in
	 * advance.
	 */
	@Override
	public MemoryAPI getMemory() {
		return memory;
	}

	@Override
	public MemoryAPI getMemoryWithoutUpdate() {
		return memory;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	@Override
	public boolean isDiscoverable() {
		return Boolean.TRUE.equals(discoverable);
	}

	@Override
	public void setDiscoverable(Boolean discoverable) {
		this.discoverable = discoverable;
	}

	@Override
	public void setSensorProfile(Float profile) {
		this.sensorProfile = profile;
	}

	@Override
	public void setCustomDescriptionId(String id) {
		this.customDescriptionId = id;
	}

	public String getCustomEntityType() {
		return customEntityType;
	}

	@Override
	public void addTag(String tag) {
		tags.add(tag);
	}

	@Override
	public boolean hasTag(String tag) {
		return tags.contains(tag);
	}

	@Override
	public Collection<String> getTags() {
		return tags;
	}

	@Override
	public OrbitAPI getOrbit() {
		return orbit;
	}

	@Override
	public void setOrbit(OrbitAPI orbit) {
		this.orbit = orbit;
	}

	@Override
	public void setCircularOrbit(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays) {
		orbit = new CircularOrbit(focus, angle, orbitRadius, orbitDays);
		((CircularOrbit) orbit).place(this);
	}

	/**
	 * Pointing down is ignored here: the orbit is plain circular and the facing is not turned
	 * toward the focus, as the game does.
	 */
	@Override
	public void setCircularOrbitPointingDown(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays) {
		setCircularOrbit(focus, angle, orbitRadius, orbitDays);
	}

	@Override
	public void addScript(EveryFrameScript script) {
		scripts.add(script);
	}

	@Override
	public void addDropRandom(DropData data) {
		dropRandom.add(data);
	}

	@Override
	public void addDropValue(DropData data) {
		dropValue.add(data);
	}

	/** Moves along the orbit, expires its memory and runs the entity's scripts for the days passed. */
	public void advance(float days, float amount) {
		memory.advance(days);
		// Only a CircularOrbit moves the entity; any other OrbitAPI given through setOrbit is
		// never advanced here, while the game advances whatever orbit the entity has.
		if (orbit instanceof CircularOrbit) ((CircularOrbit) orbit).advance(this, days);
		Sector.runScripts(scripts, amount);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
