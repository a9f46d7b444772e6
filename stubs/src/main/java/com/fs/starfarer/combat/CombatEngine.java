// Engine stand-in: the combat engine. It holds the battle's entities in lists, spawns the
// engine's own projectiles, missiles, explosions and arcs, applies damage, and runs the frame
// loop: entities move by their velocity, then the every-frame combat plugins are called.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.CombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CombatUIAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EmpArcEntityAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.FogOfWarAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.WeaponGroupSpec;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.combat.entities.Beam;
import com.fs.starfarer.combat.entities.Damage;
import com.fs.starfarer.combat.entities.DamagingExplosion;
import com.fs.starfarer.combat.entities.EmpArc;
import com.fs.starfarer.combat.entities.Entity;
import com.fs.starfarer.combat.entities.Missile;
import com.fs.starfarer.combat.entities.Projectile;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.G;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.specs.HullSpec;
import com.fs.starfarer.loading.specs.MissileSpec;
import com.fs.starfarer.loading.specs.ProjectileSpec;
import com.fs.starfarer.loading.specs.ShipVariant;
import com.fs.starfarer.loading.specs.WeaponSpec;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CombatEngine implements CombatEngineAPI {
	private final List<ShipAPI> ships = new ArrayList<>();
	/** Every damaging projectile, missiles and explosions included. */
	private final List<DamagingProjectileAPI> projectiles = new ArrayList<>();
	private final List<MissileAPI> missiles = new ArrayList<>();
	private final List<BeamAPI> beams = new ArrayList<>();
	private final List<CombatEntityAPI> asteroids = new ArrayList<>(), objectives = new ArrayList<>();
	private final List<EveryFrameCombatPlugin> plugins = new ArrayList<>();
	private final List<CombatLayeredRenderingPlugin> layeredPlugins = new ArrayList<>();
	private final Map<Integer, CombatFleetManager> fleetManagers = new HashMap<>();
	private final Map<String, Object> customData = new HashMap<>();
	/** Status lines shown for the player ship, by key: {title, data}. */
	public final Map<Object, String[]> playerStatus = new LinkedHashMap<>();
	private final CombatUI combatUI = new CombatUI();
	private final Viewport viewport = new Viewport();
	private ShipAPI playerShip;
	private float elapsedInLastFrame;
	private int shipCount;
	public boolean paused, combatOver, inCampaign, inCampaignSim, mission, simulation;

	public List<ShipAPI> getShips() { return ships; }
	public List<DamagingProjectileAPI> getProjectiles() { return projectiles; }
	public List<MissileAPI> getMissiles() { return missiles; }
	public List<BeamAPI> getBeams() { return beams; }
	public List<CombatEntityAPI> getAsteroids() { return asteroids; }
	public List<CombatEntityAPI> getObjectives() { return objectives; }
	public List<EveryFrameCombatPlugin> getPlugins() { return plugins; }
	public ShipAPI getPlayerShip() { return playerShip; }
	public void setPlayerShip(ShipAPI ship) { playerShip = ship; }
	public Map<String, Object> getCustomData() { return customData; }
	public float getElapsedInLastFrame() { return elapsedInLastFrame; }
	public boolean isPaused() { return paused; }
	public boolean isCombatOver() { return combatOver; }
	public boolean isInCampaign() { return inCampaign; }
	public boolean isInCampaignSim() { return inCampaignSim; }
	public boolean isMission() { return mission; }
	public boolean isSimulation() { return simulation; }
	public CombatFleetManagerAPI getFleetManager(int owner) { return fleetManagers.computeIfAbsent(owner, o -> new CombatFleetManager(this, o)); }
	/** The stand-in has no fog of war: everything is visible to both sides. */
	public FogOfWarAPI getFogOfWar(int owner) { return entity -> true; }
	public ViewportAPI getViewport() { return viewport; }
	public CombatUIAPI getCombatUI() { return combatUI; }
	public void addLayeredRenderingPlugin(CombatLayeredRenderingPlugin plugin) { layeredPlugins.add(plugin); }
	public void maintainStatusForPlayerShip(Object key, String spriteName, String title, String data, boolean isDebuff) { playerStatus.put(key, new String[]{title, data}); }
	public void spawnExplosion(Vector2f loc, Vector2f vel, Color color, float size, float duration) {}
	public void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, Color color) {}
	public void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color) {}
	public void addSmokeParticle(Vector2f loc, Vector2f vel, float size, float opacity, float duration, Color color) {}
	public void addFloatingText(Vector2f loc, String text, float size, Color color, CombatEntityAPI attachedTo, float flashFrequency, float flashDuration) {}
	public void addFloatingDamageText(Vector2f loc, float damage, Color color, CombatEntityAPI attachedTo, CombatEntityAPI damageSource) {}

	/** Adds the plugin to the battle and calls its init. */
	public void addPlugin(EveryFrameCombatPlugin plugin) {
		plugins.add(plugin);
		plugin.init(this);
	}

	@Override
	public void addEntity(CombatEntityAPI entity) {
		if (entity instanceof ShipAPI s) ships.add(s);
		if (entity instanceof DamagingProjectileAPI p) projectiles.add(p);
		if (entity instanceof MissileAPI m) missiles.add(m);
	}

	@Override
	public void removeEntity(CombatEntityAPI entity) {
		ships.remove(entity);
		projectiles.remove(entity);
		missiles.remove(entity);
		asteroids.remove(entity);
	}

	@Override
	public boolean isEntityInPlay(CombatEntityAPI entity) {
		return ships.contains(entity) || projectiles.contains(entity) || asteroids.contains(entity) || objectives.contains(entity);
	}

	/** A ship of the variant's hull with the variant's weapons in their slots and its weapon groups. */
	public Ship createShip(ShipVariantAPI variant, FleetMemberAPI member, int owner) {
		HullSpec hull = (HullSpec) (variant instanceof ShipVariant v ? v.getHullSpec() : member.getHullSpec());
		Ship ship = new Ship(member != null ? member.getId() : "ship_" + ++shipCount, hull, variant, member, owner);
		for (String slotId : variant.getFittedWeaponSlots()) {
			WeaponSlotAPI slot = hull.getWeaponSlot(slotId);
			WeaponSpec spec = (WeaponSpec) Global.getSettings().getWeaponSpec(variant.getWeaponId(slotId));
			if (slot != null && spec != null) ship.addWeapon(new Weapon(spec, ship, slot, 0));
		}
		for (WeaponGroupSpec groupSpec : variant.getWeaponGroups()) {
			G group = new G();
			group.setType(groupSpec.getType());
			for (WeaponAPI w : ship.getAllWeapons()) if (groupSpec.getSlots().contains(w.getSlot().getId())) group.addWeaponAPI(w);
			ship.addGroup(group);
		}
		ship.resetDefaultAI();
		return ship;
	}

	/** A drone of the variant, not yet added to the battle. */
	@Override
	public ShipAPI createFXDrone(ShipVariantAPI variant) {
		Ship ship = createShip(variant, null, 0);
		ship.setDrone(true);
		return ship;
	}

	/**
	 * The shot of the weapon spec: a missile when its projectile spec is a missile's (launched at
	 * its launch speed), else a projectile at the weapon's projectile speed that flies its range.
	 * The shooter's velocity is added.
	 */
	@Override
	public CombatEntityAPI spawnProjectile(ShipAPI ship, WeaponAPI weapon, String weaponId, Vector2f point, float angle, Vector2f shipVelocity) {
		WeaponSpec spec = (WeaponSpec) Global.getSettings().getWeaponSpec(weaponId);
		if (spec == null) throw new IllegalArgumentException("No weapon spec " + weaponId);
		ProjectileSpec ps = spec.projectileSpec instanceof ProjectileSpec p ? p : null;
		Projectile proj;
		float speed;
		if (ps instanceof MissileSpec ms) {
			proj = new Missile(ship, weapon, ms.id, ms, spec, spec.damagePerShot, spec.damageType, spec.empPerShot);
			speed = ms.launchSpeed;
		} else {
			proj = new Projectile(ship, weapon, ps != null ? ps.id : weaponId, ps, spec.damagePerShot, spec.damageType, spec.empPerShot);
			speed = spec.projectileSpeed;
			if (speed > 0) proj.setMaxFlightTime(spec.maxRange / speed);
		}
		if (ps != null) {
			proj.setCollisionClass(ps.collisionClass);
			proj.setCollisionRadius(ps.collisionRadius);
		}
		proj.getLocation().set(point);
		proj.setFacing(angle);
		double rad = Math.toRadians(angle);
		proj.getVelocity().set((float) Math.cos(rad) * speed, (float) Math.sin(rad) * speed);
		if (shipVelocity != null) Vector2f.add(proj.getVelocity(), shipVelocity, proj.getVelocity());
		addEntity(proj);
		return proj;
	}

	public DamagingProjectileAPI spawnDamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f location) {
		return spawnDamagingExplosion(spec, source, location, false);
	}

	@Override
	public DamagingProjectileAPI spawnDamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f location, boolean canDamageSource) {
		DamagingExplosion explosion = new DamagingExplosion(spec, source, location, canDamageSource);
		addEntity(explosion);
		return explosion;
	}

	public EmpArcEntityAPI spawnEmpArc(ShipAPI damageSource, Vector2f point, CombatEntityAPI pointAnchor, CombatEntityAPI empTarget,
			DamageType damageType, float damAmount, float empDamAmount, float maxRange, String impactSoundId, float thickness, Color fringe, Color core) {
		return arc(damageSource, point, empTarget, damageType, damAmount, empDamAmount, false);
	}

	public EmpArcEntityAPI spawnEmpArcPierceShields(ShipAPI damageSource, Vector2f point, CombatEntityAPI pointAnchor, CombatEntityAPI empTarget,
			DamageType damageType, float damAmount, float empDamAmount, float maxRange, String impactSoundId, float thickness, Color fringe, Color core) {
		return arc(damageSource, point, empTarget, damageType, damAmount, empDamAmount, true);
	}

	public EmpArcEntityAPI spawnEmpArcVisual(Vector2f from, CombatEntityAPI fromAnchor, Vector2f to, CombatEntityAPI toAnchor, float thickness, Color fringe, Color core) {
		return new EmpArc(null, from, toAnchor, to, DamageType.ENERGY, 0f, 0f, false);
	}

	/** An arc from the point to the target; a target in play takes the arc's damage. */
	private EmpArc arc(ShipAPI source, Vector2f point, CombatEntityAPI target, DamageType type, float damage, float emp, boolean pierce) {
		EmpArc arc = new EmpArc(source, point, target, target.getLocation(), type, damage, emp, pierce);
		if (damage > 0 && isEntityInPlay(target)) dealDamage(target, target.getLocation(), new Damage(damage, type, source != null ? source.getMutableStats() : null), pierce, arc);
		return arc;
	}

	@Override
	public void applyDamage(CombatEntityAPI entity, Vector2f point, float damageAmount, DamageType damageType, float empAmount,
			boolean bypassShields, boolean dealsSoftFlux, Object source) {
		Damage damage = new Damage(damageAmount, damageType, source instanceof ShipAPI s ? s.getMutableStats() : null);
		damage.setSoftFlux(dealsSoftFlux);
		dealDamage(entity, point, damage, bypassShields, source);
	}

	/**
	 * The dealing ship's DamageDealtModifier and the target ship's DamageTakenModifier listeners
	 * may change the damage first. A hit on a raised shield within its arc becomes flux (times the
	 * type's shield mult and the shield-damage-taken stat); any other hit takes hull (times the
	 * hull-damage-taken stat). Armor is not modelled. A ship at 0 hull becomes a hulk; another
	 * entity at 0 leaves the battle.
	 */
	public void dealDamage(CombatEntityAPI entity, Vector2f point, Damage damage, boolean bypassShields, Object param) {
		if (point == null) point = entity.getLocation();
		boolean shieldHit = !bypassShields && entity.getShield() != null && entity.getShield().isOn() && entity.getShield().isWithinArc(point);
		ShipAPI dealer = param instanceof DamagingProjectileAPI p ? p.getSource() : param instanceof BeamAPI b ? b.getSource()
				: param instanceof EmpArc a ? a.source : param instanceof ShipAPI s ? s : null;
		if (dealer != null) for (DamageDealtModifier m : dealer.getListeners(DamageDealtModifier.class)) m.modifyDamageDealt(param, entity, damage, point, shieldHit);
		if (entity instanceof ShipAPI target) for (DamageTakenModifier m : target.getListeners(DamageTakenModifier.class)) m.modifyDamageTaken(param, entity, damage, point, shieldHit);
		float amount = damage.computeDamage();
		if (entity instanceof Ship ship) {
			MutableShipStatsAPI stats = ship.getMutableStats();
			if (shieldHit) {
				ship.getFluxTracker().increaseFlux(amount * damage.getType().getShieldMult() * stats.getShieldDamageTakenMult().getModifiedValue(), !damage.isSoftFlux());
				return;
			}
			ship.setHitpoints(Math.max(0f, ship.getHitpoints() - amount * stats.getHullDamageTakenMult().getModifiedValue()));
			if (ship.getHitpoints() <= 0) ship.setHulk(true);
		} else {
			entity.setHitpoints(entity.getHitpoints() - amount);
			if (entity.getHitpoints() <= 0) removeEntity(entity);
		}
	}

	/** Energy shots take the source's energy weapon damage stat. */
	@Override
	public void applyDamageModifiersToSpawnedProjectileWithNullWeapon(ShipAPI source, WeaponAPI.WeaponType type, boolean beam, DamageAPI damage) {
		if (source != null && type == WeaponAPI.WeaponType.ENERGY) {
			damage.getModifier().modifyMult("energyWeaponDamageMult", source.getMutableStats().getEnergyWeaponDamageMult().getModifiedValue());
		}
	}

	/** One frame: entities move, expired shots leave, then the every-frame combat plugins run. */
	public void advance(float amount) {
		if (paused) return;
		elapsedInLastFrame = amount;
		for (ShipAPI s : new ArrayList<>(ships)) ((Entity) s).advance(amount);
		for (DamagingProjectileAPI p : new ArrayList<>(projectiles)) {
			((Entity) p).advance(amount);
			if (((Projectile) p).isExpired()) removeEntity(p);
		}
		List<InputEventAPI> events = new ArrayList<>();
		for (EveryFrameCombatPlugin plugin : new ArrayList<>(plugins)) plugin.advance(amount, events);
	}
}
