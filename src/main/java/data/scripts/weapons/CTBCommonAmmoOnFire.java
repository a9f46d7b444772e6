/*
 * Turns a fired placeholder projectile into real effects, choosing a handler by what its
 * projectile spec id contains: recoil for one missile, a scatter of junk shots, an erosion ball
 * that grows with each shot, plain or erosion torpedoes and missiles, cannon shells picked as AP
 * or HE by rolling against the target's shields and armor, and rotating chain-gun belts. Except
 * for the recoil-only branch, each handler spawns its replacement or effect and then removes the
 * original projectile. Per-weapon state is keyed by ship id plus slot id, either in CjyToolClass
 * custom data (erosion balls) or in CTBAmmoCombatReloadData (cannon and chain ammo). The static
 * maps hold the hull-size offsets for the cannon roll and the chain belt sequences. Shots that
 * spend erosion ammo or metals draw them from cargo through CjyToolClass.tryGetItemInCombat.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBWeaponDataPlugin;
import data.scripts.plugin.CTBAmmoCombatReloadData;
import data.scripts.weapons.ai.CTBErosionBallAI;

import java.awt.Color;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.lazywizard.lazylib.CollectionUtils;
import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lazywizard.lazylib.combat.WeaponUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Holds no instance fields, so every decision comes from the projectile, its weapon and ship, the
 * static tables below, or shared combat data.
 */
public class CTBCommonAmmoOnFire implements OnFireEffectPlugin {

