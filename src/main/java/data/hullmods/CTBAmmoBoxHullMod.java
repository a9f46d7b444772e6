/*
 * Turns a module attached to a parent ship into an ammunition box: it holds a shared stock of
 * reload ammunition for the parent, and it can blow up when its hull drops fast. advanceInCombat
 * runs every frame and does all the work, keeping per-ship state in maps stored in CjyToolClass
 * custom data and keyed by ship id. On first sight of a module, initData registers it under
 * "CTB_AmmoBox" plus the parent id, buffs the parent and fills the stock through initAmmoData.
 * Each frame after that, factory modules refill the stock in MslFactory and vent smoke. The
 * explosion check compares a slowly decaying hull record with the current hull.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class CTBAmmoBoxHullMod extends BaseHullMod {
    /**
     * Hull points per second by which the recorded hull value decays toward the current hull at
     * the end of advanceInCombat.
     */
    private final float repairSpeed = 100f;
    /**
     * Production progress per second at full CR, counted in the same units as damage per shot,
     * since one round is finished when progress reaches that damage.
     */
    private static final float GenerateAmmoSpeed = 200f;
    /**
     * Static, so one running total is shared by every factory module in the game. Each 10000 of
     * produced damage costs the producing module 0.01 CR.
     */
    private static float CrLossCounter = 0f;
    /**
     * Weapon ids whose ammo initAmmoData never puts into a box's stock.
     */
    public static final Set<String> Weapons_No_Ammo_Storage = new HashSet<>();

    static {
        Weapons_No_Ammo_Storage.add("ctb_hydra");
    }


    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // A zero multiplier on vent rate keeps the module from actively venting. Factory flux is
        // instead drained by generateFactorySmoke.
        stats.getVentRateMult().modifyMult(id, 0.0f);

    }

    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {

    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) {
            return;
        }
        if (engine.isPaused()) {
            return;
        }
        // Each block below follows the same pattern: fetch a map from shared custom data, or
        // create it and store it under its fixed key. State therefore lasts across frames and
        // across every ship that has this mod.
        Map<String, Float> hitpoint;
        if (CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_hitpoint") == null) {
            hitpoint = new HashMap<>();
            CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_hitpoint", hitpoint);
        } else {
            hitpoint = (Map<String, Float>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_hitpoint");
        }
        Map<String, Float> Exp;
        if (CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_Exp") == null) {
            Exp = new HashMap<>();
            CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_Exp", Exp);
        } else {
            Exp = (Map<String, Float>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_Exp");
        }
        Map<String, Boolean> canGenerateAmmo;
        if (CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_canGenerateAmmo") == null) {
            canGenerateAmmo = new HashMap<>();
            CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_canGenerateAmmo", canGenerateAmmo);
        } else {
            canGenerateAmmo = (Map<String, Boolean>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_canGenerateAmmo");
        }
        Map<String, Map<String, Integer>> maxAmmoData;
        if (CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_maxAmmoData") == null) {
            maxAmmoData = new HashMap<>();
            CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_maxAmmoData", maxAmmoData);
        } else {
            maxAmmoData = (Map<String, Map<String, Integer>>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_maxAmmoData");
        }
        Map<String, Map<String, Float>> weaponDamageData;
        if (CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_weaponDamageData") == null) {
            weaponDamageData = new HashMap<>();
            CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_weaponDamageData", weaponDamageData);
        } else {
            weaponDamageData = (Map<String, Map<String, Float>>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_weaponDamageData");
        }

        Map<String, IntervalUtil> tracker;
        if (CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_tracker") == null) {
            tracker = new HashMap<>();
            CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_tracker", tracker);
        } else {
            tracker = (Map<String, IntervalUtil>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_tracker");
        }
        Map<String, List<WeaponSlotAPI>> slots;
        if (CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_slots") == null) {
            slots = new HashMap<>();
            CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_slots", slots);
        } else {
            slots = (Map<String, List<WeaponSlotAPI>>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_slots");
        }
        Map<String, String> thisBoxId;
        if (CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_thisBoxId") == null) {
            thisBoxId = new HashMap<>();
            CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_thisBoxId", thisBoxId);
        } else {
            thisBoxId = (Map<String, String>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_thisBoxId");
        }
        Map<String, Float> reloading;
        if (CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_reloading") == null) {
            reloading = new HashMap<>();
            CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_reloading", reloading);
        } else {
            reloading=(Map<String, Float>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_reloading");
        }
        Map<String, Float> collitimer;
        if (CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_collitimer") == null) {
            collitimer = new HashMap<>();
            CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_collitimer", collitimer);
        } else {
            collitimer=(Map<String, Float>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_collitimer");
        }
        String shipid = ship.getId();
        // The 0.1 s interval times the smoke puffs in generateFactorySmoke.
        if (tracker.get(shipid) == null) {
            tracker.put(shipid, new IntervalUtil(0.1f, 0.1f));
        }
        // A module spawned with fighter collision keeps it for its first frame, which only records
        // 0, and switches to ship collision once more than 10 s have built up.
        if (ship.getCollisionClass()== CollisionClass.FIGHTER){
            if (collitimer.get(shipid) == null) {
                collitimer.put(shipid,0f);
            } else {
                collitimer.put(shipid,collitimer.get(shipid)+amount);
                if (collitimer.get(shipid)>10f){
                    ship.setCollisionClass(CollisionClass.SHIP);
                }
            }
        }
        // This stays 0 when no Exp entry exists, and then the explosion check cannot fire, because
        // the recorded hull times 0 is never above the current hull.
        float DangerLevel = 0.0F;
        if (ship.getParentStation() != null) {
            // At combat end the parent's registration and this ship's cached data are dropped,
            // along with its reload progress and smoke timer.
            if (engine.isCombatOver()) {
                CjyToolClass.getCustomData().remove("CTB_AmmoBox" + ship.getParentStation().getId());
                slots.remove(shipid);
                maxAmmoData.remove(shipid);
                weaponDamageData.remove(shipid);
                reloading.remove(shipid);
                tracker.remove(shipid);
            }
            // The registration key written by initData doubles as the once-only guard for
            // initialization. The empty per-ship maps must exist first, because initAmmoData
            // writes into them without a null check.
            if (CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getParentStation().getId()) == null) {
                if (maxAmmoData.get(shipid) == null) {
                    maxAmmoData.put(shipid, new HashMap<>());
                }
                if (weaponDamageData.get(shipid) == null) {
                    weaponDamageData.put(shipid, new HashMap<>());
                }

                initData(ship, engine, hitpoint, Exp, thisBoxId, canGenerateAmmo, maxAmmoData, weaponDamageData);
            }
            MslFactory(engine, ship, ship.getParentStation().getId(), amount, canGenerateAmmo, maxAmmoData,reloading,weaponDamageData);
            generateFactorySmoke(ship, engine, amount, slots, tracker);
        }
        if (Exp.get(shipid) != null) {
            // Example: a plain box (Exp 0.7) at 20% flux gets 0.9. A factory (Exp -0.3) at 20%
            // flux gets -0.1, so it cannot explode until its flux rises above 30%.
            DangerLevel = Math.min(1.0F, Exp.get(shipid) + ship.getFluxLevel());
        }

        showAmmoData(engine, ship);
        // The record resets upward whenever the hull has been repaired above it.
        if (hitpoint.get(shipid) == null || hitpoint.get(shipid) < ship.getHitpoints()) {
            hitpoint.put(shipid, ship.getHitpoints());
        } else if (hitpoint.get(shipid) * DangerLevel > ship.getHitpoints()) {
            float maxDamage;
            if (ship.getParentStation() == null) {
                // A module with no parent uses a damage value stored under its "…Box" key if one
                // exists, and otherwise twice its max hull. A value below max hull becomes 0, so
                // explosionSpecForAmmoBox returns null and nothing happens.
                if ((!(thisBoxId.get(shipid) == null) && CjyToolClass.getCustomData().get(thisBoxId.get(shipid))!=null)) {
                    maxDamage = (float)CjyToolClass.getCustomData().get(thisBoxId.get(shipid));
                } else {
                    maxDamage = ship.getMaxHitpoints()*2f;
                }
                if (maxDamage < ship.getMaxHitpoints()) {
                    maxDamage = 0f;
                }
            } else {
                String id = ship.getParentStation().getId();
                // With no stock data, a box is assumed to hold five times its max hull in damage.
                if (CjyToolClass.CTBAmmoBoxGetAmmoData(Global.getCombatEngine(), id) == null) {
                    maxDamage = ship.getMaxHitpoints()*5f;
                } else {
                    Map<String, Integer> ammoData = CjyToolClass.CTBAmmoBoxGetAmmoData(Global.getCombatEngine(), id);
                    float dmg=0f;
                    // Sums the stored rounds times the damage per shot recorded for each type.
                    // Example: 40 rounds at 500 damage gives 20000, and 30% of that gives a blast
                    // of 6000.
                    for (String k : ammoData.keySet()) {
                        if (k == null) {
                            continue;
                        }
                        if (weaponDamageData.get(shipid).keySet().contains(k)) {
                            dmg+=ammoData.get(k)*weaponDamageData.get(shipid).get(k);
                        }
                    }
                    maxDamage = dmg*0.3f;
                }

            }
            DamagingExplosionSpec Expspec = explosionSpecForAmmoBox(ship, maxDamage);
            if (Expspec != null) {
                engine.spawnDamagingExplosion(Expspec, ship, ship.getLocation(), true);
                engine.addFloatingText(ship.getLocation(), "弹药殉爆", 30.0F, Color.RED, ship, 10.0F, 2.0F);
                // Setting the record to 1 makes the decay step below take the current hull as the
                // new record.
                hitpoint.put(shipid, 1.0F);
                // The module also takes the full blast damage itself as high-explosive damage.
                engine.applyDamage(ship, ship.getLocation(), maxDamage, DamageType.HIGH_EXPLOSIVE, 0.0F, true, true, null);
            }
        }
        // The record moves down by at most repairSpeed per second and never falls below the
        // current hull.
        hitpoint.put(shipid, Math.max(ship.getHitpoints(), hitpoint.get(shipid) - repairSpeed * amount));
    }

    private void generateFactorySmoke(ShipAPI ship, CombatEngineAPI engine, float amount, Map<String, List<WeaponSlotAPI>> slots, Map<String, IntervalUtil> tracker) {
        if (engine == null) {
            return;
        }
        if (engine.isPaused()||engine.isCombatOver()) {
            return;
        }

        if (ship == null || ship.isHulk() || !ship.isAlive()) {
            return;
        }
        // Only the factory hull makes smoke, and only while it holds some flux.
        if (ship.getHullSpec().getBaseHullId().contentEquals("ctb_ammofac")) {
            if (ship.getFluxTracker().getCurrFlux() == 0f) {
                return;
            }
            // Built-in system slots are looked up once per ship and cached; a ship with none gets
            // an empty list and returns early.
            if (slots.get(ship.getId()) == null) {
                slots.put(ship.getId(), new ArrayList<>());
                for (WeaponSlotAPI slot : ship.getHullSpec().getAllWeaponSlotsCopy()) {
                    if (slot == null) {
                        continue;
                    }
                    if (!slot.isSystemSlot()) {
                        continue;
                    }
                    slots.get(ship.getId()).add(slot);
                }
            }
            if (slots.get(ship.getId()).isEmpty()) {
                return;
            }
            if (tracker.get(ship.getId()) != null) {
                tracker.get(ship.getId()).advance(amount);
                // Vents up to 100 flux per second times flux level, never more than is held.
                // Example: at 50% flux, 50 per second.
                float speednow = 100f * Math.min(1f, ship.getFluxLevel());
                float now = ship.getFluxTracker().getCurrFlux();
                speednow = Math.min(now, speednow) * amount;
                ship.getFluxTracker().decreaseFlux(speednow);
                // Each frame, the parent's base dissipation for this frame is moved from the
                // parent onto this module, but only if the module has room for it and the parent
                // holds more than that. The caller guarantees that the parent exists.
                float d=amount*ship.getParentStation().getHullSpec().getFluxDissipation();
                if (ship.getMaxFlux()-ship.getCurrFlux()>d&&ship.getParentStation().getCurrFlux()>d){
                    ship.getParentStation().getFluxTracker().decreaseFlux(d);
                    ship.getFluxTracker().increaseFlux(d,true);
                }
                // Every 0.1 s, each system slot puffs grey smoke. Its alpha (80 + 80 × level),
                // size (10 + 5 × level) and lifetime grow with the flux level measured before this
                // frame's venting.
                if (tracker.get(ship.getId()).intervalElapsed()) {
                    float max = ship.getFluxTracker().getMaxFlux();
                    float level = now / max;
                    int c = (int) Math.min(255f, 80 + 80 * level);
                    Vector2f vel = new Vector2f(ship.getVelocity().getX(), ship.getVelocity().getY());
                    vel.scale(0.5f);
                    for (WeaponSlotAPI slot : slots.get(ship.getId())) {
                        Vector2f loc = slot.computePosition(ship);
                        engine.addSmokeParticle(loc, vel, 5 * level + 10f, Math.min(level + 0.2f, 1f), level * 0.5f + 0.5f, new Color(140, 140, 140, c));
                    }
                }
            }
        }
    }

    /**
     * Shows one status line per ammo type to the player, and only when this module's parent is the
     * player's ship.
     */
    private void showAmmoData(CombatEngineAPI engine, ShipAPI ship) {
        ShipAPI parent = ship.getParentStation();
        if (!(parent != null && parent == engine.getPlayerShip())) {
            return;
        }
        String spritename = Global.getSettings().getSpriteName("CTB_Status", "CTB_AmmoBox_Icon");
        int i = 0;
        if (!CjyToolClass.getCustomData().containsKey("CTBAmmoBoxStatusData")) {
            CjyToolClass.getCustomData().put("CTBAmmoBoxStatusData", new HashMap<ShipAPI, Object>());
        }

        Map<ShipAPI, Object> StatusDataKey = (Map<ShipAPI, Object>) CjyToolClass.getCustomData().get("CTBAmmoBoxStatusData");
        Map<String, Integer> ammoData = CjyToolClass.CTBAmmoBoxGetAmmoData(engine, parent.getId());
        int num = ammoData.size();
        // The Object entries are just unique keys for status lines. The array is sized to the
        // number of types on first use, and later loops stop at that size, so types added
        // afterwards get no line.
        if (!StatusDataKey.containsKey(ship)) {
            Object[] array = new Object[num];
            for (i = 0; i < array.length; i++) {
                array[i] = new Object();
            }
            StatusDataKey.put(ship, array);
        }
        i = 0;
        for (String k : ammoData.keySet()) {
            if (k == null) {
                continue;
            }
            String Text = "弹药储量" + ammoData.get(k);
            // Once the module is dead, every line shows the destroyed text in place of the stock
            // count.
            if (!ship.isAlive()) {
                Text = "弹药损毁";
            }
            Global.getCombatEngine().maintainStatusForPlayerShip(((Object[]) StatusDataKey.get(ship))[i], spritename, k, Text, false);
            if (++i >= num) {
                break;
            }
        }
    }

    private void initData(ShipAPI ship, CombatEngineAPI engine, Map<String, Float> hitpoint, Map<String, Float> Exp, Map<String, String> thisBoxId, Map<String, Boolean> canGenerateAmmo, Map<String, Map<String, Integer>> maxAmmoData, Map<String, Map<String, Float>> weaponDamageData) {
        // This key is read only by the parentless branch of the explosion code.
        thisBoxId.put(ship.getId(), ship.getParentStation().getId() + "Box");
        hitpoint.put(ship.getId(), ship.getHitpoints());
        CjyToolClass.getCustomData().put("CTB_AmmoBox" + ship.getParentStation().getId(), ship);
        // Every box gives its parent +25% missile rate of fire and +25% missile ammo regeneration.
        // These two changes are not undone by unsetData.
        ship.getParentStation().getMutableStats().getMissileRoFMult().modifyPercent("CTB_AmmoBox", 25f);
        ship.getParentStation().getMutableStats().getMissileAmmoRegenMult().modifyPercent("CTB_AmmoBox", 25f);
        // A factory starts calm (Exp -0.3) with half-filled stock and can produce ammo, but slows
        // the parent more. A plain box is volatile (Exp 0.7) and starts full plus a 150000 damage
        // budget of extra rounds.
        if (ship.getHullSpec().getBaseHullId().contentEquals("ctb_ammofac")) {
            Exp.put(ship.getId(), -0.3f);
            CjyToolClass.CTBAmmoBoxSetAmmo(Global.getCombatEngine(), ship.getParentStation().getId(), initAmmoData(ship.getParentStation(), 0f, ship.getId(), maxAmmoData, weaponDamageData));
            canGenerateAmmo.put(ship.getId(), true);
            ship.getParentStation().getMutableStats().getAcceleration().modifyPercent("CTB_AmmoBox", -20f);
            ship.getParentStation().getMutableStats().getMaxSpeed().modifyPercent("CTB_AmmoBox", -60f);
            ship.getParentStation().getMutableStats().getTurnAcceleration().modifyPercent("CTB_AmmoBox", -25f);
        } else {
            Exp.put(ship.getId(), 0.7F);
            CjyToolClass.CTBAmmoBoxSetAmmo(Global.getCombatEngine(), ship.getParentStation().getId(), initAmmoData(ship.getParentStation(), 150000f, ship.getId(), maxAmmoData, weaponDamageData));
            canGenerateAmmo.put(ship.getId(), false);
            ship.getParentStation().getMutableStats().getAcceleration().modifyPercent("CTB_AmmoBox", -20f);
            ship.getParentStation().getMutableStats().getMaxSpeed().modifyPercent("CTB_AmmoBox", -40f);
            ship.getParentStation().getMutableStats().getTurnAcceleration().modifyPercent("CTB_AmmoBox", -20f);
        }
    }

    /**
     * Builds the starting stock, as rounds per ammo key, from the parent's weapons. As a side
     * effect, it records the first-seen cap and damage per shot for each key.
     */
    Map<String, Integer> initAmmoData(ShipAPI parent, float totalAmmo, String shipid, Map<String, Map<String, Integer>> maxAmmoData, Map<String, Map<String, Float>> weaponDamageData) {
        List<WeaponAPI> weapons = new ArrayList<>();
        for (WeaponAPI weap : parent.getAllWeapons()) {
            if (weap == null) {
                continue;
            }
            // Only weapons in slots whose id contains "RELOAD" qualify. They must also have no
            // ammo regeneration and a finite ammo count, and must not be excluded by id or tag.
            if (Weapons_No_Ammo_Storage.contains(weap.getId())) {
                continue;
            }
            if (weap.getSpec().hasTag("ctb_icewalker_no_storage")) {
                continue;
            }
            if (!weap.getSlot().getId().contains("RELOAD")) {
                continue;
            }
            if (weapons.contains(weap)) {
                continue;
            }
            if (weap.getAmmoPerSecond() != 0f) {
                continue;
            }
            if (weap.getMaxAmmo() == Integer.MAX_VALUE) {
                continue;
            }
            weapons.add(weap);
        }
        float ammoRatio = 1f;
        // A budget of exactly 0 is the factory case, which gets half stock.
        if (totalAmmo == 0f) {
            ammoRatio = 0.5f;
        }

        Map<String, Integer> ammoData = new HashMap<>();
        for (WeaponAPI weap : weapons) {
            if (weap == null) {
                continue;
            }

            // Each weapon adds at least 3 rounds. Example: max ammo 5 at ratio 0.5 gives 2.5,
            // which is raised to 3. Weapons sharing a key add their counts together.
            int num = (int) Math.max(3, weap.getMaxAmmo() * ammoRatio);
            if (ammoData.keySet().contains(getAmmoKey(weap))) {
                ammoData.put(getAmmoKey(weap), num + ammoData.get(getAmmoKey(weap)));
            } else {
                ammoData.put(getAmmoKey(weap), num);
            }
            String name = getAmmoKey(weap);
            // The cap is set only from the first weapon with that key, so a shared key's cap is
            // one weapon's share rather than the sum.
            if (!maxAmmoData.get(shipid).keySet().contains(name)) {
                maxAmmoData.get(shipid).put(name, num);
                weaponDamageData.get(shipid).put(name, weap.getDerivedStats().getDamagePerShot());
            }
        }



        if (totalAmmo != 0f) {
            // Spends the damage budget in batches, going through the weapon list in order and back
            // to the start. The loop runs at most 99 times in all, and it stops early once every
            // weapon has been removed.
            for (int i = 0; i < 99; i++) {
                if (weapons.isEmpty()) {
                    break;
                }
                int lastIndex = weapons.size() - 1;
                if (i > lastIndex) {
                    i = 0;
                }
                WeaponAPI weapon = weapons.get(i);
                int ad = 1;
                // Large weapons get doubled batches. Example: a large weapon with max ammo 4 takes
                // min(8, 20) = 8 rounds, costing 8 × damage per shot, which is 4000 at 500 damage.
                if (weapon.getSize() == WeaponAPI.WeaponSize.LARGE) {
                    ad = 2;
                }
                int num = Math.min(weapon.getMaxAmmo() * ad, 10 * ad);
                float ammo = weapon.getDerivedStats().getDamagePerShot() * num;
                // A weapon is dropped for good when its shots do no damage or when its batch costs
                // at least what is left of the budget.
                if (ammo == 0f||totalAmmo<=ammo){
                    weapons.remove(weapon);
                    continue;
                }
                totalAmmo -= ammo;
                if (ammoData.get(getAmmoKey(weapon))!=null){
                    ammoData.put(getAmmoKey(weapon),num + ammoData.get(getAmmoKey(weapon)));
                }else {
                    ammoData.put(getAmmoKey(weapon), num);
                }
            }
        }
        return ammoData;
    }

    /**
     * Weapon ids listed in CTBModPlugin.AmmoKey map to a shared key. Otherwise the weapon's
     * display name is used, so weapons with the same name share one pool.
     */
    public static String getAmmoKey(WeaponAPI weapon) {
        if (CTBModPlugin.AmmoKey.containsKey(weapon.getId())) {
            return CTBModPlugin.AmmoKey.get(weapon.getId());
        }
        return weapon.getSpec().getWeaponName();
    }

    /**
     * Clears the parent's registration and stock and removes the movement penalties applied in
     * initData.
     */
    public static void unsetData(CombatEngineAPI engine, ShipAPI parent) {
        CjyToolClass.getCustomData().remove("CTB_AmmoBox" + parent.getId());
        CjyToolClass.CTBAmmoBoxUnsetAmmoData(engine, parent.getId());
        parent.getMutableStats().getAcceleration().unmodify("CTB_AmmoBox");
        parent.getMutableStats().getMaxSpeed().unmodify("CTB_AmmoBox");
        parent.getMutableStats().getTurnAcceleration().unmodify("CTB_AmmoBox");
    }

    /**
     * Only factories marked in initData produce, and only while they have CR above zero. Each call
     * advances one ammo type.
     */
    private void MslFactory(CombatEngineAPI engine, ShipAPI ship, String ParentId, float amount, Map<String, Boolean> canGenerateAmmo, Map<String, Map<String, Integer>> maxAmmoData, Map<String, Float> reloading, Map<String, Map<String, Float>> weaponDamageData) {
        if (!Boolean.TRUE.equals(canGenerateAmmo.get(ship.getId()))) {
            return;
        }
        if (ship.getParentStation() == null) {
            return;
        }
        float cr = ship.getCurrentCR();
        if (cr == 0f) {
            return;
        }
        String productingWeapon = null;
        float number = 99999;
        Map<String, Integer> ammoData = CjyToolClass.CTBAmmoBoxGetAmmoData(engine, ParentId);
        // Picks the type with the lowest stock among those below their cap; on a tie the first one
        // found is kept. Every key in the stock needs a cap entry in maxAmmoData.
        for (String name : ammoData.keySet()) {
            if (name == null) {
                continue;
            }
            if (ammoData.get(name) >= maxAmmoData.get(ship.getId()).get(name)) {
                continue;
            }
            if (ammoData.get(name) < number) {
                productingWeapon = name;
                number = ammoData.get(name);
                continue;
            }
        }
        if (productingWeapon == null) {
            return;
        }
        if (reloading.get(ship.getId()) == null) {
            reloading.put(ship.getId(), 0f);
        }

        // Progress costs half its amount in flux. Example: CR 0.7 over a 0.016 s frame gives 2.24
        // progress for 1.12 flux. When the module lacks room, it uses all remaining room and gains
        // twice that in progress.
        float ammo = GenerateAmmoSpeed * cr * amount;
        float flux = ship.getMaxFlux() - ship.getCurrFlux();
        if (ammo * 0.5f <= flux) {
            reloading.put(ship.getId(), reloading.get(ship.getId()) + ammo);
            ship.getFluxTracker().increaseFlux(ammo * 0.5f, true);
        } else if (flux > 0f ) {
            reloading.put(ship.getId(), reloading.get(ship.getId()) + flux * 2);
            ship.getFluxTracker().increaseFlux(flux, true);
        }
        // Once progress reaches the damage per shot of the chosen type, that amount is subtracted.
        // The leftover carries over, and CTBAmmoBoxGetAmmo is called with a count of -1 for that
        // type.
        if (reloading.get(ship.getId())>=weaponDamageData.get(ship.getId()).get(productingWeapon)) {
            reloading.put(ship.getId(), reloading.get(ship.getId()) - weaponDamageData.get(ship.getId()).get(productingWeapon));
            CrLossCounter += weaponDamageData.get(ship.getId()).get(productingWeapon);
            CjyToolClass.CTBAmmoBoxGetAmmo(engine, ParentId, productingWeapon, -1, true);
        }
        if (CrLossCounter > 10000f) {
            CrLossCounter -= 10000f;
            ship.setCurrentCR(cr - 0.01F);
        }
    }

    public static DamagingExplosionSpec explosionSpecForAmmoBox(ShipAPI ship, float maxDamage) {
        // The blast radius scales with damage divided by 2000, clamped between 1 and 8. Example:
        // 6000 damage gives 3 times the ship's normal explosion radius, with the core at half
        // that.
        float expSizeMulti = Math.max(1f, Math.min(8f, maxDamage / 2000f));
        float radius = DamagingExplosionSpec.getShipExplosionRadius(ship) * expSizeMulti;
        float coreRadius = radius * 0.5f;
        // Damage below the module's own max hull produces no explosion, and the caller then skips
        // the blast and self-damage.
        if (maxDamage < ship.getMaxHitpoints()) {
            return null;
        }
        float minDamage = 0f;
        DamagingExplosionSpec spec = new DamagingExplosionSpec(
                1.0f,
                radius,
                coreRadius,
                maxDamage,
                minDamage,
                CollisionClass.HITS_SHIPS_AND_ASTEROIDS,
                CollisionClass.PROJECTILE_FIGHTER,
                10f,
                10f,
                2f,
                350,
                Color.white,
                Color.white
        );
        spec.setDamageType(DamageType.HIGH_EXPLOSIVE);
        return spec;
    }
}
