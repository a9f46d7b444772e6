// Host stand-in: a weapon group of a variant: the slot ids it holds and how it fires.
package com.fs.starfarer.api.loading;

import java.util.ArrayList;
import java.util.List;

public class WeaponGroupSpec {
	private final List<String> slots = new ArrayList<>();
	private WeaponGroupType type = WeaponGroupType.LINKED;
	private boolean autofire;

	public void addSlot(String slotId) {
		slots.add(slotId);
	}

	public List<String> getSlots() {
		return slots;
	}

	public WeaponGroupType getType() {
		return type;
	}

	public void setType(WeaponGroupType type) {
		this.type = type;
	}

	/** Whether the group starts on autofire (its "autofire" flag in the variant file). */
	public boolean isAutofire() {
		return autofire;
	}

	public void setAutofire(boolean autofire) {
		this.autofire = autofire;
	}
}