    @Override
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        // A missing projectile or spec id leaves nothing to match against, so the shot is ignored
        // and left as it is.
        if (projectile == null) {
            return;
        }
        String projectileID = projectile.getProjectileSpecId();
        if (projectileID == null) {
            return;
        }
        // for Waagh's omega missile
        if (projectileID.contains("ctb_junkomegabomb_proj")) {
            // Only pushes the firing ship back with force 0.5; the missile itself stays in flight.
            applyRecoilForce(engine, projectile, 0.5f);
        } else if (projectileID.contains("ctb_junkomegabomb_spawner")) {
            // The spawner projectile is swapped for junk shots, and the launcher may explode or
            // jam.
            this.SpawnJunks(engine, projectile);
        } // for erosion
        // for erosion cannon
        else if (projectileID.contains("ctb_eros_cannon_proj")) {
            // Each erosion cannon shot either creates a new erosion ball for this ship and slot or
            // levels up the one that already exists.
            this.eroCannonAction((ShipAPI) projectile.getSource(), engine, projectile);
            // for erosion torpedo and misiile
        } else if (projectileID.contains("ctb_torp_start") || projectileID.contains("ctb_lgm_start") || projectileID.contains("ctb_rgm_start")) {
            // The three start ids share one handler, which picks the real torpedo or missile id
            // from the spec id and from whether erosion ammo is available.
            this.SpawnEroTropedo((ShipAPI) projectile.getSource(), engine, projectile);
        } // for common cannon
        else if (projectileID.contains("ctb_dummy_ammo")) {
            // A small 0.05 recoil comes before the ammo choice. If reading weapon data fails, the
            // error is logged and SelectCannonAmmo does not reach its own removeEntity call, so
            // the dummy projectile stays in flight.
            applyRecoilForce(engine, projectile, 0.05f);
            try {
                this.SelectCannonAmmo((ShipAPI) projectile.getSource(), engine, projectile, CjyToolClass.getCombatDataPlugin());
            } catch (JSONException ex) {
                Global.getLogger(this.getClass()).error("Failed Launch Cannon Proj " + projectileID + "from " + weapon.getId());
            } catch (IOException ex) {
                Global.getLogger(this.getClass()).error("Failed Launch Cannon Proj " + projectileID + "from " + weapon.getId());
            }
            // for Chain weapon
        } else if (projectileID.contains("ctb_chain_ammo")) {
            // Chain weapons step through a fixed belt order, with one position stored per ship and
            // slot.
            this.SelectChainAmmo((ShipAPI) projectile.getSource(), engine, projectile);
        } else if (projectileID.contains("new missile id")) {

        }

    }

    /*
     for omega missile , add recoil force
     */
    private void applyRecoilForce(CombatEngineAPI engine, DamagingProjectileAPI projectile, float force) {
        boolean forced = false;
        // Passes the source ship, a zero first value, true and the given force to
        // CjyToolClass.ForceRotate; the engine parameter is not read here.
        CjyToolClass.ForceRotate(projectile, (ShipAPI) projectile.getSource(), 0f, true, force);
    }

    /*
     for erosion cannon , record who and how shoot it
     */
    private void eroCannonAction(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        // Ammo is only used when the ship has the CTBUseErosionAmmo hullmod or is a station
        // module.
        boolean hasHullmod = (ship.getVariant().getHullMods().contains("CTBUseErosionAmmo"));
        if (!hasHullmod) {
            hasHullmod = ship.isStationModule();
        }
        String factionID = CjyToolClass.getFactionIDFromShip(engine, ship);
        // Without a faction id there is no ammo lookup, so the shot falls back to the no-ammo
        // handling.
        if (factionID == null) {
            hasHullmod = false;
        }
        // Key combines ship id and firing slot id, giving at most one tracked ball per ship and
        // slot; the same key is written below when a ball is first made.
        String ballID = ship.getId() + projectile.getWeapon().getSlot().getId() + "CannonBall";
        // When a ball already exists for this slot, the shot feeds it instead of making a new one.
        if (CjyToolClass.getCustomData().containsKey(ballID)) {
            CTBErosionBallAI ai = (CTBErosionBallAI) CjyToolClass.getCustomData().get(ballID);
            // Candidate arc sources are the hull's system slots whose id contains CHARGE, plus the
            // firing slot, so the picker is never empty.
            WeightedRandomPicker<WeaponSlotAPI> slots = new WeightedRandomPicker();
            for (WeaponSlotAPI slot : ship.getHullSpec().getAllWeaponSlotsCopy()) {
                if (slot != null && slot.isSystemSlot() && slot.getId().contains("CHARGE")) {
                    slots.add(slot);
                }
            }
            slots.add(projectile.getWeapon().getSlot());
            WeaponSlotAPI slot = slots.pick();
            if (slot != null) {
                // Draws a red arc from the picked slot's world position to the shot, converting
                // the slot location with CjyToolClass.OffSetToLocation.
                engine.spawnEmpArcVisual(CjyToolClass.OffSetToLocation(ship, slot.getLocation()), projectile.getSource(), projectile.getLocation(), projectile, 3.0f, Color.red, Color.white);
                Global.getSoundPlayer().playSound("tachyon_lance_emp_impact", 1f, 1f, projectile.getLocation(), projectile.getVelocity());
            }
            // With ammo, one erosion ammo removes 1000 flux and levels the ball by 5. With the
            // hullmod but no ammo, the ball gains only 2 and the ship takes 200 hard flux. With no
            // hullmod, the ball gains 2 and flux is unchanged.
            if (hasHullmod) {
                if (CjyToolClass.tryGetItemInCombat(engine, "ctb_erosion_ammo", 1, ship.getId(), factionID, CjyToolClass.getCargo(engine, ship), ship)) {
                    ship.getFluxTracker().decreaseFlux(1000);
                    ai.levelupBall(engine, 5);
                } else {
                    ai.levelupBall(engine, 2);
                    ship.getFluxTracker().increaseFlux(200, true);
                }
            } else {
                ai.levelupBall(engine, 2);
            }
        } else {
            // First shot from this slot: spending one erosion ammo removes 1200 flux. Without the
            // hullmod, 1200 flux is removed and then added back as hard flux.
            if (hasHullmod) {
                if (CjyToolClass.tryGetItemInCombat(engine, "ctb_erosion_ammo", 1, ship.getId(), factionID, CjyToolClass.getCargo(engine, ship), ship)) {
                    ship.getFluxTracker().decreaseFlux(1200);
                }
            } else {
                ship.getFluxTracker().decreaseFlux(1200);
                ship.getFluxTracker().increaseFlux(1200, true);
            }
            Vector2f loc = projectile.getLocation();
            // The ball is a missile spawned with the ctb_erosion_effect id at the shot's position,
            // facing and velocity, then driven by a CTBErosionBallAI.
            MissileAPI msl = (MissileAPI) engine.spawnProjectile(ship, projectile.getWeapon(), "ctb_erosion_effect", loc, projectile.getFacing(), projectile.getVelocity());
            CTBErosionBallAI ai = new CTBErosionBallAI(msl, ship);
            Global.getSoundPlayer().playSound("mine_explosion", 1f, 2f, loc, msl.getVelocity());
            // The AI is given the shot position as an offset relative to the ship, in ENTITY hit
            // mode, so the ball is tied to its owner.
            Vector2f offset = CjyToolClass.LocationToOffSet(ship, projectile.getLocation());
            ai.init(ship, CTBErosionOnhit.HitMode.ENTITY, offset, 1);
            ai.initCannonBall();
            msl.setMissileAI(ai);
            // Storing the AI under ballID is what lets the next shot from this slot take the
            // level-up branch above.
            CjyToolClass.getCustomData().put(ballID, ai);
            // A short 0.5 second cooldown follows creating the ball.
            projectile.getWeapon().setRemainingCooldownTo(0.5f);
        }
        // Both paths consume the original projectile.
        engine.removeEntity(projectile);
    }

    /*
     for erosion torpedo and misiile
     */
    private void SpawnEroTropedo(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        boolean useErosion = false;
        boolean ignoreErosion = false;
        boolean normal = true;
        // Erosion ammo cost per launch: 4 by default, 2 for the fighter torpedo launcher, 1 for
        // the rgmissile launchers. The later check wins if a weapon id matches both.
        int usenum = 4;
        String factionID = CjyToolClass.getFactionIDFromShip(engine, ship);
        if (ship != null) {
            if (ship.getVariant().hasHullMod("CTBUseErosionAmmo")) {
                useErosion = true;
            }
            if (!useErosion) {
                useErosion = ship.isStationModule();
            }
            // A fighter also counts as an erosion user when its carrier has the CTBUseErosionAmmo
            // hullmod.
            if (!useErosion && ship.isFighter() && ship.getWing() != null && ship.getWing().getSourceShip() != null) {
                if (ship.getWing().getSourceShip().getVariant().hasHullMod("CTBUseErosionAmmo")) {
                    useErosion = true;
                }
            }
            // CTBIgnoreErosionAmmo makes an erosion user fire the erosion variant without spending
            // ammo.
            if (ship.getVariant().hasHullMod("CTBIgnoreErosionAmmo")) {
                ignoreErosion = true;
            }
            if (ship.isFighter() && !useErosion) {
                if (ship.getWing().getSourceShip() != null) {
                    if (ship.getWing().getSourceShip().getVariant().hasHullMod("CTBUseErosionAmmo")) {
                        useErosion = true;
                    };
                }
            }
        }
        if (projectile.getWeapon().getId().contains("ctb_torpedolauncher_fighter")) {
            usenum = 2;
        }
        if (projectile.getWeapon().getId().contains("ctb_rgmissile") || projectile.getWeapon().getId().contains("ctb_rgm_pod")) {
            usenum = 1;
        }
        if (useErosion) {
            if (!ignoreErosion) {

                String faction = factionID;
                String ammoId = "ctb_erosion_ammo";
                String shipid = "dummy";
                float multiplier = 1;
                if (ship != null) {
                    // Station modules pay a quarter, truncated by the int cast: 4 becomes 1, 2
                    // becomes 0 and 1 becomes 0.
                    if (ship.isStationModule()) {
                        multiplier = 0.25f;
                    }
                    shipid = ship.getId();
                }
                // Spent ammo means an erosion launch; a failed withdrawal falls back to the normal
                // projectile.
                normal = !CjyToolClass.tryGetItemInCombat(engine, ammoId, (int) (usenum * multiplier), shipid, faction, CjyToolClass.getCargo(engine, ship), ship);
            } else {
                normal = false;
            }
        }
        float multi = 1f;
        String weaponid;
        if (normal) {
            weaponid = "ctb_torpedo";
            if (projectile.getProjectileSpecId().contains("ctb_lgm_start")) {
                weaponid = "ctb_lgmissile_normal";
            } else if (projectile.getProjectileSpecId().contains("ctb_rgm_start")) {
                weaponid = "ctb_rgmissile_normal";
            }
        } else {
            // Erosion torpedoes and the large missile keep only 0.001 of their damage; the rgm
            // erosion missile keeps full damage.
            multi = 0.001f;
            weaponid = "ctb_erosiontorpedo";
            if (projectile.getProjectileSpecId().contains("ctb_lgm_start")) {
                weaponid = "ctb_lgmissile_erosion";
            } else if (projectile.getProjectileSpecId().contains("ctb_rgm_start")) {
                multi = 1f;
                weaponid = "ctb_rgmissile_erosion";
            }
        }
        DamagingProjectileAPI proj = (DamagingProjectileAPI) engine.spawnProjectile(ship, projectile.getWeapon(), weaponid, projectile.getLocation(), projectile.getFacing(), projectile.getVelocity());
        // The modifier is only added when it changes damage, so normal launches carry no
        // CTBEroDamage entry.
        if (multi != 1f) {
            proj.getDamage().getModifier().modifyMult("CTBEroDamage", multi);
        }
        engine.removeEntity(projectile);
    }

    /**
     * Finds a target for the cannon: the ship's own target, then a target near
     * the cursor, then the nearest enemy.
     *
     * @return The chosen target, null if none.
     */
    private CombatEntityAPI getCannonTarget(ShipAPI launchingShip, DamagingProjectileAPI projectile) {
        CombatEntityAPI target = getShipTarget(launchingShip);
        if (target == null) {
            target = getMouseTarget(launchingShip);
        }
        if (target == null) {
            target = findBestTarget(projectile);
        }
        return target;
    }

    /**
     * Scores each enemy as distance plus a penalty and keeps the lowest score under range plus
     * twice the projectile speed. For example, with range 800 and speed 600 the limit is 2000, and
     * a fighter 1300 away scores 1300 + 400 = 1700 and can be picked. Returns null if nothing
     * scores under the limit.
     */
    protected CombatEntityAPI findBestTarget(DamagingProjectileAPI projectile) {
        ShipAPI closest = null;
        float range = projectile.getWeapon().getRange();
        float closestDistance = range + projectile.getWeapon().getProjectileSpeed() * 2;

        // Find the nearest enemy ship
        List<ShipAPI> ships = AIUtils.getEnemiesOnMap(projectile);
        for (ShipAPI tmp : ships) {
            float mod = 0;
            if (tmp.isFighter() || tmp.isDrone()) {
                mod = range / 2f;
            }
            if (!isTargetValid(tmp, projectile.getOwner())) {
                // An invalid target's penalty replaces the fighter penalty rather than adding to
                // it, so it never exceeds the full range.
                mod = range;
            }
            final float distance = MathUtils.getDistance(tmp, projectile.getLocation()) + mod;
            if (distance < closestDistance) {
                closest = tmp;
                closestDistance = distance;
            }
        }

        return closest;
    }

    /**
     * This seeks out valid ship targets near the ship's cursor.
     *
     * @return Nearest valid ship target to the cursor.
     */
    protected CombatEntityAPI getMouseTarget(ShipAPI launchingShip) {
        // Get list of targets near the cursor, sorted by distance from cursor
        List<ShipAPI> ships = getSortedDirectTargets(launchingShip);
        // The list is sorted by cursor distance, so the first valid ship is the closest valid one
        // to the cursor.
        for (ShipAPI tmp : ships) {
            if (isTargetValid(tmp, launchingShip.getOwner())) {
                return tmp;
            }
        }

        // No valid targets found
        return null;
    }

    /**
     * This seeks out enemy ships near the ship's cursor.
     *
     * @return List of targets near the cursor, sorted by distance from the
     * cursor.
     */
    public static List<ShipAPI> getSortedDirectTargets(ShipAPI launchingShip) {
        // Enemies within 100 units of the cursor
        List<ShipAPI> directTargets = CjyToolClass.getNearbyEnemies(launchingShip, 100f, launchingShip.getMouseTarget(), true);
        // Sorts the returned list in place, nearest to the cursor first.
        if (!directTargets.isEmpty()) {
            Collections.sort(directTargets, new CollectionUtils.SortEntitiesByDistance(launchingShip.getMouseTarget()));
        }
        return directTargets;
    }

    /**
     * Also handles a ship with no target, because isTargetValid rejects null.
     */
    protected CombatEntityAPI getShipTarget(ShipAPI launchingShip) {
        if (isTargetValid(launchingShip.getShipTarget(), launchingShip.getOwner())) {
            return launchingShip.getShipTarget();
        } else {
            return null;
        }
    }

    /**
     * Valid means non-null, owned by another side and still in play. Ships must also be alive and
     * not phased; other entities must have a collision class other than NONE.
     */
    protected boolean isTargetValid(CombatEntityAPI target, int owner) {
        if (target != null && owner != target.getOwner()
                && Global.getCombatEngine().isEntityInPlay(target)) {
            // Phased or dead ships are never valid targets
            if (target instanceof ShipAPI) {
                ShipAPI ship = (ShipAPI) target;
                if (ship.isPhased() || !ship.isAlive()) {
                    return false;
                }
            } else if (target.getCollisionClass() == CollisionClass.NONE) {
                return false;
            }

            return true;
        }

        return false;
    }

    /*
     for common cannon, select AP or HE ammo
     */
    private static final Map Op_data = new HashMap();
    /**
     * Maps a chain weapon id to its belt map. Weapon ids not listed here have no belt.
     */
    private static final Map UseChain;
    private static final Map Chain1;
    private static final Map Chain2;
    private static final Map Chain3;
    private static final Map Chain4;
    /**
     * Step counter for belts: each position string maps to the next, "0" maps to "1", and "9" has
     * no entry.
     */
    private static final Map GetNext;

    static {
        // Added to the lower bound of the cannon roll when armor does not beat penetration;
        // smaller hulls get a more negative offset, which widens the roll toward HE.
        Op_data.put(ShipAPI.HullSize.FIGHTER, -0.6f);
        Op_data.put(ShipAPI.HullSize.FRIGATE, -0.4f);
        Op_data.put(ShipAPI.HullSize.DESTROYER, -0.2f);
        Op_data.put(ShipAPI.HullSize.CRUISER, 0.0f);
        Op_data.put(ShipAPI.HullSize.CAPITAL_SHIP, 0.0f);
        // for chain select
        UseChain = new HashMap();
        Chain1 = new HashMap();
        Chain2 = new HashMap();
        Chain3 = new HashMap();
        Chain4 = new HashMap();
        GetNext = new HashMap();
        // Single and dual weapons share a belt type, and dual belts repeat each round twice.
        UseChain.put("ctb_chain_mg", Chain1);
        UseChain.put("ctb_chain_dualmg", Chain3);
        UseChain.put("ctb_chain_dualmg_msl", Chain3);
        UseChain.put("ctb_chain_ac", Chain2);
        UseChain.put("ctb_chain_ac_fighter", Chain2);
        UseChain.put("ctb_chain_dualac", Chain4);
        UseChain.put("ctb_chain_dualac_msl", Chain4);
        // Belt lengths: Chain1 has 4 rounds, Chain2 has 3, Chain3 has 8 and Chain4 has 6.
        Chain1.put("1", "chain_mg_Sabot");
        Chain1.put("2", "chain_mg_Fragment");
        Chain1.put("3", "chain_mg_HE");
        Chain1.put("4", "chain_mg_Fragment");
        Chain3.put("1", "chain_mg_Sabot");
        Chain3.put("2", "chain_mg_Sabot");
        Chain3.put("3", "chain_mg_Fragment");
        Chain3.put("4", "chain_mg_Fragment");
        Chain3.put("5", "chain_mg_HE");
        Chain3.put("6", "chain_mg_HE");
        Chain3.put("7", "chain_mg_Fragment");
        Chain3.put("8", "chain_mg_Fragment");
        Chain2.put("1", "chain_ac_Sabot");
        Chain2.put("2", "chain_ac_HE");
        Chain2.put("3", "chain_ac_Fragment");
        Chain4.put("1", "chain_ac_Sabot");
        Chain4.put("2", "chain_ac_Sabot");
        Chain4.put("3", "chain_ac_HE");
        Chain4.put("4", "chain_ac_HE");
        Chain4.put("5", "chain_ac_Fragment");
        Chain4.put("6", "chain_ac_Fragment");
        GetNext.put("1", "2");
        GetNext.put("2", "3");
        GetNext.put("3", "4");
        GetNext.put("4", "5");
        GetNext.put("5", "6");
        GetNext.put("6", "7");
        GetNext.put("7", "8");
        GetNext.put("8", "9");
        GetNext.put("0", "1");
    }

    private void SelectCannonAmmo(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile, CTBCombatDataPlugin dataplugin) throws JSONException, IOException {
        WeaponAPI weapon = projectile.getWeapon();
        float range = weapon.getRange();
        List<ShipAPI> targets = AIUtils.getNearbyEnemies(projectile, range);
        // A large aim-time sentinel, so the first eligible enemy always beats it.
        float aimtime = 999f;
        ShipAPI target_ = null;
        // The preferred target comes from the ship's own target, then the cursor, then the nearest
        // enemy. The aim-time search only runs when that returns no ship.
        CombatEntityAPI target = getCannonTarget(ship, projectile);
        if (target != null && target instanceof ShipAPI) {
            target_ = (ShipAPI) target;
        } else if (targets.isEmpty()) {
            target_ = null;
        } else {
            for (ShipAPI enemy : targets) {
                if (enemy != null && enemy instanceof ShipAPI && enemy.getOwner() != ship.getOwner() && !enemy.isHulk()) {
                    Vector2f tloc = enemy.getLocation();
                    float time = WeaponUtils.getTimeToAim(weapon, tloc);
                    // Once the current best aim time is under 50, a fighter's time is set just
                    // above it, so it cannot replace the current choice.
                    if (enemy.getHullSize() == ShipAPI.HullSize.FIGHTER && aimtime < 50f) {
                        time = aimtime + 1f;
                    }
                    if (time < aimtime) {
                        aimtime = time;
                        target_ = enemy;
                    }
                }
            }
        }
        // range of the random roll that picks the ammo type; missiles nearby favour anti-air HE
        float minImportance = 3.1f;
        // The default roll of 3.1 to 4.0 lands in the AP band unless it reaches 4, which is HE.
        // Enemy missiles within range minus 10 switch it to 0.1 to 0.9, which is anti-air HE.
        float maxImportance = 4.0f;
        if (!AIUtils.getNearbyEnemyMissiles(projectile, range - 10f).isEmpty()) {
            minImportance = 0.1f;
            maxImportance = 0.9f;
        }

        // get the weapon penetration
        float weapon_pene = ((CTBWeaponDataPlugin.CTBWeaponData) dataplugin.getWeaponDataPlugin().getWeaponData().get(weapon.getId())).penetration;
        // roll in [3, 4) gives AP, [1, 2) or >= 4 gives HE, [0, 1) gives anti-air HE
        if (target_ != null && target_ instanceof ShipAPI && MathUtils.getDistance(projectile, target_) < range + 200f) {
            float target_armor = target_.getArmorGrid().getMaxArmorInCell();
            // Ships with the shield module hullmod are treated as having no armor.
            if (target_.getVariant().hasHullMod("CTBShieldModuleMod")) {
                target_armor = 0f;
            } else {
                Vector2f pt ;
                if(target_.isPhased()){
                    pt = null;
                }else{
                    // The impact cell is found along the line from the shot to the target's
                    // center; a phased target skips this and keeps its maximum armor.
                    pt = CollisionUtils.getCollisionPoint(projectile.getLocation(), target_.getLocation(), target_);
                }
                if (pt != null && target_.getArmorGrid().getCellAtLocation(pt) != null) {
                    int[] armorG = target_.getArmorGrid().getCellAtLocation(pt);
                    float armorValue = target_.getArmorGrid().getArmorValue(armorG[0], armorG[1]);
                    // Blends the cell's armor with the maximum. For example, max 500 and cell 200
                    // gives 500 × (0.5 + 0.2) = 350, so even bare cells count for half the
                    // maximum.
                    target_armor = target_armor * (0.5f + (armorValue / target_armor) / 2f);
                }
            }
            ShipAPI.HullSize target_hull = target_.getHullSize();
            // Fighter hull size or fighter collision class both force the anti-air roll.
            boolean infighter = !((target_hull != ShipAPI.HullSize.FIGHTER) && (target_.getCollisionClass() != CollisionClass.FIGHTER));
            if (infighter) {
                minImportance = 0.1f;
                maxImportance = 0.9f;
            } else {
                // A raised shield facing the shot, within an arc of at least 30 degrees, or the
                // shield module hullmod, or an active CTBBlockShieldSYS system gives 3.0 to 3.8,
                // which always selects AP.
                if (((target_.getShield() != null) && target_.getShield().isOn() && CjyToolClass.isInArc(target_.getShieldCenterEvenIfNoShield(), projectile.getLocation(), target_.getShield().getFacing(), Math.max(30f, target_.getShield().getActiveArc()), 0f)) || ((target_.getVariant().hasHullMod("CTBShieldModuleMod"))||(target_.getPhaseCloak() != null) && target_.getPhaseCloak().getId().contentEquals("CTBBlockShieldSYS") && target_.getPhaseCloak().isActive())) {// shield is on and facing the shot, or shield module / active block system
                    minImportance = 3.0f;
                    maxImportance = 3.8f;
                } else {
                    // Armor above penetration pushes the roll up by 8 times the excess ratio. For
                    // example, armor 600 and penetration 500 gives 1.6, a roll of 4.6 to 5.1, so
                    // HE is certain. Armor 520 gives 0.32, a roll of 3.32 to 3.82, which is still
                    // AP.
                    if (target_armor > weapon_pene) {// armor is stronger than the penetration
                        float HEChance = (target_armor - weapon_pene) / weapon_pene;
                        HEChance = HEChance * 8f;
                        minImportance = 3f + HEChance;
                        maxImportance = 3.5f + HEChance;
                    } else {
                        // Here the ratio is zero or negative, which lowers both bounds. For
                        // example, armor 0 and penetration 500 on a frigate gives a minimum of 1.6
                        // and a maximum of 2.5, so rolls below 2 select HE and the rest select AP.
                        float HEChance = (target_armor - weapon_pene) / weapon_pene;
                        float hullOffset = (float) Op_data.get(target_hull);
                        minImportance = 3f + HEChance + hullOffset;
                        maxImportance = 3.5f + HEChance;
                    }
                }
            }
        }

        float type = MathUtils.getRandomNumberInRange(minImportance, maxImportance);
        String WeaponID = projectile.getWeapon().getId();
        String weapon_name;
        if (WeaponID == null) {
            engine.removeEntity(projectile);
            return;
        }

        // Each band drops the weapon id's last two characters and appends the suffix: [2, 4) gives
        // AP, [1, 2) or 4 and above gives HE, [0, 1) gives AAHE, and anything negative gives AP.
        if (type >= 3f && type < 4f) {
            weapon_name = WeaponID.substring(0, WeaponID.length() - 2) + "AP";
        } else if (type >= 2f && type < 3f) {
            weapon_name = WeaponID.substring(0, WeaponID.length() - 2) + "AP";
        } else if ((type >= 1f && type < 2f) || type >= 4f) {
            weapon_name = WeaponID.substring(0, WeaponID.length() - 2) + "HE";
        } else if (type >= 0f && type < 1f) {
            weapon_name = WeaponID.substring(0, WeaponID.length() - 2) + "AAHE";
        } else {
            weapon_name = WeaponID.substring(0, WeaponID.length() - 2) + "AP";
        }
        // Ship id plus slot id keys the burst state, so each mounted cannon tracks its own ammo.
        String id = ship.getId() + projectile.getWeapon().getSlot().getId();
        CTBAmmoCombatReloadData thisweaponeffect = CjyToolClass.getCombatDataPlugin().getCTBAmmoCombatReloadData();
        // The reload data may return a different ammo name based on the weapon's burst size; the
        // returned name is what gets spawned.
        weapon_name = thisweaponeffect.getAmmo(((CTBWeaponDataPlugin.CTBWeaponData) dataplugin.getWeaponDataPlugin().getWeaponData().get(WeaponID)).burst, weapon_name, id);
        DamagingProjectileAPI proj = (DamagingProjectileAPI) engine.spawnProjectile(ship, projectile.getWeapon(), weapon_name, projectile.getLocation(), projectile.getFacing(), ship.getVelocity());
        // for AP ammo, it make low damage
        if (weapon_name.substring(weapon_name.length() - 2, weapon_name.length()).contains("AP") == true) {
            proj.getDamage().getModifier().modifyMult("CTBAPDamage", 0.1f);
        }
        engine.removeEntity(projectile);
    }

    /*
     for chain ammo
     */
    public void SelectChainAmmo(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        String weaponID = projectile.getWeapon().getId();
        String id = ship.getId() + projectile.getWeapon().getSlot().getId();
        // The belt is looked up by weapon id; the step position is stored per ship and slot.
        Map chain = (Map) UseChain.get(weaponID);
        CTBAmmoCombatReloadData chainsellectplugin = CjyToolClass.getCombatDataPlugin().getCTBAmmoCombatReloadData();
        String nowammo = chainsellectplugin.getNowType(id);
        // The first shot starts at "1". Later shots advance one step through GetNext, and the
        // stored record holds both the current and the next position.
        if (nowammo == null) {
            nowammo = "1";
            chainsellectplugin.updateData(nowammo, (String) GetNext.get(nowammo), id);
        } else {
            nowammo = (String) GetNext.get(nowammo);
            chainsellectplugin.updateData(nowammo, (String) GetNext.get(nowammo), id);
        }
        // Going past the belt's end wraps to "1". For example, Chain2 moves from "3" to "4", which
        // it lacks, so it resets to "1"; an 8-round belt moves from "8" to "9".
        if (chain.get(nowammo) == null) {
            nowammo = "1";
            chainsellectplugin.updateData(nowammo, (String) GetNext.get(nowammo), id);
        }
        // Belt entries drop the "ctb_" prefix, so it is added back here to form the projectile id.
        String weapon_name = "ctb_" + (String) chain.get(nowammo);
        DamagingProjectileAPI proj = (DamagingProjectileAPI) engine.spawnProjectile(ship, projectile.getWeapon(), weapon_name, projectile.getLocation(), projectile.getFacing(), ship.getVelocity());
        engine.removeEntity(projectile);
    }

    /*
     for waagh gun
     */
    public void SpawnJunks(CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        WeaponAPI weapon = projectile.getWeapon();
        String factionID = CjyToolClass.getFactionIDFromShip(engine, (ShipAPI) projectile.getSource());
        int useMetal = 0;
        // One random draw decides both the explosion and the later jam check, so the two results
        // are linked.
        double random = Math.random();
        // Base explosion chance is 0.25, or 0.35 and 0.8 for the listed hulls, plus 0.25 with
        // safety overrides, all halved on a hardpoint. For example, a mudskipper hardpoint with
        // safety overrides gets (0.8 + 0.25) × 0.5 = 0.525.
        float expChance = 0.25f;
        if (weapon.getShip().getHullSpec().getHullId().equals("ctb_waaagh_d")) {
            expChance = 0.35f;
        } else if (weapon.getShip().getHullSpec().getHullId().contains("mudskipper")) {
            expChance = 0.8f;
        }
        if (weapon.getShip().getVariant().hasHullMod("safetyoverrides")) {
            expChance += 0.25f;
        }
        if (weapon.getSlot().isHardpoint()) {
            expChance *= 0.5f;
        }
        if (random < expChance) {
            // The launcher blows up: an explosion at the weapon, the weapon disabled, and 1000 to
            // 1800 high-explosive damage dealt to the firing ship. No junk is fired.
            DamagingExplosionSpec exp = new DamagingExplosionSpec(0.1f, 80f, 30f, 800f, 200f, CollisionClass.PROJECTILE_FF, CollisionClass.PROJECTILE_FIGHTER, 4f, 20f, 1.2f, 36, new Color(255, 255, 180, 150), new Color(255, 200, 150, 255));
            engine.spawnDamagingExplosion(exp, (ShipAPI) projectile.getSource(), weapon.getLocation());
            weapon.disable();
            engine.applyDamage((ShipAPI) projectile.getSource(), weapon.getLocation(), ((float) Math.random() * 800f) + 1000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, projectile.getSource());
        } else {
            // Five rounds, each firing either a double load or a single junk piece.
            for (int i = 0; i < 5; i++) {
                boolean shoot = false;
                // first shot, dev mode or no cargo available: shoot without taking metal
                if (Global.getSettings().isDevMode() || i < 1 || !CjyToolClass.checkCargoAvailable(engine, (ShipAPI) weapon.getShip())) {
                    shoot = true;
                    useMetal++;
                }
                // With no faction id the round fires a double load without adding to useMetal.
                if (factionID == null) {
                    shoot = true;
                }
                // getting metal from cargo
                if (shoot == false) {
                    // Non-player factions fire for free but still count toward useMetal. The
                    // player pays 5 metals per extra round, and a round that cannot be paid for
                    // fires a single junk piece.
                    if (factionID != null && !factionID.equals("player")) {
                        shoot = true;
                        useMetal++;
                    } else if (CjyToolClass.tryGetItemInCombat(engine, "metals", 5, weapon.getShip().getId(), "player", CjyToolClass.getCargo(engine, (ShipAPI) weapon.getShip()), null)) {
                        shoot = true;
                        useMetal++;
                    }
                }
                if (shoot) {
                    // A double load fires one large junk with four times the weapon's spread and
                    // one random junk piece with normal spread. Speed is a third of the
                    // projectile's, scaled 0.75 to 1.25, plus half the ship's velocity.
                    float facing = (float) (Math.random() - 0.5f) * weapon.getSpec().getMaxSpread() * 4f + projectile.getFacing();
                    Vector2f point = MathUtils.getRandomPointInCircle(projectile.getLocation(), ((float) Math.random() * 10f));
                    Vector2f vel = new Vector2f(projectile.getVelocity());
                    vel.scale(0.33f);
                    float scale = ((float) Math.random() * 0.5f) + 0.75f;
                    vel.scale(scale);
                    vel.set(vel.x + weapon.getShip().getVelocity().x * 0.5f, vel.y + weapon.getShip().getVelocity().y * 0.5f);
                    MissileAPI junk = (MissileAPI) engine.spawnProjectile((ShipAPI) weapon.getShip(), weapon, "ctb_junklauncher_large", point, facing, vel);
                    MissileAPI junk2 = (MissileAPI) engine.spawnProjectile((ShipAPI) weapon.getShip(), weapon, (String) CTBJunkHitEffect.junckPicker.pick(), point, (float) (Math.random() - 0.5f) * weapon.getSpec().getMaxSpread() + projectile.getFacing(), vel);
                    vel = new Vector2f(junk.getVelocity());
                    vel.scale(2.0f);
                    engine.addHitParticle(projectile.getLocation(), vel, 2.0f, 10.0f, Color.white);
                    vel = new Vector2f(junk2.getVelocity());
                    vel.scale(2.0f);
                    engine.addHitParticle(projectile.getLocation(), vel, 2.0f, 10.0f, Color.white);
                    junk.setAngularVelocity((float) (Math.random() - 0.5f) * 20f);
                    junk2.setAngularVelocity((float) (Math.random() - 0.5f) * 20f);
                    float time = junk2.getFlightTime();
                    // A shared jitter of -1 to 1 second is added to both pieces' flight time, so
                    // they expire at different times.
                    float flightJitter = (float) Math.random() * 2f - 1f;
                    junk.setFlightTime(junk.getFlightTime() + flightJitter);
                    junk2.setFlightTime(time + flightJitter);
                } else {
                    float facing = (float) (Math.random() - 0.5f) * weapon.getSpec().getMaxSpread() * 4f + projectile.getFacing();
                    Vector2f point = MathUtils.getRandomPointInCircle(projectile.getLocation(), ((float) Math.random() * 10f));
                    Vector2f vel = new Vector2f(projectile.getVelocity());
                    vel.scale(0.33f);
                    // Unpaid rounds use a wider speed scale, 0.5 to 1.5.
                    float scale = (float) Math.random() + 0.5f;
                    vel.scale(scale);
                    vel.set(vel.x + weapon.getShip().getVelocity().x * 0.5f, vel.y + weapon.getShip().getVelocity().y * 0.5f);
                    MissileAPI junk = (MissileAPI) engine.spawnProjectile((ShipAPI) weapon.getShip(), weapon, (String) CTBJunkHitEffect.junckPicker.pick(), point, facing, vel);
                    vel = new Vector2f(junk.getVelocity());
                    vel.scale(2.0f);
                    junk.setAngularVelocity((float) (Math.random() - 0.5f) * 20f);
                    engine.addHitParticle(projectile.getLocation(), vel, 2.0f, 10.0f, Color.white);
                    float time = junk.getFlightTime();
                    float flightJitter = (float) Math.random() * 2f - 1f;
                    junk.setFlightTime(time + flightJitter);
                }
            }
            // Recoil grows with the rounds counted in useMetal; for example, 5 counted rounds give
            // a force of 5.7.
            CjyToolClass.ForceRotate(projectile, (ShipAPI) projectile.getSource(), 1.5f, true, useMetal + 0.2f + 0.5f);
        }

        // Skipped after an explosion, because that path already disabled the weapon.
        if (!weapon.isDisabled()) {
            // Jam chance is 0.1 per counted round plus hull bonuses, adjusted by hull size, then
            // halved on a hardpoint. For example, a ctb_waaagh cruiser turret with 5 counted
            // rounds gets 0.5 + 0.15 - 0.05 = 0.6.
            float disableChance = useMetal * 0.1f;
            if (weapon.getShip().getHullSpec().getHullId().equals("ctb_waaagh")) {
                disableChance += 0.15f;
            } else if (weapon.getShip().getHullSpec().getHullId().equals("ctb_waaagh_d")) {
                disableChance += 0.3f;
            } else if (weapon.getShip().getHullSpec().getHullId().contains("mudskipper")) {
                disableChance += 0.5f;
            }
            if (weapon.getShip().getHullSize() == ShipAPI.HullSize.CRUISER) {
                disableChance -= 0.05f;
            } else if (weapon.getShip().getHullSize() == ShipAPI.HullSize.CAPITAL_SHIP) {
                disableChance -= 0.10f;
            } else if (weapon.getShip().getHullSize() == ShipAPI.HullSize.FIGHTER) {
                disableChance += 0.2f;
            }
            if (weapon.getSlot().isHardpoint()) {
                disableChance *= 0.5f;
            }
            // Reusing the draw means a jam only happens when the draw is at least the explosion
            // chance but below the jam chance; a jam deals 100 to 200 kinetic damage.
            if (random < disableChance) {
                weapon.disable();
                engine.applyDamage((ShipAPI) projectile.getSource(), weapon.getLocation(), ((float) Math.random() * 100f) + 100f, DamageType.KINETIC, 0f, true, false, projectile.getSource());
            }
        }
        // The spawner projectile is removed on both the explosion path and the firing path.
        engine.removeEntity(projectile);
    }
}
