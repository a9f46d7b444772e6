/*
 * Tracks repair drones launched by a weapon, hands out repair jobs and caps the weapon at one
 * round of ammo. Each unpaused frame, advance prunes drones that are dead, hulked or reported
 * removed. After two seconds of elapsed time it switches every surviving drone to work. It lets
 * the inherited advance run only while live drones plus loaded ammo fall short of childnum. Drones
 * enter through addChild; SetWorking assigns a target and IdleReported releases one, both through
 * ChildData, which forwards the state to the drone's AI.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.impl.CTBGenericDroneLauncher;
import data.scripts.ships.ai.CTBRepairDroneAI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CTBRDroneLauncherEveryFrameEffect extends CTBCargoReloadSystemEveryFrameEffect implements CTBGenericDroneLauncher {
    List<ChildData> child_Datas = new ArrayList<>();
    float elapsed = 0f;
    /**
     * Filled by removeChild and emptied by advance, so removeChild never changes child_Datas while
     * it is looping over it; queued entries leave the list on the next unpaused frame.
     */
    private final Set<ChildData> dead = new HashSet<>();
    /**
     * Upper bound on drones in flight plus ammo in the launcher; with the default of 1, a single
     * live drone already blocks the inherited advance.
     */
    private int childnum = 1;
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) {
            return;
        }
        if(weapon.getAmmo()>1){
            weapon.setAmmo(1);
        }
        elapsed += amount;
        Set<ChildData> rm = dead;
       for(ChildData data:child_Datas){
            if (data.isDead()) {
                rm.add(data);
            } else {
                // elapsed is only ever increased, so once two seconds have passed every live drone
                // is told to work again on every frame.
                if (elapsed > 2f)data.getAI().setWork(true);
            }

       }
        for (ChildData data : rm) {
            child_Datas.remove(data);
        }

        dead.clear();
        // Example: childnum 2, one live drone and ammo 1 give 1 + 1 = 2, which is not below 2, so
        // the inherited advance is skipped this frame.
        if(checkChildPlane()+weapon.getAmmo()<childnum){
        super.advance(amount,engine,weapon);
        }

    }
    public void setChildNum(int num){
        childnum = num;
    }
    public void SetWorking(ChildData data,ShipAPI target){
        data.setWorking(true,target);
    }
    public ChildData getChildDataByShip(ShipAPI child){
        for(ChildData data:child_Datas){
            if(data.getShip()==child)return data;
        }
        return null;
    }
    public void UnsetWorking(ShipAPI child){
        ChildData data = getChildDataByShip(child);
        if(data!=null)data.setWorking(false,null);
    }
    public int checkChildPlane(){
        return child_Datas.size();
    }
    public ChildData getIdleChildPlane(){
        for(ChildData data:child_Datas){
            if(!data.isDead()){
                // Reads the raw flag; a drone that died while working is already excluded by the
                // isDead check above.
                if(!data.isWorking){
                    return data;
                }
            }
        }
        return null;
    }

    @Override
    public void addChild(ShipAPI child, CTBRepairDroneAI ai) {
        child_Datas.add(new ChildData(child,ai));
    }

    @Override
    public void removeChild(ShipAPI child) {
        for (ChildData data : child_Datas) {
            if (data.getShip() == child) dead.add(data);
        }
    }
    @Override
    public Set<ShipAPI> getAllChilds(){
        Set<ShipAPI> ships = new HashSet<>();
        for (ChildData data : child_Datas) {
           ships.add(data.getShip());
        }
        return ships;
    }

    @Override
    public void IdleReported(ShipAPI child,ShipAPI target){
       UnsetWorking(child);
    }
    public class ChildData{
        final CTBRepairDroneAI ai;
        final ShipAPI ship;
        ShipAPI Repairing = null;
        boolean isWorking;
        public ChildData(ShipAPI ship,CTBRepairDroneAI ai){
            this.ship = ship;
            this.ai = ai;
        }
        public boolean isWorking(){
            return isWorking&&!isDead();
        }
        public void setWorking(boolean working,ShipAPI target){
            this.isWorking=working;
            this.Repairing = target;
            ai.setNewTargetShip(target);
            ai.setWork(working);
        }
        public ShipAPI getShip(){
            return ship;
        }
        public boolean isDead(){
            if(ship==null)return true;
            return !ship.isAlive()||ship.isHulk();
        }
        public CTBRepairDroneAI getAI(){
            return ai;
        }
    }
}
