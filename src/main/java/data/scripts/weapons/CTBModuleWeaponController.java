/*
 * Drives a child module ship from a weapon slot on the parent. Until setChildModule supplies the
 * child, advance does nothing. After that, each frame it turns the child to the weapon's current
 * angle, moves child flux above half capacity onto the parent, and blocks the weapon for one frame
 * when the child lacks room for fluxNeed. Firing produces no projectile: onFire deletes it and
 * raises a flag that getFireCommand hands out once. On the first active frame, init places the
 * weapon into a weapon group if it has none.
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

public class CTBModuleWeaponController implements EveryFrameWeaponEffectPlugin, OnFireEffectPlugin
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
			// Disabling permanently means the isDisabled check above returns early on every later
			// frame, so a lost child is never re-checked.
			weapon.disable(true);
			return;
		}
		if (!this.init)
		{
			// The flag is set even when init leaves early on its guard, so grouping is tried only
			// once.
			init(weapon);
			this.init = true;
		}
		this.child.setFacing(weapon.getCurrAngle());
		// move excess module flux onto the parent ship
		if (this.child.getFluxLevel() > 0.5D)
		{
			// Example: at flux level 0.7 with max 1000, 200 is moved, bringing the child back to
			// 0.5.
			float flux = (this.child.getFluxLevel() - 0.5F) * this.child.getMaxFlux();

			// The test adds the child's whole current flux, not just the amount moved, against the
			// parent's max flux.
			if (weapon.getShip().getFluxTracker().getCurrFlux() + this.child.getFluxTracker().getCurrFlux() < weapon.getShip().getMaxFlux())
			{
				weapon.getShip().getFluxTracker().increaseFlux(flux, false);
				this.child.getFluxTracker().decreaseFlux(flux);
			}
			// This check runs only while the child is above half flux.
			if (this.child.getFluxTracker().getCurrFlux() + this.fluxNeed > this.child.getMaxFlux()) {
				weapon.setForceNoFireOneFrame(true);
			}
		}
	}

	boolean fireCommand = false;

	/**
	 * Returns true once per onFire and then clears the flag. Several shots between two polls
	 * collapse into a single true.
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
		// The shot is deleted at once, so the weapon's own projectile never acts; firing only
		// signals through the flag.
		engine.removeEntity(projectile);
		this.fireCommand = true;
	}

	void init(WeaponAPI weapon)
	{
		if ((weapon == null) || (weapon.getShip() == null) || (weapon.getShip().isHulk()) || (weapon.getShip().isShuttlePod()) || (!weapon.getShip().isAlive())) {
			return;
		}
		Ship ship = (Ship) weapon.getShip();


		// Weapons already in a group are left where they are.
		if (ship.getWeaponGroupFor(weapon) == null)
		{
			// With fewer than seven groups, the weapon gets a new linked group of its own.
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
			// Groups are scanned in order, and the weapon joins the first one that holds a
			// turret-mounted, non-missile weapon passing checkHints.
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
				// As a fallback, the slot id is written into the variant's seventh group spec
				// (index 6).
				WeaponGroupSpec group = (WeaponGroupSpec) ship.getVariant().getWeaponGroups().get(6);
				group.addSlot(weapon.getSlot().getId());
			}
		}
	}

	/**
	 * True only when the weapon's spec has none of the eight AI hints listed.
	 */
	boolean checkHints(WeaponAPI weapon)
	{
		EnumSet<WeaponAPI.AIHints> hints = weapon.getSpec().getAIHints();
		return (!hints.contains(WeaponAPI.AIHints.PD)) && (!hints.contains(WeaponAPI.AIHints.PD_ALSO)) && (!hints.contains(WeaponAPI.AIHints.PD_ONLY)) && (!hints.contains(WeaponAPI.AIHints.STRIKE)) && (!hints.contains(WeaponAPI.AIHints.DANGEROUS)) && (!hints.contains(WeaponAPI.AIHints.GUIDED_POOR)) && (!hints.contains(WeaponAPI.AIHints.DO_NOT_AIM)) && (!hints.contains(WeaponAPI.AIHints.HEATSEEKER));
	}
}
