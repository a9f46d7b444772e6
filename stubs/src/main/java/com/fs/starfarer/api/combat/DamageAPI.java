// Host stand-in: the damage of a hit, handed out by the host.
package com.fs.starfarer.api.combat;

public interface DamageAPI {
	float getDamage();

	void setDamage(float damage);

	DamageType getType();

	void setType(DamageType type);

	float getDpsDuration();

	MutableStat getModifier();

	MutableShipStatsAPI getStats();

	void setSoftFlux(boolean softFlux);
}
