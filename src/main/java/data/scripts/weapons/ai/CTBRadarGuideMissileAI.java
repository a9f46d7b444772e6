/*
 * Steers a radar-guided missile through three modes chosen anew on each advance call. At launch
 * the missile registers with the shared proximity fuse and takes a default aim point and reference
 * signal strength from the launching ship's selected target. While that default point is held, the
 * missile flies straight at it. Once a ship has been acquired within close range, it flies a
 * terminal lock that can switch to a decoy. In every other case it searches the shared
 * radar-contact map for the contact whose estimated signal best matches the tracked strength.
 * Every mode ends in flytotarget or a plain accelerate command. flytotarget handles turning,
 * strafing, sibling spacing and clearing the default target, using targetLocation, targetSig,
 * target and several timers that persist across frames.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.impl.CTBMissileLauncher;
import data.scripts.weapons.CTBRadarWeaponEveryFrameEffect;
import data.scripts.weapons.ai.scripts.CTBProximityFuse;

import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.CombatUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Missile AI that works from radar contact data rather than direct sight. It owns the fuse
 * registration for its missile and detonates the missile itself on timeout.
 */
public class CTBRadarGuideMissileAI extends CTBBaseMissile {

    /**
     * Set only when launched with a ship target. While it is true and a location is held, advance
     * skips the radar search. flytotarget clears it once the aim point lies within half the search
     * angle of the nose or more than 90 degrees off it.
     */
    private boolean hasDefaultTarget;
    /**
     * Point currently steered toward. When it is null and no terminal lock exists, advance runs a
     * full contact search.
     */
    private Vector2f targetLocation;
    /**
     * Signal strength the search tries to match. It is replaced by the chosen contact's estimated
     * signal after each successful search pass.
     */
    private float targetSig;
    /**
     * Fixed reference strength from launch. A search candidate is accepted only if its estimate
     * lies within 20% of this value, or no location is held.
     */
    private final float DefSig;
    /**
     * Half-width in degrees of the forward cone searched for contacts. flytotarget also compares
     * the aim bearing against half of it, 22.5 degrees.
     */
    public static final float searchAngle = 45;

    /**
     * Distance under which a ship lock is attempted. It is also the radius used for every
     * nearby-enemy scan in this class.
     */
    public static final float finalguidanceRange = 2000;
    /**
     * False when the weapon spec carries the ctb_nfg_missile tag, which keeps the missile in
     * contact-search mode all the way in.
     */
    private final boolean allowFinalGuidance;
    private boolean finalguidance = false;

    /**
     * The weapon's effect plugin must be a CTBMissileLauncher, or the cast throws. shoot is called
     * once for each missile created.
     */
    public CTBRadarGuideMissileAI(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);
        CTBMissileLauncher weap = ((CTBMissileLauncher) missile.getWeapon().getEffectPlugin());
        weap.shoot(missile.getWeapon());

        CTBProximityFuse prox = CTBProximityFuse.getInstance();

        // The trigger distance is min(collision radius + 1, core radius - 1); for example,
        // collision 10 and core 30 gives 11. The friendly-fire flag follows whether the missile
        // starts as MISSILE_FF.
        prox.addProj(missile, missile.getSpec().getExplosionSpec().getRadius(), missile.getSpec().getExplosionSpec().getCoreRadius(),
                Math.min(missile.getCollisionRadius()+1,missile.getSpec().getExplosionSpec().getCoreRadius()-1),
                 missile.getCollisionClass() == CollisionClass.MISSILE_FF, 1,
                new CTBProximityFuse.CTBProximityFuseAction() {
                    @Override
                    public void action(DamagingProjectileAPI proj) {
                    CombatEngineAPI engine = Global.getCombatEngine();
                    MissileAPI missile2 = (MissileAPI) proj;
                    // Fuse detonation spawns the spec's explosion at the missile, credited to the
                    // missile's source.
                    engine.spawnDamagingExplosion(missile2.getSpec().getExplosionSpec(), missile2.getSource(), missile2.getLocation());
                    // Erosion missiles also leave a follow-up damage projectile that carries on
                    // with the missile's facing and velocity.
                    if (missile2.getProjectileSpecId().contains("ctb_rgm_erosion_proj"))
                    {
                    DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(null, null, "ctb_erosion_damage2", missile2.getLocation(), missile2.getFacing(), missile2.getVelocity());
                    proj2.getVelocity().set(missile2.getVelocity().getX(), missile2.getVelocity().getY());
                    }
                    // The missile is removed after the explosion so that it cannot also hit by
                    // collision.
                    engine.removeEntity(missile2);
                    }
                });

