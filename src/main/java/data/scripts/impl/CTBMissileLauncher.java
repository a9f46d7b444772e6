/*
 * Contract for a weapon controller that fires a weapon, decides whether to lock a target and
 * supplies a missile aim point.
 */
package data.scripts.impl;

import com.fs.starfarer.api.combat.WeaponAPI;

import org.lwjgl.util.vector.Vector2f;

public interface CTBMissileLauncher {

	void shoot(WeaponAPI weapon);

	boolean shouldLock();

	Vector2f getMissileTarget();

}
