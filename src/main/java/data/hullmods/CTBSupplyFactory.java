/*
 * Runs per-ship production lines for ships in the player's fleet that carry this hull mod. The
 * lines turn cargo commodities into supplies, erosion ammo, fuel, or refined metals and
 * byproducts. advanceInCampaign drives them once per in-game day: it creates one data object per
 * member for each enabling hull mod present and calls that object's advance with the fleet cargo.
 * Installed heavy machinery is mirrored into per-fleet memory maps, so a newly created data object
 * can read its count back. Every 30 days, a sweep drops state for members that no longer carry
 * this mod. Tooltip helpers render each line's status.
 */
package data.hullmods;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.scripts.CTBModPlugin;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hull mod whose campaign tick owns four static registries of production-line state, keyed by
 * fleet member; the static maps are shared by every ship that uses this mod.
 */
public class CTBSupplyFactory extends BaseHullMod {
    /**
     * Per-member one-day timer that gates production ticks.
     */
    public static final Map<FleetMemberAPI, IntervalUtil> map = new HashMap<>();
    /**
     * Per-member 30-day timer that triggers the stale-entry sweep in advanceInCampaign.
     */
    public static final Map<FleetMemberAPI, IntervalUtil> map2 = new HashMap<>();
    /**
     * Live production-line objects, one map per line type; an entry exists only while the matching
     * enabling hull mod is present, or until the 30-day sweep removes it.
     */
    public static final Map<FleetMemberAPI, CTBSupplyFactory.SFactoryData> facMap = new HashMap<>();
    public static final Map<FleetMemberAPI, CTBSupplyFactory.EFactoryData> EfacMap = new HashMap<>();
    public static final Map<FleetMemberAPI, CTBSupplyFactory.FFactoryData> FfacMap = new HashMap<>();
    public static final Map<FleetMemberAPI, CTBSupplyFactory.OreRefineryData> OrefMap = new HashMap<>();
    /**
     * Starts true so no sweep runs until a 30-day interval has elapsed; cleared by that interval
     * and set back to true as soon as the sweep runs.
     */
    boolean checked = true;
    /**
     * Used by the erosion line as its cargo cap: production halts while the fleet holds this many
     * erosion ammo or more (200).
     */
    public static final int FactoryCrewRequire = 200;
    private static final int CARGO_DECREASE = 100;

    /**
     * Runs only for the player fleet's members. Timers are created lazily per member, and campaign
     * time is converted to days before advancing them. Each line then ticks once when the one-day
     * interval elapses. If a line's enabling mod has been removed, its installed heavy machinery
     * goes back to cargo before its state is dropped.
     */
    public void advanceInCampaign(FleetMemberAPI member, float amount) {
        // Early exit keeps AI fleets from running factories and from creating timer entries.
        if (member.getFleetData().getFleet() != Global.getSector().getPlayerFleet()) {return;}

        IntervalUtil iter = map.get(member);
        IntervalUtil iter2 = map2.get(member);
        // Both timers use equal min and max, so the intervals are fixed at exactly 1 and 30 days
        // with no random spread.
        if (iter == null) {
            iter = new IntervalUtil(1.0F, 1.0F);
            map.put(member, iter);
        }
        if (iter2 == null) {
            iter2 = new IntervalUtil(30.0F, 30.0F);
            map2.put(member, iter2);
        }

        // IntervalUtil is fed days rather than seconds, so the 1.0 and 30.0 bounds above are
        // in-game days.
        float days = Global.getSector().getClock().convertToDays(amount);
        iter.advance(days);
        iter2.advance(days);
        // Each of the four blocks below follows the same pattern: create the data object on first
        // sight of the enabling mod, then advance it. When the mod is gone but an object remains,
        // refund and discard it.
        if (iter.intervalElapsed()) {
            CargoAPI cargo = member.getFleetData().getFleet().getCargo();

            if (member.getVariant().hasHullMod("CTBSupplyFactoryEnable")) {
                if (!facMap.containsKey(member)) {
                    facMap.put(member, new CTBSupplyFactory.SFactoryData(member));
                }

                (facMap.get(member)).advance(cargo, member);
            } else if (facMap.get(member) != null) {
                // Refunds the installed machinery, which may be fractional after wear, as heavy
                // machinery cargo; e.g. a worn count of 9.73 returns 9.73 units.
                cargo.addCommodity("heavy_machinery", facMap.get(member).HeavyMachineNum);
                facMap.remove(member);
                // Also clears the persisted count, so re-enabling later starts from zero instead
                // of restoring the refunded machinery.
                getSFacHMMap(member, spec).remove(member);
            }

            if (member.getVariant().hasHullMod("CTBErosionFactoryEnable")) {
                if (!EfacMap.containsKey(member)) {
                    EfacMap.put(member, new CTBSupplyFactory.EFactoryData(member));
                }

                (EfacMap.get(member)).advance(cargo, member);
            } else if (EfacMap.get(member) != null) {
                cargo.addCommodity("heavy_machinery", EfacMap.get(member).HeavyMachineNum);
                EfacMap.remove(member);
                getEFacHMMap(member, spec).remove(member);
            }

            if (member.getVariant().hasHullMod("CTBFuelFactoryEnable")) {
                if (!FfacMap.containsKey(member)) {
                    FfacMap.put(member, new CTBSupplyFactory.FFactoryData(member));
                }

                (FfacMap.get(member)).advance(cargo, member);
            } else if (FfacMap.get(member) != null) {
                cargo.addCommodity("heavy_machinery", FfacMap.get(member).HeavyMachineNum);
                FfacMap.remove(member);
                getFFacHMMap(member, spec).remove(member);
            }

            if (member.getVariant().hasHullMod("CTBOreRefEnable")) {
                if (!OrefMap.containsKey(member)) {
                    OrefMap.put(member, new CTBSupplyFactory.OreRefineryData(member));
                }

                (OrefMap.get(member)).advance(cargo, member);
            } else if (OrefMap.get(member) != null) {
                cargo.addCommodity("heavy_machinery", OrefMap.get(member).HeavyMachineNum);
                OrefMap.remove(member);
                getORefHMMap(member, spec).remove(member);
            }
        }

        // When the 30-day interval fires, the sweep below runs on this same call because checked
        // is now false.
        if (iter2.intervalElapsed()) {
            checked = false;
        }

        // Sweep: any member that holds state in a registry but no longer carries this hull mod in
        // the fleet is dropped from all four registries and all four memory maps. Unlike the
        // per-mod removal above, no machinery is refunded here.
        if (!checked) {
            checked = true;
            // Members still carrying this hull mod, matched by the spec id of this mod instance.
            Set<FleetMemberAPI> checker = new HashSet<>();
            for (FleetMemberAPI mb : member.getFleetData().getMembersListCopy()) {
                if (mb != null && mb.getVariant().hasHullMod(spec.getId())) {
                    checker.add(mb);
                }
            }

            // Candidates are collected first and removed afterwards, because removing from a
            // HashMap while iterating its keySet would throw ConcurrentModificationException.
            Set<FleetMemberAPI> rm = new HashSet<>();
            for (FleetMemberAPI mb : facMap.keySet()) {
                if (!checker.contains(mb)) {
                    rm.add(mb);
                }
            }

            for (FleetMemberAPI mb : EfacMap.keySet()) {
                if (!checker.contains(mb)) {
                    rm.add(mb);
                }
            }

            for (FleetMemberAPI mb : FfacMap.keySet()) {
                if (!checker.contains(mb)) {
                    rm.add(mb);
                }
            }

            for (FleetMemberAPI mb : OrefMap.keySet()) {
                if (!checker.contains(mb)) {
                    rm.add(mb);
                }
            }

            // getXHMMap(member, spec) looks up the fleet of the member being advanced, so these
            // calls clear entries from this fleet's memory maps even for removed members.
            if (!rm.isEmpty()) {
                for (FleetMemberAPI mb : rm) {
                    facMap.remove(mb);
                    EfacMap.remove(mb);
                    FfacMap.remove(mb);
                    OrefMap.remove(mb);
                    getEFacHMMap(member, spec).remove(mb);
                    getFFacHMMap(member, spec).remove(mb);
                    getSFacHMMap(member, spec).remove(mb);
                    getORefHMMap(member, spec).remove(mb);
                }
            }
        }
    }

