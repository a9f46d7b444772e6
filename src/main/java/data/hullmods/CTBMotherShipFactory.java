/*
 * Runs production on player-fleet ships carrying this hull mod: flux capacitors enable a line that
 * turns metals and rare metals into heavy machinery and turns metals, volatiles, organics and food
 * into supplies, while flux vents enable a line that turns volatiles into fuel. advanceInCampaign
 * registers or unregisters a Factory per fleet member in one FactoryRunner held by CTBObjRunner
 * under FACTORY_RUNNER_KEY. The runner converts frame time to days and advances each Factory,
 * dropping members that left the player fleet. Each Factory pulls whole units from cargo into
 * fractional internal stocks, consumes them, pays out whole units, and returns its stock when
 * removed.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;

import data.scripts.everyframe.CTBObjRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CTBMotherShipFactory extends BaseHullMod {

    /**
     * Key under which the one shared FactoryRunner is registered and later looked up in
     * CTBObjRunner.
     */
    public static final String FACTORY_RUNNER_KEY = "CTBMotherShipFactoryRunner";
    @Override
    public void advanceInCampaign(FleetMemberAPI member, float amount) {
        if(Global.getSector() == null) return;
        if(Global.getSector().isPaused()) return;
        if(Global.getSector().getPlayerFleet() == null) return;

        // Only members of the player fleet get a factory; the runner itself drops any that leave.
        if(!Global.getSector().getPlayerFleet().getMembersWithFightersCopy().contains(member)) return;

        FactoryRunner factoryRunner = getRunner();

        // Capacitors or vents decide whether the ship has a production line: at least one of
        // either registers a Factory, and losing all of both unregisters it, which returns its
        // stock to cargo.
        if(!factoryRunner.hasFac(member)){
            if (member.getVariant().getNumFluxCapacitors() > 0 || member.getVariant().getNumFluxVents() > 0){
                factoryRunner.addFac(member, new Factory(member));
            }
        }else{
            if (member.getVariant().getNumFluxCapacitors() == 0 && member.getVariant().getNumFluxVents() == 0){
                factoryRunner.removeFac(member);
            }
        }
    }

    /**
     * Production state for one fleet member; every stock is fractional and is filled from cargo
     * one whole unit at a time, so leftovers carry over between calls.
     */
    private class Factory implements CTBMothershipFac{
        @Override
        public void remove() {
            // Stock from both lines goes back to the player fleet's cargo.
            removeFuelFactory(Global.getSector().getPlayerFleet().getCargo());
            removeSupplyFactory(Global.getSector().getPlayerFleet().getCargo());
        }

        final FleetMemberAPI member;

        /**
         * Used twice: heavy machinery is only made while cargo holds fewer than this many, and
         * both the heavy machinery and supply steps need at least this much free cargo space.
         */
        private static final int MIN_HEAVY_MACHINERY_STORAGE = 10;
        //补给品
        private float heavyMachine_HI = 0f;
        /**
         * Raw materials already pulled out of cargo for the supply line; heavyMachine_HI above is
         * the loaded machinery that sets its output rate.
         */
        private float metalStorage_HI = 0f;
        private float rareMetalStorage_HI = 0f;
        private float volatilesStorage_HI = 0f;
        private float organicsStorage_HI = 0f;
        private float foodStorage_HI = 0f;

        /**
         * Cap used for output: loading continues while stock is at most 30, so it can reach 31,
         * but only 30 counts toward speed.
         */
        private static final float HEAVY_MACHINERY_NEEDED_HI = 30f;
        private float producting_HM = 0f;

        private float producting_Supplies = 0f;
        /**
         * Tracks whether the zero supplies-per-month multiplier keyed by this hull mod's id is on,
         * so it is applied and removed at most once each.
         */
        private boolean hasBuff = false;
        private void clearBuff(){
            if(hasBuff){
                member.getStats().getSuppliesPerMonth().unmodify(spec.getId());
                hasBuff = false;
            }
        }
        private void heavyIndustry(CargoAPI cargo, float days){
            if(heavyMachine_HI <= HEAVY_MACHINERY_NEEDED_HI && cargo.getCommodityQuantity(Commodities.HEAVY_MACHINERY) >= 1){
                cargo.removeCommodity(Commodities.HEAVY_MACHINERY, 1f);
                heavyMachine_HI += 1f;
            }

            // With no machinery loaded the line stops and the upkeep multiplier is dropped.
            if(heavyMachine_HI == 0f) { clearBuff(); return; }

            float heavyMachine_HI_Loss = 0f;
            if(cargo.getCommodityQuantity(Commodities.HEAVY_MACHINERY) < MIN_HEAVY_MACHINERY_STORAGE && checkCargoSpace(MIN_HEAVY_MACHINERY_STORAGE, cargo)){
                // Example: 10 loaded machinery over 1 day gives speed 1, needing 2.5 metals and
                // 0.5 rare metals; the loops pull 3 and 1 whole units, 0.5 of each stays in stock
                // after the step, and 1 heavy machinery is paid out.
                float productSpeed = Math.min(heavyMachine_HI, HEAVY_MACHINERY_NEEDED_HI) * 0.1F * days;
                float using_metals = 2.5F * productSpeed;
                float using_rare_metals = 0.5F * productSpeed;
                while(metalStorage_HI < using_metals && cargo.getCommodityQuantity(Commodities.METALS) >= 1.0F) {
                    cargo.removeCommodity(Commodities.METALS, 1.0F);
                    metalStorage_HI += 1.0F;
                }
                while(rareMetalStorage_HI < using_rare_metals && cargo.getCommodityQuantity(Commodities.RARE_METALS) >= 1.0F) {
                    cargo.removeCommodity(Commodities.RARE_METALS, 1.0F);
                    rareMetalStorage_HI += 1.0F;
                }
                if (metalStorage_HI >= using_metals && rareMetalStorage_HI > using_rare_metals){
                    metalStorage_HI -= using_metals;
                    rareMetalStorage_HI -= using_rare_metals;
                    // Each completed step wears away 1% of its speed from loaded machinery,
                    // applied at the end of the method.
                    heavyMachine_HI_Loss += productSpeed * 0.01F;
                    producting_HM += productSpeed;
                }
                while(producting_HM >= 1.0F) {
                    producting_HM -= 1.0F;
                    cargo.addCommodity(Commodities.HEAVY_MACHINERY, 1.0F);
                }
            }

            // Target supply stock scales with cargo capacity and capacitors, e.g. 1000 capacity
            // and 5 capacitors give 100.
            float SUPPLIES_NEEDED = (cargo.getMaxCapacity() * member.getVariant().getNumFluxCapacitors())/50f;
            // The hull's own monthly supply use, prorated to this step's days.
            float using = member.getHullSpec().getSuppliesPerMonth() * days/30f;
            // The line also runs while the internal buffer cannot cover this ship's upkeep, even
            // once cargo has reached the target.
            if (cargo.getSupplies() < SUPPLIES_NEEDED || producting_Supplies < using){
                if (checkCargoSpace(MIN_HEAVY_MACHINERY_STORAGE, cargo)){
                    // Ten times the heavy machinery rate: 10 machinery over 1 day yield 10
                    // supplies from 70 metals and 10 each of volatiles, organics and food.
                    float productSpeed = Math.min(heavyMachine_HI, HEAVY_MACHINERY_NEEDED_HI) * days;
                    float using_metals = 7F * productSpeed;
                    float using_volatiles = productSpeed;
                    float using_organics = productSpeed;
                    float using_food = productSpeed;
                    while(metalStorage_HI < using_metals && cargo.getCommodityQuantity(Commodities.METALS) >= 1.0F) {
                        cargo.removeCommodity(Commodities.METALS, 1.0F);
                        metalStorage_HI += 1.0F;
                    }
                    while(volatilesStorage_HI < using_volatiles && cargo.getCommodityQuantity(Commodities.VOLATILES) >= 1.0F) {
                        cargo.removeCommodity(Commodities.VOLATILES, 1.0F);
                        volatilesStorage_HI += 1.0F;
                    }
                    while(organicsStorage_HI < using_organics && cargo.getCommodityQuantity(Commodities.ORGANICS) >= 1.0F) {
                        cargo.removeCommodity(Commodities.ORGANICS, 1.0F);
                        organicsStorage_HI += 1.0F;
                    }
                    while(foodStorage_HI < using_food && cargo.getCommodityQuantity(Commodities.FOOD) >= 1.0F) {
                        cargo.removeCommodity(Commodities.FOOD, 1.0F);
                        foodStorage_HI += 1.0F;
                    }
                    if (metalStorage_HI >= using_metals && volatilesStorage_HI >= using_volatiles && organicsStorage_HI >= using_organics && foodStorage_HI >= using_food){
                        metalStorage_HI -= using_metals;
                        volatilesStorage_HI -= using_volatiles;
                        organicsStorage_HI -= using_organics;
                        foodStorage_HI -= using_food;
                        heavyMachine_HI_Loss += productSpeed * 0.01F;
                        producting_Supplies += productSpeed;
                    }
                    // Only the surplus above one step's upkeep is paid out as whole supplies, so
                    // the buffer keeps enough for the check below.
                    while(producting_Supplies >= 1.0F && producting_Supplies >= using + 1.0F){
                        producting_Supplies -=1.0F;
                        cargo.addCommodity(Commodities.SUPPLIES, 1.0F);
                    }
                }
            }

            // Covered upkeep is taken from the buffer and the ship's supply use is multiplied by
            // zero; otherwise the multiplier is removed.
            if (producting_Supplies >= using){
                producting_Supplies -= using;
                if(!hasBuff){
                    member.getStats().getSuppliesPerMonth().modifyMult(spec.getId(), 0f);
                    hasBuff = true;
                }
            }else{
                clearBuff();
            }

            // Machinery wear is floored at zero so the stock never turns negative.
            heavyMachine_HI = Math.max(0f, heavyMachine_HI - heavyMachine_HI_Loss);

        }

        private boolean checkCargoSpace(int need, CargoAPI cargo){
            return cargo.getMaxCapacity() - cargo.getSpaceUsed() >= need;
        }

        //燃料产线储存
        private float heavyMachine_FP = 0f;
        private float rareMetalStorage_FP = 0f;
        private float volatilesStorage_FP = 0f;

        private float productingFuel = 0f;

        /**
         * The fuel line runs off loaded machinery and a rare-metal stock, each loaded one unit per
         * call, up to 11 and 10 respectively.
         */
        private static final float HEAVY_MACHINERY_NEEDED_FP = 10f;
        private void fuelProduct(CargoAPI cargo, float days){
            float heavyMachine_FP_Loss = 0f;
            if(heavyMachine_FP <= HEAVY_MACHINERY_NEEDED_FP && cargo.getCommodityQuantity(Commodities.HEAVY_MACHINERY) >= 1){
                cargo.removeCommodity(Commodities.HEAVY_MACHINERY, 1f);
                heavyMachine_FP += 1f;
            }

            if(rareMetalStorage_FP < HEAVY_MACHINERY_NEEDED_FP && cargo.getCommodityQuantity(Commodities.RARE_METALS) >= 1){
                cargo.removeCommodity(Commodities.RARE_METALS, 1f);
                rareMetalStorage_FP += 1f;
            }

            // Both stocks must be non-zero, since the rate uses the smaller of them.
            if(heavyMachine_FP == 0f || rareMetalStorage_FP == 0f) return;

            // Target fuel scales with max fuel and vents, e.g. 500 max fuel and 4 vents give 40.
            float FUEL_NEEDED = (cargo.getMaxFuel() * member.getVariant().getNumFluxVents())/50f;
            if(cargo.getFuel() < FUEL_NEEDED){
                // Example: 10 machinery and 10 rare metals over 1 day give 120 fuel for 15
                // volatiles, and the rare-metal stock drops by 2.4.
                float productSpeed = Math.min(heavyMachine_FP, rareMetalStorage_FP) * days * 12F;
                float using_volatiles = productSpeed * 0.125F;
                while(volatilesStorage_FP < using_volatiles && cargo.getCommodityQuantity(Commodities.VOLATILES) >= 1.0F) {
                    cargo.removeCommodity(Commodities.VOLATILES, 1.0F);
                    volatilesStorage_FP+=1.0F;
                }

                if (volatilesStorage_FP >= using_volatiles){
                    volatilesStorage_FP -= using_volatiles;
                    heavyMachine_FP_Loss = productSpeed * 0.005F;
                    rareMetalStorage_FP -= productSpeed * 0.02F;
                    productingFuel += productSpeed;
                }
                while(productingFuel >= 1f){
                    // Only the integer part is added, leaving a fraction below one, so the loop
                    // body runs once.
                    cargo.addFuel((int) productingFuel);
                    productingFuel -= (int) productingFuel;
                }
            }
        }

        /**
         * Returns the whole-unit part of each stock above one to cargo, then zeroes it; fractional
         * buffers and the upkeep multiplier are cleared too.
         */
        private void removeSupplyFactory(CargoAPI cargo){

            if(heavyMachine_HI > 1f) cargo.addCommodity(Commodities.HEAVY_MACHINERY, (int) heavyMachine_HI);
            heavyMachine_HI = 0f;

            if(metalStorage_HI > 1f) cargo.addCommodity(Commodities.METALS, (int) metalStorage_HI);
            metalStorage_HI = 0f;

            if(rareMetalStorage_HI > 1f) cargo.addCommodity(Commodities.RARE_METALS, (int) rareMetalStorage_HI);
            rareMetalStorage_HI = 0f;

            if(volatilesStorage_HI > 1f) cargo.addCommodity(Commodities.VOLATILES, (int) volatilesStorage_HI);
            volatilesStorage_HI = 0f;

            if(organicsStorage_HI > 1f) cargo.addCommodity(Commodities.ORGANICS, (int) organicsStorage_HI);
            organicsStorage_HI = 0f;

            if(foodStorage_HI > 1f) cargo.addCommodity(Commodities.FOOD, (int) foodStorage_HI);
            foodStorage_HI = 0f;

            producting_HM = 0f;
            producting_Supplies = 0f;
            clearBuff();
        }

        /**
         * Same return of whole units for the fuel line's stocks; the unpaid fuel fraction is
         * dropped.
         */
        private void removeFuelFactory(CargoAPI cargo){
            if(heavyMachine_FP > 1f) cargo.addCommodity(Commodities.HEAVY_MACHINERY, (int) heavyMachine_FP);
            heavyMachine_FP = 0f;

            if(rareMetalStorage_FP > 1f) cargo.addCommodity(Commodities.RARE_METALS, (int) rareMetalStorage_FP);
            rareMetalStorage_FP = 0f;

            if(volatilesStorage_FP > 1f) cargo.addCommodity(Commodities.VOLATILES, (int) volatilesStorage_FP);
            volatilesStorage_FP = 0f;

            productingFuel = 0f;
        }

        public Factory(FleetMemberAPI member) {
            this.member = member;
        }

        @Override
        public void advance(float days) {
            // Mothballed ships and paused frames, where the runner passes zero days, produce
            // nothing.
            if(member.isMothballed()) return;
            if(days == 0f) return;

            // Production reads and writes the cargo of the fleet the member belongs to; without
            // capacitors the upkeep multiplier is dropped.
            if(member.getVariant().getNumFluxCapacitors() > 0) heavyIndustry(member.getFleetData().getFleet().getCargo(),days);
            else clearBuff();
            if(member.getVariant().getNumFluxVents() > 0) fuelProduct(member.getFleetData().getFleet().getCargo(),days);
        }
    }

    /**
     * Creates and registers the runner on first use and returns the registered one afterwards, so
     * all calls share one map.
     */
    public FactoryRunner getRunner() {
        if(!CTBObjRunner.getInstance().hasRunner(FACTORY_RUNNER_KEY)){
            FactoryRunner runner = new FactoryRunner();
            CTBObjRunner.getInstance().addRunner(runner);
            return runner;
        }else{
            return (FactoryRunner) CTBObjRunner.getInstance().getRunner(FACTORY_RUNNER_KEY);
        }
    }

    public interface CTBMothershipFac{
        void advance(float days);
        void remove();
    }

    public class FactoryRunner implements CTBObjRunner.CTBRunner {

        public final Map<FleetMemberAPI, CTBMothershipFac> facMap = new HashMap<>();
        public final Map<FleetMemberAPI, CTBMothershipFac> RefMap = new HashMap<>();

        @Override
        public String getId() {
            return FACTORY_RUNNER_KEY;
        }

        @Override
        public void advance(float amount) {
            if(Global.getSector() == null) return;

            CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();

            if(playerFleet == null) return;

            // Days stay zero while the sector is paused, which each Factory treats as no work.
            float days = 0f;

            if (!Global.getSector().isPaused()) {
                days = Global.getSector().getClock().convertToDays(amount);
            }

            // Departed members are gathered first and removed after the loop, since removing from
            // facMap while iterating its key set would throw.
            Set<FleetMemberAPI> remove = new HashSet<>();

            for(FleetMemberAPI member : facMap.keySet()){
                if(!playerFleet.getMembersWithFightersCopy().contains(member)){
                    remove.add(member);
                }else{
                    facMap.get(member).advance(days);
                }
            }

            if (!remove.isEmpty()){
                for(FleetMemberAPI member : remove){
                    removeFac(member);
                }
            }
        }

        @Override
        public boolean shouldRemove() {
            // Never asks to be unregistered, so the runner persists once created.
            return false;
        }

        @Override
        public void whenRemove() {

        }

        public void addFac(FleetMemberAPI member, CTBMothershipFac fac){
            facMap.put(member, fac);
        }

        public boolean hasFac(FleetMemberAPI member){
            return facMap.containsKey(member);
        }

        public void removeFac(FleetMemberAPI member){
            // remove() runs before the entry is dropped so stored goods are returned.
            if (facMap.containsKey(member)) facMap.get(member).remove();
            facMap.remove(member);
        }
    }
}
