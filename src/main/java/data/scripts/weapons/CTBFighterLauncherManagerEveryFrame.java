/*
 * Runs a carrier's hangar from a launcher weapon. On first use it gathers the ship's runway
 * weapons, orders them farthest-first from the launcher and registers itself with each runway
 * plugin as its tower. Each frame two timers advance. Once per second it lets one waiting fighter
 * take off, and it spawns a new fighter from a reserve that regenerates with combat readiness. For
 * the player's ship it also keeps a hangar status line. The counting and readiness queries are
 * answered from the runway plugins' state, in the same farthest-first order.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.impl.CTBCarrierManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;

public class CTBFighterLauncherManagerEveryFrame implements EveryFrameWeaponEffectPlugin, CTBCarrierManager
{

    /**
     * Runway weapon to its plugin; filled by RunwaysInit and used for every per-runway query.
     */
    private final Map<WeaponAPI, CTBRunwayEveryFrame> runways = new HashMap<>();
    /**
     * The same runways ordered farthest-first from the launcher; every loop scans in this order,
     * so distant runways are filled and launched first.
     */
    private final List<WeaponAPI> runwaylist = new ArrayList<>();
    /**
     * Minimum seconds between fighter spawns, checked against delay2.
     */
    private final float FIGHTERS_SPAWN_DELAY = 1.5F;
    /**
     * Seconds between take-off and launch checks, checked against delay.
     */
    private final float FIGHTERS_TAKEOFF_DELAY = 1F;
    /**
     * 重新填充一个的比例
     */
    private final float FIGHTERS_REGEN_RATE = 0.015F;
    /**
     * 最大储备量
     */
    private int storage = 0;
    /**
     * 当前储备量
     */
    float reload = 0;
    /**
     * Seconds since the last take-off/launch check; reset to zero each time it passes
     * FIGHTERS_TAKEOFF_DELAY.
     */
    float delay = 0;
    /**
     * Seconds since the last spawn attempt, capped at 5.
     */
    float delay2 = 0;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
    {
        if (engine.isPaused())
        {
            return;
        }

        // <editor-fold defaultstate="collapsed" desc="Init">
        {
            if (!weapon.getShip().isAlive())
            {
                return;
            }

            // Initialisation is retried every frame while nothing is collected, so a ship without
            // runways rescans each frame and then leaves at the next check.
            if (runways.isEmpty() || runwaylist.isEmpty())
            {
                RunwaysInit(weapon);
            }

            if (runways.isEmpty() || runwaylist.isEmpty())
            {
                return;
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Regen">
        {
            delay += amount;
            // The cap keeps the timer bounded while no spawn can happen; any value above 1.5
            // already allows a spawn.
            delay2 = Math.min(delay2 + amount, 5);
            if (delay > FIGHTERS_TAKEOFF_DELAY)
            {
                delay = 0;
                //Take off one fighter while the ship system is active and the ship isn't turning
                for (WeaponAPI w : runwaylist)
                {
                    // At most one fighter leaves per check, because the loop stops at the first
                    // runway whose TakeOFF(true) returns true. The ship must have exactly zero
                    // angular velocity and an active system.
                    if (weapon.getShip().getAngularVelocity() == 0f && weapon.getShip().getSystem().isActive() && runways.get(w).TakeOFF(true))
                    {
                        break;
                    }
                }

                //LaunchFighter
                if (!weapon.isDisabled() && CheckRunway() && reload > 1f && delay2 > FIGHTERS_SPAWN_DELAY)
                {
                    // The timer is reset before the point check, so a refused spawn still waits
                    // another 1.5 s before retrying.
                    delay2 = 0;
                    float cost = CjyToolClass.getCombatDataPlugin().getFreeDeployPoints(engine, 2f, weapon.getShip().getOwner());
                    // Only the sign of the returned points matters here; when it is zero or less,
                    // the reserve is kept.
                    if (cost > 0)
                    {
                        reload -= 1f;
                        engine.spawnProjectile(weapon.getShip(), weapon, weapon.getId(), weapon.getLocation(), weapon.getCurrAngle(), weapon.getShip().getVelocity());
                    }
                }
            }
            // Regeneration stops once the reserve reaches storage. At CR 0.7 the gain is 0.015 ×
            // 0.9 = 0.0135 per second, about 74 s per fighter. The last frame can push the reserve
            // slightly past storage.
            if (!weapon.isDisabled() && reload < storage)
            {
                reload += amount * FIGHTERS_REGEN_RATE * (weapon.getShip().getCurrentCR() + 0.2f);
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Status">
        {
            ShipAPI ship = weapon.getShip();
            // Status is shown only when this launcher's ship is the player's ship.
            if (ship != null && ship == engine.getPlayerShip())
            {
                if (!CjyToolClass.getCustomData().containsKey("CTBCarrierStatusData"))
                {
                    // Shared map, keyed by ship, holding the objects used as status keys; it is
                    // created on first need.
                    CjyToolClass.getCustomData().put("CTBCarrierStatusData", new HashMap());
                }
                Map<ShipAPI, Object> StatusDataKey = (Map<ShipAPI, Object>) CjyToolClass.getCustomData().get("CTBCarrierStatusData");
                if (!StatusDataKey.containsKey(ship))
                {
                    // Two distinct key objects give two separate status entries: one for build
                    // progress, one for the spare count.
                    Object[] array = new Object[2];
                    for (int i = 0; i < array.length; i++)
                    {
                        array[i] = new Object();
                    }
                    StatusDataKey.put(ship, array);
                }
                String spritename = Global.getSettings().getSpriteName("CTB_Status", "CTB_Carrier_Icon");
                if (reload < 1)
                {
                    // Below one fighter, build progress is shown as a percent, e.g. 0.456 becomes
                    // 45.
                    int num = (int) (reload * 100);
                    String StatusDataString2 = "战机制造进度 " + num + "%";
                    Global.getCombatEngine().maintainStatusForPlayerShip(((Object[]) StatusDataKey.get(ship))[0], spritename, "机库", StatusDataString2, false);
                }
                else
                {
                    // A reserve of one or more shows the whole number of spare fighters, e.g. 3.8
                    // shows 3.
                    String StatusDataString1 = "备用战机 " + (int) reload;
                    Global.getCombatEngine().maintainStatusForPlayerShip(((Object[]) StatusDataKey.get(ship))[1], spritename, "机库", StatusDataString1, false);
                }
            }
        }
        // </editor-fold>
    }

    /**
     * Rebuilds both runway collections from weapons whose id contains "ctb_carrierunway". Each
     * such weapon's effect plugin must be a CTBRunwayEveryFrame, or the cast throws
     * ClassCastException.
     */
    public void RunwaysInit(WeaponAPI weapon)
    {
        ShipAPI ship = weapon.getShip();
        runways.clear();
        runwaylist.clear();
        List<WeaponAPI> wps = ship.getAllWeapons();
        //collect runways with their distance to the launcher
        final Map<WeaponAPI, Float> tr = new HashMap<>();
        List<WeaponAPI> range = new ArrayList<>();
        for (WeaponAPI rw : wps)
        {
            if (rw == null || !rw.getId().contains("ctb_carrierunway"))
            {
                continue;
            }

            float dis = MathUtils.getDistance(weapon.getLocation(), rw.getLocation());
            range.add(rw);
            tr.put(rw, dis);
            runways.put(rw, (CTBRunwayEveryFrame) rw.getEffectPlugin());
        }

        //build runway list, farthest first
        Collections.sort(range, new Comparator<WeaponAPI>()
        {
            @Override
            public int compare(WeaponAPI a, WeaponAPI b)
            {
                // Sorts by distance from the launcher, ascending; the reverse that follows makes
                // the list farthest-first.
                return Float.compare(tr.get(a), tr.get(b));
            }
        });
        Collections.reverse(range);
        for (WeaponAPI f : range)
        {
            runwaylist.add(f);
        }
        for (WeaponAPI w : runwaylist)
        {
            // Gives each runway a reference back to this manager.
            runways.get(w).setTower(this);
        }

        //set reserve
        reload = runways.size() + 2;
        storage = 2;
    }

    /**
     * True when at least one runway holds no fighter.
     */
    public boolean CheckRunway()
    {
        return getRunway() != null;
    }

    /**
     * Returns the first runway without a fighter in farthest-first order, or null when all are
     * occupied or none exist.
     */
    public WeaponAPI getRunway()
    {
        for (WeaponAPI w : runwaylist)
        {
            if (w == null)
            {
                continue;
            }
            if (!runways.get(w).hasFighter())
            {
                return w;
            }
        }
        return null;
    }

    /**
     * Returns f to the reserve, capped at storage. A reserve above storage is lowered to it, e.g.
     * 4 + 1 with storage 2 becomes 2.
     */
    public void LaunchFailed(float f)
    {
        reload = Math.min(storage, reload + f);
    }

    /**
     * Hands the fighter to the plugin of the given runway weapon, which must be one collected by
     * RunwaysInit.
     */
    public void regist(WeaponAPI weapon, ShipAPI fighter)
    {
        runways.get(weapon).spawnFighter(fighter, weapon);
    }

    @Override
    public int getMaxFighterNum()
    {
        // One fighter per runway, so the maximum equals the runway count.
        return runwaylist.size();
    }

    @Override
    public int getCurrFighterNum()
    {
        int count = 0;
        for (WeaponAPI w : runwaylist)
        {
            if (w == null)
            {
                continue;
            }
            if (runways.get(w).hasFighter())
            {
                count++;
            }
        }
        return count;
    }

    /**
     *
     * @return 0 if none on deck or has no runway.
     */
    @Override
    public int getWaitingForTakeoffNum()
    {
        int count = 0;
        for (WeaponAPI w : runwaylist)
        {
            if (w == null)
            {
                continue;
            }
            if (runways.get(w).TakeOFF(false))
            {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isFullLoaded()
    {
        // With no runways both counts are zero, so this returns true.
        return getWaitingForTakeoffNum() == getMaxFighterNum();
    }

    @Override
    public boolean Ready()
    {
        int count = 0;
        for (WeaponAPI w : runwaylist)
        {
            if (w == null)
            {
                continue;
            }
            if (!runways.get(w).TakeOFF(false))
            {
                if (runways.get(w).hasFighter() && !runways.get(w).isUsingDefauleAI())
                {
                    return false;
                }
            }
            else
            {
                count++;
            }
        }
        return count != 0;
    }
}