    /**
     * Frigates are refused outright. Outside a campaign (no player fleet) the mod is always
     * allowed. Otherwise it is allowed only when no fleet member already lists this mod among its
     * hull mods or perma-mods, which limits the player fleet to one such ship.
     */
    public boolean isApplicableToShip(ShipAPI ship) {
        if (ship.getHullSize() == ShipAPI.HullSize.FRIGATE) {
            return false;
        } else {
            int num = 0;
            if (Global.getSector().getPlayerFleet() == null) {
                return true;
            } else {
                List<FleetMemberAPI> members = Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy();

                for (FleetMemberAPI member : members) {
                    // A member with the mod in both lists is counted twice; only the count being
                    // zero matters to the result.
                    if (member.getVariant().getHullMods().contains("CTBSupplyFactory")) {
                        ++num;
                    }

                    if (member.getVariant().getPermaMods().contains("CTBSupplyFactory")) {
                        ++num;
                    }
                }

                // Any single match makes the mod inapplicable, including a match on the ship being
                // refit if it is already in the fleet.
                return num <= 0;
            }
        }
    }

    /**
     * Mirrors isApplicableToShip case by case and returns the matching reason string. It returns
     * null only when the mod would be applicable with a player fleet present.
     */
    public String getUnapplicableReason(ShipAPI ship) {
        if (ship.getHullSize() == ShipAPI.HullSize.FRIGATE) {
            return "舰体过小无法改装";
        } else {
            int num = 0;
            if (Global.getSector().getPlayerFleet() == null) {
                return "战役中无安装上限";
            } else {
                List<FleetMemberAPI> members = Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy();

                for (FleetMemberAPI member : members) {
                    if (member.getVariant().getHullMods().contains("CTBSupplyFactory")) {
                        ++num;
                    }

                    if (member.getVariant().getPermaMods().contains("CTBSupplyFactory")) {
                        ++num;
                    }
                }

                if (num > 0) {
                    return "无法安装更多生产线";
                } else {
                    return null;
                }
            }
        }
    }

    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
    }

    /**
     * Applies a flat -1 max burn while the supply, erosion, or ore-refinery line is enabled, and
     * removes the modifier otherwise. The fuel line's enabling mod is not part of this check.
     */
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // Calling unmodify each time ensures the penalty disappears when the enabling mods are
        // removed, instead of lingering from an earlier application.
        if (!ship.getVariant().hasHullMod("CTBSupplyFactoryEnable") && !ship.getVariant().hasHullMod("CTBErosionFactoryEnable") && !ship.getVariant().hasHullMod("CTBOreRefEnable")) {
            ship.getMutableStats().getMaxBurnLevel().unmodify(id);
        } else {
            ship.getMutableStats().getMaxBurnLevel().modifyFlat(id, -1.0F);
        }

    }

    /**
     * Only description slot 0 is filled, with enabled or disabled text that follows the same
     * three-mod test as the burn penalty.
     */
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        if (index == 0) {
            if (!ship.getVariant().hasHullMod("CTBSupplyFactoryEnable") && !ship.getVariant().hasHullMod("CTBErosionFactoryEnable") && !ship.getVariant().hasHullMod("CTBOreRefEnable")) {
                return "生产线未启用";
            } else {
                return "生产线已启用，最大航速 -1";
            }
        } else {
            return null;
        }
    }


    /**
     * Adds one icon row naming a commodity and highlighting it as insufficient; the commodity id
     * must exist in settings or getCommoditySpec will have nothing to return a name or icon from.
     */
    private void addCommodityShortageTooltip(TooltipMakerAPI tooltip, String commmodityId) {
        TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(commmodityId).getIconName(), 32.0F);
        text.addPara("%s 不足", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec(commmodityId).getName()});
        tooltip.addImageWithText(10.0F);
    }

    /**
     * Shows the refinery's current speed for an ore, then a product section. Plain ore and rare
     * ore each map to one metal at 100%. The two ctb ores list four products with the same ratios
     * that OreRefineryData.advance applies.
     */
    private void addOreRefiningTooltip(TooltipMakerAPI tooltip, String commmodityId, String speed) {
        TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(commmodityId).getIconName(), 32.0F);
        text.addPara("当前最大冶炼速度 %s/天", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{speed});
        tooltip.addImageWithText(10.0F);
        tooltip.addSectionHeading("产物", Alignment.TMID, 4.0F);
        // Unrecognised ids get only the speed line and an empty product heading.
        if (commmodityId.equals("ore")) {
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("metals").getIconName(), 32.0F);
            text.addPara("产出效率： %s  %s", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("metals").getName(), "100%"});
            tooltip.addImageWithText(10.0F);
        } else if (commmodityId.equals("rare_ore")) {
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("rare_metals").getIconName(), 32.0F);
            text.addPara("产出效率： %s  %s", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("rare_metals").getName(), "100%"});
            tooltip.addImageWithText(10.0F);
        } else if (commmodityId.equals("ctb_ore")) {
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("metals").getIconName(), 32.0F);
            text.addPara("产出效率： %s  %s", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("metals").getName(), "30%"});
            tooltip.addImageWithText(10.0F);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("rare_metals").getIconName(), 32.0F);
            text.addPara("产出效率： %s  %s", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("rare_metals").getName(), "10%"});
            tooltip.addImageWithText(10.0F);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("organics").getIconName(), 32.0F);
            text.addPara("产出效率： %s  %s", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("organics").getName(), "50%"});
            tooltip.addImageWithText(10.0F);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_red_crystal").getIconName(), 32.0F);
            text.addPara("产出效率： %s  %s", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("ctb_red_crystal").getName(), "10%"});
            tooltip.addImageWithText(10.0F);
        } else if (commmodityId.equals("ctb_rare_ore")) {
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("metals").getIconName(), 32.0F);
            text.addPara("产出效率： %s  %s", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("metals").getName(), "30%"});
            tooltip.addImageWithText(10.0F);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("rare_metals").getIconName(), 32.0F);
            text.addPara("产出效率： %s  %s", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("rare_metals").getName(), "12%"});
            tooltip.addImageWithText(10.0F);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("organics").getIconName(), 32.0F);
            text.addPara("产出效率： %s  %s", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("organics").getName(), "40%"});
            tooltip.addImageWithText(10.0F);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_red_crystal").getIconName(), 32.0F);
            text.addPara("产出效率： %s  %s", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("ctb_red_crystal").getName(), "35%"});
            tooltip.addImageWithText(10.0F);
        }

    }

    /**
     * Returns the supply line's persisted machinery map from the fleet's memory, creating and
     * storing an empty one on first use. Values are keyed by fleet member, and the memory key
     * embeds the spec id so each hull mod id has its own map. The other three getters are
     * identical apart from their key suffix.
     */
    private static Map<FleetMemberAPI, Float> getSFacHMMap(FleetMemberAPI member, HullModSpecAPI spec) {
        Map<FleetMemberAPI, Float> HMNum = (Map) member.getFleetData().getFleet().getMemoryWithoutUpdate().get("$" + spec.getId() + "SFacHM_Num");
        if (HMNum == null) {
            HMNum = new HashMap();
            member.getFleetData().getFleet().getMemoryWithoutUpdate().set("$" + spec.getId() + "SFacHM_Num", HMNum);
        }

        return HMNum;
    }

    private static Map<FleetMemberAPI, Float> getEFacHMMap(FleetMemberAPI member, HullModSpecAPI spec) {
        Map<FleetMemberAPI, Float> HMNum = (Map) member.getFleetData().getFleet().getMemoryWithoutUpdate().get("$" + spec.getId() + "EFacHM_Num");
        if (HMNum == null) {
            HMNum = new HashMap();
            member.getFleetData().getFleet().getMemoryWithoutUpdate().set("$" + spec.getId() + "EFacHM_Num", HMNum);
        }

        return HMNum;
    }

    private static Map<FleetMemberAPI, Float> getFFacHMMap(FleetMemberAPI member, HullModSpecAPI spec) {
        Map<FleetMemberAPI, Float> HMNum = (Map) member.getFleetData().getFleet().getMemoryWithoutUpdate().get("$" + spec.getId() + "FFacHM_Num");
        if (HMNum == null) {
            HMNum = new HashMap();
            member.getFleetData().getFleet().getMemoryWithoutUpdate().set("$" + spec.getId() + "FFacHM_Num", HMNum);
        }

        return HMNum;
    }

    private static Map<FleetMemberAPI, Float> getORefHMMap(FleetMemberAPI member, HullModSpecAPI spec) {
        Map<FleetMemberAPI, Float> HMNum = (Map) member.getFleetData().getFleet().getMemoryWithoutUpdate().get("$" + spec.getId() + "ORefHM_Num");
        if (HMNum == null) {
            HMNum = new HashMap();
            member.getFleetData().getFleet().getMemoryWithoutUpdate().set("$" + spec.getId() + "ORefHM_Num", HMNum);
        }

        return HMNum;
    }

    /**
     * Supply line. Each day it turns buffered material into supplies at a speed equal to the
     * installed heavy machinery, capped by hull size. It wears that machinery down in proportion
     * to the leftover fractional output and refills the buffer from cargo in fixed batches. It
     * also installs one more heavy machinery per day until the target count is reached.
     */
    public class SFactoryData implements CTBQueenBeeFactory {
        /**
         * Installed machinery; public so advanceInCampaign can refund it when the line is
         * disabled.
         */
        public float HeavyMachineNum = 0.0F;
        /**
         * Target machinery count from hull size: destroyer 5, cruiser 10, capital 15, anything
         * else 0, which makes the production speed 0.
         */
        private final float needHeavyMachineNum;
        /**
         * Buffered input, in units of supplies not yet produced; each batch of raw commodities
         * adds 10.
         */
        private float ProductingMaterial = 0.0F;
        /**
         * Fractional supplies carried between ticks; only whole units are added to cargo.
         */
        private float supply_output = 0.0F;
        private boolean isMothballed = false;

        /**
         * Only the hull size is read from the member; all other state starts at zero.
         */
        public SFactoryData(FleetMemberAPI member) {

            ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();
            if (hullSize == ShipAPI.HullSize.DESTROYER) {
                this.needHeavyMachineNum = 5.0F;
            } else if (hullSize == ShipAPI.HullSize.CRUISER) {
                this.needHeavyMachineNum = 10.0F;
            } else if (hullSize == ShipAPI.HullSize.CAPITAL_SHIP) {
                this.needHeavyMachineNum = 15.0F;
            } else {
                this.needHeavyMachineNum = 0.0F;
            }
        }

        /**
         * Order within a tick: restore the machinery count if it is zero, produce from the buffer,
         * apply wear, refill the buffer, then install machinery. A batch loaded this tick is
         * therefore produced no earlier than the next tick.
         */
        public void advance(CargoAPI cargo, FleetMemberAPI member) {
            this.isMothballed = member.isMothballed();
            if (isMothballed) {
                return;
            }
            // Production is skipped entirely while the cargo hold is within 10 units of full;
            // machinery is not installed then either.
            float cargo_max = cargo.getMaxCapacity();
            float cargo_now = cargo.getSpaceUsed();
            // Recovers the count from fleet memory whenever the in-object value is zero, e.g. for
            // an object just created after a registry entry was dropped.
            if (this.HeavyMachineNum == 0.0F && getSFacHMMap(member, CTBSupplyFactory.this.spec).containsKey(member)) {
                this.HeavyMachineNum = getSFacHMMap(member, CTBSupplyFactory.this.spec).get(member);
            }

            // machine_num is sampled before any consumption below, since it is used only by the
            // install step at the end.
            if (cargo_now < cargo_max - 10.0F) {
                float machine_num = cargo.getCommodityQuantity("heavy_machinery");
                if (this.HeavyMachineNum > 0.0F) {
                    // Speed is min(installed, target) × 1, e.g. a cruiser with 6 of 10 machinery
                    // produces up to 6 supplies per day.
                    float Real_Product_Speed = getProductSpeed(1.0F);
                    float CanProduct = 0.0F;
                    // Output is limited by the buffer: with speed 6 and 4 buffered, only 4
                    // supplies are produced this tick.
                    if (Real_Product_Speed > this.ProductingMaterial) {
                        CanProduct = this.ProductingMaterial;
                    } else {
                        CanProduct = Real_Product_Speed;
                    }

                    this.supply_output += CanProduct;
                    this.ProductingMaterial -= CanProduct;
                    // Strictly greater than 1, so exactly 1.0 waits for the next tick. For 6.4
                    // accumulated, 6 supplies are added and 0.4 is carried.
                    if (this.supply_output > 1.0F) {
                        cargo.addCommodity("supplies", (int) this.supply_output);
                        this.supply_output -= (float) ((int) this.supply_output);
                    }

                    // Wear is taken from the fractional remainder left after the whole units are
                    // added, e.g. 0.4 remaining costs 0.004 machinery. The result is written to
                    // memory straight away.
                    this.HeavyMachineNum -= 0.01F * this.supply_output;
                    getSFacHMMap(member, CTBSupplyFactory.this.spec).put(member, this.HeavyMachineNum);
                    float metals_num = cargo.getCommodityQuantity("metals");
                    float volatiles_num = cargo.getCommodityQuantity("volatiles");
                    float organics_num = cargo.getCommodityQuantity("organics");
                    float food_num = cargo.getCommodityQuantity("food");

                    // Each batch takes 7 metals, 1 volatiles, 1 organics and 1 food for 10
                    // buffered units. Batches continue until the buffer reaches the day's speed or
                    // an input runs out. With speed 15 and an empty buffer, two batches are
                    // loaded, giving 20 units.
                    while (metals_num >= 7.0F && volatiles_num >= 1.0F && organics_num >= 1.0F && food_num >= 1.0F && this.ProductingMaterial < Real_Product_Speed) {
                        cargo.removeCommodity("metals", 7.0F);
                        cargo.removeCommodity("volatiles", 1.0F);
                        cargo.removeCommodity("organics", 1.0F);
                        cargo.removeCommodity("food", 1.0F);
                        metals_num -= 7.0F;
                        volatiles_num -= 1.0F;
                        organics_num -= 1.0F;
                        food_num -= 1.0F;
                        // Local counts are decremented alongside the cargo so the loop condition
                        // sees what is left without re-querying cargo.
                        this.ProductingMaterial += 10.0F;
                    }
                }

                // Installs at most one machinery per day. Because the check uses a strict
                // less-than, a count worn slightly below target triggers one more full unit.
                if (this.HeavyMachineNum < this.needHeavyMachineNum && machine_num >= 1.0F) {
                    ++this.HeavyMachineNum;
                    cargo.removeCommodity("heavy_machinery", 1.0F);
                    getSFacHMMap(member, CTBSupplyFactory.this.spec).put(member, this.HeavyMachineNum);
                }
            }

        }

        /**
         * Outside campaign state, only a notice is shown. Otherwise it shows the mothball pause or
         * the current product. That is followed by either a heavy machinery shortage row or the
         * effective speed, then one shortage row for each batch input below its per-batch amount.
         */
        public void addProductingTooltip(TooltipMakerAPI tooltip, float pad) {

            // 如果进入了非战役界面，返回一个提醒
            if (Global.getCurrentState() != GameState.CAMPAIGN) {
                tooltip.addPara("仅在生涯模式有效", 4);
                return;
            }
            if (isMothballed) {
                tooltip.addPara("全舰封存，暂停生产", 4);
            } else {
                tooltip.addPara("当前生产项目：" + Global.getSettings().getCommoditySpec("supplies").getName(), 4);
                // An exact-zero test, so a line with any installed or worn-down machinery shows
                // the speed row rather than the shortage row.
                if (this.HeavyMachineNum == 0.0F) {
                    addCommodityShortageTooltip(tooltip, "heavy_machinery");
                } else {
                    TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("supplies").getIconName(), 32.0F);
                    text.addPara("当前最大%s 生产速度 %s /天", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("supplies").getName(), String.format("%.2f", this.getTrueProductSpeed(1.0F))});
                    tooltip.addImageWithText(pad);
                }

                if (Global.getSector().getPlayerFleet() != null) {
                    CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                    if (cargo != null) {
                        // Thresholds match one batch in advance: 7 metals and 1 of each other
                        // input; quantities are truncated to int before comparing.
                        if (((int) cargo.getCommodityQuantity("metals")) < 7) {
                            addCommodityShortageTooltip(tooltip, "metals");
                        }

                        if (((int) cargo.getCommodityQuantity("volatiles")) < 1) {
                            addCommodityShortageTooltip(tooltip, "volatiles");
                        }

                        if (((int) cargo.getCommodityQuantity("organics")) < 1) {
                            addCommodityShortageTooltip(tooltip, "organics");
                        }

                        if (((int) cargo.getCommodityQuantity("food")) < 1) {
                            addCommodityShortageTooltip(tooltip, "food");
                        }
                    }
                }
            }
        }

        /**
         * Effective speed for display: the machinery speed, capped by what is buffered, e.g. speed
         * 10 with 3 buffered gives 3.
         */
        public float getTrueProductSpeed(float multi) {
            return Math.min(this.getProductSpeed(multi), this.ProductingMaterial);
        }

        /**
         * Machinery beyond the hull-size target adds no speed, so the speed never exceeds target ×
         * multi.
         */
        public float getProductSpeed(float multi) {
            return Math.min(this.HeavyMachineNum, this.needHeavyMachineNum) * multi;
        }
    }

    /**
     * Erosion ammo line. It follows the supply line's tick order with different inputs and speed.
     * It runs only while the fleet holds fewer than FactoryCrewRequire erosion ammo, and its wear
     * is proportional to the amount produced.
     */
    public class EFactoryData implements CTBQueenBeeFactory {

        public float HeavyMachineNum = 0.0F;
        private final float needHeavyMachineNum;
        private float ProductingMaterial = 0.0F;
        private float ero_output = 0.0F;
        private boolean isMothballed;

        /**
         * Called with multi 0.25, so a capital with 12 machinery produces 3 per day.
         */
        public float getProductSpeed(float multi) {
            return Math.min(this.HeavyMachineNum, this.needHeavyMachineNum) * multi;
        }

        public float getTrueProductSpeed(float multi) {
            return Math.min(this.getProductSpeed(multi), this.ProductingMaterial);
        }

        /**
         * Target machinery: destroyer 4, cruiser 8, capital 12, otherwise 0.
         */
        public EFactoryData(FleetMemberAPI member) {

            ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();
            if (hullSize == ShipAPI.HullSize.DESTROYER) {
                this.needHeavyMachineNum = 4.0F;
            } else if (hullSize == ShipAPI.HullSize.CRUISER) {
                this.needHeavyMachineNum = 8.0F;
            } else if (hullSize == ShipAPI.HullSize.CAPITAL_SHIP) {
                this.needHeavyMachineNum = 12.0F;
            } else {
                this.needHeavyMachineNum = 0.0F;
            }
        }

        /**
         * Unlike the supply line, the machinery count is restored before the cargo checks. The
         * extra ammo gate means no production and no machinery install once ammo reaches the cap.
         */
        public void advance(CargoAPI cargo, FleetMemberAPI member) {
            this.isMothballed = member.isMothballed();
            if (isMothballed) {
                return;
            }

            // Same restore-on-zero rule as SFactoryData, read from this line's own memory map.
            if (this.HeavyMachineNum == 0.0F && getEFacHMMap(member, CTBSupplyFactory.this.spec).containsKey(member)) {
                this.HeavyMachineNum = getEFacHMMap(member, CTBSupplyFactory.this.spec).get(member);
            }

            float cargo_max = cargo.getMaxCapacity();
            float cargo_now = cargo.getSpaceUsed();
            float e = cargo.getCommodityQuantity("ctb_erosion_ammo");
            // Both gates must hold: cargo space above max minus 10, and ammo below 200.
            if (cargo_now < cargo_max - 10.0F && e < (float) CTBSupplyFactory.FactoryCrewRequire) {
                float machine_num = cargo.getCommodityQuantity("heavy_machinery");
                if (this.HeavyMachineNum > 0.0F) {

                    // Quarter speed, e.g. a cruiser at 8 of 8 machinery gives 2.0 per day.
                    float Real_Product_Speed = this.getProductSpeed(0.25F);
                    float CanProduct = 0.0F;
                    if (Real_Product_Speed > this.ProductingMaterial) {
                        CanProduct = this.ProductingMaterial;
                    } else {
                        CanProduct = Real_Product_Speed;
                    }

                    this.ero_output += CanProduct;
                    this.ProductingMaterial -= CanProduct;
                    // Whole units go to cargo and the fraction is kept, e.g. 2.5 adds 2 and keeps
                    // 0.5.
                    if (this.ero_output > 1.0F) {
                        cargo.addCommodity("ctb_erosion_ammo", (int) this.ero_output);
                        this.ero_output -= (float) ((int) this.ero_output);
                    }

                    // Wear scales with what was drawn from the buffer this tick, e.g. producing
                    // 2.0 costs 0.1 machinery.
                    this.HeavyMachineNum -= 0.05F * CanProduct;
                    getEFacHMMap(member, CTBSupplyFactory.this.spec).put(member, this.HeavyMachineNum);
                    float red_num = cargo.getCommodityQuantity("ctb_red_crystal");
                    float metal_num = cargo.getCommodityQuantity("metals");
                    float organics_num = cargo.getCommodityQuantity("organics");
                    float rare_num = cargo.getCommodityQuantity("rare_metals");

                    // Each batch takes 7 red crystal, 1 metals, 1 organics and 1 rare metals for
                    // 10 buffered units. The speed here is at most 12 × 0.25 = 3, so one batch
                    // lifts the buffer past it and the loop adds at most one batch per tick.
                    while (red_num >= 7.0F && metal_num >= 1.0F && organics_num >= 1.0F && rare_num >= 1.0F && this.ProductingMaterial < Real_Product_Speed) {
                        cargo.removeCommodity("ctb_red_crystal", 7.0F);
                        cargo.removeCommodity("metals", 1.0F);
                        cargo.removeCommodity("organics", 1.0F);
                        cargo.removeCommodity("rare_metals", 1.0F);
                        this.ProductingMaterial += 10.0F;
                    }
                }

                // Same one-per-day install rule as the supply line.
                if (this.HeavyMachineNum < this.needHeavyMachineNum && machine_num >= 1.0F) {
                    ++this.HeavyMachineNum;
                    cargo.removeCommodity("heavy_machinery", 1.0F);
                    getEFacHMMap(member, CTBSupplyFactory.this.spec).put(member, this.HeavyMachineNum);
                }
            }

        }

        /**
         * The idle branch covers both a zero machinery count and an ammo stock above the cap. It
         * shows "line on standby" when heavy machinery is in cargo and a machinery shortage
         * otherwise. It then lists batch inputs below their per-batch amounts.
         */
        public void addProductingTooltip(TooltipMakerAPI tooltip, float pad) {

            // 如果进入了非战役界面，返回一个提醒
            if (Global.getCurrentState() != GameState.CAMPAIGN) {
                tooltip.addPara("仅在生涯模式有效", 4);
                return;
            }

            if (isMothballed) {
                tooltip.addPara("全舰封存，暂停生产", 4);
            } else {
                tooltip.addPara("当前生产项目：" + Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName(), 4);
                // Here the tooltip compares with greater-than, while advance stops production at
                // greater-or-equal, so exactly 200 ammo still shows the speed row.
                if (HeavyMachineNum == 0 || Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("ctb_erosion_ammo") > (float) CTBSupplyFactory.FactoryCrewRequire) {
                    if (Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("heavy_machinery") > 0.0F) {
                        tooltip.addPara("产线待机", 4);
                    } else {
                        addCommodityShortageTooltip(tooltip, "heavy_machinery");
                    }
                } else {
                    TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getIconName(), 32.0F);
                    text.addPara("当前最大%s 生产速度 %s /天", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName(), String.format("%.2f", this.getTrueProductSpeed(0.25F))});
                    tooltip.addImageWithText(pad);
                }

                if (Global.getSector().getPlayerFleet() != null) {
                    CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                    if (cargo != null) {
                        if (((int) cargo.getCommodityQuantity("ctb_red_crystal")) < 7) {
                            addCommodityShortageTooltip(tooltip, "ctb_red_crystal");
                        }

                        if (((int) cargo.getCommodityQuantity("metals")) < 1) {
                            addCommodityShortageTooltip(tooltip, "metals");
                        }

                        if (((int) cargo.getCommodityQuantity("organics")) < 1) {
                            addCommodityShortageTooltip(tooltip, "organics");
                        }

                        if (((int) cargo.getCommodityQuantity("rare_metals")) < 1) {
                            addCommodityShortageTooltip(tooltip, "rare_metals");
                        }
                    }
                }
            }
        }
    }

    /**
     * Fuel line. It is gated on free fuel capacity rather than cargo space, uses a high speed
     * multiplier with a small machinery target, and turns red crystal plus volatiles into buffered
     * fuel.
     */
    public class FFactoryData implements CTBQueenBeeFactory {

        public float HeavyMachineNum = 0.0F;
        private final float needHeavyMachineNum;
        private float ProductingMaterial = 0.0F;
        private float fuel_output = 0.0F;
        private boolean isMothballed;

        public float getProductSpeed(float multi) {
            return Math.min(this.HeavyMachineNum, this.needHeavyMachineNum) * multi;
        }

        public float getTrueProductSpeed(float multi) {
            return Math.min(this.getProductSpeed(multi), this.ProductingMaterial);
        }

        /**
         * Target machinery: destroyer 1, cruiser 2, capital 3, otherwise 0.
         */
        public FFactoryData(FleetMemberAPI member) {

            ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();
            if (hullSize == ShipAPI.HullSize.DESTROYER) {
                this.needHeavyMachineNum = 1.0F;
            } else if (hullSize == ShipAPI.HullSize.CRUISER) {
                this.needHeavyMachineNum = 2.0F;
            } else if (hullSize == ShipAPI.HullSize.CAPITAL_SHIP) {
                this.needHeavyMachineNum = 3.0F;
            } else {
                this.needHeavyMachineNum = 0.0F;
            }
        }

        /**
         * Same tick order as the supply line, except that the restore-on-zero step runs before the
         * capacity check.
         */
        public void advance(CargoAPI cargo, FleetMemberAPI member) {
            this.isMothballed = member.isMothballed();
            if (isMothballed) {
                return;
            }
            if (this.HeavyMachineNum == 0.0F && getFFacHMMap(member, CTBSupplyFactory.this.spec).containsKey(member)) {
                this.HeavyMachineNum = getFFacHMMap(member, CTBSupplyFactory.this.spec).get(member);
            }

            // Free fuel capacity, not cargo hold space, gates this line: it stops once fuel is
            // within 10 of the tank maximum.
            float cargo_max = cargo.getMaxFuel();
            float cargo_now = cargo.getFuel();
            if (cargo_now < cargo_max - 10.0F) {
                float machine_num = cargo.getCommodityQuantity("heavy_machinery");
                if (this.HeavyMachineNum > 0.0F) {
                    // Twelve fuel per day per machinery, e.g. a capital at 3 of 3 gives 36 per
                    // day.
                    float Real_Product_Speed = this.getProductSpeed(12.0F);
                    float CanProduct = 0.0F;
                    if (Real_Product_Speed > this.ProductingMaterial) {
                        CanProduct = this.ProductingMaterial;
                    } else {
                        CanProduct = Real_Product_Speed;
                    }

                    this.fuel_output += CanProduct;
                    this.ProductingMaterial -= CanProduct;
                    if (this.fuel_output > 1.0F) {
                        cargo.addCommodity("fuel", (int) this.fuel_output);
                        this.fuel_output -= (float) ((int) this.fuel_output);
                    }

                    // Wear per unit produced is low: producing 36 fuel costs 0.18 machinery.
                    this.HeavyMachineNum -= 0.005F * CanProduct;
                    getFFacHMMap(member, CTBSupplyFactory.this.spec).put(member, this.HeavyMachineNum);
                    float red_num = cargo.getCommodityQuantity("ctb_red_crystal");
                    float volatiles_num = cargo.getCommodityQuantity("volatiles");

                    // Each batch takes 1 red crystal and 1 volatiles for 20 buffered fuel. With
                    // speed 36 and an empty buffer, two batches load for 40.
                    while (red_num >= 1.0F && volatiles_num >= 1.0F && this.ProductingMaterial < Real_Product_Speed) {
                        cargo.removeCommodity("ctb_red_crystal", 1.0F);
                        cargo.removeCommodity("volatiles", 1.0F);
                        red_num -= 1.0F;
                        volatiles_num -= 1.0F;
                        this.ProductingMaterial += 20.0F;
                    }
                }

                // Same one-per-day install rule as the other lines.
                if (this.HeavyMachineNum < this.needHeavyMachineNum && machine_num >= 1.0F) {
                    ++this.HeavyMachineNum;
                    cargo.removeCommodity("heavy_machinery", 1.0F);
                    getFFacHMMap(member, CTBSupplyFactory.this.spec).put(member, this.HeavyMachineNum);
                }
            }
        }

        /**
         * Same layout as the supply tooltip, but labelled as a secondary product. The input
         * shortage checks are for one red crystal and one volatiles.
         */
        public void addProductingTooltip(TooltipMakerAPI tooltip, float pad) {


            // 如果进入了非战役界面，返回一个提醒
            if (Global.getCurrentState() != GameState.CAMPAIGN) {
                tooltip.addPara("仅在生涯模式有效", 4);
                return;
            }

            if (isMothballed) {
                tooltip.addPara("全舰封存，暂停生产", 4);
            } else {
                // Speed is shown with the same 12× multiplier that advance uses, so the displayed
                // figure matches the daily cap.
                tooltip.addPara("附属生产项目：" + Global.getSettings().getCommoditySpec("fuel").getName(), 4);
                if (this.HeavyMachineNum == 0.0F) {
                    addCommodityShortageTooltip(tooltip, "heavy_machinery");
                } else {
                    TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("fuel").getIconName(), 32.0F);
                    text.addPara("当前最大%s 生产速度 %s /天", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec("fuel").getName(), String.format("%.2f", this.getTrueProductSpeed(12.0F))});
                    tooltip.addImageWithText(pad);
                }

                if (Global.getSector().getPlayerFleet() != null) {
                    CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                    if (cargo != null) {
                        if (((int) cargo.getCommodityQuantity("ctb_red_crystal")) < 1) {
                            addCommodityShortageTooltip(tooltip, "ctb_red_crystal");
                        }

                        if (((int) cargo.getCommodityQuantity("volatiles")) < 1) {
                            addCommodityShortageTooltip(tooltip, "volatiles");
                        }
                    }
                }
            }
        }
    }

    /**
     * Ore refinery. Each day it smelts four separate ore buffers at their own speeds, adds fixed
     * fractions of each to four output accumulators, and flushes whole units to cargo. It then
     * loads at most one ore type from cargo through pickOre. Ref_oreString records which ore was
     * last loaded and drives the tooltip.
     */
    public class OreRefineryData implements CTBQueenBeeFactory {

        public float HeavyMachineNum = 0.0F;
        private final float needHeavyMachineNum;
        /**
         * Separate buffers for ore, rare_ore, ctb_ore and ctb_rare_ore respectively; several can
         * hold material at once even though only one is loaded per tick.
         */
        private float ProductingOre = 0.0F;
        private float ProductingRareOre = 0.0F;
        private float ProductingBlueOre = 0.0F;
        private float ProductingPurpuleOre = 0.0F;
        /**
         * Fractional outputs carried between ticks for metals, rare metals, red crystal and
         * organics.
         */
        private float output_Metal = 0.0F;
        private float output_Rare_Metal = 0.0F;
        private float output_RedOre = 0.0F;
        private float output_Organic = 0.0F;
        /**
         * Id of the ore loaded on the last pickOre call that reached a load. It is null when no
         * ore type qualified, and left unchanged when pickOre returned early because the buffer
         * was already full enough.
         */
        private String Ref_oreString = null;
        private boolean isMothballed;

        /**
         * In this class the value is not capped by buffered material and equals getProductSpeed;
         * the buffer cap is applied separately in advance.
         */
        @Override
        public float getTrueProductSpeed(float multi) {
            return Math.min(HeavyMachineNum, needHeavyMachineNum) * multi;
        }

        @Override
        public float getProductSpeed(float multi) {
            return Math.min(this.HeavyMachineNum, this.needHeavyMachineNum) * multi;
        }

        /**
         * Target machinery: destroyer 5, cruiser 10, capital 15, otherwise 0.
         */
        public OreRefineryData(FleetMemberAPI member) {

            ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();
            if (hullSize == ShipAPI.HullSize.DESTROYER) {
                this.needHeavyMachineNum = 5.0F;
            } else if (hullSize == ShipAPI.HullSize.CRUISER) {
                this.needHeavyMachineNum = 10.0F;
            } else if (hullSize == ShipAPI.HullSize.CAPITAL_SHIP) {
                this.needHeavyMachineNum = 15.0F;
            } else {
                this.needHeavyMachineNum = 0.0F;
            }
        }

        /**
         * Smelts each buffer up to its own speed, converts the smelted amounts into products, and
         * flushes whole units with per-product wear. It then refills from cargo and finally may
         * install a full set of machinery at once. Everything here requires at least 50 units of
         * free cargo space.
         */
        public void advance(CargoAPI cargo, FleetMemberAPI member) {
            this.isMothballed = member.isMothballed();
            if (isMothballed) {
                return;
            }

            if (this.HeavyMachineNum == 0.0F && getORefHMMap(member, CTBSupplyFactory.this.spec).containsKey(member)) {
                this.HeavyMachineNum = getORefHMMap(member, CTBSupplyFactory.this.spec).get(member);
            }

            float cargo_max = cargo.getMaxCapacity();
            float cargo_now = cargo.getSpaceUsed();
            // Larger margin than the other lines (50 rather than 10), which leaves room for
            // several products arriving in one tick.
            if (cargo_now < cargo_max - 50.0F) {
                float machine_num = cargo.getCommodityQuantity("heavy_machinery");
                if (this.HeavyMachineNum > 0.0F) {
                    float RefOre;
                    // Per-ore speeds as multiples of effective machinery: ore 1×, rare ore 0.2×,
                    // ctb_ore 1×, ctb_rare_ore 0.4×. Each amount is capped by its buffer, e.g. a
                    // cruiser at 10 machinery with 3 rare ore buffered smelts 2.
                    if (this.getTrueProductSpeed(1.0F) > this.ProductingOre) {
                        RefOre = this.ProductingOre;
                    } else {
                        RefOre = this.getTrueProductSpeed(1.0F);
                    }

                    float RefRareOre;
                    // For rare ore the cap is 0.2 × machinery, e.g. 10 machinery gives at most 2
                    // rare ore per day.
                    if (this.getTrueProductSpeed(0.2F) > this.ProductingRareOre) {
                        RefRareOre = this.ProductingRareOre;
                    } else {
                        RefRareOre = this.getTrueProductSpeed(0.2F);
                    }

                    float RefBlueOre;
                    if (this.getTrueProductSpeed(1.0F) > this.ProductingBlueOre) {
                        RefBlueOre = this.ProductingBlueOre;
                    } else {
                        RefBlueOre = this.getTrueProductSpeed(1.0F);
                    }

                    float RefPurpleOre;
                    if (this.getTrueProductSpeed(0.4F) > this.ProductingPurpuleOre) {
                        RefPurpleOre = this.ProductingPurpuleOre;
                    } else {
                        RefPurpleOre = this.getTrueProductSpeed(0.4F);
                    }

                    // Yields: ore becomes metals 1:1 and rare ore becomes rare metals 1:1. ctb_ore
                    // yields 0.3 metals, 0.1 rare metals, 0.1 red crystal and 0.5 organics;
                    // ctb_rare_ore yields 0.3, 0.12, 0.35 and 0.4. For example, 4 ctb_rare_ore
                    // gives 1.2 metals, 0.48 rare metals, 1.4 red crystal and 1.6 organics.
                    this.output_Metal += RefOre + RefBlueOre * 0.3F + RefPurpleOre * 0.3F;
                    this.output_Rare_Metal += RefRareOre + RefBlueOre * 0.1F + RefPurpleOre * 0.12F;
                    this.output_RedOre += 0.0F + RefBlueOre * 0.1F + RefPurpleOre * 0.35F;
                    this.output_Organic += 0.0F + RefBlueOre * 0.5F + RefPurpleOre * 0.4F;
                    this.ProductingOre -= RefOre;
                    this.ProductingRareOre -= RefRareOre;
                    this.ProductingBlueOre -= RefBlueOre;
                    this.ProductingPurpuleOre -= RefPurpleOre;
                    // Each product flushes independently once above 1, strictly. Wear is charged
                    // only in ticks where that product flushes.
                    if (this.output_Metal > 1.0F) {
                        cargo.addCommodity("metals", (int) this.output_Metal);
                        this.output_Metal -= (float) ((int) this.output_Metal);
                        // Wear is computed from the fraction left after the flush, so 3.7 metals
                        // adds 3 and costs 0.0007 machinery. Red crystal uses a five times higher
                        // rate.
                        this.HeavyMachineNum -= 0.001F * this.output_Metal;
                        getORefHMMap(member, CTBSupplyFactory.this.spec).put(member, this.HeavyMachineNum);
                    }

                    if (this.output_Rare_Metal > 1.0F) {
                        cargo.addCommodity("rare_metals", (int) this.output_Rare_Metal);
                        this.output_Rare_Metal -= (float) ((int) this.output_Rare_Metal);
                        this.HeavyMachineNum -= 0.001F * this.output_Rare_Metal;
                        getORefHMMap(member, CTBSupplyFactory.this.spec).put(member, this.HeavyMachineNum);
                    }

                    if (this.output_RedOre > 1.0F) {
                        cargo.addCommodity("ctb_red_crystal", (int) this.output_RedOre);
                        this.output_RedOre -= (float) ((int) this.output_RedOre);
                        this.HeavyMachineNum -= 0.005F * this.output_RedOre;
                        getORefHMMap(member, CTBSupplyFactory.this.spec).put(member, this.HeavyMachineNum);
                    }

                    if (this.output_Organic > 1.0F) {
                        cargo.addCommodity("organics", (int) this.output_Organic);
                        this.output_Organic -= (float) ((int) this.output_Organic);
                        this.HeavyMachineNum -= 0.001F * this.output_Organic;
                        getORefHMMap(member, CTBSupplyFactory.this.spec).put(member, this.HeavyMachineNum);
                    }

                    // Refilling comes after smelting, so ore loaded now is smelted from the next
                    // tick onward.
                    this.pickOre(cargo);
                }

                // Installs the whole target in one step, and only when cargo holds strictly more
                // than the target. A cruiser at 2.5 machinery with 11 in cargo goes to 12.5 and
                // removes 10; the speed still caps at 10.
                if (this.HeavyMachineNum < this.needHeavyMachineNum && machine_num > this.needHeavyMachineNum) {
                    this.HeavyMachineNum += this.needHeavyMachineNum;
                    cargo.removeCommodity("heavy_machinery", this.needHeavyMachineNum);
                    getORefHMMap(member, CTBSupplyFactory.this.spec).put(member, this.HeavyMachineNum);
                }
            }

        }

        /**
         * Accumulates 0.1 per ctb ore load when the water rule is active; one water is removed
         * each time it is found above 1, which works out to about one water per ten such loads.
         */
        private float usingwater = 0.0F;

        /**
         * Loads at most one ore type per call, in priority order: ctb_rare_ore, ctb_ore, rare_ore,
         * ore. Each load also takes 1 volatiles. If the first eligible type's buffer already meets
         * its speed, the method returns without trying lower-priority ores.
         */
        private void pickOre(CargoAPI cargo) {
            float ore_num = cargo.getCommodityQuantity("ore");
            float rare_ore_num = cargo.getCommodityQuantity("rare_ore");
            float blue_num = cargo.getCommodityQuantity("ctb_ore");
            float purple_num = cargo.getCommodityQuantity("ctb_rare_ore");
            float volatiles_num = cargo.getCommodityQuantity("volatiles");
            boolean usewater = false;
            // When CTBModPlugin.hasAoTD is set, the ctb ores additionally require at least one
            // water in cargo; plain ore and rare ore never check water.
            if (CTBModPlugin.hasAoTD) {
                usewater = true;
            }

            boolean waterenough = false;
            if (usewater) {
                if (cargo.getCommodityQuantity("water") >= 1.0F) {
                    // Water is deducted only when the accumulated usage exceeds 1, but waterenough
                    // is set from having at least one water whether or not any was taken this
                    // call.
                    if (this.usingwater > 1.0F) {
                        cargo.removeCommodity("water", 1.0F);
                        --this.usingwater;
                    }

                    waterenough = true;
                }
            } else {
                waterenough = true;
            }

            // volatiles_num is sampled once at the start, so at most one volatiles is spent per
            // call because only one branch runs.
            if (purple_num > 0.0F && volatiles_num >= 1.0F && waterenough) {
                // Early return keeps Ref_oreString at its previous value and skips the
                // lower-priority ores even if they are in cargo.
                if (this.ProductingPurpuleOre >= this.getTrueProductSpeed(0.4F)) {
                    return;
                }

                // Loads up to 10 per call, or whatever is left if 10 or fewer; fractional cargo
                // amounts are moved as they are.
                if (purple_num > 10.0F) {
                    cargo.removeCommodity("ctb_rare_ore", 10.0F);
                    this.ProductingPurpuleOre += 10.0F;
                } else {
                    cargo.removeCommodity("ctb_rare_ore", purple_num);
                    this.ProductingPurpuleOre += purple_num;
                }

                cargo.removeCommodity("volatiles", 1.0F);
                if (usewater) {
                    usingwater += 0.1f;
                }

                this.Ref_oreString = "ctb_rare_ore";
            } else if (blue_num > 0.0F && volatiles_num >= 1.0F && waterenough) {
                if (this.ProductingBlueOre >= this.getTrueProductSpeed(1.0F)) {
                    return;
                }

                if (blue_num > 10.0F) {
                    cargo.removeCommodity("ctb_ore", 10.0F);
                    this.ProductingBlueOre += 10.0F;
                } else {
                    cargo.removeCommodity("ctb_ore", blue_num);
                    this.ProductingBlueOre += blue_num;
                }

                cargo.removeCommodity("volatiles", 1.0F);
                if (usewater) {
                    usingwater += 0.1f;
                }

                this.Ref_oreString = "ctb_ore";
            } else if (rare_ore_num > 0.0F && volatiles_num >= 1.0F) {
                if (this.ProductingRareOre >= this.getTrueProductSpeed(0.2F)) {
                    return;
                }

                // With 10 machinery the rare ore speed is 2, so a 4-unit load lasts two days of
                // smelting.
                if (rare_ore_num > 4.0F) {
                    cargo.removeCommodity("rare_ore", 4.0F);
                    this.ProductingRareOre += 4.0F;
                } else {
                    cargo.removeCommodity("rare_ore", rare_ore_num);
                    this.ProductingRareOre += rare_ore_num;
                }

                cargo.removeCommodity("volatiles", 1.0F);
                this.Ref_oreString = "rare_ore";
            } else if (ore_num > 0.0F && volatiles_num >= 1.0F) {
                if (this.ProductingOre >= this.getTrueProductSpeed(1.0F)) {
                    return;
                }

                // With 10 machinery the ore speed is 10, so one 16-unit load covers a little over
                // a day and a half.
                if (ore_num > 16.0F) {
                    cargo.removeCommodity("ore", 16.0F);
                    this.ProductingOre += 16.0F;
                } else {
                    cargo.removeCommodity("ore", ore_num);
                    this.ProductingOre += ore_num;
                }

                cargo.removeCommodity("volatiles", 1.0F);
                this.Ref_oreString = "ore";
            } else {
                // Reached when no ore has stock with a volatiles available (and water, for ctb
                // ores), so the tooltip shows the idle message and input shortages.
                this.Ref_oreString = null;
            }
        }

        /**
         * Shows a machinery shortage, the idle message, or the ore being smelted with its required
         * inputs and products. Input shortage rows for volatiles and water appear only while
         * nothing is being smelted.
         */
        public void addProductingTooltip(TooltipMakerAPI tooltip, float pad) {

            // 如果进入了非战役界面，返回一个提醒
            if (Global.getCurrentState() != GameState.CAMPAIGN) {
                tooltip.addPara("仅在生涯模式有效", 4);
                return;
            }

            if (isMothballed) {
                tooltip.addPara("全舰封存，暂停生产", 4);
            } else {
                if (this.HeavyMachineNum == 0.0F) {
                    addCommodityShortageTooltip(tooltip, "heavy_machinery");
                } else if (this.Ref_oreString == null) {
                    tooltip.addPara("当前没有正在熔炼的矿石。", 4.0F);
                } else {
                    // Both branches print the same volatiles row; the ctb branch adds a water row
                    // when the water rule is active.
                    if (!this.Ref_oreString.equals("ctb_ore") && !this.Ref_oreString.equals("ctb_rare_ore")) {
                        TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("volatiles").getIconName(), 32.0F);
                        text.addPara("正在熔炼 %s。需要消耗 %s辅助加工。", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec(this.Ref_oreString).getName(), Global.getSettings().getCommoditySpec("volatiles").getName()});
                        tooltip.addImageWithText(pad);
                    } else {
                        TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("volatiles").getIconName(), 32.0F);
                        text.addPara("正在熔炼 %s。需要消耗 %s辅助加工。", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec(this.Ref_oreString).getName(), Global.getSettings().getCommoditySpec("volatiles").getName()});
                        tooltip.addImageWithText(pad);
                        if (CTBModPlugin.hasAoTD) {
                            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("water").getIconName(), 32.0F);
                            text.addPara("正在熔炼 %s。需要消耗 %s辅助加工。", 0.0F, Color.lightGray, Misc.getHighlightColor(), new String[]{Global.getSettings().getCommoditySpec(this.Ref_oreString).getName(), Global.getSettings().getCommoditySpec("water").getName()});
                            tooltip.addImageWithText(pad);
                        }
                    }

                    // Speeds shown use the same multipliers as advance: ctb_ore and ore 1×,
                    // ctb_rare_ore 0.4×, rare_ore 0.2×.
                    if (this.Ref_oreString.equals("ctb_ore")) {
                        addOreRefiningTooltip(tooltip, "ctb_ore", String.format("%.2f", this.getTrueProductSpeed(1.0F)));
                    } else if (this.Ref_oreString.equals("ctb_rare_ore")) {
                        addOreRefiningTooltip(tooltip, "ctb_rare_ore", String.format("%.2f", this.getTrueProductSpeed(0.4F)));
                    } else if (this.Ref_oreString.equals("rare_ore")) {
                        addOreRefiningTooltip(tooltip, "rare_ore", String.format("%.2f", this.getTrueProductSpeed(0.2F)));
                    } else if (this.Ref_oreString.equals("ore")) {
                        addOreRefiningTooltip(tooltip, "ore", String.format("%.2f", this.getTrueProductSpeed(1.0F)));
                    }
                }

                if (Global.getSector().getPlayerFleet() != null) {
                    CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                    // Shortages are listed only when Ref_oreString is null, since a loaded ore
                    // implies its inputs were present at load time.
                    if (cargo != null && this.Ref_oreString == null) {
                        if (((int) cargo.getCommodityQuantity("volatiles")) < 1) {
                            CTBSupplyFactory.this.addCommodityShortageTooltip(tooltip, "volatiles");
                        }

                        if (CTBModPlugin.hasAoTD && (cargo.getCommodityQuantity("ctb_ore") >= 1.0F || cargo.getCommodityQuantity("ctb_rare_ore") >= 1.0F) && cargo.getCommodityQuantity("water") < 1.0F) {
                            CTBSupplyFactory.this.addCommodityShortageTooltip(tooltip, "water");
                        }
                    }
                }
            }
        }
    }

    /**
     * Common contract for the four line types: a daily advance against fleet cargo, a tooltip
     * section, and two speed queries taking a per-line multiplier.
     */
    public interface CTBQueenBeeFactory {

        void advance(CargoAPI cargo, FleetMemberAPI member);
        void addProductingTooltip(TooltipMakerAPI tooltip, float pad);

        /**
         * Speed shown to the player; the supply, erosion and fuel lines cap it by buffered
         * material, while the refinery returns the uncapped machinery speed.
         */
        float getTrueProductSpeed(float multi);

        /**
         * Daily capacity from machinery alone: min(installed, target) × multi.
         */
        float getProductSpeed(float multi);
    }
}
