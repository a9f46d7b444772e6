/*
 * Static helpers for a Starsector combat and campaign mod. The combat side covers point-in-polygon
 * tests, world/local coordinate conversion, angle and arc arithmetic, and spawning ships, drones
 * and damage projectiles. It also provides side-, range- and fog-filtered queries over ships,
 * missiles and projectiles. Combat items are kept at two levels: long-term counts live in sector
 * memory under "$CTBCombatItem", keyed by faction id plus item id, and per-battle counts live in
 * getCustomData() under the same key. After tryGetItemInCombat first writes the per-battle value,
 * both item readers use it instead of the campaign totals. The campaign side builds the bar
 * character picker, adjusts reputation and credits, and prints gain/loss lines to a text panel.
 */
package data.libs;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.FogOfWarAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.rulecmd.AddRemoveCommodity;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.hullmods.CTBUseErosionAmmo;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CjyToolClass {
    /**
     * Tests whether a point is inside the entity's exact bounds polygon. With no exact bounds it
     * uses the collision circle only and ignores extraRange. extraRange widens the shape when
     * positive and carves a margin inside the edges when negative. Zero leaves the plain polygon
     * test, because a distance is never below 0.
     */
    public static boolean isPointWithinBounds(Vector2f point, CombatEntityAPI entity, float extraRange) {
        boolean closeenough = false;

        // Without bounds there are no segments to test, so the circle answer is returned as is.
        if (entity.getExactBounds() == null) {
            return CollisionUtils.isPointWithinCollisionCircle(point, entity);
         } else {
             // 粗略碰撞检测
             if (!CollisionUtils.isPointWithinCollisionCircle(point, entity)) {
                
             }
         }

        BoundsAPI bounds = entity.getExactBounds();
        // Moves the segments to the entity's current location and facing so their points are in
        // the same world coordinates as the point. Skipping this would test against wherever the
        // bounds were last placed.
        bounds.update(entity.getLocation(), entity.getFacing());

        // Empty list = no collision
        List<BoundsAPI.SegmentAPI> segments = bounds.getSegments();
        // Room for one vertex per segment plus the far end of the last one, which is added at the
        // end of the loop.
        List<Vector2f> points = new ArrayList<>(segments.size() + 1);

        //Run through the segments; if the point is on a segment, return true
        for (int x = 0; x < segments.size(); x++) {
            BoundsAPI.SegmentAPI seg = segments.get(x);
            // A point lying exactly on an edge counts as inside, whatever extraRange is.
            if (CollisionUtils.isPointOnSegment(point, seg)) {
                return true;
            }

            //The point is off the segment? Check to see if it's within a set distance anyway
            Vector2f close = MathUtils.getNearestPointOnLine(point, seg.getP1(), seg.getP2());
            // The first segment that decides wins, in list order. With extraRange 20, a point 15
            // units outside any edge returns true. With extraRange -20, a point 15 units from an
            // edge returns false even if it is inside the polygon.
            if (extraRange >= 0) {
                if (MathUtils.getDistance(point, close) < extraRange) {
                    return true;
                }
            } else {
                if (MathUtils.getDistance(point, close) < -extraRange) {
                    return false;
                }
            }

            //Build a list of all the vertices
            points.add(seg.getP1());
            // Closes the vertex ring with the last segment's end. If that end equals the first
            // vertex, the repeated pair forms a zero-length edge whose endpoints compare the same
            // in the crossing test, so it never toggles the result.
            if (x == segments.size() - 1) {
                points.add(seg.getP2());
            }
        }

        // Run through all vectors and see how many lines to the right side of the vector are inside the polygon
        // Odd number = point inside the collision area
        // Even number = point outside the collision area
        boolean result = false;
        // Even-odd ray cast. j trails i and starts at the last vertex, so every pair (j, i) is an
        // edge, including the closing one. An edge toggles the result when it straddles the
        // horizontal line through the point and crosses that line to the right of it. The straddle
        // check guarantees the two y values differ, so the division never divides by zero. For the
        // square (0,0),(10,0),(10,10),(0,10) and point (5,5), the left edge crosses at x=0 (not to
        // the right) and the right edge at x=10 (to the right). That is one toggle, so the point
        // is inside.
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            if ((points.get(i).y > point.y) != (points.get(j).y > point.y)
                    && point.x < (points.get(j).x - points.get(i).x)
                    * (point.y - points.get(i).y)
                    / (points.get(j).y - points.get(i).y) + points.get(i).x) {
                result = !result;
            }
        }

        return result;
    }

    public static void getLoggerExample() {
    }

    /**
     * Looks up the settings plugin registered under this id and casts it; a plugin of another type
     * there would throw ClassCastException.
     */
    public static CTBCombatDataPlugin getCombatDataPlugin() {
        return (CTBCombatDataPlugin) Global.getSettings().getPlugin("CTBCombatDataPlugin");
    }

    /**
     * During combat this returns the engine's own custom data map, so keys written here last for
     * that battle. With no combat engine it falls back to the plugin's map. Every custom-data key
     * used below (per-battle item counts, drone serials, ammo boxes, renders) goes through this
     * method.
     */
    public static Map<String, Object> getCustomData() {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine != null) return engine.getCustomData();
        else return getCombatDataPlugin().getCustomData();
    }

    /**
     * Get-or-insert. A key mapped to null is treated like a missing key, so sample is stored and
     * returned. The stored object itself is handed back, so callers that mutate a map or list
     * sample change the shared entry.
     */
    public static Object tryGetCustomData(String key, Object sample) {
        if (getCustomData().get(key) == null) {
            getCustomData().put(key, sample);
            return sample; 
        }
        else return getCustomData().get(key);
    }

    /**
     * Sector-memory and bar-person ids. Chara_Key is set to true by creatCharasPicker once the
     * three characters exist. The three Chara_*_Id values are both the person ids and the picker
     * entries.
     */
    public static final String Chara_Shop_Key = "$CTB_Chara_Shop_Key";

    public static final String Chara_Key = "$CTB_Int_Charas";

    public static final String Chara_Gamma_Id = "$CTB_Chara_gamma";

    public static final String Chara_Beta_Id = "$CTB_Chara_beta";

    public static final String Chara_Alpha_Id = "$CTB_Chara_alpha";

    /**
     * Fetches a bar person by id. creatCharasPicker treats a null result as "not registered yet",
     * so these getters can return null before that method has run.
     */
    public static CTBEventPersonData getCharaAlpha() {
        return CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Alpha_Id);
    }

    public static CTBEventPersonData getCharaBeta() {
        return CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Beta_Id);
    }

    public static CTBEventPersonData getCharaGamma() {
        return CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Gamma_Id);
    }

    /**
     * Builds a random female person from the independent faction, then overwrites both name parts
     * with "?" and sets rank and post to the unknown id. creatCharasPicker uses it for each bar
     * character it creates.
     */
    public static PersonAPI createPersonMyChara() {
        PersonAPI ps = Global.getSector().getFaction(Factions.INDEPENDENT).createRandomPerson(FullName.Gender.FEMALE);
        ps.getName().setFirst("?");
        ps.getName().setLast("?");
        ps.setRankId(Ranks.UNKNOWN);
        ps.setPostId(Ranks.UNKNOWN);
        return ps;
    }

    /**
     * 玩家阵营声望调整
     *
     * @param rel   数值
     * @param text  显示的msg对象,没有为null
     */
    public static void adjRelForFaction(float rel, String factionId, TextPanelAPI text, CoreReputationPlugin.RepActions action) {
        // The limit is the level for +1 when the change is non-negative and for -1 when it is
        // negative, so the change is only bounded by the extreme level in its own direction. rel
        // is applied as the raw delta.
        CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
        if (rel >= 0) {
            impact.limit = RepLevel.getLevelFor(1f);
        } else {
            impact.limit = RepLevel.getLevelFor(-1f);
        }
        impact.delta = rel;
        Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(action, impact, null, text, true), factionId);
    }

    /**
     * 将一个世界坐标转化为以实体为中心的坐标
     */
    public static Vector2f LocationToOffSet(CombatEntityAPI entity, Vector2f loc) {
        // World point to entity-local point: subtract the entity's location, then rotate by minus
        // its facing, so local +x points along the facing. Example: entity at (100,0) facing 90
        // and loc (100,50) gives (0,50) rotated by -90, which is (50,0), 50 units straight ahead.
        // The copy keeps loc itself unchanged.
        Vector2f offset = new Vector2f(loc);

        Vector2f.sub(offset, entity.getLocation(), offset);

        VectorUtils.rotate(offset, -entity.getFacing(), offset);

        return offset;

    }

    /** 设置战斗物资数量
     * @param Num 玩家拥有的数量
     * @param id 随便设置，要能表明物品的作用
     */
    public static void setCombatItemData(String Factionid, String itemId, int Num, String id, boolean add) {

        if (Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem") == null) {
            Map<String, CombatItemData> map = new HashMap<>();
            if (Num > 0) {
                CombatItemData data = new CombatItemData();
                data.set(id, Num);
                map.put(Factionid + itemId, data);
            }
            Global.getSector().getMemoryWithoutUpdate().set("$CTBCombatItem", map);
        }
        else {
            Map<String, CombatItemData> map = (Map<String, CombatItemData>) Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem");
            CombatItemData data = map.get(Factionid + itemId);
            if (data != null) {
                if (add) data.add(id, Num);
                else data.set(id, Num);
            } else {
                data = new CombatItemData();
                data.set(id, Num);
                map.put(Factionid + itemId, data);
            }    
        }
    }

    /**
     * Drops one contributor id from the entry. The CombatItemData stays in the map even if it
     * becomes empty, and its total then reads 0.
     */
    public static void unSetCombatItemData(String Factionid, String itemId, String id) {

        if (Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem") != null) {
            Map<String, CombatItemData> map = (Map<String, CombatItemData>) Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem");
            CombatItemData data = map.get(Factionid + itemId);
            if (data != null) {
                data.remove(id);
            }
        }
    }

    /**
     * Item count for one faction+item key, split by contributor id; get() returns the total.
     */
    public static class CombatItemData {
        private final Map<String, Integer> num_map = new HashMap<>();

        /**
         * Adds to the existing count (or starts from 0) and floors the sum at 0. For example, 5
         * plus -8 is stored as 0. set() applies no floor.
         */
        public void add(String id, int num) {
            int now = num;

            if (num_map.containsKey(id)) now += num_map.get(id);

            if (now < 0) now = 0;
            
            num_map.put(id, now);
        }

        public void set(String id, int num) {
            num_map.put(id, num);
        }

        public void remove(String id) {
            num_map.remove(id);
        }

        /**
         * Sum over all contributors; an empty map gives 0.
         */
        public int get() {
            int num = 0;
            for (int n: num_map.values()) num += n;
            return num;
        }

        /**
         * One header line, then "id: count" per contributor, in HashMap iteration order.
         */
        public String outputString(String itemID) {
            String output = "You Have "+itemID+" Supplys: \n";
            for (String id : num_map.keySet()) output += id+": "+num_map.get(id)+"\n";

            return output;
        }
    }

    /**
     * Creates and stores an empty map on first use, so this never returns null and later writes go
     * into the stored map.
     */
    public static Map<String, CombatItemData> getCombatItemData() {
        if (Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem") == null) {
            Map<String, CombatItemData> map = new HashMap<>();
            Global.getSector().getMemoryWithoutUpdate().set("$CTBCombatItem", map);
            return map;
        }
        else return (Map<String, CombatItemData>) Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem");
    }

    /**
     * Returns the player fleet cargo only for a non-allied ship on the player ship's side in real
     * campaign combat. The side is taken as 0 when there is no player ship. Every other case
     * returns null, which the item methods treat as "no cargo to draw from".
     */
    public static CargoAPI getCargo(CombatEngineAPI engine, ShipAPI ship) {
        if ((engine.getPlayerShip() != null ? engine.getPlayerShip().getOwner() : 0) == ship.getOwner() && !ship.isAlly() && checkCargoAvailable(engine, ship)) {
            return Global.getSector().getPlayerFleet().getCargo();
        }
        return null;
    }

    /**
     * For missiles, range is flight time left after accelerating, multiplied by projectile speed.
     * Example: speed 500, launch speed 100, acceleration 200 gives s = 400/200 = 2 s; with 10 s
     * max flight time the range is (10-2)*500 = 4000. Non-missile weapons return the weapon's own
     * range.
     */
    public static float getProjectileRange(WeaponAPI weapon) {
        if (weapon.getSpec().getProjectileSpec() instanceof MissileSpecAPI) {
            MissileSpecAPI missile = (MissileSpecAPI) weapon.getSpec().getProjectileSpec();
            float s = weapon.getProjectileSpeed() - missile.getLaunchSpeed();
            if (s > 0) {
                float acc = missile.getHullSpec().getEngineSpec().getAcceleration();
                s /= acc;
            }
            return (missile.getMaxFlightTime() - s) * weapon.getProjectileSpeed();
        }
        else return weapon.getRange();
    }

    /**
     * True only in campaign combat that is not a campaign simulation, and only for a non-null
     * ship.
     */
    public static boolean checkCargoAvailable(CombatEngineAPI engine, ShipAPI ship) {
        return engine.isInCampaign() && !engine.isInCampaignSim() && ship != null;
    }

    /** 获取你拥有的战斗物资数量
     * @param itemId 要查询的物品Id
     * @param cargo 可获取的戡乱部队货物
     * @return 物资数量
     */
    public static int checkItemInCombat(CombatEngineAPI engine, String itemId, String Shipid, String Factionid, CargoAPI cargo, ShipAPI ship) {
        if (itemId == null) return 0;
        if (Factionid == null) Factionid = Factions.PIRATES;

        // Missions, campaign sims, simulations and any combat outside the campaign all count as
        // simulated, and they use free default stocks.
        boolean isSim = !engine.isInCampaign() || engine.isMission() || engine.isInCampaignSim() || engine.isSimulation();

        Map<String, CombatItemData> map = getCombatItemData();
        if (map != null) {
            String key = Factionid+itemId;
            // Both keys are the same faction+item string; key2 addresses custom data, key
            // addresses sector memory.
            if (map.containsKey(key) || isSim || cargo != null)  {
                String key2 = Factionid+itemId;
                int num = 0;
                if (getCustomData().containsKey(key2)) {
                    num = (int) getCustomData().get(key2);
                } else {
                    if (isSim) {
                        if (DEFAULT_COMBATITEM_NUM.containsKey(itemId)) num = DEFAULT_COMBATITEM_NUM.get(itemId);
                        else num = 100;
                    } else if (map.containsKey(key)) num = map.get(key).get();
                }

                return num;
            }
        }
        return 0;
    }

    /**
     * Starting stocks per item id for simulated combat. Items missing here fall back to a literal
     * in each caller.
     */
    private static final Map<String, Integer> DEFAULT_COMBATITEM_NUM = new HashMap<>();

    static {
        DEFAULT_COMBATITEM_NUM.put("ctb_erosion_ammo", 240);
        DEFAULT_COMBATITEM_NUM.put("ctb_red_crystal", 120);
    }

    /** 尝试使用你拥有的战斗物资，不计算舰船内的弹药
     * @param itemId 要使用的物品Id
     * @param requireNum 要使用的数量
     * @param cargo 可获取的戡乱部队货物
     * @return 是否成功获得
     */
    public static boolean tryGetItemInCombat(CombatEngineAPI engine,String itemId, int requireNum, String Shipid, String Factionid, CargoAPI cargo, ShipAPI ship) {
        if (itemId != null && requireNum > 0) {
            if (Factionid == null) Factionid = Factions.PIRATES;

            boolean isSim = !engine.isInCampaign() || engine.isMission() || engine.isInCampaignSim() || engine.isSimulation();

            Map<String, CombatItemData> map = getCombatItemData();
            if (map != null) {
                String key = Factionid+itemId;
                if (map.containsKey(key) || isSim || cargo != null)  {
                    String key2 = Factionid+itemId;

                    int num = 0;
                    if (getCustomData().containsKey(key2)) {
                        num = (int) getCustomData().get(key2);
                    } else if (isSim) {
                        if (DEFAULT_COMBATITEM_NUM.containsKey(itemId)) num = DEFAULT_COMBATITEM_NUM.get(itemId);
                        else num = 1000;
                    } else if (map.containsKey(key)) {
                        num = map.get(key).get();
                    }

                    if (num >= requireNum) {
                        num -= requireNum;
                        // Writing the pool to custom data makes later calls in this battle read it
                        // instead of the campaign total. Sector memory itself is never decremented
                        // by this method.
                        getCustomData().put(key2, num);
                        return true;
                    } else if (cargo == null) {
                        getCustomData().put(key2, num);
                        return false;
                    } else {
                        requireNum -= num;
                        // By this point the pool entry holds 0 whichever way the outside draw
                        // below turns out.
                        getCustomData().put(key2, 0);
                        // Erosion ammo for any hull whose id does not contain "ctb_scorpion" goes
                        // to the hullmod effect's own record instead of cargo, and its answer is
                        // returned directly.
                        if (itemId.equals("ctb_erosion_ammo") && ship != null && !ship.getHullSpec().getHullId().contains("ctb_scorpion")) {
                            CTBUseErosionAmmo effect = (CTBUseErosionAmmo) Global.getSettings().getHullModSpec("CTBUseErosionAmmo").getEffect();
                            return effect.getRecordedAmmo(ship, requireNum);
                        }
                        // Cargo must hold the whole remainder; a partial stock removes nothing and
                        // the method falls through to false.
                        if (cargo.getCommodityQuantity(itemId) >= requireNum){
                            cargo.removeCommodity(itemId, requireNum);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        else return true;
    }

    /**
     * 将一个世界坐标转化为以给定位置和朝向为中心的坐标
     */
    public static Vector2f LocationToOffSet(Vector2f sLoc, float sFac, Vector2f loc) {
        Vector2f offset = new Vector2f(loc);

        Vector2f.sub(offset, sLoc, offset);

        VectorUtils.rotate(offset, -sFac, offset);

        return offset;

    }

    /**
     * 和上面那个相反，将一个相对位置变成绝对位置
     */
    public static Vector2f OffSetToLocation(CombatEntityAPI entity, Vector2f offset) {
        Vector2f loc = new Vector2f(offset);
        VectorUtils.rotate(loc, entity.getFacing(), loc);
        Vector2f.add(loc, entity.getLocation(), loc);
        return loc;
    }

    /**
     * 和上面那个相反，将一个相对位置变成绝对位置
     */
    public static Vector2f OffSetToLocation(Vector2f sLoc, float sFac, Vector2f offset) {
        Vector2f loc = new Vector2f(offset);
        VectorUtils.rotate(loc, sFac, loc);
        Vector2f.add(loc, sLoc, loc);
        return loc;
    }

    /**
     * 按速度方向与目标方向的夹角缩放速度，并按目标方向旋转
     *
     * @param targetFacing 目标方向
     */
    public static Vector2f VectorDecomposition(Vector2f vel, float targetFacing, float maxSpeed) {
        if (vel == null) return null;

        float facing = VectorUtils.getFacing(vel);
        float angle = normalizeAngle(facing - targetFacing);

        float scale = (float) (1 / Math.cos(Math.toRadians(Math.abs(angle))));

        if (vel.length() > 0 && vel.length() < maxSpeed * 0.8f) {
            float scale2 = 1 - maxSpeed / vel.length();
            scale *= scale2 * 0.5f + 1;
        }

        Vector2f result = new Vector2f(vel);

        result.scale(scale);

        VectorUtils.rotate(result, targetFacing);

        return result;
    }

    /**
     * 为实体移动施加反作用力
     *
     * @param proj     施加反作用力的作用点，通常是子弹
     * @param launcher 被施加反作用力的对象
     * @param percent  反作用力的强度
     */
    public static void Forceback(DamagingProjectileAPI proj, ShipAPI launcher, float percent) {
        float a = proj.getMass() / launcher.getMass() * percent;

        Vector2f shipV = launcher.getVelocity();

        shipV.setX(launcher.getVelocity().getX() - (proj.getVelocity().getX() - launcher.getVelocity().getX()) * a);
        shipV.setY(launcher.getVelocity().getY() - (proj.getVelocity().getY() - launcher.getVelocity().getY()) * a);
    }

    /**
     * 为实体施加旋转和移动的力
     *
     * @param missile          施加作用力的作用点
     * @param launchingShip    被施加作用力的对象，若为模块则作用于其母舰
     * @param percent          旋转强度系数，为0时按作用点与舰船中心的距离计算
     * @param forceback        是否同时施加反作用力
     * @param forcebacePercent 反作用力的强度
     */
    public static void ForceRotate(DamagingProjectileAPI missile, ShipAPI launchingShip, float percent,
            boolean forceback, float forcebacePercent) {
        ShipAPI ship_ = launchingShip;

        float r = ship_.getCollisionRadius();

        // For a module the lever arm grows by its distance to the parent, since the parent is the
        // body that turns.
        if (launchingShip.getParentStation() != null) {
            ship_ = launchingShip.getParentStation();
            r += MathUtils.getDistance(launchingShip, ship_);
        }

        float a = missile.getMass() / ship_.getMass() * 0.1f;
        float d = MathUtils.getDistance(ship_.getLocation(), missile.getLocation());

        float dr;
        if (percent != 0) {
            dr = percent;
        } else {
            // When percent is 0, the distance from the centre is clamped to the lever arm, so dr
            // stays between 0 and 1.
            if (d > r) d = r;
            dr = d / r;
        }

        float speed_ang = normalizeAngle(missile.getFacing()
                - VectorUtils.getAngle(launchingShip.getLocation(), missile.getLocation()));
        // Folds the angle so 90 degrees gives 1 and both 0 and 180 give 0: 135 degrees gives 1.5,
        // folded to 0.5, squared to 0.25.
        float Rotate_percent = Math.abs(speed_ang / 90f);
        if (Rotate_percent > 1f)
            Rotate_percent = 2f - Rotate_percent;
        Rotate_percent *= Rotate_percent;
        Rotate_percent *= dr;
        float Recoil_percent = 1f - Rotate_percent;

        float b = Rotate_percent * a * 200f;
        if (speed_ang > 0)
            b = -b;

        a *= Recoil_percent;

        // Angular velocity is added to, not replaced, so repeated launches in one frame stack up.
        ship_.setAngularVelocity((b * ship_.getMaxTurnRate()) + ship_.getAngularVelocity());

        if (forceback) {
            Forceback(missile, ship_, forcebacePercent);
        }
    }

    /**
     * 在战斗内增援
     *
     * @param ship_name 增援单位代码
     * @param type      增援类型，可选单位通常为舰船、无人机、原版战机
     * @param owner     增援生效的阵线，0即玩家，1即敌人，和导弹伤害方向等挂钩
     */

    public static ShipAPI SpawnShipInCombat(String ship_name, FleetMemberType type, int owner, ShipAPI launcher,
            CombatEngineAPI engine, Vector2f location, float facing) {
        FleetMemberAPI DroneMember;
        DroneMember = Global.getFactory().createFleetMember(type,
                ship_name);
        DroneMember.getRepairTracker().setCrashMothballed(false);
        DroneMember.getRepairTracker().setMothballed(false);
        DroneMember.getRepairTracker().setCR(1f);
        DroneMember.setOwner(owner);
        DroneMember.setAlly(launcher.isAlly());

        ShipAPI ship = engine.getFleetManager(owner).spawnFleetMember(DroneMember, location,
                facing, 0);
        return ship;
    }

    /**
     * Every drone gets this tag, plus the tag with its serial appended.
     */
    public static final String DroneTag = "ctb_spawned_drone";

    public static final String DroneId = "ctb_spawned_drone_id";

    /**
     * Creates an FX drone from the variant id and places it by copying location into its location
     * vector. It is tagged with DroneTag and DroneTag + serial, then added to the engine. The
     * serial counter lives in custom data under DroneId and starts at 0, so the first drone in a
     * battle is tagged "ctb_spawned_drone1".
     */
    public static ShipAPI SpawnDroneInCombat(String ship_name, int owner, ShipAPI launcher,
            CombatEngineAPI engine, Vector2f location, float facing) {
        ShipAPI ship = engine.createFXDrone(Global.getSettings().getVariant(ship_name));

        ship.getLocation().set(location.x, location.y);
        ship.setFacing(facing);
        ship.setOwner(owner);
        ship.setOriginalOwner(owner);
        ship.addTag(DroneTag);
        if (CjyToolClass.getCustomData().get(DroneId) == null)
            CjyToolClass.getCustomData().put(DroneId, 0);
        int Drone_id = (int) CjyToolClass.getCustomData().get(DroneId);
        CjyToolClass.getCustomData().put(DroneId, ++Drone_id);
        ship.addTag(DroneTag + Drone_id);
        engine.addEntity(ship);
        return ship;
    }

    /**
     * 获取母舰所属势力优先使用的舰载机id，没有时返回其已知的舰载机id；不在战役中时返回全部舰载机id
     *
     * @param ship 查询的母舰
     */
    public static List<String> getKnowFighters(ShipAPI ship, CombatEngineAPI engine) {
        if (!engine.isInCampaign() && !engine.isInCampaignSim()) {
            return Global.getSector().getAllFighterWingIds();
        }
        List a = new ArrayList<>(ship.getFleetMember().getFleetData().getFleet().getFaction().getPriorityFighters());
        if (a.isEmpty())
            a = new ArrayList<>(ship.getFleetMember().getFleetData().getFleet().getFaction().getKnownFighters());

        return a;
    }

    /**
     * Repeats the single-step normalize until the angle lies in [-180,180]. 900 becomes 540, then
     * 180, and stops; -540 becomes -180. Both endpoints can be returned.
     */
    public static float normalizeAngle(float ang) {
        while (ang > 180f || ang < -180f) {
            ang = normalize(ang);
        }
        return ang;
    }

    /**
     * Shifts by at most one turn, so only inputs within 360 of the range come out inside it. 600
     * comes out as 240.
     */
    private static float normalize(float ang) {
        if (ang > 180) {
            ang -= 360;
        } else if (ang < -180) {
            ang += 360;
        }
        return ang;
    }

    /**
     * Opposite direction, normalized: 30 gives -150 and -90 gives 90.
     */
    public static float reversalAngle(float angle) {
        return normalizeAngle(angle + 180f);
    }

    /**
     * Helper weapon ids for damage projectiles. Kinetic, high-explosive and fragmentation each
     * have their own; every other type uses the default id.
     */
    private static final String defDamageWeapon = "ctb_apply_damage";
    private static final String HDamageWeapon = "ctb_apply_damage_h";
    private static final String KDamageWeapon = "ctb_apply_damage_k";
    private static final String FDamageWeapon = "ctb_apply_damage_f";
    /** 在指定位置生成投射物，用于造成自定义类型和大小的伤害
     * @param point 生成投射物的位置
     * @param damageAmount 伤害数值
     * @param damageType 伤害类型
     * @param dealsSoftFlux 是否造成软阻
     * @param ship applyDamage生成的mine的所属母舰
     * @param weapon 伤害来源，可以用于记录kill表述，也可以用来读取库内参数
     * @param angle mine方向，其实也算个挂点参数
     * @param shipVelocity mine速度
    */
    public static void ApplyDamageByProjectile(CombatEngineAPI engine, Vector2f point, float damageAmount, DamageType damageType, boolean dealsSoftFlux, ShipAPI ship, WeaponAPI weapon, float angle, Vector2f shipVelocity, float empAmount, boolean bypassShields) {
        String weaponId = defDamageWeapon;
        if (damageType == DamageType.KINETIC) weaponId = KDamageWeapon;
        if (damageType == DamageType.HIGH_EXPLOSIVE) weaponId = HDamageWeapon;
        if (damageType == DamageType.FRAGMENTATION) weaponId = FDamageWeapon;
        DamagingProjectileAPI proj = (DamagingProjectileAPI)engine.spawnProjectile(ship, weapon, weaponId, point, angle, shipVelocity);
        proj.getDamage().getModifier().modifyMult("CTBApplyDamage", damageAmount);
        proj.getDamage().setSoftFlux(dealsSoftFlux);
        proj.getDamage().setType(damageType);
    }

    public static String ApplyDamageKey = "CTB_ApplyDamageProjMap";

    /** 获取programData
     * @param key 食用id，可以自定义
     * @param EventReqDataKey 保存programData的数据分区
     */
    public static Object getEventData(String key, String EventReqDataKey) {
        if (Global.getSector().getMemoryWithoutUpdate().get(EventReqDataKey) == null) {
            Global.getSector().getMemoryWithoutUpdate().set(EventReqDataKey, new HashMap<>());
        } else {
            Map<String, Object> map = (Map<String, Object>) Global.getSector().getMemoryWithoutUpdate()
                    .get(EventReqDataKey);
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }

    /** 设置programData
     * @param key 食用id，可以自定义
     * @param EventDataKey 保存programData的数据分区
     */
    public static void setEventData(String key, Object data, String EventDataKey) {
        if (Global.getSector().getMemoryWithoutUpdate().get(EventDataKey) == null) {
            Global.getSector().getMemoryWithoutUpdate().set(EventDataKey, new HashMap<>());
        }
        ((Map<String, Object>) Global.getSector().getMemoryWithoutUpdate().get(EventDataKey)).put(key, data);
    }

    /** 删除programData
     * @param key 食用id，可以自定义
     * @param EventDataKey 保存programData的数据分区
     */
    public static void unsetEventData(String key, String EventDataKey) {
        if (Global.getSector().getMemoryWithoutUpdate().get(EventDataKey) == null) {
            return;
        } else {
            Map<String, Object> map = (Map<String, Object>) Global.getSector().getMemoryWithoutUpdate()
                    .get(EventDataKey);
            if (map.containsKey(key)) {
                map.remove(key);
            }
        }
    }

    /** 创建尚不存在的交互人物，并生成按权重抽取的人物列表
     * @return 交互人物列表
     */
    public static WeightedRandomPicker<String> creatCharasPicker () {
        WeightedRandomPicker<String> m = new WeightedRandomPicker<>();
        if (CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Gamma_Id) == null) {
            CTBObjRunner.getInstance().getPortraitsManagerInstance().setbarPerson(new CTBEventPersonData(CjyToolClass.createPersonMyChara(), Chara_Gamma_Id, Chara_Shop_Key, "CTB_Chara01", 1f, 5000),Chara_Gamma_Id);
        }
        
        if (CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Alpha_Id) == null) {
            CTBObjRunner.getInstance().getPortraitsManagerInstance().setbarPerson(new CTBEventPersonData(CjyToolClass.createPersonMyChara(), Chara_Alpha_Id, Chara_Shop_Key, "CTB_Chara02", 1f, 5000),Chara_Alpha_Id);
        }
        
        if (CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Beta_Id) == null) {
            CTBObjRunner.getInstance().getPortraitsManagerInstance().setbarPerson(new CTBEventPersonData(CjyToolClass.createPersonMyChara(), Chara_Beta_Id, Chara_Shop_Key, "CTB_Chara03", 1f, 5000),Chara_Beta_Id);
        }

        m.add(Chara_Gamma_Id, 8f);
        m.add(Chara_Alpha_Id, 3f);
        m.add(Chara_Beta_Id, 5f);

        Global.getSector().getMemoryWithoutUpdate().set(Chara_Key, true);

        return m;
    }

    /**
     * Adds credits to the given cargo, then clamps the player fleet's credits at 0. The clamp only
     * covers the given cargo when that cargo is the player fleet's. Positive amounts print the
     * gain line. Zero or negative amounts print the loss line with the absolute value.
     */
    public static void addCreditstoPlayer(int credits, CargoAPI cargo, TextPanelAPI text) {
        cargo.getCredits().add(credits);
        if (Global.getSector().getPlayerFleet().getCargo().getCredits().get() < 0) {
            Global.getSector().getPlayerFleet().getCargo().getCredits().set(0f);
        }
        if (credits > 0) AddRemoveCommodity.addCreditsGainText(credits, text);
        else AddRemoveCommodity.addCreditsLossText(Math.abs(credits), text);
    }

    /**
     * Both keys receive the same map object, so deductions made later through CTBAmmoBoxGetAmmo
     * are also seen under the MaxAmmo key.
     */
    public static void CTBAmmoBoxSetAmmo(CombatEngineAPI engine, String shipid, Map<String, Integer> ammoData) {
        getCustomData().put("CTB_AmmoBox_Ammo" + shipid, ammoData);
        getCustomData().put("CTB_AmmoBox_MaxAmmo" + shipid, ammoData);
    }

    /**
     * Returns the live map, or null when no box was set for this ship id.
     */
    public static Map<String, Integer> CTBAmmoBoxGetAmmoData(CombatEngineAPI engine, String shipid) {
        if (getCustomData().get("CTB_AmmoBox_Ammo" + shipid) == null) return null;
        return (Map<String, Integer>) getCustomData().get("CTB_AmmoBox_Ammo" + shipid);
    }

    /**
     * True when there is no data or every weapon's count is 0 or less.
     */
    public static boolean CTBAmmoBoxIsEmpty(CombatEngineAPI engine, String shipid) {
        Map<String, Integer> ammoData = CTBAmmoBoxGetAmmoData(engine, shipid);
        if (ammoData != null) {
            for (int n : ammoData.values()) {
                if (n > 0) return false;
            }
        }
        return true;
    }

    /** 将弹药箱剩余弹药换算成总伤害，记录在 shipid + "Box" 下
     */
    public static void CTBAmmoBoxUnsetAmmoData(CombatEngineAPI engine, String shipid) {
        if (getCustomData().get("CTB_AmmoBox_Ammo" + shipid) != null) {
            Map<String, Integer> ammoData = CTBAmmoBoxGetAmmoData(Global.getCombatEngine(), shipid);
            float dmg = 0;
            List<WeaponSpecAPI> spects = Global.getSettings().getAllWeaponSpecs();
            for (String k : ammoData.keySet()) {
                if (k == null || ammoData.get(k) == 0) continue;
                for (WeaponSpecAPI spec : spects) {
                    if (spec == null || !spec.getWeaponName().contentEquals(k)) continue;
                    dmg += ammoData.get(k) * spec.getDerivedStats().getDamagePerShot();
                }
            }
            String boxid = shipid + "Box";
            getCustomData().put(boxid, dmg);
            getCustomData().remove("CTB_AmmoBox_Ammo" + shipid);
        }
    }

    /**
     * Resolves the hull mod's display name and prints it through the generic gain line.
     */
    public static void addHullmodGainText(String HullmodID, int quantity, TextPanelAPI text) {
        HullModSpecAPI spec = Global.getSettings().getHullModSpec(HullmodID);
        String name = spec.getDisplayName();
        addAnythingGainText(name, quantity, text);
    }

    /**
     * Resolves the hull mod's display name and prints it through the generic loss line.
     */
    public static void addHullmodLossText(String HullmodID, int quantity, TextPanelAPI text) {
        HullModSpecAPI spec = Global.getSettings().getHullModSpec(HullmodID);
        String name = spec.getDisplayName();
        addAnythingLossText(name, quantity, text);
    }

    /**
     * Same as the hull mod version, using the special item's name.
     */
    public static void addSpecialItemGainText(String id, int quantity, TextPanelAPI text) {
        String name = Global.getSettings().getSpecialItemSpec(id).getName();
        addAnythingGainText(name, quantity, text);
    }

    public static void addSpecialItemLossText(String id, int quantity, TextPanelAPI text) {
        String name = Global.getSettings().getSpecialItemSpec(id).getName();
        addAnythingLossText(name, quantity, text);
    }

    /**
     * Prints one small-font line in the positive colour with the digit-grouped quantity and the
     * item name. It highlights the grouped quantity together with the character that follows it,
     * then restores the normal insignia font so later text is not small.
     */
    public static void addAnythingGainText(String name, int quantity, TextPanelAPI text) {
        text.setFontSmallInsignia();
        text.addParagraph("\u83b7\u5f97 " + Misc.getWithDGS(quantity) + "\u00d7" + " " + name, Misc.getPositiveHighlightColor());
        text.highlightInLastPara(Misc.getHighlightColor(), Misc.getWithDGS(quantity) + "\u00d7");
        text.setFontInsignia();
    }

    /**
     * Mirror of the gain line, using the negative colour and its own prefix.
     */
    public static void addAnythingLossText(String name, int quantity, TextPanelAPI text) {
        text.setFontSmallInsignia();
        text.addParagraph("\u5931\u53bb\u4e86 " + Misc.getWithDGS(quantity) + "\u00d7" + " " + name, Misc.getNegativeHighlightColor());
        text.highlightInLastPara(Misc.getHighlightColor(), Misc.getWithDGS(quantity) + "\u00d7");
        text.setFontInsignia();
    }

    /**
     * Both flags give the full name string and first alone gives the first name. Any other
     * combination, including both false, gives the last name.
     */
    public static String getPlayerName(boolean first, boolean last) {
        if (first && last) return Global.getSector().getPlayerPerson().getNameString();
        else if (first) return Global.getSector().getPlayerPerson().getName().getFirst();
        else return Global.getSector().getPlayerPerson().getName().getLast();
    }

    /** 检查弹药箱中指定武器是否有弹药，get为true时同时扣除num发
     */
    public static boolean CTBAmmoBoxGetAmmo(CombatEngineAPI engine, String shipid, String weaponName, int num, boolean get) {
        Map<String, Integer> ammoData = CTBAmmoBoxGetAmmoData(engine, shipid);
        if (ammoData != null && ammoData.containsKey(weaponName)) {
            int ammo = ammoData.get(weaponName);
            if (ammo > 0) {
                if (get) ammoData.put(weaponName, ammo - num);
                return true;
            } else if (num < 0) {
                if (get) ammoData.put(weaponName, ammo - num);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns a random planet whose market's faction id contains the given id as a substring.
     * Visible markets weigh 1 and hidden ones 0.5, so two visible planets and one hidden give the
     * hidden one a 20% chance. Null comes back for an unknown faction or when nothing matches.
     */
    public static PlanetAPI getRandomPlanetByFactionId(String faction) {
        if (Global.getSector().getFaction(faction) == null) return null;
        WeightedRandomPicker<PlanetAPI> planetPicker = new WeightedRandomPicker<>();
        for (StarSystemAPI system : Global.getSector().getEconomy().getStarSystemsWithMarkets()) {
            if (system.getPlanets().isEmpty()) continue;
            for (PlanetAPI p : system.getPlanets()) {
                if (p != null && p.getMarket() != null && p.getMarket().getFactionId().contains(faction)) {
                    float w = 1f;
                    if (p.getMarket().isHidden()) w -= 0.5f;
                    planetPicker.add(p, w);
                }
            }
        }
        if (planetPicker.isEmpty()) return null;
        return planetPicker.pick();
    }

    /**
     * Linear scan over enemy ships of the entity's side, using the strictly closer distance, so
     * ties keep the first found. Ships in the ignore list and hulls tagged
     * "ctb_drone_cannot_repair" are skipped. Null comes back when nothing is left.
     */
    public static ShipAPI getNearestEnemy(CombatEntityAPI entity, boolean ignoreFogOfWar, ShipAPI... ignore) {
        ShipAPI nearstEnemy = null;

        float distance = Float.MAX_VALUE;
        for (ShipAPI tmp : getShipsOnMap(entity, CjyToolClass.targetType.Enemy, false, 0, null, ignoreFogOfWar)) {
            if (tmp == null) continue;
            boolean skip = false;
            for (ShipAPI t : ignore) {
                if (tmp == t) skip = true;
            }
            if (skip || tmp.getHullSpec().hasTag("ctb_drone_cannot_repair")) continue;
            float distance2 = Misc.getDistance(tmp.getLocation(), entity.getLocation());
            if (distance2 < distance) {
                nearstEnemy = tmp;
                distance = distance2;
            }
        }
        return nearstEnemy;
    }

    /**
     * Same scan over all sides' ships; the entity itself, hulks and shuttle pods are already
     * excluded by getShipsOnMap.
     */
    public static ShipAPI getNearestShip(CombatEntityAPI entity, boolean ignoreFogOfWar) {
        ShipAPI nearstEnemy = null;

        float distance = Float.MAX_VALUE;
        for (ShipAPI tmp : getShipsOnMap(entity, CjyToolClass.targetType.All, false, 0, null, ignoreFogOfWar)) {
            if (tmp == null) continue;
            float distance2 = Misc.getDistance(tmp.getLocation(), entity.getLocation());
            if (distance2 < distance) {
                nearstEnemy = tmp;
                distance = distance2;
            }
        }
        return nearstEnemy;
    }

    /**
     * Enemy ships whose centres are strictly within range of anchor, or of the entity when anchor
     * is null.
     */
    public static List<ShipAPI> getNearbyEnemies(CombatEntityAPI entity, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        return getShipsOnMap(entity, CjyToolClass.targetType.Enemy, true, range, anchor, ignoreFogOfWar);
    }

    public static List<ShipAPI> getNearbyFriends(CombatEntityAPI entity, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        return getShipsOnMap(entity, CjyToolClass.targetType.Ally, true, range, anchor, ignoreFogOfWar);
    }

    public static List<ShipAPI> getNearbyShips(CombatEntityAPI entity, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        return getShipsOnMap(entity, CjyToolClass.targetType.All, true, range, anchor, ignoreFogOfWar);
    }

    /**
     * Keeps the ships whose bearing from anchor lies strictly within arc/2 of angle. Angle 0 and
     * arc 90 keep bearings between -45 and 45, exclusive. An empty source, a non-positive arc or a
     * null anchor give an empty list. A new list is always returned and the source is not changed.
     */
    public static List<ShipAPI> pickShipsInArc (List<ShipAPI> source, float angle, Vector2f anchor, float arc) {
        List<ShipAPI> r = new ArrayList<>();
        if (source.isEmpty() || arc <= 0 || anchor == null) return r;

        float arc_ = arc * 0.5f;
        for (ShipAPI ent : source) {
            if (ent == null) continue;
            float ang = normalizeAngle(VectorUtils.getAngle(anchor, ent.getLocation()));
            float ang_ = normalizeAngle(ang - angle);
            if (Math.abs(ang_) < arc_) r.add(ent);
        }
        return r;
    }

    /**
     * Same arc rule as pickShipsInArc, applied to projectiles.
     */
    public static List<DamagingProjectileAPI> pickProjsInArc (List<DamagingProjectileAPI> source, float angle, Vector2f anchor, float arc) {
        List<DamagingProjectileAPI> r = new ArrayList<>();
        if (source.isEmpty() || arc <= 0 || anchor == null) return r;

        float arc_ = arc * 0.5f;
        for (DamagingProjectileAPI ent : source) {
            if (ent == null) continue;
            float ang = normalizeAngle(VectorUtils.getAngle(anchor, ent.getLocation()));
            float ang_ = normalizeAngle(ang - angle);
            if (Math.abs(ang_) < arc_) r.add(ent);
        }
        return r;
    }

    /**
     * Same arc rule as pickShipsInArc, applied to missiles.
     */
    public static List<MissileAPI> pickMissilesInArc (List<MissileAPI> source, float angle, Vector2f anchor, float arc) {
        List<MissileAPI> r = new ArrayList<>();
        if (source.isEmpty() || arc <= 0 || anchor == null) return r;

        float arc_ = arc * 0.5f;
        for (MissileAPI ent : source) {
            if (ent == null) continue;
            float ang = normalizeAngle(VectorUtils.getAngle(anchor, ent.getLocation()));
            float ang_ = normalizeAngle(ang - angle);
            if (Math.abs(ang_) < arc_) r.add(ent);
        }
        return r;
    }

    public static List<DamagingProjectileAPI> getProjectilesWithinRange(CombatEntityAPI entity, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        return getProjectilesOnMap(entity, CjyToolClass.targetType.All, true, range, anchor, ignoreFogOfWar);
    }

    public static List<DamagingProjectileAPI> getEnemyProjectilesWithinRange(CombatEntityAPI entity, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        return getProjectilesOnMap(entity, CjyToolClass.targetType.Enemy, true, range, anchor, ignoreFogOfWar);
    }

    /**
     * Threat covers other sides' projectiles plus own ones that can hit friends or are listed in
     * ThreatProjIds.
     */
    public static List<DamagingProjectileAPI> getThreatProjectilesWithinRange(CombatEntityAPI entity, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        return getProjectilesOnMap(entity, CjyToolClass.targetType.Threat, true, range, anchor, ignoreFogOfWar);
    }

    public static List<MissileAPI> getMissilesWithinRange(CombatEntityAPI entity, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        return getMissilesOnMap(entity, CjyToolClass.targetType.All, true, range, anchor, ignoreFogOfWar);
    }

    public static List<MissileAPI> getEnemyMissilesWithinRange(CombatEntityAPI entity, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        return getMissilesOnMap(entity, CjyToolClass.targetType.Enemy, true, range, anchor, ignoreFogOfWar);
    }

    /**
     * Threat covers other sides' missiles plus own ones that are fading or can hit friends.
     */
    public static List<MissileAPI> getThreatMissilesWithinRange(CombatEntityAPI entity, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        return getMissilesOnMap(entity, CjyToolClass.targetType.Threat, true, range, anchor, ignoreFogOfWar);
    }

    /**
     * Side filters for the queries. getShipsOnMap has no Threat branch, so Threat there behaves
     * like All.
     */
    private enum targetType {
        All, Ally, Enemy, Threat
    }

    /**
     * Returns null when there is no combat engine, when both anchor and entity are null, or when
     * entity is null with any type other than All. Hulks, shuttle pods, fog-hidden ships and the
     * entity itself are left out. Range compares centre distance with a strict less-than.
     */
    private static List<ShipAPI> getShipsOnMap(CombatEntityAPI entity, targetType type, boolean inRange, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return null;
        if (anchor == null && entity == null) return null;
        if (anchor == null) anchor = entity.getLocation();
        // With no entity, visibility is judged for side 1.
        int owner = 1;
        if (entity == null) {
            if (type != CjyToolClass.targetType.All) return null;
        } else {
            owner = entity.getOwner();
        }

        List<ShipAPI> ships = Global.getCombatEngine().getShips();
        List<ShipAPI> output = new ArrayList<>();
        for (ShipAPI tmp : ships) {
            if (tmp.isHulk() || tmp.isShuttlePod() || !isVisibleToSide(tmp, owner, ignoreFogOfWar)) continue;
            if (tmp == entity) continue;
            if (type == CjyToolClass.targetType.Ally) {
                if (tmp.getOwner() != owner) continue;
            } else if (type == CjyToolClass.targetType.Enemy) {
                if (tmp.getOwner() == owner ) continue;
            }

            if (inRange) {
                if (Misc.getDistance(tmp.getLocation(), anchor) < range) {
                    output.add(tmp);
                }
            } else {
                output.add(tmp);
            }
        }
        return output;
    }

    /**
     * Same rules as getShipsOnMap, except that the entity itself is not excluded. Under Threat,
     * own missiles are skipped only when they are not fading and their collision class is one of
     * the three no-friendly-fire classes.
     */
    private static List<MissileAPI> getMissilesOnMap(CombatEntityAPI entity, targetType type, boolean inRange, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return null;
        if (anchor == null && entity == null) return null;
        if (anchor == null) anchor = entity.getLocation();
        int owner = 1;
        if (entity == null) {
            if (type != CjyToolClass.targetType.All) return null;
        } else {
            owner = entity.getOwner();
        }

        List<MissileAPI> msls = engine.getMissiles();
        List<MissileAPI> output = new ArrayList<>();
        for (MissileAPI tmp : msls) {
            if (!isVisibleToSide(tmp, owner, ignoreFogOfWar)) continue;
            if (type == CjyToolClass.targetType.Ally) {
                if (tmp.getOwner() != owner) continue;
            } else if (type == CjyToolClass.targetType.Enemy) {
                if (tmp.getOwner() == owner ) continue;
            } else if (type == CjyToolClass.targetType.Threat) {
                // 己方导弹只有在淡出或可能误伤友军时才算作威胁
                if (tmp.getOwner() == owner && !tmp.isFading()
                        && (tmp.getCollisionClass() == CollisionClass.MISSILE_NO_FF || tmp.getCollisionClass() == CollisionClass.PROJECTILE_NO_FF || tmp.getCollisionClass() == CollisionClass.HITS_SHIPS_ONLY_NO_FF)) continue;
            }

            if (inRange) {
                if (Misc.getDistance(tmp.getLocation(), anchor) < range) {
                    output.add(tmp);
                }
            } else {
                output.add(tmp);
            }
        }
        return output;
    }

    /**
     * Own projectiles with these spec ids count as threats even when their collision class avoids
     * friendly fire.
     */
    private static final Set<String> ThreatProjIds = new HashSet<>();

    static {
        ThreatProjIds.add("ctb_erosion_effect_proj");
    }

    /**
     * Same rules as getMissilesOnMap, with ThreatProjIds taking the place of the fading check in
     * the Threat filter.
     */
    private static List<DamagingProjectileAPI> getProjectilesOnMap(CombatEntityAPI entity, targetType type, boolean inRange, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return null;
        if (anchor == null && entity == null) return null;
        if (anchor == null) anchor = entity.getLocation();
        int owner = 1;
        if (entity == null) {
            if (type != CjyToolClass.targetType.All) return null;
        } else {
            owner = entity.getOwner();
        }

        List<DamagingProjectileAPI> msls = engine.getProjectiles();
        List<DamagingProjectileAPI> output = new ArrayList<>();
        for (DamagingProjectileAPI tmp : msls) {
            if (!isVisibleToSide(tmp, owner, ignoreFogOfWar)) continue;
            if (type == CjyToolClass.targetType.Ally) {
                if (tmp.getOwner() != owner) continue;
            } else if (type == CjyToolClass.targetType.Enemy) {
                if (tmp.getOwner() == owner ) continue;
            } else if (type == CjyToolClass.targetType.Threat) {
                // 己方弹体只有在属于ThreatProjIds或可能误伤友军时才算作威胁
                if (tmp.getOwner() == owner && !ThreatProjIds.contains(tmp.getProjectileSpecId())
                        && (tmp.getCollisionClass() == CollisionClass.MISSILE_NO_FF || tmp.getCollisionClass() == CollisionClass.PROJECTILE_NO_FF || tmp.getCollisionClass() == CollisionClass.HITS_SHIPS_ONLY_NO_FF)) continue;
            }

            if (inRange) {
                if (Misc.getDistance(tmp.getLocation(), anchor) < range) {
                    output.add(tmp);
                }
            } else {
                output.add(tmp);
            }
        }
        return output;
    }

    /**
     * Fog is only consulted when side and owner sum to 1, i.e. side 0 looking at owner 1 or side 1
     * looking at owner 0. Any other pairing, such as the same side, counts as visible. Visibility
     * is also true when there is no fog object or ignoreFogOfWar is set.
     */
    public static boolean isVisibleToSide(CombatEntityAPI entity, int side, boolean ignoreFogOfWar) {
        if (side + entity.getOwner() != 1) {
            return true;
        } else {
            FogOfWarAPI fog = Global.getCombatEngine().getFogOfWar(side);
            if (fog != null && !ignoreFogOfWar) {
                return fog.isVisible(entity);
            } else {
                return true;
            }
        }
    }

    /**
     * True only for a module (it has a parent station) that carries the "CTBShieldModuleMod" hull
     * mod.
     */
    public static boolean isModuleShield(ShipAPI ship) {
        return ship.getParentStation() != null && ship.getVariant().hasHullMod("CTBShieldModuleMod");
    }

    /**
     * Lazily creates the render set in custom data. During combat it therefore lasts for that
     * battle, and all callers share the same set.
     */
    public static Set<CTBCombatDataPlugin.CTB_RenderData> getRenders() {
        if (getCustomData().get("CTB_SpriteRender") == null) {
            getCustomData().put("CTB_SpriteRender", new HashSet<>());
        }
        return (Set<CTBCombatDataPlugin.CTB_RenderData>) getCustomData().get("CTB_SpriteRender");
    }

    /**
     * 判断是否满足临近引爆条件
     *
     * @param proj             更新的子弹
     * @param Maxrange         最大触发范围
     * @param MinRange         最小触发范围
     * @param antimissileRange 导弹拦截参数
     */

    public static boolean ProximityFuse(DamagingProjectileAPI proj, float Maxrange, float MinRange,
            float antimissileRange, boolean friendlyfire) {
        if (antimissileRange > 0
                && !getEnemyMissilesWithinRange(proj, antimissileRange, null, true).isEmpty()) {
            return true;
        }

        ShipAPI nearstEnemy;

        if (friendlyfire)
            nearstEnemy = getNearestShip(proj, true);
        else
            nearstEnemy = getNearestEnemy(proj, true);
        
        if (nearstEnemy != null && (!nearstEnemy.isPhased() || nearstEnemy.getHullSpec().hasTag("ctb_fighter_tag")) && Misc.getDistance(proj.getLocation(), nearstEnemy.getLocation()) < 10 + nearstEnemy.getCollisionRadius()) {
            Vector2f p = CollisionUtils.getCollisionPoint(
                    proj.getLocation(), nearstEnemy.getLocation(), nearstEnemy);

            if (p != null) {
                // Single-step normalize of a bearing minus the projectile's facing; the result
                // feeds |angle|/90 below.
                float angle = normalize(VectorUtils.getAngle(proj.getLocation(), p) - proj.getFacing());
                float r = Math.max(Math.abs(angle) / 90 * Maxrange, MinRange);
                if (Misc.getDistance(proj.getLocation(), p) < r) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows red floating text of size 50 at loc, attached to the anchor entity, for the given
     * duration.
     */
    public static void AddTipMsg(CombatEngineAPI engine, Vector2f loc, String text, CombatEntityAPI AnchorEntity,
            float Duration) {
        engine.addFloatingText(loc, text, 50, Color.RED, AnchorEntity, 0.5f, Duration);
    }

    /**
     * 主要用于判定武器的命中目标的覆盖角度，添加了目标半径用于确定武器覆盖范围
     *
     * @param from        判定对象
     * @param to          判定被覆盖对象
     * @param facing      判定覆盖的方向
     * @param arc         覆盖角度
     * @param targetRadius 估算的目标半径，为0时只判定目标中心
     * @return 是否在角度范围内
     */
    public static boolean isInArc(Vector2f from, Vector2f to, float facing, float arc, float targetRadius) {
        if (targetRadius != 0) {
            Vector2f to2 = MathUtils.getPointOnCircumference(to, targetRadius,
                    normalize(VectorUtils.getAngle(to, from) - 90));
            to = MathUtils.getPointOnCircumference(to, targetRadius,
                    normalize(VectorUtils.getAngle(to, from) + 90));
            return inArc(from, to, facing, arc) && inArc(from, to2, facing, arc);
        } else
            return inArc(from, to, facing, arc);
    }

    /**
     * 可判定to目标是否在from的目标角度范围内
     *
     * @param from        判定对象
     * @param to          被覆盖对象
     * @param facing      覆盖方向
     * @param arc         覆盖角度
     * @return to在from的覆盖角度中返回true
     */
    public static boolean inArc(Vector2f from, Vector2f to, float facing, float arc) {
        float angle = VectorUtils.getAngle(from, to);
        angle = normalize(facing - angle);
        return (Math.abs(angle) < arc * 0.5f);
    }

    /**
     * 按权重获取两个角度之间的中间角度
     *
     * @param ang1  枢纽角度
     * @param weight1 权重越大，结果越靠近ang2
     * @param ang2  被平分角度
     * @param weaght2 权重越大，结果越靠近ang1
     * @param small 为true且两角之差超过180度时返回反方向
     * @return 两个角度中间的角度
     */
    public static float middleAngle(float ang1, float weight1, float ang2, float weaght2, boolean small) {
        float a = ang1 - ang2;
        float c = weight1 / (weight1 + weaght2);

        float result = normalize(ang1 - a * c);
        if (small && Math.abs(a) > 180) return normalize(result + 180);
        return result;
    }

    /**
     * Picks a random text under the gender's key from the text manager. Genders other than male
     * and female give an empty string; the two methods below follow the same rule with their own
     * keys.
     */
    public static String getSirOrLady(PersonAPI person) {
        if (person.getGender() == FullName.Gender.MALE) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Sir", false);
        else if (person.getGender() == FullName.Gender.FEMALE) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Lady", false);
        else return "";
    }

    /**
     * Same as getSirOrLady, except the female key is the "Sister" text.
     */
    public static String getSirOrSister(PersonAPI person) {
        if (person.getGender() == FullName.Gender.MALE) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Sir", false);
        else if (person.getGender() == FullName.Gender.FEMALE) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Sister", false);
        else return "";
    }

    /**
     * Same pattern again, with the "Mr" and "Miss" keys.
     */
    public static String getMissOrMr(PersonAPI person) {
        if (person.getGender() == FullName.Gender.MALE) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Mr", false);
        else if (person.getGender() == FullName.Gender.FEMALE) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Miss", false);
        else return "";
    }

    /**
     * Phased ships count unless tagged "module_hull_bar_only". Unphased ships whose collision
     * class is NONE also count.
     */
    public static boolean isReallyPhased(ShipAPI ship) {
        if (ship.isPhased()) {
            if (ship.hasTag("module_hull_bar_only")) return false;
            else return true;
        } else if (ship.getCollisionClass() == CollisionClass.NONE) return true;
        return false;
    }

    /**
     * Returns null unless the ship, its fleet member, the commander and the commander's faction
     * are all present. A member of the player fleet (checked against the copy that includes
     * fighters) maps to the player faction. Any other ship maps to its commander's faction id.
     */
    public static String getFactionIDFromShip(CombatEngineAPI engine, ShipAPI ship) {
        if (ship != null && ship.getFleetMember() != null && ship.getFleetMember().getFleetCommander() != null && ship.getFleetMember().getFleetCommander().getFaction() != null) {
            if (Global.getSector() != null && Global.getSector().getPlayerFleet() != null &&  Global.getSector().getPlayerFleet().getMembersWithFightersCopy().contains(ship.getFleetMember())) return Factions.PLAYER;
            else return ship.getFleetMember().getFleetCommander().getFaction().getId();
        } else return null;
    }

    /**
     * Get-or-create in the plugin's combat data under "CTBRepairShipChecker", so every caller
     * shares one checker until that entry is removed.
     */
    public static CTBCombatDataPlugin.CTBRepairShipChecker getArmorRepairChecker() {
        if (getCombatDataPlugin().getCTBCombatData().containsKey("CTBRepairShipChecker")) {
            return (CTBCombatDataPlugin.CTBRepairShipChecker) getCombatDataPlugin().getCTBCombatData().get("CTBRepairShipChecker");
        } else {
            CTBCombatDataPlugin.CTBRepairShipChecker checker = new CTBCombatDataPlugin.CTBRepairShipChecker();
            getCombatDataPlugin().addCTBCombatData("CTBRepairShipChecker", checker);
            return checker;
        }
    }
}
