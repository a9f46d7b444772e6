// Helper-library replacement: enemies (live, non-hulk ships of another side), allies and objectives.
package org.lazywizard.lazylib.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.ArrayList;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;

public class AIUtils {
	public static List<ShipAPI> getEnemiesOnMap(CombatEntityAPI entity) {
		List<ShipAPI> out = new ArrayList<>();
		for (ShipAPI s : Global.getCombatEngine().getShips()) {
			if (s.isAlive() && !s.isHulk() && s.getOwner() != entity.getOwner()) out.add(s);
		}
		return out;
	}

	/** Live ships of the entity's side, not the entity itself. */
	public static List<ShipAPI> getAlliesOnMap(CombatEntityAPI entity) {
		List<ShipAPI> out = new ArrayList<>();
		for (ShipAPI s : Global.getCombatEngine().getShips()) {
			if (s != entity && s.isAlive() && !s.isHulk() && s.getOwner() == entity.getOwner()) out.add(s);
		}
		return out;
	}

	/** Enemies whose collision circle is within range of the entity's. */
	public static List<ShipAPI> getNearbyEnemies(CombatEntityAPI entity, float range) {
		List<ShipAPI> out = new ArrayList<>();
		for (ShipAPI s : getEnemiesOnMap(entity)) {
			if (MathUtils.getDistance(entity, s) <= range) out.add(s);
		}
		return out;
	}

	public static List<MissileAPI> getNearbyEnemyMissiles(CombatEntityAPI entity, float range) {
		List<MissileAPI> out = new ArrayList<>();
		for (MissileAPI m : Global.getCombatEngine().getMissiles()) {
			if (m.getOwner() != entity.getOwner() && MathUtils.getDistance(entity, m) <= range) out.add(m);
		}
		return out;
	}

	public static ShipAPI getNearestEnemy(CombatEntityAPI entity) {
		return nearest(entity, getEnemiesOnMap(entity));
	}

	public static CombatEntityAPI getNearestObjective(CombatEntityAPI entity) {
		return nearest(entity, Global.getCombatEngine().getObjectives());
	}

	private static <T extends CombatEntityAPI> T nearest(CombatEntityAPI entity, List<T> list) {
		T best = null;
		float bestDist = Float.MAX_VALUE;
		for (T t : list) {
			float d = MathUtils.getDistance(entity.getLocation(), t.getLocation());
			if (d < bestDist) {
				bestDist = d;
				best = t;
			}
		}
		return best;
	}
}
