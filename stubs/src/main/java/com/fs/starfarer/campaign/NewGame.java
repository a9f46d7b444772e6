// Engine stand-in: a new game: the small sector the launcher and the tests play in (factions,
// star systems with jump points, planets with markets, the player fleet), set as the running
// sector. loadEconomy applies the markets' conditions and industries, as the host does once its
// economy is loaded.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.ids.Tags;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.loading.CampaignSpecs;
import com.fs.starfarer.loading.Settings;

public class NewGame {
	/** Faction ids and display names. */
	public static final String[][] FACTIONS = {{"independent", "Independent"}, {"hegemony", "Hegemony"}, {"tritachyon", "Tri-Tachyon"}, {"pirates", "Pirates"},
			{"remnant", "Remnant"},
			{"ctb_trader", "Toybox Traders"}, {"ctb_rebel", "Toybox Rebels"}};
	/** The market the player fleet starts at; it has a bar and storage. */
	public static final String HOME_MARKET = "arden_prime";
	public static final String[] PLAYER_SHIPS = {"ctb_apprentice_Standard"};
	public static final float PLAYER_CREDITS = 100000f;

	/** Builds the sector, sets it, the factory and the campaign state on Global, and returns it. */
	public static Sector create() {
		Sector sector = new Sector();
		Global.setSector(sector);
		Global.setFactory(new Factory());
		Global.setCurrentState(GameState.CAMPAIGN);
		CampaignSpecs specs = ((Settings) Global.getSettings()).getCampaignSpecs();
		for (String[] f : new String[][]{{"player", "Player"}, {"neutral", "Neutral"}}) specs.factions.put(f[0], new CampaignSpecs.Spec(f[0], f[1], null));
		for (String[] f : FACTIONS) {
			sector.addFaction(f[0], f[1]);
			specs.factions.put(f[0], new CampaignSpecs.Spec(f[0], f[1], null));
		}
		// the factions of the other enabled mods (their faction files)
		for (CampaignSpecs.Spec f : specs.factions.values()) sector.addFaction(f.getId(), f.getName());
		for (String hostile : new String[]{"pirates", "remnant", "ctb_rebel"}) sector.getFaction(hostile).setRelationship("player", -0.6f);
		sector.getFaction("ctb_rebel").setRelationship("ctb_trader", -0.6f);
		// the hulls the factions' fleets are made of (FleetFactoryV3)
		for (String f : new String[]{"remnant", "ctb_rebel"}) for (String hull : new String[]{"ctb_gaecof", "ctb_bexhed"}) sector.getFaction(f).addKnownShip(hull, false);
		sector.getFaction("ctb_trader").addKnownShip("ctb_icewalker", false);
		sector.getFaction("pirates").addKnownShip("ctb_icewalker", false);

		StarSystem arden = system(sector, "Arden", 0f, 0f, "star_yellow");
		Market home = market(sector, arden, HOME_MARKET, "Arden Prime", "independent", 6, "habitable", "population", "spaceport", "militarybase");
		home.addSubmarket("storage");
		Market forge = market(sector, arden, "arden_forge", "Arden Forge", "ctb_trader", 5, "ore_moderate", "population", "heavyindustry", "ctb_refining");
		forge.addCondition("ctb_ore_growth");
		StarSystem korsa = system(sector, "Korsa", 6000f, -2000f, "star_red");
		market(sector, korsa, "korsa_den", "Korsa Den", "pirates", 4, "hot", "population", "spaceport");
		StarSystem dusk = system(sector, "Dusk", -5000f, 4000f, "star_white");
		dusk.addPlanet("dusk_1", dusk.getStar(), "Dusk I", "barren", 90f, 80f, 2500f, 120f);
		dusk.addTag(Tags.THEME_MISC);
		dusk.addCustomEntity("dusk_relay", "Comm Relay", "comm_relay", "neutral").addTag(Tags.OBJECTIVE);
		StarSystem vesper = system(sector, "Vesper", -8000f, -4000f, "star_orange");
		vesper.addTag(Tags.THEME_RUINS);
		vesper.addPlanet("vesper_1", vesper.getStar(), "Vesper I", "barren", 200f, 90f, 3000f, 150f);
		vesper.addCustomEntity("vesper_stable", "Stable Location", "stable_location", "neutral").addTag(Tags.STABLE_LOCATION);

		Fleet fleet = (Fleet) Global.getFactory().createEmptyFleet("player", "Your fleet", false);
		Person person = new Person();
		person.setName(new FullName("Cass", "Ardent", FullName.Gender.FEMALE));
		person.setFaction("player");
		person.setId("player");
		for (String variant : PLAYER_SHIPS) {
			FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant);
			member.setOwner(0);
			fleet.getFleetData().addFleetMember(member);
		}
		fleet.getFleetData().getMembersListCopy().get(0).setFlagship(true);
		fleet.getFleetData().getMembersListCopy().get(0).setCaptain(person);
		fleet.getCargo().getCredits().set(PLAYER_CREDITS);
		arden.addEntity(fleet);
		fleet.setLocation(home.getLocation().x, home.getLocation().y);
		sector.setPlayerFleet(fleet, person);
		return sector;
	}

	/** A new game as the host starts one: the sector, onNewGame, the economy load, onNewGameAfterEconomyLoad, onGameLoad(true). */
	public static Sector start(BaseModPlugin plugin) {
		Sector sector = create();
		plugin.onNewGame();
		loadEconomy(sector);
		plugin.onNewGameAfterEconomyLoad();
		plugin.onGameLoad(true);
		return sector;
	}

	/** Applies every market's conditions and industries (the host's economy load). */
	public static void loadEconomy(Sector sector) {
		for (Object m : sector.getEconomy().getMarketsCopy()) ((Market) m).reapply();
	}

	private static StarSystem system(Sector sector, String name, float x, float y, String starType) {
		StarSystem system = sector.createStarSystem(name, x, y);
		system.initStar(system.getId() + "_star", starType, 500f);
		system.addJumpPoint(system.getId() + "_jump", name + " Jump-point", 4000f, 0f);
		return system;
	}

	private static Market market(Sector sector, StarSystem system, String id, String name, String factionId, int size, String condition, String... industries) {
		Planet planet = system.addPlanet(id, system.getStar(), name, "terran", 60f * system.getPlanets().size(), 120f, 2000f * system.getPlanets().size(), 90f);
		planet.setFaction(factionId);
		Market market = (Market) Global.getFactory().createMarket(id, name, size);
		market.setFactionId(factionId);
		market.setPrimaryEntity(planet);
		planet.setMarket(market);
		market.addCondition(condition);
		for (String industry : industries) market.addIndustry(industry);
		sector.getEconomy().addMarket(market, true);
		return market;
	}
}
