/*
 * Refills ammo for charge-system guns from an energy pool that the ship's energy core script tops
 * up. On the first in-play frame the pool is sized to cost-per-round times max ammo, starts full,
 * and the plugin registers with the core script. While ammo is below max and the pool holds at
 * least one round's cost, a reload timer advances; when the timer times the weapon's reload rate
 * times a multiplier reaches 1, one round is added and its cost is paid. The core script's charge
 * requests are capped by the weapon's chargerate per second. All three tables are keyed by weapon
 * id, and each weapon using this plugin must be listed in them.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.impl.CTBEnergyChargeSys;

import java.util.HashMap;
import java.util.Map;

public class CTBEnergyCoreReloadEveryFramePlugin implements CTBEnergyChargeSys, EveryFrameWeaponEffectPlugin {

    public CTBEnergyCoreReloadEveryFramePlugin()
    {
    }


    /**
     * Current pool. EnergyCharge caps it at energymaxstorage.
     */
    private float energystorage = 100;
    private float energymaxstorage = 100;
    private WeaponAPI thisweapon = null;
    /**
     * Seconds collected toward the next round. It only grows while a round can be paid for.
     */
    private float reloading = 0;


    public CTBEnergyCoreScript getEnergyCoreScript(ShipAPI ship,boolean creatnew) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        return dataplugin.getEnergyCoreScript(ship,creatnew);
    }

    @Override
    public void advance(float v,CombatEngineAPI combatEngineAPI, WeaponAPI weaponAPI) {
        if (combatEngineAPI==null){
            return;
        }
        if (combatEngineAPI.isPaused())return;
        if (!combatEngineAPI.isEntityInPlay(weaponAPI.getShip())){
            return;
        }

        if (thisweapon == null) {
            thisweapon = weaponAPI;
            // For example, ctb_chargesys_gun_AA with max ammo 20 gives 10*20 = 200.
            energymaxstorage = costmap.get(weaponAPI.getId())*weaponAPI.getMaxAmmo();
            energystorage = energymaxstorage;
            CTBEnergyCoreScript weaponAPI1 = getEnergyCoreScript(weaponAPI.getShip(),true);
            weaponAPI1.addWeapon(this);
        }

        if (weaponAPI.getMaxAmmo()>weaponAPI.getAmmo())
        {
            // When the pool cannot cover one round, the timer stops without resetting and resumes
            // once the core script recharges the pool.
            if (energystorage>=costmap.get(weaponAPI.getId()) && weaponAPI.getMaxAmmo()>weaponAPI.getAmmo())
            {
                reloading+=v;
                // The multiplier is 1.5 normally and 1 on ships with the CTBCorePowerLimit hull
                // mod.
                float i =1.5F;
                if (weaponAPI.getShip().getVariant().hasHullMod("CTBCorePowerLimit")){
                    i = 1;
                }
                // Example: ctb_chargesys_gun_small has rate 8, so with 1.5 a round arrives after
                // 1/12 s of collected time, or 1/8 s under the power limit.
                // ctb_chargesys_gun_large, at 0.4*1.5, needs about 1.67 s.
                float reloading_ = reloading*reloadrate.get(weaponAPI.getId())*i;
                if (reloading_>=1)
                {
                    // Resetting to zero throws away any time past the threshold, so at most one
                    // round is added per frame.
                    reloading = 0;
                    weaponAPI.setAmmo(weaponAPI.getAmmo()+1);
                    energystorage-=costmap.get(weaponAPI.getId());
                }
            }
        }
    }

    /**
     * Energy cost of one round, per weapon id.
     */
    private static final Map<String,Float> costmap = new HashMap<String,Float>();
    /**
     * Reload speed factor per weapon id; see the timer math in advance.
     */
    private static final Map<String,Float> reloadrate = new HashMap<String,Float>();
    /**
     * Most energy per second the weapon may ask the core script for.
     */
    private static final Map<String,Float> chargerate = new HashMap<String,Float>();

    static {
        costmap.put("ctb_chargesys_gun_small", 70F);
        reloadrate.put("ctb_chargesys_gun_small", 8F);
        chargerate.put("ctb_chargesys_gun_small", 140F);
        costmap.put("ctb_chargesys_gun_small_dual", 70F);
        reloadrate.put("ctb_chargesys_gun_small_dual", 12F);
        chargerate.put("ctb_chargesys_gun_small_dual", 280F);
        costmap.put("ctb_chargesys_gun_AA", 10F);
        reloadrate.put("ctb_chargesys_gun_AA", 5F);
        chargerate.put("ctb_chargesys_gun_AA", 75F);
        costmap.put("ctb_chargesys_gun_AA2", 10F);
        reloadrate.put("ctb_chargesys_gun_AA2", 10F);
        chargerate.put("ctb_chargesys_gun_AA2", 150F);
        costmap.put("ctb_chargesys_gun_large", 1000F);
        reloadrate.put("ctb_chargesys_gun_large", 0.4F);
        chargerate.put("ctb_chargesys_gun_large", 200F);
        costmap.put("ctb_chargesys_gun_large2", 1000F);
        reloadrate.put("ctb_chargesys_gun_large2", 0.4F);
        chargerate.put("ctb_chargesys_gun_large2", 200F);
        costmap.put("ctb_chargesys_kineticblaster", 700F);
        reloadrate.put("ctb_chargesys_kineticblaster", 0.8F);
        chargerate.put("ctb_chargesys_kineticblaster", 300F);
    }

    @Override
    public void advance(float v) {

    }

    @Override
    public void EnergyCharge(float charge) {
        // Adds the charge, then clamps to the maximum, so overcharge is lost.
        energystorage+=charge;
        energystorage=Math.min(energymaxstorage,energystorage);
    }

    @Override
    public float getEnergyReq(float amount) {

        // Asks for what the missing rounds cost beyond the stored energy, capped at one frame of
        // chargerate and never negative. Example: gun_small with 3 rounds missing, storage 100 and
        // amount 0.1 gives min(210-100, 0.1*140) = 14; with storage 300 it gives 0.
        int req = thisweapon.getMaxAmmo() - thisweapon.getAmmo();
        float need = Math.min(req * costmap.get(thisweapon.getId())-energystorage,amount*chargerate.get(thisweapon.getId()));
        return Math.max(need,0);
    }

    @Override
    public boolean isFullyCharged() {
        // True once stored energy covers every missing round. Example: 2 missing rounds at 70 is
        // 140, so storage 150 counts as full even below the maximum.
        float need = (thisweapon.getMaxAmmo() - thisweapon.getAmmo()) * costmap.get(thisweapon.getId())-energystorage;
        if (need<0){
            need = 0;
        }
        return Math.max(need,0) == 0;
    }

    @Override
    public boolean isOverload() {
        return false;
    }

    public void Toogle(boolean toggle)
    {
    }
}
