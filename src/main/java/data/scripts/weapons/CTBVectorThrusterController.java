/*
 * Each frame this effect finds the ship engine sitting on the weapon's position and swivels that
 * engine's slot angle, so the weapon acts as a vector thruster. The engine search runs once. A
 * match stores this controller in the ship's custom data, and the engine's starting angle becomes
 * the default; no match disables the effect for good. The target is the default plus or minus half
 * the slot arc, picked from the turn and strafe inputs, and a new deflection only takes effect
 * after 0.2 s. The getters let other code read the target, the default, the turn rate and the
 * acceleration state.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;

public class CTBVectorThrusterController implements EveryFrameWeaponEffectPlugin,CTBEngineController{
	/**
	 * Engine found within 1 unit of the weapon; it stays null until found.
	 */
	ShipEngineControllerAPI.ShipEngineAPI CombinedEngine=null;
 	private float engineDefAngle=180;
 	/**
 	 * Set after a search that matched nothing, so the engine list is not scanned again every
 	 * frame.
 	 */
 	boolean noEngine = false;
 	
	@Override
	public float getTarget() {
		return target;
	}
	@Override
	public float getDefault()
	{
		return engineDefAngle;
	}
	
	private float target = 180;
	/**
	 * Copied from the weapon's turn rate when the engine is found. Used as the swivel speed in
	 * degrees per second.
	 */
	private float turnrate = 0;
	/**
	 * turningDelay counts the seconds a deflection has been requested; lastfacing is the target
	 * last committed.
	 */
	float turningDelay =0,lastfacing=0;
	
	 public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
         if (engine == null || engine.isPaused()) {
             return;
         }
         ShipAPI ship =weapon.getShip();
         if(ship==null||!ship.isAlive())return;
         //寻找与发射器位置重合的引擎
         if(CombinedEngine==null&&!noEngine){
         	for(ShipEngineControllerAPI.ShipEngineAPI eng : weapon.getShip().getEngineController().getShipEngines())
         	{
         		if(Misc.getDistance(weapon.getLocation(), eng.getLocation())<1){
         			CombinedEngine=eng;
         			engineDefAngle=CombinedEngine.getEngineSlot().getAngle();
         			// The key is the first two characters of the slot id plus "CTBEngine", so the
         			// slot id needs at least two characters.
         			ship.setCustomData(weapon.getSlot().getId().substring(0, 2)+"CTBEngine", this);//存入对象
         			turnrate=weapon.getTurnRate();
         			break;
         		}
         	}
         	if(CombinedEngine==null)
         	{
         		noEngine=true;
         	}
         }
         if(CombinedEngine==null)return;

         if(CombinedEngine.isDisabled())return;

         ShipEngineControllerAPI Controller =ship.getEngineController();
         // Half the slot arc is the largest deflection to either side. A 30° slot gives ±15°, and
         // a zero arc leaves the engine at its current angle.
         float arc=weapon.getSlot().getArc()*0.5f;
         if(arc==0) return;
         
         float needAngle;
         // Turning wins over strafing. Turning left gives -arc. Strafing left without turning
         // gives +arc and strafing right gives -arc, so with a default of 180 and a 30° arc,
         // turning left aims at 165.
         if (Controller.isTurningLeft()) {
             needAngle = -arc;
         } else if (Controller.isTurningRight()) {
        	 needAngle = arc;
         } else if (Controller.isStrafingLeft()) {
        	 if (Controller.isTurningLeft()) {
        		needAngle = -arc;
        	 }else{
            	needAngle = arc;
        	 }
         } else if (Controller.isStrafingRight()) {
        	 if (Controller.isTurningRight()) {
        		needAngle = arc;
        	 }else{
            	needAngle = -arc;
        	 }     	 
         } else if (Controller.isStrafingLeft()) {
        	 needAngle = -arc;
         } else if (Controller.isStrafingRight()) {
        	 needAngle = arc;
         }else needAngle=0;
 	
         //新的偏转方向需持续0.2秒后才生效
         float newTarget=engineDefAngle+needAngle;
         if(newTarget!=engineDefAngle){
        	 // A changed deflection resets the target to the default and accumulates time. Only
        	 // once 0.2 s has built up does the new target commit; a committed target that stays
        	 // the same applies at once.
        	 if(lastfacing!=newTarget){
        		 if(turningDelay<0.2f){
        			 turningDelay+=amount;
        			 target = engineDefAngle;
        			 lastfacing=engineDefAngle;
        		 }else{
        			 turningDelay=0;
        			 target =newTarget;
        			 lastfacing=newTarget;
        		 }
        	 }else {
        		 turningDelay=0;
        		 target =newTarget;
        	 }
        }else{
       		// No input sends the engine back to its default and clears the delay.
       		target =engineDefAngle;
       		turningDelay=0;
       		lastfacing=engineDefAngle;
        }
        // A remainder smaller than one frame's step snaps straight to the target. Otherwise the
        // angle moves one step toward it; at 60°/s and 0.016 s that step is 0.96°.
        float ang = CjyToolClass.normalizeAngle(CombinedEngine.getEngineSlot().getAngle() - target);
     	if(Math.abs(ang) < getTurnRate()*amount) {CombinedEngine.getEngineSlot().setAngle(target);
     	}else if (ang > 0){
     			float angle =CombinedEngine.getEngineSlot().getAngle() - getTurnRate()*amount;
     			CombinedEngine.getEngineSlot().setAngle(angle);
     	}else{    		
     			float angle  = CombinedEngine.getEngineSlot().getAngle() + getTurnRate()*amount;
     			CombinedEngine.getEngineSlot().setAngle(angle);
     	}
     }

	@Override
	public Acc getAcc(ShipAPI ship) {
		// Forward acceleration is checked first, so it wins over decelerating or backing up.
		if(ship.getEngineController().isAccelerating())return Acc.Acc;
		if(ship.getEngineController().isDecelerating()||ship.getEngineController().isAcceleratingBackwards())return Acc.DeAcc;
		return Acc.None;
	}
	@Override
	public float getTurnRate() {
		return turnrate;
	}
}
