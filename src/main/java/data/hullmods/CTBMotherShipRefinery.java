/*
 * Refinery is a per-member production object implementing CTBMotherShipFactory.CTBMothershipFac:
 * advance returns early for mothballed ships or zero days and does nothing further, and remove is
 * empty. oreRefining loads heavy machinery from cargo into a fractional stock and stops when that
 * stock is zero.
 */
package data.hullmods;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;

public class CTBMotherShipRefinery extends BaseHullMod {

    private class Refinery implements CTBMotherShipFactory.CTBMothershipFac{

        final FleetMemberAPI member;

        private static final int MIN_HEAVY_MACHINERY_STORAGE = 10;

        public Refinery(FleetMemberAPI member) {
            this.member = member;
        }

        @Override
        public void advance(float days) {
            if(member.isMothballed()) return;
            if(days == 0f) return;
        }

        @Override
        public void remove() {

        }

        /**
         * True when free cargo capacity is at least need.
         */
        private boolean checkCargoSpace(int need, CargoAPI cargo){
            return cargo.getMaxCapacity() - cargo.getSpaceUsed() >= need;
        }

        //矿石提炼
        private float heavyMachine_OR = 0f;

        private String Refining = null;
        private static final float HEAVY_MACHINERY_NEEDED = 30f;
        private float outputMetals = 0f;
        private float outputRareMetals = 0f;
        private float outputOrganics = 0f;
        private float outputRedOres = 0f;


        private void oreRefining(CargoAPI cargo, float days){
            // One unit is loaded per call while stock is at most 30, so it can reach 31.
            if (heavyMachine_OR <= HEAVY_MACHINERY_NEEDED && cargo.getCommodityQuantity(Commodities.HEAVY_MACHINERY) >= 1){
                cargo.removeCommodity(Commodities.HEAVY_MACHINERY, 1f);
                heavyMachine_OR += 1f;
            }

            if(heavyMachine_OR == 0f) return;

            float heavyMachine_OR_Loss = 0f;
            if(cargo.getCommodityQuantity("ctb_rare_ore") > 1.0F){
            }
        }
    }
}
