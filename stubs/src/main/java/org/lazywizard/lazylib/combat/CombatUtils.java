// Helper-library replacement: the combat engine's entities whose collision circle is near a point.
package org.lazywizard.lazylib.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.ArrayList;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class CombatUtils {
	public static List<ShipAPI> getShipsWithinRange(Vector2f location, float range) {
		return within(Global.getCombatEngine().getShips(), location, range, new ArrayList<>());
	}

	public static List<MissileAPI> getMissilesWithinRange(Vector2f location, float range) {
		return within(Global.getCombatEngine().getMissiles(), location, range, new ArrayList<>());
	}

	public static List<CombatEntityAPI> getAsteroidsWithinRange(Vector2f location, float range) {
		return within(Global.getCombatEngine().getAsteroids(), location, range, new ArrayList<>());
	}

	/** Ships, projectiles (missiles included once) and asteroids. */
	public static List<CombatEntityAPI> getEntitiesWithinRange(Vector2f location, float range) {
		CombatEngineAPI engine = Global.getCombatEngine();
		List<CombatEntityAPI> out = new ArrayList<>();
		within(engine.getShips(), location, range, out);
		within(engine.getProjectiles(), location, range, out);
		for (MissileAPI m : engine.getMissiles()) {
			if (!out.contains(m) && MathUtils.getDistance(m, location) <= range) out.add(m);
		}
		return within(engine.getAsteroids(), location, range, out);
	}

	private static <T extends CombatEntityAPI, L extends List<? super T>> L within(List<? extends T> list, Vector2f location, float range, L out) {
		for (T e : list) {
			if (MathUtils.getDistance(e, location) <= range) out.add(e);
		}
		return out;
	}
}
