/*
 * Missile guidance that thrusts every frame and steers toward a ship target only while that target
 * stays within 30 degrees of the nose. Once the target leaves that cone, or no ship target can be
 * found, guide turns off for the rest of the flight and the missile flies straight. Target finding
 * falls back through the launching ship's target, the mouse target and findBestTarget.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

@SuppressWarnings("WeakerAccess")
public class CTBGuideRocAI extends CTBBaseMissile {
    /**
     * Once cleared, this flag is never set true again.
     */
    private boolean guide = true;

    public CTBGuideRocAI(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);
    }

    /**
     * Each fallback runs only when the steps before it left no ship target.
     */
    private void defaultInitialTargetingBehavior(ShipAPI launchingShip) {
        if (target == null || ! (target instanceof ShipAPI)) {
            assignMissileToShipTarget(launchingShip);
        }
        if (target == null || ! (target instanceof ShipAPI)) {
            setTarget(getMouseTarget(launchingShip));
        }
        if (target == null || ! (target instanceof ShipAPI)) {
            setTarget(findBestTarget());
        }
    }

    @Override
    public void advance(float amount) {
        // Fizzling or fading missiles receive no commands at all.
        if (missile.isFizzling() || missile.isFading()) return;

        missile.giveCommand(ShipCommand.ACCELERATE);


        if (!guide) {
            return;
        }
        
        if (target == null || ! (target instanceof ShipAPI)) {
            defaultInitialTargetingBehavior(launchingShip);
        }
        
        if (target != null && target instanceof ShipAPI) {
            // A hulk target is kept but not steered at, and guide stays true.
            if (((ShipAPI) target).isHulk()) {
                missile.giveCommand(ShipCommand.ACCELERATE);
                return;
            }
            // Small craft are cleared, so target search runs again on the next frame.
            if (((ShipAPI) target).isShuttlePod() || ((ShipAPI) target).isFighter() || ((ShipAPI) target).isDrone()) {
                target = null;
                return;
            }

            // The bearing is folded into -180..180. Example: bearing 350 with facing 10 gives 340,
            // which becomes -20, inside the cone.
            float target_angle = VectorUtils.getAngle(missile.getLocation(), target.getLocation()) - missile.getFacing();

            if (target_angle > 180) {
                target_angle -= 360;
            } else if (target_angle < -180) {
                target_angle += 360;
            }

            // Guidance is dropped for good once the target leaves the forward cone
            if (target_angle > 30 || target_angle < -30) {
                guide = false;
                return;
            }

            basicFlightControl();
        } else {
            guide = false;
        }
    }




    public void basicFlightControl() {
        float acceleration = missile.getAcceleration();
        float maxSpeed = missile.getMaxSpeed();

        // A null aim point means no turn this frame; only the thrust already given in advance
        // applies.
        Vector2f aimingpoint = interceptAdvanced(missile.getLocation(), missile.getVelocity().length(), acceleration, maxSpeed, target.getLocation(), target.getVelocity());

        if (aimingpoint == null) {
            return;
        }

        VectorUtils.getFacing(missile.getVelocity());
        float angularDistance = MathUtils.getShortestRotation(missile.getFacing(), VectorUtils.getAngle(missile.getLocation(), aimingpoint));

        // The missile turns at full rate every frame, right for a negative (clockwise) shortest
        // rotation and left otherwise, including at exactly zero.
        missile.giveCommand(angularDistance < 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);
        missile.giveCommand(ShipCommand.ACCELERATE);
    }
}
