// Engine stand-in: the host's launcher. Loads the mod from the working folder and plays its part
// of the game: application load, a new game, some campaign days, a bar visit and a short battle.
package com.fs.starfarer.launcher;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.campaign.Bar;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.ui.OptionPanel;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.CTBModPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;

public class Launcher {
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		File modDir = new File(args.length > 0 ? args[0] : ".");
		BaseModPlugin plugin = ModLoader.load(modDir);
		System.out.println("Loaded mod plugin " + plugin.getClass().getName());
		System.out.println("Weapon data: " + CTBModPlugin.getWeaponDataPlugin().getWeaponData().keySet());
		startCampaign(plugin);
		visitBar();
		runBattle();
	}

	/** A small sector, then onNewGame, onNewGameAfterEconomyLoad, onGameLoad and some days. */
	static void startCampaign(BaseModPlugin plugin) {
		Sector sector = NewGame.start(plugin);
		System.out.println("New game started");
		// A supply ship of the mod joins the fleet, with what its production line takes; the hold is the ships' cargo space.
		sector.getPlayerFleet().getFleetData().addFleetMember(Global.getFactory().createFleetMember(com.fs.starfarer.api.fleet.FleetMemberType.SHIP, "ctb_queenbee_Supply"));
		com.fs.starfarer.campaign.Cargo cargo = (com.fs.starfarer.campaign.Cargo) sector.getPlayerFleet().getCargo();
		for (String c : new String[]{"heavy_machinery", "metals", "volatiles", "organics", "food"}) cargo.addCommodity(c, 20f);
		for (int i = 0; i < 3; i++) {
			sector.advance(10f);
			System.out.println("Day " + Math.round(sector.getClock().getDay()) + ": scripts " + names(sector.getScripts()) + ", intel " + names(sector.getIntelManager().getIntel())
					+ ", supplies " + cargo.getSupplies() + ", metals " + cargo.getCommodityQuantity("metals"));
		}
		for (MarketAPI m : sector.getEconomy().getMarketsCopy())
			System.out.println("  " + m.getName() + " (" + m.getFactionId() + ", size " + m.getSize() + "): conditions " + names(m.getConditions()) + ", industries " + names(m.getIndustries()));
		for (com.fs.starfarer.api.campaign.StarSystemAPI s : sector.getStarSystems())
			for (com.fs.starfarer.api.campaign.CampaignFleetAPI f : s.getEntities(com.fs.starfarer.api.campaign.CampaignFleetAPI.class))
				System.out.println("  fleet in " + s.getName() + ": " + f.getName() + " (" + f.getFaction().getId() + ", " + f.getFleetSizeCount() + " ships)");
	}

	private static List<String> names(List<?> objects) {
		List<String> names = new ArrayList<>();
		for (Object o : objects) names.add(o instanceof MarketConditionAPI ? ((MarketConditionAPI) o).getId() : o instanceof Industry ? ((Industry) o).getId() : o.getClass().getSimpleName());
		return names;
	}

	/**
	 * The player visits a market's bar twice (an event may bring another): each bar event's prompt
	 * is shown and its dialog run, the first option taken, the last one when the same options come
	 * back; a cargo picker gets one unit of the first stack offered.
	 */
	static void visitBar() {
		java.util.Set<Class<?>> run = new java.util.HashSet<>();
		for (int visit = 0; visit < 2; visit++) {
		Bar bar = new Bar(((Economy) Global.getSector().getEconomy()).getMarket(NewGame.HOME_MARKET));
		System.out.println("At the bar of " + bar.market.getName() + ": " + bar.getOptionTexts());
		int shown = 0;
		java.util.Set<List<String>> seen = new java.util.HashSet<>();
		for (PortsideBarEvent event : new ArrayList<>(bar.events)) {
			if (!run.add(event.getClass())) continue;
			String prompt = null;
			for (OptionPanel.Option o : bar.dialog.optionPanel.options) if (o.data == event) prompt = o.text;
			if (prompt == null) continue;
			System.out.println("> " + prompt);
			bar.select(prompt, event);
			for (int step = 0; step < 20 && bar.getCurrentEvent() == event && !bar.dialog.optionPanel.options.isEmpty(); step++) {
				shown = print(bar, shown);
				if (bar.dialog.pickerCargo != null && !bar.dialog.pickerCargo.getStacksCopy().isEmpty()) {
					com.fs.starfarer.api.campaign.CargoStackAPI stack = bar.dialog.pickerCargo.getStacksCopy().get(0);
					com.fs.starfarer.api.campaign.CargoAPI picked = Global.getFactory().createCargo(true);
					picked.addItems(stack.getType(), stack.getData(), 1f);
					System.out.println("  (picks 1 " + stack.getData() + ")");
					bar.dialog.pickCargo(picked);
				}
				int pick = seen.add(bar.getOptionTexts()) ? 0 : bar.getOptionTexts().size() - 1;
				System.out.println("> " + bar.getOptionTexts().get(pick));
				bar.choose(pick);
			}
			shown = print(bar, shown);
		}
		bar.leave();
		}
	}

	private static int print(Bar bar, int shown) {
		List<String> text = bar.getText().paragraphs;
		for (int i = shown; i < text.size(); i++) System.out.println("  " + text.get(i));
		return text.size();
	}

	/**
	 * A short battle in the campaign: the player's flagship and an erosion ammo queen bee that
	 * joins the fleet (its ammo loaded from the fleet's cargo) are deployed from the player fleet,
	 * beside ships that carry the mod's hull mods, weapons and systems; then the campaign goes on.
	 */
	static void runBattle() {
		com.fs.starfarer.api.campaign.CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
		com.fs.starfarer.api.fleet.FleetMemberAPI queen = Global.getFactory().createFleetMember(com.fs.starfarer.api.fleet.FleetMemberType.SHIP, "ctb_queenbee_ErosionAmmo");
		fleet.getFleetData().addFleetMember(queen);
		fleet.getCargo().addCommodity("ctb_erosion_ammo", 100f);
		com.fs.starfarer.combat.CombatEngine engine = com.fs.starfarer.combat.CombatEngine.startBattle();
		engine.inCampaign = true;
		com.fs.starfarer.api.combat.CombatFleetManagerAPI side = engine.getFleetManager(0);
		List<com.fs.starfarer.api.combat.ShipAPI> ships = List.of(
				side.spawnFleetMember(fleet.getFlagship(), new org.lwjgl.util.vector.Vector2f(-300f, 300f), 0f, 0f),
				side.spawnFleetMember(queen, new org.lwjgl.util.vector.Vector2f(-300f, -300f), 0f, 0f),
				engine.spawnShip("ctb_icewalker_Standard", 0, new org.lwjgl.util.vector.Vector2f(0f, 0f), 0f),
				engine.spawnShip("ctb_icewalker_Standard", 1, new org.lwjgl.util.vector.Vector2f(600f, 0f), 180f),
				engine.spawnShip("ctb_mothership_Ammo", 0, new org.lwjgl.util.vector.Vector2f(-700f, 0f), 0f),
				engine.spawnShip("ctb_tundrawalker_Rgm", 0, new org.lwjgl.util.vector.Vector2f(0f, -300f), 0f));
		ships.get(5).setShipTarget(ships.get(3));
		System.out.println("Battle started in the campaign, plugins " + engine.getPlugins().size() + ", player ship " + engine.getPlayerShip().getHullSpec().getHullId());
		for (com.fs.starfarer.api.combat.ShipAPI ship : ships) {
			List<String> weapons = new ArrayList<>();
			for (com.fs.starfarer.api.combat.WeaponAPI w : ship.getAllWeapons()) weapons.add(w.getId());
			System.out.println("  " + ship.getHullSpec().getHullId() + " side " + ship.getOwner() + " hull mods " + ship.getVariant().getHullMods() + " weapons " + weapons
					+ " system " + (ship.getSystem() != null ? ship.getSystem().getId() : null) + (ship.getChildModulesCopy().isEmpty() ? "" : " modules " + ship.getChildModulesCopy().size()));
		}
		ships.get(2).useSystem();
		for (int frame = 1; frame <= 50; frame++) {
			engine.advance(0.1f);
			if (frame % 10 != 0) continue;
			StringBuilder hulls = new StringBuilder();
			for (com.fs.starfarer.api.combat.ShipAPI ship : ships) hulls.append(' ').append(Math.round(ship.getHitpoints()));
			System.out.printf("  t=%.0fs shots %d, missiles %d, hulls%s, erosion ammo in cargo %.0f%n", frame * 0.1f, engine.shotsFired, engine.getMissiles().size(), hulls,
					fleet.getCargo().getCommodityQuantity("ctb_erosion_ammo"));
		}
		Global.setCombatEngine(null);
		((Sector) Global.getSector()).advance(0.1f);
		System.out.printf("Battle over; erosion ammo in cargo %.0f%n", fleet.getCargo().getCommodityQuantity("ctb_erosion_ammo"));
	}
}
