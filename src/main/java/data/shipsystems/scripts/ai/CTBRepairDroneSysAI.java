/*
 * Decides when a drone launcher ship system should be used to send repair drones out or call them
 * back. advance looks at the current drone orders. While drones are recalled, it launches them
 * once a throttled scan of engines, weapons and armor finds damage. Otherwise it waits for the
 * idle flag kept per ship through CTBRepairSysDroneAI. For any other system type it simply keeps
 * the system switched on.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.ships.ai.CTBRepairSysDroneAI;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class CTBRepairDroneSysAI implements ShipSystemAIScript {
    private ShipSystemAPI system;
    private CombatEngineAPI engine;
    private ShipwideAIFlags flags;
    private ShipAPI ship;

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.engine = engine;
        this.system = system;
        this.ship = ship;
        this.flags = flags;
        // Clears this ship's idle flag in the per-ship state that CTBRepairSysDroneAI reads, so
        // advance acts only once the flag is set true again.
        CTBRepairSysDroneAI.setIdle(ship, false);
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        if (engine == null) return;
        if (engine.isPaused()) return;

        if (system instanceof DroneLauncherShipSystemAPI) {
            DroneLauncherShipSystemAPI sys = (DroneLauncherShipSystemAPI) system;
            if (sys.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
                if (needRepair(amount)) {
                    ship.useSystem();
                }
            } else {
                if (CTBRepairSysDroneAI.getIdle(ship)) {
                    // Clearing the flag straight after use means one idle report causes one use of
                    // the system, not one per frame.
                    ship.useSystem();
                    CTBRepairSysDroneAI.setIdle(ship, false);
                }
            }
        } else {
            // Any system that is not a drone launcher is used whenever it is not active.
            if (!system.isActive()) {
                ship.useSystem();
            }
        }
    }

    /**
     * Seconds gathered since the last damage scan; it persists across calls so the scan is
     * throttled.
     */
    float checktimer = 0f;

    private boolean needRepair(float amount) {
        // Frame time adds up until it reaches one second, and the scan runs on the next call after
        // that. With 0.25 s frames, four calls return false and the fifth one scans.
        if (checktimer < 1f) {
            checktimer += amount;
        } else {
            checktimer = 0f;

            List<ShipEngineControllerAPI.ShipEngineAPI> engines = ship.getEngineController().getShipEngines();
            for (ShipEngineControllerAPI.ShipEngineAPI eng : engines) {
                if (eng != null) {
                    // && binds tighter than ||, so an engine counts if it is below 70% hitpoints,
                    // or if it is disabled but not permanently.
                    if (eng.getHitpoints() < eng.getMaxHitpoints() * 0.7F ||
                            eng.isDisabled() && !eng.isPermanentlyDisabled()) {
                        return true;
                    }
                }
            }

            List<WeaponAPI> weapons = ship.getAllWeapons();
            for (WeaponAPI weapon : weapons) {
                if (weapon != null) {
                    if (weapon.isDisabled()) {
                        return true;
                    }
                }
            }

            ArmorGridAPI grid = ship.getArmorGrid();
            // The raw array is read only for its size, and cells[0] requires at least one row.
            float[][] cells=grid.getGrid();
            float x=cells.length;
            float y=cells[0].length;
            for (int j = 0; j<y; j++) {
                for (int i = 0; i<x; i++) {
                    if (grid.getArmorValue(i,j) < grid.getMaxArmorInCell() * 0.5f
                            && CjyToolClass.isPointWithinBounds(grid.getLocation(i,j),ship,10f)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
