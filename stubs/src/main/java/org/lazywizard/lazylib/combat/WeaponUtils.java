// Helper-library replacement: weapon arc and aiming tests.
package org.lazywizard.lazylib.combat;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class WeaponUtils {
	/** True if any part of the entity's collision circle lies inside the weapon's firing arc. */
	public static boolean isWithinArc(CombatEntityAPI entity, WeaponAPI weapon) {
		Vector2f from = weapon.getLocation();
		float dist = MathUtils.getDistance(from, entity.getLocation());
		if (dist <= entity.getCollisionRadius()) return true;
		float spread = (float) Math.toDegrees(Math.asin(entity.getCollisionRadius() / dist));
		float center = weapon.getArcFacing() + weapon.getShip().getFacing();
		float off = Math.abs(MathUtils.getShortestRotation(center, VectorUtils.getAngle(from, entity.getLocation())));
		return off <= weapon.getSlot().getArc() / 2f + spread;
	}

	/** Seconds the weapon needs to turn from its current angle to face the point. */
	public static float getTimeToAim(WeaponAPI weapon, Vector2f point) {
		float turn = Math.abs(MathUtils.getShortestRotation(weapon.getCurrAngle(), VectorUtils.getAngle(weapon.getLocation(), point)));
		if (turn == 0f) return 0f;
		return weapon.getTurnRate() > 0f ? turn / weapon.getTurnRate() : Float.MAX_VALUE;
	}
}
