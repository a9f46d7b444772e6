// Engine stand-in: the combat engine. It holds the battle's entities in lists, builds ships from
// variants with their hull mods, weapons (with their effects and autofire AIs), system and AI,
// spawns the engine's own projectiles, missiles, explosions and arcs, applies damage, and runs
// the frame loop (see advance). The mod plugin's pick*AI is asked for each ship, weapon, missile.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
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
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.FogOfWarAPI;
import com.fs.starfarer.api.combat.MissileAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.WeaponGroupSpec;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.combat.ai.BasicAutofireAI;
import com.fs.starfarer.combat.entities.Beam;
import com.fs.starfarer.combat.entities.Damage;
import com.fs.starfarer.combat.entities.DamagingExplosion;
import com.fs.starfarer.combat.entities.EmpArc;
import com.fs.starfarer.combat.entities.Entity;
import com.fs.starfarer.combat.entities.Missile;
import com.fs.starfarer.combat.entities.Projectile;
import com.fs.starfarer.combat.entities.Shield;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.DroneLauncherSystem;
import com.fs.starfarer.combat.systems.G;
import com.fs.starfarer.combat.systems.ShipSystem;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.ModLoader;
import com.fs.starfarer.loading.Settings;
import com.fs.starfarer.loading.SpecLoader;
import com.fs.starfarer.loading.specs.HullModSpec;
import com.fs.starfarer.loading.specs.HullSpec;
import com.fs.starfarer.loading.specs.MissileSpec;
import com.fs.starfarer.loading.specs.ProjectileSpec;
import com.fs.starfarer.loading.specs.ShipSystemSpec;
import com.fs.starfarer.loading.specs.ShipVariant;
import com.fs.starfarer.loading.specs.WeaponSpec;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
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
	/** Shots the engine's weapons have fired. */
	public int shotsFired;
	public boolean paused, combatOver, inCampaign, inCampaignSim, mission, simulation;

	public List<ShipAPI> getShips() { return ships; }
	/** A copy: the mod removes shots while it walks this list (CTBCommonProjSpawner). */
	public List<DamagingProjectileAPI> getProjectiles() { return new ArrayList<>(projectiles); }
	public List<MissileAPI> getMissiles() { return missiles; }
	public List<BeamAPI> getBeams() { return beams; }
	public List<CombatEntityAPI> getAsteroids() { return asteroids; }
	public List<CombatEntityAPI> getObjectives() { return objectives; }
	public List<EveryFrameCombatPlugin> getPlugins() { return plugins; }
	/** The ship set as the player's, else the first ship of side 0 to join the battle. */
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
	public List<CombatLayeredRenderingPlugin> getLayeredPlugins() { return layeredPlugins; }
	public void maintainStatusForPlayerShip(Object key, String spriteName, String title, String data, boolean isDebuff) { playerStatus.put(key, new String[]{title, data}); }
	/**
	 * These effects do nothing here; the game draws them, and no battle state depends on them.
	 */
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
		if (entity instanceof ShipAPI s && playerShip == null && s.getOwner() == 0) playerShip = s;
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

	/**
	 * A ship of the variant's hull, captained by the member's captain: each hull mod of the variant (built-in ones included) applied
	 * before creation to its stats, the variant's weapons in their slots (see equip) and its weapon
	 * groups, the hull's system with its scripts, then each hull mod applied after creation; the
	 * plugin's pickShipAI (else the default AI), and the system AI's init.
	 */
	public Ship createShip(ShipVariantAPI variant, FleetMemberAPI member, int owner) {
		HullSpec hull = (HullSpec) (variant instanceof ShipVariant v ? v.getHullSpec() : member.getHullSpec());
		Ship ship = new Ship(member != null ? member.getId() : "ship_" + ++shipCount, hull, variant, member, owner);
		if (member != null) ship.setCaptain(member.getCaptain());
		Settings settings = (Settings) Global.getSettings();
		for (String modId : variant.getHullMods()) {
			HullModSpec mod = (HullModSpec) settings.getHullModSpec(modId);
			if (mod != null) mod.getEffect().applyEffectsBeforeShipCreation(hull.hullSize, ship.getMutableStats(), modId);
		}
		for (String slotId : variant.getFittedWeaponSlots()) {
			WeaponSlotAPI slot = hull.getWeaponSlot(slotId);
			WeaponSpec spec = (WeaponSpec) Global.getSettings().getWeaponSpec(variant.getWeaponId(slotId));
			if (slot != null && spec != null) ship.addWeapon(equip(new Weapon(spec, ship, slot, spec.numFrames)));
		}
		ShipSystemSpec systemSpec = hull.systemId != null ? settings.systemSpecs.get(hull.systemId) : null;
		if (systemSpec != null) {
			ShipSystem system = "DRONE_LAUNCHER".equals(systemSpec.type) ? new DroneLauncherSystem(systemSpec, ship)
					: new ShipSystem(systemSpec.id, systemSpec.name, ship);
			system.inDuration = systemSpec.inDuration;
			system.activeDuration = systemSpec.activeDuration;
			system.outDuration = systemSpec.outDuration;
			system.cooldown = systemSpec.cooldown;
			system.setAmmo(systemSpec.ammo);
			if (systemSpec.statsScript != null) system.statsScript = (ShipSystemStatsScript) create(systemSpec.statsScript);
			if (systemSpec.aiScript != null) system.aiScript = (ShipSystemAIScript) create(systemSpec.aiScript);
			ship.setSystem(system);
		}
		ShipSystemSpec cloakSpec = hull.phaseCloakId != null ? settings.systemSpecs.get(hull.phaseCloakId) : null;
		if (cloakSpec != null) {
			ShipSystem cloak = new ShipSystem(cloakSpec.id, cloakSpec.name, ship);
			cloak.inDuration = cloakSpec.inDuration;
			cloak.activeDuration = cloakSpec.activeDuration;
			cloak.outDuration = cloakSpec.outDuration;
			cloak.cooldown = cloakSpec.cooldown;
			if (cloakSpec.statsScript != null) cloak.statsScript = (ShipSystemStatsScript) create(cloakSpec.statsScript);
			if (cloakSpec.aiScript != null) cloak.aiScript = (ShipSystemAIScript) create(cloakSpec.aiScript);
			ship.setPhaseCloak(cloak);
		}
		for (WeaponGroupSpec groupSpec : variant.getWeaponGroups()) {
			G group = new G();
			group.setType(groupSpec.getType());
			group.setAutofiring(groupSpec.isAutofire());
			for (WeaponAPI w : ship.getAllWeapons()) if (groupSpec.getSlots().contains(w.getSlot().getId())) group.addWeaponAPI(w);
			ship.addGroup(group);
		}
		for (String modId : new ArrayList<>(variant.getHullMods())) {
			HullModSpec mod = (HullModSpec) settings.getHullModSpec(modId);
			if (mod != null) mod.getEffect().applyEffectsAfterShipCreation(ship, modId);
		}
		ship.resetDefaultAI();
		ShipAIPlugin ai = ModLoader.plugin != null ? ModLoader.plugin.pickShipAI(member, ship) : null;
		if (ai != null) ship.setShipAI(ai);
		if (ship.getSystem() instanceof ShipSystem s && s.aiScript != null) s.aiScript.init(ship, s, ship.getShipAI().getAIFlags(), this);
		if (ship.getPhaseCloak() instanceof ShipSystem c && c.aiScript != null) c.aiScript.init(ship, c, ship.getShipAI().getAIFlags(), this);
		return ship;
	}

	/**
	 * The weapon's effects from its spec, one of each for this weapon (an on-fire effect of the
	 * every-frame effect's class is that same object), and its autofire AI: the plugin's
	 * pickWeaponAutofireAI, else the engine's BasicAutofireAI.
	 */
	private Weapon equip(Weapon weapon) {
		WeaponSpec spec = (WeaponSpec) weapon.getSpec();
		if (spec.everyFrameEffect != null) weapon.setEffectPlugin((EveryFrameWeaponEffectPlugin) create(spec.everyFrameEffect));
		if (spec.onFireEffect != null) weapon.onFireEffect = (OnFireEffectPlugin) (spec.onFireEffect.equals(spec.everyFrameEffect)
				? weapon.getEffectPlugin() : create(spec.onFireEffect));
		if (spec.beamEffect != null) weapon.beamEffect = (BeamEffectPlugin) create(spec.beamEffect);
		AutofireAIPlugin ai = ModLoader.plugin != null ? ModLoader.plugin.pickWeaponAutofireAI(weapon) : null;
		weapon.autofireAI = ai != null ? ai : new BasicAutofireAI(weapon);
		return weapon;
	}

	private static Object create(String className) {
		try {
			return SpecLoader.create(className);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create " + className, e);
		}
	}

	/**
	 * A ship of the variant for the side, as the host deploys one: a new fleet member of the
	 * variant with a captain, spawned by the side's fleet manager, facing (its shield too), with its
	 * station modules.
	 */
	public Ship spawnShip(String variantId, int owner, Vector2f location, float facing) {
		if (Global.getSettings().getVariant(variantId) == null) throw new IllegalArgumentException("No variant " + variantId);
		FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
		if (member.getCaptain() == null) member.setCaptain(Global.getFactory().createPerson());
		member.setOwner(owner);
		Ship ship = (Ship) getFleetManager(owner).spawnFleetMember(member, location, facing, 0f);
		ShipVariantAPI variant = ship.getVariant();
		if (ship.getShield() instanceof Shield shield) shield.setFacing(facing);
		// Its station modules, each in its module slot.
		for (Map.Entry<String, String> e : ((ShipVariant) variant).moduleVariants.entrySet()) {
			Ship module = createShip(Global.getSettings().getVariant(e.getValue()), null, owner);
			WeaponSlotAPI slot = ((HullSpec) ship.getHullSpec()).getWeaponSlot(e.getKey());
			module.setParentStation(ship);
			module.setStationSlot(slot);
			ship.addChildModule(module);
			module.getLocation().set(slot.computePosition(ship));
			module.setFacing(facing + slot.getAngle());
			addEntity(module);
		}
		return ship;
	}

	/**
	 * A new battle: the engine becomes Global's combat engine, and every every-frame combat plugin
	 * that data/config/settings.json lists under "plugins" (the settings' one instance) is added
	 * and its init called.
	 */
	public static CombatEngine startBattle() {
		CombatEngine engine = new CombatEngine();
		Global.setCombatEngine(engine);
		Settings settings = (Settings) Global.getSettings();
		JSONObject listed;
		try {
			listed = settings.loadJSON("data/config/settings.json").optJSONObject("plugins");
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read data/config/settings.json", e);
		}
		for (Iterator<?> it = listed != null ? listed.keys() : null; it != null && it.hasNext(); ) {
			if (settings.getPlugin((String) it.next()) instanceof EveryFrameCombatPlugin plugin) engine.addPlugin(plugin);
		}
		return engine;
	}

	/**
	 * Fires the weapon once: the refire delay (divided by the ship's energy or missile rate-of-fire
	 * stat) as cooldown, then its burst of shots from its fire point (its spec's fire offset ahead of
	 * the mount along its aim) at its angle (one ammo each, while ammo lasts), the on-fire effect
	 * called for each shot (it may set another cooldown), and its flux per shot added as soft flux.
	 */
	public void fireWeapon(Weapon weapon) {
		WeaponSpec spec = (WeaponSpec) weapon.getSpec();
		ShipAPI ship = weapon.getShip();
		double aim = Math.toRadians(weapon.getCurrAngle());
		Vector2f point = new Vector2f(weapon.getLocation().x + (float) Math.cos(aim) * spec.fireOffset, weapon.getLocation().y + (float) Math.sin(aim) * spec.fireOffset);
		// Ballistic weapons ignore the ship's ballistic rate-of-fire stat here, unlike the game,
		// where it shortens their refire delay too.
		float rof = switch (spec.type) {
			case ENERGY -> ship.getMutableStats().getEnergyRoFMult().getModifiedValue();
			case MISSILE -> ship.getMutableStats().getMissileRoFMult().getModifiedValue();
			default -> 1f;
		};
		weapon.setRemainingCooldownTo(spec.refireDelay / rof);
		// The whole burst leaves in one frame, from one point and at the exact angle, here; the
		// game spaces burst shots by the burst delay and applies the weapon's spread.
		for (int i = 0; i < Math.max(1, spec.burstSize) && weapon.getAmmo() != 0; i++) {
			DamagingProjectileAPI shot = (DamagingProjectileAPI) spawnProjectile(ship, weapon, weapon.getId(), point, weapon.getCurrAngle(), ship.getVelocity());
			if (weapon.getAmmo() > 0) weapon.setAmmo(weapon.getAmmo() - 1);
			shotsFired++;
			if (weapon.onFireEffect != null) weapon.onFireEffect.onFire(shot, weapon, this);
		}
		ship.getFluxTracker().increaseFlux(spec.fluxPerShot, false);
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
	 * its launch speed, with the plugin's pickMissileAI if it gives one), else a projectile at the
	 * weapon's projectile speed that flies its range. The shooter's velocity is added.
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
		if (proj instanceof Missile m && ModLoader.plugin != null) {
			MissileAIPlugin ai = ModLoader.plugin.pickMissileAI(m, ship);
			if (ai != null) m.setMissileAI(ai);
		}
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

	/**
	 * Sound, thickness, colors, anchor and range are ignored here; the game plays and draws the
	 * arc with them.
	 */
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
		// The EMP amount is ignored here; in the game EMP can disable the target's weapons and
		// engines.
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
		dealDamage(entity, point, damage, bypassShields, param, param instanceof DamagingProjectileAPI p ? p.getSource() : param instanceof BeamAPI b ? b.getSource()
				: param instanceof EmpArc a ? a.source : param instanceof ShipAPI s ? s : null);
	}

	private void dealDamage(CombatEntityAPI entity, Vector2f point, Damage damage, boolean bypassShields, Object param, ShipAPI dealer) {
		if (point == null) point = entity.getLocation();
		boolean shieldHit = !bypassShields && isShieldHit(entity, point);
		if (dealer != null) for (DamageDealtModifier m : dealer.getListeners(DamageDealtModifier.class)) m.modifyDamageDealt(param, entity, damage, point, shieldHit);
		if (entity instanceof ShipAPI target) for (DamageTakenModifier m : target.getListeners(DamageTakenModifier.class)) m.modifyDamageTaken(param, entity, damage, point, shieldHit);
		float amount = damage.computeDamage();
		if (entity instanceof Ship ship) {
			MutableShipStatsAPI stats = ship.getMutableStats();
			if (shieldHit) {
				// Only the shield-damage-taken stat scales this flux here; the game also applies
				// the shield's own flux per point of damage.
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
		// Ballistic and missile shots, and the beam flag, get no modifier here; the game applies
		// the matching damage stat of the source.
		if (source != null && type == WeaponAPI.WeaponType.ENERGY) {
			damage.getModifier().modifyMult("energyWeaponDamageMult", source.getMutableStats().getEnergyWeaponDamageMult().getModifiedValue());
		}
	}

	private static boolean isShieldHit(CombatEntityAPI entity, Vector2f point) {
		return entity.getShield() != null && entity.getShield().isOn() && entity.getShield().isWithinArc(point);
	}

	/**
	 * One frame, in this order: 1. ship AIs and 2. system AIs of live ships; 3. each station module
	 * is placed at its parent's station slot (turned with the parent's facing, as is its facing),
	 * then hull mods' advanceInCombat of every ship in the battle, hulks too; 4. weapons of live
	 * ships: the autofire AI advances and the weapon turns to its target,
	 * then a weapon told to fire (see Weapon.takeFireOrder), not disabled and with ammo, is firing:
	 * once cooled down it fires (fireWeapon) or, a beam, keeps its beam on (see advanceBeam); 5.
	 * weapons' every-frame effects of every ship, hulks too; 6. missile AIs;
	 * 7. everything moves (ships also run flux, system state with its stats script, and weapon
	 * cooldowns), then ships collide (see advanceShipCollisions); 8. proximity fuses and hits of
	 * projectiles on ships (see advanceCollisions);
	 * 9. expired projectiles leave; 10. every-frame combat plugins; 11. layered rendering plugins
	 * advance, expired ones are dropped.
	 */
	public void advance(float amount) {
		if (paused) return;
		elapsedInLastFrame = amount;
		List<Ship> live = new ArrayList<>();
		for (ShipAPI s : ships) if (s.isAlive()) live.add((Ship) s);
		for (Ship s : live) if (s.getShipAI() != null) s.getShipAI().advance(amount);
		for (Ship s : live) if (s.getSystem() instanceof ShipSystem sys && sys.aiScript != null) sys.aiScript.advance(amount, null, null, s.getShipTarget());
		for (Ship s : live) if (s.getPhaseCloak() instanceof ShipSystem sys && sys.aiScript != null) sys.aiScript.advance(amount, null, null, s.getShipTarget());
		for (ShipAPI s : ships) {
			if (s.getParentStation() == null || s.getStationSlot() == null) continue;
			s.getLocation().set(s.getStationSlot().computePosition(s.getParentStation()));
			s.setFacing(s.getParentStation().getFacing() + s.getStationSlot().getAngle());
		}
		for (ShipAPI s : new ArrayList<>(ships)) {
			for (String modId : s.getVariant().getHullMods()) {
				HullModSpec mod = (HullModSpec) Global.getSettings().getHullModSpec(modId);
				if (mod != null) mod.getEffect().advanceInCombat(s, amount);
			}
		}
		for (Ship s : live) {
			for (WeaponAPI w : s.getAllWeapons()) {
				Weapon weapon = (Weapon) w;
				if (weapon.autofireAI != null) {
					weapon.autofireAI.advance(amount);
					Vector2f target = weapon.autofireAI.getTarget();
					if (target != null) weapon.setCurrAngle((float) Math.toDegrees(Math.atan2(target.y - weapon.getLocation().y, target.x - weapon.getLocation().x)));
				}
				boolean fire = weapon.takeFireOrder() && !weapon.isDisabled() && weapon.getAmmo() != 0;
				weapon.setFiring(fire);
				if (weapon.isBeam()) advanceBeam(weapon, fire, amount);
				else if (fire && weapon.canFire()) fireWeapon(weapon);
			}
		}
		for (ShipAPI s : new ArrayList<>(ships)) {
			for (WeaponAPI w : s.getAllWeapons()) if (w.getEffectPlugin() != null) w.getEffectPlugin().advance(amount, this, w);
		}
		for (MissileAPI m : new ArrayList<>(missiles)) if (m.getMissileAI() != null) m.getMissileAI().advance(amount);
		for (ShipAPI s : new ArrayList<>(ships)) ((Entity) s).advance(amount);
		for (DamagingProjectileAPI p : new ArrayList<>(projectiles)) ((Entity) p).advance(amount);
		advanceShipCollisions();
		advanceCollisions();
		for (DamagingProjectileAPI p : new ArrayList<>(projectiles)) if (((Projectile) p).isExpired()) removeEntity(p);
		// No input is read here, so plugins always get an empty event list; the game passes the
		// frame's input events.
		List<InputEventAPI> events = new ArrayList<>();
		for (EveryFrameCombatPlugin plugin : new ArrayList<>(plugins)) plugin.advance(amount, events);
		for (CombatLayeredRenderingPlugin plugin : new ArrayList<>(layeredPlugins)) {
			plugin.advance(amount);
			if (plugin.isExpired()) layeredPlugins.remove(plugin);
		}
	}

	/**
	 * A firing beam runs from the weapon along its angle for its range, to the nearest enemy ship
	 * it meets: at its raised shield where that point lies in the shield's arc, else at its hull
	 * circle. That ship takes the weapon's damage per shot as damage per second with the frame's
	 * length as its dps duration, the ship its flux per shot as soft flux per second, and the beam
	 * effect is called. A beam that stops firing leaves the battle.
	 */
	private void advanceBeam(Weapon weapon, boolean fire, float amount) {
		if (!fire) {
			if (weapon.beam != null) beams.remove(weapon.beam);
			weapon.beam = null;
			return;
		}
		WeaponSpec spec = (WeaponSpec) weapon.getSpec();
		if (weapon.beam == null) beams.add(weapon.beam = new Beam(weapon.getShip(), weapon, spec.damagePerShot, spec.damageType));
		Beam beam = weapon.beam;
		((Damage) beam.getDamage()).setDpsDuration(amount);
		beam.getFrom().set(weapon.getLocation());
		double rad = Math.toRadians(weapon.getCurrAngle());
		Vector2f dir = new Vector2f((float) Math.cos(rad), (float) Math.sin(rad));
		float length = weapon.getRange();
		ShipAPI hit = null;
		// Beams here stop only at enemy ships; the game's also meet missiles and asteroids.
		for (ShipAPI s : ships) {
			if (!s.isAlive() || s.isPhased() || s.getOwner() == weapon.getShip().getOwner()) continue;
			Vector2f to = Vector2f.sub(s.getLocation(), beam.getFrom(), null);
			float along = Vector2f.dot(to, dir), across = Math.abs(to.x * dir.y - to.y * dir.x);
			if (along <= 0) continue;
			float at = entry(along, across, s.getCollisionRadius());
			if (s.getShield() != null && s.getShield().isOn()) {
				float shieldAt = entry(along, across, s.getShield().getRadius());
				if (s.getShield().isWithinArc(new Vector2f(beam.getFrom().x + dir.x * shieldAt, beam.getFrom().y + dir.y * shieldAt))) at = shieldAt;
			}
			if (at < length) {
				length = at;
				hit = s;
			}
		}
		beam.getTo().set(beam.getFrom().x + dir.x * length, beam.getFrom().y + dir.y * length);
		beam.setDamageTarget(hit);
		if (hit != null) {
			Damage damage = new Damage(spec.damagePerShot, spec.damageType, weapon.getShip().getMutableStats());
			damage.setDpsDuration(amount);
			dealDamage(hit, new Vector2f(beam.getTo()), damage, false, beam);
		}
		weapon.getShip().getFluxTracker().increaseFlux(spec.fluxPerShot * amount, false);
		if (weapon.beamEffect != null) weapon.beamEffect.advance(amount, this, beam);
	}

	/** Collision damage per unit of impulse (closing speed times the pair's reduced mass). */
	public static final float COLLISION_DAMAGE_PER_IMPULSE = 0.01f;

	/**
	 * Live, unphased ships of different sides (collision class SHIP) whose collision circles
	 * overlap collide. Closing, each takes kinetic damage of the impulse that stops their closing
	 * (closing speed times m1 m2 / (m1 + m2)) times COLLISION_DAMAGE_PER_IMPULSE at the contact
	 * point (the middle of the overlap on the line between centres), through dealDamage with no
	 * param (a collision), the other ship as dealer; and that impulse is taken off their velocities.
	 * They are pushed apart out of the overlap, the lighter one the farther.
	 */
	private void advanceShipCollisions() {
		List<ShipAPI> all = new ArrayList<>(ships);
		for (int i = 0; i < all.size(); i++) {
			for (int j = i + 1; j < all.size(); j++) {
				ShipAPI a = all.get(i), b = all.get(j);
				if (a.getOwner() == b.getOwner() || !a.isAlive() || !b.isAlive() || a.isPhased() || b.isPhased()
						|| a.getCollisionClass() != CollisionClass.SHIP || b.getCollisionClass() != CollisionClass.SHIP) continue;
				Vector2f n = Vector2f.sub(b.getLocation(), a.getLocation(), null);
				float dist = n.length(), overlap = a.getCollisionRadius() + b.getCollisionRadius() - dist;
				if (overlap <= 0) continue;
				if (dist > 0) n.scale(1f / dist);
				else n.set(1f, 0f);
				float ma = a.getMass(), mb = b.getMass(), closing = Vector2f.dot(Vector2f.sub(a.getVelocity(), b.getVelocity(), null), n);
				Vector2f point = new Vector2f(a.getLocation().x + n.x * (a.getCollisionRadius() - overlap / 2f), a.getLocation().y + n.y * (a.getCollisionRadius() - overlap / 2f));
				if (closing > 0) {
					float impulse = closing * ma * mb / (ma + mb);
					dealDamage(a, point, new Damage(impulse * COLLISION_DAMAGE_PER_IMPULSE, DamageType.KINETIC, b.getMutableStats()), false, null, b);
					dealDamage(b, point, new Damage(impulse * COLLISION_DAMAGE_PER_IMPULSE, DamageType.KINETIC, a.getMutableStats()), false, null, a);
					a.getVelocity().set(a.getVelocity().x - n.x * impulse / ma, a.getVelocity().y - n.y * impulse / ma);
					b.getVelocity().set(b.getVelocity().x + n.x * impulse / mb, b.getVelocity().y + n.y * impulse / mb);
				}
				a.getLocation().set(a.getLocation().x - n.x * overlap * mb / (ma + mb), a.getLocation().y - n.y * overlap * mb / (ma + mb));
				b.getLocation().set(b.getLocation().x + n.x * overlap * ma / (ma + mb), b.getLocation().y + n.y * overlap * ma / (ma + mb));
			}
		}
	}

	/** How far along a ray a circle of the radius is met, given its centre's distance along and across the ray; NaN if missed. */
	private static float entry(float along, float across, float radius) {
		return across <= radius ? Math.max(0f, along - (float) Math.sqrt(radius * radius - across * across)) : Float.NaN;
	}

	/**
	 * A shot whose projectile spec has a proximity fuse (behaviour JSON "range" and
	 * "explosionSpec") explodes once a live enemy ship is within that range of its hull edge: the
	 * explosion is spawned, the fuse's explosion effect called, and the shot leaves. Else a shot
	 * hits the first live, unphased enemy ship (any ship other than the source for an explosion
	 * that can damage it) that its collision circle touches: the ship takes the shot's damage
	 * (with the dealing and taking listeners), the spec's on-hit effect is called, and the shot
	 * leaves; an explosion stays and damages each ship once.
	 */
	private void advanceCollisions() {
		for (DamagingProjectileAPI p : new ArrayList<>(projectiles)) {
			Projectile proj = (Projectile) p;
			if (!projectiles.contains(p) || proj.isExpired() || proj.getCollisionClass() == CollisionClass.NONE) continue;
			ProjectileSpec spec = proj.getProjectileSpec() instanceof ProjectileSpec ps ? ps : null;
			JSONObject fuse = spec != null ? spec.behaviorJSON : null;
			// Shots here meet only ships, never missiles or asteroids as they can in the game.
			for (ShipAPI s : new ArrayList<>(ships)) {
				boolean explosion = proj instanceof DamagingExplosion;
				if (!s.isAlive() || s.isPhased() || s.getCollisionClass() == CollisionClass.NONE) continue;
				if (explosion ? ((DamagingExplosion) proj).damaged.contains(s) || s == proj.getSource() && !((DamagingExplosion) proj).canDamageSource()
						|| s != proj.getSource() && s.getOwner() == proj.getOwner() : s.getOwner() == proj.getOwner()) continue;
				float gap = Vector2f.sub(s.getLocation(), proj.getLocation(), null).length() - s.getCollisionRadius();
				if (fuse != null && fuse.has("range") && fuse.has("explosionSpec") && gap <= fuse.optDouble("range", 0)) {
					try {
						DamagingProjectileAPI blast = spawnDamagingExplosion(SpecLoader.explosion(fuse.getJSONObject("explosionSpec"), proj.getDamageAmount()), proj.getSource(), proj.getLocation());
						if (spec.proximityExplosionEffect != null) spec.proximityExplosionEffect.onExplosion(blast, proj);
					} catch (Exception e) {
						throw new IllegalStateException("Bad proximity fuse of " + spec.id, e);
					}
					removeEntity(proj);
					break;
				}
				if (gap > proj.getCollisionRadius()) continue;
				Vector2f point = new Vector2f(proj.getLocation());
				boolean shieldHit = isShieldHit(s, point);
				dealDamage(s, point, (Damage) proj.getDamage(), false, proj);
				if (spec != null && spec.onHitEffect != null) spec.onHitEffect.onHit(proj, s, point, shieldHit, new ApplyDamageResultAPI() {}, this);
				if (proj instanceof Missile m) m.setDidDamage(true);
				if (!explosion) {
					removeEntity(proj);
					break;
				}
				((DamagingExplosion) proj).damaged.add(s);
			}
		}
	}
}
