/*
 * Drives an infrared-seeking missile launcher: each frame it decides whether the weapon may lock,
 * keeps a lock strength and a target point, and draws a two-sprite reticle around the mouse. The
 * weapon-level advance handles readiness, decay and reticle updates. The ship and projectile
 * filter callbacks are registered once with the shared entity checker; they score every ship and
 * missile inside a narrow cone toward the aim point and let a hotter source take the lock.
 * Missiles read the result through shouldLock, getMissileTarget and the getters, and shoot resets
 * the lock when a burst ends. All paths share lockedIR, target, targetEntity and the out-of-range
 * and out-of-circle flags.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.impl.CTBMissileLauncher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBIRGuideMissileLauncherEveryFrameEffect implements EveryFrameWeaponEffectPlugin, CTBMissileLauncher, CTBCombatEntityChecker.CTBShipFilter, CTBCombatEntityChecker.CTBProjFilter {

    /**
     * Lock strength with three states. Below zero the launcher is still warming up and shouldLock
     * is false. Zero means ready but unlocked. Above zero it holds the heat score of the current
     * target, which decays each frame.
     */
    private float lockedIR = -1;
    /**
     * World point the missile steers to; for scored ships and missiles this is often the hottest
     * engine's location rather than the entity centre.
     */
    private Vector2f target = null;
    private CombatEntityAPI targetEntity = null;
    private final static float INITIALIZATION_TIME = 1f;
    public static final float FOV = 6;
    /**
     * Sine of 3°, half of the 6° cone; multiplied by a distance it gives the cone's radius there,
     * about 52 units at a range of 1000.
     */
    public static final float FOVSin = (float) Math.sin(Math.toRadians(3f));
    /**
     * Reticle controller shared through combat data; cached here and dropped by removeControler.
     */
    private CTBMissileLockAnimControler Controller = null;
    private boolean init = false;
    private String id = null;
    private WeaponAPI weapon = null;
    /**
     * Set when the aim point is more than 23° off the weapon's facing; it blocks candidate scoring
     * and keeps the reticle core from turning red.
     */
    private boolean outOfRange = false;
    /**
     * Written by the reticle controller when the core had to be clamped to the circle around the
     * mouse; it doubles lock decay and drives outCircleTimer.
     */
    private boolean outOfCircle = false;
    /**
     * Shots counted within the current burst by shoot.
     */
    float shooting = 0;
    /**
     * Seconds spent outside the reticle circle while locked; once it passes 1 the lock is dropped.
     */
    float outCircleTimer = 0;
    /**
     * Sum of 10% of each ship candidate's score seen this frame, reset on the first ship of a
     * frame; it raises the bar a rival must clear to take the lock.
     */
    float addIRShip = 0;
    /**
     * Same running bonus for missile candidates; both bonuses count against ships and missiles
     * alike.
     */
    float addIRMSL = 0;

    /**
     * When the engine is missing, paused or over, or the weapon has no slot or ship, this only
     * releases the reticle. The first valid call just registers this object as ship and projectile
     * filter under a key unique to ship and slot, so scoring starts on later frames.
     */
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine != null && !engine.isPaused() && !engine.isCombatOver() && weapon != null && weapon.getSlot() != null && weapon.getShip() != null) {
            if (!init) {
                init = true;
                this.weapon = weapon;
                this.id = ((weapon.getShip().getId() + weapon.getSlot().getId()) + "CTBIRGuideMissileLauncherEveryFrameEffect");
                CTBCombatEntityChecker.getInstance().addProjFilter(this.id, this);
                CTBCombatEntityChecker.getInstance().addShipFilter(this.id, this);
            } else {
                // A disabled weapon drops the reticle and returns to warm-up (-1), so it needs a
                // full second once it works again before candidates are scored.
                if (weapon.isDisabled()) {
                    removeControler(weapon.getSlot().getId());
                    lockedIR = -1f;
                    target = null;
                    targetEntity = null;
                    return;
                }
                // Ships not flown by the player get no reticle and skip the cone search: they lock
                // straight onto their ship target with a fixed strength of 10, and otherwise keep
                // whatever lock they had.
                if (weapon.getShip() != engine.getPlayerShip()) {
                    removeControler(weapon.getSlot().getId());
                    if (weapon.getShip().getShipTarget() != null) {
                        targetEntity = weapon.getShip().getShipTarget();
                        target = targetEntity.getLocation();
                        lockedIR = 10f;
                    }
                    return;
                }
                // Only the active weapon of the selected group shows the reticle and keeps a lock;
                // the active weapon is matched by weapon id, so identical launchers in one group
                // all pass. Running out of ammo also resets to warm-up.
                if (weapon.getShip().getWeaponGroupFor(weapon) != weapon.getShip().getSelectedGroupAPI() || !weapon.getShip().getWeaponGroupFor(weapon).getActiveWeapon().getId().contentEquals(weapon.getId()) || weapon.getAmmo() == 0) {
                    removeControler(weapon.getSlot().getId());
                    lockedIR = -1f;
                    target = null;
                    targetEntity = null;
                    return;
                }
                // A player-selected ship target overrides cone scoring, since both filters return
                // early in this case. Its score is recomputed each frame with the target's own
                // location as the aim point.
                if (weapon.getShip().getShipTarget() != null) {
                    targetEntity = weapon.getShip().getShipTarget();
                    target = targetEntity.getLocation();
                    lockedIR = caculateIRValue(weapon.getShip().getShipTarget(), weapon.getLocation(), target, FOVSin);
                } 
                
                // With no target, the aim point falls back to the mouse position converted to
                // world coordinates.
                Vector2f targetLoc = target;
                if (targetLoc == null) {
                    final Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());
                    final ViewportAPI viewport = Global.getCombatEngine().getViewport();
                    targetLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));
                }
                float timeOutMulti = 1f;
                if (outOfCircle) {
                    timeOutMulti = 2f;
                }
                // Example: weapon facing 90° and aim point at 120° gives a 30° difference, so
                // outOfRange is true.
                outOfRange = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(weapon.getLocation(), targetLoc) - weapon.getCurrAngle())) > 23f;
                final CTBMissileLockAnimControler animData = getAnimController(weapon.getShip(), weapon);
                Global.getLogger(getClass()).info("红外信号强度 " + lockedIR);
                // The reticle turns red only while a positive lock is in range.
                animData.update(lockedIR > 0 && !outOfRange, targetLoc, weapon.getSlot().getId());
                // Warm-up: from -1 it climbs by the frame time and is capped at 0, so the launcher
                // becomes ready after one second.
                if (lockedIR < 0) {
                    lockedIR = Math.min(0f, lockedIR + amount);
                } else {
                    // A positive lock loses one unit per second, or two while outside the circle,
                    // and lasts only while the filters or the ship-target branch keep refreshing
                    // it. Example: a score of 3.4 left alone lasts 3.4 s, or 1.7 s outside the
                    // circle.
                    lockedIR = Math.max(0f, lockedIR - amount * timeOutMulti);
                    if (this.outOfCircle) {
                        // The timer only grows while below 1, so the drop below happens on the
                        // frame that pushes it past 1, e.g. 0.98 + 0.033 = 1.013.
                        if (this.outCircleTimer < 1f) {
                            this.outCircleTimer += amount;
                        }
                    } else {
                        this.outCircleTimer = 0f;
                    }
                    // Losing the lock lands in the ready state (0), not warm-up, so the next
                    // filter pass can pick a new target at once.
                    if (lockedIR == 0 || this.outCircleTimer > 1f) {
                        target = null;
                        lockedIR = 0;
                        targetEntity = null;
                    }
                }
            }
        } else {
            // A null slot id clears every slot on the shared controller and marks it for removal.
            removeControler(null);
        }
    }

    /**
     * Returns the cached controller, or looks one up in the combat data map under a key built from
     * the ship id and the weapon group, creating and registering it if absent; launchers in the
     * same group therefore share one reticle.
     */
    private CTBMissileLockAnimControler getAnimController(ShipAPI ship, WeaponAPI weapon) {
        if (this.Controller != null) {
            return this.Controller;
        }
        final String id = "CTBIRGMRenderData" + ship.getId() + ship.getWeaponGroupFor(weapon);
        if (!CjyToolClass.getCombatDataPlugin().getCTBCombatData().containsKey(id)) {
            final CTBMissileLockAnimControler controller = new CTBMissileLockAnimControler(ship, weapon.getSlot().getId());
            CjyToolClass.getCombatDataPlugin().getCTBCombatData().put(id, controller);
            this.Controller = controller;
            return this.Controller;
        }
        this.Controller = (CTBMissileLockAnimControler) CjyToolClass.getCombatDataPlugin().getCTBCombatData().get(id);
        return this.Controller;
    }

    /**
     * Detaches this weapon's slot from the shared controller and forgets the cache; the controller
     * flags itself for removal only once no slot uses it, so other launchers in the group keep the
     * reticle.
     */
    private void removeControler(String slotid) {
        if (this.Controller != null) {
            this.Controller.Remove(slotid);
            this.Controller = null;
        }
    }

    /**
     * Per-group reticle stored as combat data: a large sprite follows the mouse and a core sprite
     * marks the target, its colour showing lock state. As an inner class it reads and writes the
     * fields of the launcher that created it, such as lockedIR, target and outOfCircle.
     */
    private class CTBMissileLockAnimControler implements CTBCombatDataPlugin.CTBCombatData {

        final CTBCombatDataPlugin.CTB_RenderData coreSprite;
        final CTBCombatDataPlugin.CTB_RenderData Sprite;
        float timer = 0f;
        boolean showCore = false;
        final ShipAPI ship;
        Vector2f target_;
        float targetLife = 0;
        boolean shouldfire;
        boolean shouldremove = false;
        /**
         * Slot ids of the launchers using this reticle; emptying it marks the reticle for removal.
         */
        final Set<String> slots = new HashSet<>();

        /**
         * Builds both sprites on the phased-ships layer, records the first slot and adds the
         * sprites to the render list right away.
         */
        public CTBMissileLockAnimControler(ShipAPI ship, String slotid) {
            SpriteAPI sp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_large");
            sp.setAngle(0f);
            SpriteAPI sp2 = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core");
            sp2.setAngle(0f);
            Sprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER, sp);
            coreSprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER, sp2);
            this.ship = ship;
            addSlot(slotid);
            AddToRender();
        }

        /**
         * A null slot id removes every user at once; otherwise removal is flagged only when the
         * last slot leaves.
         */
        void Remove(String slotid) {
            if (slotid != null) {
                slots.remove(slotid);
                if (slots.isEmpty()) {
                    shouldremove = true;
                }
            } else {
                slots.clear();
                shouldremove = true;
            }
        }

        final void addSlot(String slotid) {
            if (!slots.contains(slotid)) {
                slots.add(slotid);
            }
        }

        final void removeSlot(String slotid) {
            if (slots.contains(slotid)) {
                slots.remove(slotid);
            }
        }

        /**
         * Called by the launcher each frame; the pushed point is honoured for 0.1 s, so if updates
         * stop the core falls back to the mouse. Re-adding the slot keeps it listed while its
         * launcher still updates.
         */
        private void update(boolean shouldfire, Vector2f targetLoc, String slotid) {
            this.shouldfire = shouldfire;
            this.target_ = targetLoc;
            this.targetLife = 0.1f;
            addSlot(slotid);
        }

        void setCoreRed() {
            SpriteAPI sp2 = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core2");
            sp2.setAngle(0f);
            coreSprite.SetSprite(sp2);
        }

        void setCoreNone() {
            SpriteAPI sp2 = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core3");
            sp2.setAngle(0f);
            coreSprite.SetSprite(sp2);
        }

        void setCoreGreen() {
            SpriteAPI sp2 = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core");
            sp2.setAngle(0f);
            coreSprite.SetSprite(sp2);
        }

        /**
         * The contains checks keep the same render data from being added twice.
         */
        final void AddToRender() {
            if (!CjyToolClass.getRenders().contains(Sprite)) {
                CjyToolClass.getRenders().add(Sprite);
            }
            if (!CjyToolClass.getRenders().contains(coreSprite)) {
                CjyToolClass.getRenders().add(coreSprite);
            }
        }

        /**
         * Adapts the sprites to camera zoom and returns the factor used for the circle radius.
         * Example: viewMult 3 passes 1.5 to the large sprite and 2.25 to the core and returns 1.5;
         * viewMult 0.5 passes 0.5 to both; at exactly 1 nothing is scaled and 1 is returned.
         */
        float setScale(float scale) {
            float s = 1f;
            if (scale > 1f) {
                if (scale >= 2f) {
                    Sprite.scale(scale * 0.5f);
                    coreSprite.scale(scale * 0.75f);
                    s = scale * 0.5f;
                } else {
                    // from 1f to 0.75f
                    final float c = 1f - (scale - 1f) * 0.25f;
                    // Example: viewMult 1.5 gives c = 0.875 and a core scale of about 1.31, while
                    // the large sprite and the returned factor stay at 1.
                    coreSprite.scale(scale * c);
                }
            }
            if (scale < 1f) {
                Sprite.scale(scale);
                coreSprite.scale(scale);
                s = scale;
            }

            return s;
        }

        void ClearRender() {
            CjyToolClass.getRenders().remove(Sprite);
            CjyToolClass.getRenders().remove(coreSprite);
        }

        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            if (Global.getCombatEngine() == null) {
                return;
            }
            // Without a firing solution the core blinks on a 1 s cycle while the launcher is ready
            // or locked: green for the first half second, blank for the second. During warm-up the
            // timer is held at 0, so the core stays green.
            if (!shouldfire) {
                if (showCore) {
                    setCoreGreen();
                } else {
                    setCoreNone();
                }
                if (lockedIR >= 0) {
                    if (!Global.getCombatEngine().isPaused()) {
                        timer += amount;
                    }
                } else {
                    timer = 0;
                }

                showCore = timer < 0.5;

                if (timer > 1f) {
                    timer = 0f;
                }
            } else {
                // A firing solution shows a steady red core.
                showCore = true;
                setCoreRed();
            }
            final Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());

            final ViewportAPI viewport = Global.getCombatEngine().getViewport();
            float scale = setScale(viewport.getViewMult());

            Vector2f mouseLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));
            Vector2f targetLoc = null;
            // The pushed point is used only while its 0.1 s life lasts and the launcher still
            // holds a target; the carrying ship's selected target overrides both it and the mouse.
            if (targetLife > 0f && target != null) {
                targetLife -= amount;
                targetLoc = target_;
            }
            if (targetLoc == null) {
                targetLoc = mouseLoc;
            }
            if (ship.getShipTarget() != null) {
                targetLoc = ship.getShipTarget().getLocation();
            }
            // The core is kept within 250 units times the zoom factor of the mouse; a farther
            // target is drawn on that circle in its direction and outOfCircle is set. Example: at
            // factor 1 with the target 400 units away, the core is drawn 250 units toward it.
            float dist = 250f * scale;
            if (Misc.getDistance(mouseLoc, targetLoc) > dist) {
                targetLoc = MathUtils.getPointOnCircumference(mouseLoc, dist, VectorUtils.getAngle(mouseLoc, targetLoc));
                outOfCircle = true;
            } else {
                outOfCircle = false;
            }

            Sprite.setLocation(mouseLoc.x, mouseLoc.y);
            coreSprite.setLocation(targetLoc.x, targetLoc.y);
        }

        @Override
        public boolean shouldRemove() {
            // Also frees the sprites once the carrying ship is no longer the player ship.
            if (ship == null || shouldremove || ship != Global.getCombatEngine().getPlayerShip()) {
                ClearRender();
                return true;
            }
            return false;
        }

    }

    /**
     * Counts shots; after the last shot of a burst, or when the weapon reports it is no longer
     * firing, the lock resets to -1, so the next volley needs a fresh one-second warm-up and a new
     * target.
     */
    @Override
    public void shoot(WeaponAPI weapon) {
        shooting++;
        if (weapon.getSpec().getBurstSize() == shooting || !weapon.isFiring()) {
            shooting = 0;
            lockedIR = -1;
            target = null;
            targetEntity = null;
        }
    }

    /**
     * Missiles may lock once warm-up is over, even while no target is held at strength 0.
     */
    @Override
    public boolean shouldLock() {
        return lockedIR >= 0;
    }

    @Override
    public Vector2f getMissileTarget() {
        return target;
    }

    public float getMissileTargetIR() {
        return lockedIR;
    }

    public CombatEntityAPI getMissileTargetEntity() {
        return targetEntity;
    }

    /**
     * Called per ship; the first call of a frame clears the ship bonus. A ship is scored only
     * while in range and past warm-up, never the launcher's own ship, and only when both ships are
     * alive and not hulks.
     */
    @Override
    public void advance(float ElapsedInLastFrame, ShipAPI ship, boolean isFirstInFrame, List<InputEventAPI> events) {
        if (isFirstInFrame) {
            addIRShip = 0;
        }
        if (!outOfRange && !(lockedIR < 0) && weapon != null && weapon.getShip() != null && ship != weapon.getShip() && !weapon.getShip().isHulk() && weapon.getShip().isAlive() && ship != null && !ship.isHulk() && ship.isAlive()) {
            // Ships that CTBModPlugin classes as module shields are never candidates.
            if (CTBModPlugin.isCTBModuleShield(ship)) {
                return;
            }

            if (weapon.getShip().getShipTarget() != null) {
                return;
            }
            Vector2f mouseLoc;
            // Aim point is the current lock's position if there is one, so the cone follows the
            // locked target; otherwise the mouse.
            if (this.target != null) {
                mouseLoc = this.target;
            } else {
                final Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());
                final ViewportAPI viewport = Global.getCombatEngine().getViewport();
                mouseLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));
            }
            final Vector2f weaponLoc = weapon.getLocation();
            float dist = Misc.getDistance(weaponLoc, ship.getLocation());
            float sourceFac = VectorUtils.getAngle(weaponLoc, ship.getLocation());
            // Cone test: the aim point must lie within dist·FOVSin plus the collision radius of
            // the ship's centre. Example: at 1000 units with radius 100, the aim point must be
            // within about 152 units.
            if (Misc.getDistance(mouseLoc, ship.getLocation()) > dist * FOVSin + ship.getCollisionRadius()) {
                return;
            }
            // Flamed-out or flaming-out ships emit no heat here and are skipped.
            if (ship.getEngineController().isFlamedOut() || ship.getEngineController().isFlamingOut()) {
                return;
            }
            // Baseline score with the ship centre as point; any engine scoring higher replaces
            // both.
            float IR = 0.5f;
            Vector2f loc = ship.getLocation();
            for (ShipEngineControllerAPI.ShipEngineAPI eng : ship.getEngineController().getShipEngines()) {
                if (eng == null || eng.getLocation() == null || eng.isDisabled() || eng.getContribution()<=0) {
                    continue;
                }
                final float dist1 = Misc.getDistance(weaponLoc, eng.getLocation());
                final float dist2 = Misc.getDistance(eng.getLocation(), mouseLoc);
                // Each engine must itself lie in the cone, without the collision-radius allowance.
                if (dist2 > dist1 * FOVSin) {
                    continue;
                }
                float basicIntensity = 0.5f;
                float intensityMulti = 1f;
                // Thrusting in any direction raises both the base and the angle weight.
                if (ship.getEngineController().isDecelerating() || ship.getEngineController().isAccelerating() || ship.getEngineController().isAcceleratingBackwards()) {
                    basicIntensity = 1.25f;
                    intensityMulti = 2f;
                }
                //引擎强度与POI和距离炮点的距离有关 大概
                intensityMulti -= dist2 / (dist1 * FOVSin);
                // Distance bonus (500 - dist)/1000 adds 0.2 at 300 units and turns negative beyond
                // 500; the whole factor is floored at 0.
                intensityMulti = Math.max(0f, ((500f - dist) / 1000f) + intensityMulti);

                //同时要保证引擎他是朝着你的
                float length = eng.getEngineSlot().getLength();
                float width = eng.getEngineSlot().getWidth();
                // Engine area over 256: a 32 by 16 slot gives 2.
                float IRintensity = ((length) * (width)) / 256f;
                // angle runs from -90 when the engine's world angle equals the bearing from weapon
                // to ship, to +90 when it is opposite. Example: slot 32 by 16, coasting, engine on
                // the aim point at 300 units: factor 1.2; at +90 the score is 2·(1.2+0.5)=3.4, at
                // -90 it is 2·(-1.2+0.5)=-1.4, which loses to the 0.5 baseline.
                float angle = Math.abs(CjyToolClass.normalizeAngle(sourceFac - (eng.getEngineSlot().getAngle() + ship.getFacing()))) - 90f;
                IRintensity *= intensityMulti * (angle) / 90f + basicIntensity;

                if (IR < IRintensity) {
                    IR = IRintensity;
                    loc = eng.getLocation();
                }

            }
            Global.getLogger(getClass()).info("ShipFilter Result : IR " + IR);
            if (lockedIR > 0) {
                // A different ship takes over only by beating 1.5 times the current strength plus
                // the bonuses from candidates already scored this frame; the locked ship itself
                // always refreshes the strength, even downward. Example: lock 2 with bonuses 0.3
                // means a rival needs more than 3.3.
                if (IR > lockedIR * 1.5f + addIRMSL + addIRShip || targetEntity == ship) {
                    lockedIR = IR;
                    if (targetEntity != ship) {
                        target = loc;
                        targetEntity = ship;
                    }
                }
                if (target != ship) {
                    // Each scored candidate adds 10% of its score to the ship bonus, raising the
                    // bar for those scored after it this frame.
                    addIRShip += IR * 0.1f;
                }
            } else {
                // In the ready state the first candidate in the cone takes the lock outright.
                lockedIR = IR;
                target = loc;
                targetEntity = ship;
            }
        }
    }

    /**
     * Reports true once the launcher's ship is gone, a hulk or dead.
     */
    @Override
    public boolean shouldRemove(float ElapsedInLastFrame) {
        return weapon == null || weapon.getShip() == null || weapon.getShip().isHulk() || !weapon.getShip().isAlive();
    }

    /**
     * Clears the lock to the ready state rather than warm-up.
     */
    @Override
    public void Remove() {
        this.target = null;
        this.targetEntity = null;
        this.lockedIR = 0f;
    }

    /**
     * Scores missiles and flares in the same cone; no owner check is made, so missiles from either
     * side, including the launcher's own, can be chosen.
     */
    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
        // The same reset for missile candidates.
        if (isFirstInFrame) {
            addIRMSL = 0;
        }
        if (!outOfRange && !(lockedIR < 0) && projectile != null && projectile instanceof MissileAPI && weapon != null && weapon.getShip() != null && !weapon.getShip().isHulk() && weapon.getShip().isAlive()) {

            if (weapon.getShip().getShipTarget() != null) {
                return;
            }
            Vector2f mouseLoc;
            if (this.target != null) {
                mouseLoc = this.target;
            } else {
                final Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());
                final ViewportAPI viewport = Global.getCombatEngine().getViewport();
                mouseLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));
            }
            final MissileAPI missile = (MissileAPI) projectile;
            final Vector2f weaponLoc = weapon.getLocation();
            float dist = Misc.getDistance(weaponLoc, projectile.getLocation());
            if (Misc.getDistance(mouseLoc, projectile.getLocation()) > dist * FOVSin + projectile.getCollisionRadius()) {
                return;
            }
            if (missile.getEngineController().isFlamedOut() || missile.getEngineController().isFlamingOut()) {
                return;
            }

            Vector2f loc = projectile.getLocation();
            float sourceFac = VectorUtils.getAngle(weaponLoc, loc);
            // Non-flare baseline of 1 with the missile centre as point.
            float IR = 1f;
            if (missile.isFlare()) {
                // A flare scores only while not fading and within its engine-glow time, otherwise
                // keeping the baseline 1; its score ignores engines. Example: a flare 300 units
                // away exactly on the aim point scores 2·(0.2+1)=2.4.
                if (!missile.isFading() && missile.getElapsed() < missile.getSpec().getNoEngineGlowTime()) {
                    float intensityMulti = 1f;
                    final float dist1 = Misc.getDistance(weaponLoc, missile.getLocation());
                    final float dist2 = Misc.getDistance(missile.getLocation(), mouseLoc);
                    intensityMulti -= dist2 / (dist1 * FOVSin);
                    IR = 2f * Math.max(0f, ((500f - dist) / 1000f) + intensityMulti);
                }
            } else {
                // Fading non-flare missiles are skipped entirely.
                if (missile.isFading()) {
                    return;
                }
                for (ShipEngineControllerAPI.ShipEngineAPI eng : missile.getEngineController().getShipEngines()) {
                    if (eng == null || eng.getLocation() == null || eng.isDisabled() || eng.getContribution()<=0) {
                        continue;
                    }
                    final float dist1 = Misc.getDistance(weaponLoc, eng.getLocation());
                    final float dist2 = Misc.getDistance(eng.getLocation(), mouseLoc);
                    if (dist2 > dist1 * FOVSin) {
                        continue;
                    }
                    // Compared with ships, missile engines use a higher base (1, or 2 when
                    // thrusting), a lower thrust weight of 1.5 and an area divisor of 128, so the
                    // same slot counts twice as much.
                    float basicIntensity = 1f;
                    float intensityMulti = 1f;

                    if (missile.getEngineController().isDecelerating() || missile.getEngineController().isAccelerating() || missile.getEngineController().isAcceleratingBackwards()) {
                        basicIntensity = 2f;
                        intensityMulti = 1.5f;
                    }
                    //引擎强度与POI和距离炮点的距离有关 大概
                    intensityMulti -= dist2 / (dist1 * FOVSin);
                    intensityMulti = Math.max(0f, ((500f - dist) / 1000f) + intensityMulti);

                    //同时要保证引擎他是朝着你的
                    float length = eng.getEngineSlot().getLength();
                    float width = eng.getEngineSlot().getWidth();
                    float IRintensity = ((length) * (width)) / 128f;
                    float angle = Math.abs(CjyToolClass.normalizeAngle(sourceFac - (eng.getEngineSlot().getAngle() + missile.getFacing()))) - 90f;
                    IRintensity *= intensityMulti * (angle) / 90f + basicIntensity;

                    if (IR < IRintensity) {
                        IR = IRintensity;
                        loc = eng.getLocation();
                    }

                }
            }

            float m = 1.5f;
            if (missile.isFlare()) {
                m = 1.2f;
            }
            // Flares use a lower factor of 1.2 instead of 1.5, so they pull the lock away more
            // easily.
            if (lockedIR > 0) {
                // Example with lock 2 and no bonuses: a flare needs more than 2.4, a missile more
                // than 3.
                if (IR > lockedIR * m + addIRMSL + addIRShip || targetEntity == projectile) {
                    lockedIR = IR;
                    target = loc;
                    targetEntity = missile;
                }
                if (target != projectile) {
                    // Each scored candidate adds 10% to the missile bonus, which also raises the
                    // bar for ships scored later in the frame.
                    addIRMSL += IR * 0.1f;
                }
            } else {
                // In the ready state the first missile in the cone takes the lock outright.
                lockedIR = IR;
                target = loc;
                targetEntity = missile;
            }
        }

    }

    /**
     * Same removal rule as the ship filter, for the projectile registration.
     */
    @Override
    public boolean shouldRemove2(float ElapsedInLastFrame) {
        return weapon == null || weapon.getShip() == null || weapon.getShip().isHulk() || !weapon.getShip().isAlive();
    }

    /**
     * Clears the lock to the ready state rather than warm-up.
     */
    @Override
    public void Remove2() {
        this.target = null;
        this.targetEntity = null;
        this.lockedIR = 0f;
    }

    /**
     * Heat score of one ship or missile for a source point and aim point; any other entity scores
     * 0. Flares score twice the distance bonus plus aim closeness and read 0 once fading or past
     * glow time; ships and other missiles use the ship engine formula with baseline 0.5, and no
     * location is returned, only the best score.
     */
    public static float caculateIRValue(CombatEntityAPI entity, Vector2f source, Vector2f mouseLoc, float FOVSin) {
        if (entity instanceof ShipAPI || entity instanceof MissileAPI) {
            // The distance bonus here uses the distance from source to aim point; in the
            // launcher's call the aim point is the target's location, so this is the target's
            // range.
            float dist = Misc.getDistance(source, mouseLoc);

            if ((entity instanceof MissileAPI) && ((MissileAPI) entity).isFlare()) {
                MissileAPI missile = (MissileAPI) entity;
                // When computed for the ship target, a flare reads zero while fading or once its
                // elapsed time is past the no-engine-glow time.
                if (missile.isFading() || missile.getElapsed() >= missile.getSpec().getNoEngineGlowTime()) {
                    return 0;
                }
                float intensityMulti = 1f;
                final float dist1 = Misc.getDistance(source, missile.getLocation());
                final float dist2 = Misc.getDistance(missile.getLocation(), mouseLoc);
                intensityMulti -= dist2 / (dist1 * FOVSin);
                return 2f * Math.max(0f, ((500f - dist) / 1000f) + intensityMulti);
            } else {
                ShipEngineControllerAPI shipEng;
                if (entity instanceof MissileAPI) {
                    shipEng = ((MissileAPI) entity).getEngineController();
                } else {
                    shipEng = ((ShipAPI) entity).getEngineController();
                }
                // Flamed-out engines read 0, below the 0.5 baseline.
                if (shipEng.isFlamedOut() || shipEng.isFlamingOut()) {
            return 0f;
        }

            float sourceFac = VectorUtils.getAngle(source, entity.getLocation());
            float IR = 0.5f;
            // Missiles here also use the ship constants, divisor 256 and base 0.5, unlike the
            // projectile filter.
            for (ShipEngineControllerAPI.ShipEngineAPI eng : shipEng.getShipEngines()) {
                if (eng == null || eng.getLocation() == null || eng.isDisabled() || eng.getContribution()<=0) {
                    continue;
                }
                final float dist1 = Misc.getDistance(source, eng.getLocation());
                final float dist2 = Misc.getDistance(eng.getLocation(), mouseLoc);
                if (dist2 > dist1 * FOVSin) {
                    continue;
                }
                float basicIntensity = 0.5f;
                float intensityMulti = 1f;
                if (shipEng.isDecelerating() || shipEng.isAccelerating() || shipEng.isAcceleratingBackwards()) {
                    basicIntensity = 1.25f;
                    intensityMulti = 2f;
                }
                //引擎强度与POI和距离炮点的距离有关 大概
                intensityMulti -= dist2 / (dist1 * FOVSin);
                intensityMulti = Math.max(0f, ((500f - dist) / 1000f) + intensityMulti);

                //同时要保证引擎他是朝着你的
                float length = eng.getEngineSlot().getLength();
                float width = eng.getEngineSlot().getWidth();
                float IRintensity = ((length) * (width)) / 256f;
                float angle = Math.abs(CjyToolClass.normalizeAngle(sourceFac - (eng.getEngineSlot().getAngle() + entity.getFacing()))) - 90f;
                IRintensity *= intensityMulti * (angle) / 90f + basicIntensity;

                if (IR < IRintensity) {
                    IR = IRintensity;
                }

            }
            return IR;
            }
        }
        return 0f;
    }

}
