/*
 * Drives a carried fighter through a launch-and-recovery cycle tied to one weapon on a parent
 * ship. advance reads the aiMode state each frame and runs one branch. STAY, RELOAD and RESPAWN
 * pin the fighter to its recorded offset and facing on the parent. TAKE_OFF ends in DONE, and
 * RETURN leads through LANDING, RESPAWN and REPAIR to RELOAD and back to STAY. The timed stages
 * share the takingoff timer, which each resets when it ends. Steering uses flytotargetAlt, and the
 * return path can detour through a point from getRunLoc.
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
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;

import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * The state field starts at STAY; setNewLauncher must run before the first advance, since a null
 * launcher makes advance destroy the ship unless it is in RETURN.
 */
public class CTBFighterControlAI implements ShipAIPlugin
{

        private final ShipAPI ship;
        // offset from the launcher's ship
        private Vector2f offset = new Vector2f();
        /**
         * Fighter facing minus parent facing, captured with offset so the pinned fighter turns
         * with the parent.
         */
        private float facing_ = 0f;
        /**
         * Full sprite height and width, cached on the first LANDING frame so RESPAWN can undo the
         * shrink.
         */
        private float txH = 0f;
        private float txW = 0f;
        private Vector2f taxiloc = new Vector2f();
        /**
         * Taken on the first TAKE_OFF frame and never cleared; the difference from the parent's
         * current velocity is added to the fighter each frame.
         */
        private Vector2f lastship = null;
        private ShipAIPlugin oldAI;
        /**
         * Seconds elapsed in RELOAD, LANDING or RESPAWN; each of those resets it to zero when it
         * changes state.
         */
        private float takingoff = 0f;
        private static final Vector2f ZERO = new Vector2f();
        /**
         * Handed out by getAIFlags; nothing in this class reads or sets it.
         */
        private final ShipwideAIFlags flags = new ShipwideAIFlags();
        private WeaponAPI Launcher = null;
        private FState aiMode;
        /**
         * Fighter speed relative to the parent when LANDING begins; it sets how fast the fighter
         * glides in.
         */
        private float landingspeed = 0f;
        public enum  FState {STAY,TAKE_OFF,DONE,NOTUSE,RETURN,RELOAD,LANDING,RESPAWN,REPAIR}

        
        public CTBFighterControlAI(ShipAPI ship,ShipAIPlugin oldAI)
        {
            this.ship = ship;
            this.oldAI=oldAI;
            this.aiMode = FState.STAY;
        }

        
        /**
         * Used when the fighter stops being carried: with no stored AI the engine's default AI is
         * restored, otherwise the stored AI is given the target tg.
         */
        public void resetAI(ShipAPI tg)
        {
            if (this.oldAI==null) ship.resetDefaultAI();
            else { ship.setShipTarget(tg); ship.setShipAI(oldAI);}
        }
        public void setState(FState state)
        {
            this.aiMode=state;
        }
        public FState getState()
        {
            return aiMode;
        }
        /**
         * Ignored when the weapon is null or its ship is dead, so an earlier launcher and offset
         * stay in place.
         */
        public void setNewLauncher(WeaponAPI weapon)
        {
           if (weapon!=null && weapon.getShip().isAlive() )
           {
               Launcher = weapon;
               this.offset=CjyToolClass.LocationToOffSet(Launcher.getShip(), ship.getLocation());
               this.facing_ = ship.getFacing()-Launcher.getShip().getFacing();
           }
        }
        /**
         * A launcher whose ship has died is dropped here, so later calls return null until
         * setNewLauncher is called again.
         */
        public WeaponAPI GetLauncher()
        {
            if (Launcher!=null && !Launcher.getShip().isAlive())
            {
                Launcher = null;
            }
            return Launcher;
        }
        @Override
        public void advance(float amount)
        {
            CombatEngineAPI engine = Global.getCombatEngine();

            // RESPAWN sets collision to NONE and RELOAD to FIGHTER, so a dead hull gets SHIP back
            // before anything else happens.
            if (!ship.isAlive())
            {
                if (ship!=null && ship.getCollisionClass()!=CollisionClass.SHIP)
                {
                    ship.setCollisionClass(CollisionClass.SHIP);
                }
                return;
            }
            if (GetLauncher()==null)
            {
                // A fighter already flying home is handed back to a normal AI; in any other state,
                // losing the launcher destroys it.
                if (this.aiMode==FState.RETURN)
                {
                    resetAI(null);
                } else suicide(engine,ship);
                return;
            }

            ShipAPI Launcher_ =this.Launcher.getShip();

            if (engine==null || engine.isPaused()) return;

            // DONE and NOTUSE have no branch, so for them advance stops after the launcher and
            // pause checks.
            if (aiMode==FState.STAY)
            {
                // All three weapon ranges drop by 99 percent under the key CTB_FAI while the
                // fighter is docked; TAKE_OFF removes the key once clear.
                ship.getMutableStats().getBallisticWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
                ship.getMutableStats().getMissileWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
                ship.getMutableStats().getEnergyWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
                // Copying the parent's velocity as well as setting the position keeps the engine's
                // own movement from pulling the fighter off its spot between frames.
                ship.getVelocity().set(Launcher_.getVelocity());
                Vector2f loc=CjyToolClass.OffSetToLocation(Launcher_, offset);
                ship.getLocation().set(loc);
                ship.setFacing(Launcher_.getFacing()+facing_);


            } else
            if (aiMode==FState.TAKE_OFF)
            {
                if (lastship==null)
                    lastship = Launcher_.getVelocity();
                Vector2f p = new Vector2f();
                p.set((Launcher_.getVelocity().getX()-lastship.getX()),(Launcher_.getVelocity().getY()-lastship.getY()));
                ship.getVelocity();
                Vector2f.add(ship.getVelocity(), p, ship.getVelocity());
                ship.giveCommand(ShipCommand.ACCELERATE, ship.getLocation(),1);

                // Distance is measured from the weapon's location, not the parent's centre, so
                // take-off ends 250 units from the launcher.
                if (MathUtils.getDistance(ship.getLocation(), Launcher.getLocation())>250f)
                {
                    ship.getMutableStats().getBallisticWeaponRangeBonus().unmodify("CTB_FAI");
                    ship.getMutableStats().getMissileWeaponRangeBonus().unmodify("CTB_FAI");
                    ship.getMutableStats().getEnergyWeaponRangeBonus().unmodify("CTB_FAI");
                    setState(FState.DONE);
                }
            }
            else if (aiMode==FState.RELOAD)
            {
                ship.getMutableStats().getBallisticWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
                ship.getMutableStats().getMissileWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
                ship.getMutableStats().getEnergyWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
                // Restores fighter collision after RESPAWN switched collision off.
                ship.setCollisionClass(CollisionClass.FIGHTER);
                List<WeaponAPI> wps = ship.getAllWeapons();
                for (WeaponAPI wp: wps)
                {

                    // Only weapons below max ammo are topped up.
                    if (wp.getAmmo()<wp.getMaxAmmo())
                    {
                        wp.setAmmo(wp.getMaxAmmo());
                    }
                }
                ship.getVelocity().set(Launcher_.getVelocity());
                Vector2f loc=CjyToolClass.OffSetToLocation(Launcher_, offset);
                ship.getLocation().set(loc);
                ship.setFacing(Launcher_.getFacing()+facing_);
                // Fades in over about half a second: at 0.25 s the alpha multiplier is 0.5, and at
                // 0.49 s it is set to 1 and the fighter docks.
                ship.setExtraAlphaMult(takingoff*2f);
                takingoff+=amount;
                if (takingoff>=0.49f)
                {
                    takingoff=0f;
                    ship.setExtraAlphaMult(1f);
                    setState(FState.STAY);
                }
            }
            else if (aiMode==FState.RETURN)
            {
                CombatEntityAPI e = AIUtils.getNearestObjective(ship);
                if (e != null) {
                    // Near an objective held by another side, within 600 units, the shield is
                    // raised; anywhere else it is lowered.
                    if ((e.getOwner() != ship.getOwner()) && MathUtils.getDistance(e, ship) < 600) {
                        if (ship.getShield()!=null && ship.getShield().isOff()) {
                            ship.getShield().toggleOn();
                        }
                        ship.giveCommand(ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK, e.getLocation(), 1);
                    } else if (ship.getShield()!=null && ship.getShield().isOn()) {

                        ship.getShield().toggleOff();
                    }
                }
                else
                {
                    if (ship.getShield()!=null && ship.getShield().isOn())
                    {
                        ship.getShield().toggleOff();
                    }
                }

                // A flamed-out fighter never lands, since the flameout keeps this branch active
                // however close it is.
                if (MathUtils.getDistance(ship, Launcher.getLocation())>30
                        || ship.getEngineController().isFlamedOut()           ) 
                {
                    // With a detour point, closerange 10 widens the cone in which flytotargetAlt
                    // accelerates; without one, the launcher is approached directly with
                    // closerange 500.
                    Vector2f run = getRunLoc(ship,engine,Launcher.getLocation());
                    if (run==null)
                    {
                        flytotargetAlt(Launcher.getLocation(),true,500);
                    } else flytotargetAlt(run,true,10);
                }
                else {
                    setState(FState.LANDING);
                    // Relative speed, not absolute: fighter at (100,0) and parent at (60,0) gives
                    // 40.
                    this.landingspeed = new Vector2f(ship.getVelocity().getX()-Launcher_.getVelocity().getX(),ship.getVelocity().getY()-Launcher_.getVelocity().getY()).length();

                }


            }
            else if (aiMode==FState.LANDING)
            {
                takingoff+=amount;
                // Alpha falls from 1 toward 0.1 over the 0.9 seconds that LANDING lasts.
                ship.setExtraAlphaMult((1f-takingoff)*1f);

                if (this.txH==0) txH = ship.getSpriteAPI().getHeight();
                if (this.txW==0) txW = ship.getSpriteAPI().getWidth();

                float ang = VectorUtils.getAngle(ship.getLocation(), Launcher.getLocation());
                float dist = Misc.getDistance(ship.getLocation(), Launcher.getLocation());
                // Glide speed eases off within 30 units: at dist 15 it is half of landingspeed,
                // beyond 30 it is the full value.
                float speed = landingspeed * Math.min(1f, (dist / 30f)) ;
                Vector2f p = MathUtils.getPointOnCircumference(ship.getLocation(),speed * amount,
                                CjyToolClass.middleAngle(ang,Math.abs(30f-dist),ship.getFacing(), dist,true));
                ship.getLocation().set(p.x,p.y);

                // Matching the parent's velocity leaves the manual position step above as the only
                // motion relative to the parent.
                ship.getVelocity().set(Launcher_.getVelocity());

                // The sprite shrinks in step with the fade; at 0.5 s it is half size, and RESPAWN
                // restores it.
                ship.getSpriteAPI().setHeight(txH*(1f-takingoff));
                ship.getSpriteAPI().setWidth(txW*(1f-takingoff));

                if (ship.getShield()!=null && ship.getShield().isOn()) ship.getShield().toggleOff();

                flytotargetAlt(Launcher_.getLocation(),true,50);

                if (takingoff>=0.9f)
                {
                    takingoff = 0f;
                    // Only the ballistic range gets this extra multiplier under CTB_FAI.
                    ship.getMutableStats().getBallisticWeaponRangeBonus().modifyMult("CTB_FAI", 0.01f);
                   setState(FState.RESPAWN);
                }

            }
            else if (aiMode==FState.RESPAWN)
            {
                // Off-screen and non-colliding while hidden on the parent, pinned at the recorded
                // offset.
                ship.setCollisionClass(CollisionClass.NONE);
                if (txH!=0 && ship.getSpriteAPI().getHeight()!=this.txH)  ship.getSpriteAPI().setHeight(txH);
                if (txW!=0 && ship.getSpriteAPI().getWidth()!=this.txW)  ship.getSpriteAPI().setWidth(txW);
                ship.setExtraAlphaMult(0f);
                ship.getVelocity().set(Launcher_.getVelocity());
                Vector2f loc=CjyToolClass.OffSetToLocation(Launcher_, offset);
                ship.getLocation().set(loc);
                ship.setFacing(Launcher_.getFacing()+facing_);
                takingoff+=amount;
                // The fighter stays hidden for 12 seconds before it is repaired.
                if (takingoff>=12)
                {
                    takingoff=0f;
                    setState(FState.REPAIR);
                }
            }
            else if (aiMode==FState.REPAIR)
            {
                // Runs in a single frame: armor cells, decals, flux, CR and hull are all restored
                // to full, then RELOAD fades the fighter back in.
                float[][] cells = ship.getArmorGrid().getGrid();
                float x= cells.length;
                float y= cells[0].length;
                for (int j=0;j<y;j++)  for (int i=0;i<x;i++)
                {
                        ship.getArmorGrid().setArmorValue(i, j, ship.getArmorGrid().getMaxArmorInCell());
                }
                ship.clearDamageDecals();
                ship.getFluxTracker().setCurrFlux(0f);
                ship.getFluxTracker().setHardFlux(0f);
                ship.setCurrentCR(1f);
                ship.setHitpoints(ship.getMaxHitpoints());
                setState(FState.RELOAD);

            }
        }

