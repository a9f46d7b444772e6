/*
 * Models an industry that first grows for a while, then consumes ore inputs and produces two
 * custom ores. While it is growing, advance raises Growth once per elapsed day until it reaches
 * 1000, and then clears the growing flag. apply then switches from a single ore demand with an
 * upkeep modifier to full demand and production. After growth, days spent on a polluted market
 * accumulate, and after 60 days the market hazard is lowered. Building is blocked on dark,
 * water-surface or airless worlds.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.econ.impl.HeavyIndustry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;

public class CTBBlueHouse extends BaseIndustry {

    @Override
    public void apply() {
        super.apply(true);
        int size = market.getSize();
        // During growth only ore is demanded (size − 3), and upkeep gets a 0.25 percent modifier
        // keyed by the industry id.
        if (growing) {
            demand("ore", size - 3);
            market.getIndustry(id).getUpkeep().modifyPercent(id, +0.25f);
        } else {
            market.getIndustry(id).getUpkeep().unmodify(id);
            int oreDemand = 0;
            // && binds tighter than ||, so either a functional heavy industry or a functional
            // orbital works gives −1.
            if (market.hasIndustry("heavyindustry") && market.getIndustry("heavyindustry").isFunctional() || market.hasIndustry("orbitalworks") && market.getIndustry("orbitalworks").isFunctional()) {
                oreDemand -= 1;
            }
            if (market.hasIndustry("refining") && market.getIndustry("refining").isFunctional()) {
                // This assigns −1 rather than subtracting, so refining together with heavy
                // industry still totals −1. For example, at size 6 with refining, ore demand is
                // 6−1−1=4 and rare ore demand is 6−2−1=3.
                oreDemand = -1;
            }

            demand("heavy_machinery", size - 3);
            demand("ore", size - 1 + oreDemand);
            demand("rare_ore", size - 2 + oreDemand);


            supply("ctb_ore", size - 1);
            supply("ctb_rare_ore", size - 3);

            // The largest shortfall among the three inputs cuts both custom ore outputs at the
            // next step.
            Pair<String, Integer> deficit = getMaxDeficit("heavy_machinery", "ore", "rare_ore");


            applyDeficitToProduction(1, deficit, "ctb_ore", "ctb_rare_ore");
        }
        // A non-functional industry keeps its demand but supplies nothing.
        if (!isFunctional()) {
            supply.clear();
        }
    }

    /**
     * Only counted once growing has ended.
     */
    protected float daysWithPollution = 0;
    protected boolean growing = true;
    protected float timer = 0f;
    /**
     * Growth starts at 10 and must reach 1000 before production begins.
     */
    protected float Growth = 10f;

    @Override
    public void advance(float amount) {
        super.advance(amount);
        float days = Global.getSector().getClock().convertToDays(amount);
        if (market.hasCondition(HeavyIndustry.POLLUTION_ID) && !growing) {
            daysWithPollution += days;
            updatePollutionStatus();
        }
        if (growing) {
            timer += days;
            // The timer resets to zero instead of subtracting one day, so any fraction past the
            // day is dropped.
            if (timer > 1) {
                // 每天增长一次
                timer = 0;
                // For example, at size 5 with Growth 10, the speed is 1.5 + 0.7 = 2.2, so Growth
                // becomes 12.2. Growth compounds, since the speed rises with Growth.
                float GrowthSpeed = (market.getSize() - 2) * 0.5f + 0.07f * Growth;
                // Reaching 1000 does not end growth at once; the next daily tick sees Growth ≥
                // 1000 and clears the flag.
                if (Growth < 1000f) Growth += GrowthSpeed;
                else {
                    growing = false;
                }
            }
        }
    }


    @Override
    protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, Industry.IndustryTooltipMode mode) {
        if (!market.hasIndustry(id)) return;
        final float opad = 10f;
        if (growing) {
            int p;
            // The progress percentage is capped at 100.
            if (Growth / 1000f > 1f)
                p = 100;
            else p = (int) (Growth * 100f / 1000f);
            tooltip.addPara("植物培养中,进度" + p + "%", opad);
        } else {
            tooltip.addPara("植物培育完毕，开始产出晶矿", opad);
            if (market.hasIndustry("refining") && market.getIndustry("refining").isFunctional())
                tooltip.addPara("通过回收利用" + market.getIndustry("refining").getNameForModifier() + "的冶炼废料，矿石原料的需求量 %s ", opad, Misc.getHighlightColor(), new String[]{"-1"});
            if (market.hasIndustry("heavyindustry") && market.getIndustry("heavyindustry").isFunctional())
                tooltip.addPara("通过回收利用" + market.getIndustry("heavyindustry").getNameForModifier() + "的工业废料，矿石原料的需求量 %s ", opad, Misc.getHighlightColor(), new String[]{"-1"});
            if (market.hasIndustry("orbitalworks") && market.getIndustry("orbitalworks").isFunctional())
                tooltip.addPara("通过回收利用" + market.getIndustry("orbitalworks").getNameForModifier() + "的工业废料，矿石原料的需求量 %s ", opad, Misc.getHighlightColor(), new String[]{"-1"});

        }
    }


    public static float DAYS_BEFORE_POLLUTION_REDUCE = 60f;

    protected void updatePollutionStatus() {
        // Once 60 days of pollution have passed, hazard is lowered by 25% under a fixed source id,
        // so repeated calls don't stack.
        if (daysWithPollution >= DAYS_BEFORE_POLLUTION_REDUCE) {
            market.getHazard().modifyFlat("CTBBlueHouse", -0.25f, "生物治理");
        }
    }

    @Override
    public void unapply() {
        if (market.getSize() <= 3) {
            market.getIndustry(id).getUpkeep().unmodify(id);
        }
        // Removes the hazard reduction added by updatePollutionStatus.
        market.getHazard().unmodifyFlat("CTBBlueHouse");
        super.unapply();
    }

    @Override
    public boolean isAvailableToBuild() {
        boolean isAvailableToBuild = super.isAvailableToBuild();
        if (!isAvailableToBuild) return false;
        // The player faction must know this industry before the planet conditions are checked.
        if (!Global.getSector().getPlayerFaction().knowsIndustry(getId())) return false;
        for (MarketConditionAPI mc : market.getConditions()) {
            if (mc.getId().equals("dark")) return false;
            if (mc.getId().equals("water_surface")) return false;
            if (mc.getId().equals("no_atmosphere")) return false;
        }
        return true;
    }

    @Override
    public String getUnavailableReason() {
        boolean isAvailableToBuild = super.isAvailableToBuild();
        if (!isAvailableToBuild) {
            return super.getUnavailableReason();
        }
        for (MarketConditionAPI mc : market.getConditions()) {
            switch (mc.getId()) {
                case "dark":
                    return "没有可靠的自然光源。";
                case "water_surface":
                    return "该设施无法建造在水中。";
                case "no_atmosphere":
                    return "没有大气层。";
            }
        }
        return "未知原因，需反馈mod作者.";
    }

    public boolean showWhenUnavailable() {
        return Global.getSector().getPlayerFaction().knowsIndustry(getId());
    }


    @Override
    public float getPatherInterest() {
        // This industry is two points less interesting to Pathers than the base value.
        return -2f + super.getPatherInterest();
    }

    @Override
    protected boolean canImproveToIncreaseProduction() {
        // Improvements cannot raise this industry's production.
        return false;
    }
}
