/*
 * Gives a beam weapon its own energy pool that firing drains and the ship's energy core script
 * refills. On the first frame the weapon is in play, the pool is sized to five seconds of the
 * weapon's DPS times a per-weapon cost multiplier, starts full, and the plugin registers itself
 * with the ship's core script. The core script then calls getEnergyReq and EnergyCharge to top the
 * pool up. Draining to zero sets a lockout that blocks firing until the pool is completely full
 * again.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;
import data.scripts.impl.CTBEnergyChargeSys;

import java.util.HashMap;
import java.util.Map;

public class CTBEnergyCoreBeamWeaponEveryFramePlugin implements CTBEnergyChargeSys,EveryFrameWeaponEffectPlugin {

    /**
     * Stored energy. EnergyCharge caps it at energyMax, but the drain in advance has no floor, so
     * it can go below zero.
     */
    private float energyStorage = 0;
    private float energyMax = 100;
    private WeaponAPI thisWeapon = null;
    /**
     * Energy spent per point of damage dealt. It stays 1 unless the weapon id appears in
     * energyMultiMap.
     */
    private float energyPerDamage = 1;
    /**
     * Maps weapon id to energy per damage; ids not listed keep the default of 1.
     */
    private static final Map<String,Float>energyMultiMap = new HashMap<>();

    @Override
    public CTBEnergyCoreScript getEnergyCoreScript(ShipAPI ship, boolean creatnew) {
        return CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship,creatnew);
    }

    @Override
    public void advance(float amount) {

    }

    @Override
    public void EnergyCharge(float charge) {
        energyStorage = Math.min(energyMax,energyStorage+charge);
    }

    @Override
    public float getEnergyReq(float amount) {
        // Requests the room left in the pool, capped at one frame's worth of firing cost. With dps
        // 200, amount 0.1 and multiplier 1 the cap is 20. Needs thisWeapon, which is only set by
        // the first in-play advance.
        return Math.min(energyMax-energyStorage,thisWeapon.getDerivedStats().getDps()*amount*energyPerDamage);
    }

    @Override
    public boolean isFullyCharged() {
        // Exact float comparison works here because EnergyCharge uses Math.min and so lands
        // exactly on energyMax when it fills the pool.
        return energyStorage==energyMax;
    }

    @Override
    public boolean isOverload() {
        return false;
    }

    @Override
    public void Toogle(boolean isActive) {

    }

    /**
     * Lockout set when firing empties the pool; it clears only when the pool is completely full
     * again.
     */
    boolean empty = false;

    static {
        energyMultiMap.put("ctb_chargesys_ionbeam",1.2F);
    }

    @Override
    public void advance(float v, CombatEngineAPI combatEngineAPI, WeaponAPI weaponAPI) {
        if (combatEngineAPI==null){
            return;
        }
        if (combatEngineAPI.isPaused())return;
        if (!combatEngineAPI.isEntityInPlay(weaponAPI.getShip())){
            return;
        }
        // One-time setup on the first in-play frame. With dps 300 and the ion beam's 1.2
        // multiplier, energyMax is 300*5*1.2 = 1800.
        if (thisWeapon==null){
            thisWeapon = weaponAPI;
            if (energyMultiMap.containsKey(weaponAPI.getId()))energyPerDamage = energyMultiMap.get(weaponAPI.getId());
            energyMax = weaponAPI.getDerivedStats().getDps()*5*energyPerDamage;
            energyStorage = energyMax;
            // Registration lets the ship's core script find this weapon and charge it.
            getEnergyCoreScript(weaponAPI.getShip(),true).addWeapon(this);
        }
        // Blocks firing for this frame. The lockout clears on the frame the pool is full, but that
        // frame is still blocked, so firing resumes on the next one.
        if (energyStorage<=0||empty){
            weaponAPI.setForceNoFireOneFrame(true);
            if (empty && energyStorage == energyMax){
                empty = false;
            }
        }
        if (weaponAPI.isFiring()){
            // Drains the same per-frame cost that getEnergyReq uses as its cap.
            energyStorage-=weaponAPI.getDerivedStats().getDps()*v*energyPerDamage;
            if (energyStorage<=0){
                empty = true;
            }
        }
    }
}
