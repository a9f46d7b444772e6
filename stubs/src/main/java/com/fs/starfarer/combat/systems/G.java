// Engine stand-in: the engine's weapon group: its weapons, how they fire, and whether the group
// is on autofire.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.loading.WeaponGroupType;

import java.util.ArrayList;
import java.util.List;

public class G implements WeaponGroupAPI {
	private final List<WeaponAPI> weapons = new ArrayList<>();
	private WeaponGroupType type = WeaponGroupType.LINKED;
	private boolean autofiring;

	public List<WeaponAPI> getWeaponsCopy() { return new ArrayList<>(weapons); }
	public void addWeaponAPI(WeaponAPI weapon) { weapons.add(weapon); }
	/**
	 * This stub always gives the first weapon; in the game, alternating groups give the weapon due
	 * to fire next.
	 */
	public WeaponAPI getActiveWeapon() { return weapons.isEmpty() ? null : weapons.get(0); }
	public WeaponGroupType getType() { return type; }
	public void setType(WeaponGroupType type) { this.type = type; }
	public boolean isAutofiring() { return autofiring; }
	public void setAutofiring(boolean autofiring) { this.autofiring = autofiring; }
}
