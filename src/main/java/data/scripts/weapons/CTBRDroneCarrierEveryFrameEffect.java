/*
 * Runs a drone launcher that keeps six drones and sends idle ones to repair allied ships. About
 * every 0.1 s it takes the next ally from a target list built from the armor repair checker's
 * three need-repair maps (same owner, within 3000 units). It checks that ally with CheckNeedRepair
 * and assigns one idle drone to it. The Repairing map records which drones serve which ship and
 * caps each ship at two. Register adds a drone on assignment, IdleReported removes it when the
 * drone goes idle, and checkRegister prunes dead ships and vanished drones every frame.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class CTBRDroneCarrierEveryFrameEffect extends CTBRDroneLauncherEveryFrameEffect
{
	private final int childnum = 6;
	private final float RepairRange = 3000.0F;
	/**
	 * Maps each ally to the drones sent to it; the cap of two is applied when choosing an ally.
	 */
	Map<ShipAPI, Set<CTBRDroneLauncherEveryFrameEffect.ChildData>> Repairing = new HashMap<>();
	private final float MaxDronePerShip = 2.0F;

	/**
	 * Walked across ticks through checkIndex, so each tick examines only the allies after the
	 * previous pick.
	 */
	List<ShipAPI> targets = new ArrayList<>();
	int checkIndex = 0;
	boolean init = false;
	/**
	 * Counts up to 0.1 s between assignment ticks.
	 */
	float checkDelay = 0.0F;

	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
	{
		if ((engine == null) || (engine.isPaused())) {
			return;
		}
		if ((weapon == null) || (weapon.getShip() == null) || (!weapon.getShip().isAlive())) {
			return;
		}
		if (!this.init)
		{
			this.init = true;
			// A random start in [0,1) staggers carriers. A start of 0.05 waits about 0.05 s, while
			// 0.5 runs on the first frame; after that the delay resets to 0.
			this.checkDelay = ((float)Math.random());
		}
		super.setChildNum(6);
		super.advance(amount, engine, weapon);
		// Pruning happens before picking, so dead ships and removed drones do not count toward the
		// cap.
		checkRegister();
		if (this.checkDelay < 0.1D)
		{
			this.checkDelay += amount;
			return;
		}
		this.checkDelay = 0;
		// At most one drone is assigned per tick.
		List<CTBRDroneLauncherEveryFrameEffect.ChildData> idles = getIdleChilds();
		if (idles.isEmpty()) {
			return;
		}
		// The target list is cleared and rebuilt only when it is empty or has been fully walked.
		// getTargets only appends ships not already listed, and the walk restarts at index 0.
		if ((this.targets == null) || (this.targets.isEmpty()) || (this.checkIndex >= this.targets.size()))
		{
			this.checkIndex = 0;
			if (this.targets != null) {
				this.targets.clear();
			}
			getTargets(weapon.getShip().getOwner(), weapon.getLocation());
			if (this.targets == null) {
				return;
			}
			if (this.targets.isEmpty()) {
				return;
			}
		}
		// pick the next ally that needs repair and is not already fully served
		ShipAPI ally = null;
		// checkIndex moves past every ally tested. The loop stops at the first live ally that
		// needs repair and has fewer than 2 drones registered.
		for (int i = this.checkIndex; (i < this.targets.size()) && (ally == null); i++)
		{
			ally = this.targets.get(this.checkIndex);
			this.checkIndex += 1;
			// Skips allies that are gone or no longer need repair, and allies already holding two
			// registered drones.
			if ((ally == null) || (!ally.isAlive()) || (ally.isHulk()) || (!CheckNeedRepair(ally)) || ((this.Repairing.get(ally) != null) && (this.Repairing.get(ally).size() >= 2.0F))) {
				ally = null;
			}
		}
		if (ally == null) {
			return;
		}
		// The first idle drone in child_Datas order is used.
		CTBRDroneLauncherEveryFrameEffect.ChildData data1 = idles.get(0);
		idles.remove(0);

		SetWorking(data1, ally);
		// Register runs after SetWorking, so the drone counts toward the ally's cap from this tick
		// on.
		Register(ally, data1, false);
	}

	/**
	 * Appends ships from the engine, weapon and armor maps in that order. Each ship is added once,
	 * at its first position, and only if it has the given owner and is within 3000 units of loc.
	 */
	private void getTargets(int owner, Vector2f loc)
	{
		for (ShipAPI s : CjyToolClass.getArmorRepairChecker().needRepairEngine.keySet()) {
			if ((s != null) && (s.getOwner() == owner) && (!this.targets.contains(s)))
			{
				if (Misc.getDistance(loc, s.getLocation()) > 3000.0F) {
					continue;
				}
				this.targets.add(s);
			}
		}
		for (ShipAPI s : CjyToolClass.getArmorRepairChecker().needRepairWeapon.keySet()) {
			if ((s != null) && (s.getOwner() == owner) && (!this.targets.contains(s)))
			{
				if (Misc.getDistance(loc, s.getLocation()) > 3000.0F) {
					continue;
				}
				this.targets.add(s);
			}
		}
		for (ShipAPI s : CjyToolClass.getArmorRepairChecker().needRepairArmor.keySet()) {
			if ((s != null) && (s.getOwner() == owner) && (!this.targets.contains(s)))
			{
				if (Misc.getDistance(loc, s.getLocation()) > 3000.0F) {
					continue;
				}
				this.targets.add(s);
			}
		}
	}

	/**
	 * When a drone reports idle for a target, it is removed from that target's set, which frees a
	 * slot under the cap.
	 */
	public void IdleReported(ShipAPI child, ShipAPI target)
	{
		super.IdleReported(child, target);
		if (target != null) {
			// With remove true, Register still creates an empty set for a ship that had none.
			Register(target, getChildDataByShip(child), true);
		}
	}

	// drop dead targets and drones that no longer exist from the repair registry
	void checkRegister()
	{
		// Changes are collected first and applied after the loop, because the map's key set is
		// being iterated.
		Set<ShipAPI> dead = new HashSet<>();
		Map<ShipAPI, CTBRDroneLauncherEveryFrameEffect.ChildData> removals = new HashMap<>();
		for (ShipAPI s : this.Repairing.keySet()) {
			if (s != null)
			{
				if ((!s.isAlive()) || (s.isHulk()) || (!Global.getCombatEngine().isEntityInPlay(s)))
				{
					dead.add(s);
				} else {
					for (CTBRDroneLauncherEveryFrameEffect.ChildData d : this.Repairing.get(s)) {
						if (!this.child_Datas.contains(d)) {
							// Only one stale drone per ship is kept in this map, so several stale
							// drones on one ship are removed over several frames.
							removals.put(s, d);
						}
					}
				}
			}
			else {
				dead.add(s);
			}
		}
		for (ShipAPI s : removals.keySet()) {
			this.Repairing.get(s).remove(removals.get(s));
		}
		for (ShipAPI ship : dead) {
			this.Repairing.remove(ship);
		}
	}

	void Register(ShipAPI ship, CTBRDroneLauncherEveryFrameEffect.ChildData child, boolean remove)
	{
		// Each ship's set is created on first use.
		if (this.Repairing.get(ship) == null) {
			this.Repairing.put(ship, new HashSet<>());
		}
		Set<CTBRDroneLauncherEveryFrameEffect.ChildData> c = this.Repairing.get(ship);
		if (remove) {
			c.remove(child);
		} else {
			c.add(child);
		}
		this.Repairing.put(ship, c);
	}

	/**
	 * Builds a fresh list each call, so removing from it does not change child_Datas.
	 */
	public List<CTBRDroneLauncherEveryFrameEffect.ChildData> getIdleChilds()
	{
		List<CTBRDroneLauncherEveryFrameEffect.ChildData> Cs = new ArrayList<>();
		if (!this.child_Datas.isEmpty()) {
			for (CTBRDroneLauncherEveryFrameEffect.ChildData child : this.child_Datas) {
				if (!child.isWorking()) {
					Cs.add(child);
				}
			}
		}
		return Cs;
	}

	/**
	 * Checks in order: any disabled weapon, then any engine that is disabled but not permanently
	 * disabled, then armor.
	 */
	private boolean CheckNeedRepair(ShipAPI Target)
	{
		if (Target == null) {
			return false;
		}
		List<WeaponAPI> weapons = Target.getAllWeapons();
		for (WeaponAPI weapon : weapons) {
			if ((weapon != null) && (weapon.isDisabled())) {
				return true;
			}
		}
		List<ShipEngineControllerAPI.ShipEngineAPI> engs = Target.getEngineController().getShipEngines();
		for (ShipEngineControllerAPI.ShipEngineAPI eng : engs) {
			if ((eng != null) && (eng.isDisabled()) && (!eng.isPermanentlyDisabled())) {
				return true;
			}
		}
		// any in-bounds armor cell below half strength counts
		ArmorGridAPI grid = Target.getArmorGrid();
		float[][] cells = grid.getGrid();

		int x = cells.length;
		int y = cells[0].length;
		for (int j = 0; j < y; j++) {
			for (int i = 0; i < x; i++) {
				// Only cells within 10 units of the hull bounds count. For example, with 400 max
				// armor per cell, a cell at 150 is under 200 and triggers repair.
				if ((CjyToolClass.isPointWithinBounds(grid.getLocation(i, j), Target, 10.0F)) && (grid.getArmorValue(i, j) < grid.getMaxArmorInCell() * 0.5F)) {
					return true;
				}
			}
		}
		return false;
	}
}
