/*
 * Keeps a stock of "ctb_erosion_ammo" on each ship in combat and returns any remainder to the
 * player fleet's cargo afterwards. While the game is unpaused, an eligible player ship draws one
 * unit from fleet cargo per frame. It stops when the stock reaches a cap, the lesser of five times
 * getStorageNum and the need of the qualifying weapons and wings, or when cargo runs out. Ships
 * with no cargo access get a simulated stock at once, held in a map inside CjyToolClass custom
 * data. getRecordedAmmo lets other code take from the real stock, and a destroyed ship turns what
 * it holds into erosion blasts. advanceInCampaign later refunds the real stock and clears the
 * static maps.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.weapons.CTBErosionOnhit;
import data.scripts.weapons.ai.CTBErosionBallAI;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBUseErosionAmmo extends BaseHullMod {
    /**
     * Weapon IDs that use this ammo, filled by the static initializer; wings holds the qualifying
     * wing IDs the same way.
     */
    private static final Set<String> weapons = new HashSet();
    private static final Set<String> wings = new HashSet();
    /**
     * Real per-ship stock taken from fleet cargo. Only this map is refunded after combat and drawn
     * on by getRecordedAmmo.
     */
    private static final Map<ShipAPI, Integer> AmmoRecorder = new HashMap();
    private static final Map<ShipAPI, Integer> maxAmmoRecorder = new HashMap();
    /**
     * Set to true once loading for a ship is finished. Each branch of the loading code that ends
     * its work sets it, so later frames skip loading.
     */
    private static final Map<ShipAPI, Boolean> init = new HashMap();
    private static final int S_MOD_AMMO_EXP_REDUCE = 80;

    public CTBUseErosionAmmo() {
    }

    /**
     * Creates the simulated-stock map on first use and stores it in CjyToolClass custom data under
     * this hullmod's spec id plus a fixed suffix. Later calls return that same map, whichever ship
     * is passed.
     */
    private Map<ShipAPI, Integer> getAmmoRecorderSim(ShipAPI ship) {
        if (!CjyToolClass.getCustomData().containsKey(this.spec.getId() + "AmmoRecorderSim")) {
            Map<ShipAPI, Integer> map = new HashMap();
            CjyToolClass.getCustomData().put(this.spec.getId() + "AmmoRecorderSim", map);
            return map;
        } else {
            return (Map) CjyToolClass.getCustomData().get(this.spec.getId() + "AmmoRecorderSim");
        }
    }

    public void advanceInCampaign(FleetMemberAPI member, float amount) {
        if (Global.getSector() != null && Global.getSector().getPlayerFleet() != null && !Global.getSector().isPaused()) {
            // This runs for every fleet member carrying the hullmod. The first call that finds
            // stock refunds every ship's units and clears the maps, so later calls find them empty
            // and add nothing twice.
            if (!AmmoRecorder.isEmpty()) {
                // return the ammo still stored on ships after combat to the player's cargo
                Iterator iterator = AmmoRecorder.values().iterator();

                while(iterator.hasNext()) {
                    int i = (Integer)iterator.next();
                    // Zero or negative entries are skipped, so only positive stock goes back to
                    // cargo.
                    if (i > 0) {
                        Global.getSector().getPlayerFleet().getCargo().addCommodity("ctb_erosion_ammo", (float)i);
                    }
                }

                AmmoRecorder.clear();
                maxAmmoRecorder.clear();
                init.clear();
            }

        }
    }

    public void advanceInCombat(ShipAPI ship, float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine != null) {
            // Only the player's own ship gets the status line, built from its real stock,
            // otherwise its simulated stock, otherwise 0.
            if (ship == engine.getPlayerShip()) {
                int ammoNum;
                if (AmmoRecorder.containsKey(ship)) {
                    ammoNum = (Integer)AmmoRecorder.get(ship);
                } else if (this.getAmmoRecorderSim(ship).containsKey(ship)) {
                    ammoNum = (Integer)this.getAmmoRecorderSim(ship).get(ship);
                } else {
                    ammoNum = 0;
                }

                String text = "";
                boolean isDebuff = false;
                final String key;
                int num;
                // Inside a real campaign battle, the rationed count comes from the CombatItemData
                // entry for the player. A custom-data value under the same key replaces it when
                // both exist. Missions, simulations and campaign sims ask checkItemInCombat
                // instead.
                if (!engine.isMission() && !engine.isSimulation() && engine.isInCampaign() && !engine.isInCampaignSim()) {
                    String key2 = "playerctb_erosion_ammo";
                    key = "playerctb_erosion_ammo";
                    num = 0;
                    if (CjyToolClass.getCombatItemData().containsKey(key2)) {
                        num = ((CjyToolClass.CombatItemData)CjyToolClass.getCombatItemData().get(key2)).get();
                        if (CjyToolClass.getCustomData().containsKey(key)) {
                            num = (Integer)CjyToolClass.getCustomData().get(key);
                        }
                    }

                    if (num > 0) {
                        text = "可用配给数量：" + num + " ";
                        isDebuff = false;
                    } else {
                        isDebuff = true;
                    }
                } else {
                    String Faction = CjyToolClass.getFactionIDFromShip(engine, ship);
                    num = CjyToolClass.checkItemInCombat(engine, "ctb_erosion_ammo", ship.getId(), Faction, CjyToolClass.getCargo(engine, ship), ship);
                    text = "可用配给数量：" + num + " ";
                    if (num > 0) {
                        isDebuff = false;
                    }
                }

                text = text + "可用库存数量： " + ammoNum;
                if (ammoNum < 0) {
                    text = "未知问题，弹药库存为负数：" + ammoNum;
                }

                // The status line shows as a debuff only when there is neither ration nor stock.
                if (isDebuff && ammoNum > 0) {
                    isDebuff = false;
                }

                // Each ship gets one Object kept in engine custom data, so
                // maintainStatusForPlayerShip receives the same identity key every frame and
                // updates one status line instead of adding new ones.
                if (!engine.getCustomData().containsKey("CTBEroAmmoStorageStatusData")) {
                    engine.getCustomData().put("CTBEroAmmoStorageStatusData", new HashMap());
                }

                final Map<ShipAPI, Object> StatusDataKey = (Map)engine.getCustomData().get("CTBEroAmmoStorageStatusData");
                if (!StatusDataKey.containsKey(ship)) {
                    Object[] array = new Object[1];

                    for(num = 0; num < array.length; ++num) {
                        array[num] = new Object();
                    }

                    StatusDataKey.put(ship, array);
                }

                String spritename = Global.getSettings().getSpriteName("CTB_Status", "AmmoStorage");
                Global.getCombatEngine().maintainStatusForPlayerShip(((Object[])StatusDataKey.get(ship))[0], spritename, Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName(), text, isDebuff);
            }

            if (AmmoRecorder.containsKey(ship) || this.getAmmoRecorderSim(ship).containsKey(ship)) {
                int num = 0;
                if (AmmoRecorder.containsKey(ship)) {
                    num = (Integer)AmmoRecorder.get(ship);
                } else if (this.getAmmoRecorderSim(ship).containsKey(ship)) {
                    num = (Integer)this.getAmmoRecorderSim(ship).get(ship);
                }

                // S-mod lowers the chance of the stored ammo detonating
                float chance = 1.0F;
                if (this.isSMod(ship)) {
                    chance += -0.79999995F;
                }

                // Hitpoints below 1 count as destroyed. Both map entries are removed before the
                // roll, so the stock can detonate at most once and is never refunded, whether the
                // roll succeeds or not.
                if (num > 0 && ship.getHitpoints() < 1.0F) {
                    AmmoRecorder.remove(ship);
                    this.getAmmoRecorderSim(ship).remove(ship);
                    if (Math.random() <= (double)chance) {
                        // Each blast picks the ship centre with weight 1, or the mount of any
                        // qualifying weapon or "ctb_carrierunway" with weight 5 each.
                        WeightedRandomPicker<Vector2f> locPicker = new WeightedRandomPicker();
                        locPicker.add(ship.getLocation(), 1.0F);
                        Iterator weaponIterator = ship.getAllWeapons().iterator();

                        while(weaponIterator.hasNext()) {
                            WeaponAPI weap = (WeaponAPI)weaponIterator.next();
                            if (weap != null && (weapons.contains(weap.getId()) || weap.getId().equals("ctb_carrierunway"))) {
                                locPicker.add(weap.getLocation(), 5.0F);
                            }
                        }

                        // At most six blasts, each sized min(num, random*20) truncated and raised
                        // to at least 2. Example: with 30 units and draws of 12.4, 0.7 and 17.9,
                        // the sizes are 12, 2 and 17, leaving 30-12-2-17 = -1, so the loop stops
                        // after three blasts. Any stock left after six blasts produces no blast.
                        for(int i = 0; num > 0 && i < 6; ++i) {
                            int exp = (int)Math.min((double)num, Math.random() * 20.0);
                            if (exp <= 2) {
                                exp = 2;
                            }

                            num -= exp;
                            this.SpawnExp(engine, ship, (Vector2f)locPicker.pick(), exp, 1.0F, false);
                        }
                    }
                }
            }

            if (!engine.isPaused()) {
                if (!init.containsKey(ship) || !(Boolean)init.get(ship)) {
                    if (ship != null && !ship.isHulk() && ship.isAlive()) {
                        CargoAPI car;
                        // Scorpion hulls are marked finished, but there is no return, so the rest
                        // of this frame's pass still runs once.
                        if (ship.getHullSpec().getHullId().contains("ctb_scorpion")) {
                            init.put(ship, true);
                        }

                        // Without cargo access the ship gets its full simulated stock at once,
                        // min(5 × getStorageNum, getAmmoNeedNum), and nothing is taken from fleet
                        // cargo.
                        if (!CjyToolClass.checkCargoAvailable(engine, ship)) {
                            int num = this.getStorageNum(ship);
                            num = num * 5;
                            this.getAmmoRecorderSim(ship).put(ship, Math.min(num, this.getAmmoNeedNum(ship)));
                            init.put(ship, true);
                            return;
                        }

                        // Only ships of the player faction draw real stock; every other ship is
                        // marked finished with none.
                        if (CjyToolClass.getFactionIDFromShip(engine, ship) == null || !CjyToolClass.getFactionIDFromShip(engine, ship).equals("player")) {
                            init.put(ship, true);
                            return;
                        }

                        int weaponNeedNum = 0;
                        // The need is counted per qualifying weapon: 4 × max ammo for IDs
                        // containing "lgm", 1 × for "rgm", and 999 otherwise. A queenbee hull or a
                        // qualifying wing sets it to Integer.MAX_VALUE, so only the storage cap
                        // limits loading.
                        if (!ship.getHullSpec().getHullId().contains("ctb_queenbee")) {
                            boolean hasWing = false;
                            Iterator wingIterator = ship.getAllWings().iterator();

                            FighterWingAPI wing;
                            while(wingIterator.hasNext()) {
                                wing = (FighterWingAPI)wingIterator.next();
                                if (wing != null && wings.contains(wing.getWingId())) {
                                    hasWing = true;
                                    break;
                                }
                            }

                            if (hasWing) {
                                weaponNeedNum = 2147483647;
                            } else {
                                boolean hasweapon = false;
                                Iterator weaponIterator = ship.getAllWeapons().iterator();

                                while(weaponIterator.hasNext()) {
                                    WeaponAPI weap = (WeaponAPI)weaponIterator.next();
                                    if (weap != null && weapons.contains(weap.getId())) {
                                        hasweapon = true;
                                        if (weap.getId().contains("lgm")) {
                                            weaponNeedNum += weap.getMaxAmmo() * 4;
                                        } else if (weap.getId().contains("rgm")) {
                                            weaponNeedNum += weap.getMaxAmmo();
                                        } else {
                                            weaponNeedNum += 999;
                                        }
                                    }
                                }

                                // A ship with none of the listed weapons loads nothing.
                                if (!hasweapon) {
                                    init.put(ship, true);
                                    return;
                                }
                            }
                        } else {
                            weaponNeedNum = 2147483647;
                        }

                        car = Global.getSector().getPlayerFleet().getCargo();
                        if (car == null) {
                            init.put(ship, true);
                        } else {
                            int storage = this.getStorageNum(ship);
                            storage = storage * 5;
                            storage = Math.min(storage, weaponNeedNum);
                            // A zero cap still records 0, so the ship has an entry for
                            // getRecordedAmmo and the refund.
                            if (storage == 0) {
                                init.put(ship, true);
                                AmmoRecorder.put(ship, 0);
                            } else {
                                // load one unit from the fleet cargo per frame until full or out of stock
                                if (car.getCommodityQuantity("ctb_erosion_ammo") >= 1.0F) {
                                    car.removeCommodity("ctb_erosion_ammo", 1.0F);
                                    int num2;
                                    if (AmmoRecorder.containsKey(ship)) {
                                        num2 = (Integer)AmmoRecorder.get(ship);
                                        ++num2;
                                        AmmoRecorder.put(ship, num2);
                                        if (num2 == storage) {
                                            init.put(ship, true);
                                        }
                                    } else {
                                        AmmoRecorder.put(ship, 1);
                                    }
                                } else {
                                    // When cargo runs out, an entry of 0 is ensured and loading
                                    // ends for this ship even if it is below its cap.
                                    if (!AmmoRecorder.containsKey(ship)) {
                                        AmmoRecorder.put(ship, 0);
                                    }

                                    init.put(ship, true);
                                }

                            }
                        }
                    } else {
                        init.put(ship, true);
                    }
                }
            }
        }
    }

    /**
     * Returns units of capacity before the ×5 that callers apply: min(capacity, max(20, 20% of
     * capacity)). Example: capacity 500 gives min(500, 100) = 100, and capacity 10 gives min(10,
     * 20) = 10. Child modules then add their full hull-spec cargo, not 20% of it.
     */
    private int getStorageNum(ShipAPI ship) {
        int cargo;
        if (ship.getChildModulesCopy() != null && !ship.getChildModulesCopy().isEmpty()) {
            cargo = Math.min((int)ship.getFleetMember().getCargoCapacity(), Math.max(20, (int)(ship.getFleetMember().getCargoCapacity() * 0.2)));
            List<ShipAPI> childs = ship.getChildModulesCopy();

            ShipAPI child;
            for(Iterator childIterator = childs.iterator(); childIterator.hasNext(); ) {
                child = (ShipAPI)childIterator.next();
                if (child != null && child.getHullSpec().getCargo() > 0.0F) {
                    cargo += child.getHullSpec().getCargo();
                }
            }

            return cargo;
        } else {
            cargo = Math.min((int)ship.getFleetMember().getCargoCapacity(), Math.max(20, (int)(ship.getFleetMember().getCargoCapacity() * 0.2)));
            return cargo;
        }
    }

    /**
     * Gives the cap for simulated stock and mirrors the weapon count used for real loading. A
     * queenbee hull, a qualifying wing or a qualifying weapon that is neither lgm nor rgm returns
     * 999999 at once. An icewalker hull with any qualifying weapon returns 99999.
     */
    private int getAmmoNeedNum(ShipAPI ship) {
        if (ship.getHullSpec().getHullId().contains("ctb_queenbee")) {
            return 999999;
        } else {
            Iterator wingIterator = ship.getAllWings().iterator();

            while(wingIterator.hasNext()) {
                FighterWingAPI wing = (FighterWingAPI)wingIterator.next();
                if (wing != null && wings.contains(wing.getWingId())) {
                    return 999999;
                }
            }

            int total = 0;
            Iterator weaponIterator = ship.getAllWeapons().iterator();

            while(weaponIterator.hasNext()) {
                WeaponAPI weapon = (WeaponAPI)weaponIterator.next();
                if (weapon != null && weapons.contains(weapon.getId())) {
                    if (ship.getHullSpec().getHullId().contains("ctb_icewalker")) {
                        return 99999;
                    }

                    if (weapon.getId().contains("lgm")) {
                        total += weapon.getMaxAmmo() * 4;
                    } else if (weapon.getId().contains("rgm")) {
                        total += weapon.getMaxAmmo();
                    } else {
                        return 999999;
                    }
                }
            }

            return total;
        }
    }

    private void SpawnExp(CombatEngineAPI engine, ShipAPI ship, Vector2f loc, int size, float delayMulti, boolean ignoreBoost) {
        // The blast is spawned with no source ship or weapon. Its AI is tied to the dying ship,
        // with the position stored as an offset from that ship, so the AI can follow the ship
        // while it moves.
        MissileAPI msl = (MissileAPI)engine.spawnProjectile((ShipAPI)null, (WeaponAPI)null, "ctb_erosion_effect", loc, ship.getFacing(), ship.getVelocity());
        CTBErosionBallAI ai = new CTBErosionBallAI(msl, ship);
        ai.init(ship, CTBErosionOnhit.HitMode.ENTITY, CjyToolClass.LocationToOffSet(ship, msl.getLocation()), size);
        ai.setIgnoreBoost(ignoreBoost);
        ai.setDelayMulti(delayMulti);
        msl.setMissileAI(ai);
        // The ship's velocity is rotated by the angle from the blast point to the ship centre,
        // which sends blasts at different points off in different directions.
        Vector2f vel = new Vector2f(ship.getVelocity());
        VectorUtils.rotate(vel, VectorUtils.getAngle(loc, ship.getLocation()));
        msl.getVelocity().set(vel);
    }

    /**
     * Takes stock all or nothing: when the real stock is below need, it is left unchanged and
     * false is returned. Simulated stock is never drawn on here.
     */
    public boolean getRecordedAmmo(ShipAPI ship, int need) {
        if (AmmoRecorder.containsKey(ship)) {
            int num = (Integer)AmmoRecorder.get(ship);
            if (num >= need) {
                num -= need;
                AmmoRecorder.put(ship, num);
                return true;
            }
        }

        return false;
    }

    /**
     * True on the first qualifying weapon, else on the first qualifying wing, else only for a
     * queenbee hull.
     */
    public boolean isApplicableToShip(ShipAPI ship) {
        Iterator iterator = ship.getAllWeapons().iterator();

        FighterWingAPI wing;
        WeaponAPI weapon;
        do {
            if (!iterator.hasNext()) {
                iterator = ship.getAllWings().iterator();

                do {
                    if (!iterator.hasNext()) {
                        return ship.getHullSpec().getHullId().contains("ctb_queenbee");
                    }

                    wing = (FighterWingAPI)iterator.next();
                } while(wing == null || !wings.contains(wing.getWingId()));

                return true;
            }

            weapon = (WeaponAPI)iterator.next();
        } while(weapon == null || !weapons.contains(weapon.getId()));

        return true;
    }

    /**
     * Uses the same weapon-then-wing scan as isApplicableToShip and returns null on the first
     * match, but it has no hull check.
     */
    public String getUnapplicableReason(ShipAPI ship) {
        Iterator iterator = ship.getAllWeapons().iterator();

        FighterWingAPI wing;
        WeaponAPI weapon;
        do {
            if (!iterator.hasNext()) {
                iterator = ship.getAllWings().iterator();

                do {
                    if (!iterator.hasNext()) {
                        return "没有安装对应的武器";
                    }

                    wing = (FighterWingAPI)iterator.next();
                } while(wing == null || !wings.contains(wing.getWingId()));

                return null;
            }

            weapon = (WeaponAPI)iterator.next();
        } while(weapon == null || !weapons.contains(weapon.getId()));

        return null;
    }

    public String getDescriptionParam(int index, HullSize hullSize, ShipAPI ship) {
        if (index == 0) {
            if (ship == null) {
                return "";
            } else {
                String reason = "\n当前飞船拥有以下可生效的装备：";
                if (ship.getHullSpec().getHullId().contains("ctb_queenbee")) {
                    reason = reason + "\n\"蝎\"式战机";
                }

                // Weapons and wings are listed once per ID even when several mounts or bays carry
                // the same one.
                Set<String> alreadyhave = new HashSet();
                Iterator iterator = ship.getAllWeapons().iterator();

                while(iterator.hasNext()) {
                    WeaponAPI weapon = (WeaponAPI)iterator.next();
                    if (weapon != null && !alreadyhave.contains(weapon.getId()) && weapons.contains(weapon.getId())) {
                        reason = reason + "\n" + weapon.getDisplayName();
                        alreadyhave.add(weapon.getId());
                    }
                }

                iterator = ship.getAllWings().iterator();

                while(iterator.hasNext()) {
                    FighterWingAPI wing = (FighterWingAPI)iterator.next();
                    if (wing != null && !alreadyhave.contains(wing.getWingId()) && wings.contains(wing.getWingId())) {
                        reason = reason + "\n" + wing.getSpec().getWingName();
                        alreadyhave.add(wing.getWingId());
                    }
                }

                return reason;
            }
        } else {
            return null;
        }
    }

    public String getSModDescriptionParam(int index, HullSize hullSize) {
        // This 80% is the cut in detonation chance applied in advanceInCombat.
        return index == 0 ? "80%" : null;
    }

    public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        // The section is shown only when a ship is given and the player's ration data exists, so
        // it is left out in contexts where that data is absent.
        CjyToolClass.CombatItemData data1 = (CjyToolClass.CombatItemData)CjyToolClass.getCombatItemData().get("playerctb_erosion_ammo");
        if (ship != null && data1 != null) {
            float pad = 10.0F;
            tooltip.addSectionHeading("物资配给", Alignment.TMID, 4.0F);
            tooltip.addPara("战斗中会优先消耗配给的物资，再从库存中取用不足的部分", pad);
            TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getIconName(), 32.0F);
            text.addPara("你当前拥有的 %s 配给数量为 %s 。", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName(), data1.get() + ""});
            tooltip.addImageWithText(pad);
            if (Global.getSettings().isDevMode()) {
                tooltip.addPara("//开发模式内容//", pad);
                tooltip.addPara(data1.outputString("ctb_erosion_ammo"), pad);
                tooltip.addPara("////", pad);
            }

            // The same ×5 storage cap that loading uses, shown so the tooltip matches the
            // behaviour in combat.
            int storage = this.getStorageNum(ship);
            storage = storage * 5;
            tooltip.addPara("舰船被部署至战场时会从仓库调用弹药，直到储备达到库存上限、武器最大需求上限或储备耗尽。\n最大弹药库存占用不超过货仓容量的" + "20%" + "或" + "20" + "单位，二者取实际数值较高的一个。\n并且库存占用不高于舰船最大货仓容量。", pad);
            tooltip.addPara("该舰载最大" + Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName() + "库存量为：" + storage, pad);
            tooltip.addPara("该舰在战斗中被摧毁将导致库存弹药殉爆。", Color.RED, pad);
        }
    }

    static {
        weapons.add("ctb_lgm_pod");
        weapons.add("ctb_lgmissile");
        weapons.add("ctb_rgm_pod");
        weapons.add("ctb_rgmissile");
        weapons.add("ctb_torpedolauncher");
        weapons.add("ctb_torpedolauncher_fighter");
        weapons.add("ctb_eros_cannon");
        wings.add("ctb_scorpion_wing");
    }
}
