/*
 * Counts up how long the system has been active and, after ten seconds, detaches this ship's ammo
 * box module. The detached box is freed from its parent, gets an idle AI, shields off and both
 * ships get a forward push. The module's collision class is swapped through the combat data plugin
 * for three seconds, and the system shuts itself off once the box is gone. The status line shows
 * the progress or outcome.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.input.InputEventAPI;

import data.hullmods.CTBAmmoBoxHullMod;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.ships.ai.CTBDoNothingShipAI;

import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBModuleAmmoReloaderSys extends BaseShipSystemScript {
    /**
     * Seconds of activation, capped at 10; reaching 10 triggers separation.
     */
    private float timer;
    /**
     * Status text returned by getStatusData and rewritten by apply according to the system state.
     */
    private String Text = "";

    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        ShipAPI ship = (ShipAPI) stats.getEntity();

        if (effectLevel > 0) {
            float amount = Global.getCombatEngine().getElapsedInLastFrame();
            // Capping at exactly 10f is what lets the equality test below fire: 9.99 plus a 0.02 s
            // frame becomes 10, not 10.01.
            timer = Math.min(10f, timer + amount);
        }

        if (checkAmmoBox(ship)) {
            switch (state) {
                case IDLE -> {
                }
                // Progress runs 0 to 100, so a timer of 4.5 shows 45.
                case IN, ACTIVE -> Text = "弹药舱分离进度 " + (int) (timer * 10);
                case OUT, COOLDOWN -> {
                    // Resetting here means the full ten seconds must pass within a single
                    // activation; any wind-down loses all progress.
                    timer = 0;
                    Text = "分离中止";
                }
            }

            // After this block clears the parent station, checkAmmoBox returns false on the next
            // call, so the detach runs once and the else branch then shuts the system off.
            if (timer == 10) {
                ShipAPI child = (ShipAPI) CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId());
                CTBAmmoBoxHullMod.unsetData(Global.getCombatEngine(), ship);

                child.setParentStation(null);
                child.setCaptain(null);
                child.setShipAI(new CTBDoNothingShipAI(child));
                // The box keeps the parent's velocity so the pushes below separate them from a
                // common speed.
                child.getVelocity().set(ship.getVelocity());

                if (child.getShield() != null && child.getShield().isOn()) {
                    child.getShield().toggleOff();
                }
                applyForce(ship, 40f);
                applyForce(child, 80f);

                // The plugin advances this object each frame until the box's collision class has
                // been restored.
                CjyToolClass.getCombatDataPlugin().addCTBCombatData(ship.getId(), new resetBoxCollisionClass(child));
            }
        } else {
            // Reached when the box is missing, dead or already detached.
            ship.getSystem().deactivate();
            Text = "弹药库已分离";
        }
    }

    /**
     * Builds a unit vector along the ship's facing and adds it, scaled by speed, to the velocity
     * in place; facing 90 with speed 40 adds (0, 40).
     */
    private void applyForce(ShipAPI ship, float speed) {
        Vector2f direction = MathUtils.getPointOnCircumference(ship.getLocation(), 1f, ship.getFacing());
        direction = VectorUtils.getDirectionalVector(ship.getLocation(), direction);
        Vector2f dir = new Vector2f();
        direction.normalise(dir);
        dir.scale(speed);
        Vector2f.add(dir, ship.getVelocity(), ship.getVelocity());
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {

    }

    /**
     * True only while the box stored under CTB_AmmoBox plus this ship's id exists, is alive and is
     * still attached to a parent station.
     */
    public static boolean checkAmmoBox(ShipAPI ship) {
        return CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId()) != null &&
                ((ShipAPI) CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId())).isAlive() &&
                ((ShipAPI) CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId())).getParentStation() != null;
    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        if (index == 0) {
            return new StatusData(Text, false);
        } else {
            return null;
        }
    }

    /**
     * Gives the detached box fighter collision at once and ship collision once its timer has
     * passed three seconds, then reports done so the plugin can remove it.
     */
    private class resetBoxCollisionClass implements CTBCombatDataPlugin.CTBCombatData {
        boolean done = false;
        final ShipAPI Box;
        float timer = 0f;

        public resetBoxCollisionClass(ShipAPI ship) {
            Box = ship;
            Box.setCollisionClass(CollisionClass.FIGHTER);
        }

        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            if (done) return;

            if (timer < 3f) {
                timer += amount;
            } else {
                Box.setCollisionClass(CollisionClass.SHIP);
                done = true;
            }

        }

        @Override
        public boolean shouldRemove() {
            return done;
        }
    }

}
