/*
 * On its first advance call, replaces itself on the same missile with a CTBDanmakuAI set to action
 * "test_0". If building that AI throws a JSON or IO exception, the error is logged at SEVERE and
 * this AI stays in place, so the attempt repeats on the next call.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class CTB_DanmakuTestAI extends CTBBaseMissile {
    
    public CTB_DanmakuTestAI(MissileAPI missile, ShipAPI launchingShip){
        super(missile,launchingShip);
    }
    
    @Override
    public void advance(float amount){
        try {
            CTBDanmakuAI newai = new CTBDanmakuAI(missile,launchingShip);
            newai.setNewAction("test_0");
            missile.setMissileAI(newai);
        } catch (JSONException ex) {
            Logger.getLogger(CTB_DanmakuTestAI.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CTB_DanmakuTestAI.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
