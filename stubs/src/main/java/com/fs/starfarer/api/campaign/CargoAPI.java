// Host stand-in: cargo of a fleet, market or submarket.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetDataAPI;

import java.util.List;

public interface CargoAPI {
	enum CargoItemType {
		RESOURCES, WEAPONS, FIGHTER_CHIP, SPECIAL
	}

	class CargoItemQuantity<T> {
		private final T item;
		private final int count;

		public CargoItemQuantity(T item, int count) {
			this.item = item;
			this.count = count;
		}

		public T getItem() {
			return item;
		}

		public int getCount() {
			return count;
		}
	}

	void addCommodity(String id, float quantity);

	void removeCommodity(String id, float quantity);

	float getCommodityQuantity(String id);

	void addItems(CargoItemType type, Object data, float quantity);

	boolean removeItems(CargoItemType type, Object data, float quantity);

	float getQuantity(CargoItemType type, Object data);

	void addSpecial(SpecialItemData data, float quantity);

	void addWeapons(String id, int count);

	List<CargoItemQuantity<String>> getWeapons();

	void addFighters(String id, int count);

	void addHullmods(String id, int count);

	void addFuel(float quantity);

	float getFuel();

	float getMaxFuel();

	float getSupplies();

	int getCrew();

	float getMaxCapacity();

	float getSpaceUsed();

	MutableValue getCredits();

	List<CargoStackAPI> getStacksCopy();

	FleetDataAPI getMothballedShips();

	void clear();
}
