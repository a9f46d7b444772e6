/*
 * Steers a repair drone launched by a drone-launcher ship system, switching between the stock
 * drone AI and its own repair behaviour. Each frame in DEFAULT mode, it pulls lists of damaged
 * engines, disabled weapons and damaged armor cells for its launcher from a shared checker. It
 * then moves to REPAIR, flies to one target at a time and fires its repair weapon at it. Through
 * FINISH it returns to DEFAULT. While the system's orders are RECALL, every call goes to the stock
 * AI. The per-drone target lists and the current target persist across frames, and an idle flag is
 * written into the launcher's custom data.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.ai.system.drones.DroneAI;

import data.libs.CjyToolClass;
import data.scripts.weapons.CTBRepairDroneWeaponEveryFrameEffect;

import java.util.ArrayList;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBRepairSysDroneAI implements ShipAIPlugin {
    /**
     * Never changed in the shown code, so the checker lookups in DEFAULT mode run on every frame.
     */
    private boolean allowedcheck=true;
    /**
     * Radius around the launcher that RETURN mode flies into before dropping back to DEFAULT;
     * setMaxDistance replaces the default of 60.
     */
    private float MAX_DISTANCE=60.0f;
    /**
     * Time spent in FINISH mode; it is reset to zero once it passes MoveReset, so each FINISH
     * phase lasts just over one second.
     */
    private float timermove=0.0f;
    private final float MoveReset=1.0f;
    private final ShipAPI ship;
    /**
     * Armor cells still to repair; index 0 and 1 of each entry are passed to the launcher's armor
     * grid as cell coordinates.
     */
    private final List<int[]> ArmorList=new ArrayList<>();
    /**
     * The armor cell being worked on. It is kept across frames, so a random pick only happens when
     * this is null.
     */
    private int[] nowarmor=null;
    private final List<WeaponAPI> WeaponList=new ArrayList<>();
    private WeaponAPI nowweapon=null;
    private final List<ShipEngineControllerAPI.ShipEngineAPI> EngineList=new ArrayList<>();
    private ShipEngineControllerAPI.ShipEngineAPI nowengine=null;
    /**
     * Which kind of target REPAIR mode is serving. DEFAULT mode sets it back to NOTHING at the
     * start of each frame.
     */
    private CTBRepairDroneAI.REPAIRMode rmode=CTBRepairDroneAI.REPAIRMode.NOTHING;
    private static final Vector2f ZERO=new Vector2f();
    private final ShipwideAIFlags flags=new ShipwideAIFlags();
    public void setMaxDistance(float dis){
        MAX_DISTANCE=dis;
    }
    private CTBRepairDroneAI.AIMode aimode=CTBRepairDroneAI.AIMode.DEFAULT;
    private final DroneLauncherShipSystemAPI system;
    private final ShipAIPlugin OriginAI;
    private final ShipAPI launcher;
    void changemode(CTBRepairDroneAI.AIMode mode){
        aimode=mode;
    }
    CTBRepairDroneAI.AIMode getmode(){
        return aimode;
    }
    private CTBRepairDroneWeaponEveryFrameEffect weaponeffect=null;
    /**
     * The weapon in the slot found by the constructor; REPAIR mode forces it to fire for a single
     * frame at a time.
     */
    private WeaponAPI repairer=null;
    private float idletimer=0.0f;
    private static final String IdleKey="CTBReairDroneIdle";
    /**
     * Adds frame time until the timer reaches 2 seconds, then marks the launcher idle and restarts
     * the count. At 60 frames per second, about 120 calls pass between flags.
     */
    void ReportIdle(float amount){
        if(idletimer<2.0f){
            idletimer+=amount;
        }else{
            setIdle(launcher,true);
            idletimer=0.0f;
        }
    }
    public static void setIdle(ShipAPI ship,boolean b){
        ship.setCustomData(IdleKey,b);
    }
    public static boolean getIdle(ShipAPI ship){
        // Returns true only when the stored value is exactly Boolean.TRUE; a missing key or a
        // stored false both give false.
        if(ship.getCustomData()!=null&&Boolean.TRUE.equals(ship.getCustomData().get(IdleKey))){
            return true;
        }
        return false;
    }
    @Override
    public void advance(float amount) {

        // Under RECALL the stock drone AI does all the steering, including the trip back to the
        // launcher.
        if (system != null &&
                system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            OriginAI.advance(amount);
            return;
        }
        CombatEngineAPI engine=Global.getCombatEngine();
        if(engine==null||engine.isPaused()){
            return;
        }
        // Execution continues after the damage call, so the rest of this frame still runs for the
        // dying drone.
        if(launcher==null||!launcher.isAlive()||!engine.isEntityInPlay(launcher)){
            suicide(engine,ship);
        }
        // If the constructor found no repair slot, weaponeffect stays null and the drone is handed
        // back to its default AI every frame.
        if(system!=null&&weaponeffect!=null){
            if(aimode==CTBRepairDroneAI.AIMode.DEFAULT){
                rmode=CTBRepairDroneAI.REPAIRMode.NOTHING;
                if(allowedcheck){
                    // Each source is only read when the local list is empty. The checker's entry
                    // is removed after copying, so one batch goes to whichever drone reads it
                    // first. Engines are checked before weapons, and weapons before armor.
                    if(rmode==CTBRepairDroneAI.REPAIRMode.NOTHING&&EngineList.isEmpty()){
                        if(CjyToolClass.getArmorRepairChecker().needRepairEngine.containsKey(launcher)){
                            EngineList.addAll(CjyToolClass.getArmorRepairChecker().needRepairEngine.get(launcher));
                            CjyToolClass.getArmorRepairChecker().needRepairEngine.remove(launcher);
                        }
                        if(!EngineList.isEmpty()){
                            rmode=CTBRepairDroneAI.REPAIRMode.ENGINE;
                        }
                    }
                    if(rmode==CTBRepairDroneAI.REPAIRMode.NOTHING&&WeaponList.isEmpty()){
                        if(CjyToolClass.getArmorRepairChecker().needRepairWeapon.containsKey(launcher)){
                            WeaponList.addAll(CjyToolClass.getArmorRepairChecker().needRepairWeapon.get(launcher));
                            CjyToolClass.getArmorRepairChecker().needRepairWeapon.remove(launcher);
                        }
                        if(!WeaponList.isEmpty()){
                            rmode=CTBRepairDroneAI.REPAIRMode.WEAPON;
                        }
                    }
                    if(rmode==CTBRepairDroneAI.REPAIRMode.NOTHING&&ArmorList.isEmpty()){
                        if(CjyToolClass.getArmorRepairChecker().needRepairArmor.containsKey(launcher)){
                            ArmorList.addAll(CjyToolClass.getArmorRepairChecker().needRepairArmor.get(launcher));
                            CjyToolClass.getArmorRepairChecker().needRepairArmor.remove(launcher);
                        }
                        if(!ArmorList.isEmpty()){
                            rmode=CTBRepairDroneAI.REPAIRMode.ARMOR;
                        }
                    }
                }
                // Switching modes ends this frame; the first repair step runs on the next call to
                // advance.
                if(rmode!=CTBRepairDroneAI.REPAIRMode.NOTHING){
                    changemode(CTBRepairDroneAI.AIMode.REPAIR);
                    return;
                }
                // With nothing to repair, the stock AI keeps the drone in formation, and
                // ReportIdle starts counting toward the idle flag.
                OriginAI.advance(amount);
                ReportIdle(amount);
            }else if (aimode==CTBRepairDroneAI.AIMode.REPAIR){
                // Priority is engines, then weapons, then armor. With every list empty the drone
                // falls back to DEFAULT without doing anything else this frame.
                if(!EngineList.isEmpty()){
                    rmode=CTBRepairDroneAI.REPAIRMode.ENGINE;
                }else if(!WeaponList.isEmpty()){
                    rmode=CTBRepairDroneAI.REPAIRMode.WEAPON;
                }else if(!ArmorList.isEmpty()){
                    rmode=CTBRepairDroneAI.REPAIRMode.ARMOR;
                }else{
                    aimode=CTBRepairDroneAI.AIMode.DEFAULT;
                    return;
                }
                if(rmode==CTBRepairDroneAI.REPAIRMode.ENGINE){
                    if(!EngineList.isEmpty()){
                        // Math.random() is below 1, so the index falls in 0..size-1. For example,
                        // 0.7 with 3 entries gives 2.
                        int i=(int)(Math.random()*EngineList.size());
                        if(i==EngineList.size()) i--;
                        if(nowengine==null) nowengine=EngineList.get(i);
                        if(nowengine!=null){
                            // Inside 40 units the target is passed to the weapon's effect plugin.
                            // Firing then needs the drone to face the target within 10 degrees and
                            // the launcher not to be phased.
                            if(MathUtils.getDistance(ship,nowengine.getLocation()) < 40.0f){
                                if(weaponeffect!=null){
                                    weaponeffect.SetEngine(rmode,nowengine,launcher);
                                }
                                float angularDistance = MathUtils.getShortestRotation(ship.getFacing(),
                                        VectorUtils.getAngle(ship.getLocation(), nowengine.getLocation()));
                                if (Math.abs(angularDistance) < 10f) {
                                    if(!launcher.isPhased())repairer.setForceFireOneFrame(true);
                                }
                            }
                            // The drone keeps flying toward the engine even while firing, which
                            // holds it near the target as the launcher moves.
                            flytotargetAlt(nowengine.getLocation(),true,50.0f);
                            // An engine counts as repaired at 80 percent of its maximum hitpoints,
                            // for example 400 of 500. The next frame then picks a new engine at
                            // random.
                            if(nowengine.getHitpoints()>=nowengine.getMaxHitpoints()*0.8f){
                                EngineList.remove(nowengine);
                                nowengine=null;
                            }
                        }
                    }
                    if(EngineList.isEmpty()){
                        changemode(CTBRepairDroneAI.AIMode.FINISH);
                    }
                }else if(rmode==CTBRepairDroneAI.REPAIRMode.WEAPON){
                    if(!WeaponList.isEmpty()){
                        int i=(int)(Math.random()*WeaponList.size());
                        if(i==WeaponList.size()) i--;
                        if(nowweapon==null) nowweapon=WeaponList.get(i);
                        if(nowweapon!=null){
                            // Weapons and armor cells use a tighter 25-unit range than engines.
                            // Unlike the engine branch, this firing check does not look at whether
                            // the launcher is phased.
                            if(MathUtils.getDistance(ship,nowweapon.getLocation()) < 25.0f){
                                if(weaponeffect!=null){
                                    weaponeffect.SetWeapon(rmode,nowweapon,launcher);
                                }
                                float angularDistance = MathUtils.getShortestRotation(ship.getFacing(),
                                        VectorUtils.getAngle(ship.getLocation(), nowweapon.getLocation()));
                                if (Math.abs(angularDistance) < 10f) {
                                    repairer.setForceFireOneFrame(true);
                                }
                            }
                            flytotargetAlt(nowweapon.getLocation(),true,50.0f);
                            // A weapon leaves the list as soon as it is no longer disabled,
                            // whatever its hitpoints are.
                            if(!nowweapon.isDisabled()){
                                WeaponList.remove(nowweapon);
                                nowweapon=null;
                            }
                        }
                    }
                    if(WeaponList.isEmpty()){
                        changemode(CTBRepairDroneAI.AIMode.FINISH);
                    }
                }else if(rmode==CTBRepairDroneAI.REPAIRMode.ARMOR){
                    ArmorGridAPI grid=launcher.getArmorGrid();
                    if(!ArmorList.isEmpty()){
                        int i=(int)(Math.random()*ArmorList.size());
                        if(i==ArmorList.size()) i--;
                        if(nowarmor==null) nowarmor=ArmorList.get(i);
                        if(nowarmor!=null){
                            // The cell's world position is looked up again every frame, so the
                            // target follows the launcher as it moves and turns.
                            Vector2f loc=grid.getLocation(nowarmor[0],nowarmor[1]);
                            if(MathUtils.getDistance(ship,loc) < 25.0f){
                                if(weaponeffect!=null){
                                    weaponeffect.SetArmor(rmode,nowarmor,launcher);
                                }
                                float angularDistance = MathUtils.getShortestRotation(ship.getFacing(),
                                            VectorUtils.getAngle(ship.getLocation(), loc));
                                if (Math.abs(angularDistance) < 10f) {
                                    repairer.setForceFireOneFrame(true);
                                }
                            }
                            flytotargetAlt(loc,true,50.0f);
                            // The cell is done when its armor exceeds 80 percent of the per-cell
                            // maximum. For example, with a maximum of 100 it needs more than 80.
                            if(grid.getArmorValue(nowarmor[0],nowarmor[1])>grid.getMaxArmorInCell()*0.8f){
                                ArmorList.remove(nowarmor);
                                nowarmor=null;
                            }
                        }
                    }
                    if(ArmorList.isEmpty()){
                        changemode(CTBRepairDroneAI.AIMode.FINISH);
                    }
                }
            }else if(aimode==CTBRepairDroneAI.AIMode.RETURN){
                if(MathUtils.getDistance(ship,launcher)>MAX_DISTANCE){
                    flytotarget(launcher.getLocation(),false);
                }else{
                    changemode(CTBRepairDroneAI.AIMode.DEFAULT);
                }
            }else if(aimode==CTBRepairDroneAI.AIMode.FINISH){
                timermove+=amount;
                if(timermove>MoveReset){
                    timermove=0.0f;
                    changemode(CTBRepairDroneAI.AIMode.DEFAULT);
                }else{
                    // A new point is drawn each frame, 0 to 100 units from the launcher on the
                    // drone's side. This gives the drone a short drift away from the hull before
                    // it goes back to DEFAULT.
                    flytotarget(MathUtils.getPoint(launcher.getLocation(),(float) Math.random()*100f, VectorUtils.getAngle(launcher.getLocation(),ship.getLocation())),false);
                }
            }
        }else{
            idletimer=0.0f;
            ship.resetDefaultAI();
        }
    }
    void flytotarget(Vector2f Tlocation,boolean deacc){
        if(Tlocation==null) return;
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(),
                VectorUtils.getAngle(ship.getLocation(), Tlocation));
        // A negative shortest rotation means the target lies clockwise, so the drone turns right;
        // otherwise it turns left. Thrust is full forward, or braking only while the drone is
        // moving.
        ship.giveCommand(angularDistance < 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT,Tlocation, 1);
        if(!deacc){
            ship.giveCommand(ShipCommand.ACCELERATE,Tlocation,1);
        }else{
            if(ship.getVelocity().length()>0.0f){
                ship.giveCommand(ShipCommand.DECELERATE,Tlocation,1);
            }
        }
    }
    void flytotargetAlt(Vector2f Tlocation, boolean deacc,float closerange){
        if(Tlocation==null) return;
        CombatEntityAPI sp=ship;
        float as=sp.getAngularVelocity();
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(),
                VectorUtils.getAngle(ship.getLocation(), Tlocation));
        float absDAng=Math.abs(angularDistance);
        float Maxspeed=ship.getMaxSpeed();
        Vector2f calculationVelocity=new Vector2f(ship.getVelocity());
        // Builds the flight direction used for strafing. At or below a quarter of max speed it is
        // replaced by half max speed along the facing. Between a quarter and a half it is scaled
        // up to half. For example, with a max of 200, a speed of 40 becomes 100 along the facing
        // and a speed of 80 is scaled to 100.
        if(calculationVelocity.length()<=Maxspeed*0.5f){
            if(calculationVelocity.length()<=Maxspeed*0.25f){
                calculationVelocity.set(Maxspeed*0.5f,0.0f);
                VectorUtils.rotate(calculationVelocity,ship.getFacing(), calculationVelocity);
            }else{
                calculationVelocity.scale((Maxspeed*0.5f/calculationVelocity.length()));
            }
        }
        // Compares the remaining angle with angular speed squared over turn acceleration. For
        // example, 30 deg/s and 60 deg/s² give a limit of 15 degrees. Above that the drone keeps
        // turning toward the target. Otherwise it turns against its current spin, which brakes the
        // rotation.
        if(absDAng>as*as/ship.getTurnAcceleration()){
            ship.giveCommand(angularDistance < 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
        }else{
            ship.giveCommand(as>0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
            float MFlightAng=VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC=MathUtils.getShortestRotation(ship.getFacing(),MFlightAng);
            // Strafes sideways when the flight direction differs from the facing by more than 20
            // degrees.
            if(Math.abs(MFlightCC)>20.0f){
                ship.giveCommand(MFlightCC<0 ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT, Tlocation, 1);
            }
        }
        float dac=ship.getDeceleration();
        boolean stop=false;
        Vector2f vel=new Vector2f(ship.getVelocity().getX(),ship.getVelocity().getY());

        if(deacc){
            if(launcher!=null){
                // When slowing near a target, speed is measured relative to the launcher, so the
                // drone stops relative to the moving ship rather than to the map.
                vel.setX(vel.getX()-launcher.getVelocity().getX());
                vel.setY(vel.getY()-launcher.getVelocity().getY());
            }
            // The drone stops when distance plus 30 is less than relative speed squared over
            // deceleration, or when it is within 20 units. For example, speed 100 and deceleration
            // 200 give 50, so a distance of 15 stops it while a distance of 25 does not.
            stop=MathUtils.getDistance(ship, Tlocation) + 30.0f < vel.lengthSquared() / dac|| MathUtils.getDistance(ship, Tlocation)< 20f;
        }

        if(stop&&vel.length()>0.0f&&deacc){
            ship.giveCommand(ShipCommand.DECELERATE,Tlocation,1);
        }else{
            // The forward-thrust cone grows with distance as 60 degrees per 300 units, up to 90
            // degrees. For example, at 150 units the cone is 30 degrees. The heading difference
            // here is a raw subtraction with no wrap-around.
            if(absDAng<Math.min(60.0f*MathUtils.getDistance(ship,Tlocation)/300.f,90.0f)){
                if(Math.abs(ship.getFacing() - VectorUtils.getFacing(ship.getVelocity()))> 5f|| (ship.getVelocity().length() < Maxspeed&&!stop)){
                    ship.giveCommand(ShipCommand.ACCELERATE,Tlocation,1);
                }
            }else if(absDAng>Math.min(60.0f*closerange/MathUtils.getDistance(ship,Tlocation)+90.0f,170.0f)){
                ship.giveCommand(ShipCommand.ACCELERATE_BACKWARDS,Tlocation,1);
            }else if(deacc){
                ship.giveCommand(ShipCommand.DECELERATE,Tlocation,1);
            }
        }
    }

    void suicide(CombatEngineAPI engineAPI,ShipAPI ship){
        // High-explosive damage of twice the drone's max hitpoints, with armor and shields ignored
        // by these flags, is enough to destroy it outright.
        float damage=ship.getMaxHitpoints()*2.0f;
        engineAPI.applyDamage(ship,ship.getLocation(),damage,DamageType.HIGH_EXPLOSIVE,0.0f,true,false,null);
    }
    public CTBRepairSysDroneAI(ShipAPI ship,ShipAPI mothership,DroneLauncherShipSystemAPI system,DroneAI OriginAI){
        this.ship=ship;
        // locate the repair weapon by its slot id
        List<WeaponAPI> slots=ship.getAllWeapons();
        for(WeaponAPI tmp:slots){
            if(tmp!=null&&tmp.getSlot().getId().contains("RS 001")){
                // The cast assumes the weapon in that slot uses the repair effect plugin. Only the
                // first matching slot is used.
                weaponeffect=(CTBRepairDroneWeaponEveryFrameEffect) tmp.getEffectPlugin();
                repairer=tmp;
                break;
            }
        }
        this.system=system;
        this.OriginAI=OriginAI;
        this.launcher=mothership;
    }

    @Override
    public void setDoNotFireDelay(float amount) {
        // These ShipAIPlugin hooks reach the stock AI only under RECALL. At other times they do
        // nothing, report no refit, return this class's own empty flags, or return no config.
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            OriginAI.setDoNotFireDelay(amount);
        }
    }

    @Override
    public void forceCircumstanceEvaluation() {
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            OriginAI.forceCircumstanceEvaluation();
        }
    }

    @Override
    public boolean needsRefit() {
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            return OriginAI.needsRefit();
        }
        return false;
    }

    @Override
    public ShipwideAIFlags getAIFlags() {
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            return OriginAI.getAIFlags();
        }
        return flags;
    }

    @Override
    public void cancelCurrentManeuver() {
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            OriginAI.cancelCurrentManeuver();
        }
    }

    @Override
    public ShipAIConfig getConfig() {
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            return OriginAI.getConfig();
        }
        return null;
    }
}
