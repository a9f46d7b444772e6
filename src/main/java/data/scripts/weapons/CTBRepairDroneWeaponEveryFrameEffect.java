/*
 * Makes a repair drone weapon fix one part of a target ship. A drone AI picks the part and calls a
 * SetArmor, SetEngine or SetWeapon method, which stores the part, the repair mode and the ship.
 * Each shot only sets a flag through onFire. The next advance then applies a repair step for the
 * stored mode and clears the flag. ClearAction drops the stored part and mode once a repair
 * completes or a setter gets a null argument.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.ships.ai.CTBRepairDroneAI;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.entities.SimpleEntity;
import org.lwjgl.util.vector.Vector2f;

public class CTBRepairDroneWeaponEveryFrameEffect implements EveryFrameWeaponEffectPlugin, OnFireEffectPlugin {
    private ShipAPI parent = null;
    /**
     * Counts repair steps applied to the current weapon or engine; after the third step the part
     * is fully repaired.
     */
    private int reptime = 0;
    /**
     * Armor cell as a two-element pair of grid indices, passed straight to the armor grid's
     * getters and setters.
     */
    private int[] TargetArmorCell = null;
    private ShipEngineControllerAPI.ShipEngineAPI TargetEngine = null;
    private WeaponAPI TargetWeapon = null;
    private CTBRepairDroneAI.REPAIRMode RMode = CTBRepairDroneAI.REPAIRMode.NOTHING;
    /**
     * Set by onFire and consumed by advance, so each shot yields at most one armor or weapon
     * repair step.
     */
    private boolean canrepair = false;
    private final String repairsound = "ctb_teslaattack";

    public CTBRepairDroneWeaponEveryFrameEffect() {
        super();
    }
    /**
     * Leaves parent untouched; only the mode, targets and step count are reset.
     */
    public void ClearAction() {
        RMode = CTBRepairDroneAI.REPAIRMode.NOTHING;
        TargetWeapon = null;
        TargetEngine = null;
        TargetArmorCell = null;
        reptime = 0;
    }
    /**
     * Any null argument cancels the current job instead of keeping stale targets; the same rule
     * holds for SetEngine and SetWeapon.
     */
    public void SetArmor(CTBRepairDroneAI.REPAIRMode mode, int[] loc, ShipAPI target){
        if(mode!=null&&loc!=null&&target!=null)
        {
            RMode = mode;
            TargetArmorCell = loc;
            parent = target;
        }
        else
        {
            ClearAction();
        }
    }
    public void SetEngine(CTBRepairDroneAI.REPAIRMode mode, ShipEngineControllerAPI.ShipEngineAPI loc, ShipAPI target){
        if(mode!=null&&loc!=null&&target!=null)
        {
            RMode = mode;
            TargetEngine = loc;
            parent = target;
        }
        else
        {
            ClearAction();
        }
    }
    public void SetWeapon(CTBRepairDroneAI.REPAIRMode mode, WeaponAPI loc, ShipAPI target){
        if(mode!=null&&loc!=null&&target!=null)
        {
            RMode = mode;
            TargetWeapon = loc;
            parent = target;
        }
        else
        {
            ClearAction();
        }
    }

    /**
     * Spawns a purely visual arc with zero damage and zero EMP from the drone to a random point
     * within 10 units of the repair spot.
     */
    public void ApplySpark(Vector2f loc,CombatEngineAPI engine, ShipAPI ship){
        engine.spawnEmpArc(ship,loc,null,new SimpleEntity(MathUtils.getRandomPointInCircle(loc,(float)(Math.random()*10))), DamageType.ENERGY,0,0,10f,
                repairsound,20f, Color.blue,Color.white);
    }

    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null) {
            return;
        }
        if (engine.isPaused()) {
            return;
        }
        if(!weapon.getSpec().isRenderAboveAllWeapons()){
            weapon.getSpec().setRenderAboveAllWeapons(true);
        }
        if(canrepair){
            if(RMode == CTBRepairDroneAI.REPAIRMode.ARMOR){
                HullSize hull = parent.getHullSize();
                float heal = 2f;
                if(hull==HullSize.CAPITAL_SHIP)
                    heal = 5f;
                else if(hull ==HullSize.CRUISER)
                    heal = 4f;
                else if(hull==HullSize.DESTROYER)
                    heal = 3f;
                // The hull-size factor (2 to 5) is scaled by damage per shot, so a cruiser with 10
                // damage per shot gets a base heal of 40.
                heal = weapon.getSpec().getDerivedStats().getDamagePerShot()*heal;
                float x = weapon.getSpec().getDerivedStats().getDamagePerShot()*4f;
                float now = parent.getArmorGrid().getArmorValue(TargetArmorCell[0],TargetArmorCell[1]);
                float max = parent.getArmorGrid().getMaxArmorInCell();
                // The armor cell gains four times damage per shot but never exceeds the per-cell
                // maximum.
                float r = Math.min(max, now + x);
                // The hull heal shrinks with how full the cell already is. With base 40, max 400
                // and now 200, heal is 40*0.5 = 20; with now 300 it is 10, and because the cell is
                // over half full it drops to 9 and 1 energy damage is dealt at the cell.
                heal *= ((max- now)/max);
                heal = (int)heal;
                if(now/max>0.5f) {
                    heal -= 1;
                    engine.applyDamage(parent,parent.getArmorGrid().getLocation(TargetArmorCell[0],TargetArmorCell[1]),1f, DamageType.ENERGY,0f,true,true,weapon.getShip());
                }
                // Hull points are capped at the ship's maximum.
                parent.setHitpoints(Math.min(parent.getMaxHitpoints(),parent.getHitpoints()+heal));
                parent.getArmorGrid().setArmorValue(TargetArmorCell[0],TargetArmorCell[1],r);
                engine.addFloatingDamageText(parent.getArmorGrid().getLocation(TargetArmorCell[0],TargetArmorCell[1]),heal,Color.green,parent,weapon.getShip());
                // An armor repair finishes in a single step, so the job is cleared right away.
                ClearAction();
                canrepair = false;
            }
            else if(RMode == CTBRepairDroneAI.REPAIRMode.WEAPON){
                reptime++;
                // Each step adds 30% of max health, capped 10 below max; the final repair() call
                // brings the weapon back after the third step or once the cap is reached.
                TargetWeapon.setCurrHealth(Math.min(TargetWeapon.getMaxHealth()-10f,TargetWeapon.getMaxHealth()*0.3f+TargetWeapon.getCurrHealth()));
                if(reptime>2||TargetWeapon.getCurrHealth()>=TargetWeapon.getMaxHealth()-10f){
                    TargetWeapon.repair();
                    ClearAction();
                }
                canrepair = false;
            }
            else if(RMode == CTBRepairDroneAI.REPAIRMode.ENGINE){
                reptime++;
                // Adds 25% of max hitpoints per step. Unlike weapon mode, canrepair stays set
                // until the engine is done, so after one shot the engine steps on every frame,
                // finishing on the third step at the latest.
                TargetEngine.setHitpoints(Math.min(TargetEngine.getMaxHitpoints()-10f,TargetEngine.getMaxHitpoints()*0.25f+TargetEngine.getHitpoints()));
                if(reptime>2||TargetEngine.getHitpoints()>=TargetEngine.getMaxHitpoints()-10f){
                    TargetEngine.repair();
                    ClearAction();
                    canrepair = false;
                }
            }
        }
    }
    //发射瞬间指能修理的东西上来了
    public void Repairing(){
        canrepair = true;
    }
    /**
     * Fired projectiles do nothing else; the shot only triggers the next repair step.
     */
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        Repairing();
    }

}
