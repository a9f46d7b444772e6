// Host stand-in: the combat engine, handed out by the host (Global.getCombatEngine()).
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.DamagingExplosionSpec;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public interface CombatEngineAPI {
	List<ShipAPI> getShips();

	List<DamagingProjectileAPI> getProjectiles();

	List<MissileAPI> getMissiles();

	List<BeamAPI> getBeams();

	List<CombatEntityAPI> getAsteroids();

	List<CombatEntityAPI> getObjectives();

	ShipAPI getPlayerShip();

	Map<String, Object> getCustomData();

	float getElapsedInLastFrame();

	boolean isPaused();

	boolean isCombatOver();

	boolean isEntityInPlay(CombatEntityAPI entity);

	boolean isInCampaign();

	boolean isInCampaignSim();

	boolean isMission();

	boolean isSimulation();

	CombatFleetManagerAPI getFleetManager(int owner);

	FogOfWarAPI getFogOfWar(int owner);

	ViewportAPI getViewport();

	CombatUIAPI getCombatUI();

	void addEntity(CombatEntityAPI entity);

	void removeEntity(CombatEntityAPI entity);

	void addLayeredRenderingPlugin(CombatLayeredRenderingPlugin plugin);

	ShipAPI createFXDrone(ShipVariantAPI variant);

	CombatEntityAPI spawnProjectile(ShipAPI ship, WeaponAPI weapon, String weaponId, Vector2f point, float angle, Vector2f shipVelocity);

	DamagingProjectileAPI spawnDamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f location);

	DamagingProjectileAPI spawnDamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f location, boolean canDamageSource);

	EmpArcEntityAPI spawnEmpArc(ShipAPI damageSource, Vector2f point, CombatEntityAPI pointAnchor, CombatEntityAPI empTarget,
			DamageType damageType, float damAmount, float empDamAmount, float maxRange, String impactSoundId, float thickness,
			Color fringe, Color core);

	EmpArcEntityAPI spawnEmpArcPierceShields(ShipAPI damageSource, Vector2f point, CombatEntityAPI pointAnchor, CombatEntityAPI empTarget,
			DamageType damageType, float damAmount, float empDamAmount, float maxRange, String impactSoundId, float thickness,
			Color fringe, Color core);

	EmpArcEntityAPI spawnEmpArcVisual(Vector2f from, CombatEntityAPI fromAnchor, Vector2f to, CombatEntityAPI toAnchor, float thickness,
			Color fringe, Color core);

	void applyDamage(CombatEntityAPI entity, Vector2f point, float damageAmount, DamageType damageType, float empAmount,
			boolean bypassShields, boolean dealsSoftFlux, Object source);

	void spawnExplosion(Vector2f loc, Vector2f vel, Color color, float size, float duration);

	void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, Color color);

	void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color);

	void addSmokeParticle(Vector2f loc, Vector2f vel, float size, float opacity, float duration, Color color);

	void addFloatingText(Vector2f loc, String text, float size, Color color, CombatEntityAPI attachedTo, float flashFrequency, float flashDuration);

	void addFloatingDamageText(Vector2f loc, float damage, Color color, CombatEntityAPI attachedTo, CombatEntityAPI damageSource);

	void maintainStatusForPlayerShip(Object key, String spriteName, String title, String data, boolean isDebuff);

	void applyDamageModifiersToSpawnedProjectileWithNullWeapon(ShipAPI source, WeaponAPI.WeaponType type, boolean beam, DamageAPI damage);
}
