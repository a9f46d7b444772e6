/*
 * Slaves a secondary gun to the weapon in the slot whose id contains "MA 001". On its first armed
 * frame it finds that master and calls hasCover on the master's CTBVentCoolingEveryFrameEffect.
 * Under AI control it force-fires every frame. Under player control it fires whenever the master
 * fires, and the master keeps firing too. When its ammo runs out after firing, the master gets a 3
 * s cooldown and setReady(3f) once.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.List;

public class CTBGunFollowerEveryFrameEffect096 implements EveryFrameWeaponEffectPlugin
{

    private WeaponAPI master;
    /**
     * Marks that this gun has fired, so the master cooldown is applied exactly once when ammo
     * reaches zero.
     */
    private boolean setCooldown = false;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
    {
        if (engine == null)
        {
            return;
        }

        if (engine.isPaused())
        {
            return;
        }

        if (weapon.getAmmo() == 0)
        {
            if (setCooldown)
            {
                setCooldown = false;
                master.setRemainingCooldownTo(3f);
                // The master's effect plugin must be a CTBVentCoolingEveryFrameEffect, or the cast
                // throws ClassCastException.
                CTBVentCoolingEveryFrameEffect effect = (CTBVentCoolingEveryFrameEffect) master.getEffectPlugin();
                effect.setReady(3f);
            }
            return;
        }

        if (master == null)
        {
            master = getMainWeapon(weapon.getShip());
            if (master == null)
            {
                // Without a master, zero ammo keeps the weapon idle in the branch above for the
                // rest of combat.
                weapon.setAmmo(0);
                return;
            }

            CTBVentCoolingEveryFrameEffect effect = (CTBVentCoolingEveryFrameEffect) master.getEffectPlugin();
            effect.hasCover();
        }

        if (weapon.getShip().getShipAI() != null)
        {
            weapon.setForceFireOneFrame(true);
            setCooldown = true;
            return;
        }

        // The master is left firing, so both guns shoot together.
        if (master.isFiring())
        {
            setCooldown = true;
            weapon.setForceFireOneFrame(true);
        }
    }

    /**
     * The last matching slot in list order wins; the match is by substring, not by exact id.
     */
    WeaponAPI getMainWeapon(ShipAPI ship)
    {
        WeaponAPI ret = null;
        List<WeaponAPI> weaps = ship.getAllWeapons();
        for (WeaponAPI weap : weaps)
        {
            if (weap != null && weap.getSlot().getId().contains("MA 001"))
            {
                ret = weap;
            }
        }
        return ret;
    }
}
