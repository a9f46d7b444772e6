// Host stand-in: a market (colony) with its conditions, industries, submarkets and people.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.CommDirectoryAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableStat;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public interface MarketAPI {
	enum MarketInteractionMode {
		LOCAL, REMOTE
	}

	String getId();

	String getName();

	int getSize();

	String getFactionId();

	void setFactionId(String factionId);

	FactionAPI getFaction();

	boolean isHidden();

	void setHidden(Boolean hidden);

	SectorEntityToken getPrimaryEntity();

	void setPrimaryEntity(SectorEntityToken entity);

	PlanetAPI getPlanetEntity();

	LocationAPI getContainingLocation();

	Vector2f getLocation();

	Vector2f getLocationInHyperspace();

	MemoryAPI getMemoryWithoutUpdate();

	MutableMarketStatsAPI getStats();

	MutableStat getHazard();

	MutableStat getStability();

	float getStabilityValue();

	boolean isIllegal(String commodityId);

	boolean hasCondition(String id);

	String addCondition(String id);

	void removeCondition(String id);

	MarketConditionAPI getCondition(String id);

	List<MarketConditionAPI> getConditions();

	boolean hasIndustry(String id);

	Industry getIndustry(String id);

	List<Industry> getIndustries();

	void addIndustry(String id);

	CommodityOnMarketAPI getCommodityData(String commodityId);

	SubmarketAPI getSubmarket(String id);

	void addSubmarket(String id);

	CommDirectoryAPI getCommDirectory();

	List<PersonAPI> getPeopleCopy();

	void addPerson(PersonAPI person);

	void removePerson(PersonAPI person);
}