    /**
     * Turns toward the target along the shortest rotation, then either accelerates or, with deacc
     * set and any speed left, decelerates.
     */
    void flytotarget(Vector2f Tlocation, boolean deacc)
    {
        if (Tlocation==null)
        {
            return;
        }
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        ship.giveCommand((angularDistance < 0) ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
        if (deacc == false)
        {
            ship.giveCommand(ShipCommand.ACCELERATE,Tlocation,1);
        } else if (ship.getVelocity().length()>0)
        {
            ship.giveCommand(ShipCommand.DECELERATE,Tlocation,1);
        }

    }

    /**
     * Steers toward the target with braked turning and picks thrust from distance, speed and
     * angle; closerange sets how quickly the forward cone opens with distance.
     */
    void flytotargetAlt(Vector2f Tlocation,boolean deacc, float closerange)
    {
        if (Tlocation==null)
        {
            return;
        }
        /*******************
         * normal turn
         */
        CombatEntityAPI entity = ship;
        float angularVelocity = entity.getAngularVelocity();

        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        float absDAng = Math.abs(angularDistance);
        float Maxspeed = ship.getMaxSpeed();
        Vector2f MflightV = new Vector2f(ship.getVelocity());
        // Reference flight vector: below a quarter of max speed it is half max speed along the
        // facing, between a quarter and a half it is scaled up to half max speed, and above that
        // it is the real velocity.
        if (MflightV.length()<=Maxspeed*0.5f)
        {
            if (MflightV.length()<=Maxspeed*0.25f)
            {
                MflightV.set(Maxspeed*0.5f,0f);
                VectorUtils.rotate(MflightV, ship.getFacing(), MflightV);
            } else MflightV.scale(Maxspeed*0.5f/MflightV.length() );
        }

        // Once the remaining angle is no more than angular velocity squared over turn
        // deceleration, the turn is braked: at 60 deg/s and 120 deg/s² that happens within 30
        // degrees.
        if (absDAng > (angularVelocity * angularVelocity) / ship.getTurnDeceleration())
        {
            ship.giveCommand((angularDistance < 0) ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
        }
        else
        {
            ship.giveCommand((angularVelocity > 0) ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
            float MFlightAng = VectorUtils.getAngle(ZERO,MflightV);
            float MFlightCC = MathUtils.getShortestRotation(ship.getFacing(), MFlightAng);
            // While braking the turn, the ship strafes toward the reference vector when it is more
            // than 5 degrees off the facing.
            if (Math.abs(MFlightCC)>5f)
                ship.giveCommand((MFlightCC<0) ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT, Tlocation, 1);

        }
            /*******************
             * acc/dec
             */
        float dac = ship.getDeceleration(); //decelerating
        boolean stop=false;
        // Stops when the distance plus 50 is less than speed squared over deceleration, or when
        // closer than 30: at speed 200 and deceleration 400 this means closer than 50.
        if(deacc) stop=(MathUtils.getDistance(ship, Tlocation) + 50)<(ship.getVelocity().length()*ship.getVelocity().length()) / dac ||
                (MathUtils.getDistance(ship, Tlocation) < 30 );
            if (stop && ship.getVelocity().length()>0 && deacc)
            {
                ship.giveCommand(ShipCommand.DECELERATE,Tlocation,1);
            }
            else  {
                // Forward cone is min(60 * distance / closerange, 90): with closerange 500 at
                // distance 250 the target must lie within 30 degrees.
                if (absDAng < Math.min(60f * MathUtils.getDistance(ship, Tlocation) / closerange, 90f))  //moving forward?
                {
                    if (Math.abs(ship.getFacing()-VectorUtils.getFacing(ship.getVelocity()))>5f    //strafing?
                                || (ship.getVelocity().length()<Maxspeed && !stop)) ship.giveCommand(ShipCommand.ACCELERATE, Tlocation, 1);
                }
                else
                {
                    // Backward thrust limit is min(60 * closerange / distance + 90, 170): at
                    // closerange 500 and distance 250 it is capped at 170 degrees; between the
                    // cones the ship only brakes when deacc is set.
                    if(absDAng > Math.min(60f * closerange / MathUtils.getDistance(ship, Tlocation) + 90f, 170f))  ship.giveCommand(ShipCommand.ACCELERATE_BACKWARDS, Tlocation, 1);
                    else {
                        if (deacc) ship.giveCommand(ShipCommand.DECELERATE,Tlocation,1);
                    }
                }
            }



    }

    /**
     * Returns true for a null target or when turning toward it with under 5 degrees left; while
     * braking the turn it returns false.
     */
    boolean turnTo(Vector2f Tlocation)
    {
        if (Tlocation==null)
        {
            return true;
        }
        /*******************
         * normal turn
         */
        CombatEntityAPI entity = ship;
        float angularVelocity = entity.getAngularVelocity();

        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        float absDAng = Math.abs(angularDistance);



        if (absDAng > (angularVelocity * angularVelocity) / ship.getTurnDeceleration())
        {
            ship.giveCommand((angularDistance < 0) ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
            return (absDAng<5f);
        }
        else
        {
            ship.giveCommand((angularVelocity > 0) ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
        }
        return false;
    }

    void suicide( CombatEngineAPI engineAPI,ShipAPI ship){
        // Twice the ship's max hitpoints, given as one high-explosive hit at its own location.
        float damage = ship.getMaxHitpoints()*2f;
        engineAPI.applyDamage(ship, ship.getLocation(), damage, DamageType.HIGH_EXPLOSIVE, 0, true, false, null);
    }

        @Override
        public void setDoNotFireDelay(float amount)
        {
        }

        @Override
        public void forceCircumstanceEvaluation()
        {
        }

        @Override
        public boolean needsRefit()
        {
            return false;
        }

        @Override
        public ShipwideAIFlags getAIFlags()
        {
            return flags;
        }

        @Override
        public void cancelCurrentManeuver()
        {
        }

        @Override
        public ShipAIConfig getConfig()
        {
            return null;
        }
        /**
         * Radius of the detour circle, added to the fighter's and the larger enemy's collision
         * radii.
         */
        float SAFE_RANGE = 1000;
        /**
         * Finds a detour point for a fighter heading home past enemies, or null when it should fly
         * straight to the launcher.
         */
        Vector2f getRunLoc(ShipAPI ship, CombatEngineAPI engine, Vector2f launcher){
            if (ship == null) {
                return null;
            }
            ShipAPI nearstEnemy = CjyToolClass.getNearestEnemy(ship, false);
            if (nearstEnemy==null) return null;
            Vector2f nearstLocation = nearstEnemy.getLocation();
            float nearstRadius = nearstEnemy.getCollisionRadius();
            // average with the second nearest enemy, if there is one
            nearstEnemy = CjyToolClass.getNearestEnemy(ship, false, nearstEnemy);
            if (nearstEnemy!=null)
            {
                nearstLocation = new Vector2f((nearstLocation.x+nearstEnemy.getLocation().x)/2f, (nearstLocation.y+nearstEnemy.getLocation().y)/2f);
                if (nearstEnemy.getCollisionRadius()>nearstRadius) nearstRadius = nearstEnemy.getCollisionRadius();
            }
            // Null when the enemy point is beyond the safe radius, or farther than half the
            // distance to the launcher, so only enemies close along the way cause a detour.
            if (Misc.getDistance(ship.getLocation(),nearstLocation)>SAFE_RANGE+ship.getCollisionRadius()+nearstRadius
                    ||  Misc.getDistance(ship.getLocation(),nearstLocation)> Misc.getDistance(ship.getLocation(), launcher)*0.5f)   return null;


            float launcherangle = VectorUtils.getAngle(nearstLocation, launcher);
            float angle = VectorUtils.getAngle(nearstLocation, ship.getLocation());
            float angleDiff = CjyToolClass.normalizeAngle(angle - launcherangle);
            // The bearing from the enemies to the fighter is turned halfway toward the launcher's
            // bearing, at most 90 degrees: a 40 degree gap becomes 20, a 150 degree gap becomes
            // 90.
            float add = Math.abs(angleDiff/2f);
            if(Math.abs(angleDiff)>90f) add = 90f;
            if (angleDiff>=0) angle-=add;
            else angle+=add;

            // The point lies on a circle around the fighter itself, not around the enemies, at the
            // adjusted bearing.
            return MathUtils.getPointOnCircumference(ship.getLocation(),SAFE_RANGE+ship.getCollisionRadius()+nearstRadius,angle);
        }
}
