/*
 * Moves a station module back and forth along waypoint slots on its parent ship, carrying rounds
 * from the parent's ammo boxes to one parent weapon whose slot id contains the module's slot id
 * and "RELOAD". Each frame, advanceInCombat sets up the module once and then runs a small state
 * machine. At the start point the module draws rounds through CjyToolClass.CTBAmmoBoxGetAmmo,
 * travels waypoint by waypoint to the last one, loads rounds into the weapon, and comes back.
 * Per-module state lives in maps keyed by the module ship, shared by every module this hull mod
 * instance serves and cleared when combat ends. Position is kept as a parent-relative offset and
 * turned into world coordinates at the end of each frame.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import data.libs.CjyToolClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CTBReloaderModule extends BaseHullMod{
	
	/**
	 * Loading progress gained per second at the last waypoint. A round is added once progress
	 * reaches the weapon's damage per shot, so a 300-damage round takes 0.5 s.
	 */
	private static final float RELOAD_DAMAGE_PER_SECOND = 600;
	/**
	 * Fraction of one leg covered per second, so every leg takes 2 s whatever its length.
	 */
	private static final float MOVING_SPEED_MULTI = 0.5f;
	/**
	 * Damage budget for one trip; the rounds carried per trip are this divided by damage per shot.
	 */
	private static final float RELOAD_DAMAGE_POINT_ONECE = 1200;
	/**
	 * Degrees per second the module turns to match a waypoint slot's angle.
	 */
	private static final float MODULE_TURN_RATE = 10f;
	private enum MoveDir {
		LEFT,RIGHT,STAY
	};
	/**
	 * Parent weapon this module feeds; a missing entry means setup has not run yet.
	 */
	private final Map<ShipAPI,WeaponAPI> targetWeapons = new HashMap<ShipAPI,WeaponAPI>();
	/**
	 * Set to true when setup fails, after which the module is ignored for the rest of combat.
	 */
	private final Map<ShipAPI, Boolean> initFailed = new HashMap<ShipAPI,Boolean>();
	private final Map<ShipAPI,Integer> reloadNum = new HashMap<ShipAPI,Integer>();
    
	/**
	 * Waypoint slots ordered by the digit that ends their ids. Index 0 is the start, where ammo is
	 * drawn, and the last index is where loading happens.
	 */
	private final Map<ShipAPI,List<WeaponSlotAPI>> waypoints = new HashMap<ShipAPI,List<WeaponSlotAPI>>();
	private final Map<ShipAPI, Boolean> working = new HashMap<ShipAPI,Boolean>();
	/**
	 * True on the outbound leg and false on the way back; only read while working is true.
	 */
	private final Map<ShipAPI, Boolean> go = new HashMap<ShipAPI,Boolean>();
	/**
	 * Index of the waypoint the module last reached.
	 */
	private final Map<ShipAPI,Integer> currentIndex = new HashMap<ShipAPI,Integer>();
	/**
	 * Rounds loaded on this trip; counted back down to 0 at the start before the next fetch.
	 */
	private final Map<ShipAPI,Integer> reloadingNum = new HashMap<ShipAPI,Integer>();
	/**
	 * Rounds in hand; any left over stay for the next trip.
	 */
	private final Map<ShipAPI,Integer> carryAmmo = new HashMap<ShipAPI,Integer>();
	private final Map<ShipAPI,Integer> targetIndex = new HashMap<ShipAPI,Integer>();
	/**
	 * Accumulated progress, compared against the weapon's damage per shot.
	 */
	private final Map<ShipAPI,Float> reloading = new HashMap<ShipAPI,Float>();
	/**
	 * Progress from 0 to 1 along the current leg.
	 */
	private final Map<ShipAPI,Float> moving = new HashMap<ShipAPI,Float>();
	/**
	 * Current parent-relative position of the module.
	 */
	private final Map<ShipAPI,Vector2f> offset = new HashMap<ShipAPI,Vector2f>();
	
	/**
	 * Called when combat is over, so entries keyed by ships of the finished battle are dropped.
	 */
	private void clearData() {
		initFailed.clear();
		reloadNum.clear();
		targetWeapons.clear();
		waypoints.clear();
		working.clear();
		go.clear();
		currentIndex.clear();
		reloadingNum.clear();
		carryAmmo.clear();
		reloading.clear();
		moving.clear();
		targetIndex.clear();
		offset.clear();
	}
	
    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {  
    	// 模块沿路点往返：从弹药箱取弹，运到终点为母舰对应武器装填，再返回起点
    	CombatEngineAPI engine = Global.getCombatEngine();
        String id = "CTBReloadModule";
        // Only station modules have a station slot; other ships and paused frames are skipped.
        if (engine == null || ship.getStationSlot()==null) return;
        if (engine.isPaused()) return;
        String slotid = ship.getStationSlot().getId();
        ShipAPI parent = ship.getParentStation();
        if (engine.isCombatOver()){
        	clearData();
        	return;
        }
        if (initFailed.containsKey(ship)) {
            if (initFailed.get(ship)) return;
        }
        if(parent == null  || !parent.isAlive()) return;
       
        // Setup runs on every frame until a target weapon is stored or initFailed is set.
        if(targetWeapons.get(ship) == null) {
        	WeaponAPI tweapon = null;
            // With collision class NONE the module collides with nothing while it slides over its
            // parent.
            ship.setCollisionClass(CollisionClass.NONE);
            for (WeaponAPI weap : parent.getAllWeapons()) {
  	          if (weap.getSlot().getId().contains(slotid)) {
  	        	  if (weap.getSlot().getId().contains("RELOAD")) {
  	        		  targetWeapons.put(ship,weap);
  	        		  tweapon = weap;
  	        		  break;
  	        	  }
  	          }
            }
            if(tweapon == null) {
                initFailed.put(ship, true);
            	return;
            }
            // Weapons with unlimited ammo, or listed as having no ammo storage in
            // CTBAmmoBoxHullMod, cannot be fed.
            if (tweapon.getMaxAmmo() == Integer.MAX_VALUE || CTBAmmoBoxHullMod.Weapons_No_Ammo_Storage.contains(tweapon.getId())) {
            	initFailed.put(ship, true);
            	return;
            }
            float damage = tweapon.getDerivedStats().getDamagePerShot();
            // For example, damage 250 gives 1200/250 = 4.8, which becomes 4 rounds; damage 2000
            // gives 0, which is raised to 1.
            reloadNum.put(ship, Math.max(1,(int) (RELOAD_DAMAGE_POINT_ONECE / damage)));
            Map<Integer,WeaponSlotAPI> map = new HashMap<Integer,WeaponSlotAPI>();
            for (WeaponSlotAPI slot : parent.getHullSpec().getAllWeaponSlotsCopy()) {
            	String sid = slot.getId();
            	if (sid.contains(slotid)) {
            		if (sid.contains("Waypoint")) {
            			// The index is the last character of the slot id, so an id ending in
            			// "Waypoint3" maps to 3.
            			int n = Integer.valueOf(sid.substring(slot.getId().length()-1));
            			map.put(n, slot);
            		}
            	}
            }
            if (map.isEmpty()) {
                initFailed.put(ship, true);
            	return;
            }
            List<WeaponSlotAPI> waypoint = new ArrayList<WeaponSlotAPI>();
            // Reads indexes 0 through size-1, so the digits are expected to run from 0 without
            // gaps.
            for (int i = 0; i < map.size(); i++) {
            	waypoint.add(map.get(i));
            	if (i==0) {
            		// The module's own station slot is moved onto waypoint 0, so it starts at the
            		// ammo end.
            		ship.ensureClonedStationSlotSpec();
            		ship.getStationSlot().getLocation().set(map.get(i).getLocation());
            	}
        		
            }
            waypoints.put(ship, waypoint);
        }
        
        float CR = parent.getCurrentCR();
        // A parent at zero combat readiness halts all reloading work.
        if (CR == 0) return;
        
        if (!working.containsKey(ship)) {
        	working.put(ship, false);
        }
        if (!go.containsKey(ship)) {
        	go.put(ship,false);
        }
        if (!currentIndex.containsKey(ship)) {
        	currentIndex.put(ship, 0);
        }
        if (!reloadingNum.containsKey(ship)) {
        	reloadingNum.put(ship,0);
        }
        if (!carryAmmo.containsKey(ship)) {
        	carryAmmo.put(ship,0);
        }
        if (!targetIndex.containsKey(ship)) {
        	targetIndex.put(ship,0);
        }
        if (!reloading.containsKey(ship)) {
        	reloading.put(ship,0f);
        }
        if (!moving.containsKey(ship)) {
        	moving.put(ship,0f);
        }
        if (!offset.containsKey(ship)) {
        	// The offset starts at the station slot location, which setup placed on waypoint 0.
        	offset.put(ship,ship.getStationSlot().getLocation());
        }
        // working and go true means outbound; working true and go false means returning; working
        // false means idle at the start.
        if (working.get(ship)) {
        	if (go.get(ship)) {
        		if (currentIndex.get(ship) == waypoints.get(ship).size() -1 ) {
	        		// Loading on this trip stops once the trip's quota is loaded, the weapon is
	        		// full, or the carried rounds run out.
	        		if (reloadingNum.get(ship) == reloadNum.get(ship) || targetWeapons.get(ship).getAmmo() == targetWeapons.get(ship).getMaxAmmo() || carryAmmo.get(ship) == 0) {
	        			//已经装满（或不需要装满，或没子弹）
	        			go.put(ship, false);
	        			reloading.put(ship, 0f);
	        			moving.put(ship, 0f);
	        		} else {
	        			//继续装弹
	        			if (reloading.get(ship) >= targetWeapons.get(ship).getDerivedStats().getDamagePerShot()) {
	        				carryAmmo.put(ship,carryAmmo.get(ship)-1);
	        				reloading.put(ship,0f);
	        				reloadingNum.put(ship,reloadingNum.get(ship)+1);
	        				targetWeapons.get(ship).setAmmo(targetWeapons.get(ship).getAmmo()+1);
	        			} else {
		        			reloading.put(ship,reloading.get(ship)+amount*RELOAD_DAMAGE_PER_SECOND);
	        			}
	        		}
        		} else {
        			// The next waypoint is clamped to the last one.
        			targetIndex.put(ship, Math.min(waypoints.get(ship).size()-1,currentIndex.get(ship)+1));
        			if (moving.get(ship) < 1) {
	        			moving.put(ship,Math.min(1, moving.get(ship)+MOVING_SPEED_MULTI*amount));
	        			// Linear interpolation along the leg: going from (0,0) to (100,0) with
	        			// moving at 0.25 puts the offset at (25,0).
	        			float x = waypoints.get(ship).get(targetIndex.get(ship)).getLocation().x - waypoints.get(ship).get(currentIndex.get(ship)).getLocation().x;
	        			float y = waypoints.get(ship).get(targetIndex.get(ship)).getLocation().y - waypoints.get(ship).get(currentIndex.get(ship)).getLocation().y;
	        			offset.put(ship, new Vector2f(waypoints.get(ship).get(currentIndex.get(ship)).getLocation().x + x * moving.get(ship), waypoints.get(ship).get(currentIndex.get(ship)).getLocation().y + y * moving.get(ship)));
        			} else {
        				// At the end of a leg the module holds at the waypoint and turns to the
        				// slot angle; the index advances only once the turn completes.
        				offset.put(ship, new Vector2f(waypoints.get(ship).get(targetIndex.get(ship)).getLocation()));
        				if (moduleTurning(ship,parent,waypoints.get(ship).get(targetIndex.get(ship)),amount)) {
	        				currentIndex.put(ship,currentIndex.get(ship)+1);
	        				moving.put(ship,0f);
        				}
        			}
        		}
        	} else {
        		// Back at waypoint 0 the trip ends and progress resets, so the idle branch then
        		// counts down reloadingNum.
        		if (currentIndex.get(ship)==0) {
        			//已经到底
        			working.put(ship, false);
        			reloading.put(ship, 0f);
        			moving.put(ship, 0f);
        		} else {
    				targetIndex.put(ship,Math.max(0,currentIndex.get(ship)-1));
        			// moving is 0 only at the start of a return leg, so the module first turns to
        			// the previous waypoint's slot angle before it moves.
        			if (moving.get(ship) ==0f && !moduleTurning(ship,parent,waypoints.get(ship).get(targetIndex.get(ship)),amount)) {
        				// Still turning: the offset stays put and the position update below still runs.
	        		} else if (moving.get(ship) < 1) {
		        		moving.put(ship,Math.max(0,moving.get(ship) + MOVING_SPEED_MULTI*amount));
		        		float x = waypoints.get(ship).get(targetIndex.get(ship)).getLocation().x - waypoints.get(ship).get(currentIndex.get(ship)).getLocation().x;
		        		float y = waypoints.get(ship).get(targetIndex.get(ship)).getLocation().y - waypoints.get(ship).get(currentIndex.get(ship)).getLocation().y;
		        		offset.put(ship, new Vector2f(waypoints.get(ship).get(currentIndex.get(ship)).getLocation().x + x * moving.get(ship), waypoints.get(ship).get(currentIndex.get(ship)).getLocation().y + y * moving.get(ship))); 
				        		
	        		} else {
	        			// Leg done: snap to the waypoint and step the index back one.
	        			offset.put(ship, new Vector2f(waypoints.get(ship).get(targetIndex.get(ship)).getLocation()));
		        		currentIndex.put(ship,currentIndex.get(ship)-1);
		        		moving.put(ship,0f);
	        		}
        		}
        	}
        	
        } else {
        	// Progress fills at 1.5 times the loading rate (900 per second). Once it reaches one
        	// shot's damage, the loaded count drops by one each frame until it hits 0, which lets
        	// the next fetch begin.
        	if (reloadingNum.get(ship) >0) {
        		// 装弹
    			if (reloading.get(ship) >= targetWeapons.get(ship).getDerivedStats().getDamagePerShot()) {
    				reloadingNum.put(ship,reloadingNum.get(ship)-1);
    				if (reloadingNum.get(ship) == 0) {
    					
    				}
    			} else {
        			reloading.put(ship,reloading.get(ship)+amount*RELOAD_DAMAGE_PER_SECOND*1.5f);
    			}
        	} else {
        		//找弹药箱
        		if (targetWeapons.get(ship).getAmmo() < targetWeapons.get(ship).getMaxAmmo()) {
        			boolean noammo = false;
        			// Takes one round per call until the carried count reaches the trip quota or a
        			// call returns false.
        			while (carryAmmo.get(ship) < reloadNum.get(ship) && !noammo) {
        				if (CjyToolClass.CTBAmmoBoxGetAmmo(engine, parent.getId(),  CTBAmmoBoxHullMod.getAmmoKey(targetWeapons.get(ship)), 1, true)) {
        					carryAmmo.put(ship, carryAmmo.get(ship) + 1);
        				} else {
        					noammo = true;
        				}
        			}
        			// A trip starts only if at least one round is in hand.
        			if (carryAmmo.get(ship) > 0) {
        				working.put(ship, true);
        				reloading.put(ship, 0f);
        				go.put(ship, true);
        			}
        		}
        	}
        }
        
        // The parent-relative offset is converted against the parent every frame, so the module
        // keeps pace with its moving parent.
        Vector2f location = CjyToolClass.OffSetToLocation(parent,offset.get(ship));
        ship.getLocation().set(location.getX(),location.getY());

    }
    
    
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // The module's vent rate is multiplied by zero under this id.
        stats.getVentRateMult().modifyMult(id, 0f);
    }
    
    /**
     * Returns true once the module faces the slot's angle plus the parent's facing. Until then it
     * turns at most MODULE_TURN_RATE * amount per call and returns false. For example, a 30-degree
     * gap with amount 0.1 shrinks by 1 degree per call, and on the final step the facing is set
     * exactly.
     */
    private boolean moduleTurning(ShipAPI module, ShipAPI parent, WeaponSlotAPI targetslot, float amount) {
        float angle = CjyToolClass.normalizeAngle(module.getFacing() - targetslot.getAngle() - parent.getFacing());
        angle = CjyToolClass.normalizeAngle(angle);
        float turn = MODULE_TURN_RATE * amount;
        if (Math.abs(angle) > turn) {
            if (angle >= 0) module.setFacing(module.getFacing()-turn);
            else module.setFacing(module.getFacing() + turn);
            return false;
        } else {
            module.setFacing(CjyToolClass.normalizeAngle(targetslot.getAngle()+parent.getFacing()));
            return true;
        }
    }
}
