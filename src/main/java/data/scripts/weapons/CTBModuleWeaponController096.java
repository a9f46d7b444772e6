/*
 * Controls a child module ship through a weapon on the parent hull. Nothing happens until
 * setChildModule is called. From then on, each frame the child is turned to the weapon's angle,
 * child flux over half its capacity is pushed onto the parent, and firing is blocked for a frame
 * when the child cannot fit fluxNeed. onFire deletes the projectile and sets a one-shot flag read
 * through getFireCommand. The first active frame also ensures the weapon belongs to a weapon
 * group.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.loading.WeaponGroupSpec;
import com.fs.starfarer.api.loading.WeaponGroupType;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.G;

import java.util.EnumSet;

public class CTBModuleWeaponController096 implements EveryFrameWeaponEffectPlugin, OnFireEffectPlugin
{
	boolean init = false;

	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
	{
		if ((engine == null) || (engine.isPaused())) {
			return;
		}
		if ((!this.hasChild) || (weapon.isDisabled())) {
			return;
		}
		if ((this.child == null) || (!this.child.isAlive()))
		{
			// Once disabled permanently, the weapon hits the isDisabled early return on each later
			// frame.
			weapon.disable(true);
			return;
		}
		if (!this.init)
		{
			init(weapon);
			// Marked done even if init returned at its guard, so grouping is attempted only once.
			this.init = true;
		}
		this.child.setFacing(weapon.getCurrAngle());
		// move excess module flux onto the parent ship
		if (this.child.getFluxLevel() > 0.5D)
		{
			// Moves exactly the excess over half. For example, level 0.8 with max 500 moves 150.
			float flux = (this.child.getFluxLevel() - 0.5F) * this.child.getMaxFlux();

			// The parent must be able to hold its current flux plus all of the child's current
			// flux, not just the moved part.
			if (weapon.getShip().getFluxTracker().getCurrFlux() + this.child.getFluxTracker().getCurrFlux() < weapon.getShip().getMaxFlux())
			{
				weapon.getShip().getFluxTracker().increaseFlux(flux, false);
				this.child.getFluxTracker().decreaseFlux(flux);
			}
			// This is only reached while the child is above half flux.
			if (this.child.getFluxTracker().getCurrFlux() + this.fluxNeed > this.child.getMaxFlux()) {
				weapon.setForceNoFireOneFrame(true);
			}
		}
	}

	boolean fireCommand = false;

	/**
	 * Consumes the flag: the first poll after a shot returns true, and later polls return false
	 * until the next shot.
	 */
	public boolean getFireCommand()
	{
		if (this.fireCommand)
		{
			this.fireCommand = false;
			return true;
		}
		return false;
	}

	private ShipAPI child = null;
	float fluxNeed = 0;
	boolean hasChild = false;

	public void setChildModule(ShipAPI ship, float fluxNeed)
	{
		this.hasChild = true;
		this.child = ship;
		this.fluxNeed = fluxNeed;
	}

	public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine)
	{
		// The real projectile is removed the moment it spawns; only the flag carries the shot
		// onward.
		engine.removeEntity(projectile);
		this.fireCommand = true;
	}

	void init(WeaponAPI weapon)
	{
		if ((weapon == null) || (weapon.getShip() == null) || (weapon.getShip().isHulk()) || (weapon.getShip().isShuttlePod()) || (!weapon.getShip().isAlive())) {
			return;
		}
		Ship ship = (Ship) weapon.getShip();


		// Only a weapon with no group is placed.
		if (ship.getWeaponGroupFor(weapon) == null)
		{
			// Below seven groups, a new linked group is created that holds only this weapon.
			if (ship.getWeaponGroupsCopy().size() < 7)
			{
				G g = new G();
				g.addWeaponAPI(weapon);
				g.setType(WeaponGroupType.LINKED);
				ship.addGroup(g);
				return;
			}

			// no free group: join a group holding a plain turret weapon
			boolean added = false;
			// Joins the first group that contains a turret weapon which is not a missile and
			// passes checkHints.
			for (WeaponGroupAPI group : ship.getWeaponGroupsCopy())
			{
				if (added) {
					break;
				}
				for (WeaponAPI w : group.getWeaponsCopy())
				{
					if ((!checkHints(w)) || (w.getType() == WeaponAPI.WeaponType.MISSILE) || (!w.getSlot().isTurret())) {
						continue;
					}
					group.addWeaponAPI(weapon);
					added = true;
					break;
				}
			}

			if (!added)
			{
				// Otherwise the slot id is added to the variant's group spec at index 6.
				WeaponGroupSpec group = (WeaponGroupSpec) ship.getVariant().getWeaponGroups().get(6);
				group.addSlot(weapon.getSlot().getId());
			}
		}
	}

	/**
	 * Rejects a weapon carrying any of the eight listed AI hints.
	 */
	boolean checkHints(WeaponAPI weapon)
	{
		EnumSet<WeaponAPI.AIHints> hints = weapon.getSpec().getAIHints();
		return (!hints.contains(WeaponAPI.AIHints.PD)) && (!hints.contains(WeaponAPI.AIHints.PD_ALSO)) && (!hints.contains(WeaponAPI.AIHints.PD_ONLY)) && (!hints.contains(WeaponAPI.AIHints.STRIKE)) && (!hints.contains(WeaponAPI.AIHints.DANGEROUS)) && (!hints.contains(WeaponAPI.AIHints.GUIDED_POOR)) && (!hints.contains(WeaponAPI.AIHints.DO_NOT_AIM)) && (!hints.contains(WeaponAPI.AIHints.HEATSEEKER));
	}
}
