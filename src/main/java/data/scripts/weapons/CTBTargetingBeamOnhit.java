/*
 * Records, every frame that a targeting beam touches something, where it hit and what it hit. The
 * data goes into the shared combat data plugin under a key made from the firing ship's id plus the
 * weapon slot id, together with the owner's side. Frames with no damage target leave the previous
 * entry unchanged.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import org.lwjgl.util.vector.Vector2f;

public class CTBTargetingBeamOnhit implements BeamEffectPlugin {

    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        // Ship id plus slot id keeps entries separate for each beam mounted on each ship.
        String key = beam.getSource().getId()+beam.getWeapon().getSlot().getId();
        int owner = beam.getSource().getOwner();
        CombatEntityAPI target =beam.getDamageTarget();
        if(target != null){
            Vector2f loc = beam.getTo();
            dataplugin.setTargetingData(key,loc,owner,target);
        }
    }
}
