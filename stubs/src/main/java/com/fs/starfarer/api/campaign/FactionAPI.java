// Host stand-in: a faction.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;

import java.awt.Color;
import java.util.Random;
import java.util.Set;

public interface FactionAPI {
	String getId();

	String getDisplayName();

	String getDisplayNameHasOrHave();

	String getDisplayNameWithArticleWithoutArticle();

	String getPersonNamePrefix();

	String getLogo();

	String getCrest();

	Color getBaseUIColor();

	Color getDarkUIColor();

	boolean isPlayerFaction();

	boolean getCustomBoolean(String key);

	float getRelationship(String factionId);

	void setRelationship(String factionId, RepLevel level);

	void setRelationship(String factionId, float rel);

	boolean isHostileTo(String factionId);

	RelationshipAPI getRelToPlayer();

	boolean isIllegal(String commodityId);

	PersonAPI createRandomPerson(FullName.Gender gender);

	PersonAPI createRandomPerson(FullName.Gender gender, Random random);

	boolean knowsShip(String hullId);

	boolean knowsWeapon(String weaponId);

	boolean knowsHullMod(String hullModId);

	boolean knowsIndustry(String industryId);

	void addKnownShip(String hullId, boolean setTimestamp);

	Set<String> getKnownFighters();

	Set<String> getPriorityFighters();
}
