/*
 * Drives a radar-guided missile launcher on the player's ship: each frame it picks a point for its
 * missiles, reports lock status to the player and moves an on-screen lock reticle. advance tears
 * down the reticle and stops unless the weapon is the active weapon of the ship's selected group
 * and has ammo left. Otherwise it first tries a direct lock on the ship's own target, then scans
 * shared radar contacts, and stores the result in locked for getMissileTarget. shoot counts fired
 * rounds and, after a burst, pauses locking for one second through checking, which shouldLock
 * exposes.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.impl.CTBMissileLauncher;
import data.scripts.weapons.ai.CTBRadarMissileWeaponAI;
import data.scripts.weapons.listeners.CTBRGMWeaponRangeModifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

@SuppressWarnings("unchecked")
public class CTBRadarMissileLauncherEveryFrameEffect implements EveryFrameWeaponEffectPlugin, CTBMissileLauncher {

    private static final float CheckDelay = 0.2f;
    /**
     * Seconds left before locking resumes; while above zero, advance skips both target searches
     * and shouldLock returns false.
     */
    private float checking = 0f;
    private int shooting = 0;
    /**
     * Cached reticle controller; null makes the next getAnimController call look it up in shared
     * combat data or create it.
     */
    private CTBMissileLockAnimControler Controller = null;
    final Map<ShipAPI, Float> reloading = new HashMap<>();
    final float reloadRate = 0.15f;

    private void removeControler(String slotid) {
        if (Controller != null) {
            Controller.Remove(slotid);
            Controller = null;
        }
    }

    @Override
    public boolean shouldLock() {
        return checking <= 0;
    }

    @Override
    public void shoot(WeaponAPI weapon) {
        shooting++;
        // Example: with burst size 3 the count ends on the third call; a call after the weapon has
        // stopped firing ends it early, so a partial burst also starts the one-second pause.
        if (weapon.getSpec().getBurstSize() == shooting || !weapon.isFiring()) {
            shooting = 0;
            checking = 1f;
        }

    }

    /**
     * Set at the end of every full advance pass; null when neither a direct lock nor a radar
     * contact qualified, including every frame while checking is counting down.
     */
    Vector2f locked = null;

    @Override
    public Vector2f getMissileTarget() {
        return locked;
    }

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused() || engine.isCombatOver()
                || weapon == null || weapon.getSlot() == null || weapon.getShip() == null) {
            // Passing null clears every slot on the controller, so it flags itself for removal.
            removeControler(null);
            return;
        }
        if (weapon.isDisabled()
                || weapon.getShip() != engine.getPlayerShip()
                || weapon.getShip().getWeaponGroupFor(weapon) != weapon.getShip().getSelectedGroupAPI()
                || !weapon.getShip().getWeaponGroupFor(weapon).getActiveWeapon().getId().contentEquals(weapon.getId())
                || weapon.getAmmo() == 0) {
            // Only this slot is dropped; a controller shared by the weapon group stays alive while
            // another slot is still registered.
            removeControler(weapon.getSlot().getId());
            return;
        }
        // The listener class check keeps later frames from adding a second copy to the same ship.
        if (!weapon.getShip().hasListenerOfClass(CTBRGMWeaponRangeModifier.class)) {
            weapon.getShip().addListener(new CTBRGMWeaponRangeModifier());
        }
        if (weapon.getShip().getParentStation() != null
                && weapon.getShip().getParentStation().isStation()
                && weapon.getAmmo() == 0) {
            if (reloading.get(weapon.getShip()) == null) reloading.put(weapon.getShip(), 0f);
            float newReloading = reloading.get(weapon.getShip()) + reloadRate * amount;
            if (newReloading > weapon.getMaxAmmo()) {
                reloading.put(weapon.getShip(), 0f);
                weapon.setAmmo(weapon.getMaxAmmo());
            } else {
                reloading.put(weapon.getShip(), newReloading);
            }
        }
        Collection<CTBCombatDataPlugin.CTBRadarTargetData> targets = CjyToolClass.getCombatDataPlugin().getRadarTargetingData().values();
        boolean shouldFire = false, inArc = false, DirectLock = false;
        Vector2f targetLoc = null;
        boolean inRange = false;
        if (checking > 0) {
            checking -= amount;
        } else {
            // Direct lock: the ship's own target must be alive, not phased, within 2000 units and
            // pass the weapon AI validity test at that range; success skips the radar scan
            // entirely.
            if (weapon.getShip().getShipTarget() != null && weapon.getShip().getShipTarget().isAlive()
                    && !CjyToolClass.isReallyPhased(weapon.getShip().getShipTarget())
                    && Misc.getDistance(weapon.getLocation(), weapon.getShip().getShipTarget().getLocation())
                    < 2000f) {
                if (CTBRadarMissileWeaponAI.isValidTarget(weapon.getShip().getShipTarget().getLocation(), weapon, 2000f, 0f)) {
                    inArc = true;
                    inRange = true;
                    DirectLock = true;
                    locked = weapon.getShip().getShipTarget().getLocation();
                }
            }
            if (!targets.isEmpty() && !DirectLock) {
                for (CTBCombatDataPlugin.CTBRadarTargetData data : targets) {
                    if (data == null || !data.isAvaliable()) {
                        continue;
                    }
                    if (data.targetOwner == weapon.getShip().getOwner()) {
                        continue;
                    }

                    // Both bearings are measured from the contact; contacts are skipped when the
                    // weapon lies more than 90 degrees away from the radar's bearing as seen from
                    // the contact.
                    float targetangle = VectorUtils.getAngle(data.getLocation(), weapon.getLocation());
                    float sourceangle = VectorUtils.getAngle(data.getLocation(), data.getRadarLocation());
                    if (Math.abs(CjyToolClass.normalizeAngle(targetangle - sourceangle)) > 90f)
                        continue;


                    // The range from getProjectileRange limits the radar scan, while the 2000 unit
                    // figure only sets inRange, which selects the reticle core sprite.
                    float trueRange = CjyToolClass.getProjectileRange(weapon);
                    // inArc only records that some contact passed the range test; it later selects
                    // the status message and never permits firing by itself.
                    if (CTBRadarMissileWeaponAI.isValidTarget(data.getLocation(), weapon, trueRange, 0f))
                        inArc = true;
                    if (CTBRadarMissileWeaponAI.shouldFire(data.getLocation(), weapon, 30f))
                        if (data.isValidTarget())
                            if (Misc.getDistance(weapon.getLocation(), data.getLocation()) < trueRange) {
                                shouldFire = true;
                                targetLoc = data.getLocation();
                                if (Misc.getDistance(weapon.getLocation(), data.getLocation()) < 2000f)
                                    inRange = true;
                                // The first contact that passes every test wins; later contacts
                                // are not examined.
                                break;
                            }
                }
            }
        }
        if (!DirectLock) locked = targetLoc;
        ShipAPI ship = weapon.getShip();
        // Each ship maps to a one-element array holding a fresh Object, and that same key object
        // is passed to maintainStatusForPlayerShip every frame so the status entry is refreshed in
        // place.
        if (!CjyToolClass.getCustomData().containsKey("CTBRadarMissileStatusData")) {
            CjyToolClass.getCustomData().put("CTBRadarMissileStatusData", new HashMap<ShipAPI, Object>());
        }
        Map<ShipAPI, Object> StatusDataKey = (Map<ShipAPI, Object>) CjyToolClass.getCustomData().get("CTBRadarMissileStatusData");
        if (!StatusDataKey.containsKey(ship)) {
            StatusDataKey.put(ship, new Object[1]);
            for (int i = 0; i < ((Object[]) StatusDataKey.get(ship)).length; i++)
                ((Object[]) StatusDataKey.get(ship))[i] = new Object();
        }
        String spritename = Global.getSettings().getSpriteName("CTB_Status", "CTB_AmmoBox_Icon");
        String StatusDataString = "未发现有效的雷达锁定信号";
        boolean isDebuff = true;
        // Status text and flags are chosen in priority order: direct lock, firable radar contact,
        // contact in range but not firable, then a fallback check on the ship's own target.
        if (DirectLock) {
            StatusDataString = "目标已锁定 允许发射";
            shouldFire = true;
            inRange = true;
            isDebuff = false;
            targetLoc = ship.getShipTarget().getLocation();
        } else {
            if (shouldFire) {
                StatusDataString = "截获有效信号 允许发射";
                isDebuff = false;
            } else {
                if (inArc) StatusDataString = "攻击范围内没有有效雷达信号";
                else {
                    // Fallback on the ship target: being beyond 2000 units or failing shouldFire
                    // with the wider tolerance of 60 each append a reason and mark a debuff;
                    // passing both enables firing for the reticle and status only, since locked
                    // was already set above.
                    if (ship.getShipTarget() != null) {
                        StatusDataString = "目标";
                        isDebuff = false;
                        if (Misc.getDistance(weapon.getLocation(), ship.getShipTarget().getLocation()) > 2000f) {
                            StatusDataString += "未进入导弹有效射程 ";
                            isDebuff = true;
                        }
                        if (!CTBRadarMissileWeaponAI.shouldFire(ship.getShipTarget().getLocation(), weapon, 60f)) {
                            StatusDataString += "未进入有效射界";
                            isDebuff = true;
                        }
                        if (!isDebuff) {
                            StatusDataString += "已锁定 允许发射";
                            shouldFire = true;
                            inRange = true;
                            targetLoc = ship.getShipTarget().getLocation();
                        }
                    }
                }
            }
        }
        CTBMissileLockAnimControler animData = getAnimController(ship, weapon);
        animData.update(shouldFire, targetLoc, inRange, weapon.getSlot().getId());
        Global.getCombatEngine().maintainStatusForPlayerShip(((Object[]) StatusDataKey.get(ship))[0], spritename, weapon.getDisplayName(), StatusDataString, isDebuff);
    }

    private CTBMissileLockAnimControler getAnimController(ShipAPI ship, WeaponAPI weapon) {
        if (Controller != null) return Controller;
        // The key joins the ship id with the weapon group's string form, so launchers in one group
        // share a controller and each adds its own slot.
        String id = "CTBRGMRenderData" + ship.getId() + ship.getWeaponGroupFor(weapon);
        if (!CjyToolClass.getCombatDataPlugin().getCTBCombatData().containsKey(id)) {
            CTBMissileLockAnimControler controller = new CTBMissileLockAnimControler(ship, weapon.getSlot().getId());
            CjyToolClass.getCombatDataPlugin().getCTBCombatData().put(id, controller);
            Controller = controller;
            return Controller;
        }
        Controller = (CTBMissileLockAnimControler) CjyToolClass.getCombatDataPlugin().getCTBCombatData().get(id);
        return Controller;
    }

    private class CTBMissileLockAnimControler implements CTBCombatDataPlugin.CTBCombatData {

        final CTBCombatDataPlugin.CTB_RenderData coreSprite;
        final CTBCombatDataPlugin.CTB_RenderData Sprite;
        /**
         * Drives the idle blink: counts up past one second, then restarts from zero.
         */
        float timer = 0f;
        boolean showCore = false, shouldfire, inRange = false;
        final ShipAPI ship;
        boolean shouldremove = false;
        Vector2f target;
        /**
         * Seconds the last reported target stays in use; update refills it to 0.1, so without
         * further updates the core falls back to the mouse or the ship target after about 0.1 s.
         */
        float targetLife = 0f;
        final Set<String> slots = new HashSet<>();

        public CTBMissileLockAnimControler(ShipAPI ship, String slotid) {
            SpriteAPI sp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_large");
            sp.setAngle(0f);
            SpriteAPI sp2 = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core");
            sp2.setAngle(0f);
            Sprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER
                    , sp);
            coreSprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER
                    , sp2);
            this.ship = ship;
            addSlot(slotid);
            AddToRender();
        }

        /**
         * A null slot empties every slot; otherwise removal is requested only once the last slot
         * is gone. shouldRemove performs the actual teardown.
         */
        void Remove(String slotid) {
            if (slotid == null) {
                slots.clear();
              shouldremove = true;
            } else {
                slots.remove(slotid);
                if (slots.isEmpty()) shouldremove = true;
            }
        }

        final void addSlot(String slotid) {
            if (!slots.contains(slotid)) slots.add(slotid);
        }

        final void removeSlot(String slotid) {
            if (slots.contains(slotid)) slots.remove(slotid);
        }

        private void update(boolean shouldfire, Vector2f targetLoc, boolean inRange, String slotid) {
            this.shouldfire = shouldfire;
            this.inRange = inRange;
            this.target = targetLoc;
            this.targetLife = 0.1f;
            addSlot(slotid);
        }

        void setCoreRed() {
            if (inRange) {
                SpriteAPI sp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core4");
                sp.setAngle(0f);
                coreSprite.SetSprite(sp);
            } else {
                SpriteAPI sp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core2");
                sp.setAngle(0f);
                coreSprite.SetSprite(sp);
            }
        }

        void setCoreNone() {
            SpriteAPI sp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core3");
            sp.setAngle(0f);
            coreSprite.SetSprite(sp);
        }

        void setCoreGreen() {
            SpriteAPI sp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core");
            sp.setAngle(0f);
            coreSprite.SetSprite(sp);
        }

        final void AddToRender() {
            if (!CjyToolClass.getRenders().contains(Sprite)) {
                CjyToolClass.getRenders().add(Sprite);
            }
            if (!CjyToolClass.getRenders().contains(coreSprite)) {
                CjyToolClass.getRenders().add(coreSprite);
            }
        }

        /**
         * Adjusts sprite scale to the zoom factor and returns the factor used for the core's leash
         * radius. Examples: 3 scales the ring by 1.5 and the core by 2.25, returning 1.5; 1.5
         * leaves the ring, scales the core by 1.5 × 0.875 = 1.3125 and returns 1; 0.5 scales both
         * by 0.5 and returns 0.5; exactly 1 changes nothing.
         */
        float setScale(float scale) {
            float s = 1f;
            if (scale > 1f) {
                if (scale >= 2f) {
                    Sprite.scale(scale * 0.5f);
                    coreSprite.scale(scale * 0.75f);
                    s = scale * 0.5f;
                } else {
                    float c = 1 - (scale - 1f) * 0.25f;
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
            // Without a firing solution the core alternates between the plain and empty sprites,
            // showing the plain one for the first half of each one-second cycle; the timer holds
            // still while the game is paused.
            if (!shouldfire) {
                if (showCore) {
                    setCoreGreen();
                } else {
                    setCoreNone();
                }
                if(!Global.getCombatEngine().isPaused())timer += amount;
                showCore = timer < 0.5;
                if (timer > 1f) timer = 0;
            } else {
                showCore = true;
                setCoreRed();
            }
            Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());
            ViewportAPI viewport = Global.getCombatEngine().getViewport();
            float scale = setScale(viewport.getViewMult());
            Vector2f mouseLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));
            Vector2f targetLoc = null;
            if (targetLife > 0f && target != null) {
                targetLife -= amount;
                targetLoc = target;
            } else {
                // Once the held target lapses, a firing state that was out of range is dropped, so
                // the core returns to blinking on the next frame.
                if (!inRange) shouldfire = false;
            }
            if (targetLoc == null) targetLoc = mouseLoc;
            // The ship's current target overrides both the held target and the mouse position.
            if (ship.getShipTarget() != null) targetLoc = ship.getShipTarget().getLocation();
            // The core is leashed to the mouse: with scale 1 and a target 400 units away, it is
            // drawn 250 units from the mouse along the line toward the target.
            float dist = 250f * scale;
            if (Misc.getDistance(mouseLoc, targetLoc) > dist) {
                targetLoc = MathUtils.getPointOnCircumference(mouseLoc, dist, VectorUtils.getAngle(mouseLoc, targetLoc));
            }
            Sprite.setLocation(mouseLoc.x, mouseLoc.y);
            coreSprite.setLocation(targetLoc.x, targetLoc.y);
        }

        @Override
        public boolean shouldRemove() {
            // Returning true also takes both sprites off the shared render list, which happens
            // when the ship is gone, removal was requested, or the ship is no longer the player's.
            if (ship == null || shouldremove || ship != Global.getCombatEngine().getPlayerShip()) {
                ClearRender();
                return true;
            }
            return false;
        }
    }
}
