/*
 * Hullmod for ships that carry CTBSupplyFactory; it can set off a chain of erosion blasts when the
 * ship takes heavy damage in combat. Per-ship state sits in seven shared maps keyed by ShipAPI:
 * last hull points, a one-second damage timer, a re-arm timer, a burst timer with its delay, a
 * ready flag and a pool of pending blasts. Each second the hull lost is compared with the hull at
 * the start of that second. If the ship is ready and the loss is large enough, the mod tries to
 * spend ctb_erosion_ammo and, on success, fills the pool, which later frames spend by spawning
 * erosion projectiles. The mod also adds 200 minimum crew and cannot be combined with
 * CTBSupplyFactoryEnable or CTBOreRefEnable.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.libs.CjyToolClass;
import data.scripts.weapons.CTBErosionOnhit;
import data.scripts.weapons.ai.CTBErosionBallAI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;

public class CTBErosionFactoryEnable  extends BaseHullMod {

    public void advanceInCombat(ShipAPI ship, float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        // Nothing runs while the game is paused or after combat ends. Ships with original owner
        // -1, hulks and dead ships are skipped.
        if (engine == null || engine.isPaused() || engine.isCombatOver()) return;
        if (ship.getOriginalOwner() == -1 || ship.isHulk() || !ship.isAlive()) return;

        Map<ShipAPI, Float> lastHP = (Map) CjyToolClass.tryGetCustomData("CTBEroFacSuicide_lastHP", new HashMap<ShipAPI, Float>());
        Map<ShipAPI, Float> timer = (Map) CjyToolClass.tryGetCustomData("CTBEroFacSuicide_timer", new HashMap<ShipAPI, Float>());
        Map<ShipAPI, Float> timer2 = (Map) CjyToolClass.tryGetCustomData("CTBEroFacSuicide_timer2", new HashMap<ShipAPI, Float>());
        Map<ShipAPI, Float> timer3 = (Map) CjyToolClass.tryGetCustomData("CTBEroFacSuicide_timer3", new HashMap<ShipAPI, Float>());
        Map<ShipAPI, Boolean> canExp = (Map) CjyToolClass.tryGetCustomData("CTBEroFacSuicide_canExp", new HashMap<ShipAPI, Boolean>());
        Map<ShipAPI, Float> delay = (Map) CjyToolClass.tryGetCustomData("CTBEroFacSuicide_delay", new HashMap<ShipAPI, Float>());
        Map<ShipAPI, Integer> exp_number = (Map) CjyToolClass.tryGetCustomData("CTBEroFacSuicide_exp_number", new HashMap<ShipAPI, Integer>());

        // 初始化 lastHP，血量回升时重新记录
        if (!lastHP.containsKey(ship) || ship.getHitpoints() > lastHP.get(ship)) {
            // Returning here skips every timer for this frame, so a ship whose hull is rising
            // never builds up damage time.
            lastHP.put(ship, ship.getHitpoints());
            timer.put(ship, 0f);
            return;
        }

        if (timer.containsKey(ship)) {
            timer.put(ship, timer.get(ship) + amount);
        } else {
            timer.put(ship, amount);
        }
        // A missing re-arm timer starts at 999, so a new ship becomes ready on its first pass.
        // After a blast attempt the ship must wait 120 seconds to re-arm.
        if (!canExp.containsKey(ship) || !canExp.get(ship)) {
            if (timer3.containsKey(ship)) {
                timer3.put(ship, timer3.get(ship) + amount);
            } else {
                timer3.put(ship, 999f);
            }
            if (timer3.get(ship) > 120f) {
                canExp.put(ship, true);
                timer3.put(ship, 0f);
            }
        }


        // Blasts are spawned one at a time after a random delay between 0.02 and 0.2 seconds, with
        // 0.1 seconds before the first. Each spawn takes a random chunk of 0 to 3 from the pool,
        // never dropping it below zero, and a spawn still happens when the chunk is 0.
        if(exp_number.containsKey(ship)&&exp_number.get(ship)>0) {
            if (timer2.containsKey(ship)) {
                timer2.put(ship, timer2.get(ship) + amount);
            } else {
                timer2.put(ship, amount);
            }

            if (!delay.containsKey(ship)) {
                delay.put(ship, 0.1f);
            }
            if (timer2.get(ship) > delay.get(ship)) {
                timer2.put(ship, 0f);
                delay.put(ship,(float) Math.max(0.02, Math.random() * 0.2));
                int e_num=(int) (Math.random() * 4);
                exp_number.put(ship,Math.max(0,exp_number.get(ship)-e_num));
                // The projectile appears at a random point on a circle of 30% of the collision
                // radius and takes the ship's facing and velocity. Its AI gets the ship, the
                // ENTITY hit mode, the spawn point as an offset from the ship, the chunk size and
                // a delay multiplier of 2.
                MissileAPI msl = (MissileAPI) engine.spawnProjectile(null, null, "ctb_erosion_effect", MathUtils.getRandomPointOnCircumference(ship.getLocation(), ship.getCollisionRadius()*0.3f), ship.getFacing(), ship.getVelocity());
                CTBErosionBallAI ai = new CTBErosionBallAI(msl, ship);
                ai.init(ship, CTBErosionOnhit.HitMode.ENTITY, CjyToolClass.LocationToOffSet(ship, msl.getLocation()), e_num);
                ai.setDelayMulti(2f);
                msl.setMissileAI(ai);

            }
        }


        if (timer.get(ship) > 1f) {
            timer.put(ship, 0f);
            if (ship.getHitpoints() - lastHP.get(ship) < 0) //按秒计计算伤害量！
            {
                // After lastHP is updated, lastHP + d is the hull at the start of the second. For
                // example, a drop from 1000 to 700 gives d = 300, which is more than 250, so a
                // blast attempt is made.
                float d = (lastHP.get(ship) - ship.getHitpoints());
                lastHP.put(ship, ship.getHitpoints());
                if (canExp.get(ship) && d > (lastHP.get(ship) + d) * 0.25f) {
                    // The attempt asks for 2 to 11 ammo. The faction defaults to the owner number
                    // as text and becomes the fleet commander's faction when cargo is available.
                    int ammoCount = (int) (Math.random() * 10 + 2);
                    String Faction = ship.getOwner() + "";
                    if (CjyToolClass.checkCargoAvailable(engine, ship)) {
                        Faction = ship.getFleetMember().getFleetCommander().getFaction().getId();
                    }
                    if (CjyToolClass.tryGetItemInCombat(engine, "ctb_erosion_ammo", ammoCount, ship.getId(), Faction, CjyToolClass.getCargo(engine, ship), null)) {
                        // Math.random() * 4 is always below 4, so success always fills the pool
                        // with 4. Both outcomes clear the ready flag and start the 120-second
                        // re-arm.
                        exp_number.put(ship,(int) Math.max(4,Math.random() * 4));
                        canExp.put(ship, false);

                    } else {
                        canExp.put(ship, false);
                    }
                }
            }
        }
    }
    public boolean isApplicableToShip(ShipAPI ship) {
        // CTBSupplyFactory must be present as a regular or permanent mod, and the mod is refused
        // if either conflicting production mod appears in either list.
        if(ship.getVariant().getHullMods().contains("CTBSupplyFactoryEnable")||ship.getVariant().getPermaMods().contains("CTBSupplyFactoryEnable"))return false;
        if(ship.getVariant().getHullMods().contains("CTBOreRefEnable")||ship.getVariant().getPermaMods().contains("CTBOreRefEnable"))return false;
        return ship.getVariant().getHullMods().contains("CTBSupplyFactory")||ship.getVariant().getPermaMods().contains("CTBSupplyFactory");
    }
    public String getUnapplicableReason(ShipAPI ship) {
        // The checks run in this order, so a missing base mod is reported before any conflict;
        // null means the mod is applicable.
        if(!(ship.getVariant().getHullMods().contains("CTBSupplyFactory")||ship.getVariant().getPermaMods().contains("CTBSupplyFactory")))return "只能安装在蜂后-级补给舰上。";
        if(ship.getVariant().getHullMods().contains("CTBSupplyFactoryEnable")||ship.getVariant().getPermaMods().contains("CTBSupplyFactoryEnable"))return "与"+ Global.getSettings().getHullModSpec("CTBSupplyFactoryEnable").getDisplayName()+"冲突！";
        if(ship.getVariant().getHullMods().contains("CTBOreRefEnable")||ship.getVariant().getPermaMods().contains("CTBOreRefEnable"))return "与"+ Global.getSettings().getHullModSpec("CTBOreRefEnable").getDisplayName()+"冲突！";
        return null;
    }

    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        stats.getMinCrewMod().modifyFlat(id,200f);
    }

    /**
     * Indexes 1 to 5 look up commodity display names from settings instead of using fixed text.
     */
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return "200";
        if (index == 1) return Global.getSettings().getCommoditySpec("ctb_red_crystal").getName();
        if (index == 2) return Global.getSettings().getCommoditySpec("organics").getName();
        if (index == 3) return Global.getSettings().getCommoditySpec("metals").getName();
        if (index == 4) return Global.getSettings().getCommoditySpec("rare_metals").getName();
        if (index == 5) return Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName();
        return null;
    }

    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        if (ship == null) return;

        tooltip.addPara("警告：红晶加工设施在战斗中遭遇攻击可能导致殉爆。", Color.red,6f);
        // Production data is found in CTBSupplyFactory.EfacMap by fleet member. When there is
        // none, only the red warning line is shown.
        CTBSupplyFactory.EFactoryData data = CTBSupplyFactory.EfacMap.get(ship.getFleetMember());
        if (data != null) {
            tooltip.addSectionHeading("内置生产线", Alignment.TMID,4f);
            data.addProductingTooltip(tooltip, pad);
        }
    }
}
