/*
 * Launches flares from a weapon when either of two triggers fires. The first is an active ship
 * system listed in FIRE_WITH_SYSTEM. The second is a hostile missile found closing on the ship;
 * the weapon registers itself as a projectile filter with CTBCombatEntityChecker for that. The
 * projectile-side advance sets hasThread, and the weapon-side advance reads it to decide whether
 * to fire. A countdown timer then paces shots into bursts and reloads, and ammo is drawn down by
 * hand. shouldRemove2 ends the registration once the ship is gone or dead.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.weapons.ai.CTBRadarGuideMissileAI;

import java.util.HashSet;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;

public class CTBFlareDecoEveryFrameEffect implements EveryFrameWeaponEffectPlugin,CTBCombatEntityChecker.CTBProjFilter
{
    /**
     * Countdown until the next flare may launch; it is clamped at -1 so it never runs far
     * negative.
     */
    private float timer = 0f;
    /**
     * Flares fired in the current threat burst.
     */
    private int burst = 0;
    private static final int BURST_SIZE = 5;
    /**
     * Gap between flares inside a threat burst.
     */
    private static final float BURST_DELAY = 0.1f;
    /**
     * Gap between flares while the non-Deco system drives firing; no burst pause applies.
     */
    private static final float SYS_BURST_DELAY = 0.5f;
    /**
     * Pause after a full burst of BURST_SIZE flares.
     */
    private static final float FIRE_DELAY = 6f;
    private static final Set<String> FIRE_WITH_SYSTEM = new HashSet<>();
    private boolean init = false;
    /**
     * The launcher weapon, stored at registration and used by the projectile-side checks.
     */
    private WeaponAPI SourceWeapon;

    static 
    {
        FIRE_WITH_SYSTEM.add("CTBBurndrive");
        FIRE_WITH_SYSTEM.add("CTBBurndriveDeco");
    }

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
    {
        if (engine == null || engine.isPaused() || engine.isCombatOver())
        {
            return;
        }

        ShipAPI ship = weapon.getShip();
        if (ship == null || !ship.isAlive() || ship.isHulk() || ship.getFluxTracker().isOverloadedOrVenting())
        {
            return;
        }

        timer = Math.max(-1f, timer - amount);
        // With no ammo nothing fires, but the timer above still counts down.
        if (weapon.getAmmo() == 0)
        {
            return;
        }

        boolean fire = false;
        boolean systemfire = false;

        //判断是否有引擎系统而开火
        if (ship.getSystem() != null && FIRE_WITH_SYSTEM.contains(ship.getSystem().getId()) && ship.getSystem().isActive())
        {
            fire = true;
            // CTBBurndrive fires at the system pace. CTBBurndriveDeco fires only in the IN or
            // ACTIVE states and uses threat burst timing; the empty branch keeps fire true for
            // those states.
            if (!ship.getSystem().getId().contains("CTBBurndriveDeco"))
            {
                systemfire = true;
            }
            else if (ship.getSystem().getState() == ShipSystemAPI.SystemState.IN || ship.getSystem().getState() == ShipSystemAPI.SystemState.ACTIVE)
            {
            }
            else
            {
                fire = false;
            }
        }
        else
        {
            // Registration happens on the first frame the system branch is not taken, and that
            // frame returns without firing. The key joins ship id and slot id, so each launcher
            // slot gets its own entry.
            if (!init)
            {
                init = true;
                SourceWeapon = weapon;
                CTBCombatEntityChecker.getInstance().addProjFilter(weapon.getShip().getId()+weapon.getSlot().getId(),this);
                return;
            }
               
            if (hasThread)
            {
                fire = true;
            }
        }
        
        
        
        // Threat timeline: five flares 0.1 s apart, then a 6 s pause. Under the system, one flare
        // every 0.5 s.
        if (fire && timer <= 0)
        {
            weapon.setAmmo(weapon.getAmmo() - 1);
            // Adds a random spread of up to 15 degrees either side of the weapon's facing.
            float randomAngle = (float) (Math.random() - 0.5) * 30f;
            // Always spawns the "flarelauncher1" projectile, whatever this weapon's own id is.
            engine.spawnProjectile(ship, weapon, "flarelauncher1", weapon.getLocation(), weapon.getCurrAngle() + randomAngle, ship.getVelocity());
            Global.getSoundPlayer().playSound("launch_flare_1", 1f, 1f, weapon.getLocation(), ship.getVelocity());
            burst++;
            if (systemfire)
            {
                burst = 0;
                timer = SYS_BURST_DELAY;
            }
            else
            {
                if (burst < BURST_SIZE)
                {
                    timer = BURST_DELAY;
                }
                else
                {
                    burst = 0;
                    timer = FIRE_DELAY;
                }
            }
        }
    }//AdvanceEnd
    
    /**
     * Threat flag for the current frame. It is cleared on the first projectile of a frame, and
     * once set it skips further checks until the next frame.
     */
    boolean hasThread = false;
    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame)
    {
        if(isFirstInFrame)
            hasThread = false;
        if(hasThread)
            return;//already detected
        if(SourceWeapon==null || SourceWeapon.getShip()==null || !SourceWeapon.getShip().isAlive())
            return;
        
        if(projectile==null || !(projectile instanceof MissileAPI))
            return;
        
        MissileAPI missile = (MissileAPI)projectile;
        // Friendly missiles and flares never count as threats.
        if(missile.getOwner()==SourceWeapon.getShip().getOwner() || missile.isFlare() || missile.isDecoyFlare())
            return;
        
        boolean old = false;
        if(!old)
        {
            // Defaults for other missile types: alarm within 2 s of travel, inside a 60-degree
            // cone. Heatseeker and circle-target missiles use a 180-degree cone. Radar-guided
            // missiles use 3 s and 180 degrees, and other guided missiles use 120 degrees.
            float warningTime = 2;
            float effectAngle = 60;
            if(missile.getSpec().getTypeString().equals("HEATSEEKER") || missile.getSpec().getTypeString().equals("CIRCLE_TARGET"))
                {warningTime = 2;effectAngle = 180;}
            else if(missile.getSpec().getTypeString().equals("MISSILE") || missile.getSpec().getTypeString().equals("MIRV"))
            {
                if (missile.getMissileAI() instanceof CTBRadarGuideMissileAI)
                {
                    warningTime = 3;
                    effectAngle = 180;
                }
                else
                {
                    effectAngle = 120;
                }
            }
            //Shortcut distance,
            float dist = Misc.getDistance(SourceWeapon.getLocation(),projectile.getLocation());
            float speed = projectile.getVelocity().length();
            // The missile counts only if it could cover the distance within the warning time, e.g.
            // at 600 units/s with 2 s it must be closer than 1200.
            if(dist < speed*warningTime)
            {   
                //front angle
                float threatAngle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(SourceWeapon.getLocation(), projectile.getLocation()) - SourceWeapon.getCurrAngle());
                if(Math.abs(threatAngle) < effectAngle)
                {
                    // Tolerance angle from the ship's collision radius, e.g. radius 100 at
                    // distance 200 gives acos(0.5) = 60 degrees. When the distance is below the
                    // radius, acos returns NaN and the test below is false.
                    float angle = (float)Math.abs(Math.toDegrees(Math.acos(SourceWeapon.getShip().getCollisionRadius()/dist)));
                    // How far the missile's heading deviates from the direction pointing at the
                    // ship's center.
                    float facing = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getFacing(projectile.getVelocity()) - VectorUtils.getAngle(projectile.getLocation(), SourceWeapon.getShip().getLocation())));
                    if(facing < angle)
                    {
                        hasThread = true;
                    }
                }
            }
        }
        else
        {
            if(Misc.getDistance(missile.getLocation(), SourceWeapon.getLocation()) < SourceWeapon.getRange())
            {
                float activeAngle = 90;
                if(missile.isMine() || missile.isFading() || missile.isFizzling() || missile.isMinePrimed())
                    activeAngle=45;

                float angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(SourceWeapon.getLocation(), missile.getLocation()));
                float velangle = CjyToolClass.normalizeAngle(VectorUtils.getFacing(missile.getVelocity()));
                velangle = CjyToolClass.normalizeAngle(velangle - angle - 180);
                velangle = Math.abs(velangle);

                angle = CjyToolClass.normalizeAngle(SourceWeapon.getCurrAngle())-angle;
                angle = Math.abs(CjyToolClass.normalizeAngle(angle));

                float actRange = ((90-angle)/90f + .5f)*SourceWeapon.getRange();
                if(Misc.getDistance(missile.getLocation(), SourceWeapon.getLocation()) < actRange && velangle < activeAngle)
                {
                    hasThread = true;
                }
            }
        }
    }

    @Override
    public boolean shouldRemove2(float amount)
    {
        // Asks the checker to drop this filter once the source weapon's ship is missing or dead.
        return SourceWeapon==null || SourceWeapon.getShip()==null || !SourceWeapon.getShip().isAlive();
    }

    @Override
    public void Remove2() {}
}
