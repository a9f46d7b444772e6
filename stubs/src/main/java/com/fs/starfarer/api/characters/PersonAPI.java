// Host stand-in: a person.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RelationshipAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

public interface PersonAPI {
	String getId();

	void setId(String id);

	FullName getName();

	void setName(FullName name);

	String getNameString();

	FullName.Gender getGender();

	void setGender(FullName.Gender gender);

	String getHeOrShe();

	String getHisOrHer();

	FactionAPI getFaction();

	void setFaction(String factionId);

	MarketAPI getMarket();

	void setMarket(MarketAPI market);

	MemoryAPI getMemory();

	MemoryAPI getMemoryWithoutUpdate();

	RelationshipAPI getRelToPlayer();

	MutableCharacterStatsAPI getStats();

	PersonalityAPI getPersonalityAPI();

	void setPersonality(String personality);

	String getPortraitSprite();

	void setPortraitSprite(String sprite);

	String getPostId();

	void setPostId(String postId);

	String getRankId();

	void setRankId(String rankId);
}
