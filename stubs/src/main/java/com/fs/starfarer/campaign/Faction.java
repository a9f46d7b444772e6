// Engine stand-in: a faction: its names, colors, relations (one value shared by both sides),
// what it knows and what it holds illegal.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Faction implements FactionAPI {
	private final String id;
	public String displayName, logo, crest;
	public Color baseUIColor = Color.WHITE, darkUIColor = Color.DARK_GRAY;
	private final Map<String, Relationship> relations = new HashMap<>();
	public final Set<String> knownShips = new LinkedHashSet<>(), knownWeapons = new LinkedHashSet<>(), knownHullMods = new LinkedHashSet<>(),
			knownIndustries = new LinkedHashSet<>(), knownFighters = new LinkedHashSet<>(), priorityFighters = new LinkedHashSet<>(),
			illegal = new LinkedHashSet<>();
	public final Map<String, Boolean> customBooleans = new HashMap<>();
	private int persons;

	public Faction(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getDisplayNameHasOrHave() {
		// Always "has" here, while the engine takes has or have from the faction's settings.
		return displayName + " has";
	}

	@Override
	public String getDisplayNameWithArticleWithoutArticle() {
		return displayName;
	}

	@Override
	public String getPersonNamePrefix() {
		// The engine gives the faction's own person-name prefix; this stub returns the display
		// name.
		return displayName;
	}

	@Override
	public String getLogo() {
		return logo;
	}

	@Override
	public String getCrest() {
		return crest;
	}

	@Override
	public Color getBaseUIColor() {
		return baseUIColor;
	}

	@Override
	public Color getDarkUIColor() {
		return darkUIColor;
	}

	@Override
	public boolean isPlayerFaction() {
		return "player".equals(id);
	}

	@Override
	public boolean getCustomBoolean(String key) {
		return Boolean.TRUE.equals(customBooleans.get(key));
	}

	/** The relation to another faction, the same object as that faction's relation to this one. */
	public Relationship relation(String other) {
		Relationship r = relations.get(other);
		if (r == null) {
			FactionAPI f = Global.getSector() == null ? null : Global.getSector().getFaction(other);
			r = f instanceof Faction && ((Faction) f).relations.containsKey(id) ? ((Faction) f).relations.get(id) : new Relationship();
			relations.put(other, r);
			if (f instanceof Faction) ((Faction) f).relations.putIfAbsent(id, r);
		}
		return r;
	}

	@Override
	public float getRelationship(String factionId) {
		return factionId.equals(id) ? 1f : relation(factionId).getRel();
	}

	@Override
	public void setRelationship(String factionId, RepLevel level) {
		setRelationship(factionId, Relationship.valueFor(level));
	}

	@Override
	public void setRelationship(String factionId, float rel) {
		relation(factionId).setRel(rel);
	}

	/** Hostile or vengeful. */
	@Override
	public boolean isHostileTo(String factionId) {
		return RepLevel.getLevelFor(getRelationship(factionId)).getMax() <= RepLevel.HOSTILE.getMax();
	}

	@Override
	public Relationship getRelToPlayer() {
		return relation("player");
	}

	@Override
	public boolean isIllegal(String commodityId) {
		return illegal.contains(commodityId);
	}

	@Override
	public PersonAPI createRandomPerson(FullName.Gender gender) {
		return createRandomPerson(gender, new Random());
	}

	/** A person of this faction, named by its id and a count; a gender of ANY is picked at random. */
	@Override
	public PersonAPI createRandomPerson(FullName.Gender gender, Random random) {
		Person person = new Person();
		if (gender == null || gender == FullName.Gender.ANY) gender = random.nextBoolean() ? FullName.Gender.MALE : FullName.Gender.FEMALE;
		person.setName(new FullName(id + "_" + persons++, "", gender));
		person.setFaction(id);
		return person;
	}

	@Override
	public boolean knowsShip(String hullId) {
		return knownShips.contains(hullId);
	}

	@Override
	public boolean knowsWeapon(String weaponId) {
		return knownWeapons.contains(weaponId);
	}

	@Override
	public boolean knowsHullMod(String hullModId) {
		return knownHullMods.contains(hullModId);
	}

	@Override
	public boolean knowsIndustry(String industryId) {
		return knownIndustries.contains(industryId);
	}

	@Override
	public void addKnownShip(String hullId, boolean setTimestamp) {
		// The setTimestamp flag is ignored in this stub.
		knownShips.add(hullId);
	}

	@Override
	public Set<String> getKnownFighters() {
		return knownFighters;
	}

	@Override
	public Set<String> getPriorityFighters() {
		return priorityFighters;
	}

	@Override
	public String toString() {
		return "Faction[" + id + "]";
	}
}
