/*
 * Turns the military base into a variant that only works and only shows while the market is owned
 * by ctb_trader. apply adds fixed patrol counts, commodity demand and supply, stability, ground
 * defense and officer bonuses to the market. It also registers a per-fleet ration of two custom
 * items through CjyToolClass, keyed by market id plus industry id. unapply removes all of these
 * under the same mod ids and key. advance runs the inherited spawn tracker and, each time its
 * interval elapses, adds one patrol route weighted toward heavy and combat patrols.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.DebugFlags;
import com.fs.starfarer.api.impl.campaign.econ.impl.MilitaryBase;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactory.PatrolType;
import com.fs.starfarer.api.impl.campaign.fleets.RouteManager;
import com.fs.starfarer.api.impl.campaign.fleets.RouteManager.OptionalFleetData;
import com.fs.starfarer.api.impl.campaign.fleets.RouteManager.RouteData;
import com.fs.starfarer.api.impl.campaign.fleets.RouteManager.RouteSegment;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;

public class CTBMilitaryBase extends MilitaryBase {
    /**
     * Set once apply registers the rations and cleared by unapply, so repeated apply calls in
     * between do not register them again.
     */
    protected boolean hasBuff = false;
    /**
     * Faction the rations were registered for, so unapply removes them from that faction even if
     * the market has since changed owner.
     */
    private String appliedFactionId;

    @Override
    public void apply() {
        int size = market.getSize();
        super.apply(false);
        final int extraDemand = 1;
        final int light = 5;
        int medium = 2;
        int heavy = 2;
        // Markets above size 4 get one more medium and one more heavy patrol: size 5 gives 5
        // light, 3 medium and 3 heavy, while size 4 gives 5, 2 and 2.
        if (size > 4) {
            medium++;
            heavy++;
        }
        market.getStats().getDynamic().getMod("patrol_num_light_mod").modifyFlat(getModId(), light);
        market.getStats().getDynamic().getMod("patrol_num_medium_mod").modifyFlat(getModId(), medium);
        market.getStats().getDynamic().getMod("patrol_num_heavy_mod").modifyFlat(getModId(), heavy);

        // With extraDemand at 1, supplies, fuel and ships each demand exactly the market size. At
        // size 6 that is 6 each, plus 4 red crystal and 5 erosion ammo, with 4 crew and 3 marines
        // supplied.
        demand(Commodities.SUPPLIES, size - 1 + extraDemand);
        demand(Commodities.FUEL, size - 1 + extraDemand);
        demand(Commodities.SHIPS, size - 1 + extraDemand);
        demand("ctb_red_crystal", size - 2);
        demand("ctb_erosion_ammo", size - 1);
        supply(Commodities.CREW, size - 2);
        supply(Commodities.MARINES, size - 3);

        modifyStabilityWithBaseMod();

        float mult = getDeficitMult(Commodities.SUPPLIES);
        String extra = "";
        // A supplies shortfall pushes mult below 1, and the modifier description then names that
        // shortfall.
        if (mult != 1f) {
            String com = getMaxDeficit(Commodities.SUPPLIES).one;
            extra = " (" + getDeficitText(com).toLowerCase() + ")";
        }

        float bonus = 0.2f;
        // With no shortfall this gives 1 + 0.2 × 1 = 1.2 times ground defense; at mult 0.5 it
        // drops to 1.1.
        market.getStats().getDynamic().getMod("ground_defenses_mod").modifyMult(getModId(), 1f + bonus * mult, getNameForModifier() + extra);

        MemoryAPI memory = market.getMemoryWithoutUpdate();
        Misc.setFlagWithReason(memory, "$patrol", getModId(),
                true, -1f);
        Misc.setFlagWithReason(memory, "$military", getModId(),
                true, -1f);

        float officerProb = 0.2f;
        // Uses getModId(0) rather than getModId(), so unapply must remove it under that same id.
        market.getStats().getDynamic().getMod("officer_prob").modifyFlat(getModId(0), officerProb);

        //添加舰队物资配给
        if (!hasBuff) {
            Pair<String, Integer> deficit = getMaxDeficit("ctb_red_crystal");
            // deficit.two is an integer count, so any shortfall of 1 or more makes size − deficit
            // × size zero or less and the ration 0. At size 6 with no shortfall, red crystal gives
            // 60 and erosion ammo gives 30. The amounts are fixed at this first apply and stay
            // until unapply clears hasBuff.
            CjyToolClass.setCombatItemData(market.getFactionId(), "ctb_red_crystal",
                    Math.max(0, size - deficit.two * size) * 10, market.getId() + id, false);
            deficit = getMaxDeficit("ctb_erosion_ammo");
            CjyToolClass.setCombatItemData(market.getFactionId(), "ctb_erosion_ammo",
                    Math.max(0, size - deficit.two * size) * 5, market.getId() + id, false);
            hasBuff = true;
            appliedFactionId = market.getFactionId();
        }


        // A base that is not functional, including one on a market not owned by ctb_trader, drops
        // its supply and undoes everything just applied, rations included.
        if (!isFunctional()) {
            supply.clear();
            unapply();
        }
    }

    @Override
    public void unapply() {
        super.unapply();

        MemoryAPI memory = market.getMemoryWithoutUpdate();
        // Setting the flags false under this industry's mod id withdraws only this industry's
        // reason for them.
        Misc.setFlagWithReason(memory, "$patrol", getModId(),
                false, -1f);
        Misc.setFlagWithReason(memory, "$military", getModId(),
                false, -1f);

        unmodifyStabilityWithBaseMod();

        market.getStats().getDynamic().getMod("patrol_num_light_mod").unmodifyFlat(getModId());
        market.getStats().getDynamic().getMod("patrol_num_medium_mod").unmodifyFlat(getModId());
        market.getStats().getDynamic().getMod("patrol_num_heavy_mod").unmodifyFlat(getModId());

        market.getStats().getDynamic().getMod("ground_defenses_mod").unmodifyMult(getModId());
        market.getStats().getDynamic().getMod("officer_prob").unmodifyFlat(getModId(0));
        // Only undoes the ration if apply registered it, by removing it under the same key.
        if (hasBuff) {
            CjyToolClass.unSetCombatItemData(appliedFactionId, "ctb_red_crystal", market.getId() + id);
            CjyToolClass.unSetCombatItemData(appliedFactionId, "ctb_erosion_ammo", market.getId() + id);
            hasBuff = false;
        }
    }

    @Override
    public void advance(float amount) {
        super.advance(amount);

        // No patrols spawn during economy simulation or while the base is not functional.
        if (Global.getSector().getEconomy().isSimMode()) return;
        if (!isFunctional()) return;

        float days = Global.getSector().getClock().convertToDays(amount);

        float spawnRate = 1f;
        float rateMult = market.getStats().getDynamic().getStat("combat_fleet_spawn_rate_mult").getModifiedValue();
        spawnRate *= rateMult;

        // Spawning runs three times as fast while the sector is being advanced during new game
        // setup.
        if (Global.getSector().isInNewGameAdvance()) {
            spawnRate *= 3f;
        }

        float extraTime = 0f;
        // While returningPatrolValue is positive, each update adds one full interval per elapsed
        // day on top of normal time. A value of 2 speeds spawning for about two days before it is
        // clamped to zero.
        if (returningPatrolValue > 0) {
            float interval = tracker.getIntervalDuration();
            extraTime = interval * days;
            returningPatrolValue -= days;
            if (returningPatrolValue < 0) returningPatrolValue = 0;
        }

        tracker.advance(days * spawnRate + extraTime);

        if (DebugFlags.FAST_PATROL_SPAWN) {
            tracker.advance(days * spawnRate * 100f);
        }
        if (tracker.intervalElapsed()) {
            String sid = getRouteSourceId();

            int light = getCount(PatrolType.FAST);
            int medium = getCount(PatrolType.COMBAT);
            int heavy = getCount(PatrolType.HEAVY);

            int maxLight = getMaxPatrols(PatrolType.FAST);
            int maxMedium = getMaxPatrols(PatrolType.COMBAT);
            int maxHeavy = getMaxPatrols(PatrolType.HEAVY);

            WeightedRandomPicker<PatrolType> picker = new WeightedRandomPicker<>();
            // Heavy and combat weights get +3 and +2, so they stay pickable even at their cap.
            // With maxima of 3 heavy, 3 medium and 5 light all filled, the weights are 3, 2 and 0,
            // so heavy is chosen three times in five.
            picker.add(PatrolType.HEAVY, maxHeavy - heavy + 3);
            picker.add(PatrolType.COMBAT, maxMedium - medium + 2);
            picker.add(PatrolType.FAST, maxLight - light);

            if (picker.isEmpty()) return;

            PatrolType type = picker.pick();

            PatrolFleetData custom = new PatrolFleetData(type);

            OptionalFleetData extra = new OptionalFleetData(market);
            extra.fleetType = type.getFleetType();

            // The route is registered with this industry as its handler and the patrol type as
            // custom data. Strength is filled into extra only after the route exists, because the
            // combat points draw on the route's own random.
            RouteData route = RouteManager.getInstance().addRoute(sid, market, Misc.genRandomSeed(), extra, this, custom);

            extra.strength = getPatrolCombatFP(type, route.getRandom());
            extra.strength = Misc.getAdjustedStrength(extra.strength, market);
            // Each patrol stays at the market's primary entity for 35 to 45 days.
            float patrolDays = 35f + (float) Math.random() * 10f;
            route.addSegment(new RouteSegment(patrolDays, market.getPrimaryEntity()));
        }
    }

    @Override
    protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, IndustryTooltipMode mode) {
        // Stability and ground defense lines always show outside normal mode, and in normal mode
        // only while the base is functional. The 0.2 here matches the bonus used in apply.
        if (mode != IndustryTooltipMode.NORMAL || isFunctional()) {
            addStabilityPostDemandSection(tooltip, hasDemand, mode);
            float bonus = 0.2f;
            addGroundDefensesImpactSection(tooltip, bonus, Commodities.SUPPLIES);
        }
    }

    @Override
    protected int getBaseStabilityMod() {
        return 2;
    }

    @Override
    public boolean isHidden() {
        // Hidden on every market not owned by ctb_trader.
        return !market.getFactionId().equals("ctb_trader");
    }

    @Override
    protected Pair<String, Integer> getStabilityAffectingDeficit() {
        // A shortfall in any of these six commodities counts against stability.
        return getMaxDeficit(Commodities.SUPPLIES,
                Commodities.FUEL, Commodities.SHIPS,
                Commodities.HAND_WEAPONS, "ctb_red_crystal", "ctb_erosion_ammo");
    }

    @Override
    public String getCurrentImage() {
        return super.getCurrentImage();
    }

    @Override
    public boolean isFunctional() {
        // Requires ctb_trader ownership on top of the inherited conditions, so under any other
        // owner apply undoes itself and advance spawns nothing.
        return super.isFunctional() && market.getFactionId().equals("ctb_trader");
    }

    @Override
    public boolean isAvailableToBuild() {
        // Never offered for construction; it is listed as unavailable only when the player faction
        // knows this industry.
        return false;
    }

    @Override
    public boolean showWhenUnavailable() {
        return Global.getSector().getPlayerFaction().knowsIndustry(getId());
    }
}
