// Host stand-in: how a weapon group fires.
package com.fs.starfarer.api.loading;

public enum WeaponGroupType {
	LINKED, ALTERNATING
}
