/*
 * Ship system script that raises speed and acceleration while active. System ids containing
 * CTBBurndriveDeco get the strong variant: +300 speed and +600 acceleration, half hull damage, an
 * engine color fade unless safetyoverrides is installed, and a shield arc that shrinks with effect
 * level. Both variants cut turn acceleration and shield damage taken. Each frame, applyForce
 * pushes the velocity sideways toward the ship's facing, with strength from the hull-size table.
 * unapply removes every modifier under the id and restores the captured shield arc.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import data.libs.CjyToolClass;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBBurnDriveStats extends BaseShipSystemScript {

    /**
     * Sideways push strength per second by hull size; it is scaled by frame time in applyForce.
     */
    private static final Map<ShipAPI.HullSize, Float> deacc = new HashMap<>();

    static {
        deacc.put(ShipAPI.HullSize.FIGHTER, 300F);
        deacc.put(ShipAPI.HullSize.FRIGATE, 240F);
        deacc.put(ShipAPI.HullSize.DESTROYER, 160F);
        deacc.put(ShipAPI.HullSize.CRUISER, 100F);
        deacc.put(ShipAPI.HullSize.CAPITAL_SHIP, 80F);
    }
    private Color color = new Color(255, 100, 255, 255);
    /**
     * -1 means no arc captured yet. The first captured arc is kept for the life of this script
     * object and reused on later activations.
     */
    private float shieldArc = -1F;

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        final ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship == null) {
            return;
        }

        if (id.contains("CTBBurndriveDeco") && ship.getShield() != null && ship.getShield().isOn()) {
            if (shieldArc == -1) {
                shieldArc = ship.getShield().getArc();
            }
            // Shrinks the arc with effect level but never below 60. For example, a stored 180 at
            // effect 0.5 gives 90, and at 0.8 gives 36, which is raised to 60.
            float arc = Math.max(60F, shieldArc * (1 - effectLevel));
            ship.getShield().setArc(arc);
        }

        if (state == State.OUT) {
            stats.getMaxSpeed().unmodify(id); // to slow down ship to its regular top speed while in mid-burn
            // The hull damage reduction ends as soon as the system starts winding down.
            stats.getHullDamageTakenMult().unmodify(id);
        } else {
            if (id.contains("CTBBurndriveDeco")) {
                if (!ship.getVariant().hasHullMod("safetyoverrides")) {
                    ship.getEngineController().fadeToOtherColor(this, color, null, effectLevel, 0.4f);
                }
                // Flat bonuses scale with effect level, so they ramp in and out.
                stats.getMaxSpeed().modifyFlat(id, 300f * effectLevel);
                stats.getAcceleration().modifyFlat(id, 600f * effectLevel);
                stats.getHullDamageTakenMult().modifyMult(id, 0.5F);
            } else {
                stats.getMaxSpeed().modifyFlat(id, 130f * effectLevel);
                stats.getAcceleration().modifyFlat(id, 200f * effectLevel);
            }

            // At full effect, turn acceleration becomes ×0.4 and shield damage taken ×0.7.
            stats.getTurnAcceleration().modifyMult(id, 1f - .6f * effectLevel);
            stats.getShieldDamageTakenMult().modifyMult(id, 1f - .3f * effectLevel);

            List<ShipEngineControllerAPI.ShipEngineAPI> engines = ship.getEngineController().getShipEngines();
            for (ShipEngineControllerAPI.ShipEngineAPI eng : engines) {
                if (eng.isDisabled()) {// check for disabled engines, no deacc if they are disabled.
                    return;
                }
            }

            float shipfac = ship.getFacing();
            Vector2f shipvel = ship.getVelocity();
            // A stationary ship has no drift direction to correct.
            if (shipvel.length() == 0F) {
                return;
            }
            float velfac = VectorUtils.getFacing(shipvel);
            // Angle between the heading of travel and the facing. For example, facing 90 while
            // moving toward 120 gives 30.
            float speedang = CjyToolClass.normalizeAngle(velfac) - CjyToolClass.normalizeAngle(shipfac);

            applyForce(ship, speedang, deacc.get(ship.getHullSize()), Global.getCombatEngine().getElapsedInLastFrame());
        }


    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        // to slow down ship to its regular top speed while in mid-burn
        stats.getMaxSpeed().unmodify(id);
        stats.getMaxTurnRate().unmodify(id);
        stats.getShieldDamageTakenMult().unmodify(id);
        stats.getTurnAcceleration().unmodify(id);
        stats.getAcceleration().unmodify(id);
        stats.getDeceleration().unmodify(id);
        stats.getHullDamageTakenMult().unmodify(id);
        stats.getShieldArcBonus().unmodify(id);
        // Restores the arc only if one was captured.
        if (shieldArc != -1) {
            ((ShipAPI) stats.getEntity()).getShield().setArc(shieldArc);
        }


    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        if (index == 0) {
            // Status line shown in the first slot whenever the system reports status.
            return new StatusData("提高引擎出力", false);
        }
        return null;
    }

    // pushes the ship's velocity toward its facing, scaled by how far the drift is off-axis
    private void applyForce(ShipAPI ship, float speedangle, float force, float amount) {
        // No push at very low speed, or when drift lies exactly along the facing axis, forward or
        // backward.
        speedangle = CjyToolClass.normalizeAngle(speedangle);
        float speed = ship.getVelocity().length();
        if (speed <= 1F || speedangle == 0 || speedangle == 180) {
            return;
        }

        Vector2f direction;
        float maxspeed = ship.getMaxSpeed();
        float speedmult = speed / maxspeed;
        float LorR;
        // The sign of the drift angle picks which perpendicular to the facing the push uses.
        if (speedangle > 0F) {
            LorR = -90F;
        } else {
            LorR = 90F;
        }
        speedangle = Math.abs(speedangle);
        // Backward drift is folded onto the fore-aft axis, so 150 is treated like 30.
        if (speedangle > 90F) {
            speedangle = 180F - speedangle;
        }
        // Push grows with speed and off-axis angle. For example, speed 200 of max 250 gives 0.8,
        // and a 45° drift gives 0.5, so 0.4. A cruiser force of 100 over a 0.016 frame then adds
        // 0.64 to velocity.
        float mult2 = speedangle / 90F;
        speedmult *= mult2;
        // A point one unit away at the perpendicular angle, turned into a direction vector from
        // the ship's location.
        direction = MathUtils.getPointOnCircumference(ship.getLocation(), 1F, LorR + ship.getFacing());
        direction = VectorUtils.getDirectionalVector(ship.getLocation(), direction);
        Vector2f dir = new Vector2f();
        direction.normalise(dir);
        dir.scale(force * speedmult * amount);
        // Adds the push into the ship's velocity in place.
        Vector2f.add(dir, ship.getVelocity(), ship.getVelocity());
    }
}
