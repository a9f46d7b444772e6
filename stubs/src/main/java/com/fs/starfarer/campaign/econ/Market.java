// Engine stand-in: a market: conditions and industries with their plugins (from the spec
// registries), commodities, submarkets, people, stats; reapply/advance run the plugins.
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.CommDirectoryAPI;
import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.DynamicStatsAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionPlugin;
import com.fs.starfarer.api.campaign.econ.MutableMarketStatsAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketPlugin;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.campaign.Memory;
import com.fs.starfarer.loading.CampaignSpecs;
import com.fs.starfarer.loading.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class Market implements MarketAPI, MutableMarketStatsAPI, DynamicStatsAPI {
	private final String id;
	private String name, factionId = "neutral";
	private int size;
	private boolean hidden;
	private SectorEntityToken primaryEntity;
	private final Memory memory = new Memory();
	private final MutableStat hazard = new MutableStat(0f), stability = new MutableStat(0f);
	private final Map<String, MutableStat> dynamicStats = new HashMap<>();
	private final Map<String, StatBonus> dynamicMods = new HashMap<>();
	private final List<MarketConditionAPI> conditions = new ArrayList<>();
	private final List<Industry> industries = new ArrayList<>();
	private final Map<String, CommodityOnMarket> commodities = new LinkedHashMap<>();
	private final Map<String, SubmarketAPI> submarkets = new LinkedHashMap<>();
	private final List<PersonAPI> people = new ArrayList<>(), commDirectoryPeople = new ArrayList<>();
	private final CommDirectoryAPI commDirectory = new CommDirectoryAPI() {
		@Override
		public void addPerson(PersonAPI person) {
			if (!commDirectoryPeople.contains(person)) commDirectoryPeople.add(person);
		}

		@Override
		public void removePerson(PersonAPI person) {
			commDirectoryPeople.remove(person);
		}
	};

	public Market(String id, String name, int size) {
		this.id = id;
		this.name = name;
		this.size = size;
	}

	private static CampaignSpecs specs() {
		return ((Settings) Global.getSettings()).getCampaignSpecs();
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
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public String getFactionId() {
		return factionId;
	}

	@Override
	public void setFactionId(String factionId) {
		this.factionId = factionId;
	}

	@Override
	public FactionAPI getFaction() {
		return Global.getSector().getFaction(factionId);
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void setHidden(Boolean hidden) {
		this.hidden = Boolean.TRUE.equals(hidden);
	}

	@Override
	public SectorEntityToken getPrimaryEntity() {
		return primaryEntity;
	}

	@Override
	public void setPrimaryEntity(SectorEntityToken entity) {
		primaryEntity = entity;
	}

	@Override
	public PlanetAPI getPlanetEntity() {
		return primaryEntity instanceof PlanetAPI ? (PlanetAPI) primaryEntity : null;
	}

	@Override
	public LocationAPI getContainingLocation() {
		return primaryEntity == null ? null : primaryEntity.getContainingLocation();
	}

	@Override
	public Vector2f getLocation() {
		return primaryEntity == null ? null : primaryEntity.getLocation();
	}

	@Override
	public Vector2f getLocationInHyperspace() {
		return primaryEntity == null ? null : primaryEntity.getLocationInHyperspace();
	}

	@Override
	public MemoryAPI getMemoryWithoutUpdate() {
		return memory;
	}

	@Override
	public MutableMarketStatsAPI getStats() {
		return this;
	}

	@Override
	public DynamicStatsAPI getDynamic() {
		return this;
	}

	/** A stat of the market; one named as a multiplier ("..._mult") starts at 1, any other at 0. */
	@Override
	public MutableStat getStat(String id) {
		return dynamicStats.computeIfAbsent(id, k -> new MutableStat(k.endsWith("_mult") ? 1f : 0f));
	}

	@Override
	public StatBonus getMod(String id) {
		return dynamicMods.computeIfAbsent(id, k -> new StatBonus());
	}

	@Override
	public MutableStat getHazard() {
		return hazard;
	}

	@Override
	public MutableStat getStability() {
		return stability;
	}

	/** The stability, kept between 0 and 10. */
	@Override
	public float getStabilityValue() {
		return Math.max(0f, Math.min(10f, stability.getModifiedValue()));
	}

	@Override
	public boolean isIllegal(String commodityId) {
		FactionAPI faction = getFaction();
		return faction != null && faction.isIllegal(commodityId);
	}

	@Override
	public boolean hasCondition(String id) {
		return getCondition(id) != null;
	}

	/** Adds the condition with its plugin (from market_conditions.csv, if it names one; the base plugin if not) and inits the plugin. */
	@Override
	public String addCondition(String id) {
		CampaignSpecs.Spec spec = specs().conditions.get(id);
		MarketConditionPlugin plugin = CampaignSpecs.create(spec == null ? null : spec.getPluginClass(), MarketConditionPlugin.class);
		if (plugin == null) plugin = new BaseMarketConditionPlugin();
		MarketCondition condition = new MarketCondition(id, spec == null ? id : spec.getName(), plugin);
		conditions.add(condition);
		if (plugin != null) plugin.init(this, condition);
		return id;
	}

	@Override
	public void removeCondition(String id) {
		conditions.remove(getCondition(id));
	}

	@Override
	public MarketConditionAPI getCondition(String id) {
		for (MarketConditionAPI c : conditions) if (c.getId().equals(id)) return c;
		return null;
	}

	@Override
	public List<MarketConditionAPI> getConditions() {
		return new ArrayList<>(conditions);
	}

	@Override
	public boolean hasIndustry(String id) {
		return getIndustry(id) != null;
	}

	@Override
	public Industry getIndustry(String id) {
		for (Industry i : industries) if (id.equals(i.getId())) return i;
		return null;
	}

	@Override
	public List<Industry> getIndustries() {
		return new ArrayList<>(industries);
	}

	/** Adds the industry made by its plugin (from industries.csv; BaseIndustry if none), inits and applies it. */
	@Override
	public void addIndustry(String id) {
		CampaignSpecs.Spec spec = specs().industries.get(id);
		Industry industry = CampaignSpecs.create(spec == null ? null : spec.getPluginClass(), Industry.class);
		if (industry == null) industry = new BaseIndustry();
		industry.init(id, this);
		industries.add(industry);
		industry.apply();
	}

	public void removeIndustry(String id) {
		Industry industry = getIndustry(id);
		if (industry == null) return;
		industry.unapply();
		industries.remove(industry);
	}

	@Override
	public CommodityOnMarket getCommodityData(String commodityId) {
		return commodities.computeIfAbsent(commodityId, k -> new CommodityOnMarket(k, this));
	}

	public List<CommodityOnMarketAPI> getAllCommodities() {
		return new ArrayList<>(commodities.values());
	}

	@Override
	public SubmarketAPI getSubmarket(String id) {
		return submarkets.get(id);
	}

	@Override
	public void addSubmarket(String id) {
		submarkets.computeIfAbsent(id, k -> new Submarket(k, CampaignSpecs.create(specs().submarketPlugins.get(k), SubmarketPlugin.class)));
	}

	@Override
	public CommDirectoryAPI getCommDirectory() {
		return commDirectory;
	}

	/** The people of its comm directory, whom the player can talk to. */
	public List<PersonAPI> getCommDirectoryPeople() {
		return commDirectoryPeople;
	}

	@Override
	public List<PersonAPI> getPeopleCopy() {
		return new ArrayList<>(people);
	}

	@Override
	public void addPerson(PersonAPI person) {
		if (!people.contains(person)) people.add(person);
		person.setMarket(this);
	}

	@Override
	public void removePerson(PersonAPI person) {
		people.remove(person);
	}

	/** Unapplies then applies every condition plugin (by condition id) and industry. */
	public void reapply() {
		for (MarketConditionAPI c : conditions) if (c.getPlugin() != null) c.getPlugin().unapply(c.getId());
		for (Industry i : industries) i.unapply();
		for (MarketConditionAPI c : conditions) if (c.getPlugin() != null) c.getPlugin().apply(c.getId());
		for (Industry i : industries) i.apply();
	}

	/**
	 * Only the condition plugins and industries advance here; submarkets and their plugins are not
	 * advanced.
	 */
	public void advance(float amount) {
		for (MarketConditionAPI c : new ArrayList<>(conditions)) if (c.getPlugin() != null) c.getPlugin().advance(amount);
		for (Industry i : new ArrayList<>(industries)) i.advance(amount);
	}

	@Override
	public String toString() {
		return "Market[" + id + "]";
	}
}
