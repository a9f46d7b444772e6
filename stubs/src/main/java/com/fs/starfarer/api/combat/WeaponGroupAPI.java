// Host stand-in: a ship's weapon group, handed out by the host.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponGroupType;

import java.util.List;

public interface WeaponGroupAPI {
	List<WeaponAPI> getWeaponsCopy();

	void addWeaponAPI(WeaponAPI weapon);

	WeaponAPI getActiveWeapon();

	WeaponGroupType getType();

	boolean isAutofiring();
}
