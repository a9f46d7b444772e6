/*
 * Lets player-fleet ships carrying repair drone weapons spend their own combat readiness on other
 * fleet members in the campaign. Every quarter day, a carrier counts its drone weapons, plus five
 * for CTBDroneCarrier, as service slots. It then walks the fleet, repairing damaged ships or
 * restoring CR to ships without this mod, and uses one slot and some of its own CR per service.
 * Fitting is limited to ships with a drone weapon and to fewer than four carriers in the player
 * fleet.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CTBSupplyDroneUnit extends BaseHullMod {
    /**
     * Weapon IDs that count as repair drones, both for service slots and for fitting checks.
     */
    private final static Set<String> weapons = new HashSet<>();
    /**
     * Per hull size of the served ship, the repair fraction or CR restored per day of service.
     */
    private static final Map<ShipAPI.HullSize, Float> RepairSpeed = new HashMap<>();
    /**
     * Per hull size of the carrier, the CR the carrier pays per day of service.
     */
    private static final Map<ShipAPI.HullSize, Float> CRLossRate = new HashMap<>();

    static {
        //船插的武器列表。
        weapons.add("ctb_repaircarrier");
        weapons.add("ctb_repairlauncher");

        //维修速度
        RepairSpeed.put(ShipAPI.HullSize.FRIGATE, 0.12f);
        RepairSpeed.put(ShipAPI.HullSize.DESTROYER, 0.08f);
        RepairSpeed.put(ShipAPI.HullSize.CRUISER, 0.04f);
        RepairSpeed.put(ShipAPI.HullSize.CAPITAL_SHIP, 0.02f);

        CRLossRate.put(ShipAPI.HullSize.FRIGATE, 0.06f);
        CRLossRate.put(ShipAPI.HullSize.DESTROYER, 0.04f);
        CRLossRate.put(ShipAPI.HullSize.CRUISER, 0.02f);
        CRLossRate.put(ShipAPI.HullSize.CAPITAL_SHIP, 0.01f);
    }


    /**
     * One quarter-day timer per fleet member, created on first use and kept in a static map.
     */
    private static final Map<FleetMemberAPI, IntervalUtil> map = new HashMap<>();

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
    }

    @Override
    public void advanceInCampaign(FleetMemberAPI member, float amount) {
        // Only ships in the player's fleet provide service.
        if (member.getFleetData().getFleet() != Global.getSector().getPlayerFleet()) {
            return;
        }
        IntervalUtil iter = map.get(member);
        ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();
        int num = 0;
        ShipVariantAPI variant = member.getVariant();
        Collection<String> slots = variant.getFittedWeaponSlots();
        //计数：
        for (String slot : slots) {
            if (slot != null && variant.getWeaponId(slot) != null && weapons.contains(variant.getWeaponId(slot))) {
                num++;
            }
        }
        // CTBDroneCarrier, fitted or permanent, adds five service slots on top of the fitted drone
        // weapons.
        if (variant.getHullMods().contains("CTBDroneCarrier") || variant.getPermaMods().contains("CTBDroneCarrier"))
            num += 5;
        if (iter == null) {
            // A fixed 0.25-day interval; the 0.25 factors below scale the daily rates to one
            // interval.
            iter = new IntervalUtil(0.25f, 0.25f);
            map.put(member, iter);
        }

        float days = Global.getSector().getClock().convertToDays(amount);

        iter.advance(days);
        if (iter.intervalElapsed()) {
            List<FleetMemberAPI> members = member.getFleetData().getMembersListWithFightersCopy();

            for (FleetMemberAPI mbr : members) {
                if (mbr.isFighterWing()) {
                    continue;
                }
                // Returning ends the whole pass, so service stops as soon as the slots run out or
                // the carrier's CR falls below its full-day loss rate.
                if (num == 0||member.getRepairTracker().getCR()<CRLossRate.get(hullSize)) {
                    return;
                }

                if (!mbr.getRepairTracker().isSuspendRepairs() && !mbr.isMothballed()) {
                    if (mbr.getStatus().needsRepairs()) {
                        // A destroyer carrier serving a damaged frigate repairs 0.12 × 0.25 = 0.03
                        // of the damage and pays 0.04 × 0.25 = 0.01 CR.
                        float repair = RepairSpeed.get(mbr.getHullSpec().getHullSize()) * 0.25f;
                        mbr.getStatus().repairFraction(repair);
                        member.getRepairTracker().setCR(member.getRepairTracker().getCR() - CRLossRate.get(hullSize) * 0.25f);
                        num--;
                    } else {
                        // CR is restored only to ships below max CR that lack this mod, and only
                        // while the fleet has at least its minimum crew.
                        if (mbr.getRepairTracker().getMaxCR() > mbr.getRepairTracker().getCR() && !mbr.getVariant().hasHullMod("CTBSupplyDroneUnit") && mbr.getFleetData().getFleet().getCargo().getCrew() >= mbr.getFleetData().getMinCrew()) {
                            // CR service uses a 0.1 factor: a cruiser gains 0.004 CR, and the
                            // carrier pays a tenth of its daily loss rate.
                            float crrepair = RepairSpeed.get(mbr.getHullSpec().getHullSize()) * 0.1f;
                            mbr.getRepairTracker().setCR(Math.min(mbr.getRepairTracker().getCR() + crrepair, mbr.getRepairTracker().getMaxCR()));
                            member.getRepairTracker().setCR(member.getRepairTracker().getCR() - CRLossRate.get(hullSize) * 0.1f);
                            num--;
                        }
                    }
                }

            }


        }
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        //检测舰船是否具有维护工具
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon != null && weapons.contains(weapon.getId())) {
                int num = 0;
                // With no player fleet there is no limit to check, so any ship with a drone weapon
                // qualifies.
                if (Global.getSector().getPlayerFleet()==null) return true;
                List<FleetMemberAPI> members = Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy();
                for (FleetMemberAPI member : members) {
                    if (member.getVariant().hasHullMod("CTBSupplyDroneUnit"))
                        num++;
                }
                // Allowed only while fewer than four fleet members already carry this mod.
                return num < 4;
            }
        }
        return false;
    }

    public String getUnapplicableReason(ShipAPI ship) {
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon != null && weapons.contains(weapon.getId())) {
                int num = 0;
                if (Global.getSector().getPlayerFleet()==null) return null;
                List<FleetMemberAPI> members = Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy();
                for (FleetMemberAPI member : members) {
                    if (member.getVariant().hasHullMod("CTBSupplyDroneUnit"))
                        num++;
                }
                // The limit message comes back once four or more members carry the mod; every
                // other path ends at the no-drone message below.
                if (num >= 4) return "已达到安装数量上限";
            }
        }
        return "未装备维修无人机";
    }



    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        int num = 0;
        if (ship==null) return null;
        List<WeaponAPI> wps = ship.getAllWeapons();
        for (WeaponAPI wp:wps){
            // Counts drone weapons the same way as the campaign pass, so the tooltip shows the
            // same slot count.
            if (weapons.contains(wp.getId())) num++;
        }
        if (ship.getVariant().getHullMods().contains("CTBDroneCarrier") || ship.getVariant().getPermaMods().contains("CTBDroneCarrier"))
            num += 5;
        String warn = "";
        String p1 = "该舰最多可以同时为";
        String p2 = "艘飞船提供额外维护";
        String p3 = ""+num;
        // Without a fleet member and fleet data, the text becomes the campaign-only notice; with
        // low crew, a warning is added.
        if (ship.getFleetMember()!=null && ship.getFleetMember().getFleetData()!=null){
            if (ship.getFleetMember().getFleetData().getFleet().getCargo().getCrew() < ship.getFleetMember().getFleetData().getMinCrew()){
                warn = "\n船员不足，无法提供额外的战备值恢复。";
            }
        }else{
            p1 = "";
            p2 = "";
            p3 = "";
            warn = "非生涯模式无效";
        }
        if (index == 0) return p1 + p3+p2+warn;
        else return null;
    }

}
