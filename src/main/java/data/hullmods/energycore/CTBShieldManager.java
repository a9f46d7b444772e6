/*
 * Acts as a ship's central shield manager: it keeps its own energy reserve, switches a set of
 * registered child shields, and while its grid is up turns hits that miss the shield into flux
 * instead of hull damage. The damage listener writes each hit into a per-source record map.
 * advance() then charges that map once per frame through the storage-first flux path and clears
 * it. Energy is spent before ship flux, and EnergyCharge with getEnergyReq let an outside charger
 * refill it. shouldRemove is always false, so the instance runs for the whole combat.
 */
package data.hullmods.energycore;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.EmpArcEntityAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.impl.CTBBasicShieldBlockControl;
import data.scripts.impl.CTBEnergyChargeSys;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CTBShieldManager implements CTBEnergyChargeSys, CTBBasicShieldBlockControl, CTBCombatDataPlugin.CTBCombatData {
	private boolean isOverload = false;
	private float EnergyStorage = 0f;
	private final float EnergyMaxStorage;
	private boolean isActive = false;
	private final ShipAPI ship;
	/**
	 * Seconds since flux was last applied. It starts at 10 so the ship reads as long unhit, and
	 * advance() stops adding to it once it reaches 10.
	 */
	private float since = 10f;
	private boolean washit = false;
	private final List<CTBEnergyChargeSys> shields = new ArrayList<>();
	/**
	 * Keyed by projectile, beam or the shared "EMPArc" string. Each value holds this frame's flux,
	 * source, target, location, hardFlux and damage type.
	 */
	private final Map<Object, Map<String, Object>> DamageRecordmap = new HashMap<>();

	public CTBShieldManager(final ShipAPI ship) {
		this.ship = ship;
		// Registered once per instance. It only acts while noCollision is set.
		ship.addListener(new CTBShieldManagerDamageTakenListener(this));
		// The reserve is 10% of max flux and starts full, e.g. 5000 max flux gives 500 storage.
		EnergyMaxStorage = ship.getMaxFlux() * 0.1f;
		EnergyStorage = EnergyMaxStorage;
	}

	@Override
	public boolean shouldRemove() {
		return false;
	}

	@Override
	public CTBEnergyCoreScript getEnergyCoreScript(final ShipAPI ship, final boolean creatnew) {
		final CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
		return dataplugin.getEnergyCoreScript(ship, creatnew);
	}

	// Records incoming damage per source for this frame; repeated hits from the same source only apply a fraction immediately
	public void getFlux(final float flux, Object param, final CombatEntityAPI DamageSource, final CombatEntityAPI DamageTarget,
			final Vector2f point, final boolean hardFlux, final DamageType type) {
		// washit stays true until an advance() call starts with an empty record map, which is the
		// frame after hits stop.
		if (this.wasHit() == false) this.washit = true;
		// All EMP arcs share one key, so several arcs in a frame count as repeated hits from one
		// source.
		if (param instanceof EmpArcEntityAPI) {
			final String replace = "EMPArc";
			param = replace;
		}
		if (DamageRecordmap.get(param) == null) {
			final Map<String, Object> mp = new HashMap<>();
			mp.put("flux", Float.valueOf(flux));
			mp.put("Source", DamageSource);
			mp.put("Target", DamageTarget);
			mp.put("Location", point);
			mp.put("hardFlux", hardFlux);
			mp.put("DamageType", type);
			DamageRecordmap.put(param, mp);
		} else if (param instanceof BeamAPI) {
			final Map<String, Object> mp = DamageRecordmap.get(param);
			mp.put("flux", Float.valueOf((Float) mp.get("flux") + flux));
			mp.put("Source", DamageSource);
			mp.put("Target", DamageTarget);
			mp.put("Location", point);
			mp.put("hardFlux", hardFlux);
			mp.put("DamageType", type);
			DamageRecordmap.put(param, mp);
		} else {
			// A repeat non-beam hit under the same key works like this: if it is larger, 20% of
			// the old recorded amount is charged now and the new hit replaces the record;
			// otherwise 15% of the new hit is charged now. E.g. a record of 100 and a new hit of
			// 40 charge 6 now, and the record stays 100.
			if ((Float) DamageRecordmap.get(param).get("flux") < flux) {
				// The overload with a null sound id applies the flux at once, silently.
				getFlux((Float) DamageRecordmap.get(param).get("flux") * 0.2f, DamageSource, DamageTarget, point, hardFlux, null);
				final Map<String, Object> mp = DamageRecordmap.get(param);
				mp.put("flux", Float.valueOf(flux));
				mp.put("Source", DamageSource);
				mp.put("Target", DamageTarget);
				mp.put("Location", point);
				mp.put("hardFlux", hardFlux);
				mp.put("DamageType", type);
				DamageRecordmap.put(param, mp);
			} else {
				getFlux(flux * 0.15f, DamageSource, DamageTarget, point, hardFlux, null);
			}
		}
	}

	/**
	 * The value is cached per ship in the combat engine's custom data, so the first value computed
	 * is reused for the rest of the combat. Outside combat it is recomputed on every call.
	 */
	public static float getShieldEfficiency(final ShipAPI ship) {
		if (Global.getCombatEngine() != null) {
			Map<ShipAPI, Float> efficiency = null;
			if (Global.getCombatEngine().getCustomData().containsKey("CTBShieldEfficiency")) {
				efficiency = (Map<ShipAPI, Float>) Global.getCombatEngine().getCustomData().get("CTBShieldEfficiency");
			} else {
				efficiency = new HashMap<>();
				Global.getCombatEngine().getCustomData().put("CTBShieldEfficiency", efficiency);
			}
			if (efficiency.containsKey(ship)) return efficiency.get(ship);
			// Base 0.8 is adjusted by the ship's shield-damage-taken stat, e.g. no percent or flat
			// mods and a 0.5 mult give 0.4.
			final float resault = compute(0.8f, ship.getMutableStats().getShieldDamageTakenMult(), null);
			efficiency.put(ship, resault);
			return resault;
		} else return compute(0.8f, ship.getMutableStats().getShieldDamageTakenMult(), null);
	}

	private static float compute(final float base, final MutableStat stat1, final MutableStat stat2) {
		float flatMod = 0f;
		float percentMod = 0f;
		float mult = 1f;
		if (stat1 != null) {
			percentMod += stat1.getPercentMod();
			flatMod += stat1.getFlatMod();
			mult *= stat1.getMult();
		}
		if (stat2 != null) {
			percentMod += stat2.getPercentMod();
			flatMod += stat2.getFlatMod();
			mult *= stat2.getMult();
		}
		// Percent and flat mods are applied before the multipliers, e.g. base 0.8 with +25% gives
		// 1.0, then a mult of 0.8 gives 0.8.
		float modified = base + (base * percentMod / 100) + flatMod;
		modified *= mult;
		return modified;
	}

	// Drains the energy storage first, overflow goes to the ship's flux
	public void getFlux(float flux, final CombatEntityAPI DamageSource, final CombatEntityAPI DamageTarget, final Vector2f point,
			final boolean hardFlux, final String soundid) {
		final float ShieldEfficiency = getShieldEfficiency(ship);

		if (soundid != null) {
			Global.getSoundPlayer().playSound(soundid, 1f, 1.0f, point, DamageTarget.getVelocity());
		}
		// Reset on every application, even when the flux comes out zero.
		since = 0f;
		flux *= ShieldEfficiency;
		// E.g. storage 50 and scaled flux 80: ship flux rises by 30 and storage drops to 0. An
		// exact match also takes the else branch, adding 0 flux.
		if (EnergyStorage > flux) {
			EnergyStorage -= flux;
		} else {
			ship.getFluxTracker().increaseFlux(flux - EnergyStorage, hardFlux);
			EnergyStorage = 0f;
		}

		if (flux != 0) {
			if (DamageTarget instanceof ShipAPI) {
				// The gray number is shown when the player's ship is the target's parent station.
				// Otherwise it is shown only when the source is a ship and the game's floaty rule
				// allows it.
				if ((Global.getCombatEngine().getPlayerShip() == ((ShipAPI) DamageTarget).getParentStation())) {
					Global.getCombatEngine().addFloatingDamageText(point, flux, Color.gray, DamageTarget, DamageSource);
				} else {
					if (DamageSource instanceof ShipAPI && Misc.shouldShowDamageFloaty((ShipAPI) DamageSource, (ShipAPI) DamageTarget)) {
						Global.getCombatEngine().addFloatingDamageText(point, flux, Color.gray, DamageTarget, DamageSource);
					}
				}

			}
		}
	}

	private class CTBShieldManagerDamageTakenListener implements DamageTakenModifier {
		private final CTBShieldManager script;

		public CTBShieldManagerDamageTakenListener(final CTBShieldManager script) {
			this.script = script;
		}

		@Override
		public String modifyDamageTaken(final Object param, final CombatEntityAPI target, final DamageAPI damage,
				final Vector2f point, final boolean shieldHit) {
			if (script == null) return null;

			// While the shield grid is up, non-shield hits are converted to flux instead of hull damage
			if (script.noCollision) {
				if (script.ship == null || shieldHit) return null;
				// Damage is scaled by type before it becomes flux: HE 0.5x, kinetic 2x,
				// fragmentation 0.25x, others unchanged. E.g. 200 kinetic becomes 400 flux.
				float dmg = damage.getDamage();
				final boolean hardFlux = true;
				if (damage.getType() == DamageType.HIGH_EXPLOSIVE) {
					dmg *= 0.5f;
				} else if (damage.getType() == DamageType.KINETIC) {
					dmg *= 2f;
				} else if (damage.getType() == DamageType.FRAGMENTATION) {
					dmg *= 0.25f;
				}
				if (dmg == 0f) return null;
				CombatEntityAPI dmgs = null;
				// The hit is credited to the entity from the damage stats, falling back to the hit
				// target.
				if (damage.getStats() != null && damage.getStats().getEntity() != null) {
					dmgs = damage.getStats().getEntity();
				} else dmgs = target;
				script.getFlux(dmg, param, dmgs, script.ship, point, hardFlux, damage.getType());

				// Zeroing the damage keeps hull and armor untouched. The flux itself is charged
				// later, in advance().
				damage.setDamage(0f);
			}
			return null;
		}
	}

	public boolean noCollision = false;
	private float chargedownTimer = 0f;

	@Override
	public void advance(final float amount) {
		final CombatEngineAPI engine = Global.getCombatEngine();
		if (engine == null || engine.isPaused()) return;
		if (DamageRecordmap.isEmpty()) washit = false;

		if (ship != null) {
			if (isActive) {
				// The grid comes up only once at least 10 shields are registered. While it lasts,
				// hull damage is cut to 1% and EMP damage to zero.
				if (!noCollision && shields.size() >= 10) {
					ship.getMutableStats().getHullDamageTakenMult().modifyMult("CTBShieldManager", 0.01f);
					ship.getMutableStats().getEmpDamageTakenMult().modifyMult("CTBShieldManager", 0f);
					noCollision = true;
					// Seeded with one frame's time, so after deactivation the modifiers stay for
					// about one more frame before they are removed.
					chargedownTimer = amount;
				}
			} else {
				if (noCollision) {
					if (chargedownTimer > 0f) {
						chargedownTimer -= amount;
					} else {
						ship.getMutableStats().getHullDamageTakenMult().unmodify("CTBShieldManager");
						ship.getMutableStats().getEmpDamageTakenMult().unmodify("CTBShieldManager");
						noCollision = false;
					}
				}
			}
		}

		String soundid = null;
		String type = null;
		// Records are turned into flux here. The sound tier comes from each key's frame total:
		// under 100 light, under 300 solid, otherwise heavy.
		for (final Object dmg : DamageRecordmap.keySet()) {
			if (dmg == null) continue;
			final float f = (float) DamageRecordmap.get(dmg).get("flux");
			// Only non-beam records set the suffix. type is not reset between entries, and while
			// it is still null no sound plays.
			if (!(dmg instanceof BeamAPI)) {
				if ((DamageType) DamageRecordmap.get(dmg).get("DamageType") == DamageType.ENERGY) {
					type = "_energy";
				} else {
					type = "_gun";
				}
			}
			if (f < 100) {
				soundid = "hit_shield_light";
			} else if (f < 300) {
				soundid = "hit_shield_solid";
			} else {
				soundid = "hit_shield_heavy";
			}
			if (type == null) {
				soundid = null;
			} else soundid = soundid + type;
			if (f != 0) {
				getFlux(f, (CombatEntityAPI) DamageRecordmap.get(dmg).get("Source"), (CombatEntityAPI) DamageRecordmap.get(dmg)
						.get("Target"), (Vector2f) DamageRecordmap.get(dmg).get("Location"), (boolean) DamageRecordmap
								.get(dmg).get("hardFlux"), soundid);
			}

		}
		// Clearing after the loop means each recorded hit is charged once.
		DamageRecordmap.clear();
		if (since < 10f) {
			since += amount;
		}

	}

	@Override
	public boolean isOverload() {
		return isOverload;
	}

	@Override
	public void EnergyCharge(float charge) {
		if (charge < 0) {
			charge = 0;
		}
		// Negative charge is ignored and the result is clamped, so the exact comparison in
		// isFullyCharged can become true.
		EnergyStorage = Math.min(EnergyStorage + charge, EnergyMaxStorage);
	}

	@Override
	public float getEnergyReq(final float amount) {
		// Requests the smaller of 30% of the missing energy and 20% of capacity, times amount.
		// E.g. capacity 500 and storage 100 give min(120, 100) times amount.
		return Math.min((EnergyMaxStorage - EnergyStorage) * 0.3f * amount, EnergyMaxStorage * 0.2f * amount);
	}

	@Override
	public boolean isFullyCharged() {
		return EnergyStorage == EnergyMaxStorage;
	}

	@Override
	public void addShield(final CTBEnergyChargeSys shield) {
		shields.add(shield);
	}

	@Override
	public void reportShieldOverload(final CTBEnergyChargeSys shield, final boolean add) {

	}

	@Override
	public List<CTBEnergyChargeSys> getAllShields() {
		return shields;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	public boolean canEnableShield() {
		// Needs exactly 15 shields, while the grid in advance() comes up at 10.
		return (shields.size() == 15);
	}

	@Override
	public void Toogle(final boolean isActive) {
		// A call with the current state does nothing, so children are switched only on a change.
		if (this.isActive == isActive) return;
		this.isActive = isActive;
		for (final CTBEnergyChargeSys shield : shields) {
			if (shield != null) shield.Toogle(isActive);
		}
	}

	@Override
	public float getSinceLastDamageTaken() {
		return since;
	}

	@Override
	public boolean wasHit() {
		return washit;
	}

	@Override
	public void advance(final float amount, final List<InputEventAPI> events) {
		// The input events are ignored.
		advance(amount);
	}
}
