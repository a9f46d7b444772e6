/*
 * Runs a station module that slides sideways along its parent ship to reload the parent's
 * ammo-limited weapons from an ammo box, and passes its own flux to the parent. Each combat frame
 * it records the module's starting offset, bleeds flux, and rebuilds a reload queue about once a
 * second through checkAmmo. It then picks a side from the head weapon's slot ID, moves there at 10
 * units per second with pauses whenever it starts or stops, and once in place turns reload points
 * into rounds. All state lives in maps keyed by the module's ship ID, so one instance can serve
 * several modules.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBReloaderModuleOld extends BaseHullMod {
    /**
     * Current travel direction; each change to it starts a pause held in actionDelay.
     */
    private enum MoveDir {LEFT, RIGHT, STAY}

    /**
     * Module offset from the parent, recorded on the first frame; the sideways slide is measured
     * from here.
     */
    private final Map<String, Vector2f> BaseLocation = new HashMap<>();
    private final Map<String, Float> BaseFacing = new HashMap<>();
    /**
     * Signed sideways distance the module is heading for: 38 for LEFT slots, -38 for RIGHT slots,
     * otherwise 0.
     */
    private final Map<String, Float> moveTarget = new HashMap<>();
    /**
     * Signed sideways distance the module has actually travelled; moveTarget is reached when the
     * two are equal.
     */
    private final Map<String, Float> moving = new HashMap<>();
    /**
     * Seconds counted toward the next 0.25-second reload tick.
     */
    private final Map<String, Float> reloadtimer = new HashMap<>();
    private final float MaxMoveSpeed = 10F;
    private final float AmmoCheckDelay = 1f;
    /**
     * Seconds left in a pause; while above zero the module does not move.
     */
    private final Map<String, Float> actionDelay = new HashMap<>();
    /**
     * Reload points; 250 are added per tick, and one shot's damage is spent per round loaded.
     */
    private final Map<String, Float> reloading = new HashMap<>();
    private final float reloadrate = 1000f;
    /**
     * Reload queue of parent weapons; index 0 is the weapon being loaded now.
     */
    private final Map<String, List<WeaponAPI>> weapons = new HashMap<>();
    /**
     * Fill fraction at which the head weapon counts as done, set by checkAmmo to the lowest queued
     * ammo fraction plus 0.5, capped at 1.
     */
    private final Map<String, Float> level = new HashMap<>();
    private final Map<String, MoveDir> Dir = new HashMap<>();
    /**
     * Seconds since the last checkAmmo run; it resets once it passes one second.
     */
    private final Map<String, Float> timer = new HashMap<>();

    private void unsetDatabackup(String shipid) {
        BaseFacing.remove(shipid);
        BaseLocation.remove(shipid);
        moveTarget.remove(shipid);
        moving.remove(shipid);
        reloadtimer.remove(shipid);
        actionDelay.remove(shipid);
        reloading.remove(shipid);
        weapons.remove(shipid);
        Dir.remove(shipid);
        timer.remove(shipid);
    }

    /**
     * Clears every ship's entries in these maps at once (the argument is not used); level keeps
     * its values.
     */
    private void unsetData(String shipid) {
        BaseFacing.clear();
        BaseLocation.clear();
        moveTarget.clear();
        moving.clear();
        reloadtimer.clear();
        actionDelay.clear();
        reloading.clear();
        weapons.clear();
        Dir.clear();
        timer.clear();
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        String id = "CTBReloadModule";
        if (engine == null) {
            return;
        }
        if (engine.isPaused()) {
            return;
        }
        // The module needs a living parent station; otherwise it does nothing, and any stored
        // state stays.
        String shipid = ship.getId();
        ShipAPI parent = ship.getParentStation();
        if (engine.isCombatOver()) {
            unsetData(shipid);
            return;
        }
        if (parent == null || !parent.isAlive()) {
            return;
        }
        // Facing and offset are stored relative to the parent only once, so later motion is always
        // measured from the starting pose.
        if (BaseFacing.get(shipid) == null) {
            BaseFacing.put(shipid, ship.getFacing() - parent.getFacing());
        }
        if (BaseLocation.get(shipid) == null) {
            BaseLocation.put(shipid, CjyToolClass.LocationToOffSet(parent, ship.getLocation()));
        }
        if (BaseLocation.get(shipid) == null) {
            return;
        }

        if (moveTarget.get(shipid) == null) {
            moveTarget.put(shipid, 0f);
        }
        if (moving.get(shipid) == null) {
            moving.put(shipid, 0f);
        }
        if (reloadtimer.get(shipid) == null) {
            reloadtimer.put(shipid, 0f);
        }
        if (actionDelay.get(shipid) == null) {
            actionDelay.put(shipid, 0f);
        }
        if (reloading.get(shipid) == null) {
            reloading.put(shipid, 0f);
        }
        if (level.get(shipid) == null) {
            level.put(shipid, 1f);
        }
        if (Dir.get(shipid) == null) {
            Dir.put(shipid, MoveDir.STAY);
        }
        if (timer.get(shipid) == null) {
            timer.put(shipid, 0f);
        }

        // Bleed this module's flux into the parent station
        if (ship.getCurrFlux() != 0 && ship.getFluxLevel() * 0.8f > parent.getFluxLevel()) {
            // Moves at most 400 flux per second, scaled by frame time: at 0.02 s a frame, up to 8
            // flux leave the module.
            float f = ship.getCurrFlux();
            f = Math.min(f, 400f);
            f *= engine.getElapsedInLastFrame();
            // The module always loses the flux, but the parent only gains it while the module
            // holds more than 20.
            if (ship.getCurrFlux() > 20) parent.getFluxTracker().increaseFlux(f, false);
            ship.getFluxTracker().decreaseFlux(f);
        }


        timer.put(shipid, timer.get(shipid) + amount);
        if (timer.get(shipid) > 1f) {
            timer.put(shipid, 0f);
            // The queue is rebuilt from the parent's weapons at most about once a second rather
            // than every frame.
            checkAmmo(parent, shipid);
        }


        if (weapons.get(shipid) != null && !weapons.get(shipid).isEmpty()) {
            float cr = ship.getCurrentCR();
            WeaponAPI weap = weapons.get(shipid).get(0);
            // The head weapon's slot name picks the side to drive to; an empty queue sends the
            // module back to centre.
            if (weap.getSlot().getId().contains("LEFT")) {
                moveTarget.put(shipid, 38f);
            } else if (weap.getSlot().getId().contains("RIGHT")) {
                moveTarget.put(shipid, -38f);
            } else {
                moveTarget.put(shipid, 0f);
            }

            // Objects.equals compares the boxed Float values, where == would compare references;
            // reloading also needs nonzero CR.
            if (Objects.equals(moveTarget.get(shipid), moving.get(shipid)) && cr != 0f) {
                reloadtimer.put(shipid, reloadtimer.get(shipid) + amount);
                // Each 0.25-second tick adds 250 points and can load at most one round; a weapon
                // doing 500 per shot gets one round every two ticks.
                if (reloadtimer.get(shipid) > 0.25) {
                    reloadtimer.put(shipid, 0f);
                    reloading.put(shipid, reloading.get(shipid) + (reloadrate * 0.25f));
                    float dmg = weap.getDerivedStats().getDamagePerShot();

                    if (reloading.get(shipid) >= dmg) {
                        // Takes one round from the parent's ammo box and loads it only if the box
                        // can supply it.
                        if (CjyToolClass.CTBAmmoBoxGetAmmo(engine, parent.getId(), CTBAmmoBoxHullMod.getAmmoKey(weap), 1, true)) {
                            reloading.put(shipid, reloading.get(shipid) - dmg);
                            weap.setAmmo(weap.getAmmo() + 1);
                            // Drops the weapon when it is full or reaches the level fraction: with
                            // level 0.7 and max 20, it stops at 14 rounds.
                            if (weap.getAmmo() == weap.getMaxAmmo() || weap.getAmmo() >= weap.getMaxAmmo() * level.get(shipid)) {
                                weapons.get(shipid).remove(0);
                            }
                        } else {
                            // The box cannot supply this weapon, so its points are thrown away and
                            // the next queued weapon moves up.
                            reloading.put(shipid, 0f);
                            weapons.get(shipid).remove(0);
                        }
                    }

                }

            }

        } else {
            moveTarget.put(shipid, 0f);
        }
        // x is a movement multiplier that stays zero for any frame still inside a pause.
        float x = 1f;
        if (actionDelay.get(shipid) > 0) {
            actionDelay.put(shipid, actionDelay.get(shipid) - amount);
            x = 0;
        }
        // Changing direction costs a one-second pause, and stopping costs half a second, before
        // motion is applied.
        if (moveTarget.get(shipid) > moving.get(shipid)) {
            if (Dir.get(shipid) != MoveDir.RIGHT) {
                Dir.put(shipid, MoveDir.RIGHT);
                actionDelay.put(shipid, 1f);
            }
        } else if (moveTarget.get(shipid) < moving.get(shipid)) {
            if (Dir.get(shipid) != MoveDir.LEFT) {
                Dir.put(shipid, MoveDir.LEFT);
                actionDelay.put(shipid, 1f);
            }
        } else {
            if (Dir.get(shipid) != MoveDir.STAY) {
                Dir.put(shipid, MoveDir.STAY);
                actionDelay.put(shipid, 0.5f);
            }
        }


        // At 10 units per second, reaching 38 from centre takes 3.8 seconds of movement after the
        // one-second pause.
        float mov = MaxMoveSpeed * amount * x;
        if (Dir.get(shipid) == MoveDir.LEFT) {
            mov *= -1;
        } else if (Dir.get(shipid) == MoveDir.STAY) {
            mov = 0;
        }


        // Each branch moves toward the target and clamps on overshoot, switching to STAY with a
        // half-second pause.
        if (moveTarget.get(shipid) > 0) {
            if (moveTarget.get(shipid) > moving.get(shipid)) {
                moving.put(shipid, moving.get(shipid) + mov);

                if (moving.get(shipid) > moveTarget.get(shipid)) {
                    moving.put(shipid, moveTarget.get(shipid));
                    if (Dir.get(shipid) != MoveDir.STAY) {
                        Dir.put(shipid, MoveDir.STAY);
                        actionDelay.put(shipid, 0.5f);
                    }
                }

            }

        } else if (moveTarget.get(shipid) < 0) {
            if (moveTarget.get(shipid) < moving.get(shipid)) {
                moving.put(shipid, moving.get(shipid) + mov);

                if (moving.get(shipid) < moveTarget.get(shipid)) {
                    moving.put(shipid, moveTarget.get(shipid));
                    if (Dir.get(shipid) != MoveDir.STAY) {
                        Dir.put(shipid, MoveDir.STAY);
                        actionDelay.put(shipid, 0.5f);
                    }
                }

            }

        } else {

            // With a zero target, the module steps back toward 0 from whichever side it is on and
            // clamps there.
            if (moving.get(shipid) > 0) {
                moving.put(shipid, moving.get(shipid) + mov);

                if (moving.get(shipid) < 0) {
                    moving.put(shipid, 0f);
                    if (Dir.get(shipid) != MoveDir.STAY) {
                        Dir.put(shipid, MoveDir.STAY);
                        actionDelay.put(shipid, 0.5f);
                    }
                }

            } else if (moving.get(shipid) < 0) {
                moving.put(shipid, moving.get(shipid) + mov);

                if (moving.get(shipid) > 0) {
                    moving.put(shipid, 0f);
                    if (Dir.get(shipid) != MoveDir.STAY) {
                        Dir.put(shipid, MoveDir.STAY);
                        actionDelay.put(shipid, 0.5f);
                    }
                }

            }
        }


        // Slide the module sideways from its base offset on the parent
        Vector2f TargetLocation = MathUtils.getPoint(CjyToolClass.OffSetToLocation(parent, BaseLocation.get(shipid)), moving.get(shipid), 90f + parent.getFacing());
        // The point lies moving units from the base offset along parent facing + 90°, so positive
        // values move toward the LEFT side.
        ship.getLocation().set(TargetLocation.getX(), TargetLocation.getY());
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Vent rate is multiplied by zero, so the module cannot vent; it sheds flux only by
        // dissipation and the bleed into its parent.
        stats.getVentRateMult().modifyMult(id, 0f);
    }

    /**
     * Rebuilds the reload queue and the level fraction for one module from the parent's weapons
     * and the ammo box's state.
     */
    void checkAmmo(ShipAPI parent, String shipid) {
        // With no ammo box stored under the parent's ID, or a dead one, the queue is dropped and
        // nothing is reloaded.
        if (CjyToolClass.getCustomData().get("CTB_AmmoBox" + parent.getId()) == null || !((ShipAPI) CjyToolClass.getCustomData().get("CTB_AmmoBox" + parent.getId())).isAlive()) {
            weapons.remove(shipid);
            level.put(shipid, 1f);
        } else {
            level.put(shipid, 1f);
            if (weapons.get(shipid) == null) {
                weapons.put(shipid, new ArrayList<>());
            }
            float l;
            for (WeaponAPI weap : parent.getAllWeapons()) {
                // Only weapons in RELOAD slots that are short of ammo, do not regenerate ammo, and
                // have a finite maximum qualify.
                if (weap == null || !weap.getSlot().getId().contains("RELOAD") || weap.getAmmo() >= weap.getMaxAmmo() || weap.getAmmoPerSecond() != 0 || weap.getMaxAmmo() == Integer.MAX_VALUE) {
                    continue;
                }
                if (!weapons.get(shipid).contains(weap)) {
                    // A weapon joins the queue only if the box reports ammo for it; the same call
                    // the reload step makes, but with the last flag false.
                    if (CjyToolClass.CTBAmmoBoxGetAmmo(Global.getCombatEngine(), parent.getId(), CTBAmmoBoxHullMod.getAmmoKey(weap), 1, false)) {
                        l = ((float) weap.getAmmo() / (float) weap.getMaxAmmo());
                        weapons.get(shipid).add(weap);
                        // Level becomes the lowest ammo fraction plus 0.5: a weapon at 30% sets
                        // level to 0.8.
                        if (l + 0.5f < level.get(shipid)) {
                            level.put(shipid, l + 0.5f);
                        }
                    }
                } else {
                    l = ((float) weap.getAmmo() / (float) weap.getMaxAmmo());
                    if (l + 0.5f < level.get(shipid)) {
                        level.put(shipid, l + 0.5f);
                    }
                }

            }
        }
    }
}
