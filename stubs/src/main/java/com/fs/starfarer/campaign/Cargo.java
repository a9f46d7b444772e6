// Engine stand-in: cargo: stacks of items, credits and mothballed ships. Fuel, supplies and crew
// are the commodities of those ids; fuel and crew take no cargo space. A fleet's cargo space and
// fuel space are the sums of its ships' capacities; other cargo has none.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.MutableValue;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.campaign.fleet.FleetData;
import com.fs.starfarer.campaign.fleet.FleetMember;
import com.fs.starfarer.loading.CampaignSpecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Cargo implements CargoAPI {
	public static class Stack implements CargoStackAPI {
		private final CargoItemType type;
		private final Object data;
		private float size;
		private SpecialItemPlugin plugin;

		public Stack(CargoItemType type, Object data, float size) {
			this.type = type;
			this.data = data;
			this.size = size;
		}

		@Override
		public CargoItemType getType() {
			return type;
		}

		@Override
		public Object getData() {
			return data;
		}

		@Override
		public String getCommodityId() {
			return type == CargoItemType.RESOURCES ? (String) data : null;
		}

		@Override
		public float getSize() {
			return size;
		}

		/** A special item's plugin (from special_items.csv), made and inited with this stack on first use. */
		public SpecialItemPlugin getPlugin() {
			if (plugin == null && data instanceof SpecialItemData) {
				SpecialItemSpecAPI spec = Global.getSettings().getSpecialItemSpec(((SpecialItemData) data).getId());
				plugin = CampaignSpecs.create(spec == null ? null : spec.getPluginClass(), SpecialItemPlugin.class);
				if (plugin != null) plugin.init(this);
			}
			return plugin;
		}
	}

	/**
	 * This is stored but never read, so stacks here grow without a limit either way, whereas the
	 * game caps stack sizes unless unlimited stacks are asked for.
	 */
	private final boolean unlimitedStacks;
	private final List<Stack> stacks = new ArrayList<>();
	private final MutableValue credits = new MutableValue(0f);
	private FleetData mothballedShips;
	private final FleetData fleet;

	public Cargo(boolean unlimitedStacks) {
		this(unlimitedStacks, null);
	}

	/** The cargo of the fleet of these members. */
	public Cargo(boolean unlimitedStacks, FleetData fleet) {
		this.unlimitedStacks = unlimitedStacks;
		this.fleet = fleet;
	}

	private Stack find(CargoItemType type, Object data) {
		for (Stack s : stacks) if (s.type == type && Objects.equals(s.data, data)) return s;
		return null;
	}

	@Override
	public void addItems(CargoItemType type, Object data, float quantity) {
		if (quantity <= 0) return;
		Stack s = find(type, data);
		if (s == null) stacks.add(new Stack(type, data, quantity));
		else s.size += quantity;
	}

	/** Takes up to quantity away; false if there was less than that. */
	@Override
	public boolean removeItems(CargoItemType type, Object data, float quantity) {
		Stack s = find(type, data);
		if (s == null) return quantity <= 0;
		boolean enough = s.size >= quantity;
		s.size -= Math.min(s.size, quantity);
		if (s.size <= 0) stacks.remove(s);
		return enough;
	}

	@Override
	public float getQuantity(CargoItemType type, Object data) {
		Stack s = find(type, data);
		return s == null ? 0f : s.size;
	}

	@Override
	public void addCommodity(String id, float quantity) {
		addItems(CargoItemType.RESOURCES, id, quantity);
	}

	@Override
	public void removeCommodity(String id, float quantity) {
		removeItems(CargoItemType.RESOURCES, id, quantity);
	}

	@Override
	public float getCommodityQuantity(String id) {
		return getQuantity(CargoItemType.RESOURCES, id);
	}

	@Override
	public void addSpecial(SpecialItemData data, float quantity) {
		addItems(CargoItemType.SPECIAL, data, quantity);
	}

	/**
	 * The player right-clicks the special item in this cargo: the plugin its spec names
	 * (data/campaign/special_items.csv) runs its action, and the item is used up if it says so.
	 */
	public void rightClickSpecial(SpecialItemData data) {
		Stack s = find(CargoItemType.SPECIAL, data);
		com.fs.starfarer.api.campaign.SpecialItemSpecAPI spec = com.fs.starfarer.api.Global.getSettings().getSpecialItemSpec(data.getId());
		com.fs.starfarer.api.campaign.SpecialItemPlugin plugin = com.fs.starfarer.loading.CampaignSpecs.create(spec == null ? null : spec.getPluginClass(), com.fs.starfarer.api.campaign.SpecialItemPlugin.class);
		if (s == null || plugin == null) return;
		plugin.init(s);
		if (!plugin.hasRightClickAction()) return;
		plugin.performRightClickAction();
		if (plugin.shouldRemoveOnRightClickAction()) removeItems(CargoItemType.SPECIAL, data, 1f);
	}

	@Override
	public void addWeapons(String id, int count) {
		addItems(CargoItemType.WEAPONS, id, count);
	}

	@Override
	public List<CargoItemQuantity<String>> getWeapons() {
		List<CargoItemQuantity<String>> list = new ArrayList<>();
		for (Stack s : stacks) if (s.type == CargoItemType.WEAPONS) list.add(new CargoItemQuantity<>((String) s.data, (int) s.size));
		return list;
	}

	@Override
	public void addFighters(String id, int count) {
		addItems(CargoItemType.FIGHTER_CHIP, id, count);
	}

	/** A hull mod is kept as the special item "modspec" with the mod's id as its data. */
	@Override
	public void addHullmods(String id, int count) {
		addSpecial(new SpecialItemData("modspec", id), count);
	}

	@Override
	public void addFuel(float quantity) {
		addCommodity("fuel", quantity);
	}

	@Override
	public float getFuel() {
		return getCommodityQuantity("fuel");
	}

	@Override
	public float getMaxFuel() {
		float fuel = 0f;
		if (fleet != null) for (FleetMemberAPI m : fleet.getMembersListCopy()) fuel += ((FleetMember) m).getFuelCapacity();
		return fuel;
	}

	@Override
	public float getSupplies() {
		return getCommodityQuantity("supplies");
	}

	@Override
	public int getCrew() {
		return (int) getCommodityQuantity("crew");
	}

	@Override
	public float getMaxCapacity() {
		float space = 0f;
		if (fleet != null) for (FleetMemberAPI m : fleet.getMembersListCopy()) space += m.getCargoCapacity();
		return space;
	}

	@Override
	public float getSpaceUsed() {
		float used = 0f;
		for (Stack s : stacks) if (!"fuel".equals(s.data) && !"crew".equals(s.data)) used += s.size;
		return used;
	}

	@Override
	public MutableValue getCredits() {
		return credits;
	}

	@Override
	public List<CargoStackAPI> getStacksCopy() {
		return new ArrayList<>(stacks);
	}

	@Override
	public FleetData getMothballedShips() {
		if (mothballedShips == null) mothballedShips = new FleetData(null);
		return mothballedShips;
	}

	@Override
	public void clear() {
		stacks.clear();
	}
}
