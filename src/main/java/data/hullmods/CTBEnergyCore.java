/*
 * Hullmod for ships whose energy core burns the ctb_red_crystal commodity. In combat it gives the
 * player's ship a status line showing the crystal allotment and the cargo stock. In a real
 * campaign battle the allotment comes from CjyToolClass's shared item data; otherwise
 * CjyToolClass.checkItemInCombat supplies it. Before the ship is created the mod halves flux
 * capacity and adds a flat 0.5 to dissipation. Its tooltip section works out core count, output,
 * fuel and stored energy from the hull size, CTBEnergyCoreScript's maps and whether
 * CTBCorePowerLimit is fitted.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class CTBEnergyCore extends BaseHullMod {
    public boolean isApplicableToShip(ShipAPI ship) {
        return true;
    }

    public String getUnapplicableReason(ShipAPI ship) {
        return null;
    }
    public void advanceInCombat(ShipAPI ship, float amount) {
        CombatEngineAPI combatEngine = Global.getCombatEngine();
        if (combatEngine == null) return;

        // Only the player's ship gets the status display; on other ships that carry this mod the
        // method does nothing each frame.
        if (ship == combatEngine.getPlayerShip()) {
            int usable = 0;
            int storage = 0;

            if (CjyToolClass.getCargo(combatEngine, ship) != null) {
                // The cargo stock is read every frame and truncated to an int. It stays 0 when no
                // cargo is found for the ship.
                storage = (int) CjyToolClass.getCargo(combatEngine, ship).getCommodityQuantity("ctb_red_crystal");
            }

            String extraDisplay = "";
            boolean negative = true;

            // 判断是否为真正的 campaign 战斗（非任务、非模拟）
            if (!combatEngine.isMission()
                    && !combatEngine.isSimulation()
                    && combatEngine.isInCampaign()
                    && !combatEngine.isInCampaignSim()) {

                // In a campaign battle the allotment is taken from the item data under this key. A
                // value in the custom data under the same key overrides it when one is present.
                String id = "playerctb_red_crystal";
                String hashKey = "playerctb_red_crystal";
                if (CjyToolClass.getCombatItemData().containsKey(id)) {
                    CjyToolClass.CombatItemData data = (CjyToolClass.CombatItemData) CjyToolClass.getCombatItemData().get(id);

                    usable = data.get();
                    if (CjyToolClass.getCustomData().containsKey(hashKey)) {
                        usable = (int) CjyToolClass.getCustomData().get(hashKey);
                    }
                }
                // campaign模式依赖自定义物资
                if (usable > 0) {
                    // The allotment text appears only when the allotment is positive. A zero
                    // allotment leaves negative true, and only the stock is listed.
                    extraDisplay = "可用配给数量：" + usable + " ";
                    negative = false;
                }
            } else {
                // Outside a real campaign battle (missions and simulations), the count comes from
                // checkItemInCombat using the ship's faction and cargo, and the count is shown
                // even when it is zero.
                String Faction = CjyToolClass.getFactionIDFromShip(combatEngine, ship);
                usable = CjyToolClass.checkItemInCombat(combatEngine, "ctb_red_crystal", ship.getId(), Faction, CjyToolClass.getCargo(combatEngine, ship), ship);

                extraDisplay = "可用配给数量：" + usable + " ";
                if (usable > 0) {
                    negative = false;
                }
            }
            extraDisplay += "可用库存数量： " + storage;
            // A negative stock replaces the whole text with an error message, but it leaves the
            // negative flag unchanged.
            if (storage < 0) extraDisplay = "未知问题，库存为负数：" + storage;

            if (!negative && storage > 0) {
                negative = false;
            }

            // A map per combat engine, keyed by ship, holds one Object for each ship. That Object
            // is the status key, so maintainStatusForPlayerShip refreshes the same entry every
            // frame instead of adding a new one.
            if (!combatEngine.getCustomData().containsKey("CTBEroFuelStorageStatusData")) {
                combatEngine.getCustomData().put("CTBEroFuelStorageStatusData", new HashMap<ShipAPI, Object>());
            }
            Map<ShipAPI, Object> map = (Map<ShipAPI, Object>) combatEngine.getCustomData().get("CTBEroFuelStorageStatusData");

            // The one-element array is created only the first time a ship is seen, which keeps the
            // key object's identity stable for the rest of the battle.
            if (!map.containsKey(ship)) {
                Object[] array = new Object[1];
                for (int i = 0; i < array.length; i++) array[i] = new Object();
                map.put(ship, array);
            }

            String iconPath = Global.getSettings().getSpriteName("CTB_Status", "CTB_EnergyCore_Icon");
            // Passing negative as true shows the entry as a debuff whenever no allotment is
            // available.
            Global.getCombatEngine().maintainStatusForPlayerShip(
                    ((Object[]) map.get(ship))[0],
                    iconPath,
                    Global.getSettings().getCommoditySpec("ctb_red_crystal").getName(),
                    extraDisplay,
                    negative
            );
        }
    }
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Capacity is scaled by 0.5, but dissipation gets a flat +0.5 rather than a multiplier.
        stats.getFluxCapacity().modifyMult(id,0.5f);
        stats.getFluxDissipation().modifyFlat(id,0.5f);
    }

    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return "一种高能红色晶体";
        if (index == 1) return "25%";
        if (index == 2) return "50%";
        // Index 3 depends on hull size. Frigates and any other size get an empty string, and
        // indexes above 3 return null.
        if(index==3){
            if(hullSize== ShipAPI.HullSize.DESTROYER)return"能量武器射程提升 25%";
            if(hullSize== ShipAPI.HullSize.CRUISER)return"能量武器射程提升 30%";
            if(hullSize== ShipAPI.HullSize.CAPITAL_SHIP)return"能量武器射程提升 40%";
            return "";
        }
        return null;
    }
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        // The section reads the hull spec, variant and flux of a concrete ship, so it is skipped
        // when no ship is given.
        if(ship==null)return;
        float pad =10f;
        tooltip.addSectionHeading("核心参数", Alignment.TMID,4f);
        float fluxMulti = 1.0f;
        // Auxiliary reactor output is half the hull's base dissipation, truncated; for example, a
        // base of 300 gives 150/s.
        int genRate = (int) (ship.getHullSpec().getFluxDissipation()*0.5);
        // Both map lookups need an entry for the hull size, or unboxing throws. Fuel per core uses
        // integer division by 20, so 1000 gives 50.
        int coreRate = CTBEnergyCoreScript.maxpowMap.get(ship.getHullSize()).intValue();
        int coreNum=0;
        int fuelPerCore=CTBEnergyCoreScript.maxfuelMap.get(ship.getHullSize()).intValue()/20;
        int coreOutPutPow = 1;
        // The map rate is overwritten here: frigates and destroyers get 180 per core, cruisers 300
        // and capitals 350, with 1 to 4 cores. Any other size keeps the map rate and has zero
        // cores.
        if(ship.getHullSize()==ShipAPI.HullSize.FRIGATE){
            coreRate=180;
            coreNum=1;
        }
        else if(ship.getHullSize()==ShipAPI.HullSize.DESTROYER) {
            coreRate = 180;
            coreNum=2;
        }
        else if(ship.getHullSize()==ShipAPI.HullSize.CRUISER){
            coreRate=300;
            coreNum=3;
        }
        else if(ship.getHullSize()==ShipAPI.HullSize.CAPITAL_SHIP){
            coreRate=350;
            coreNum=4;
        }

        String add="";
        Color c = Color.GREEN;
        // With CTBCorePowerLimit fitted, output efficiency triples, the text turns red and storage
        // stays at 1x unless that mod is an S-mod, which sets it to 2x. Without CTBCorePowerLimit,
        // storage is always doubled.
        if(ship.getVariant().hasHullMod("CTBCorePowerLimit")){
            coreOutPutPow = 3;
            add="(超载协议启用)";
            c = Color.RED;
            if(ship.getVariant().getSMods().contains("CTBCorePowerLimit")){
                fluxMulti = 2.0f;
            }
        }
        else{
            fluxMulti *= 2.0f;
        }

        // For example, a cruiser with 5000 max flux and no overload protocol shows 200% and 10000.
        // With the protocol fitted, its output line reads "3x 900/秒".
        float maxFlux = ship.getMaxFlux()*fluxMulti;
        tooltip.addPara("核心储能系数: %s 幅能容量  最大能量储备: %s", pad, c,(int)(1*fluxMulti*100)+"%" ,(int)maxFlux+"" );
        tooltip.addPara("核心最大能量输出功率: %s ", pad,c,coreNum+"x " +coreRate*coreOutPutPow+"/秒");
        tooltip.addPara("核心最大工作效率: %s %s ", pad,c,coreOutPutPow*100+"%",add);
        tooltip.addPara("核心燃料容量: %s 单位/每核心  核心数量: %s",pad, Misc.getHighlightColor(),fuelPerCore+"",coreNum+"");
        tooltip.addPara("辅助反应炉能量输出功率: %s ", pad,Misc.getHighlightColor(),genRate+"/秒");

        // The supply section uses the same player key as the combat display and is left out when
        // no data exists under that key.
        CjyToolClass.CombatItemData data = (CjyToolClass.CombatItemData) CjyToolClass.getCombatItemData().get("playerctb_red_crystal");
        if(data==null)return;
        tooltip.addSectionHeading("物资配给", Alignment.TMID,4f);
        tooltip.addPara("战斗中会优先消耗配给的物资，再从货舱中取用不足的部分。",pad);
        TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_red_crystal").getIconName(), 32);
        text.addPara("你当前拥有的 %s 配给数量为 %s 。",0f, Color.lightGray, Misc.getHighlightColor(),new String[]{Global.getSettings().getCommoditySpec("ctb_red_crystal").getName(), data.get()+""});
        tooltip.addImageWithText(pad);

        // In dev mode the raw data dump for the crystal is added at the end.
        if (Global.getSettings().isDevMode()) {
            tooltip.addPara("//开发模式内容//", pad);
            tooltip.addPara(data.outputString("ctb_red_crystal"), pad);
            tooltip.addPara("////", pad);
        }
    }
}
