package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.GuidedMissileAI;
import com.fs.starfarer.api.combat.MissileAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Shared base of the mod's missile AIs. It holds the missile, its launcher and the current
 * target, and gives the target search and lead-intercept helpers the guidance code builds on.
 */
public abstract class CTBBaseMissile implements MissileAIPlugin, GuidedMissileAI {
    // How far from the mouse point an enemy hull may be and still count as clicked on.
    private static final float MOUSE_TARGET_RADIUS = 100f;

    protected final MissileAPI missile;
    protected ShipAPI launchingShip;
    protected CombatEntityAPI target;

    public CTBBaseMissile(MissileAPI missile, ShipAPI launchingShip) {
        this.missile = missile;
        this.launchingShip = launchingShip;
    }

    @Override
    public CombatEntityAPI getTarget() {
        return target;
    }

    @Override
    public void setTarget(CombatEntityAPI target) {
        this.target = target;
    }

    /**
     * A target is valid while it is on the other side and still in play; a ship must also be
     * alive and neither a hulk nor a shuttle pod.
     */
    protected boolean isTargetValid(CombatEntityAPI entity) {
        // Anything on the missile's own side is never a target, and neither is null.
        if (entity == null || entity.getOwner() == missile.getOwner()) return false;
        if (entity instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) entity;
            return ship.isAlive() && !ship.isHulk() && !ship.isShuttlePod();
        }
        // Non-ship entities, such as missiles, only need to still be in play.
        return Global.getCombatEngine().isEntityInPlay(entity);
    }

    /** Takes the launcher's own target, if it is valid; otherwise the target is left as it is. */
    protected void assignMissileToShipTarget(ShipAPI launchingShip) {
        // An invalid launcher target leaves the current target in place instead of clearing it.
        if (launchingShip != null && isTargetValid(launchingShip.getShipTarget())) {
            setTarget(launchingShip.getShipTarget());
        }
    }

    /**
     * For the player's ship only: the valid enemy ship nearest to the mouse point whose hull
     * circle lies within 100 units of it, or null.
     */
    protected ShipAPI getMouseTarget(ShipAPI launchingShip) {
        CombatEngineAPI engine = Global.getCombatEngine();
        // AI-controlled launchers never aim by mouse.
        if (launchingShip == null || launchingShip != engine.getPlayerShip()) return null;
        Vector2f mouse = launchingShip.getMouseTarget();
        if (mouse == null) return null;
        ShipAPI best = null;
        // Seeding with the radius limits the search to 100 units. With <=, a tie goes to the ship
        // found later.
        float bestDistance = MOUSE_TARGET_RADIUS;
        for (ShipAPI ship : engine.getShips()) {
            if (!isTargetValid(ship)) continue;
            float distance = MathUtils.getDistance(ship, mouse);
            if (distance <= bestDistance) {
                best = ship;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** The valid enemy ship nearest to the missile within its remaining range, or null. */
    protected ShipAPI findBestTarget() {
        ShipAPI best = null;
        float bestDistance = Float.MAX_VALUE;
        // When flight time is spent, the range is 0, so the search finds almost nothing.
        for (ShipAPI ship : AIUtils.getNearbyEnemies(missile, getRemainingRange())) {
            if (!isTargetValid(ship)) continue;
            float distance = MathUtils.getDistance(ship, missile);
            if (distance < bestDistance) {
                best = ship;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Distance the missile can still fly at top speed in the flight time it has left. */
    protected float getRemainingRange() {
        // Example: max speed 500, max flight time 4 s and 1.5 s flown give 1250. Past the max
        // flight time this clamps to 0.
        return Math.max(0f, missile.getMaxSpeed() * (missile.getMaxFlightTime() - missile.getFlightTime()));
    }

    /**
     * Lead point for a missile at point, moving at speed and accelerating at acceleration up to
     * maxSpeed, to meet a target at targetLoc moving at the constant targetVel. Returns the
     * target's position at the first moment the missile can reach it, or null if the target
     * outruns the missile.
     */
    protected Vector2f interceptAdvanced(Vector2f point, float speed, float acceleration, float maxSpeed,
            Vector2f targetLoc, Vector2f targetVel) {
        float px = targetLoc.x - point.x, py = targetLoc.y - point.y;
        float vx = targetVel.x, vy = targetVel.y;
        // Speeding up lasts tAcc seconds; after it the missile covers topSpeed * t + k.
        float tAcc = 0f, topSpeed = speed, k = 0f;
        if (acceleration > 0f && speed < maxSpeed) {
            // Example: speed 100, max speed 500 and acceleration 200 give tAcc 2 s and k -400. At
            // tAcc, 500 * 2 - 400 = 600 = 100 * 2 + 0.5 * 200 * 4.
            tAcc = (maxSpeed - speed) / acceleration;
            topSpeed = maxSpeed;
            k = speed * tAcc + 0.5f * acceleration * tAcc * tAcc - maxSpeed * tAcc;
        }
        float t;
        // A gap of 0 or more at tAcc means the missile reaches the target before it stops speeding
        // up.
        if (tAcc > 0f && reachGap(px, py, vx, vy, speed, acceleration, tAcc) >= 0f) {
            // Caught while still speeding up: bisect the gap, negative at 0 and not at tAcc.
            float lo = 0f, hi = tAcc;
            // Forty halvings shrink the interval far below float precision.
            for (int i = 0; i < 40; i++) {
                float mid = (lo + hi) * 0.5f;
                if (reachGap(px, py, vx, vy, speed, acceleration, mid) >= 0f) hi = mid;
                else lo = mid;
            }
            // hi is always on the reached side, so the lead is never short.
            t = hi;
        } else {
            // |p + v t| = topSpeed * t + k, squared: a t^2 + b t + c = 0, smallest root past tAcc.
            float a = vx * vx + vy * vy - topSpeed * topSpeed;
            float b = 2f * (px * vx + py * vy - topSpeed * k);
            float c = px * px + py * py - k * k;
            t = -1f;
            // The target's speed is about topSpeed, so the equation is linear. With b at 0 no time
            // is found, and t stays -1, which is rejected below.
            if (Math.abs(a) < 1e-6f) {
                if (b != 0f) t = -c / b;
            } else {
                float disc = b * b - 4f * a * c;
                // No real root means the target is never caught.
                if (disc < 0f) return null;
                float sq = (float) Math.sqrt(disc);
                float t1 = Math.min((-b - sq) / (2f * a), (-b + sq) / (2f * a));
                float t2 = Math.max((-b - sq) / (2f * a), (-b + sq) / (2f * a));
                // If the smaller root falls in the speeding-up phase, the larger one is used.
                t = t1 >= tAcc ? t1 : t2;
            }
            // Squaring adds roots where topSpeed * t + k is negative; those, and times before
            // tAcc, are not real intercepts.
            if (t < tAcc || topSpeed * t + k < 0f) return null;
        }
        return new Vector2f(targetLoc.x + vx * t, targetLoc.y + vy * t);
    }

    /**
     * Lead point for a missile flying at its top speed (or faster, if it already is): where the
     * target, moving at targetVel, is when the gap between them closes to the two radii. The lead
     * is capped at maxInterceptRange from targetLoc; a target the missile cannot catch is led by
     * the full cap along its velocity. The facing is not needed here.
     */
    protected static Vector2f getInterceptTargetLoc(Vector2f missileVel, Vector2f missileLoc, Vector2f targetLoc,
            Vector2f targetVel, float maxInterceptRange, float missileRadius, float targetRadius, float facing,
            float maxSpeed) {
        // A missile already above its top speed is assumed to keep that speed.
        float speed = Math.max(maxSpeed, missileVel.length());
        float px = targetLoc.x - missileLoc.x, py = targetLoc.y - missileLoc.y;
        float vx = targetVel.x, vy = targetVel.y;
        // Contact counts when the centres are the two radii apart, not when they coincide.
        float reach = missileRadius + targetRadius;
        // |p + v t| = speed * t + reach, squared: a t^2 + b t + c = 0, smallest root not below 0.
        float a = vx * vx + vy * vy - speed * speed;
        float b = 2f * (px * vx + py * vy - speed * reach);
        float c = px * px + py * py - reach * reach;
        float t = -1f;
        // The hulls already overlap, so the lead time is 0 and the aim is the target itself.
        if (c <= 0f) {
            t = 0f;
        } else if (Math.abs(a) < 1e-6f) {
            // With c above 0, only a negative b gives a positive time.
            if (b < 0f) t = -c / b;
        } else {
            float disc = b * b - 4f * a * c;
            if (disc >= 0f) {
                float sq = (float) Math.sqrt(disc);
                float t1 = Math.min((-b - sq) / (2f * a), (-b + sq) / (2f * a));
                float t2 = Math.max((-b - sq) / (2f * a), (-b + sq) / (2f * a));
                // If both roots are negative, t stays below 0, and the target is led by the full
                // cap.
                t = t1 >= 0f ? t1 : t2;
            }
        }
        float lead = targetVel.length();
        // A stationary target is aimed at directly; this also keeps the next line from dividing by
        // zero.
        if (lead == 0f) return new Vector2f(targetLoc);
        // Example: target speed 200 and cap 1000 allow at most 5 s of lead. A time of 3 s leads by
        // 600 units, and an uncatchable target by 1000.
        float scale = t < 0f ? maxInterceptRange / lead : Math.min(t, maxInterceptRange / lead);
        return new Vector2f(targetLoc.x + vx * scale, targetLoc.y + vy * scale);
    }

    /**
     * A flare that lures the missile off its target, or null: an enemy flare, not fading, within
     * range of the target's hull and inside the missile's forward cone of the given full angle.
     * The nearest such flare lures it with a chance of 1 / eccm (always, at 1 or less).
     */
    protected CombatEntityAPI checkFlaresNearTarget(CombatEntityAPI target, MissileAPI missile, float eccm, float range,
            float angle) {
        MissileAPI best = null;
        float bestDistance = Float.MAX_VALUE;
        for (MissileAPI flare : Global.getCombatEngine().getMissiles()) {
            if (!flare.isFlare() || flare.isFading() || flare.getOwner() == missile.getOwner()) continue;
            // Range is measured from the flare to the target, not to the missile.
            if (MathUtils.getDistance(flare.getLocation(), target) > range) continue;
            float off = MathUtils.getShortestRotation(missile.getFacing(),
                    VectorUtils.getAngle(missile.getLocation(), flare.getLocation()));
            // The angle spans the whole cone: 60 accepts flares up to 30 degrees either side of
            // the facing.
            if (Math.abs(off) > angle / 2f) continue;
            float distance = MathUtils.getDistance(flare.getLocation(), missile.getLocation());
            if (distance < bestDistance) {
                best = flare;
                bestDistance = distance;
            }
        }
        // Only the nearest flare gets a roll. Math.random is below 1, so an eccm of 3 lures one
        // time in three, and an eccm of 1 or less always lures.
        if (best == null || Math.random() * eccm >= 1f) return null;
        return best;
    }

    // Distance the speeding-up missile covers by time t minus the target's distance then.
    private static float reachGap(float px, float py, float vx, float vy, float speed, float acceleration, float t) {
        // Positive means the missile has gone farther than the target is from its start point.
        float covered = speed * t + 0.5f * acceleration * t * t;
        float dx = px + vx * t, dy = py + vy * t;
        return covered - (float) Math.sqrt(dx * dx + dy * dy);
    }
}
