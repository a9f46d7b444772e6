/*
 * Keeps one shared list of projectiles with proximity fuse settings and runs each one's action
 * when a non-friendly ship or an enemy missile comes close enough. A single instance is registered
 * under one key in CTBCombatEntityChecker as both a ship filter and a projectile filter, so the
 * checker can hand it ships and projectiles. Both advance methods scan the same list, call Explode
 * on entries that trigger, and prune entries that are done or no longer in play.
 */
package data.scripts.weapons.ai.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatEntityChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBProximityFuse implements CTBCombatEntityChecker.CTBShipFilter, CTBCombatEntityChecker.CTBProjFilter {
    /**
     * Entries are gathered into rm and removed after each loop, since removing while iterating
     * with for-each would throw ConcurrentModificationException.
     */
    final List<CTBProximityFuse.CTBProximityFuseData> projs = new ArrayList<>();

    /**
     * Only the projectile filter map is checked for an existing instance. A new instance is
     * registered under the same key as both filters.
     */
    public static CTBProximityFuse getInstance() {
        CTBCombatEntityChecker checker = CTBCombatEntityChecker.getInstance();
        if (checker.getProjFilters().containsKey("CTBProximityFuse")) {
            return (CTBProximityFuse) checker.getProjFilters().get("CTBProximityFuse");
        }
        CTBProximityFuse checker_ = new CTBProximityFuse();
        checker.addProjFilter("CTBProximityFuse", checker_);
        checker.addShipFilter("CTBProximityFuse", checker_);
        return checker_;
    }

    /**
     * Null projectiles are ignored. Adding the same projectile twice creates two entries, and
     * removeProj deletes only the first match.
     */
    public void addProj(DamagingProjectileAPI proj, float Maxrange, float MinRange
            , float antimissileRange, boolean friendlyfire, float Delay,
                        CTBProximityFuse.CTBProximityFuseAction action) {
        if (proj != null) {
            projs.add(new CTBProximityFuse.CTBProximityFuseData(proj, Maxrange, MinRange, antimissileRange, friendlyfire, Delay, action));
        }
    }

    public void removeProj(DamagingProjectileAPI proj) {
        CTBProximityFuse.CTBProximityFuseData remove = null;
        for (CTBProximityFuse.CTBProximityFuseData data1 : projs) {
            if (data1.isThis(proj)) {
                remove = data1;
                break;
            }
        }
        if (remove != null) {
            projs.remove(remove);
        }
    }

    @Override
    public void advance(float ElapsedInLastFrame, ShipAPI ship, boolean first, List<InputEventAPI> events) {
        CombatEngineAPI engine = Global.getCombatEngine();
        // Without a combat engine the list is cleared, so no entries outlive the battle.
        if (engine == null) {
            projs.clear();
            return;
        }
        if (projs.isEmpty() || ship == null) {
            return;
        }

        Set<CTBProximityFuse.CTBProximityFuseData> rm = new HashSet<>();
        // Shuttle pods and ships without a location never trigger fuses, and on such calls
        // finished entries are not pruned either.
        if (ship.getLocation() != null && !ship.isShuttlePod()) {
            for (CTBProximityFuse.CTBProximityFuseData data1 : projs) {
                if (data1.shouldRemove()) {
                    rm.add(data1);
                    continue;
                }
                // Projectiles fired by this ship, projectiles younger than Delay, and same-side
                // projectiles without friendlyfire are skipped.
                if (data1.projectile.getSource() == ship || data1.projectile.getElapsed()
                        < data1.Delay || (ship.getOwner() == data1.projectile.getOwner()
                        && !data1.friendlyfire)) {
                    continue;
                }
                if (!CjyToolClass.isReallyPhased(ship) && Misc.getDistance(data1.projectile.getLocation(),
                        ship.getLocation()) < (10f + ship.getCollisionRadius())) {
                    Vector2f p = CollisionUtils.getCollisionPoint(data1.projectile.getLocation(),
                            ship.getLocation(), ship);
                    if (p != null) {
                        float angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle
                                (data1.projectile.getLocation(), p) - data1.projectile.getFacing());
                        // The trigger radius grows with the angle off the projectile's facing.
                        // With Maxrange 100 and MinRange 20, dead ahead gives 20, 45 degrees gives
                        // 50, 90 degrees gives 100, and directly behind gives 200.
                        float r = Math.max((Math.abs(angle) / 90f) * data1.Maxrange, data1.MinRange);
                        if (Misc.getDistance(data1.projectile.getLocation(), p) < r) {
                            data1.Explode();
                        }
                    }
                }
            }
        }
        if (!rm.isEmpty()) {
            projs.removeAll(rm);
        }
    }

    @Override
    public boolean shouldRemove(float amount) {
        return false;
    }

    @Override
    public void Remove() {
    }

    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean first) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) {
            projs.clear();
            return;
        }
        // Only missiles can set off the anti-missile fuse.
        if (projs.isEmpty() || projectile == null || !(projectile instanceof MissileAPI)) {
            return;
        }
        Set<CTBProximityFuse.CTBProximityFuseData> rm = new HashSet<>();
        for (CTBProximityFuse.CTBProximityFuseData data1 : projs) {
            if (data1.shouldRemove()) {
                rm.add(data1);
                continue;
            }
            // Same-owner missiles are always skipped, whatever friendlyfire says, and a zero or
            // negative antimissileRange turns this check off. The distance is measured centre to
            // centre.
            if (data1.projectile == projectile || data1.projectile.getElapsed() < data1.Delay
                    || data1.projectile.getOwner() == projectile.getOwner() || data1.antimissileRange <= 0f) {
                continue;
            }
            if (Misc.getDistance(data1.projectile.getLocation(), projectile.getLocation()) < data1.antimissileRange) {
                data1.Explode();
            }
        }
        if (!rm.isEmpty()) {
            projs.removeAll(rm);
        }
    }

    @Override
    public boolean shouldRemove2(float amount) {
        return false;
    }

    @Override
    public void Remove2() {

    }

    public interface CTBProximityFuseAction {
        void action(DamagingProjectileAPI proj);
    }

    public class CTBProximityFuseData {
        final DamagingProjectileAPI projectile;
        final float Maxrange;
        final float MinRange;
        final float antimissileRange;
        final boolean friendlyfire;
        final float Delay;
        final CTBProximityFuse.CTBProximityFuseAction action;
        boolean done;

        public CTBProximityFuseData(DamagingProjectileAPI proj, float Maxrange, float MinRange, float antimissileRange,
                                    boolean friendlyfire, float Delay, CTBProximityFuse.CTBProximityFuseAction action) {
            this.projectile = proj;
            this.Maxrange = Maxrange;
            this.MinRange = MinRange;
            this.done = false;
            this.antimissileRange = antimissileRange;
            this.friendlyfire = friendlyfire;
            this.Delay = Delay;
            this.action = action;
        }

        public boolean isThis(DamagingProjectileAPI proj) {
            return proj == projectile;
        }

        /**
         * Each pass checks shouldRemove before it can call Explode, so an entry's action runs at
         * most once before it is pruned.
         */
        public void Explode() {
            action.action(projectile);
            this.done = true;
        }

        public boolean shouldRemove() {
            if (done) {
                return true;
            }
            // Projectiles that leave play without triggering are dropped silently, without running
            // their action.
            return projectile == null || !Global.getCombatEngine().isEntityInPlay(projectile);
        }
    }
}
