/*
 * Steers an infrared-seeking missile: it starts from the aim point, heat value and entity handed
 * over by its launcher's effect plugin, then every frame re-scores the current target's hottest
 * visible engine or glowing flare and moves the aim point onto it. The same object is registered
 * with CTBCombatEntityChecker as both ship filter and projectile filter, and those callbacks score
 * ships and missiles in the seeker's view into one shared best-candidate slot (bestTarget,
 * bestTargetLoc, bestTargetIR). advance() adopts that candidate when the lock is lost or when it
 * outshines the current target by 1.5 times (2 times with the eccm hull mod), then flies at the
 * aim point through flytotarget(). A proximity fuse registered in the constructor and a
 * flight-time limit both end the missile with its explosion, and losing the lock switches its
 * collision class to the friendly-fire variant.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.weapons.CTBIRGuideMissileLauncherEveryFrameEffect;
import data.scripts.weapons.ai.scripts.CTBProximityFuse;

import java.util.ArrayList;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBIRGuideMissileAI extends CTBBaseMissile implements CTBCombatEntityChecker.CTBShipFilter,
        CTBCombatEntityChecker.CTBProjFilter {
    /**
     * Aim point in world space; it starts as the launcher's target location and is moved by
     * checkTarget() onto the hottest engine or glowing flare. When it is null, the filters measure
     * from the missile's own location instead.
     */
    private Vector2f targetLoc = null;
    private final float maxTime;
    /**
     * Heat score of the current target, compared against bestTargetIR; it is 0 when there is no
     * target.
     */
    private float targetIR = 0f;
    /**
     * True while the missile has no lock. advance() then only tries to adopt the best candidate,
     * and the filters search a 45-degree cone around the nose instead of around the aim point.
     */
    boolean targetlost = false;
    /**
     * Shared zero vector, used as the velocity of a stationary aim point and as the origin for
     * velocity headings, so it must never be modified.
     */
    private static final Vector2f ZERO = new Vector2f();
    private static final float VELOCITY_DAMPING_FACTOR = 1.5f;
    /**
     * Decides the takeover margin: 2 times the current heat instead of 1.5.
     */
    private final boolean hasECCM;

    public CTBIRGuideMissileAI(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);
        maxTime = missile.getMaxFlightTime();
        // The weapon's effect plugin must be a CTBIRGuideMissileLauncherEveryFrameEffect,
        // otherwise this cast throws ClassCastException.
        CTBIRGuideMissileLauncherEveryFrameEffect weap = (CTBIRGuideMissileLauncherEveryFrameEffect) missile.getWeapon().getEffectPlugin();
        targetLoc = weap.getMissileTarget();
        targetIR = weap.getMissileTargetIR();
        // Registers under a random id for both filter kinds, so the checker can pass ships and
        // projectiles to the two filter overloads below; both stop working once shouldRemoveFilter
        // is set.
        String id ="CTBIRGuideMissileAI"+ Misc.genRandomSeed();
        CTBCombatEntityChecker.getInstance().addProjFilter(id, this);
        CTBCombatEntityChecker.getInstance().addShipFilter(id, this);

        if (launchingShip == null) {
            hasECCM = false;
        } else {
            if (launchingShip.getVariant().hasHullMod("eccm")) {
                hasECCM = true;
            } else {
                hasECCM = false;
            }
        }
        if (targetLoc != null) {
            this.target = weap.getMissileTargetEntity();
        } else {
            target = null;
        }
        // A missing target or one owned by the missile's own side counts as no hostile lock and
        // switches friendly fire on. Only the null case marks the lock as lost, so a friendly
        // target is still tracked.
        if (target == null || this.target.getOwner() == missile.getOwner()) {
            if (target == null) {
                targetlost = true;
            }
            setFF();
        }
        weap.shoot(missile.getWeapon());//于实装，开击
        // The fuse trigger distance is the collision radius plus 1, capped at 1 below the
        // explosion core radius: collision radius 10 with core radius 30 gives 11, and a core
        // radius of 8 gives 7. When the fuse fires, the action detonates the explosion at the
        // missile with the missile's source and removes it.
        CTBProximityFuse.getInstance().addProj(missile, missile.getSpec().getExplosionSpec().getRadius(), missile.getSpec().getExplosionSpec().getCoreRadius(), Math.min(missile.getCollisionRadius() + 1f, missile.getSpec().getExplosionSpec().getCoreRadius() - 1f), missile.getCollisionClass() == CollisionClass.MISSILE_FF, 1f, new CTBProximityFuse.CTBProximityFuseAction() {
            @Override
            public void action(DamagingProjectileAPI proj) {
                CombatEngineAPI engine = Global.getCombatEngine();
                MissileAPI missile = (MissileAPI) proj;
                engine.spawnDamagingExplosion(missile.getSpec().getExplosionSpec(), missile.getSource(), missile.getLocation());
                engine.removeEntity(missile);
            }
        });
    }

    /**
     * When true, advance() blows the missile up just as when its flight time runs out.
     */
    boolean sucide = false;

    @Override
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        if (engine.isPaused()) return;

        // After the self-destruct explosion, the missile is dropped from the fuse and flagged, so
        // both filters stop and report that they can be removed.
        if (sucide || missile.getElapsed() > maxTime) {//自毁
            engine.spawnDamagingExplosion(missile.getSpec().getExplosionSpec(), launchingShip, missile.getLocation());
            // Erosion missiles also leave a ctb_erosion_damage2 projectile that moves with the
            // missile's velocity.
            if(missile.getProjectileSpecId().contains("ctb_rgm_erosion_proj")){
                DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(null, null, "ctb_erosion_damage2", missile.getLocation(), missile.getFacing(), missile.getVelocity());
                proj2.getVelocity().set(missile.getVelocity().getX(), missile.getVelocity().getY());
            }
            CTBProximityFuse.getInstance().removeProj(missile);
            shouldRemoveFilter = true;
            engine.removeEntity(missile);
        }

        // Without a lock, no steering command is given this frame; a candidate adopted here is
        // flown at from the next frame.
        if (targetlost) {
            findNewTarget();
        } else {
            checkTarget();
            // A candidate must exceed this factor times the current target's heat to take over.
            // For example, a targetIR of 2 needs a bestTargetIR above 3, or above 4 with ECCM.
            float eccm = 1.5f;
            if (hasECCM) {
                eccm = 2f;
            }
            //寻找新的目标
            if (bestTargetIR > eccm * targetIR) {
                findNewTarget();
            }
            // The target's velocity is used for leading only while the target entity is known.
            if (targetLoc != null && target != null) {
                flytotarget(targetLoc, target.getVelocity());
            } else if (targetLoc != null) {
                flytotarget(targetLoc, null);
            } else {
                missile.giveCommand(ShipCommand.ACCELERATE);
            }
        }
    }

    /**
     * Swaps the no-friendly-fire collision classes for their friendly-fire counterparts, and
     * PROJECTILE_FIGHTER also becomes PROJECTILE_FF. Any other class is left as it is, so repeated
     * calls change nothing.
     */
    private void setFF() {
        if (missile.getCollisionClass() == CollisionClass.HITS_SHIPS_ONLY_NO_FF
        ) {//setFF
            missile.setCollisionClass(CollisionClass.HITS_SHIPS_ONLY_FF);
        }
        if (missile.getCollisionClass() == CollisionClass.MISSILE_NO_FF
        ) {
            missile.setCollisionClass(CollisionClass.MISSILE_FF);
        }

        if (missile.getCollisionClass() == CollisionClass.PROJECTILE_NO_FF ||
                missile.getCollisionClass() == CollisionClass.PROJECTILE_FIGHTER) {
            missile.setCollisionClass(CollisionClass.PROJECTILE_FF);
        }
    }

    /**
     * Re-scores the current target, moves targetLoc onto its hottest visible heat source, and
     * drops the lock when the target dies or the aim point leaves a 45-degree cone around the
     * nose.
     */
    private void checkTarget() {
        if (target instanceof ShipAPI) {
            ShipAPI ship = ((ShipAPI) target);
            // A dead, hulked or shuttle-pod ship only clears target here. The lost-lock reset
            // below runs on the next call, so advance() still flies at the old aim point, with
            // zero velocity, for this frame.
            if (ship.isHulk() || ship.isShuttlePod() || !ship.isAlive()) {
                target = null;
                return;
            }
        }
        if (target == null) {
            targetLoc = null;
            targetIR = 0;
            targetlost = true;
            setFF();
            return;
        }
        // Starts from the launcher's heat formula. Ships and non-flare missiles always overwrite
        // this value below, and so do flares that are still glowing.
        targetIR = CTBIRGuideMissileLauncherEveryFrameEffect.caculateIRValue(target, missile.getLocation(), targetLoc, CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin);
        if (target instanceof ShipAPI || target instanceof MissileAPI) {
            float dist = Misc.getDistance(missile.getLocation(), targetLoc);
            // A flare counts only inside its glow time. Its score falls as it drifts off the aim
            // point toward the cone's edge and rises as the missile closes within 500 units, and
            // the aim point follows the flare. For example, at a distance of 300 with the flare on
            // the aim point, the score is 2 × (0.2 + 1) = 2.4.
            if (target instanceof MissileAPI && ((MissileAPI) target).isFlare()) {
                MissileAPI tmissile = (MissileAPI) target;
                if (!tmissile.isFading() && tmissile.getElapsed() < tmissile.getSpec().getNoEngineGlowTime()) {
                    float intensityMulti = 1;
                    float dist1 = Misc.getDistance(missile.getLocation(), tmissile.getLocation());
                    float dist2 = Misc.getDistance(tmissile.getLocation(), targetLoc);
                    intensityMulti -= (dist2 / (dist1 * CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin));
                    targetIR = 2 * Math.max(0, ((500f - dist) / 1000f) + intensityMulti);
                    targetLoc = target.getLocation();
                }
            } else {
                ShipEngineControllerAPI shipEng;
                if (target instanceof MissileAPI) {
                    shipEng = ((MissileAPI) target).getEngineController();
                } else {
                    shipEng = ((ShipAPI) target).getEngineController();
                }
                if (shipEng.isFlamedOut() || shipEng.isFlamingOut()) {
                    targetIR = 0.5f;
                }

                // Only working engines inside the view cone are scored, meaning their distance
                // from the aim point is at most FOVSin times their distance from the missile. The
                // hottest one becomes the new aim point.
                float sourceFac = VectorUtils.getAngle(missile.getLocation(), target.getLocation());
                float IR = 0;
                Vector2f loc = targetLoc;
                for (ShipEngineControllerAPI.ShipEngineAPI eng : shipEng.getShipEngines()) {
                    if (eng == null) continue;
                    if (eng.isDisabled() || eng.getContribution() <= 0) continue;
                    float dist1 = Misc.getDistance(missile.getLocation(), eng.getLocation());
                    float dist2 = Misc.getDistance(eng.getLocation(), targetLoc);
                    if (dist2 > dist1 * CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin) continue;

                    // Engines under thrust run hotter: base 1.25 and weight 2 instead of 0.5 and
                    // 1.
                    float BasicIntensity = 0.5f;
                    float IntensityMulti = 1;
                    if (shipEng.isDecelerating() || shipEng.isAccelerating() || shipEng.isAcceleratingBackwards()) {
                        BasicIntensity = 1.25f;
                        IntensityMulti = 2;
                    }
                    // The weight loses up to 1 as the engine lies off the aim point toward the
                    // cone's edge. It gains (500 − dist)/1000, which is +0.3 at 200 units and
                    // negative beyond 500, and is then clamped at 0.
                    IntensityMulti -= (dist2 / (dist1 * CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin));
                    IntensityMulti = Math.max(0, ((500f - dist) / 1000f) + IntensityMulti);
                    float length = eng.getEngineSlot().getLength();
                    float width = eng.getEngineSlot().getWidth();
                    // Slot area relative to a 16 × 16 slot; a 16 × 24 slot gives 1.5.
                    float IRintensity = ((length * width) / (16f * 16f));
                    // The view-angle term is 90 when the slot angle plus the target's facing is
                    // opposite the missile's bearing to the target, and −90 when they match. For
                    // example, a weight of 1.2, a term of 90 and a base of 0.5 multiply the area
                    // by 1.7, which gives 2.55 for the 16 × 24 slot.
                    float angle = Math.abs(CjyToolClass.normalizeAngle(sourceFac - (eng.getEngineSlot().getAngle() + target.getFacing()))) - 90f;
                    IRintensity *= IntensityMulti * angle / 90f + BasicIntensity;
                    if (IR < IRintensity) {
                        IR = IRintensity;
                        loc = eng.getLocation();
                    }
                }
                // When no engine passes the cone test, targetIR becomes 0 and the aim point stays
                // where it was.
                targetIR = IR;
                targetLoc = loc;
            }
        }

        // If the aim point falls outside a 45-degree cone around the nose, the lock breaks.
        // targetLoc is kept and still serves as the filters' reference point for heat weights.
        if (targetLoc != null) {
            float sourceFac = VectorUtils.getAngle(missile.getLocation(), targetLoc);
            if (Math.abs(CjyToolClass.normalizeAngle(missile.getFacing() - sourceFac)) > 45) {
                targetlost = true;
                setFF();
                target = null;
            }
        }
    }

    /**
     * Adopts the accumulated best candidate and resets the accumulator so scoring starts afresh.
     * With no candidate, nothing changes and a lost lock stays lost.
     */
    private void findNewTarget() {
        if (bestTarget != null) {
            targetlost = false;
            target = bestTarget;
            targetLoc = bestTargetLoc;
            bestTarget = null;
            bestTargetLoc = null;
            bestTargetIR = 0;
        }
    }

    /**
     * Best candidate gathered by both filter callbacks since the last adoption. Ships and missiles
     * compete in this single slot, and it is not cleared each frame.
     */
    Vector2f bestTargetLoc = null;
    CombatEntityAPI bestTarget = null;
    float bestTargetIR = 0;
    /**
     * Set on self-destruction; both filters then return at once, and both removal tests report
     * true.
     */
    boolean shouldRemoveFilter = false;

    /**
     * Scores one ship as an IR candidate and merges it into the best-candidate slot. No owner test
     * is made here.
     */
    @Override
    public void advance(float ElapsedInLastFrame, ShipAPI ship, boolean isFirstInFrame, List<InputEventAPI> events) {
        if (shouldRemoveFilter) return;
        if (ship == null || ship.isHulk() || !ship.isAlive() || ship.isShuttlePod()) {
            return;
        }
        if (CTBModPlugin.isCTBModuleShield(ship)) return;
        // Without an aim point, the lock is marked lost and the missile's own location becomes the
        // reference point for engine offsets.
        Vector2f mouseLoc = targetLoc;
        if (mouseLoc == null) {
            targetlost = true;
            mouseLoc = missile.getLocation();
            setFF();
        }
        Vector2f weaponLoc = missile.getLocation();
        float dist = Misc.getDistance(weaponLoc, ship.getLocation());
        float sourceFac = VectorUtils.getAngle(weaponLoc, ship.getLocation());
        // Without a lock, a ship qualifies within 45 degrees of the nose. With a lock, it must lie
        // inside the view cone around the aim point, widened by the ship's collision radius.
        if (targetlost) {
            if (Math.abs(CjyToolClass.normalizeAngle(missile.getFacing() - sourceFac)) > 45) {
                return;
            }
        } else if (Misc.getDistance(mouseLoc, ship.getLocation()) > dist * CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin + ship.getCollisionRadius()) {
            return;
        }
        // Every qualifying ship scores at least 0.5, including one with flamed-out engines, where
        // the loop stops at once.
        float IR = 0.5f;
        Vector2f loc = ship.getLocation();
        for (ShipEngineControllerAPI.ShipEngineAPI eng : ship.getEngineController().getShipEngines()) {
            if (ship.getEngineController().isFlamedOut() || ship.getEngineController().isFlamingOut()) {
                break;
            }

            if (eng == null) continue;
            if (eng.isDisabled() || eng.getContribution() <= 0) continue;
            float dist1 = Misc.getDistance(weaponLoc, eng.getLocation());
            float dist2 = Misc.getDistance(eng.getLocation(), mouseLoc);
            // Without a lock, every working engine is scored; with one, only engines inside the
            // cone are scored.
            if (targetlost || !(dist2 > dist1 * CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin)) {
                float BasicIntensity = 0.5f;
                float IntensityMulti = 1;
                if (ship.getEngineController().isDecelerating() || ship.getEngineController().isAccelerating() || ship.getEngineController().isAcceleratingBackwards()) {
                    BasicIntensity = 1.25f;
                    IntensityMulti = 2;
                }
                IntensityMulti -= (dist2 / (dist1 * CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin));
                IntensityMulti = Math.max(0, ((500f - dist) / 1000f) + IntensityMulti);
                float length = eng.getEngineSlot().getLength();
                float width = eng.getEngineSlot().getWidth();
                float IRintensity = ((length * width) / (16f * 16f));
                float angle = Math.abs(CjyToolClass.normalizeAngle(sourceFac - (eng.getEngineSlot().getAngle() + ship.getFacing()))) - 90f;
                IRintensity *= IntensityMulti * angle / 90f + BasicIntensity;
                if (IR < IRintensity) {
                    IR = IRintensity;
                    loc = eng.getLocation();
                }
            }
        }
        // A different ship replaces the candidate only if it is hotter by the ECCM factor, while
        // the current candidate ship always refreshes its own score. While the candidate outshines
        // the locked target, each losing ship adds a tenth of its heat. For example, with a best
        // of 2, a 2.5 ship and a factor of 1.5, 2.5 is not above 3, so the best rises to 2.25.
        if (bestTargetIR > 0) {
            float eccm = 1.5f;
            if (hasECCM) {
                eccm = 2f;
            }
            if (IR > eccm * bestTargetIR
                    || bestTarget == ship) {
                bestTargetIR = IR;
                bestTargetLoc = loc;
                bestTarget = ship;
            }
            if (bestTargetIR > targetIR && bestTarget != ship) {
                bestTargetIR += IR * 0.1f;
            }
        } else {
            bestTargetIR = IR;
            bestTargetLoc = loc;
            bestTarget = ship;
        }
    }

    // AI information
    private final IntervalUtil antiClumpInterval = new IntervalUtil(1f, 1f);
    /**
     * Hysteresis flag: it gates the second accelerate command near the end of flytotarget().
     */
    private boolean aspectLocked = true;
    /**
     * Time left in the current 0.2-second dodge, and the turn command repeated during it.
     */
    private float antiClumptimer = 0f;
    private ShipCommand antiClumptimerCommand = null;


    /**
     * The projectile filter collects missiles closer than this into msls.
     */
    private final static float ANTI_CLUMP_RANGE = 100f;

    /**
     * AI库 尝试命中指定目标
     *
     * @param Tlocation 目标坐标
     * @param TVelocity 目标速度
     */
    void flytotarget(Vector2f Tlocation, Vector2f TVelocity) {
        // Thrust is commanded first on every call, before the null check on the target location.
        missile.giveCommand(ShipCommand.ACCELERATE);

        // Stop here if no target for guidance
        if (Tlocation == null) return;

        final Vector2f T_V;
        if (TVelocity == null) {
            T_V = ZERO;
        } else {
            T_V = new Vector2f(TVelocity);
        }

        float distance = Misc.getDistance(Tlocation, missile.getLocation());
        // The intercept search gets 0.707 of the straight-line distance; for example, 1000 units
        // gives about 707.
        float dis = distance * (float) Math.sin(Math.toRadians(45f));
//智能导航计算命中点
        float maxSpeed = missile.getMaxSpeed();
        Vector2f calculationVelocity = new Vector2f(missile.getVelocity());

        // A slow missile's heading is judged from a velocity raised to half its max speed. At a
        // max of 400, a speed of 150 is scaled to 200 in the same direction, and a speed of 100 or
        // less is replaced by 200 along the nose. This value feeds only the heading and strafe
        // checks; the intercept call gets the real velocity.
        if (calculationVelocity.length() <= maxSpeed * 0.5f) {
            if (calculationVelocity.length() <= maxSpeed * 0.25f) {
                calculationVelocity.set(maxSpeed * 0.5f, 0f);
                VectorUtils.rotate(calculationVelocity, missile.getFacing(), calculationVelocity);
            } else {
                calculationVelocity.scale(maxSpeed * 0.5f / calculationVelocity.length());
            }
        }
        float raidus = 0f;
        if (target != null) {
            raidus = target.getCollisionRadius();
        }
        Vector2f guidedTarget = getInterceptTargetLoc(
                missile.getVelocity(), missile.getLocation(),
                Tlocation, T_V, dis, 0f, raidus, missile.getFacing(), missile.getMaxSpeed());

        float velocityFacing = VectorUtils.getFacing(calculationVelocity);
        // absoluteDistance is the turn from the flight heading to the lead point, and
        // angularDistance is the turn from the nose. Adding their difference turns the nose
        // further, to pull a drifting velocity onto the lead point. At 500 units or more, the nose
        // goal becomes the full velocity error; at 250, it lies halfway between the two.
        float absoluteDistance = MathUtils.getShortestRotation(velocityFacing, VectorUtils.getAngle(missile.getLocation(), guidedTarget));
        float angularDistance = MathUtils.getShortestRotation(missile.getFacing(), VectorUtils.getAngle(missile.getLocation(), guidedTarget));
        float compensationDifference = MathUtils.getShortestRotation(angularDistance, absoluteDistance);
        float compensationFactor = Math.min(1f, distance / 500f);// 1.0f at a distance of 500 or more, a smaller value when closer

        if (Math.abs(compensationDifference) <= 75f) {// prevent trying dangerous compensations that send the missile in the other direction
            angularDistance += compensationFactor * compensationDifference;
        }

        // drop the aspect lock when far off-angle, regain it once roughly aligned
        float absDAng = Math.abs(angularDistance);
        // The lock drops above 90 degrees at 500 units or more (45 at point-blank range) and
        // returns within 30 degrees (15).
        if (aspectLocked && absDAng > 45f * compensationFactor + 45f) {
            aspectLocked = false;
        }
        if (!aspectLocked && absDAng <= 15f * compensationFactor + 15f) {
            aspectLocked = true;
        }

        float as = missile.getAngularVelocity();
        antiClumpInterval.advance(Global.getCombatEngine().getElapsedInLastFrame());

        // Normal steering runs within 500 units, or beyond that range while the one-second
        // interval has not ticked and no dodge is running; otherwise the anti-clump branch runs.
        if (!antiClumpInterval.intervalElapsed() && !(antiClumptimer > 0)
                || !(distance > 500)) {
            // turn toward the target unless the current spin already needs braking
            if (absDAng > (as * as) / missile.getTurnAcceleration()) {
                missile.giveCommand(angularDistance < 0f ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);
            } else {
                missile.giveCommand(as > 0f ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);

                //strafe turn
                float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
                float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(), MFlightAng);
                if (Math.abs(MFlightCC) > 5f) {
                    missile.giveCommand(MFlightCC < 0 ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT);
                }
            }
        } else {//防堆叠
            // While a dodge is running, the stored turn is repeated each frame.
            if (antiClumptimer > 0) {
                antiClumptimer -= Global.getCombatEngine().getElapsedInLastFrame();
                if (antiClumptimerCommand != null) {
                    missile.giveCommand(antiClumptimerCommand);
                }
            } else {
                // Picks the nearest collected missile with the same spec and source, then turns
                // and strafes away from its side: a neighbour at a positive angle from the nose
                // sends the missile right. If there is none, no turn is given this frame.
                int dir = 0;
                MissileAPI msl = null;
                float r = Float.MAX_VALUE;
                for (MissileAPI m : msls) {
                    if (m != null && m.getProjectileSpecId().contentEquals(missile.getProjectileSpecId()) &&
                            m.getSource() == missile.getSource()) {
                        float r_ = Misc.getDistance(missile.getLocation(), m.getLocation());
                        if (r_ < r) {
                            r = r_;
                            msl = m;
                        }
                    }
                }
                if (msl != null) {
                    antiClumptimer = 0.2f;
                    float ang = CjyToolClass.normalizeAngle(VectorUtils.getAngle(missile.getLocation(),
                            msl.getLocation()) - missile.getFacing());
                    if (ang > 0) {
                        dir = -1;
                    } else {
                        dir = 1;
                    }
                    if (dir < 0) {
                        missile.giveCommand(ShipCommand.TURN_RIGHT);
                        missile.giveCommand(ShipCommand.STRAFE_RIGHT);
                        antiClumptimerCommand = ShipCommand.TURN_RIGHT;
                    } else if (dir > 0) {
                        missile.giveCommand(ShipCommand.TURN_LEFT);
                        missile.giveCommand(ShipCommand.STRAFE_LEFT);
                        antiClumptimerCommand = ShipCommand.TURN_LEFT;
                    }
                }
            }
        }
        if (aspectLocked || distance > 500f) {
            missile.giveCommand(ShipCommand.ACCELERATE);
        }

        //strafe turn
        if (absDAng < 5f) {
            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(), MFlightAng);
            if (Math.abs(MFlightCC) > 20f) {
                missile.giveCommand(MFlightCC < 0 ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT);
            }
        }

        // micromanage final turn rate adjustment
        if (absDAng < Math.abs(missile.getAngularVelocity()) * 1.5f) {
            missile.setAngularVelocity(angularDistance / 1.5f);
        }

    }

    /**
     * Lets the checker drop the ship filter once the missile has self-destructed, faded, expired
     * or left play.
     */
    @Override
    public boolean shouldRemove(float amount) {
        return shouldRemoveFilter || missile == null || missile.isFading() || !Global.getCombatEngine().isEntityInPlay(missile) || missile.isExpired();
    }
    @Override
    public void Remove() {

    }
    /**
     * Nearby missiles seen by the projectile filter, cleared on the first projectile of each frame
     * and read by the anti-clump step in flytotarget().
     */
    List<MissileAPI> msls = new ArrayList<>();

    /**
     * Scores one missile as an IR candidate in the same slot the ship filter fills, and collects
     * nearby missiles for anti-clumping.
     */
    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
        if (shouldRemoveFilter) return;
        if (isFirstInFrame) {
            msls.clear();
        }
        if (projectile == null) {
            return;
        }
        if (!(projectile instanceof MissileAPI)) return;
        Vector2f mouseLoc = targetLoc;
        if (mouseLoc == null) {
            targetlost = true;
            mouseLoc = missile.getLocation();
            setFF();
        }
        Vector2f weaponLoc = missile.getLocation();
        MissileAPI targetmissile = (MissileAPI) projectile;
        // The missile never scores itself or counts as its own neighbour.
        if (targetmissile == missile) return;

        float sourceFac = VectorUtils.getAngle(weaponLoc, projectile.getLocation());
        float dist = Misc.getDistance(weaponLoc, projectile.getLocation());

        // Neighbours are collected before the view-cone tests, so missiles outside the seeker's
        // view still count for anti-clumping.
        if (dist < ANTI_CLUMP_RANGE) {
            msls.add((MissileAPI) projectile);
        }

        if (targetlost) {
            if (Math.abs(CjyToolClass.normalizeAngle(missile.getFacing() - sourceFac)) > 45) {
                return;
            }
        } else if (Misc.getDistance(mouseLoc, projectile.getLocation()) > dist * CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin + projectile.getCollisionRadius()) {
            return;
        }
        if (targetmissile.getEngineController().isFlamedOut() || targetmissile.getEngineController().isFlamingOut()) {
            return;
        }
        Vector2f loc = projectile.getLocation();
        // Missiles score at least 1; a flare that is fading or past its glow time keeps exactly 1.
        float IR = 1;
        if (targetmissile.isFlare()) {
            // This flare test matches the one in checkTarget: the flare must still be inside its
            // glow time.
            if (!targetmissile.isFading() && targetmissile.getElapsed() < targetmissile.getSpec().getNoEngineGlowTime()) {
                float intensityMulti = 1;
                float dist1 = Misc.getDistance(weaponLoc, targetmissile.getLocation());
                float dist2 = Misc.getDistance(targetmissile.getLocation(), mouseLoc);
                intensityMulti -= (dist2 / (dist1 * CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin));
                IR = 2 * Math.max(0, ((500f - dist) / 1000f) + intensityMulti);
            }
        } else {
            if (targetmissile.isFading()) return;
            for (ShipEngineControllerAPI.ShipEngineAPI eng : targetmissile.getEngineController().getShipEngines()) {
                if (eng == null) continue;
                if (eng.isDisabled() || eng.getContribution() <= 0) continue;
                float dist1 = Misc.getDistance(weaponLoc, eng.getLocation());
                float dist2 = Misc.getDistance(eng.getLocation(), mouseLoc);
                if (!targetlost && dist2 > dist1 * CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin) continue;

                float BasicIntensity = 1;
                float IntensityMulti = 1;
                if (targetmissile.getEngineController().isDecelerating() ||
                        targetmissile.getEngineController().isAccelerating() || targetmissile.getEngineController().isAcceleratingBackwards()) {
                    BasicIntensity = 2f;
                    IntensityMulti = 1.5f;
                }
                IntensityMulti -= (dist2 / (dist1 * CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin));
                IntensityMulti = Math.max(0, ((500f - dist) / 1000f) + IntensityMulti);
                float length = eng.getEngineSlot().getLength();
                float width = eng.getEngineSlot().getWidth();
                // Missile engines weigh twice as much as a ship's: area over 8 × 16, with base 1
                // and weight 1, or 2 and 1.5 under thrust.
                float IRintensity = ((length * width) / (8f * 16f));
                float angle = Math.abs(CjyToolClass.normalizeAngle(sourceFac - (eng.getEngineSlot().getAngle() + targetmissile.getFacing()))) - 90f;
                IRintensity *= IntensityMulti * angle / 90f + BasicIntensity;
                if (IR < IRintensity) {
                    IR = IRintensity;
                    loc = eng.getLocation();
                }
            }
        }
        float eccm = 1.5f;
        if (hasECCM) {
            eccm = 2f;
        }
        // Flares need a smaller margin to take over: 1.2 instead of 1.5, or 1.6 with ECCM.
        if (targetmissile.isFlare()) {
            eccm *= 0.8f;
        }
        // Same takeover and accumulation rule as the ship filter, applied to the shared slot.
        if (bestTargetIR > 0) {
            if (IR > eccm * bestTargetIR
                    || bestTarget == projectile) {
                bestTargetIR = IR;
                bestTargetLoc = loc;
                bestTarget = projectile;
            }
            if (bestTargetIR > targetIR && bestTarget != projectile) {
                bestTargetIR += IR * 0.1f;
            }
        } else {
            bestTargetIR = IR;
            bestTargetLoc = loc;
            bestTarget = projectile;
        }
    }

    /**
     * Same removal test, applied to the projectile filter.
     */
    @Override
    public boolean shouldRemove2(float amount) {
        return shouldRemoveFilter || missile == null || missile.isFading() || !Global.getCombatEngine().isEntityInPlay(missile) || missile.isExpired();
    }
    @Override
    public void Remove2() {

    }
}
