// Engine stand-in: a ship system (or phase cloak): its spec's id, name and scripts, and its state
// cycle IDLE -> IN -> ACTIVE -> OUT -> COOLDOWN -> IDLE, each state lasting its set duration
// (ACTIVE with a negative duration lasts until deactivated). While IN, ACTIVE or OUT the stats
// script is applied each frame with the state and effect level, and unapplied once on leaving OUT.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;

import org.lwjgl.util.vector.Vector2f;

public class ShipSystem implements ShipSystemAPI {
	private final String id, name;
	protected final ShipAPI ship;
	public ShipSystemStatsScript statsScript;
	public ShipSystemAIScript aiScript;
	public float inDuration, activeDuration, outDuration, cooldown;
	private SystemState state = SystemState.IDLE;
	private float stateTime;
	private int ammo = -1;
	private boolean applied;

	public ShipSystem(String id, String name, ShipAPI ship) {
		this.id = id;
		this.name = name;
		this.ship = ship;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public SystemState getState() { return state; }
	public boolean isOn() { return state == SystemState.IN || state == SystemState.ACTIVE; }
	public boolean isActive() { return state == SystemState.IN || state == SystemState.ACTIVE || state == SystemState.OUT; }
	public int getAmmo() { return ammo; }
	public void setAmmo(int ammo) { this.ammo = ammo; }
	public float getCooldownRemaining() { return state == SystemState.COOLDOWN ? cooldown - stateTime : 0f; }
	public Vector2f getCenter() { return ship.getLocation(); }

	/** Starts the cycle when idle, it has ammo (-1: unlimited) and its stats script finds it usable. */
	public boolean activate() {
		if (state != SystemState.IDLE || ammo == 0 || statsScript != null && !statsScript.isUsable(this, ship)) return false;
		if (ammo > 0) ammo--;
		enter(SystemState.IN);
		return true;
	}

	@Override
	public void deactivate() {
		if (state == SystemState.IN || state == SystemState.ACTIVE) enter(SystemState.OUT);
	}

	/** 0..1 while charging up, 1 while active, 1..0 while charging down. */
	public float getEffectLevel() {
		return switch (state) {
			case IN -> inDuration > 0 ? Math.min(1f, stateTime / inDuration) : 1f;
			case ACTIVE -> 1f;
			case OUT -> outDuration > 0 ? Math.max(0f, 1f - stateTime / outDuration) : 0f;
			default -> 0f;
		};
	}

	public void advance(float amount) {
		stateTime += amount;
		switch (state) {
			case IN -> { if (stateTime >= inDuration) enter(SystemState.ACTIVE); }
			case ACTIVE -> { if (activeDuration >= 0 && stateTime >= activeDuration) enter(SystemState.OUT); }
			case OUT -> { if (stateTime >= outDuration) enter(SystemState.COOLDOWN); }
			case COOLDOWN -> { if (stateTime >= cooldown) enter(SystemState.IDLE); }
			default -> { }
		}
		if (statsScript == null) return;
		if (isActive()) statsScript.apply(ship.getMutableStats(), id, ShipSystemStatsScript.State.valueOf(state.name()), getEffectLevel());
		else if (applied) statsScript.unapply(ship.getMutableStats(), id);
		applied = isActive();
	}

	private void enter(SystemState next) {
		state = next;
		stateTime = 0f;
	}
}
