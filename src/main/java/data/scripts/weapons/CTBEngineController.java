/*
 * Contract for engine controllers: target, default and turn-rate values, plus per-ship
 * acceleration state.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.ShipAPI;

public interface CTBEngineController {


    enum Acc{
        Acc, DeAcc,None
    }

    //getter
    float getTarget();
    float getDefault();
    float getTurnRate();

    Acc getAcc(ShipAPI ship);
}
