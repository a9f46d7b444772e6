// Host stand-in: a stack of cargo: one kind of item and its quantity.
package com.fs.starfarer.api.campaign;

public interface CargoStackAPI {
	CargoAPI.CargoItemType getType();

	Object getData();

	String getCommodityId();

	float getSize();
}
