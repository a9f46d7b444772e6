/*
 * Each unpaused frame while the ship is alive, picks the commodity and cargo value multiplier for
 * the weapon and passes them to the inherited advanceAlt reload routine.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

public class CTBCargoReloadSystemEveryFrameEffect extends CTBBaseReloadSystemEveryFrameEffect {

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) {return;}

        if(!weapon.getShip().isAlive())
            return;


        String commodityId = "supplies";
        float cargovaluemulti = 1f;
        boolean fullreload=false;
        float ratemulti=1;

        // The id checks run in order: ids containing the small junk launcher name use metals at
        // 0.05, the large one metals at 0.2, and every other weapon keeps supplies at 1.
        if(weapon.getId().contains("ctb_junklauncher_small")){
            commodityId="metals";
            cargovaluemulti = 0.05f;
        }
        else if(weapon.getId().contains("ctb_junklauncher_large")){
            cargovaluemulti = 0.2f;
            commodityId="metals";
        }

        advanceAlt(engine,weapon,amount,commodityId,fullreload,ratemulti, true, cargovaluemulti);
    }

}
