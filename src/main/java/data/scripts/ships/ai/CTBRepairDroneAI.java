/*
 * Drives a repair drone's combat AI as a small state machine. The drone attends a target ship: its
 * launcher's ship, or else the nearest live non-fighter ally. In DEFAULT mode it polls about every
 * 0.25 s and claims a pending engine, weapon or armor repair list for that ship from the shared
 * maps on CjyToolClass.getArmorRepairChecker(). In REPAIR mode it flies to one job at a time,
 * hands the job to the effect plugin of its "RS 001" weapon and fires when aimed. FINISH briefly
 * drifts near the target and RETURN flies back when the drone is beyond MAX_DISTANCE. Once its
 * lifetime runs out, or both target and launcher are gone, it damages itself every frame until it
 * dies.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.impl.CTBGenericDroneLauncher;
import data.scripts.weapons.CTBRepairDroneWeaponEveryFrameEffect;

import java.util.ArrayList;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBRepairDroneAI implements ShipAIPlugin {
    /**
     * Gates claiming work in DEFAULT mode; setWork sets it, and advance switches it on by itself
     * once the launcher is gone.
     */
    private boolean allowedcheck=false;
    /**
     * Leash radius used by DEFAULT and RETURN; setNewTargetShip replaces this initial 60 with half
     * the new target's shield radius.
     */
    private float MAX_DISTANCE=20+40;
    private float timermove=0;
    private final float MoveReset=1;
    /**
     * Remaining lifetime in seconds; it only drains on frames where there is no launcher or the
     * launcher's ship is dead.
     */
    private float life=60;
    private final ShipAPI ship;
    /**
     * Each entry is an armor-grid cell index pair, read as [0] and [1] by ArmorGridAPI.getLocation
     * and getArmorValue.
     */
    private final List<int[]> ArmorList=new ArrayList<>();
    /**
     * The current job is held across frames, so the random pick in REPAIR mode is made only once
     * per job and not every frame.
     */
    private int[] nowarmor=null;
    private final List<WeaponAPI> WeaponList=new ArrayList<>();
    private ShipEngineControllerAPI.ShipEngineAPI nowengine=null;
    private WeaponAPI nowweapon=null;
    private final List<ShipEngineControllerAPI.ShipEngineAPI> EngineList=new ArrayList<>();
    private REPAIRMode rmode=REPAIRMode.NOTHING;//engine 0 weapon 1 armor 2 nothing 3.
    private ShipAPI TargetShip=null;
    private WeaponAPI Launcher=null;
    /**
     * Origin used to turn a velocity vector into a heading angle.
     */
    private static final Vector2f ZERO = new Vector2f();
    /**
     * Returned by getAIFlags; nothing in this class sets any flag on it.
     */
    private final ShipwideAIFlags flags = new ShipwideAIFlags();
    /**
     * Once true, advance does nothing but apply self-damage each frame, so the drone cannot
     * recover.
     */
    private boolean suicide_started=false;
    public enum AIMode{
        DEFAULT,
        REPAIR,
        RETURN,
        FINISH
    }
    public enum REPAIRMode{
        ENGINE,
        WEAPON,
        ARMOR,
        NOTHING
    }
    public void setMaxDistance(float dis){
        MAX_DISTANCE=dis;
    }
    private AIMode aimode=AIMode.DEFAULT;
    void changemode(AIMode mode){
        aimode =mode;
    }
    AIMode getmode(){
        return aimode;
    }
    /**
     * Null or dead ships are ignored and the previous target is kept; for example, a shield radius
     * of 200 gives a MAX_DISTANCE of 100.
     */
    public void setNewTargetShip(ShipAPI ship) {
        if (ship == null || !ship.isAlive()) return;
        TargetShip=ship;
        setMaxDistance(ship.getShieldRadiusEvenIfNoShield()*0.5f);
    }
    public void setNewLauncher(WeaponAPI weapon) {
        Launcher=weapon;
    }
    public void setLife(float life){
        this.life=life;
    }
    /**
     * Clears a dead or hulked target as a side effect; advance relies on the null result to start
     * re-targeting.
     */
    public ShipAPI GetTargetShip(){
        if (TargetShip!=null){
            if (!TargetShip.isAlive()||TargetShip.isHulk())
                TargetShip=null;
        }
        return TargetShip;
    }
    /**
     * Forgets the launcher permanently once its ship is missing or dead.
     */
    public WeaponAPI GetLauncher(){
        if (Launcher==null||Launcher.getShip()==null||!Launcher.getShip().isAlive()) {
            Launcher=null;
            return null;
        }
        return Launcher;
    }
    @Override
    public void advance(float amount) {
        CombatEngineAPI engine= Global.getCombatEngine();
        // A paused engine stops everything, including lifetime drain and self-damage.
        if (engine==null||engine.isPaused()) return;
        if (suicide_started) {
            suicide(engine,ship);
            return;
        }
        // Losing the launcher both starts the lifetime countdown and enables self-directed work
        // claiming.
        if (Launcher==null|| !Launcher.getShip().isAlive()) {
            life-=amount;
            if (!isWorking()){
                setWork(true);
            }
        }
        if (GetTargetShip()==null){
            // Work claimed for the lost target no longer applies to any new target.
            EngineList.clear();
            WeaponList.clear();
            ArmorList.clear();
            nowengine=null;
            nowweapon=null;
            nowarmor=null;
            // With a launcher present, ReportIdle notifies it and already points TargetShip at the
            // launcher's ship; without one it does nothing and the nearest-ally search below runs.
            ReportIdle(TargetShip);
            if (Launcher!=null && Launcher.getShip().isAlive())
                setNewTargetShip(Launcher.getShip());
            else{
                List<ShipAPI> friends=AIUtils.getAlliesOnMap(ship);
                // Allies farther than this starting range are never chosen; if no ally qualifies,
                // bestfriend stays null and setNewTargetShip leaves the target empty.
                float range=999999;
                ShipAPI bestfriend=null;
                for (ShipAPI friend:friends) {
                    if (friend==null) continue;
                    if (friend.getHullSize()== ShipAPI.HullSize.FIGHTER) continue;
                    if (!friend.isAlive()) continue;
                    float range_=MathUtils.getDistance(ship,friend);
                    if (range>range_){
                        range=range_;
                        bestfriend=friend;
                    }
                }
                setNewTargetShip(bestfriend);
            }
        }
        if (life<0|| (TargetShip==null || !TargetShip.isAlive()) && (Launcher == null || !Launcher.getShip().isAlive())) {
            //寿命耗尽，或目标与发射器都已失效时开始自杀
            suicide_started=true;
            suicide(engine,ship);
            return;
        }
        // Stays null when no slot id contains "RS 001", in which case jobs are still flown to and
        // fired at but never handed to the effect plugin.
        CTBRepairDroneWeaponEveryFrameEffect weaponeffect=null;
        List<WeaponAPI> slots =ship.getAllWeapons();
        for (WeaponAPI tmp:slots){
            if (tmp!=null&&tmp.getSlot().getId().contains("RS 001")){
                weaponeffect=(CTBRepairDroneWeaponEveryFrameEffect) tmp.getEffectPlugin();
                break;
            }
        }
        if (aimode==AIMode.DEFAULT){
            rmode=REPAIRMode.NOTHING;
            // checkDelay starts at a random value in [0, 0.25), so the first poll happens at a
            // different time for each drone.
            if (checkDelay>0.25) {
                checkDelay=0;
                if (allowedcheck){
                    // Priority is engine, then weapon, then armor, and only one list is claimed
                    // per poll. Claimed entries are removed from the shared map, so the first
                    // drone to poll takes that ship's whole list. Drones whose hull id is
                    // "ctb_r_drone2" never take engine work.
                    if (rmode==REPAIRMode.NOTHING&&EngineList.isEmpty()&&
                            !ship.getHullSpec().getHullId().contentEquals("ctb_r_drone2")) {
                        if (CjyToolClass.getArmorRepairChecker().needRepairEngine.containsKey(TargetShip)) {
                            EngineList.addAll(CjyToolClass.getArmorRepairChecker().needRepairEngine.get(TargetShip));
                            CjyToolClass.getArmorRepairChecker().needRepairEngine.remove(TargetShip);
                        }
                        if (!EngineList.isEmpty())
                            rmode=REPAIRMode.ENGINE;
                    }
                    if (rmode==REPAIRMode.NOTHING&&WeaponList.isEmpty()) {
                        if (CjyToolClass.getArmorRepairChecker().needRepairWeapon.containsKey(TargetShip)) {
                            WeaponList.addAll(CjyToolClass.getArmorRepairChecker().needRepairWeapon.get(TargetShip));
                            CjyToolClass.getArmorRepairChecker().needRepairWeapon.remove(TargetShip);
                        }
                        if (!WeaponList.isEmpty())
                            rmode=REPAIRMode.WEAPON;
                    }
                    if (rmode==REPAIRMode.NOTHING&&ArmorList.isEmpty()) {
                        if (CjyToolClass.getArmorRepairChecker().needRepairArmor.containsKey(TargetShip)) {
                            ArmorList.addAll(CjyToolClass.getArmorRepairChecker().needRepairArmor.get(TargetShip));
                            CjyToolClass.getArmorRepairChecker().needRepairArmor.remove(TargetShip);
                        }
                        if (!ArmorList.isEmpty())
                            rmode=REPAIRMode.ARMOR;
                    }
                }
                // Rmode is reset to NOTHING on every DEFAULT frame, so it is only non-NOTHING here
                // when a list was just claimed.
                if (rmode!=REPAIRMode.NOTHING){
                    changemode(AIMode.REPAIR);
                    return;
                }
                // Reporting idle also resets TargetShip to the launcher's ship, so the distance
                // check below measures from the launcher.
                ReportIdle(TargetShip);
                if (MathUtils.getDistance(TargetShip,ship)>MAX_DISTANCE){
                    changemode(AIMode.RETURN);
                }
            }
            else
                checkDelay+=amount;
        }else if (aimode==AIMode.REPAIR){
            // Leftover lists are worked in the same engine, weapon, armor priority; when all are
            // empty the drone drops back to DEFAULT and polls again.
            if (!EngineList.isEmpty())
                rmode=REPAIRMode.ENGINE;
            else if (!WeaponList.isEmpty()){
                rmode=REPAIRMode.WEAPON;
            }
            else if (!ArmorList.isEmpty()){
                rmode=REPAIRMode.ARMOR;
            }else{
                aimode=AIMode.DEFAULT;
                return;
            }
            if (rmode==REPAIRMode.ENGINE){
                if (!EngineList.isEmpty()){
                    // Math.random() is below 1, so i falls in 0..size-1; the next line only guards
                    // the boundary case.
                    int i=(int)(Math.random()*EngineList.size());
                    if (i==EngineList.size()) i-=1;
                    if (nowengine==null){
                        nowengine=EngineList.get(i);
                    }
                    if (nowengine!=null){
                        // Only within 40 units does the drone pass the engine to the effect plugin
                        // and fire, and it fires only when facing within 10 degrees and the target
                        // is not phased.
                        if (MathUtils.getDistance(ship,nowengine.getLocation())<50-10){
                            if (weaponeffect!=null){
                                weaponeffect.SetEngine(rmode,nowengine, TargetShip);
                            }
                            float angularDistance = MathUtils.getShortestRotation(ship.getFacing(),VectorUtils.getAngle(ship.getLocation(),nowengine.getLocation()));
                            if (Math.abs(angularDistance)<10&&!TargetShip.isPhased()){
                                ship.giveCommand(ShipCommand.FIRE, nowengine.getLocation(), 1);
                            }
                        }
                        flytotargetAlt(nowengine.getLocation(),true,50);
                        // An engine counts as repaired at 80% hit points; for example, with 500
                        // max it is dropped at 400 or more and the next frame picks another at
                        // random.
                        if (nowengine.getHitpoints()>=nowengine.getMaxHitpoints()*0.8f){
                            EngineList.remove(nowengine);
                            nowengine=null;
                        }
                    }
                }//engine
                // Finishing one list goes through FINISH and DEFAULT before REPAIR resumes on any
                // list that is still non-empty.
                if (EngineList.isEmpty()){
                    changemode(AIMode.FINISH);
                }
            }else if (rmode==REPAIRMode.WEAPON){
                if (!WeaponList.isEmpty()){
                    int i=(int)(Math.random()*WeaponList.size());
                    if (i==WeaponList.size()) i-=1;
                    if (nowweapon==null){
                        nowweapon=WeaponList.get(i);
                    }
                    if (nowweapon!=null){
                        if (MathUtils.getDistance(ship,nowweapon.getLocation())<25){
                            if (weaponeffect!=null)
                                weaponeffect.SetWeapon(rmode,nowweapon, TargetShip);
                            float angularDistance = MathUtils.getShortestRotation(ship.getFacing(),VectorUtils.getAngle(ship.getLocation(),nowweapon.getLocation()));
                            if (Math.abs(angularDistance)<10){
                                ship.giveCommand(ShipCommand.FIRE, nowweapon.getLocation(), 1);
                            }
                        }
                        flytotargetAlt(nowweapon.getLocation(),true,50);
                        // A weapon job ends as soon as the weapon is no longer disabled, whatever
                        // its hit points.
                        if (!nowweapon.isDisabled()){
                            WeaponList.remove(nowweapon);
                            nowweapon=null;
                        }
                    }
                }//weapon
                if (WeaponList.isEmpty()){
                    changemode(AIMode.FINISH);
                }
            } else if (rmode == REPAIRMode.ARMOR) {//armor
                ArmorGridAPI grid = TargetShip.getArmorGrid();
                if (!ArmorList.isEmpty()){
                    int i=(int)(Math.random()*ArmorList.size());
                    if (i==ArmorList.size()) i-=1;
                    if (nowarmor==null){
                        nowarmor=ArmorList.get(i);
                    }
                    if (nowarmor!=null){
                        Vector2f loc=grid.getLocation(nowarmor[0],  nowarmor[1]);
                        if (MathUtils.getDistance(ship,loc)<25){
                            if (weaponeffect!=null){
                                weaponeffect.SetArmor(rmode,nowarmor, TargetShip);
                            }
                            float angularDistance = MathUtils.getShortestRotation(ship.getFacing(),VectorUtils.getAngle(ship.getLocation(),loc));
                            if (Math.abs(angularDistance)<10){
                                ship.giveCommand(ShipCommand.FIRE, loc, 1);
                            }
                        }
                        flytotargetAlt(loc,true,50);
                        // A cell counts as repaired above 80% of the per-cell maximum; for
                        // example, with 50 max it is dropped once above 40.
                        if (grid.getArmorValue(nowarmor[0],  nowarmor[1])>grid.getMaxArmorInCell()*0.8f){
                            ArmorList.remove(nowarmor);
                            nowarmor=null;
                        }
                    }
                }//armor
                if (ArmorList.isEmpty()){
                    changemode(AIMode.FINISH);
                }
            }
        }else if (aimode==AIMode.RETURN){
            // RETURN flies straight in without braking until within MAX_DISTANCE, then hands back
            // to DEFAULT.
            if (MathUtils.getDistance(ship,TargetShip)>MAX_DISTANCE){
                flytotarget(TargetShip.getLocation(), false);
            }else{
                changemode(AIMode.DEFAULT);
            }
        }else if (aimode==AIMode.FINISH){
            // FINISH lasts MoveReset (1 second) of game time, then resets its timer and returns to
            // DEFAULT.
            timermove+=amount;
            if (timermove>MoveReset){
                timermove=0;
                changemode(AIMode.DEFAULT);
            }else{
                // Heads for a point up to 100 units from the target on the drone's side of it; the
                // point is re-rolled every frame.
                flytotarget(MathUtils.getPoint(TargetShip.getLocation(), 100 * (float) Math.random(), VectorUtils.getAngle(TargetShip.getLocation(), ship.getLocation())), false);
            }
        }
    }
    public void setWork(boolean a){
        allowedcheck=a;
    }
    public boolean isWorking(){
        return allowedcheck;
    }

    /**
     * Does nothing without a launcher; otherwise the launcher's effect plugin must be a
     * CTBGenericDroneLauncher, or the cast fails.
     */
    void ReportIdle(ShipAPI target) {
        if (Launcher==null||Launcher.getShip()==null) return;
        ((CTBGenericDroneLauncher)Launcher.getEffectPlugin()).IdleReported(ship,target);
        TargetShip=Launcher.getShip();
    }
    /**
     * A plain approach: turn right when the shortest rotation to the point is negative, left
     * otherwise, then thrust forward or brake.
     */
    void flytotarget(Vector2f Tlocation,boolean deacc) {
        if (Tlocation==null) return;
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(),VectorUtils.getAngle(ship.getLocation(),Tlocation));
        if (angularDistance < 0) {
            ship.giveCommand(ShipCommand.TURN_RIGHT,Tlocation,1);
        } else {
            ship.giveCommand(ShipCommand.TURN_LEFT,Tlocation,1);
        }
        if (!deacc) {
            ship.giveCommand(ShipCommand.ACCELERATE,Tlocation,1);
        } else {
            if (ship.getVelocity().length()>0)
                ship.giveCommand(ShipCommand.DECELERATE,Tlocation,1);
        }
    }
    void flytotargetAlt(Vector2f Tlocation, boolean deacc, float closerange) {
        if (Tlocation==null) return;
        CombatEntityAPI sp=ship;
        // Turning toward the point continues only while the remaining angle exceeds angular speed
        // squared over turn acceleration. For example, 30 deg/s with 60 deg/s² gives 15 degrees.
        // Inside that margin the drone turns against its current spin to avoid overshooting, and
        // it strafes if its flight direction is more than 20 degrees off its facing.
        float as=sp.getAngularVelocity();
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(),VectorUtils.getAngle(ship.getLocation(),Tlocation));
        float absDAng = Math.abs(angularDistance);
        float Maxspeed= ship.getMaxSpeed();
        Vector2f calculationVelocity = new Vector2f(ship.getVelocity());
        // This adjusted velocity only feeds the strafe-correction angle. At or below 25% of max
        // speed it becomes half max speed along the facing, and between 25% and 50% it is scaled
        // up to half max speed, so a near-zero velocity cannot give a meaningless flight angle.
        if (calculationVelocity.length() <= Maxspeed * 0.5f) {
            //Prevent the velocity being too slow to make speed & flight direction track target destination problems.
            if (calculationVelocity.length() <= Maxspeed * 0.25f) {
                calculationVelocity.set(Maxspeed * 0.5f, 0);
                VectorUtils.rotate(calculationVelocity, ship.getFacing(), calculationVelocity);
            } else {
                calculationVelocity.scale((Maxspeed * 0.5f) / calculationVelocity.length());
            }
        }
        //Check if should turn clockwise or anticlockwise.
        if (absDAng>(as*as)/ship.getTurnAcceleration()){
            if (angularDistance < 0) {
                ship.giveCommand(ShipCommand.TURN_RIGHT, Tlocation, 1);
            } else {
                ship.giveCommand(ShipCommand.TURN_LEFT, Tlocation, 1);
            }
        }else{
            //try not to overrun
            if (as>0){
                ship.giveCommand(ShipCommand.TURN_RIGHT, Tlocation, 1);
            }else{
                ship.giveCommand(ShipCommand.TURN_LEFT, Tlocation, 1);
            }
            float MFlightAng=VectorUtils.getAngle(ZERO,calculationVelocity);
            float MFlightCC=MathUtils.getShortestRotation(ship.getFacing(),MFlightAng);
            if (Math.abs(MFlightCC)>20){
                //try to correct the ship's flight path(vector of velocity).
                if (MFlightCC<0){
                    ship.giveCommand(ShipCommand.STRAFE_LEFT, Tlocation, 1);
                }else{
                    ship.giveCommand(ShipCommand.STRAFE_RIGHT, Tlocation, 1);
                }
            }
        }

        //Acc check
        float dac=ship.getDeceleration();
        boolean stop=false;
        // Braking is judged on velocity relative to the target ship, so the drone can match a
        // moving ship instead of stopping in space.
        Vector2f vel=new Vector2f(ship.getVelocity().getX(),ship.getVelocity().getY());
        if (deacc){
            if (TargetShip!=null){
                vel.setX(vel.getX()-TargetShip.getVelocity().getX());
                vel.setY(vel.getY()-TargetShip.getVelocity().getY());
            }
            //stop when v*v/dac (relative to the target ship) exceeds the remaining distance, or when already close
            stop= MathUtils.getDistance(ship, Tlocation) + 30 < vel.lengthSquared() / dac ||
                    MathUtils.getDistance(ship, Tlocation) < 20;
        }
        // For example, relative speed 100 and deceleration 200 give 50, so a point 15 units away
        // (15 + 30 = 45 < 50) triggers braking.
        if (stop&&vel.length()>0&&deacc) {
            ship.giveCommand(ShipCommand.DECELERATE, Tlocation, 1);
        }else{
            // Thrusts forward only when the point lies inside a cone that widens with distance,
            // min(60*d/300, 90). For example, d = 150 gives 30 degrees, and from 450 units on it
            // is 90. It thrusts if facing and velocity heading differ by over 5 degrees, or if
            // below max speed and not braking.
            if (absDAng<Math.min(60*MathUtils.getDistance(ship, Tlocation)/300,90)) {
                if ((Math.abs(ship.getFacing()- VectorUtils.getFacing(ship.getVelocity()))>5)
                        ||(ship.getVelocity().length() < Maxspeed && !stop))
                    ship.giveCommand(ShipCommand.ACCELERATE, Tlocation, 1);
            }else if (absDAng>Math.min(60*closerange/MathUtils.getDistance(ship, Tlocation)+90,170)){
                // Reverses when the point is behind, beyond min(60*closerange/d + 90, 170). With
                // closerange 50 and d = 100 that is 120 degrees, and the angle tends to 170 as the
                // drone closes in.
                ship.giveCommand(ShipCommand.ACCELERATE_BACKWARDS,Tlocation,1);
            }else{
                // Between the two cones the drone only brakes, and only in deacc mode.
                if (deacc){
                    ship.giveCommand(ShipCommand.DECELERATE,Tlocation,1);
                }
            }
        }
    }
    void suicide(CombatEngineAPI engineAPI, ShipAPI ship){
        // Each call deals high-explosive damage equal to 0.5% of max hull; advance repeats it
        // every unpaused frame, so death comes over many frames.
        float damage= ship.getMaxHitpoints()*0.005f;
        engineAPI.applyDamage(ship,ship.getLocation(), damage, DamageType.HIGH_EXPLOSIVE,0,true,false,null);
    }
    public CTBRepairDroneAI(ShipAPI ship) {
        this.ship = ship;
    }

    /**
     * Declared here but initialised before the constructor body runs, like every field
     * initializer.
     */
    private float checkDelay = (float)Math.random() * 0.25f;

    @Override
    public void setDoNotFireDelay(float amount) {

    }

    @Override
    public void forceCircumstanceEvaluation() {
    }

    @Override
    public boolean needsRefit() {
        return false;
    }

    @Override
    public ShipwideAIFlags getAIFlags() {
        return this.flags;
    }

    @Override
    public void cancelCurrentManeuver() {
    }

    /**
     * No AI config is provided; the engine receives null from this plugin.
     */
    @Override
    public ShipAIConfig getConfig() {
        return null;
    }
}