        if (launchingShip != null && launchingShip.getShipTarget() != null) {
            targetLocation = launchingShip.getShipTarget().getLocation();
            hasDefaultTarget = true;
            // Contacts are matched by checking whether their id contains this key. Contacts owned
            // by the launching side are skipped, and the first one valid for the weapon's range
            // wins.
            String targetid = CTBRadarWeaponEveryFrameEffect.GeneratetargetKey(launchingShip, launchingShip.getShipTarget(), true);
            CTBCombatDataPlugin.CTBRadarTargetData data1 = null;
            for (CTBCombatDataPlugin.CTBRadarTargetData d : CjyToolClass.getCombatDataPlugin().getRadarTargetingData().values()) {
                if (d.getId().contains(targetid) && d.targetOwner != launchingShip.getOwner()) {
                    if(CTBRadarMissileWeaponAI.isValidTarget(d, missile.getWeapon(), CjyToolClass.getProjectileRange(missile.getWeapon()))){
                    data1 = d;
                    break;}
                }
            }
            if (data1 != null) {
                targetSig = data1.getSignalStrength();
                DefSig = targetSig;
            } else {
                // With no matching contact, the reference strength comes from the hull-size table
                // instead.
                targetSig = CTBRadarWeaponEveryFrameEffect.StrengthMap.get(launchingShip.getShipTarget().getHullSize());
                DefSig = targetSig;
            }
            
            // If the selected ship is already inside 2000 units, the terminal lock starts at
            // launch.
            if(Misc.getDistance(missile.getLocation(), launchingShip.getShipTarget().getLocation())<finalguidanceRange)
            {
            target=launchingShip.getShipTarget();
            finalguidance=true;
            }
        } else {
            targetLocation = null;
            hasDefaultTarget = false;
            // Without a ship target, both strengths default to 5 and the first search accepts any
            // contact passing the angle filters.
            targetSig = 5;
            DefSig = 5;
        }
        allowFinalGuidance = !missile.getWeaponSpec().hasTag("ctb_nfg_missile");
    }

    /**
     * The arguments are the missile-to-contact bearing and the contact-to-radar bearing. An offset
     * of 0 between the reversed first bearing and the second gives a multiplier of 1, 45 gives 0.5
     * and 90 gives 0. advance drops contacts past 90, so the multiplier stays between 0 and 1
     * there. Example: strength 10, distance 1000, radar range 2000 gives 10 × (1 - 500/2000) = 7.5
     * before the angle multiplier.
     */
    private float caculateSig(CTBCombatDataPlugin.CTBRadarTargetData data1, MissileAPI msl, float msl_target_angle, float target_radar_angle) {
        // 雷达方向与目标方向偏离越大，信号越弱
        float sourceMulti = 1 - Math.abs(CjyToolClass.normalizeAngle(CjyToolClass.reversalAngle(msl_target_angle) - target_radar_angle) / 90);

        float dist = Misc.getDistance(msl.getLocation(), data1.getLocation()) * 0.5f;
        float sig = data1.getSignalStrength() * (1 - dist / data1.getRadarRange())*sourceMulti;
        return sig;
        //角度我设置了90°max偏离，距离最大可能值设置为0.5，因为如果两者没接近到除以2的程度，那么信号强度的衰减会比较强
    }
    /**
     * Set when the terminal search times out. The missile detonates at the start of the next
     * advance call.
     */
    boolean sucide = false;
    /**
     * Accumulates while a locked target sits 30 to 60 degrees off the nose; past 1 second the lock
     * is dropped. It is reset only when a new ship is acquired.
     */
    float lostTargetTimer = 0f;

    /**
     * Runs once per unpaused frame. Collision class is synced first, then the detonation check,
     * then exactly one guidance mode.
     */
    @Override
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null || engine.isPaused()) {
            return;
        }
        
        // Friendly fire is enabled only while the locked entity shares the missile's owner;
        // otherwise the missile passes through friendlies.
        if (target != null) {
            if (target.getOwner() == missile.getOwner()) {
                if (missile.getCollisionClass() == CollisionClass.MISSILE_NO_FF) {
                    missile.setCollisionClass(CollisionClass.MISSILE_FF);
                }
            } else if (missile.getCollisionClass() != CollisionClass.MISSILE_NO_FF) {
                missile.setCollisionClass(CollisionClass.MISSILE_NO_FF);
            }
        } else if (missile.getCollisionClass() != CollisionClass.MISSILE_NO_FF) {
            missile.setCollisionClass(CollisionClass.MISSILE_NO_FF);
        }
        // Detonation on timeout or search failure, credited to the launching ship. The fuse entry
        // is removed before the entity so that the fuse stops tracking it.
        if (sucide || missile.getElapsed() > maxTime )
        {          
                    engine.spawnDamagingExplosion(missile.getSpec().getExplosionSpec(), launchingShip, missile.getLocation());
                    if (missile.getProjectileSpecId().contains("ctb_rgm_erosion_proj"))
                    {
                    DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(null, null, "ctb_erosion_damage2", missile.getLocation(), missile.getFacing(), missile.getVelocity());
                    proj2.getVelocity().set(missile.getVelocity().getX(), missile.getVelocity().getY());
                    }
            CTBProximityFuse.getInstance().removeProj(missile);
            engine.removeEntity(missile);
        }
        //预引导逻辑，因为不考虑FOO型的杂七杂八的，所以不ask目标
        if (hasDefaultTarget & targetLocation != null) {
            
            // Both calls reach flytotarget with a zero target velocity, so the preset point is
            // chased without lead. The return skips the search until flytotarget clears
            // hasDefaultTarget.
            if (finalguidance && target != null)
            {
                flytotarget(targetLocation,null);
            }
            else
                flytotarget(targetLocation, ZERO);
            return;
        } else if (finalguidance && allowFinalGuidance) {
            //近迫导引
            
            finalGuidancetimer += amount;      
            // With no lock, the first non-null enemy within 2000 units in the 30-degree arc is
            // taken. While nothing is found, the timer advances twice per frame, so the 8-second
            // limit arrives after about 4 seconds of fruitless search.
            if (target == null) {
                List<ShipAPI> enemies = CjyToolClass.getNearbyEnemies(missile,  finalguidanceRange, missile.getLocation(), true);
                enemies = CjyToolClass.pickShipsInArc(enemies, missile.getFacing(), missile.getLocation(), 30);
                if (!enemies.isEmpty()) {
                    for (ShipAPI enemy:enemies)
                    {
                    if (enemy == null) {
                        continue;
                    }
                    target = enemy;
                    lostTargetTimer=0;
                    break;
                    }
                }
                missile.giveCommand(ShipCommand.ACCELERATE);
                if (target==null)
                finalGuidancetimer += amount;
                if (finalGuidancetimer > 8) {
                    sucide = true;
                }
                return;
            } else if (target instanceof ShipAPI) {
                // A phased ship cannot be tracked, so the lock is dropped. The next frame rescans.
                if (CjyToolClass.isReallyPhased((ShipAPI) target)) {
                    target = null;
                    return;
                    //锁定后发现目标相位就失锁
                }
            }
            // More than 60 degrees off the nose drops the lock at once. Between 30 and 60 degrees,
            // it drops after 1 second of accumulated time. In both cases the missile coasts
            // forward for this frame.
            float ang = CjyToolClass.normalizeAngle(VectorUtils.getAngle(missile.getLocation(), target.getLocation()));
            if (Math.abs(CjyToolClass.normalizeAngle(ang - missile.getFacing())) > 30) {
                // 偏角太大失锁
                if (Math.abs(CjyToolClass.normalizeAngle(ang - missile.getFacing()))>60)
                target=null;
                else{
                lostTargetTimer+=amount;
                if (lostTargetTimer>1)
                    target=null;
                }
                missile.giveCommand(ShipCommand.ACCELERATE);
                return;
            }
            
            // Decoy checks run every 0.2 seconds. The ECCM hullmod on the source ship raises the
            // factor from 1.5 to 3. After switching to a flare, the timer is set to -2 so the next
            // check waits 2.2 seconds.
            flarechecktimer+=amount;
            if(flarechecktimer>0.2f)
            {
                flarechecktimer=0;
            float Eccm=1.5f;
                    if (missile.getSource().getVariant().hasHullMod("eccm"))
                        Eccm = 3f;
                    if (target!=null)
                    {
                        CombatEntityAPI flare=checkFlaresNearTarget(target, missile, Eccm, 300, 90);
                        if (flare!=null)
                        {
                            target=flare;
                            flarechecktimer=-2;
                        }
                    }
            }
            // Terminal pursuit leads the locked entity using its own velocity.
            flytotarget(target.getLocation(), target.getVelocity());
            return;
        }
        Vector2f missileLoc = missile.getLocation();
        Map<String, CTBCombatDataPlugin.CTBRadarTargetData> targets = CjyToolClass.getCombatDataPlugin().getRadarTargetingData();
        float missile_facing = missile.getFacing();
        Vector2f bestTarget = null;
        // bestSig_ starts at targetSig, so a candidate's error must be below the tracked strength
        // (times the flare factor) to be chosen.
        float bestSig = targetSig;// 信号强度应该越接近目标强度越好率先摧毁目标先说先说照顾下弹药不足的情况
        float bestSig_ = targetSig;
        Vector2f bestTargetV = new Vector2f(0, 0);

        for (CTBCombatDataPlugin.CTBRadarTargetData data1 : targets.values()) {
            //考虑可用
            if (data1 == null || !data1.isAvaliable()) {
                continue;
            }
            //目标是本帮派直接pass掉
            if (data1.targetOwner == missile.getOwner()) {
                continue;
            }
            // targetangle is the bearing from missile to contact; sourceangle is the bearing from
            // contact to its radar.
            float targetangle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(missileLoc, data1.getLocation()));
            float sourceangle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(data1.getLocation(), data1.getRadarLocation()));
            //超出导弹天线范围直接pass，范围暂定45°
            if (Math.abs(CjyToolClass.normalizeAngle(missile_facing - targetangle)) > searchAngle) {
                continue;
            }
            //超出半球范围直接pass，懒得算直接用个近似算法
            if (Math.abs(CjyToolClass.normalizeAngle(CjyToolClass.reversalAngle(targetangle) - sourceangle)) > 90) {
                continue;
            }
            //获取归一化角
            float guguidanceFacing = missile_facing;
            //制导中基于目标减去导弹到目标的差距，制导前对正前方
            if (targetLocation != null) {
                // Candidates are scored against the bearing to the point already being tracked.
                // Without one, they are scored against the nose.
                guguidanceFacing = CjyToolClass.normalizeAngle(VectorUtils.getAngle(missile.getLocation(), targetLocation));
            }
            //获得简化信号分布
            float sig = caculateSig(data1, missile, targetangle, sourceangle);
            boolean isFlare = false;
            // Strengths above 100 are treated as flares. Their estimate is cut to 1%, and their
            // error threshold is widened fivefold.
            if (data1.getSignalStrength() > 100f) {
                sig *= 0.01f;
                isFlare = true;
            }
            //简化信号分布和信号强度差
            float angle_ = Math.abs(CjyToolClass.normalizeAngle(guguidanceFacing - targetangle));
            // Error = |sig × (1 - 0.5 × offset/45) - targetSig|. Example: sig 8 at a 22.5-degree
            // offset gives 8 × 0.75 = 6; against targetSig 7, the error is 1.
            float sigError = angle_ / searchAngle;
            sigError = 1 - sigError * 0.5f;
            sigError = Math.abs(sig * sigError - targetSig);
            float flareFactor = 1f;
            if (isFlare) {
                flareFactor = 5f;
            }
            // The && binds before the ||. With no location held, every contact passing the filters
            // overwrites the best, so the last one iterated wins. Example: DefSig 10 accepts
            // estimates strictly between 8 and 12.
            if (sigError < bestSig_ * flareFactor && Math.abs(sig - DefSig) < DefSig * 0.2f || targetLocation == null) {
                bestSig = sig;
                bestSig_ = sigError;
                bestTarget = data1.getLocation();
                bestTargetV = data1.getVelocity();
            }
        }

        if (bestTarget != null) {
            targetLocation = bestTarget;
            targetSig = bestSig;
        } else {
            targetLocation = null;
        }
        if (targetLocation != null) {
            //计算到目标的距离和转向角度
            float dist = Misc.getDistance(missileLoc, targetLocation);
            // Within range, the enemy in a 60-degree arc nearest the contact's position becomes
            // the lock. The next frame then runs the terminal branch.
            if (dist < finalguidanceRange && allowFinalGuidance) {
                //锁定一个角度内目标
                //按距离找出最近目标
                List<ShipAPI> ts = CjyToolClass.getNearbyEnemies(missile,  finalguidanceRange, missileLoc, true);
                ts = CjyToolClass.pickShipsInArc(ts, missile_facing, missileLoc, searchAngle+15);
                if (!ts.isEmpty()) {
                    finalguidance = true;
                    float dis_ = finalguidanceRange;
                    for (ShipAPI t : ts) {
                        if(t==null)
                            continue;
                        float dis = Misc.getDistance(t.getLocation(), targetLocation);
                        if (dis < dis_) {
                            dis_ = dis;
                            target = t;
                        }
                    }
                }
            }
            flytotarget(targetLocation, null);
        } else {
            // With no usable contact, the missile flies straight and searches again next frame.
            missile.giveCommand(ShipCommand.ACCELERATE);
        }

    }
    /**
     * One-second interval; on the frame it rolls over, flytotarget may run the anti-clump branch
     * instead of normal steering.
     */
    private final IntervalUtil antiClumpInterval = new IntervalUtil(1f, 1f);
    private boolean aspectLocked = true;
    /**
     * Remaining seconds of a sideways hold; while positive, antiClumptimerCommand is repeated each
     * frame.
     */
    private float antiClumptimer = 0f;
    private ShipCommand antiClumptimerCommand = null;
    //以下系数为建议系数，不一定最优
    private static final float ANTI_CLUMP_RANGE = 100;
    private float finalGuidancetimer = 0;
    /**
     * Terminal lock entity, either a ship or a decoy returned by the flare check.
     */
    private CombatEntityAPI target = null;
    private float flarechecktimer = 0f;
    /**
     * Safe to read missile here because Java runs field initializers after the superclass
     * constructor returns.
     */
    final float maxTime = missile.getSpec().getMaxFlightTime();
    
    static void flytotargetBack(MissileAPI missile, Vector2f Tlocation, Vector2f TVelocity, boolean alwaysAcc,float maxInterceptRange) {
        // With alwaysAcc or no location, the missile accelerates. A missing location ends the call
        // there.
        if (Tlocation == null | alwaysAcc) {
            missile.giveCommand(ShipCommand.ACCELERATE);
            if (Tlocation == null) {
                return;
            }
        }
        if (TVelocity == null) {
            TVelocity = new Vector2f(0, 0);
        }
        Vector2f guidedTarget = Tlocation;
        //启用预测
        if (maxInterceptRange>0) {
            guidedTarget = getInterceptTargetLoc(missile.getVelocity(), missile.getLocation(),
                    Tlocation, TVelocity, maxInterceptRange, 0, 0, missile.getFacing(), missile.getMaxSpeed());
        }
        Misc.getDistance(Tlocation, missile.getLocation());

        float maxSpeed = missile.getMaxSpeed();
        Vector2f calculationVelocity = new Vector2f(missile.getVelocity());
        // 建议使用一个基础速度比获取missile的maxSpeed更好，从TLS，雷神等的参数来看
        if (calculationVelocity.length() <= maxSpeed * 0.5) {
            if (calculationVelocity.length() <= maxSpeed * 0.25) {
                // fast rotation: do something useful
                calculationVelocity.set(maxSpeed * 0.5f, 0);
                VectorUtils.rotate(calculationVelocity, missile.getFacing(), calculationVelocity);
            } else {
                // slow rotation: preserve previous momentum, no need to be hyper-accurate
                calculationVelocity.scale((maxSpeed * 0.5f) / calculationVelocity.length());
            }
        }
        float velocityFacing = VectorUtils.getFacing(calculationVelocity);
        // 导弹飞行角和目标角
        float msl_target_algle = VectorUtils.getAngle(missile.getLocation(), guidedTarget);
        CjyToolClass.normalizeAngle(velocityFacing - msl_target_algle);
        CjyToolClass.normalizeAngle(missile.getFacing() - msl_target_algle);
    }

    /**
     * Always accelerates first. A null location therefore means straight flight with no turning.
     */
    void flytotarget(Vector2f Tlocation, Vector2f TVelocity)
    {

        missile.giveCommand(ShipCommand.ACCELERATE);
        if (Tlocation == null) {
            return;
        }

        Vector2f T_V;
        if (TVelocity == null) {
            T_V = ZERO;
        } else {
            T_V = new Vector2f(TVelocity);
        }
        float distance = Misc.getDistance(Tlocation, missile.getLocation());
        // Intercept prediction is capped at about 0.707 of the current distance; for example, 1000
        // units allows 707.
        float dis = distance * (float) Math.sin(Math.toRadians(45));

        missile.getAcceleration();
        float maxSpeed = missile.getMaxSpeed();

        // 平动和目标速度，用于处理平移
        Vector2f calculationVelocity = new Vector2f(missile.getVelocity());
        // 建议使用一个基础速度比获取missile的maxSpeed更好，从TLS，雷神等的参数来看
        if (calculationVelocity.length() <= maxSpeed * 0.5) {
            // Speed floor for heading maths. Below 25% of max speed, a vector of half max speed
            // along the nose is substituted. From 25% to 50%, the direction is kept and rescaled;
            // for example, max 400 and speed 150 becomes 200.
            if (calculationVelocity.length() <= maxSpeed * 0.25) {
                // fast rotation: do something useful
                calculationVelocity.set((float) (maxSpeed * 0.5), 0);
                VectorUtils.rotate(calculationVelocity, missile.getFacing(), calculationVelocity);
            } else {
                // slow rotation: preserve previous momentum, no need to be hyper-accurate
                calculationVelocity.scale((float) ((maxSpeed * 0.5) / calculationVelocity.length()));
            }
        }
        // 导弹的补偿角，用于导航的截击，经过测试，按照地址来自适应补偿，相当于根据导弹的posture修改追踪角
        float raidus = 0;
        // The locked target's collision radius is passed into the intercept calculation; it is 0
        // when steering to a bare point.
        if (target != null) {
            raidus = target.getCollisionRadius();
        }

        Vector2f guidedTarget = getInterceptTargetLoc(missile.getVelocity(), missile.getLocation(), Tlocation, T_V, dis,
                0, raidus, missile.getFacing(), missile.getMaxSpeed());

        float velocityFacing = VectorUtils.getFacing(calculationVelocity);
        // 导弹飞行角和目标角
        float absoluteDistance = MathUtils.getShortestRotation(velocityFacing,
                VectorUtils.getAngle(missile.getLocation(), guidedTarget));
        // 导航轴和配平轴对目标，以及这两个轴的差值，都是绝对角，也就是考虑了导航轴与机体轴夹角的结果，准备根据差值的正负进行转向调整
        float angularDistance = MathUtils.getShortestRotation(missile.getFacing(),
                VectorUtils.getAngle(missile.getLocation(), guidedTarget));

        // Example: the nose needs +10 degrees and the velocity needs +30, so the difference is
        // +20. At distance 250 the factor is 0.5, giving a commanded 20.
        float compensationDifference = MathUtils.getShortestRotation(angularDistance, absoluteDistance);
        // 以上两个角度在进行补偿转向的时候必然有一个具有向target而去的针对性，不需要进一步处理而使用这个角度进行转向即可
        // 此处是适应平动的截击补正层，根据距离和导航轴与配平轴是否处于同侧，进行加权，与距离成反比
        float compensationFactor = Math.min(1.0f, distance / 500f);
        // Differences above 75 degrees are not blended, which avoids overshooting when velocity
        // and nose disagree sharply.
        if (Math.abs(compensationDifference) <= 75) {
            angularDistance += compensationFactor * compensationDifference;
        }
        // 用于适应平动的截击，并处理不适宜截击的情况，用于需要平动截击的导弹，充分防止了转向过度过头的问题
        float absDAng = Math.abs(angularDistance);
        // 这段代码监测导弹机尾到目标切角是否在最大转向时大于等速转向旋转至目标，大于则亦步亦趋，小于则MAX急停
        float as = missile.getAngularVelocity();
        antiClumpInterval.advance(Global.getCombatEngine().getElapsedInLastFrame());
        // The && binds before the ||. Inside 500 units, normal steering always runs. Beyond 500,
        // anti-clump runs only on an interval rollover or while a hold is active.
        if (!antiClumpInterval.intervalElapsed() && !(antiClumptimer > 0) || !(distance > 500f)) {
            // 这里注意到可能会有一些差距在临界点上突变，可以因为等速转向堵截的时候Lead会稍微有点振荡
            if (absDAng > (as * as) / missile.getTurnAcceleration()) // 判定读下来比较好使，时间轴接近角度方向
            {
                missile.giveCommand(angularDistance < 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);
            } else {
                // 以下为RGFCS估计的平动矢量和实际的平动矢量矢量对角度，这样它才好判断距离和大致方向，我们按这个判断它的变化
                missile.giveCommand(as > 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);
                // 平移转向补偿，狭义补偿
                float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
                float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(), MFlightAng);
                // Strafes to pull the velocity heading back onto the nose once they differ by more
                // than 5 degrees.
                if (Math.abs(MFlightCC) > 5) {
                    missile.giveCommand(MFlightCC < 0 ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT);
                }
            }
        } else {
            // 为了防止导弹扎堆,稍微用一小段时间将方向定住,也包括在临近目标时锁定导航方向
            if (antiClumptimer > 0f) {
                antiClumptimer = antiClumptimer - Global.getCombatEngine().getElapsedInLastFrame();
                if (antiClumptimerCommand != null) {
                    missile.giveCommand(antiClumptimerCommand);
                }
            } else {
                int dir = 0;
                MissileAPI msl = null;
                List<MissileAPI> msls = CombatUtils.getMissilesWithinRange(missile.getLocation(), ANTI_CLUMP_RANGE);
                float r = Float.MAX_VALUE;
                for (MissileAPI m : msls) {
                    if ((m != null) && m != missile && m.getProjectileSpecId().contentEquals(missile.getProjectileSpecId())
                            && m.getSource() == missile.getSource()) {
                        float r_ = Misc.getDistance(missile.getLocation(), m.getLocation());
                        if (r_ < r) {
                            r = r_;
                            msl = m;
                        }
                    }
                }
                // The nearest sibling triggers a 0.2-second hold turning and strafing away from
                // it. A positive relative bearing means the sibling is on the left, so the missile
                // goes right.
                if (msl != null) {
                    antiClumptimer = 0.2f;
                    float ang = (CjyToolClass.normalizeAngle(VectorUtils.getAngle(missile.getLocation(), msl.getLocation())
                            - missile.getFacing()));
                    if (ang > 0) // nearest missile to left
                    {
                        dir = -1;
                    } else {
                        dir = 1;
                    }
                    if (dir < 0) {
                        missile.giveCommand(ShipCommand.TURN_RIGHT);
                        missile.giveCommand(ShipCommand.STRAFE_RIGHT);
                        antiClumptimerCommand = ShipCommand.TURN_RIGHT;
                    } else if (dir > 0) {
                        missile.giveCommand(ShipCommand.TURN_LEFT);
                        missile.giveCommand(ShipCommand.STRAFE_LEFT);
                        antiClumptimerCommand = ShipCommand.TURN_LEFT;
                    }
                }
            }
        }

        if (aspectLocked || distance > 500f) {
            missile.giveCommand(ShipCommand.ACCELERATE);
        }

        // 差不多已经到点了，进一步对机尾兼容灵活性的时候，此时处理方式是使用一种阻尼系数乘上角度和角速度，这个系数会对普通的转向有一个抑制，如果
        // 是补偿则放行收尾

        if (absDAng < 5) {
            // 平移转向补偿,广义补偿
            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(), MFlightAng);
            if (Math.abs(MFlightCC) > 20) {
                missile.giveCommand(MFlightCC < 0 ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT);
            }
        }

        // to preserve angular momentum within constant facing input and eliminate
        // angular jitter,
        // we set angular speed directly to DESIRED angle.
        if (absDAng < Math.abs(
                missile.getAngularVelocity()) * VELOCITY_DAMPING_FACTOR) {
            // slightly wrong but it doesn't generate jitter.
            missile.setAngularVelocity((float) (angularDistance / VELOCITY_DAMPING_FACTOR));
        }
        //根据远程目标丢失 清除Default预引导
        if (target!=null)
        {
            // With a lock, the checks below use the locked entity's position rather than the
            // argument.
            Tlocation=target.getLocation();
        }
        float angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(missile.getLocation(), Tlocation));
        // Ends preset mode once the aim is within 22.5 degrees of the nose or more than 90 degrees
        // behind it.
        if (Math.abs(CjyToolClass.normalizeAngle(angle - missile.getFacing())) < searchAngle / 2 || Math.abs(CjyToolClass.normalizeAngle(angle - missile.getFacing())) > 90) {
            if (hasDefaultTarget) {
                hasDefaultTarget = false;
            }
        }
        //失去引导目标，保持引导往目标重新开始，引导过程不可重新获得目标
        if (Math.abs(CjyToolClass.normalizeAngle(angle - missile.getFacing())) > searchAngle) {
            if (!hasDefaultTarget) {
                targetLocation = null;
            }
        }
    }
    /**
     * Shared zero vector used for stationary target velocity and as the origin for velocity
     * headings.
     */
    private final static Vector2f ZERO = new Vector2f();
    /**
     * Damping divisor for direct spin setting. It also scales the window in which that override
     * applies.
     */
    private static final float VELOCITY_DAMPING_FACTOR = 0.8f;
    // 尽量降低该系数，在传统BS清图中，多重BS导弹绕行覆盖范围扩张促进群集，更小的系数降低群集概率，但是降低精度
}
