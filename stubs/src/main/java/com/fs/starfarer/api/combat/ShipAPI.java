// Host stand-in: a ship in combat, handed out by the host.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import java.util.Collection;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public interface ShipAPI extends CombatEntityAPI {
	enum HullSize {
		DEFAULT, FIGHTER, FRIGATE, DESTROYER, CRUISER, CAPITAL_SHIP
	}

	String getId();

	String getName();

	HullSize getHullSize();

	ShipHullSpecAPI getHullSpec();

	ShipVariantAPI getVariant();

	FleetMemberAPI getFleetMember();

	PersonAPI getCaptain();

	void setCaptain(PersonAPI captain);

	MutableShipStatsAPI getMutableStats();

	ArmorGridAPI getArmorGrid();

	FluxTrackerAPI getFluxTracker();

	float getCurrFlux();

	float getMaxFlux();

	float getFluxLevel();

	float getHullLevel();

	float getCurrentCR();

	void setCurrentCR(float cr);

	ShipSystemAPI getSystem();

	ShipSystemAPI getPhaseCloak();

	void useSystem();

	ShipEngineControllerAPI getEngineController();

	List<WeaponAPI> getAllWeapons();

	WeaponGroupAPI getWeaponGroupFor(WeaponAPI weapon);

	WeaponGroupAPI getSelectedGroupAPI();

	List<FighterWingAPI> getAllWings();

	FighterWingAPI getWing();

	ShipAPI getParentStation();

	void setParentStation(ShipAPI station);

	WeaponSlotAPI getStationSlot();

	void ensureClonedStationSlotSpec();

	List<ShipAPI> getChildModulesCopy();

	ShipAIPlugin getShipAI();

	void setShipAI(ShipAIPlugin ai);

	void resetDefaultAI();

	ShipAPI getShipTarget();

	void setShipTarget(ShipAPI target);

	Vector2f getMouseTarget();

	void giveCommand(ShipCommand command, Object param, int groupNumber);

	Vector2f getShieldCenterEvenIfNoShield();

	float getShieldRadiusEvenIfNoShield();

	float getMaxSpeed();

	float getMaxTurnRate();

	float getTurnAcceleration();

	float getTurnDeceleration();

	float getDeceleration();

	int getOriginalOwner();

	void setOriginalOwner(int owner);

	boolean isAlive();

	boolean isHulk();

	boolean isAlly();

	boolean isFighter();

	boolean isDrone();

	boolean isShuttlePod();

	boolean isStation();

	boolean isStationModule();

	boolean isPhased();

	void setPhased(boolean phased);

	boolean isHoldFire();

	boolean isRetreating();

	Collection<String> getTags();

	boolean hasTag(String tag);

	void addTag(String tag);

	void addListener(Object listener);

	boolean hasListenerOfClass(Class<?> c);

	<T> List<T> getListeners(Class<T> c);

	SpriteAPI getSpriteAPI();

	void setSprite(String category, String key);

	void setExtraAlphaMult(float alphaMult);

	void clearDamageDecals();

	void setInvalidTransferCommandTarget(boolean invalid);
}
