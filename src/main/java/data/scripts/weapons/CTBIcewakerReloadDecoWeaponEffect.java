/*
 * Moves a decorative reload weapon along a path of waypoint slots to refill another weapon's ammo
 * from an ammo box ship. On the first frame it finds the target weapon, whose slot id contains
 * this slot's id and "RELOAD", then gathers hull slots containing this slot's id and "Waypoint"
 * into an ordered path. While idle, if the target is below maximum ammo, it draws rounds from the
 * box into carryAmmo and begins a trip. On a trip it glides and turns from waypoint to waypoint,
 * loads rounds at the last waypoint, and then travels back to the first. A cooldown then counts
 * down the rounds loaded before the next trip can start. Position is shown by moving this weapon's
 * slot location in place.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.CTBAmmoBoxHullMod;
import data.libs.CjyToolClass;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CTBIcewakerReloadDecoWeaponEffect implements EveryFrameWeaponEffectPlugin {
    private boolean init=false;
    private boolean error=false;
    private boolean noweapon=false;
    /**
     * working is true for a whole trip; go is true while travelling out or loading and false while
     * returning.
     */
    private boolean working=false;
    private boolean go=false;
    private WeaponAPI targetWeapon=null;
    private final List<WeaponSlotAPI> waypoints=new ArrayList<>();
    private static final Logger log = Global.getLogger(CTBIcewakerReloadDecoWeaponEffect.class);
    /**
     * reloadNum caps the rounds per trip; reloadingNum counts rounds loaded on this trip and is
     * counted back down during cooldown.
     */
    private int reloadNum=0;
    private int reloadingNum=0;
    private int currentIndex=0;
    private int targetIndex;
    /**
     * Fraction from 0 to 1 of the way from the current waypoint to the target waypoint.
     */
    private float moving=0;
    /**
     * Accumulated reload points; each round loaded costs points equal to the target's damage per
     * shot.
     */
    private float reloading;
    private static final float RELOAD_DAMAGE_PER_SECOND=600f;
    private static final float MOVING_SPEED_MULTI=0.5f;
    private static final float RELOAD_DAMAGE_POINT_ONECE=1200f;
    private int carryAmmo=0;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // noweapon, once set, disables the effect permanently.
        if (engine == null || engine.isPaused()|| noweapon) return;
        if (weapon.getShip()==null || weapon.getSlot()==null ||weapon.getSlot().getId()==null || weapon.getSlot().getId().isEmpty()
                || !weapon.getShip().isAlive() )return;
        if (error){
            log.error("init reload Deco weapon waypoint failed "+weapon.getSlot().getId());
            return;
        }
        if (!init){
            init=true;
            final String slotid=weapon.getSlot().getId();
            Map<Integer,WeaponSlotAPI> map =new HashMap<>();

            for (WeaponAPI weap:weapon.getShip().getAllWeapons()){
                if (weap.getSlot().getId().contains(slotid)&& weap.getSlot().getId().contains("RELOAD")){
                    targetWeapon=weap;
                    break;
                }
            }
            // Weapons with unlimited ammo, or listed as having no ammo storage, are not reloaded.
            if (targetWeapon==null || targetWeapon.getMaxAmmo()==Integer.MAX_VALUE || CTBAmmoBoxHullMod.Weapons_No_Ammo_Storage.contains(targetWeapon.getId())){
                noweapon=true;
                return;
            }
            float damage=targetWeapon.getDerivedStats().getDamagePerShot();
            // Example: with 300 damage per shot a trip carries 1200/300 = 4 rounds; with 2000
            // damage the integer result is 0, raised to 1.
            reloadNum= Math.max(1, (int) (RELOAD_DAMAGE_POINT_ONECE / damage));

            for (WeaponSlotAPI slot:weapon.getShip().getHullSpec().getAllWeaponSlotsCopy()){
                String sid = slot.getId();
                if(sid.contains(slotid)&& sid.contains("Waypoint")){

                    // The waypoint index is the slot id's final character, so ids must end in a
                    // single digit; a repeated digit replaces the earlier slot.
                    int n=Integer.valueOf(sid.substring(slot.getId().length()-1));
                    map.put(n,slot);
                }
            }

            if (map.isEmpty()){
                log.info("empty waypoint "+slotid);
                error=true;
                return;
            }
            // Waypoints are read by index from 0 to size − 1, so they must be numbered without
            // gaps; the slot starts at waypoint 0.
            for (int i = 0; i < map.size(); i++) {
                waypoints.add(map.get(i));
                if (i==0){
                    weapon.getSlot().getLocation().set(map.get(i).getLocation());
                }
            }

        }

        // At zero combat readiness the reload cycle stops where it is.
        float CR=weapon.getShip().getCurrentCR();
        if (CR==0)return;

        if (working){
            if (go){
                if (currentIndex==waypoints.size()-1){
                    // Loading ends when the trip quota is met, the target is full, or nothing is
                    // left to carry; clearing go starts the return.
                    if (reloadingNum==reloadNum || targetWeapon.getAmmo()==targetWeapon.getMaxAmmo() || carryAmmo==0){
                        go=false;
                        reloading=0;
                        moving=0;
                    }else{
                        // At 600 points per second, a weapon with 300 damage per shot gains about
                        // one round every half second.
                        if (reloading>=targetWeapon.getDerivedStats().getDamagePerShot()){
                            carryAmmo--;
                            reloading=0;
                            reloadingNum++;
                            targetWeapon.setAmmo(targetWeapon.getAmmo()+1);
                        }else {
                            reloading+= amount*RELOAD_DAMAGE_PER_SECOND;
                        }
                    }
                }else {
                    targetIndex=Math.min(waypoints.size()-1,currentIndex+1);
                    if (moving < 1) {
                        // Progress rises 0.5 per second, so each leg between waypoints takes about
                        // two seconds.
                        moving = Math.min(1, moving +MOVING_SPEED_MULTI* amount);
                        float x = waypoints.get(targetIndex).getLocation().x - waypoints.get(currentIndex).getLocation().x;
                        float y = waypoints.get(targetIndex).getLocation().y - waypoints.get(currentIndex).getLocation().y;
                        weapon.getSlot().getLocation().set(
                                waypoints.get(currentIndex).getLocation().x + x * moving,
                                waypoints.get(currentIndex).getLocation().y +y*moving);

                    } else {


                        // After a leg, the index advances only once the weapon has turned to the
                        // arrival slot's angle.
                        weapon.getSlot().getLocation().set(waypoints.get(targetIndex).getLocation());
                        if (weaponTurning(weapon,waypoints.get(targetIndex),amount)){
                            currentIndex++;
                            moving = 0;
                        }
                    }
                }
            }else {
                if (currentIndex==0){
                    working=false;
                    reloading=0;
                    moving=0;
                }else{
                    targetIndex=Math.max(0,currentIndex-1);
                    // On the way back, each leg starts only after the weapon has turned to the
                    // destination slot's angle; until then the frame ends here.
                    if (moving==0&& !weaponTurning(weapon,waypoints.get(targetIndex),amount)){
                        return;
                    }

                    if (moving < 1) {
                        moving = Math.max(0, moving +MOVING_SPEED_MULTI* amount);
                        float x = waypoints.get(targetIndex).getLocation().x - waypoints.get(currentIndex).getLocation().x;
                        float y = waypoints.get(targetIndex).getLocation().y - waypoints.get(currentIndex).getLocation().y;
                        weapon.getSlot().getLocation().set(
                                waypoints.get(currentIndex).getLocation().x + x * moving,
                                waypoints.get(currentIndex).getLocation().y +y*moving);

                    }else {
                        weapon.getSlot().getLocation().set(waypoints.get(targetIndex).getLocation());

                        currentIndex--;
                        moving = 0;
                    }
                }
            }
        }else{
            // Cooldown pays back each loaded round at 900 points per second; for example, four
            // rounds of 300 damage take about 4 × 0.33 seconds.
            if (reloadingNum>0){
                if (reloading>=targetWeapon.getDerivedStats().getDamagePerShot()){
                    reloadingNum--;
                    reloading=0;
                    if (reloadingNum==0){
                    }
                }else {
                    reloading+=amount*RELOAD_DAMAGE_PER_SECOND*1.5f;
                }

            }else {
                if (targetWeapon.getAmmo()<targetWeapon.getMaxAmmo()){
                    boolean noammo=false;
                    // Draws one round at a time until reloadNum are carried, the box is missing or
                    // dead, or the box gives nothing.
                    while (carryAmmo<reloadNum && !noammo){
                        if (checkBox(weapon.getShip())  && CjyToolClass.CTBAmmoBoxGetAmmo(engine,weapon.getShip().getId(), CTBAmmoBoxHullMod.getAmmoKey(targetWeapon),1,true)){
                            carryAmmo++;
                        }else {
                            noammo=true;
                        }
                    }
                    // A trip starts only if at least one round was drawn.
                    if (carryAmmo>0){
                        working=true;
                        reloading=0;
                        go=true;
                    }

                }


            }

        }

    }
    /**
     * The ammo box is a ship stored in shared custom data under "CTB_AmmoBox" plus this ship's id;
     * it counts only if it exists and is alive.
     */
    private boolean checkBox(ShipAPI ship){
        if (CjyToolClass.getCustomData().get("CTB_AmmoBox"+ship.getId())!=null && ((ShipAPI) CjyToolClass.getCustomData().get("CTB_AmmoBox"+ship.getId())).isAlive()){
            return true;
        }
        return false;
    }


    private void setAlpha(WeaponAPI weapon,float alpha){
        Color color = weapon.getSprite().getColor();
        color = Misc.setAlpha(color,(int) (alpha * 255f));
        weapon.getSprite().setColor(color);

    }
    /**
     * Turns the weapon toward the slot's angle relative to the ship's facing at 40 degrees per
     * second and returns true once it is within one step; for example, a 30-degree gap at 0.1
     * seconds per frame closes 4 degrees each frame.
     */
    private boolean weaponTurning(WeaponAPI weapon,WeaponSlotAPI targetslot,float amount){
        float angle=CjyToolClass.normalizeAngle(weapon.getCurrAngle()-weapon.getShip().getFacing()-targetslot.getAngle());
        float turn=40*amount;

        if (Math.abs(angle)>turn){
            if (angle>=0){
                float targetFacing=weapon.getCurrAngle()-turn;
                weapon.setCurrAngle(targetFacing);
                weapon.setFacing(targetFacing);
            }else {
                float targetFacing=weapon.getCurrAngle()+turn;
                weapon.setCurrAngle(targetFacing);
                weapon.setFacing(targetFacing);
            }
            return false;
        }else {
            float targetFacing=CjyToolClass.normalizeAngle(targetslot.getAngle()+weapon.getShip().getFacing());
            weapon.setCurrAngle(targetFacing);
            weapon.setFacing(targetFacing);
            return true;
        }

    }
    private boolean weaponTurningBackup(WeaponAPI weapon,WeaponSlotAPI targetslot,float amount){
        float angle=CjyToolClass.normalizeAngle(weapon.getCurrAngle()-targetslot.getAngle());
        float turn=weapon.getTurnRate()*amount;
        if (Math.abs(angle)>turn){
            if (angle>=0){
                weapon.getSlot().setAngle(weapon.getSlot().getAngle()-turn);
            }else {
                weapon.getSlot().setAngle(weapon.getSlot().getAngle()+turn);
            }
            return false;
        }else {
            weapon.getSlot().setAngle(targetslot.getAngle());
            return true;
        }

    }
}
