// Engine stand-in: the engines of a ship or missile, what its pilot commanded this frame, and how those commands steer it.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.EngineSlotAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class EngineController implements ShipEngineControllerAPI {
	public static class Engine implements ShipEngineAPI {
		private final Entity owner;
		private final EngineSlotAPI slot;
		private final Vector2f offset;
		private final float contribution, maxHitpoints;
		private float hitpoints;
		private boolean disabled, permanentlyDisabled;

		/** offset: where the engine sits in its owner's frame (facing 0 along +x). */
		public Engine(Entity owner, EngineSlotAPI slot, Vector2f offset, float contribution, float maxHitpoints) {
			this.owner = owner;
			this.slot = slot;
			this.offset = offset;
			this.contribution = contribution;
			this.maxHitpoints = hitpoints = maxHitpoints;
		}

		@Override
		public Vector2f getLocation() {
			double rad = Math.toRadians(owner.getFacing());
			float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
			Vector2f c = owner.getLocation();
			return new Vector2f(c.x + offset.x * cos - offset.y * sin, c.y + offset.x * sin + offset.y * cos);
		}

		public EngineSlotAPI getEngineSlot() { return slot; }
		public float getContribution() { return contribution; }
		public float getHitpoints() { return hitpoints; }
		public void setHitpoints(float hitpoints) { this.hitpoints = hitpoints; }
		public float getMaxHitpoints() { return maxHitpoints; }
		public boolean isDisabled() { return disabled; }
		public boolean isPermanentlyDisabled() { return permanentlyDisabled; }
		public void disable(boolean permanently) { disabled = true; permanentlyDisabled |= permanently; }
		public void repair() { hitpoints = maxHitpoints; disabled = permanentlyDisabled = false; }
	}

	private final List<ShipEngineAPI> engines = new ArrayList<>();
	private final Set<ShipCommand> commands = EnumSet.noneOf(ShipCommand.class);
	private float flameoutTime;

	public List<ShipEngineAPI> getShipEngines() { return engines; }

	/** Remembers a movement command for this frame; the engine clears them after each frame. */
	public void command(ShipCommand command) { commands.add(command); }
	public void clearCommands() { commands.clear(); }
	public boolean isAccelerating() { return commands.contains(ShipCommand.ACCELERATE); }
	public boolean isAcceleratingBackwards() { return commands.contains(ShipCommand.ACCELERATE_BACKWARDS); }
	public boolean isDecelerating() { return commands.contains(ShipCommand.DECELERATE); }
	public boolean isTurningLeft() { return commands.contains(ShipCommand.TURN_LEFT); }
	public boolean isTurningRight() { return commands.contains(ShipCommand.TURN_RIGHT); }
	public boolean isStrafingLeft() { return commands.contains(ShipCommand.STRAFE_LEFT); }
	public boolean isStrafingRight() { return commands.contains(ShipCommand.STRAFE_RIGHT); }
	public boolean isFlamingOut() { return flameoutTime > 0; }

	/** Flamed out when it has engines and all are disabled. */
	@Override
	public boolean isFlamedOut() {
		return !engines.isEmpty() && computeDisabledFraction() >= 1f;
	}

	@Override
	public float computeDisabledFraction() {
		float total = 0f, disabled = 0f;
		for (ShipEngineAPI e : engines) {
			total += e.getContribution();
			if (e.isDisabled()) disabled += e.getContribution();
		}
		return total > 0 ? disabled / total : 0f;
	}

	/**
	 * The flame calls below do nothing in this stub, unlike the engine, where they change how the
	 * engine flames look.
	 */
	public void extendFlame(Object source, float extendLengthFraction, float extendWidthFraction, float extendGlowFraction) {
	}

	public void fadeToOtherColor(Object source, Color color, Color contrailColor, float effectLevel, float maxBlend) {
	}

	public void setFlameLevel(Object slot, float level) {
	}

	public void advance(float amount) {
		flameoutTime = Math.max(0f, flameoutTime - amount);
	}

	/**
	 * Applies this frame's commands to the entity: a turn command moves its angular velocity
	 * toward the max turn rate that way (no turn command toward 0) by the turn acceleration;
	 * ACCELERATE, ACCELERATE_BACKWARDS and the strafes add the acceleration along, against and
	 * across its facing, up to the max speed; DECELERATE, and any speed beyond the max, lose the
	 * deceleration.
	 */
	public void steer(Entity e, float amount, float maxSpeed, float acceleration, float deceleration, float maxTurnRate, float turnAcceleration) {
		float turn = isTurningLeft() == isTurningRight() ? 0f : isTurningLeft() ? maxTurnRate : -maxTurnRate;
		float w = e.getAngularVelocity(), dw = turnAcceleration * amount;
		e.setAngularVelocity(w < turn ? Math.min(turn, w + dw) : Math.max(turn, w - dw));
		double rad = Math.toRadians(e.getFacing());
		float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad), a = acceleration * amount;
		float ahead = (isAccelerating() ? a : 0f) - (isAcceleratingBackwards() ? a : 0f), side = (isStrafingLeft() ? a : 0f) - (isStrafingRight() ? a : 0f);
		Vector2f v = e.getVelocity();
		float slowed = Math.max(0f, v.length() - deceleration * amount);
		v.set(v.x + cos * ahead - sin * side, v.y + sin * ahead + cos * side);
		float speed = v.length(), limit = isDecelerating() ? slowed : Math.max(maxSpeed, slowed);
		if (speed > limit) v.scale(limit / speed);
	}
}
