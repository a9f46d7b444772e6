// Host stand-in: one side's fleet in combat, handed out by the host.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public interface CombatFleetManagerAPI {
	ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur);

	List<FleetMemberAPI> getDeployedCopy();

	float getMaxStrength();
}
