/*
 * Drives a radar turret that never fires and only sweeps its angle each unpaused frame. First, a
 * toggle request posted under its radar ID in the shared custom data flips automatic-turning
 * suspension. Then a scan mode is chosen from the slot and the ship's lock. Mode A spins
 * continuously on a full-circle slot with no lock inside the arc. Mode B sweeps back and forth
 * between two offsets around a center angle: the locked ship at half speed when it is in arc,
 * otherwise the slot facing. Mode C, for hardpoints or a missing slot, leaves the angle untouched.
 * The constructor also grants the ship an electronic-warfare bonus by hull size.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;

import java.util.HashMap;
import java.util.Map;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBRadarWeaponAI implements AutofireAIPlugin {

	private enum RadarMode {
		A, B, C
	}

	private RadarMode mode = RadarMode.A;
	private float Scan_Center_Angle = 0.0f; //绝对转角
	/**
	 * Sweep speed factor for mode B: 0.5 while centered on the lock, 1 otherwise.
	 */
	private float Scan_Rotate_Multi = 1.0f;
	/**
	 * The two limits sit 0.1 degree inside the computed edges.
	 */
	private float Scan_Edge_Arc1 = 0.0f; //相对圆心偏角
	private float Scan_Edge_Arc2 = 0.0f; //相对圆心偏角
	/**
	 * Set when the barrel is outside the sweep window; while set, the turret heads back toward the
	 * window instead of sweeping.
	 */
	private boolean isbusy = false;
	/**
	 * Sweep direction, +1 for increasing angle and -1 for decreasing, reversed at each window
	 * edge.
	 */
	private int facing = 1;
	/**
	 * Cap, in degrees, on each side of a mode B window.
	 */
	private static final float modeB_arc = 6f;
	private final String radarID;
	private boolean toogleoff = false;
	private static final Map<ShipAPI.HullSize, Float> ECMmag = new HashMap<>();

	static {
		ECMmag.put(ShipAPI.HullSize.DEFAULT, 0f);
		ECMmag.put(ShipAPI.HullSize.FIGHTER, 0f);
		ECMmag.put(ShipAPI.HullSize.FRIGATE, 1f);
		ECMmag.put(ShipAPI.HullSize.DESTROYER, 1f);
		ECMmag.put(ShipAPI.HullSize.CRUISER, 2f);
		ECMmag.put(ShipAPI.HullSize.CAPITAL_SHIP, 2f);
	}

	private final WeaponAPI weapon;

	public CTBRadarWeaponAI(WeaponAPI weapon) {
		this.weapon = weapon;
		this.radarID = getRadarID(weapon.getShip(), weapon);
		if (weapon.getShip() != null) {
			// The bonus is registered under a fixed source key, so a second radar weapon on the
			// same ship sets that same entry.
			weapon.getShip()
					.getMutableStats()
					.getDynamic()
					.getMod("electronic_warfare_flat")
					.modifyFlat("CTBRadarWeapon", ECMmag.get(this.weapon.getShip()
																	 .getHullSize()));
		}
	}

	/**
	 * Combines ship ID and slot ID, so each mounted slot gets its own key; without a ship or slot
	 * it falls back to the weapon ID.
	 */
	public static String getRadarID(ShipAPI ship, WeaponAPI weapon) {
		if (ship != null && weapon.getSlot() != null) {
			return "CTBRadar" + ship.getId() + weapon.getSlot().getId();
		}
		return "CTBRadarnoShip" + weapon.getId();
	}

	public static void changeRadarMode(String radarID) {
		CjyToolClass.getCustomData().put(radarID, true);
	}

	/**
	 * A posted flag is consumed once: it flips the suspension and is removed, so one request
	 * causes exactly one toggle.
	 */
	private void checkRadarMode() {
		if (CjyToolClass.getCustomData().get(radarID) == null) {
			return;
		}
		if (toogleoff) {
			toogleoff = false;
		}
		else {
			toogleoff = true;
		}
		weapon.setSuspendAutomaticTurning(toogleoff);
		CjyToolClass.getCustomData().remove(radarID);
	}

	private RadarMode checkRadarMode(WeaponAPI weapon) {
		Scan_Rotate_Multi = 1f;
		// Defaults kept for mode C.
		Scan_Center_Angle = weapon.getCurrAngle();
		if (weapon.getSlot() == null || weapon.getSlot().isHardpoint()) {
			return RadarMode.C;
		}
		ShipAPI S_Target = weapon.getShip().getShipTarget();
		float arc = weapon.getSlot().getArc() * 0.5f;
		if (S_Target != null) {
			if (isInArc(weapon, S_Target.getLocation())) {
				Scan_Rotate_Multi = 0.5f;
				Scan_Center_Angle = VectorUtils.getAngle(weapon.getLocation(), S_Target.getLocation());
				float slotAngle = CjyToolClass.normalizeAngle(weapon.getSlot().getAngle()
																		  + weapon.getShip().getFacing());
				float offset = CjyToolClass.normalizeAngle(Scan_Center_Angle - slotAngle);
				float small;
				// Each side of the lock-centered window is capped at 6 degrees and cut to the
				// distance from the lock to the slot's arc edge. With a 90-degree slot (half 45)
				// and a lock 42 degrees counterclockwise of the slot center, small is 3 and large
				// is 6, so the limits become -5.9 and +2.9.
				if (arc - Math.abs(offset) >= modeB_arc || arc == 180f) {
					small = modeB_arc;
				}
				else {
					small = arc - Math.abs(offset);
				}
				float large;
				if (arc + Math.abs(offset) >= modeB_arc || arc == 180f) {
					large = modeB_arc;
				}
				else {
					large = arc + Math.abs(offset);
				}
				if (offset < 0) {
					Scan_Edge_Arc1 = -small + 0.1f;
					Scan_Edge_Arc2 = large - 0.1f;
				}
				else {
					Scan_Edge_Arc1 = -large + 0.1f;
					Scan_Edge_Arc2 = small - 0.1f;
				}
				return RadarMode.B;
			}
		}
		if (isbusy) {
			isbusy = false;
		}
		Scan_Center_Angle = CjyToolClass.normalizeAngle(weapon.getSlot().getAngle()
																+ weapon.getShip().getFacing());
		// A limited slot sweeps its whole arc, widened to plus or minus 6 when narrower. A
		// 90-degree slot gives -44.9 to 44.9, while a full-circle slot falls to mode A.
		if (arc < 180f) {
			if (arc > modeB_arc) {
				Scan_Edge_Arc1 = -arc + 0.1f;
				Scan_Edge_Arc2 = arc - 0.1f;
			}
			else {
				Scan_Edge_Arc1 = -modeB_arc + 0.1f;
				Scan_Edge_Arc2 = modeB_arc - 0.1f;
			}
			return RadarMode.B;
		}
		Scan_Edge_Arc1 = -arc + 0.1f;
		Scan_Edge_Arc2 = arc - 0.1f;
		return RadarMode.A;
	}

	/**
	 * Strictly inside the half-arc around the slot's absolute facing.
	 */
	private boolean isInArc(WeaponAPI weapon, float targetAngle) {
		float arc = weapon.getSlot().getArc() * 0.5f;
		float dis = (weapon.getSlot().getAngle() + weapon.getShip().getFacing()) - targetAngle;
		dis = CjyToolClass.normalizeAngle(dis);
		return Math.abs(dis) < arc;
	}

	private boolean isInArc(WeaponAPI weapon, Vector2f target) {
		if (weapon.getSlot() == null || target == null) {
			return false;
		}
		float t_angle = VectorUtils.getAngle(weapon.getLocation(), target);
		return isInArc(weapon, t_angle);
	}

	@Override
	public void advance(float amount) {
		if (Global.getCombatEngine() == null) {
			return;
		}
		if (Global.getCombatEngine().isPaused()) {
			return;
		}

		// While disabled, shipless, overloaded or venting, the turret stays where it is.
		if (weapon == null || weapon.isDisabled() || weapon.getShip() == null || weapon.getShip()
				.getFluxTracker()
				.isOverloadedOrVenting()) {
			return;
		}
		checkRadarMode();
		float turnRate = weapon.getTurnRate();
		mode = checkRadarMode(weapon);
		if (mode == RadarMode.A) {
			//全向持续旋转扫描
			weapon.setCurrAngle(weapon.getCurrAngle() + turnRate * amount);
		}
		else if (mode == RadarMode.B) {
			//在扫描弧内往复扫描
			if (CjyToolClass.normalizeAngle(weapon.getCurrAngle() - Scan_Center_Angle) < Scan_Edge_Arc1
					|| CjyToolClass.normalizeAngle(weapon.getCurrAngle() - Scan_Center_Angle)
					> Scan_Edge_Arc2) {
				// A barrel outside the window switches to the returning state.
				isbusy = true;
			}
			if (isbusy) {
				// A full-circle slot picks its direction by which window edge the offset is near,
				// allowing 1 degree plus one frame's step. Once inside, it clears the state and
				// skips moving this frame.
				if (weapon.getSlot().getArc() == 360f) {
					float ang_ = CjyToolClass.normalizeAngle((weapon.getCurrAngle() - Scan_Center_Angle));

					if (ang_ <= (Scan_Edge_Arc1 + 1.0f + turnRate * amount)) {
						facing = 1;
					}
					else if (ang_ >= (Scan_Edge_Arc2 - 1.0f - turnRate * amount)) {
						facing = -1;
					}
					else {
						isbusy = false;
						return;
					}
				}
				else {
					// Offsets are measured from the slot facing, so the way back never crosses
					// behind the slot. The turret turns toward the center until within one frame's
					// step, then stops returning.
					float slotAng = weapon.getSlot().getAngle() + weapon.getShip().getFacing();
					float ang = CjyToolClass.normalizeAngle(slotAng - weapon.getCurrAngle());
					float ang_ = CjyToolClass.normalizeAngle(slotAng - Scan_Center_Angle);
					if ((ang - ang_) > turnRate * amount) {
						facing = 1;
					}
					else if ((ang - ang_) < -turnRate * amount) {
						facing = -1;
					}
					else {
						isbusy = false;
						return;
					}
				}
				weapon.setCurrAngle(weapon.getCurrAngle() + facing * turnRate * amount);
			}
			else {
				// At or beyond an edge the barrel is clamped onto it and the direction reversed.
				// With turn rate 30 while tracking a lock, the sweep runs at 15 degrees per
				// second.
				if (CjyToolClass.normalizeAngle(weapon.getCurrAngle() - Scan_Center_Angle) >= Scan_Edge_Arc2) {
					weapon.setCurrAngle(CjyToolClass.normalizeAngle(Scan_Center_Angle + Scan_Edge_Arc2));
					facing = facing * -1;
				}
				else if (CjyToolClass.normalizeAngle(weapon.getCurrAngle() - Scan_Center_Angle)
						<= Scan_Edge_Arc1) {
					weapon.setCurrAngle(CjyToolClass.normalizeAngle(Scan_Center_Angle + Scan_Edge_Arc1));
					facing = facing * -1;
				}
				turnRate = turnRate * Scan_Rotate_Multi;
				weapon.setCurrAngle(weapon.getCurrAngle() + (turnRate * amount * facing));
			}
		}
		else if (mode == RadarMode.C) {
			//硬点或无槽位：不转动
		}
	}

	@Override
	public boolean shouldFire() {
		// This AI only moves the turret and never requests fire.
		return false;
	}

	@Override
	public void forceOff() {
	}

	@Override
	public Vector2f getTarget() {
		return null;
	}

	@Override
	public ShipAPI getTargetShip() {
		return getWeapon().getShip().getShipTarget();
	}

	@Override
	public WeaponAPI getWeapon() {
		return weapon;
	}

	@Override
	public MissileAPI getTargetMissile() {
		return null;
	}
}
