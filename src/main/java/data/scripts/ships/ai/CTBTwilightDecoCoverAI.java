/*
 * Runs a short-lived ship that closes on an enemy and then destroys itself. For the first WAIT
 * seconds of unpaused time it thrusts forward and steers through easyFly toward the nearest enemy,
 * dropping and re-acquiring the target when it dies or leaves play. After that it makes one
 * switch, using its system and colliding as a normal ship, then bleeds hitpoints until it blows
 * itself up. The remaining plugin methods do nothing or return fixed values.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

import data.libs.CjyToolClass;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBTwilightDecoCoverAI implements ShipAIPlugin{   
	private final ShipwideAIFlags flags = new ShipwideAIFlags();
	ShipAPI ship;
	/**
	 * Seconds of combat time, summed from the amount values passed to advance.
	 */
	private static final float WAIT=2;

	float timer =0f;
	float damageTimer=0f;

	boolean done = false;
	boolean init = false;

	public CTBTwilightDecoCoverAI(ShipAPI ship){
		this.ship = ship;
	}

	ShipAPI target = null;
	public void advance(float amount){
		CombatEngineAPI engine = Global.getCombatEngine();

		if (engine == null || done)return;

		// Don't do anything while the game is paused
		if (engine.isPaused()) return;

		// No shipAI for disabled ships
		if (!ship.isAlive() ||ship == null) return;

		// Counts only unpaused frames, because the paused case returned above.
		timer+=amount;

		if (timer<WAIT){
			ship.giveCommand(ShipCommand.ACCELERATE, ship, 0);

			if (target==null)  target = CjyToolClass.getNearestEnemy(ship, true);
			else if (target!=null){

				if (!target.isAlive()||target.isHulk()||!engine.isEntityInPlay(target)) {
					target=null;
				}
			}

			if (target != null)easyFly();

			return;
		}
		else {
			// The init flag limits the system use and collision change to the first frame on which
			// timer reaches WAIT.
			if (!init){
				ship.useSystem();
				ship.setCollisionClass(CollisionClass.SHIP);
				init=true;
			}
		}
		// After the wait, slowly drain hull and finally destroy the decoy
		damageTimer+=amount;
		// Each step fires after just over half a second and removes 1 hitpoint. A ship with 25
		// hitpoints needs 20 steps, about 10 seconds, to reach 5, and the next step applies 1000
		// high-explosive damage to itself.
		if (damageTimer>0.5f){
			damageTimer=0;
			if (ship.getHitpoints()>5f)ship.setHitpoints(ship.getHitpoints()-1f);
			else engine.applyDamage(ship,ship.getLocation(), 1000f,DamageType.HIGH_EXPLOSIVE,0f,true,false,null);
		}
	}
	static final Vector2f ZERO = new Vector2f();
	void easyFly(){ // crude approximation of skilled maneuvering toward the target

		CombatEntityAPI other = ship;
		float aVel = other.getAngularVelocity();
		float turnAngle = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(
									ship.getLocation(), target.getLocation()));
		float step = Math.abs(turnAngle);
		float maxSpeed = ship.getMaxSpeed();
		Vector2f v = new Vector2f(ship.getVelocity());

		// v is a copy of the velocity with a minimum length. Below a quarter of max speed it
		// becomes half max speed along the facing; below half it is scaled up to half.
		if (v.length()<=maxSpeed*0.5f){
			if (v.length()<=maxSpeed*0.25f){
				v.set(maxSpeed*0.5f,0);
				VectorUtils.rotate(v, ship.getFacing(), v);

			}else
				v.scale((maxSpeed*0.5f)/v.length());
		}


		// Braking test: aVel squared over turn acceleration estimates the angle still needed to
		// stop turning. With aVel 30 and acceleration 60 that is 15 degrees, so a 40 degree gap
		// keeps the ship turning toward the target. A smaller gap turns it against its spin.
		if (step>(aVel*aVel)/ship.getTurnAcceleration()){
			ship.giveCommand((turnAngle<0)?ShipCommand.TURN_RIGHT:ShipCommand.TURN_LEFT, target.getLocation(), 1);
		} else{
			ship.giveCommand((aVel>0)?ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, target.getLocation(), 1);
			float angle = VectorUtils.getAngle(ZERO,v);
			float da = MathUtils.getShortestRotation(ship.getFacing(),angle);
			// When the adjusted velocity points more than 20 degrees off the facing, the ship
			// strafes to the side.
			if(Math.abs(da)>20){
				ship.giveCommand((da<0)?ShipCommand.STRAFE_LEFT:ShipCommand.STRAFE_RIGHT, target.getLocation(), 1);
			}

		}
	}

	public void setDoNotFireDelay(float amount) {
	}

	public void forceCircumstanceEvaluation() {
	}

	public boolean needsRefit() {
		return false;
	}

	public ShipwideAIFlags getAIFlags() {
		return flags;
	}

	public void cancelCurrentManeuver() {
	}

	public ShipAIConfig getConfig() {
		return null;
	}
}
