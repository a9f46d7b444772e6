/*
 * Turns an autofiring weapon into a radar that never fires but keeps turning, and while active
 * adds a 50% autofire accuracy and 25% missile range bonus to its ship. On its first active frame
 * the weapon registers with a single CTBRadarChecker, kept in CTBCombatEntityChecker under one key
 * as both ship filter and projectile filter. That checker is then handed ships and projectiles,
 * tests each registered radar for range and a narrow facing cone, and reports detections to the
 * combat data plugin's addRadarTarget with a signal strength from hull size or projectile spec.
 * Per-radar checked lists, cleared once the time fed to shouldRemove or shouldRemove2 passes
 * RADAR_SCAN_DELAY, limit each target to one report per window. A radar on the player's ship also
 * lets an R key release lock onto the strongest detected contact.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.util.vector.Vector2f;

public class CTBRadarWeaponEveryFrameEffect implements EveryFrameWeaponEffectPlugin {
    /**
     * Seconds per scan window, compared with scan_delay and scan_delay2; the check is strictly
     * greater, so a window lasts a little over 0.2 s.
     */
    private final float RADAR_SCAN_DELAY = 0.2f;
    //雷达扫描范围
    public static final Map<ShipAPI.HullSize, Float> RADAR_SCAN_RANGE = new HashMap<>();
    //雷达扫描半角
    private final float RADAR_SCAN_HALF_ANGLE = 6f;
    //雷达信号强度计算
    public static final Map<ShipAPI.HullSize, Float> StrengthMap = new HashMap<>();
    /**
     * Sprite index passed to addRadarTarget for a detected ship, chosen by the target's hull size.
     */
    public static final Map<ShipAPI.HullSize, Integer> SpriteMap = new HashMap<>();
    /**
     * Base signal of a missile by projectile spec id; ids not listed fall back to 0.1 in the
     * missile scan.
     */
    public static final Map<String, Float> ProjStrengthMap = new HashMap<>();

    /**
     * Per plugin instance, so registration with the shared checker is attempted once per weapon,
     * on the first frame the active conditions hold.
     */
    private boolean init = false;

    /**
     * Ranks candidates for the manual R lock; DEFAULT has weight 0, so such a ship can never be
     * the first pick.
     */
    private static final Map<ShipAPI.HullSize, Float> HULLSIZE_WEIGHT = new HashMap<>();
    static {
        // Signal by target hull size; a dead target's value is scaled by 0.1 in the scan, so a
        // dead cruiser gives 2.5 × 0.1 = 0.25.
        StrengthMap.put(ShipAPI.HullSize.DEFAULT, 1f);
        StrengthMap.put(ShipAPI.HullSize.FIGHTER, 0.5f);
        StrengthMap.put(ShipAPI.HullSize.FRIGATE, 1f);
        StrengthMap.put(ShipAPI.HullSize.DESTROYER, 1.8f);
        StrengthMap.put(ShipAPI.HullSize.CRUISER, 2.5f);
        StrengthMap.put(ShipAPI.HullSize.CAPITAL_SHIP, 4f);

        SpriteMap.put(ShipAPI.HullSize.DEFAULT, 1);
        SpriteMap.put(ShipAPI.HullSize.FIGHTER, 1);
        SpriteMap.put(ShipAPI.HullSize.FRIGATE, 2);
        SpriteMap.put(ShipAPI.HullSize.DESTROYER, 3);
        SpriteMap.put(ShipAPI.HullSize.CRUISER, 4);
        SpriteMap.put(ShipAPI.HullSize.CAPITAL_SHIP, 5);

        // Range is looked up by the hull size of the ship carrying the radar, not the target's, so
        // a capital ship's radar reaches 12000 while a frigate's reaches 2000.
        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.DEFAULT, 1000f);
        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.FIGHTER, 1500f);
        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.FRIGATE, 2000f);
        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.DESTROYER, 4000f);
        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.CRUISER, 8000f);
        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.CAPITAL_SHIP, 12000f);

        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.DEFAULT,0f);
        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.FIGHTER,1f);
        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.FRIGATE,2f);
        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.DESTROYER,3f);
        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.CRUISER,4f);
        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.CAPITAL_SHIP,5f);
        ProjStrengthMap.put("flare_fighter", 0.2f);
        ProjStrengthMap.put("flare_seeker", 0.5f);
        ProjStrengthMap.put("flare_standard", 0.5f);
    }

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // No work while paused or after combat ends, so stat modifiers stay as last set.
        if (engine==null || engine.isPaused() || engine.isCombatOver()) return;

        // While the ship is phased or the weapon disabled, neither branch below runs, so turning
        // and stat modifiers keep their last state.
        if (weapon!=null && !weapon.isDisabled() && weapon.getShip()!=null && !weapon.getShip().isPhased()) {
            if (!weapon.getShip().isAlive()) return;

            if (!weapon.isDisabled() && weapon.getShip().getWeaponGroupFor(weapon).isAutofiring()
                    && !weapon.getShip().getFluxTracker().isOverloadedOrVenting()) {

                // The autofire AI must be able to turn the weapon, since its facing decides what
                // the scan cone covers.
                weapon.setSuspendAutomaticTurning(false);
                // Both bonuses use the source key "CTBRadarWeapon", so setting them every frame
                // replaces the same entry rather than stacking, and the else branch removes them
                // by that key.
                weapon.getShip().getMutableStats().getAutofireAimAccuracy().modifyPercent("CTBRadarWeapon", 50);
                weapon.getShip().getMutableStats().getMissileWeaponRangeBonus().modifyPercent("CTBRadarWeapon", 25);
                // Applies for one frame only, so it is renewed each frame; the weapon aims but
                // never shoots.
                weapon.setForceNoFireOneFrame(true);

                if (!init) {
                    init = true;
                    CTBRadarChecker checker = getChecker();
                    if (!checker.hasRadar(weapon)) {
                        checker.addRadar(weapon);
                    }
                }
            }
            else {
                // Outside autofire, or when overloaded or venting, the weapon stops turning and
                // both bonuses are removed.
                weapon.setSuspendAutomaticTurning(true);
                weapon.getShip().getMutableStats().getAutofireAimAccuracy().unmodify("CTBRadarWeapon");
                weapon.getShip().getMutableStats().getMissileWeaponRangeBonus().unmodify("CTBRadarWeapon");
            }
        }
    }

    /**
     * Key is radar ship id + target id, or target id alone when noShipId is set so different
     * radars share one key; drones tagged "ctb_spawned_drone" also get all their tags appended.
     * Example: ship "a", untagged target "b", noShipId false gives "ab". Either argument null
     * gives null.
     */
    public static String GeneratetargetKey(ShipAPI ship, ShipAPI target, boolean noShipId) {
        if (ship==null || target==null) return null;
        String add="";
        if (target.hasTag("ctb_spawned_drone")) {
            for (String tag : target.getTags()) {
                add+=tag;
            }
        }
        if (noShipId) {
            return target.getId() + add;
        }
        return ship.getId() + target.getId() + add;
    }
    /**
     * Missile keys join the radar ship id with the missile's toString.
     */
    public static String GeneratetargetKey(ShipAPI ship, MissileAPI target) {
        if (ship==null || target==null) return null;
        return ship.getId() + target.toString();
    }
    /**
     * Reuses the checker only when the key is present in both filter maps; otherwise a new one is
     * built and put in both, so the two maps always end up holding the same instance. The cast
     * relies on the projectile filter under that key being a CTBRadarChecker.
     */
    private CTBRadarChecker getChecker() {
        CTBCombatEntityChecker checker = CTBCombatEntityChecker.getInstance();
        if (checker.getProjFilters().containsKey("CTBRadarScanRunner") && checker.getShipFilters().containsKey("CTBRadarScanRunner")) {
            return (CTBRadarChecker)checker.getProjFilters().get("CTBRadarScanRunner");
        }
        CTBRadarChecker newChecker = new CTBRadarChecker();
        checker.addProjFilter("CTBRadarScanRunner", newChecker);
        checker.addShipFilter("CTBRadarScanRunner", newChecker);
        return newChecker;
    }
    private class CTBRadarChecker implements CTBCombatEntityChecker.CTBShipFilter, CTBCombatEntityChecker.CTBProjFilter {

        /**
         * scan_delay and removedelay serve the ship scan; the "2" fields serve the missile scan,
         * each advanced by its own shouldRemove method.
         */
        private float scan_delay=0;
        float removedelay = 0f;
        private float scan_delay2=0;
        float removedelay2 = 0f;
        /**
         * Keyed by ship id + slot id, so one entry per slot per ship; adding the same slot again
         * replaces the entry.
         */
        final Map<String, WeaponAPI> radars=new HashMap<>();
        /**
         * Ships already scanned by each radar in the current window; cleared when scan_delay
         * passes RADAR_SCAN_DELAY.
         */
        Map<WeaponAPI, List<ShipAPI>> Checkedtargets = new HashMap<>();
        Map<WeaponAPI, List<MissileAPI>> Checkedmissiles = new HashMap<>();
        public void addRadar(WeaponAPI weapon) {
            // Invalid or dead weapons, and ships with a null or empty id, are not registered.
            if (weapon==null || weapon.getShip()==null || !weapon.getShip().isAlive() || weapon.getSlot()==null || weapon.getSlot().getId()==null) return;

            String key=weapon.getShip().getId();

            if (key==null || key.isEmpty()) return;

            key+=weapon.getSlot().getId();

            radars.put(key, weapon);
        }

        /**
         * Builds the same key as addRadar, so the weapon's ship and slot must be non-null.
         */
        public boolean hasRadar(WeaponAPI weapon) {
            return radars.containsKey(weapon.getShip().getId() + weapon.getSlot().getId());
        }

        /**
         * Cooldown for the manual R lock, counted down only on calls where first is true.
         */
        private float radarLockDelay = 0f;
        @Override
        public void advance(float amount, ShipAPI ship, boolean first, List<InputEventAPI> events) {
            CombatEngineAPI engine = Global.getCombatEngine();
            // Without a combat engine every radar is forgotten.
            if (engine==null) {
                radars.clear();
                return;
            }

            if (radarLockDelay>0 && first) {
                radarLockDelay-=amount;
            }

            Set<String> remove = new HashSet<>();
            // Starting a new window lets every ship be scanned again by every radar.
            if (scan_delay > RADAR_SCAN_DELAY) {
                scan_delay = 0f;
                Checkedtargets.clear();
            }

            boolean showsprite=false;

            // Targets that are shuttle pods, phased (unless the hull has "ctb_fighter_tag") or
            // fitted with CTBShieldModuleMod are never scanned.
            if (ship!=null && ship.getLocation()!=null && !ship.isShuttlePod()
                    && ((!ship.isPhased() || ship.getHullSpec().hasTag("ctb_fighter_tag")) && !ship.getVariant().hasHullMod("CTBShieldModuleMod"))) {

                radarLoop:
                for (String key : radars.keySet()) {
                    WeaponAPI weapon = radars.get(key);
                    // Stale radars are collected and removed after the loop, since removing from
                    // radars while iterating its keySet would throw
                    // ConcurrentModificationException.
                    if (weapon == null || weapon.getShip() == null || !weapon.getShip().isAlive() || !engine.isEntityInPlay(weapon.getShip())) {
                        remove.add(key);
                        continue;
                    }

                    // A radar never scans its own ship, and is skipped while phased, disabled, not
                    // autofiring, overloaded or venting, or when the target is beyond its range.
                    if (ship == weapon.getShip() || weapon.getShip().isPhased() || weapon.isDisabled()
                            || weapon.isDisabled() || !weapon.getShip().getWeaponGroupFor(weapon).isAutofiring()
                            || weapon.getShip().getFluxTracker().isOverloadedOrVenting()
                            || Misc.getDistance(weapon.getLocation(), ship.getLocation())> RADAR_SCAN_RANGE.get(weapon.getShip().getHullSize())) {
                        continue;
                    }

                    // With no current target, an R key release picks this radar's strongest live
                    // contact (not owned by the radar's side, available, life above 1), then the
                    // heaviest enemy within 300 of it by HULLSIZE_WEIGHT. Example: a frigate then
                    // a cruiser nearby, weights 2 then 4, locks the cruiser.
                    if (weapon.getShip() == engine.getPlayerShip()) {
                        if (radarLockDelay <= 0f) {
                            if (weapon.getShip().getShipTarget()==null) {
                                for (InputEventAPI event : events) {
                                    if (event==null || event.isConsumed()) continue;

                                    if (event.isKeyboardEvent() && event.isKeyUpEvent() && event.getEventValue() == Keyboard.KEY_R) {
                                        Vector2f bestTarget = null;
                                        float bestSig=0f;
                                        for (CTBCombatDataPlugin.CTBRadarTargetData radarData : CjyToolClass.getCombatDataPlugin().getRadarTargetingData().values()) {
                                            if (radarData==null || radarData.radar!=weapon || radarData.targetOwner==weapon.getShip().getOwner() || !radarData.isAvaliable() || radarData.getLife()<=1
                                                    || radarData.getSignalStrength()<=bestSig) continue;
                                            bestSig=radarData.getSignalStrength();
                                            bestTarget=radarData.getLocation();
                                        }
                                        ShipAPI t = null;
                                        if (bestTarget!=null) {
                                            final List<ShipAPI> ships = CjyToolClass.getNearbyEnemies(weapon.getShip(), 300f, bestTarget, true);
                                            for (ShipAPI candidate : ships) {
                                                if (candidate==null) continue;
                                                // A weight-0 first candidate leaves t null, so the
                                                // next candidate is tried as the first pick.
                                                if (t==null) t=HULLSIZE_WEIGHT.get(candidate.getHullSize())>0?candidate:null;
                                                else {
                                                    if (HULLSIZE_WEIGHT.get(candidate.getHullSize())>HULLSIZE_WEIGHT.get(t.getHullSize())) t=candidate;
                                                }
                                            }
                                        }
                                        if (t!=null) {
                                            weapon.getShip().setShipTarget(t);
                                            // Leaves only the event loop; the scan of this radar
                                            // continues below.
                                            break;
                                        }
                                    }
                                }
                            }
                            else radarLockDelay =0.5f;
                        }
                    }

                    List<ShipAPI> checked;
                    if (Checkedtargets.containsKey(weapon)) {
                        checked = Checkedtargets.get(weapon);
                    } else {
                        checked = new ArrayList<>();
                        Checkedtargets.put(weapon, checked);
                    }

                    // A ship passed in again within the window is reported once per radar.
                    if (checked.contains(ship)) continue radarLoop;

                    checked.add(ship);
                    showsprite=false;

                    // Sprites show only for radars on the player ship's fleet member, and never
                    // for station modules.
                    if (Global.getCombatEngine().getPlayerShip() != null && Global.getCombatEngine().getPlayerShip().getFleetMember()==weapon.getShip().getFleetMember()) {
                        showsprite=true;
                    }
                    if (ship.isStationModule()) {
                        showsprite=false;
                    }

                    // The target counts as seen only when the normalized difference between the
                    // weapon's facing and the bearing to the target is below
                    // RADAR_SCAN_HALF_ANGLE.
                    float angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(weapon.getLocation(), ship.getLocation()));
                    float angle_ = CjyToolClass.normalizeAngle(weapon.getCurrAngle() - angle);
                    if (Math.abs(angle_) < RADAR_SCAN_HALF_ANGLE) {
                        String targetKey=GeneratetargetKey(weapon.getShip(), ship, false);
                        float signalStrength=StrengthMap.get(ship.getHullSize());
                        if (!ship.isAlive()) {
                            signalStrength*=0.1f;
                        }
                        CjyToolClass.getCombatDataPlugin().addRadarTarget(weapon.getShip(), weapon, ship, targetKey, signalStrength, 1.5f, showsprite, SpriteMap.get(ship.getHullSize()));
                    }
                }

                // Removed here, after iteration is finished.
                if (!remove.isEmpty()) {
                    for (String k : remove) {
                        radars.remove(k);
                    }
                }
            }
        }



        @Override
        public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean first) {
            // Non-missile projectiles are ignored.
            if (!(projectile instanceof MissileAPI)) return;

            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine==null) {
                radars.clear();
                return;
            }

            Set<String> remove = new HashSet<>();
            // Own window for missiles, advanced by shouldRemove2.
            if (scan_delay2 > RADAR_SCAN_DELAY) {
                scan_delay2 = 0f;
                Checkedmissiles.clear();
            }
            boolean showsprite=false;
            MissileAPI msl=(MissileAPI) projectile;

            radarLoop:
            for (String key : radars.keySet()) {
                WeaponAPI weapon = radars.get(key);
                if (weapon == null || weapon.getShip() == null || !weapon.getShip().isAlive() || !engine.isEntityInPlay(weapon.getShip())) {
                    remove.add(key);
                    continue;
                }
                // Unlike the ship scan, missiles are checked only for phase, disabled weapon and
                // range.
                if (weapon.getShip().isPhased() || weapon.isDisabled() || Misc.getDistance(weapon.getLocation(), msl.getLocation())> RADAR_SCAN_RANGE.get(weapon.getShip().getHullSize())) {
                    continue radarLoop;
                }


                List<MissileAPI> checked;
                if (Checkedmissiles.containsKey(weapon)) {
                    checked = Checkedmissiles.get(weapon);
                } else {
                    checked = new ArrayList<>();
                    Checkedmissiles.put(weapon, checked);
                }

                if (checked.contains(msl)) continue radarLoop;
                checked.add(msl);

                // Missile sprites show only for radars on the player's own ship.
                showsprite = Global.getCombatEngine().getPlayerShip() == weapon.getShip();
                float angle=CjyToolClass.normalizeAngle(VectorUtils.getAngle(weapon.getLocation(), msl.getLocation()));
                float angle_=CjyToolClass.normalizeAngle(weapon.getCurrAngle()-angle);
                // Non-flare missiles keep sprite 0.
                int spriteId=0;
                if (Math.abs(angle_)<RADAR_SCAN_HALF_ANGLE) {
                    String targetKey=GeneratetargetKey(weapon.getShip(), msl);
                    float signalStrength=0.1f;
                    if (ProjStrengthMap.get(msl.getProjectileSpecId()) != null) {
                        signalStrength=ProjStrengthMap.get(msl.getProjectileSpecId());
                    }
                    if (msl.isFlare()) {
                        // Flares get a random multiplier in [250, 500), so flare_standard at 0.5
                        // reports between 125 and 250, far above any ship.
                        signalStrength*=5*(0.5d+Math.random()*0.5d)*100;
                        spriteId=Math.random()>0.5d?1:2;
                    }
                    CjyToolClass.getCombatDataPlugin().addRadarTarget(weapon.getShip(), weapon, msl, targetKey, signalStrength, 1f, showsprite, spriteId);
                }
            }

            if (!remove.isEmpty()) {
                for (String k : remove) {
                    radars.remove(k);
                }
            }
        }

        @Override
        public boolean shouldRemove(float amount) {
            // Removal happens only once no radar has been registered for more than 5 s in a row;
            // any radar resets the wait.
            scan_delay += amount;
            if (radars.isEmpty()) removedelay += amount;
            else removedelay = 0;
            return radars.isEmpty() && removedelay > 5;
        }

        @Override
        public void Remove() {
        }

        @Override
        public boolean shouldRemove2(float amount) {
            scan_delay2 += amount;
            if (radars.isEmpty()) removedelay2 += amount;
            else removedelay2 = 0;
            return radars.isEmpty() && removedelay2 > 5;
        }

        @Override
        public void Remove2() {

        }
    }
}
