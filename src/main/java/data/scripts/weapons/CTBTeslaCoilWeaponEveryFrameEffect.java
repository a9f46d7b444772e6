/*
 * Converts charge collected by a tesla coil into a charge level and into displayed ammo. Charge
 * arrives in the shared reload data under the key ship id + slot id + "charge". Each frame it is
 * moved into the running total under ship id + slot id, and the pending entry is reset to zero.
 * The total is then graded into levels 0 to 6, which are stored as an int and shown as ammo equal
 * to level plus one.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.plugin.CTBAmmoCombatReloadData;

public class CTBTeslaCoilWeaponEveryFrameEffect implements EveryFrameWeaponEffectPlugin {
    private float chargeamount = 0;
    /**
     * Strict lower bounds for levels 1 to 6; a total that exactly equals a bound stays one level
     * lower.
     */
    private final float level1 = 50;
    private final float level2 = 120;
    private final float level3 = 210;
    private final float level4 = 320;
    private final float level5 = 450;
    private final float level6 = 600;

    public CTBTeslaCoilWeaponEveryFrameEffect(){
        super();
    }

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if(engine.isPaused()) return;
        ShipAPI ship = weapon.getShip();
        // Only live ships that are not hulks and whose original owner is not -1 are processed.
        if(ship.getOriginalOwner() != -1 && !ship.isHulk() && ship.isAlive()){
            CTBAmmoCombatReloadData chargedata = CjyToolClass.getCombatDataPlugin().getCTBAmmoCombatReloadData();
            String id = ship.getId() + weapon.getSlot().getId();
            String chargeid = ship.getId() + weapon.getSlot().getId() + "charge";
            // Reading the pending charge and zeroing it in the same frame ensures each deposit is
            // added to the total only once.
            chargeamount = chargedata.GetFloat(chargeid);
            chargedata.updateDataFloat(0,chargeid);
            chargedata.AddDataFloat(chargeamount,id);
            int i = 0;
            // The checks run in ascending order, so the highest bound passed wins. For example, a
            // total of 130 passes 50 and 120 but not 210, giving level 2 and ammo 3.
            if(chargedata.GetFloat(id)>level1)i = 1;
            if(chargedata.GetFloat(id)>level2)i = 2;
            if(chargedata.GetFloat(id)>level3)i = 3;
            if(chargedata.GetFloat(id)>level4)i = 4;
            if(chargedata.GetFloat(id)>level5)i = 5;
            if(chargedata.GetFloat(id)>level6)i = 6;

            chargedata.updateDataInt(i,id);
            weapon.setAmmo(i+1);

        }
    }
}
