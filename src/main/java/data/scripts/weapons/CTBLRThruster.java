/*
 * Binds this weapon to the ship engine that sits at the same point and, every frame, sets that
 * engine's flame level from the ship's turning, acceleration and strafing state and from which
 * side of the hull the slot is on. Binding runs once, on the first frame the weapon is used. It
 * stores this object in the ship's custom data so other code can read it through the
 * CTBEngineController getters (target angle, default angle, acceleration type, turn rate). If no
 * engine is found, the search is latched off and the plugin does nothing afterwards.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

public class CTBLRThruster implements EveryFrameWeaponEffectPlugin, CTBEngineController
{
	/**
	 * The engine controlled by this weapon. It stays null until a bind succeeds.
	 */
	ShipEngineControllerAPI.ShipEngineAPI CombinedEngine = null;
	/**
	 * The flame level currently applied. It starts at 0.4 on bind and is eased each frame toward
	 * the level wanted for the current controls.
	 */
	private float enginenowLenght = 0;
	/**
	 * Set to the weapon slot's angle on bind and returned by getTarget.
	 */
	private float target = 180;
	/**
	 * Set to the bound engine slot's own angle on bind and returned by getDefault.
	 */
	private float engineDefAngle = 180;
	/**
	 * Latched true after a failed search, so the engine list is scanned only once.
	 */
	private boolean noEngine = false;
	/**
	 * Taken from the slot id on bind: "Left" gives LEFT, "Right" gives RIGHT, anything else stays
	 * MIDDLE.
	 */
	private Side side = Side.MIDDLE;
	/**
	 * Recomputed together with the flame level on every frame the engine is active. It keeps its
	 * last value while the engine is disabled.
	 */
	private CTBEngineController.Acc AccelType = CTBEngineController.Acc.None;
	private float turnrate = 0;

	public float getTarget()
	{
		return this.target;
	}

	public float getDefault()
	{
		return this.engineDefAngle;
	}

	/**
	 * The ship argument is ignored; the value is whatever the last frame computed.
	 */
	public CTBEngineController.Acc getAcc(ShipAPI ship)
	{
		return this.AccelType;
	}

	private static enum Side
	{
		LEFT, MIDDLE, RIGHT;

		private Side()
		{
		}
	}

	public float getTurnRate()
	{
		return this.turnrate;
	}

	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
	{
		if ((engine == null) || (engine.isPaused())) {
			return;
		}
		ShipAPI ship = weapon.getShip();
		if ((ship == null) || (!ship.isAlive())) {
			return;
		}
		if (this.CombinedEngine == null)
		{
			if (this.noEngine) {
				return;
			}
			// bind to the engine sitting on this weapon's slot
			for (ShipEngineControllerAPI.ShipEngineAPI eng : weapon.getShip().getEngineController().getShipEngines()) {
				// A distance under 1 unit means the engine is mounted on this weapon's own point.
				// Because of the break, the first matching engine in the controller's list wins.
				if (Misc.getDistance(weapon.getLocation(), eng.getLocation()) < 1.0F)
				{
					this.CombinedEngine = eng;

					// The key uses the first two characters of the slot id, e.g. "LT_thr" gives
					// "LTCTBEngine". Slots whose ids share those two characters share one key, and
					// the later bind replaces the earlier.
					ship.setCustomData(weapon.getSlot().getId().substring(0, 2) + "CTBEngine", this);
					this.engineDefAngle = eng.getEngineSlot().getAngle();

					if (weapon.getSlot().getId().contains("Left")) {
						this.side = Side.LEFT;
					} else if (weapon.getSlot().getId().contains("Right")) {
						this.side = Side.RIGHT;
					}
					this.enginenowLenght = 0.4F;

					this.target = weapon.getSlot().getAngle();

					this.turnrate = weapon.getTurnRate();
					break;
				}
			}
			if (this.CombinedEngine == null) {
				this.noEngine = true;
			}
		}
		if (this.CombinedEngine == null) {
			return;
		}
		// While the engine is disabled, its flame level is left untouched.
		if (this.CombinedEngine.isDisabled()) {
			return;
		}
		ShipEngineControllerAPI Controller = ship.getEngineController();

		float needLength = 0.0F;
		// Turning takes precedence over straight-line input. On a left turn the right-side
		// thruster burns hardest, while the left-side one drops to 0.2 unless it is also pushing
		// forward or for a right strafe.
		if (Controller.isTurningLeft())
		{
			if (this.side == Side.LEFT)
			{
				needLength = 0.2F;
				this.AccelType = CTBEngineController.Acc.DeAcc;
				if ((Controller.isAccelerating()) || (Controller.isStrafingRight()))
				{
					needLength = 0.8F;
					this.AccelType = CTBEngineController.Acc.Acc;
				} else if ((Controller.isDecelerating()) || (Controller.isAcceleratingBackwards()))
				{
					needLength = 0.6F;
					this.AccelType = CTBEngineController.Acc.None;
				}
			} else if (this.side == Side.RIGHT)
			{
				// The outer thruster of the turn stays at Acc even when braking cuts it to 0.6.
				needLength = 1.0F;
				this.AccelType = CTBEngineController.Acc.Acc;
				if ((Controller.isDecelerating()) || (Controller.isAcceleratingBackwards())) {
					needLength = 0.6F;
				}
			} else
			{
				// A middle thruster idles at 0.4 during a turn, rises to 1.0 when accelerating and
				// to 0.6 when braking.
				needLength = 0.4F;
				this.AccelType = CTBEngineController.Acc.None;
				if (Controller.isAccelerating())
				{
					needLength = 1.0F;
					this.AccelType = CTBEngineController.Acc.Acc;
				} else if ((!Controller.isDecelerating()) && (!Controller.isAcceleratingBackwards())) {
					this.AccelType = CTBEngineController.Acc.None;
				} else
				{
					needLength = 0.6F;
					this.AccelType = CTBEngineController.Acc.None;
				}
			}
		} else if (Controller.isTurningRight())
		{
			// This mirrors the left-turn case: the left-side thruster is now the outer one and
			// burns at 1.0, or 0.8 when braking.
			if (this.side == Side.LEFT)
			{
				needLength = 1.0F;
				if ((Controller.isDecelerating()) || (Controller.isAcceleratingBackwards())) {
					needLength = 0.8F;
				}
				this.AccelType = CTBEngineController.Acc.Acc;
			} else if (this.side == Side.RIGHT)
			{
				needLength = 0.2F;
				this.AccelType = CTBEngineController.Acc.DeAcc;
				if ((Controller.isAccelerating()) || (Controller.isStrafingLeft()))
				{
					needLength = 0.8F;
					this.AccelType = CTBEngineController.Acc.Acc;
				} else if ((Controller.isDecelerating()) || (Controller.isAcceleratingBackwards()))
				{
					needLength = 0.6F;
					this.AccelType = CTBEngineController.Acc.None;
				}
			} else
			{
				needLength = 0.4F;
				this.AccelType = CTBEngineController.Acc.None;
				if (Controller.isAccelerating())
				{
					needLength = 1.0F;
					this.AccelType = CTBEngineController.Acc.Acc;
				} else if ((!Controller.isDecelerating()) && (!Controller.isAcceleratingBackwards())) {
					this.AccelType = CTBEngineController.Acc.None;
				} else
				{
					needLength = 0.6F;
					this.AccelType = CTBEngineController.Acc.None;
				}
			}
		} else if (this.side == Side.LEFT) {
			if ((ship.getEngineController().isAccelerating()) || (Controller.isStrafingRight()))
			{
				this.AccelType = CTBEngineController.Acc.Acc;
				needLength = 1.0F;
			} else if ((ship.getEngineController().isDecelerating()) || (ship.getEngineController().isAcceleratingBackwards()))
			{
				needLength = 0.6F;
				this.AccelType = CTBEngineController.Acc.DeAcc;
			} else {
				needLength = 0.4F;
				this.AccelType = CTBEngineController.Acc.None;
			}
		} else if (this.side == Side.RIGHT) {
			if ((ship.getEngineController().isAccelerating()) || (Controller.isStrafingLeft()))
			{
				this.AccelType = CTBEngineController.Acc.Acc;
				needLength = 1.0F;
			} else if ((ship.getEngineController().isDecelerating()) || (ship.getEngineController().isAcceleratingBackwards()))
			{
				needLength = 0.6F;
				this.AccelType = CTBEngineController.Acc.DeAcc;
			} else {
				needLength = 0.4F;
				this.AccelType = CTBEngineController.Acc.None;
			}
		} else {
			// A middle thruster with no turn input always idles at 0.4, whether or not the ship is
			// accelerating.
			needLength = 0.4F;
			this.AccelType = CTBEngineController.Acc.None;
		}

		// ease the flame length toward the wanted value
		if (Math.abs(this.enginenowLenght - needLength) < 2.0F * amount) {
			this.enginenowLenght = needLength;
		}
		else if (needLength - this.enginenowLenght > 0.0F) {
			this.enginenowLenght += amount;
		}
		else {
			this.enginenowLenght -= amount;
		}
		// The level is written every frame, so it overrides whatever the engine controller set for
		// this slot.
		ship.getEngineController().setFlameLevel(this.CombinedEngine.getEngineSlot(), this.enginenowLenght);
	}
}
