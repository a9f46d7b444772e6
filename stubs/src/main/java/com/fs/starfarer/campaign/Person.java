// Engine stand-in: a person: name, faction, market, memory, relation to the player, stats,
// personality, portrait, post and rank.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RelationshipAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.PersonalityAPI;

public class Person implements PersonAPI {
	private static int count;
	private String id = "person_" + count++, factionId = "neutral", personality = "steady", portraitSprite, postId, rankId;
	private FullName name = new FullName("", "", FullName.Gender.ANY);
	private MarketAPI market;
	private final Memory memory = new Memory();
	private final Relationship relToPlayer = new Relationship();
	private final CharacterStats stats = new CharacterStats();

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public FullName getName() {
		return name;
	}

	@Override
	public void setName(FullName name) {
		this.name = name;
	}

	@Override
	public String getNameString() {
		return name.getFullName();
	}

	@Override
	public FullName.Gender getGender() {
		return name.getGender();
	}

	@Override
	public void setGender(FullName.Gender gender) {
		name.setGender(gender);
	}

	@Override
	public String getHeOrShe() {
		return getGender() == FullName.Gender.FEMALE ? "she" : getGender() == FullName.Gender.MALE ? "he" : "they";
	}

	@Override
	public String getHisOrHer() {
		return getGender() == FullName.Gender.FEMALE ? "her" : getGender() == FullName.Gender.MALE ? "his" : "their";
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

	/** The memory, updated with the person's id as $id. */
	@Override
	public MemoryAPI getMemory() {
		memory.set("$id", id);
		return memory;
	}

	@Override
	public MemoryAPI getMemoryWithoutUpdate() {
		return memory;
	}

	@Override
	public RelationshipAPI getRelToPlayer() {
		return relToPlayer;
	}

	@Override
	public MutableCharacterStatsAPI getStats() {
		return stats;
	}

	@Override
	public PersonalityAPI getPersonalityAPI() {
		String id = personality;
		return () -> id;
	}

	@Override
	public void setPersonality(String personality) {
		this.personality = personality;
	}

	@Override
	public String getPortraitSprite() {
		return portraitSprite;
	}

	@Override
	public void setPortraitSprite(String sprite) {
		portraitSprite = sprite;
	}

	@Override
	public String getPostId() {
		return postId;
	}

	@Override
	public void setPostId(String postId) {
		this.postId = postId;
	}

	@Override
	public String getRankId() {
		return rankId;
	}

	@Override
	public void setRankId(String rankId) {
		this.rankId = rankId;
	}

	@Override
	public String toString() {
		return "Person[" + id + ", " + getNameString() + "]";
	}
}
