// Engine stand-in: one side's fleet in a battle: the members deployed and the side's strength.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.combat.entities.Ship;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class CombatFleetManager implements CombatFleetManagerAPI {
	private final CombatEngine engine;
	private final int owner;
	private final List<FleetMemberAPI> deployed = new ArrayList<>();
	/** The host's battle size: each side's deployment points at the start. */
	public static final float BATTLE_SIZE = 300f;
	public float maxStrength = BATTLE_SIZE;

	public CombatFleetManager(CombatEngine engine, int owner) {
		this.engine = engine;
		this.owner = owner;
	}

	public List<FleetMemberAPI> getDeployedCopy() { return new ArrayList<>(deployed); }
	public float getMaxStrength() { return maxStrength; }

	/** Builds the member's ship for this side, places it and adds it to the battle. */
	@Override
	public ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur) {
		// initialBurnDur is ignored here; the game has the ship burn in for that long.
		Ship ship = engine.createShip(member.getVariant(), member, owner);
		ship.getLocation().set(location);
		ship.setFacing(facing);
		deployed.add(member);
		engine.addEntity(ship);
		return ship;
	}
}
