/*
 * Turns a thruster weapon toward an angle set by a CTBEngineController that is stored in the
 * ship's custom data. The controller's key is the first two characters of the slot id followed by
 * "CTBEngine". The lookup is retried each frame, up to 9999 times, until it is found. The target
 * angle is the controller's target plus the ship facing, plus the slot's offset from the
 * controller's default angle scaled by the acceleration state. The weapon then rotates toward that
 * angle at no more than the controller's turn rate.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;

public class CTBVectorThruster implements EveryFrameWeaponEffectPlugin{

    private CTBEngineController CTBEngine = null;
    int engineCheckCount = 0;
    /**
     * Never assigned; the retry counter alone limits the lookups.
     */
    boolean noEngine = false;
    private float addangle = 0f;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null||engine.isPaused()) {
            return;
        }
        ShipAPI ship = weapon.getShip();
        if((ship == null)||!ship.isAlive()){
            return;
        }
        if(CTBEngine == null&&engineCheckCount<9999)
        {
            // Slot ids must have at least two characters, or substring throws.
            String id = weapon.getSlot().getId().substring(0,2)+"CTBEngine";
            if(weapon.getShip().getCustomData().containsKey(id))
            {
                CTBEngine = (CTBEngineController) weapon.getShip().getCustomData().get(id);
                // Normalized slot offset from the controller's default angle, computed once when
                // the controller is found.
                addangle = CjyToolClass.normalizeAngle(weapon.getSlot().getAngle()-CTBEngine.getDefault());
            }
            if(CTBEngine == null)
                engineCheckCount++;
        }
        if(CTBEngine == null)
            return;
        float target = CTBEngine.getTarget();

        // The offset is scaled by 2.5 when decelerating, dropped when accelerating, and scaled by
        // 1.5 otherwise.
        if(CTBEngine.getAcc(ship)== CTBEngineController.Acc.DeAcc)
            target += addangle*2.5f+ship.getFacing();
        else if(CTBEngine.getAcc(ship)== CTBEngineController.Acc.Acc)
            target +=ship.getFacing();
        else
            target += addangle*1.5f+ship.getFacing();

        // turn toward the target angle, at most turn rate per second
        float ang = CjyToolClass.normalizeAngle(weapon.getCurrAngle()-target);
        // Snaps to the target when it is within this frame's turn budget. With a turn rate of 90
        // and amount 0.1 the budget is 9 degrees, so a 20-degree difference moves 9 degrees this
        // frame instead.
        if(Math.abs(ang)<CTBEngine.getTurnRate()*amount)
        {
            weapon.setFacing(target);
        }
        else
        {
            // A positive normalized difference means the weapon is past the target, so it rotates
            // back by the budget.
            if(ang>0)
            {
                float angle = weapon.getCurrAngle()-CTBEngine.getTurnRate()*amount;
                weapon.setFacing(angle);
            }
            else
            {
                float angle = weapon.getCurrAngle()+CTBEngine.getTurnRate()*amount;
                weapon.setFacing(angle);
            }
        }
    }
}
