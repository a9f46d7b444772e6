// Engine stand-in: the engine's ship, built from a hull spec and variant: its stats, armor grid,
// flux, shield, system, engines, weapons and weapon groups, wings, modules, AI, tags, custom data
// and listeners. Its speed and turn figures are its stats' modified values.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.FluxTrackerAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.combat.ai.BasicShipAI;
import com.fs.starfarer.combat.systems.G;
import com.fs.starfarer.combat.systems.ShipSystem;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.graphics.Sprite;
import com.fs.starfarer.loading.specs.EngineSlot;
import com.fs.starfarer.loading.specs.HullSpec;
import com.fs.starfarer.loading.specs.WeaponSlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class Ship extends Entity implements ShipAPI {
	/** Side of an armor cell, in world units. */
	public static final float ARMOR_CELL_SIZE = 15f;

	private final String id;
	private final HullSpec hullSpec;
	private final ShipVariantAPI variant;
	private final FleetMemberAPI fleetMember;
	private PersonAPI captain;
	private final ShipStats stats = new ShipStats(this);
	private final ArmorGrid armorGrid;
	private final FluxTracker fluxTracker = new FluxTracker(this);
	private final EngineController engineController = new EngineController();
	private ShipSystem system, phaseCloak;
	private final List<WeaponAPI> weapons = new ArrayList<>();
	private final List<WeaponGroupAPI> groups = new ArrayList<>();
	private WeaponGroupAPI selectedGroup;
	private final List<FighterWingAPI> wings = new ArrayList<>();
	private FighterWingAPI wing;
	private ShipAPI parentStation;
	private WeaponSlotAPI stationSlot;
	private final List<ShipAPI> childModules = new ArrayList<>();
	private ShipAIPlugin shipAI;
	private ShipAPI shipTarget;
	private final Vector2f mouseTarget = new Vector2f();
	private float currentCR = 0.7f, extraAlphaMult = 1f;
	private int originalOwner;
	private boolean hulk, ally, drone, phased, holdFire, retreating, invalidTransferCommandTarget;
	private final Set<String> tags = new LinkedHashSet<>();
	private final List<Object> listeners = new ArrayList<>();
	private Sprite sprite;

	public Ship(String id, HullSpec hullSpec, ShipVariantAPI variant, FleetMemberAPI fleetMember, int owner) {
		this.id = id;
		this.hullSpec = hullSpec;
		this.variant = variant;
		this.fleetMember = fleetMember;
		this.owner = originalOwner = owner;
		this.sprite = new Sprite(hullSpec.hullId);
		hitpoints = maxHitpoints = hullSpec.hitpoints;
		collisionRadius = hullSpec.collisionRadius;
		mass = hullSpec.mass;
		collisionClass = hullSpec.hullSize == HullSize.FIGHTER ? CollisionClass.FIGHTER : CollisionClass.SHIP;
		stats.getMaxSpeed().setBaseValue(hullSpec.maxSpeed);
		stats.getAcceleration().setBaseValue(hullSpec.acceleration);
		stats.getDeceleration().setBaseValue(hullSpec.deceleration);
		stats.getMaxTurnRate().setBaseValue(hullSpec.maxTurnRate);
		stats.getTurnAcceleration().setBaseValue(hullSpec.turnAcceleration);
		stats.getFluxCapacity().setBaseValue(hullSpec.fluxCapacity);
		stats.getFluxDissipation().setBaseValue(hullSpec.fluxDissipation);
		stats.getSuppliesPerMonth().setBaseValue(hullSpec.suppliesPerMonth);
		int cells = Math.max(1, (int) Math.ceil(2f * hullSpec.collisionRadius / ARMOR_CELL_SIZE));
		armorGrid = new ArmorGrid(this, cells, cells, ARMOR_CELL_SIZE, hullSpec.armorRating);
		if (!"NONE".equals(hullSpec.shieldType)) shield = new Shield(this, hullSpec.shieldRadius, hullSpec.shieldArc);
		for (Map.Entry<EngineSlot, Vector2f> e : hullSpec.engineSlots.entrySet()) {
			EngineSlot slot = new EngineSlot(e.getKey().getAngle(), e.getKey().getLength(), e.getKey().getWidth());
			engineController.getShipEngines().add(new EngineController.Engine(this, slot, e.getValue(), 1f, 100f));
		}
	}

	public String getId() { return id; }
	public String getName() { return fleetMember != null ? fleetMember.getShipName() : hullSpec.hullName; }
	public HullSize getHullSize() { return hullSpec.hullSize; }
	public ShipHullSpecAPI getHullSpec() { return hullSpec; }
	public ShipVariantAPI getVariant() { return variant; }
	public FleetMemberAPI getFleetMember() { return fleetMember; }
	public PersonAPI getCaptain() { return captain; }
	public void setCaptain(PersonAPI captain) { this.captain = captain; }
	public MutableShipStatsAPI getMutableStats() { return stats; }
	public ArmorGridAPI getArmorGrid() { return armorGrid; }
	public FluxTrackerAPI getFluxTracker() { return fluxTracker; }
	public float getCurrFlux() { return fluxTracker.getCurrFlux(); }
	public float getMaxFlux() { return fluxTracker.getMaxFlux(); }
	public float getFluxLevel() { return getMaxFlux() > 0 ? getCurrFlux() / getMaxFlux() : 0f; }
	public float getHullLevel() { return maxHitpoints > 0 ? hitpoints / maxHitpoints : 0f; }
	public float getCurrentCR() { return currentCR; }
	public void setCurrentCR(float cr) { currentCR = cr; }
	public ShipSystemAPI getSystem() { return system; }
	public void setSystem(ShipSystem system) { this.system = system; }
	public ShipSystemAPI getPhaseCloak() { return phaseCloak; }
	public void setPhaseCloak(ShipSystem phaseCloak) { this.phaseCloak = phaseCloak; }
	/** Starts the system; a toggle system (active until deactivated) that is on is switched off. */
	public void useSystem() {
		if (system != null && system.isOn() && system.activeDuration < 0) system.deactivate();
		else if (system != null) system.activate();
	}
	public ShipEngineControllerAPI getEngineController() { return engineController; }
	public List<WeaponAPI> getAllWeapons() { return weapons; }
	public void addWeapon(Weapon weapon) { weapons.add(weapon); }
	public List<WeaponGroupAPI> getWeaponGroupsCopy() { return new ArrayList<>(groups); }
	public void addGroup(G group) { groups.add(group); if (selectedGroup == null) selectedGroup = group; }
	public WeaponGroupAPI getSelectedGroupAPI() { return selectedGroup; }
	public void setSelectedGroup(WeaponGroupAPI group) { selectedGroup = group; }
	public List<FighterWingAPI> getAllWings() { return wings; }
	public FighterWingAPI getWing() { return wing; }
	public ShipAPI getParentStation() { return parentStation; }
	public void setParentStation(ShipAPI station) { parentStation = station; }
	public WeaponSlotAPI getStationSlot() { return stationSlot; }
	public void setStationSlot(WeaponSlotAPI slot) { stationSlot = slot; }
	public List<ShipAPI> getChildModulesCopy() { return new ArrayList<>(childModules); }
	public void addChildModule(Ship module) { childModules.add(module); }
	public ShipAIPlugin getShipAI() { return shipAI; }
	public void setShipAI(ShipAIPlugin ai) { shipAI = ai; }
	public void resetDefaultAI() { shipAI = new BasicShipAI(this, null); }
	public ShipAPI getShipTarget() { return shipTarget; }
	public void setShipTarget(ShipAPI target) { shipTarget = target; }
	public Vector2f getMouseTarget() { return mouseTarget; }
	/**
	 * This stub returns the ship's own location; in the game, the shield center can sit at an
	 * offset from it, set by the hull.
	 */
	public Vector2f getShieldCenterEvenIfNoShield() { return location; }
	public float getShieldRadiusEvenIfNoShield() { return shield != null ? shield.getRadius() : collisionRadius; }
	public float getMaxSpeed() { return stats.getMaxSpeed().getModifiedValue(); }
	public float getMaxTurnRate() { return stats.getMaxTurnRate().getModifiedValue(); }
	public float getTurnAcceleration() { return stats.getTurnAcceleration().getModifiedValue(); }
	public float getTurnDeceleration() { return stats.getTurnAcceleration().getModifiedValue(); }
	public float getDeceleration() { return stats.getDeceleration().getModifiedValue(); }
	public int getOriginalOwner() { return originalOwner; }
	public void setOriginalOwner(int owner) { originalOwner = owner; }
	public boolean isAlive() { return !hulk; }
	public boolean isHulk() { return hulk; }
	public void setHulk(boolean hulk) { this.hulk = hulk; }
	public boolean isAlly() { return ally; }
	public void setAlly(boolean ally) { this.ally = ally; }
	public boolean isFighter() { return hullSpec.hullSize == HullSize.FIGHTER; }
	public boolean isDrone() { return drone; }
	public void setDrone(boolean drone) { this.drone = drone; }
	public boolean isShuttlePod() { return hullSpec.hasTag("shuttle_pod"); }
	public boolean isStation() { return hullSpec.hasTag("station"); }
	public boolean isStationModule() { return parentStation != null && stationSlot != null; }
	public boolean isPhased() { return phased; }
	public void setPhased(boolean phased) { this.phased = phased; }
	public boolean isHoldFire() { return holdFire; }
	public void setHoldFire(boolean holdFire) { this.holdFire = holdFire; }
	/**
	 * Nothing in this stub sets this field, so it stays false; in the game, a ship that has been
	 * ordered to retreat reports true.
	 */
	public boolean isRetreating() { return retreating; }
	public Collection<String> getTags() { return tags; }
	public boolean hasTag(String tag) { return tags.contains(tag); }
	public void addTag(String tag) { tags.add(tag); }
	public void addListener(Object listener) { listeners.add(listener); }
	public boolean hasListenerOfClass(Class<?> c) { return !getListeners(c).isEmpty(); }
	public SpriteAPI getSpriteAPI() { return sprite; }
	public void setExtraAlphaMult(float alphaMult) { extraAlphaMult = alphaMult; }
	/**
	 * This does nothing in this stub; in the game, it removes the damage decals drawn on the hull.
	 */
	public void clearDamageDecals() {}
	public void setInvalidTransferCommandTarget(boolean invalid) { invalidTransferCommandTarget = invalid; }

	@Override
	public WeaponGroupAPI getWeaponGroupFor(WeaponAPI weapon) {
		for (WeaponGroupAPI g : groups) if (g.getWeaponsCopy().contains(weapon)) return g;
		return null;
	}

	@Override
	public <T> List<T> getListeners(Class<T> c) {
		List<T> out = new ArrayList<>();
		for (Object l : listeners) if (c.isInstance(l)) out.add(c.cast(l));
		return out;
	}

	/** Gives the ship its own copy of its station slot, so moving it leaves the hull spec alone. */
	@Override
	public void ensureClonedStationSlotSpec() {
		if (stationSlot instanceof WeaponSlot s) stationSlot = s.copy();
	}

	/** The sprite the settings name for the category and key, at the old sprite's size. */
	@Override
	public void setSprite(String category, String key) {
		Sprite next = (Sprite) Global.getSettings().getSprite(category, key);
		next.setSize(sprite.getWidth(), sprite.getHeight());
		sprite = next;
	}

	/** Movement commands are kept for the frame; the shield toggle and FIRE act at once. */
	@Override
	public void giveCommand(ShipCommand command, Object param, int groupNumber) {
		switch (command) {
			case TOGGLE_SHIELD_OR_PHASE_CLOAK -> {
				if (shield != null) {
					if (shield.isOn()) shield.toggleOff();
					else shield.toggleOn();
				} else if (phaseCloak != null) {
					if (phaseCloak.isOn()) phaseCloak.deactivate();
					else phaseCloak.activate();
				}
			}
			case FIRE -> {
				WeaponGroupAPI g = groupNumber >= 0 && groupNumber < groups.size() ? groups.get(groupNumber) : selectedGroup;
				if (g != null) for (WeaponAPI w : g.getWeaponsCopy()) w.setForceFireOneFrame(true);
			}
			default -> engineController.command(command);
		}
	}

	/** A live ship with engines not flamed out is steered by the frame's commands, with its stats' figures. */
	@Override
	public void advance(float amount) {
		if (!hulk && !engineController.isFlamedOut()) engineController.steer(this, amount, getMaxSpeed(),
				stats.getAcceleration().getModifiedValue(), getDeceleration(), getMaxTurnRate(), getTurnAcceleration());
		super.advance(amount);
		fluxTracker.advance(amount);
		engineController.advance(amount);
		engineController.clearCommands();
		if (system != null) system.advance(amount);
		if (phaseCloak != null) phaseCloak.advance(amount);
		for (WeaponAPI w : weapons) ((Weapon) w).advance(amount);
	}
}
