/*
 * Fires an ammo-reload system from a once-a-second check. The ship must pass
 * CTBModuleAmmoReloaderSys.checkAmmoBox. Then either its ammo box must be reported empty, or the
 * ship must be retreating with an enemy within 2000 units. The system is not triggered while
 * already active or on hulls whose base id contains "ctb_icewalker2".
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.shipsystems.scripts.CTBModuleAmmoReloaderSys;

import org.lwjgl.util.vector.Vector2f;

public class CTBModuleAmmoReloadAI implements ShipSystemAIScript {
    private ShipAPI ship;
    private ShipSystemAPI system;
    private CombatEngineAPI engine;
    /**
     * Seconds since the last check; it resets to 0 after each check whether or not the system
     * fires.
     */
    private float timer = 0;

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir,
                        ShipAPI target) {
        if (engine == null) {
            return;
        }
        if (engine.isPaused() || engine.isCombatOver()) return;
        if (ship == null || !ship.isAlive()) return;
        timer += amount;
        if (timer > 1) {
            timer = 0;
            if (!CTBModuleAmmoReloaderSys.checkAmmoBox(ship)) return;
            boolean enemyNear = !CjyToolClass.getNearbyEnemies(ship, 2000, ship.getLocation(), false).isEmpty();
            // && binds tighter than ||, so this reads as: box empty, or (retreating and enemy
            // near).
            if (CjyToolClass.CTBAmmoBoxIsEmpty(engine, ship.getId()) || ship.isRetreating() && enemyNear) {
                if (!system.isActive() && !ship.getHullSpec().getBaseHullId().contains("ctb_icewalker2")) {
                    ship.useSystem();
                }
                return;
            }
        }
    }

    /**
     * Returns true only when custom data holds a living ship under "CTB_AmmoBox" plus this ship's
     * id and some weapon in a slot whose id contains "RELOAD" is below its maximum ammo.
     */
    boolean checkAmmo(ShipAPI ship) {
        if (CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId()) == null) return false;
        if (!((ShipAPI) CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId())).isAlive()) return false;
        for (WeaponAPI weap : ship.getAllWeapons()) {
            if (weap == null) continue;
            if (!weap.getSlot().getId().contains("RELOAD") || weap.getAmmo() >= weap.getMaxAmmo()) continue;
            return true;
        }
        return false;
    }


    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.ship = ship;
        this.engine = engine;
        this.system = system;
    }
}
