/*
 * Runs a once-per-single-industry player production line that turns stockpiled inputs in the
 * market's storage submarket into erosion ammo and fuel, and refines crystal ore into base
 * materials. apply and unapply register and clear two combat item allotments through CjyToolClass
 * under a key built from entity, faction and industry id. advance fires about once per game day
 * and runs three stages in order: ammo, fuel, then ore refining. All three stages draw on one
 * shared heavy machinery pool that each unit of output wears down. A sector memory flag set in
 * startBuilding and cleared in notifyBeingRemoved limits the player to one such facility at a
 * time.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;

public class CTBErosionAmmoProduction extends BaseIndustry{
    
    /**
     * Fractional ammo output carried between days, so that only whole units are added to cargo.
     */
    private float ero_output = 0;
    /**
     * Fractional fuel output carried between days, as with ero_output.
     */
    private float fuel_output = 0;
    private static final int EROAMMO_SUPPLY = 24;
    private static final int EROFUEL_SUPPLY = 10;
    /**
     * Faction that apply last registered under, kept so unapply can rebuild the same key after the
     * market changes hands.
     */
    private String appliedFactionId;
    
    public void apply() {
        // The key combines primary entity id, faction id and industry id, so each facility and
        // owner pair gets its own entry in CjyToolClass.
        String id_ = market.getPrimaryEntity().getId() + market.getFactionId() + id;
        appliedFactionId = market.getFactionId();
        demand("ctb_erosion_ammo", 1);
        demand("ctb_red_crystal", 1);
        // Water is demanded only when the aod_core mod is enabled.
        if(Global.getSettings().getModManager().isModEnabled("aod_core"))  demand("water", 1);
        // When not functional, supply is emptied and both allotments are withdrawn; otherwise 24
        // ammo and 10 red crystal are registered under the same key.
        if (!isFunctional()){
            supply.clear();
            CjyToolClass.unSetCombatItemData(market.getFactionId(),"ctb_erosion_ammo",id_);
            CjyToolClass.unSetCombatItemData(market.getFactionId(),"ctb_red_crystal",id_);
        }
        else {
            CjyToolClass.setCombatItemData(market.getFactionId(),"ctb_erosion_ammo",EROAMMO_SUPPLY,id_,false);
            CjyToolClass.setCombatItemData(market.getFactionId(),"ctb_red_crystal", EROFUEL_SUPPLY,id_,false);
        }
    }
    
    @Override
    public void unapply() {
        super.unapply();
        // Falls back to the market's current faction only if apply never ran; otherwise the key
        // matches the one apply built.
        String factionId = appliedFactionId != null ? appliedFactionId : market.getFactionId();
        String  id_ = market.getPrimaryEntity().getId() + factionId + id;
        CjyToolClass.unSetCombatItemData(factionId,"ctb_erosion_ammo",id_);
        CjyToolClass.unSetCombatItemData(factionId,"ctb_red_crystal",id_);
    }
    
    public boolean isAvailableToBuild() {
        if (!super.isAvailableToBuild()) return false;

        if (!Global.getSector().getPlayerFaction().knowsIndustry(getId())) return false;
        // The memory value is stored as an Integer by startBuilding, so the cast holds for values
        // this class writes; any non-zero value blocks a second build anywhere in the sector.
        if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlayerIndustryHaveNum") != null
                && (Integer)Global.getSector().getMemoryWithoutUpdate().get("$CTBPlayerIndustryHaveNum") != 0) {
            return false;
        }

        return true;
    }

    public String getUnavailableReason() {
        // Mirrors isAvailableToBuild, returning the one-facility message when the sector flag is
        // set.
        if (!super.isAvailableToBuild()) return super.getUnavailableReason();

        if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlayerIndustryHaveNum") != null
                && (Integer)Global.getSector().getMemoryWithoutUpdate().get("$CTBPlayerIndustryHaveNum") != 0) {
            return "你已经拥有一个同类设施。";
        }

        return null;
    }

    public boolean showWhenUnavailable() {
        return Global.getSector().getPlayerFaction().knowsIndustry(getId());
    }


    public void startBuilding() {
        super.startBuilding();
        // Raising the flag here, at build start rather than completion, blocks a second build
        // while this one is still under construction.
        Global.getSector().getMemoryWithoutUpdate().set("$CTBPlayerIndustryHaveNum", 1);
    }


    public void notifyBeingRemoved(MarketAPI.MarketInteractionMode mode, boolean forUpgrade) {
        super.notifyBeingRemoved(mode, forUpgrade);
        // Clearing the flag on removal lets the player build the facility again.
        Global.getSector().getMemoryWithoutUpdate().set("$CTBPlayerIndustryHaveNum", 0);
    }
    public String getCurrentImage() {
        return super.getCurrentImage();
    }
    public boolean isDemandLegal(CommodityOnMarketAPI com) {
        return true;
    }
    public boolean isSupplyLegal(CommodityOnMarketAPI com) {
        return true;
    }
    /**
     * Accumulated days since the last production tick; advance runs its production body only once
     * this passes 1.
     */
    protected float timer = 0;
    /**
     * Heavy machinery pool; production speed scales with it up to market size, and each unit
     * produced or refined removes 0.01 from it.
     */
    protected float Using_heavy_machinery = 0 ;
    /**
     * Ammo units whose inputs are already removed from cargo but not yet delivered.
     */
    protected float Producting_Storage = 0 ; //这个用于存储未完成的生产任务。
    /**
     * Fuel units whose inputs are already removed from cargo, as with Producting_Storage.
     */
    protected float Producting_Fuel_Storage = 0 ; //这个用于存储未完成的生产任务。
    /**
     * Variant of advance with a single ammo stage: inputs organics, volatiles, rare metals and
     * fuel give 2 units per batch, capped at 500*(size-1) stored ammo, with output added directly
     * as a float.
     */
    public void advancebackup(float amount) {
        super.advance(amount);
        float days = Global.getSector().getClock().convertToDays(amount);
        timer += days;
        if ( timer <= 1 ) return;
        timer = 0;
        int size = market.getSize();
        float MaxProd = 500*(size-1);

        SubmarketAPI submarket = market.getSubmarket("storage");
        CargoAPI cargo = submarket.getCargo();
        // Stops once stored ammo exceeds the cap, before any machinery is drawn.
        if (cargo.getCommodityQuantity("ctb_erosion_ammo")> MaxProd ) return;
        if (Using_heavy_machinery <= 0) { //不足时候转换为向前摄取。
            if ( checkSupply("heavy_machinery")) Using_heavy_machinery = size;
            else {
                float x = getCargoNum(cargo,"heavy_machinery",size,true);
                if (x == 0 ) return;
                Using_heavy_machinery += x;
            }
        } else {
            if (Using_heavy_machinery < size ) {
                if ( checkSupply("heavy_machinery"))  Using_heavy_machinery = size;
                else Using_heavy_machinery += getCargoNum(cargo,"heavy_machinery",size,true);
            }
}        float productionSpeed = Math.min( Using_heavy_machinery , size) * market.getStabilityValue() * 0.1f;
        if (Producting_Storage < Using_heavy_machinery ) {
            while( Producting_Storage < Using_heavy_machinery*3 && checkAmmoProductCargo(cargo)  ) {
                cargo.removeCommodity("organics",1);
                cargo.removeCommodity("volatiles",3);
                cargo.removeCommodity("rare_metals",1);
                cargo.removeCommodity("fuel",8);
                Producting_Storage += 2;
            }
        }
        float output = Math.min( productionSpeed ,Producting_Storage );
        Producting_Storage -= output;
        cargo.addCommodity("ctb_erosion_ammo", output );
        Using_heavy_machinery -=output*0.01f;
    }
    /**
     * Ticks at most once per day; the elapsed time beyond one day is dropped when the timer resets
     * to 0.
     */
    public void advance(float amount) {
        super.advance(amount);
        float days = Global.getSector().getClock().convertToDays(amount);
        timer += days;
        if ( timer <= 1 ) return;
        timer = 0;
        int size = market.getSize();
        // Caps on stockpiled output: at size 5, ammo stops above 500 and fuel above 2000.
        float MaxAmmoProd = 100*size;
        float MaxFuelProd = 500*(size-1);

        SubmarketAPI submarket = market.getSubmarket("storage");
        CargoAPI cargo = submarket.getCargo();
///////////////读取机械仓位。
        if (Using_heavy_machinery <= 0) { //不足时候转换为向前摄取。
            if ( checkSupply("heavy_machinery")) Using_heavy_machinery = size;
            else {
                float x = getCargoNum(cargo,"heavy_machinery",size,true);
                if (x == 0 ) return;
                Using_heavy_machinery += x;
            }
        } else {
            // Partly worn pool is topped up; drawing from storage adds up to size more, so the
            // pool can exceed size, but every speed formula caps it with min(pool, size).
            if (Using_heavy_machinery < size ) {
                if ( checkSupply("heavy_machinery")) Using_heavy_machinery = size;
                else Using_heavy_machinery += getCargoNum(cargo,"heavy_machinery",size,true);
            }

        }

///////////////////////////////击毁弹药合成。
        if (cargo.getCommodityQuantity("ctb_erosion_ammo")< MaxAmmoProd ) {
            // Example: pool 5, size 5, stability 7 gives 5*7*0.25 = 8.75 ammo per day.
            float AmmoProductionSpeed = Math.min(Using_heavy_machinery, market.getSize()) * market.getStabilityValue() * 0.25f;
            if (Producting_Storage < Using_heavy_machinery) {
                // Batches of 8 metals, 4 organics, 8 red crystal and 1 rare metal add 6 queued
                // units each until the queue reaches three times the pool; with pool 5 and empty
                // queue, 3 batches give 18.
                while (Producting_Storage < Using_heavy_machinery * 3 && checkAmmoProductCargo(cargo)) {
                    cargo.removeCommodity("metals",8);
                    cargo.removeCommodity("organics",4);
                    cargo.removeCommodity("ctb_red_crystal",8);
                    cargo.removeCommodity("rare_metals",1);
                    Producting_Storage += 6;
                }
            }
            // Delivery is limited by both speed and queue: min(8.75, 18) delivers 8.75, leaving
            // 9.25 queued.
            float output = Math.min(AmmoProductionSpeed, Producting_Storage);
            Producting_Storage -= output;
            ero_output += output;
            Using_heavy_machinery -= output * 0.01f;
            // Whole units go to cargo and the fraction carries over: 8.75 adds 8 and keeps 0.75.
            if (ero_output>1) {
                cargo.addCommodity("ctb_erosion_ammo", (int)ero_output);
                ero_output -=(int)ero_output;
            }
        }
        // The ammo stage can wear the pool out; the later stages then wait for the next day's
        // refill.
        if (Using_heavy_machinery<=0 ) return;
////////////////////////////燃料合成。
        if (cargo.getCommodityQuantity("fuel")< MaxFuelProd ) {
            // Same formula as ammo at a lower factor: pool 5, stability 7 gives 3.5 fuel per day.
            float FuelProductionSpeed = Math.min(Using_heavy_machinery, market.getSize()) * market.getStabilityValue() * 0.1f;
            if (Producting_Fuel_Storage < Using_heavy_machinery) {
                // Each batch of 2 volatiles, 2 red crystal and 1 organics queues 10 fuel.
                while (Producting_Fuel_Storage < Using_heavy_machinery * 3 && checkFuelProductCargo(cargo)  ) {
                    cargo.removeCommodity("volatiles",2);
                    cargo.removeCommodity("ctb_red_crystal",2);
                    cargo.removeCommodity("organics",1);
                    Producting_Fuel_Storage += 10;
                }
            }
            float output = Math.min(FuelProductionSpeed, Producting_Fuel_Storage);
            Producting_Fuel_Storage -= output;
            fuel_output +=output;
            Using_heavy_machinery -=output*0.01f;
            if(fuel_output>1) {
                cargo.addCommodity("fuel", (int)fuel_output);
                fuel_output-=(int)fuel_output;
            }
        }
        if (Using_heavy_machinery<=0 ) return;
        // Refining runs last, so ore turned into metals, organics and crystal today feeds ammo and
        // fuel batches only from the next day.
        RefCrystal(cargo);
    }
    /**
     * Consumes one ore, rare ore first; returns true only when neither kind is in storage, which
     * the caller treats as a shortage.
     */
    private boolean PickOre(CargoAPI cargo) { //优先消耗紫矿。
        //紫矿量是否够用。
        if ( cargo.getCommodityQuantity("ctb_rare_ore")>=1) {
            cargo.removeCommodity("ctb_rare_ore",1);
            PickPurple();
            return  false;
        }
        if ( cargo.getCommodityQuantity("ctb_ore")>=1) {
            cargo.removeCommodity("ctb_ore",1);
            PickBlue();
            return  false;
        }
        return true; //原料不足。
    }
    /**
     * Yields of one ordinary ore, added to the fractional accumulators: ten ores give 3 metals, 1
     * rare metal, 5 organics and 1 red crystal.
     */
    private void PickBlue() {
        n_metals +=0.3f;
        n_rarem +=0.1f;
        n_org +=0.5f;
        n_red +=0.1f;
    }
    /**
     * Rare ore yields more red crystal and rare metal and less organics than ordinary ore.
     */
    private void PickPurple() {
        n_metals +=0.3f;
        n_rarem +=0.12f;
        n_org +=0.4f;
        n_red +=0.35f;
    }
    /**
     * Fractional refining yields carried between days; RefCrystal moves only the whole part to
     * cargo.
     */
    protected float n_metals = 0;
    protected float n_rarem = 0;
    protected float n_org = 0;
    protected float n_red = 0;
    private void RefCrystal(CargoAPI cargo) {
        //红色晶体库存过多时停止精炼。
        if (cargo.getCommodityQuantity("ctb_red_crystal")>200*(market.getSize()-2)) return;
        // Ores per day are 5*(min(pool, size) - 1): pool 5, size 5 refines up to 20 ores, while
        // pool below 2 refines none.
        int Refnum =  (int)Math.min(Using_heavy_machinery , market.getSize()) -1;
        for (int i = 0; i < Refnum*5; i++) {
            boolean shortage = PickOre(cargo);
            if (shortage) break;
        }
        // Each whole unit added to cargo wears the pool by 0.01, as production does.
        if (n_metals>=1 ) {
            int num = (int) n_metals;
            cargo.addCommodity("metals", num);
            Using_heavy_machinery -=num*0.01f;
            n_metals -=num;
        }
        if (n_org>=1 ) {
            int num = (int) n_org;
            cargo.addCommodity("organics", num);
            Using_heavy_machinery -=num*0.01f;
            n_org -=num;
        }
        if (n_rarem>=1 ) {
            int num = (int) n_rarem;
            cargo.addCommodity("rare_metals", num);
            Using_heavy_machinery -=num*0.01f;
            n_rarem -=num;
        }
        if (n_red>=1 ) {
            int num = (int) n_red;
            cargo.addCommodity("ctb_red_crystal", num);
            Using_heavy_machinery -=num*0.01f;
            n_red -=num;
        }
    }

    private boolean checkFuelProductCargo(CargoAPI cargo) {

        // A local supply skips the stock check; without one, more than 2 red crystal must be
        // stored, while 2 volatiles and 1 organics are enough.
        if( !checkSupply("ctb_red_crystal") && cargo.getCommodityQuantity("ctb_red_crystal")<=2) {
            return false;
        }
        if( !checkSupply("volatiles") && cargo.getCommodityQuantity("volatiles")<2) return false;
        if( !checkSupply("organics") && cargo.getCommodityQuantity("organics")<1) return false;
        return true;

    }

    private boolean checkAmmoProductCargo(CargoAPI cargo) {
        if(!checkSupply("metals") && cargo.getCommodityQuantity("metals")<8) return false;
        // Red crystal is always checked in storage, with no local supply exemption, unlike the
        // other three inputs.
        if (cargo.getCommodityQuantity("ctb_red_crystal")<8) return false;
        if(!checkSupply("rare_metals") && cargo.getCommodityQuantity("rare_metals")<1) return false;
        if(!checkSupply("organics") && cargo.getCommodityQuantity("organics")<4) return false;
        return true;
    }


    private boolean checkSupply(String CommodityId) {  //本地有设施提供该商品时为true。
        for (Industry industry : market.getIndustries()) {
            if (industry == null)  continue;
            // An industry counts as supplying the commodity when its supply quantity for it has
            // modifiers or is negative; industries with an unmodified, non-negative quantity are
            // passed over.
            if(industry.getSupply(CommodityId).getQuantity().isUnmodified() && !industry.getSupply(CommodityId).getQuantity().isNegative() ) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns how much was available up to num: with 3 in stock and num 5 it returns 3, and with
     * none it returns 0; when remove is set the returned amount is also taken from cargo.
     */
    private float getCargoNum(CargoAPI cargo, String id, float num, boolean remove) {
        float a = 0;
        if( cargo.getCommodityQuantity(id)>=num ){
            if (remove) cargo.removeCommodity(id, num);
            return num;
        }
        else if ( cargo.getCommodityQuantity(id) > 0){
            a = cargo.getCommodityQuantity(id);
            if (remove) cargo.removeCommodity(id, a);
        }
        return a;
    }

    protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, IndustryTooltipMode mode) {
        float opad = 10.0F;
        tooltip.addPara("这条个人生产线允许调用本地设施产出的资源 晶矿石和本地无产出的材料将消耗你个人仓库的库存。", opad);
        CargoAPI cargo = this.market.getSubmarket("storage").getCargo();
        // Status lines appear only on a market that has the ctb_erosionprod industry, outside the
        // add-industry preview and after construction finishes.
        if (this.market.hasIndustry("ctb_erosionprod") && mode != IndustryTooltipMode.ADD_INDUSTRY) {
            if (isBuilding()) return;
            tooltip.addPara("势力内每支舰队获得配给： \n %s单位 %s \n %s单位 %s", 
                    opad, 
                    Misc.getHighlightColor(), 
                    new String[] {"24", Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName(), "10", Global.getSettings().getCommoditySpec("ctb_red_crystal").getName() });
            if (cargo.getCommodityQuantity("ctb_red_crystal") <8) tooltip.addPara("红色提纯晶体储备不足", Misc.getNegativeHighlightColor(), opad);
            else tooltip.addPara("正在使用库存红色提纯晶体", opad);
            if (cargo.getCommodityQuantity("ctb_ore") > 1 || cargo.getCommodityQuantity("ctb_rare_ore") > 1) tooltip.addPara("正在使用库存晶体矿石", opad);
            else tooltip.addPara("晶体矿储备不足", Misc.getNegativeHighlightColor(), opad);
            if ( !checkSupply("volatiles")) {
                if (cargo.getCommodityQuantity("volatiles") <2) tooltip.addPara("挥发物储备不足", Misc.getNegativeHighlightColor(), opad);
                else tooltip.addPara("正在使用库存挥发物", opad);
            } else tooltip.addPara("挥发物供应充足", Misc.getStoryOptionColor(), opad);
            if ( !checkSupply("organics")) {
                if (cargo.getCommodityQuantity("organics") <2) tooltip.addPara("有机物储备不足", Misc.getNegativeHighlightColor(), opad);
                else tooltip.addPara("正在使用库存有机物", opad);
            } else tooltip.addPara("有机物供应充足", Misc.getStoryOptionColor(), opad);
            if ( !checkSupply("metals")) {
                if (cargo.getCommodityQuantity("metals") <8) tooltip.addPara("金属储备不足", Misc.getNegativeHighlightColor(), opad);
                else tooltip.addPara("正在使用库存金属", opad);
            } else tooltip.addPara("金属供应充足", Misc.getStoryOptionColor(), opad);
            if ( !checkSupply("rare_metals")) {
                if (cargo.getCommodityQuantity("rare_metals") <1) tooltip.addPara("稀有金属储备不足", Misc.getNegativeHighlightColor(), opad);
                else tooltip.addPara("正在使用库存稀有金属", opad);
            } else tooltip.addPara("稀有金属供应充足", Misc.getStoryOptionColor(), opad);
            if ( !checkSupply("heavy_machinery")) {
                // Flags machinery as short below 8 in storage, a threshold separate from the
                // size-based draw in advance.
                if (cargo.getCommodityQuantity("heavy_machinery") <8) tooltip.addPara("重型机械储备不足", Misc.getNegativeHighlightColor(), opad);
                else tooltip.addPara("正在使用库存重型机械", opad);
            } else tooltip.addPara("重型机械供应充足", Misc.getStoryOptionColor(), opad);
            
            if (Using_heavy_machinery == 0) tooltip.addPara("生产线重型机械耗尽，停止生产", Misc.getNegativeHighlightColor(), opad);
            else {
                // Rates repeat the formulas in advance so the tooltip matches what the next tick
                // produces.
                float productionSpeed = Math.min(Using_heavy_machinery, market.getSize()) * market.getStabilityValue() * 0.25f;
                float FuelProductionSpeed = Math.min(Using_heavy_machinery, market.getSize()) * market.getStabilityValue() * 0.1f;
                float storage = Producting_Storage;
                float fstorage = Producting_Fuel_Storage;
                // Queued amounts above 1 are truncated for display; smaller fractions are shown as
                // they are.
                if (storage>1) storage = (int)storage;
                if (fstorage>1) fstorage = (int) fstorage;
                // Same ore count as RefCrystal, replaced by a stop message when red crystal is
                // over its limit.
                int Refnum =  (int)Math.min(Using_heavy_machinery , market.getSize()) -1;
                Refnum *=5;
                String Ref_String = "每日最多精炼" +Refnum +"单位晶体矿石。";
                if (cargo.getCommodityQuantity("ctb_red_crystal")>200*(market.getSize()-2)) Ref_String = Global.getSettings().getCommoditySpec("ctb_red_crystal").getName()+"库存积压过多，停止晶矿精炼。";
                tooltip.addPara("当前产量\n" 
                        + Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName() 
                        + (int)Math.max(productionSpeed,storage) + "/天 最多存储" + 100*this.market.getSize()+"单位。\n" 
                        + Global.getSettings().getCommoditySpec("fuel").getName() 
                        + Math.max(FuelProductionSpeed,fstorage) +"/天 最多存储" + 500*(market.getSize()-1)+"单位。\n"+Ref_String 
                        ,opad);
            }
        }
    }
}
