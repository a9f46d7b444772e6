/*
 * Drives a missile that acts as a growing energy ball. Each frame it follows, holds or flies
 * according to its hit mode, spawns damage projectiles sized to its level, and once flight time
 * passes 2*delayMulti*size2 it shrinks and is replaced by an explosion projectile. init must run
 * after construction to set mode, attachment and level and to register the instance with
 * CTBCombatEntityChecker, whose projectile callbacks can force early detonation or record boosting
 * projectiles. In cannon mode the ball charges the launching ship's flux and fires itself through
 * shoot. Damage projectiles are tracked in a shared custom data map keyed "CTBEroBall" plus ship
 * id plus slot id.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.weapons.CTBErosionOnhit;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBErosionBallAI extends CTBBaseMissile implements CTBCombatEntityChecker.CTBProjFilter {
    boolean cannonMode=false;
    /**
     * Seconds since the last cannon fire check or refreshLife; also compared with
     * atleastFlighttime to decide whether damage projectiles are credited to the launching ship.
     */
    float cannonModeTimer =0;
    /**
     * Seconds between cannon aim-and-fire attempts; levelupBall sets it to 0.7+0.1*size2, then to
     * 0.5 once the requested level is reached.
     */
    float cannonModeCheck=0.75f;
    /**
     * Minimum flight time set by shoot; until the missile reaches it, advance returns before
     * shrinking, detonating or resizing the sprite.
     */
    float atleastFlighttime=0;
    CombatEntityAPI entity=null;
    Vector2f offset=null;
    CTBErosionOnhit.HitMode mode;
    float dur=0;
    float rate=0.08f;
    float spriteW=0,spriteH=0;
    /**
     * 1000000 marks the sprite center as not yet cached, as 0 does for width and height in
     * setSpriteSize.
     */
    float spriteCX=1000000,spriteCY=1000000;
    /**
     * size is the current drawn size that grows and shrinks each frame; maxsize caps the growth.
     */
    float size=0,maxsize=0;
    /**
     * Ball level; it sets the detonation threshold, flux cost, damage tiers and shot speed.
     */
    int size2=1;
    /**
     * Custom data entry under this key is removed on detonation only when the key does not contain
     * Default.
     */
    String DataKey="Default";
    /**
     * Projectile spec ids mapped to the distance within which that projectile forces this ball to
     * detonate.
     */
    static final Map<String,Float> ExplosionProj=new HashMap<>();
    /**
     * Erosion effect projectiles seen near the ball, each with an accumulated value that can be
     * added to flight time.
     */
    final Map<DamagingProjectileAPI,Float> boostMap=new HashMap<>();
    static {
        ExplosionProj.put("ctb_erosion_damage2_proj",80f);
        ExplosionProj.put("ctb_erosion_damage3_proj",140f);
        ExplosionProj.put("ctb_erosion_damage4_proj",180f);
        ExplosionProj.put("ctb_erosion_damage5_proj",200f);
        ExplosionProj.put("ctb_erosion_damage6_proj",250f);
        ExplosionProj.put("ctb_erosion_damage7_proj",300f);
        ExplosionProj.put("ctb_erosion_damage8_proj",400f);
    }
    /**
     * Must run once before the first frame. maxsize is 40 per level with a ±5% spread, e.g. level
     * 3 gives 114 to 126. Random ids are retried until the checker holds no filter under that id.
     */
    public void init(CombatEntityAPI entity,CTBErosionOnhit.HitMode mode,Vector2f offset,int size  ){
        this.entity =entity;
        this.mode=mode;
        this.offset=offset;
        this.size2=size;
        maxsize= (float) (this.size2 *40*(0.95f+0.1* Math.random()));
        final Random r=new Random();
        String id="CTBErosionBallAI"+r.nextInt();
        CTBCombatEntityChecker I=CTBCombatEntityChecker.getInstance();
        while (I.getProjFilters().containsKey(id)){
            id="CTBErosionBallAI"+r.nextInt();
        }
        I.addProjFilter(id,this);
    }
    public CTBErosionBallAI(MissileAPI missile, ShipAPI launchingShip){
        super(missile,launchingShip);
    }
    /**
     * When set, listed explosion projectiles no longer force detonation; erosion effect boosts
     * still apply.
     */
    private boolean ignorBoost =false;
    public void setIgnoreBoost(boolean ignore){this.ignorBoost=ignore;}
    /**
     * Scales the detonation threshold of 2 seconds per level.
     */
    float delayMulti=1;
    public void setDelayMulti(float Multi){
        this.delayMulti=Multi;
    }
    @Override
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        if (engine.isPaused()) return;
        ShipAPI ship=missile.getSource();
        WeaponAPI weapon =missile.getWeapon();
        // A dead source drops the weapon for this frame and the launching ship for good, so later
        // steps skip slot maps, cooldowns, flux and crediting.
        if (ship!=null&&!ship.isAlive()){
            weapon =null;
            launchingShip =null;
        }
        // A target that left play is dropped so the mode checks below fall back to STAY.
        if (!engine.isEntityInPlay(entity)){
            entity =null;
        }
        // An ENTITY ball is pinned to its target at the stored offset and drops to STAY when the
        // target is gone.
        if (mode== CTBErosionOnhit.HitMode.ENTITY){
            if (entity ==null){
                mode= CTBErosionOnhit.HitMode.STAY;
            } else {
                keepLocation(entity,offset,missile);
            }
        }
        // A SHIELD ball stays pinned only while the target is a ship whose shield exists and is
        // on; every other case drops to STAY.
        if (mode== CTBErosionOnhit.HitMode.SHIELD){
            if (entity ==null){
                mode= CTBErosionOnhit.HitMode.STAY;
            } else if (entity instanceof ShipAPI){
                if (((ShipAPI) entity).getShield()==null){
                    mode= CTBErosionOnhit.HitMode.STAY;
                } else if (entity.getShield()!=null){
                    if (((ShipAPI) entity).getShield().isOff()){
                        mode= CTBErosionOnhit.HitMode.STAY;
                    } else {
                        keepLocation(entity,offset,missile);
                    }
                } else if (((ShipAPI) entity).isPhased()){
                    keepLocation(entity,offset,missile);
                } else {
                    mode= CTBErosionOnhit.HitMode.STAY;
                }
            } else {
                mode= CTBErosionOnhit.HitMode.STAY;
            }
        }
        if (mode== CTBErosionOnhit.HitMode.STAY || mode== CTBErosionOnhit.HitMode.FLY) {
            // STAY holds the ball still by zeroing its velocity each frame.
            if (mode == CTBErosionOnhit.HitMode.STAY && missile.getVelocity().length() > 0) missile.getVelocity().set(0, 0);
            // Prunes the shared per-slot map of damage projectiles no longer in play.
            if (weapon !=null){
                String k="CTBEroBall"+launchingShip.getId()+ weapon.getSlot().getId();
                Map<DamagingProjectileAPI, CTBErosionBallAI> dmgmap= (Map<DamagingProjectileAPI, CTBErosionBallAI>) CjyToolClass.getCustomData().get(k);
                if (dmgmap!=null&&!dmgmap.isEmpty()) {
                    Set<DamagingProjectileAPI> rm=new HashSet<>();
                    for (DamagingProjectileAPI p:dmgmap.keySet()){
                        if (p==null||!engine.isEntityInPlay(p)){
                            rm.add(p);
                        }
                    }
                    if (!rm.isEmpty()) {
                        for (DamagingProjectileAPI p : rm) {
                            dmgmap.remove(p);
                        }
                    }
                }
            }
        }
        cannonModeTimer +=amount;
        // Cannon mode needs a launching ship for flux and aiming, so losing it ends charging.
        if (cannonMode&&launchingShip==null) cannonMode=false;
        if (cannonMode){
            // Adds size2 hard flux every frame while charging.
            launchingShip.getFluxTracker().increaseFlux(this.size2,true);
            if (cannonModeTimer >cannonModeCheck){
                cannonModeTimer =0;
                // Base shot life is 2 seconds, scaled by the first matching hull mod only, plus
                // 0.25 per level; speed loses 10 per level. Level 3 without those mods gives time
                // 2.75 and speed 270.
                float time=2;
                if (this.launchingShip.getVariant().hasHullMod("targetingunit")||this.launchingShip.getVariant().hasHullMod("dedicated_targeting_core")||this.launchingShip.getVariant().hasHullMod("CTBLaserTargetingMod")){
                    time*=1.2f;
                } else if (this.launchingShip.getVariant().hasHullMod("advancedcore")){
                    time*=2f;
                } else if (this.launchingShip.getVariant().hasHullMod("supercomputer")){
                    time*=3.5f;
                }
                float speed=300;
                speed-=10*this.size2;
                time+=this.size2*0.25f;
                Vector2f tVel=null;
                // The ship's selected target wins over this AI's target, and is used only within
                // 10 degrees of the ball's facing; the aim point is led by target speed times shot
                // life along its heading.
                if (launchingShip.getShipTarget()!=null||this.target!=null){
                    CombatEntityAPI tg=this.target;
                    if (launchingShip.getShipTarget()!=null){
                        tg=launchingShip.getShipTarget();
                    }
                    float angle=missile.getFacing()-VectorUtils.getAngle(missile.getLocation(),tg.getLocation());
                    angle= CjyToolClass.normalizeAngle(angle);
                    if (Math.abs(angle)<10){
                        float dist=MathUtils.getDistance(missile,tg);
                        float tm=dist/speed;
                        tm=Math.min(this.size2*2,tm);
                        Vector2f l;
                        if (tm<0.25f*tm){
                            l=tg.getLocation();
                        } else {
                            l=MathUtils.getPointOnCircumference(tg.getLocation(),time*tg.getVelocity().length(),VectorUtils.getFacing(tg.getVelocity()));
                        }
                        tVel=VectorUtils.getDirectionalVector(missile.getLocation(),l);
                    }
                }
                // Without a usable target, the mouse point is aimed at, again only within 10
                // degrees of facing.
                if (launchingShip.getMouseTarget()!=null&&tVel==null){
                    float angle=missile.getFacing()-VectorUtils.getAngle(missile.getLocation(),launchingShip.getMouseTarget());
                    angle= CjyToolClass.normalizeAngle(angle);
                    if (Math.abs(angle)<10){
                        tVel=VectorUtils.getDirectionalVector(missile.getLocation(),launchingShip.getMouseTarget());
                    }
                }
                // Last fallback fires along the weapon's current angle, or the missile facing when
                // there is no weapon.
                if (tVel==null&&weapon !=null) tVel=VectorUtils.getDirectionalVector(missile.getLocation(),MathUtils.getPointOnCircumference(missile.getLocation(),100,weapon.getCurrAngle()));
                else if (tVel==null) tVel=VectorUtils.getDirectionalVector(missile.getLocation(),MathUtils.getPointOnCircumference(missile.getLocation(),100,missile.getFacing()));
                // Launch velocity is the unit aim direction times speed plus the launching ship's
                // velocity.
                Vector2f dir=new Vector2f();
                tVel.normalise(dir);
                dir.scale(speed);
                Vector2f.add(dir,tVel,tVel);
                dir.set(dir.getX()+ launchingShip.getVelocity().getX(),dir.getY()+ launchingShip.getVelocity().getY());
                // Shot life is never below 1.5 seconds.
                time=Math.max(1.5f,time);
                this.shoot(engine,dir,time,1);
            }
        }
        float boost=0;
        if (!boostMap.isEmpty()){
            Set<DamagingProjectileAPI> rm=new HashSet<>();
            for (DamagingProjectileAPI b:boostMap.keySet()){
                if (b!=null&&engine.isEntityInPlay(b)){
                    // Entries farther than four times maxsize are dropped; otherwise each frame
                    // has a 5% chance to draw an arc and add that entry's value to boost, else the
                    // value grows by half the frame time.
                    if (Misc.getDistance(missile.getLocation(),b.getLocation())>maxsize*4){
                        rm.add(b);
                    } else if (Math.random()<0.05f){
                        engine.spawnEmpArcVisual(MathUtils.getRandomPointInCircle(missile.getLocation(),30),missile,MathUtils.getRandomPointInCircle(b.getLocation(),30),b,3f, Color.red,Color.white);
                        Global.getSoundPlayer().playSound("tachyon_lance_emp_impact",1,1,missile.getLocation(),missile.getVelocity());
                        boost+=boostMap.get(b);
                    } else boostMap.put(b,boostMap.get(b)+amount*0.5f);
                } else rm.add(b);
            }
            for (DamagingProjectileAPI b : rm) {
                boostMap.remove(b);
            }
        }
        // Boost pushes flight time toward detonation and below also speeds up damage spawning
        // through dur.
        missile.setFlightTime(missile.getFlightTime()+boost);
        // At level 3 with delayMulti 1 the threshold is 6 seconds. Past it the ball shrinks by 180
        // per level per second, regains 180 per second while its attached ship is phased, and
        // detonates once size drops under 7 per level.
        if (missile.getFlightTime()>=2*delayMulti*this.size2){
            if (missile.getFlightTime()<atleastFlighttime) return;
            if (cannonMode) return;
            size=Math.max(size-amount*this.size2*180,0);
            if (entity instanceof ShipAPI&& ((ShipAPI) entity).isPhased()){
                size=Math.max(size+amount*180,0);
            }
            if (size< 7* this.size2){
                // A ball pinned to a phased ship postpones detonation.
                if (mode== CTBErosionOnhit.HitMode.ENTITY&&entity instanceof ShipAPI&& ((ShipAPI) entity).isPhased()) return;
                // Explosion tier is one above the level, capped at damage8 from level 7 up.
                String ballid="ctb_erosion_damage2";
                if (this.size2 >=7){
                    ballid="ctb_erosion_damage8";
                } else if (this.size2 >=6){
                    ballid="ctb_erosion_damage7";
                } else if (this.size2 >=5){
                    ballid="ctb_erosion_damage6";
                } else if (this.size2 >=4){
                    ballid="ctb_erosion_damage5";
                } else if (this.size2 >=3){
                    ballid="ctb_erosion_damage4";
                } else if (this.size2 >=2){
                    ballid="ctb_erosion_damage3";
                }
                DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(null, null,ballid, missile.getLocation(),missile.getFacing(),missile.getVelocity());
                // The explosion has no weapon, so damage modifiers come from the source ship as a
                // missile; ExpRaidus carries the level.
                engine.applyDamageModifiersToSpawnedProjectileWithNullWeapon(ship, WeaponAPI.WeaponType.MISSILE, false, proj2.getDamage());
                proj2.getVelocity().set(missile.getVelocity().getX(),missile.getVelocity().getY());
                proj2.setCustomData("ExpRaidus", this.size2);
                if (!DataKey.contains("Default")){
                    CjyToolClass.getCustomData().remove(DataKey);
                }
                if (weapon !=null){
                    String k="CTBEroBall"+launchingShip.getId()+ weapon.getSlot().getId();
                    CjyToolClass.getCustomData().remove(k);
                }
                // Ends projectile filtering; shouldRemove2 reports this flag.
                removeFilter =true;
                engine.removeEntity(missile);
            }
        } else {
            // Before the threshold the ball grows 240 per second up to maxsize, but the cap is
            // never below 60.
            size=Math.min(size+amount*240,Math.max(60,maxsize));
        }
        dur +=amount+boost;
        float size_=size;
        // Every rate seconds a damage projectile spawns at the ball, and the drawn size is
        // jittered by 0.9 to 1.1 on that frame only.
        if (dur >rate){
            dur =0;
            float r= (float) (Math.random()*0.2f)+0.9f;
            size_*=r;
            ShipAPI source=null;
            WeaponAPI wp=null;
            // By Java precedence this reads STAY or FLY or cannon mode or a weapon that is not a
            // fighter torpedo launcher; credit also needs cannonModeTimer past atleastFlighttime,
            // otherwise the projectile has no source or weapon.
            if (mode== CTBErosionOnhit.HitMode.STAY||mode== CTBErosionOnhit.HitMode.FLY||cannonMode||weapon !=null&& !weapon.getId().contains("ctb_torpedolauncher_fighter")){
                if (cannonModeTimer >atleastFlighttime){
                    source= launchingShip;
                    wp= weapon;
                }
            }
            // Damage tiers by level: above 7 uses c, 6 to 7 b, 4 to 5 a, else the base id.
            String dmgw="ctb_erosion_damage";
            if (size2>7){
                dmgw="ctb_erosion_damagec";
            } else if (size2>5){
                dmgw="ctb_erosion_damageb";
            } else if (size2>3){
                dmgw="ctb_erosion_damagea";
            }
            DamagingProjectileAPI proj = (DamagingProjectileAPI) engine.spawnProjectile(source, wp, dmgw, missile.getLocation(),missile.getFacing(),missile.getVelocity());
            proj.getProjectileSpec().getOnHitEffect();
            proj.getVelocity().set(missile.getVelocity().getX(),missile.getVelocity().getY());
            // Damage projectiles from a STAY or FLY ball are recorded in the per-slot map,
            // creating it on first use.
            if ((mode== CTBErosionOnhit.HitMode.FLY||mode== CTBErosionOnhit.HitMode.STAY)&&cannonModeTimer >atleastFlighttime&&weapon !=null){
                String k="CTBEroBall"+launchingShip.getId()+ weapon.getSlot().getId();
                if ( CjyToolClass.getCustomData().get(k)==null){
                    Map<DamagingProjectileAPI, CTBErosionBallAI> dmgmap=new HashMap<>();
                    CjyToolClass.getCustomData().put(k,dmgmap);
                }
                Map<DamagingProjectileAPI, CTBErosionBallAI> dmgmap= (Map<DamagingProjectileAPI, CTBErosionBallAI>) CjyToolClass.getCustomData().get(k);
                dmgmap.put(proj,this);
            }
        }
        setSpriteSize(size_);
    }
    /**
     * Re-attaches the ball; keepLocation applies the new offset from the next frame.
     */
    public void setNewEntity(CombatEntityAPI entity, Vector2f offset, CTBErosionOnhit.HitMode mode) {
        this.entity =entity;
        this.offset=offset;
        this.mode=mode;
    }
    /**
     * Raises size2 by at most one per call, with maxsize taken from the old level. Going from 2 to
     * 3 sets maxsize 120, damage 3000, check interval 1.0 and weapon cooldown 0.8; since 3 then
     * equals level, the interval drops to 0.5 and cooldown to 5.
     */
    public void levelupBall(CombatEngineAPI engine, int level){
        WeaponAPI weapon =missile.getWeapon();
        if (missile.getSource()==null||!missile.getSource().isAlive()){
            weapon =null;
        }
        if (this.size2 <level){
            if (this.size2 >4){
                this.maxsize=40*(this.size2 +0.5f);
            } else {
                this.maxsize=40*(this.size2 +1);
            }
            this.size2 +=1;
            missile.getDamage().setDamage(this.size2 *1000);
            this.refreshLife();
            cannonModeCheck=0.7f+0.1f*this.size2;
            if (weapon !=null){
                weapon.setRemainingCooldownTo(0.5f+0.1f*this.size2);
            }
        }
        if (this.size2 ==level){
            cannonModeCheck=0.5f;
            if (weapon !=null){
                weapon.setRemainingCooldownTo(5);
            }
        }
    }
    /**
     * Flight time 1.5 restarts the countdown, e.g. 4.5 seconds left at level 3 with delayMulti 1.
     */
    public void refreshLife(){
        cannonModeTimer =0;
        missile.setFlightTime(1.5f);
    }
    /**
     * Leaves cannon mode and flies. Flight time becomes 2*size2 minus flighttime so that, with
     * delayMulti 1, the threshold arrives after flighttime seconds. Above level 3, 2*size2
     * shield-piercing energy arcs hit the launching ship, e.g. 8 arcs of 70 damage and 420 EMP
     * within 210 at level 4. Weapon cooldown becomes 3 per level plus 2.
     */
    public void shoot(CombatEngineAPI engine, Vector2f vel, float flighttime, float atleast){
        mode= CTBErosionOnhit.HitMode.FLY;
        cannonMode=false;
        WeaponAPI weapon =missile.getWeapon();
        if (missile.getSource()==null||!missile.getSource().isAlive()){
            weapon =null;
        }
        if (this.size2 >3){
            for (int i=0;i< this.size2 *2;i++){
                engine.spawnEmpArcPierceShields(this.launchingShip,MathUtils.getRandomPointInCircle(missile.getLocation(),20),missile,this.launchingShip, DamageType.ENERGY,10f*(this.size2 +3),60*(this.size2 +3),(this.size2 +3)*30,"tachyon_lance_emp_impact",3,Color.red,Color.white);
            }
        }
        missile.getVelocity().set(vel.getX(),vel.getY());
        atleastFlighttime=atleast;
        missile.setFlightTime(2*this.size2-flighttime);
        if (weapon !=null){
            weapon.setRemainingCooldownTo(this.size2*3+2);
            CjyToolClass.getCustomData().remove(launchingShip.getId()+ weapon.getSlot().getId()+"CannonBall");
        }
    }
    /**
     * Starts charging; advance then fires the ball once cannonModeCheck seconds pass with a
     * launching ship present.
     */
    public void initCannonBall() {
        this.cannonMode=true;
    }
    /**
     * Original sprite dimensions and center are cached on the first call, so every later scale is
     * relative to them; the scale factor is size/2.
     */
    void setSpriteSize(float size) {
        if (this.spriteH ==0) this.spriteH = missile.getSpriteAPI().getHeight();
        if (this.spriteW ==0) this.spriteW = missile.getSpriteAPI().getWidth();
        if (this.spriteCX ==1000000) this.spriteCX = missile.getSpriteAPI().getCenterX();
        if (this.spriteCY ==1000000) this.spriteCY = missile.getSpriteAPI().getCenterY();
        missile.getSpriteAPI().setHeight(this.spriteH*size*0.5f);
        missile.getSpriteAPI().setWidth(this.spriteW*size*0.5f);
        missile.getSpriteAPI().setCenterX(this.spriteCX *size*0.5f);
        missile.getSpriteAPI().setCenterY(this.spriteCY *size*0.5f);
    }
    /**
     * Pins the ball to the entity's offset point and copies its velocity so it moves along between
     * frames.
     */
    void keepLocation(CombatEntityAPI entity,Vector2f offset,MissileAPI missile) {
        Vector2f loc= CjyToolClass.OffSetToLocation(entity,offset);
        missile.getLocation().set(loc.getX(),loc.getY());
        missile.getVelocity().set(entity.getVelocity().getX(),entity.getVelocity().getY());
    }
    /**
     * Set on detonation or forced detonation; the filter callback then does nothing.
     */
    boolean removeFilter =false;
    /**
     * Holds whether the attached ship was phased at the first callback of the current frame.
     */
    boolean targetPhased=false;
    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
        if (removeFilter) return;
        if (projectile != null && projectile != missile) {
            if (targetPhased){
                if (!isFirstInFrame){
                    return;
                } else {
                    if ((entity instanceof ShipAPI)){
                        if (((ShipAPI) entity).isPhased()){
                            return;
                        } else {
                            targetPhased=false;
                        }
                    }
                }
            } else if (isFirstInFrame){
                if ((entity instanceof ShipAPI)){
                    if (((ShipAPI) entity).isPhased()){
                        targetPhased=true;
                        return;
                    }
                }
            }
            // A listed explosion projectile within its mapped distance, e.g.
            // ctb_erosion_damage4_proj within 180, sets flight time straight to the threshold and
            // ends filtering, so advance starts the shrink and detonation.
            if (!ignorBoost&&projectile.getProjectileSpecId()!=null&&ExplosionProj.keySet().contains(projectile.getProjectileSpecId())&&Misc.getDistance(missile.getLocation(),projectile.getLocation())<ExplosionProj.get(projectile.getProjectileSpecId())){
                missile.setFlightTime(2*delayMulti*size2);
                removeFilter =true;
            } else if ( projectile.getProjectileSpecId()!=null&&"ctb_erosion_effect_proj".equals(projectile.getProjectileSpecId())&&Misc.getDistance(missile.getLocation(),projectile.getLocation())<maxsize*2&&!boostMap.keySet().contains(projectile)){
                boostMap.put(projectile,0f);
            }
        } else return;

    }
    @Override
    public boolean shouldRemove2(float amount) {
        return removeFilter;
    }

    @Override
    public void Remove2() {

    }
}
