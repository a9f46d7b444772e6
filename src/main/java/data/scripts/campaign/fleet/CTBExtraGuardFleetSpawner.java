/*
 * Keeps up to three guard fleets in play around two markets that belong to the alpha and beta
 * characters. Each slot has its own countdown, and a shared helper builds a faction patrol at the
 * source entity and orders it to orbit the market's primary entity aggressively. Each frame,
 * advance runs the same state machine once per slot. It counts down while no fleet exists and
 * spawns one when the timer expires. It clears the slot if the fleet died or is despawning. Only
 * while the player fleet is in hyperspace or another star system, it also despawns fleets that
 * lost their flagship, shrank below a quarter of their starting size, lost their market or its
 * faction, or outlived 360 days. The script finishes once its source is null or no longer alive.
 */
package data.scripts.campaign.fleet;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;

import data.libs.CjyToolClass;

import java.util.List;
import java.util.Random;

public class CTBExtraGuardFleetSpawner implements EveryFrameScript {
    /**
     * Entity whose location, position, market and faction anchor every spawned fleet; when it dies
     * or is null, isDone ends the script.
     */
    final SectorEntityToken source;
    /**
     * Faction the fleets are built for; spawning is refused unless the source belongs to it, and a
     * live fleet is removed when its market's faction differs.
     */
    final String factionId;

    public CTBExtraGuardFleetSpawner(SectorEntityToken source, String factionId) {
        this.source = source;
        this.factionId = factionId;
    }

    @Override
    public boolean isDone() {
        return source == null || !source.isAlive();
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    /**
     * Null means no fleet exists and the countdown in fleet1RespawnTimer is running; that timer is
     * in days and starts at 5, against 30 and 45 for the other slots, so the first fleets appear
     * in a staggered order once the market exists.
     */
    CampaignFleetAPI fleet1 = null;
    float fleet1RespawnTimer = 5f;
    /**
     * Member count at spawn, used as the baseline for the quarter-strength check; a fleet that
     * spawned with 12 ships is removed once 2 or fewer remain, since 12 * 0.25 = 3.
     */
    int fleet1Size = 0;
    /**
     * Each reset draws DELAY + nextInt(DELAY) days, so 25 to 49 for this constant, 90 to 179 for
     * the second and 120 to 239 for the third.
     */
    static final int FLEET1_RESPAWN_DELAY = 25;
    CampaignFleetAPI fleet2 = null;
    float fleet2RespawnTimer = 30f;
    int fleet2Size = 0;
    static final int FLEET2_RESPAWN_DELAY = 90;
    CampaignFleetAPI fleet3 = null;
    float fleet3RespawnTimer = 45f;
    int fleet3Size = 0;
    static final int FLEET3_RESPAWN_DELAY = 120;

    @Override
    public void advance(float amount) {
        // Development mode scales elapsed time a thousandfold, so countdowns finish almost at
        // once.
        if (Global.getSettings().isDevMode()) {
            amount *= 1000f;
        }

        // Read again every frame, so a market gained or lost by the alpha character takes effect
        // at once; while it is null the first two countdowns stand still, and their live fleets
        // are despawned once the player is away.
        MarketAPI alphaMarket = CjyToolClass.getCharaAlpha().getPerson().getMarket();
        if (fleet1 == null) {
            if (alphaMarket != null) {
                Random random = new Random();
                if (fleet1RespawnTimer > 0f) {
                    // Frame time is converted to campaign days, so the timer counts game days
                    // rather than real time.
                    fleet1RespawnTimer -= Global.getSector().getClock().convertToDays(amount);
                } else {
                    // Points scale with market size: size 5 rolls 10 to 20, and the helper turns a
                    // roll of 15 into a patrolMedium fleet of 150 combat points; the second
                    // genOfficer argument is drawn from 1 to 6.
                    fleet1 = spawnFleet(2 * alphaMarket.getSize(), 4 * alphaMarket.getSize(), null,
                            CTB_BetaSpecialAction.genOfficer("aggressive", random.nextInt(6) + 1), "研究站护卫舰队",
                            alphaMarket.getPrimaryEntity());
                    if (fleet1 != null) {
                        // The starting size is stored only on success; a null result, from a
                        // source of another faction or a factory failure, restarts a full random
                        // delay instead of retrying every frame.
                        fleet1Size = fleet1.getFleetData().getMembersListCopy().size();
                    } else {
                        fleet1Size = 0;
                        fleet1RespawnTimer = FLEET1_RESPAWN_DELAY + random.nextInt(FLEET1_RESPAWN_DELAY);
                    }
                }
            }
        } else if (!fleet1.isAlive() || fleet1.isDespawning()) {
            // A fleet already dead or leaving is only forgotten here, not despawned again, and the
            // slot goes back to its countdown.
            fleet1 = null;
            fleet1Size = 0;
            fleet1RespawnTimer = FLEET1_RESPAWN_DELAY + new Random().nextInt(FLEET1_RESPAWN_DELAY);
        } else if (Global.getSector().getPlayerFleet().isInHyperspace()
                || Global.getSector().getPlayerFleet().getStarSystem() != source.getStarSystem()) {
            // 玩家不在原系或在超空间就消灭
            // 判断逃跑的几种情况
            if (fleet1.getFlagship() == null
                    || !fleet1.getMemoryWithoutUpdate().getString("$CTB_GF_Flagship").equals(fleet1.getFlagship().getId())
                    || fleet1.getFleetData().getMembersListCopy().size() < fleet1Size * 0.25f) {
                // Reached when the flagship is gone or is no longer the ship whose id was stored
                // at spawn, or when fewer than a quarter of the starting ships remain; the fleet
                // is removed while the player is elsewhere.
                fleet1.despawn();
                fleet1 = null;
                fleet1Size = 0;
                fleet1RespawnTimer = FLEET1_RESPAWN_DELAY + new Random().nextInt(FLEET1_RESPAWN_DELAY);
            } else if (alphaMarket == null || !alphaMarket.getFactionId().equals(factionId)
                    || Global.getSector().getClock().getElapsedDaysSince(fleet1.getMemoryWithoutUpdate().getLong("$CTB_GF_SpawnTimestamp")) > 360) {
                // Second set of removal reasons: the market is gone, it now belongs to another
                // faction, or more than 360 days have passed since the timestamp stored in the
                // fleet's memory at spawn.
                fleet1.despawn();
                fleet1 = null;
                fleet1Size = 0;
                fleet1RespawnTimer = FLEET1_RESPAWN_DELAY + new Random().nextInt(FLEET1_RESPAWN_DELAY);
            }
        }

        // The second slot repeats the first slot's logic against the same alpha market, with
        // larger fleets and a later first spawn.
        if (fleet2 == null) {
            if (alphaMarket != null) {
                Random random = new Random();
                if (fleet2RespawnTimer > 0f) {
                    fleet2RespawnTimer -= Global.getSector().getClock().convertToDays(amount);
                } else {
                    // Size 5 rolls 30 to 50 points, which is always above 24 and so yields
                    // patrolLarge; the genOfficer argument here is 3 to 5.
                    fleet2 = spawnFleet(6 * alphaMarket.getSize(), 10 * alphaMarket.getSize(), null,
                            CTB_BetaSpecialAction.genOfficer("aggressive", random.nextInt(3) + 3), "研究站护卫舰队",
                            alphaMarket.getPrimaryEntity());
                    if (fleet2 != null) {
                        fleet2Size = fleet2.getFleetData().getMembersListCopy().size();
                    } else {
                        fleet2Size = 0;
                        fleet2RespawnTimer = FLEET2_RESPAWN_DELAY + random.nextInt(FLEET2_RESPAWN_DELAY);
                    }
                }
            }
        } else if (!fleet2.isAlive() || fleet2.isDespawning()) {
            fleet2 = null;
            fleet2Size = 0;
            fleet2RespawnTimer = FLEET2_RESPAWN_DELAY + new Random().nextInt(FLEET2_RESPAWN_DELAY);
        } else if (Global.getSector().getPlayerFleet().isInHyperspace()
                || Global.getSector().getPlayerFleet().getStarSystem() != source.getStarSystem()) {
            // 玩家不在原系或在超空间就消灭
            // 判断逃跑的几种情况
            if (fleet2.getFlagship() == null
                    || !fleet2.getMemoryWithoutUpdate().getString("$CTB_GF_Flagship").equals(fleet2.getFlagship().getId())
                    || fleet2.getFleetData().getMembersListCopy().size() < fleet2Size * 0.25f) {
                fleet2.despawn();
                fleet2 = null;
                fleet2Size = 0;
                fleet2RespawnTimer = FLEET1_RESPAWN_DELAY + new Random().nextInt(FLEET1_RESPAWN_DELAY);
            } else if (alphaMarket == null || !alphaMarket.getFactionId().equals(factionId)
                    || Global.getSector().getClock().getElapsedDaysSince(fleet2.getMemoryWithoutUpdate().getLong("$CTB_GF_SpawnTimestamp")) > 360) {
                fleet2.despawn();
                fleet2 = null;
                fleet2Size = 0;
                fleet2RespawnTimer = FLEET1_RESPAWN_DELAY + new Random().nextInt(FLEET1_RESPAWN_DELAY);
            }
        }

        // The third slot follows the beta character's market instead, so it spawns, waits and is
        // removed independently of the alpha slots.
        MarketAPI betaMarket = CjyToolClass.getCharaBeta().getPerson().getMarket();
        if (fleet3 == null) {
            if (betaMarket != null) {
                Random random = new Random();
                if (fleet3RespawnTimer > 0f) {
                    fleet3RespawnTimer -= Global.getSector().getClock().convertToDays(amount);
                } else {
                    // Size 4 already gives 32 to 48 points and a patrolLarge fleet.
                    fleet3 = spawnFleet(8 * betaMarket.getSize(), 12 * betaMarket.getSize(), null,
                            CTB_BetaSpecialAction.genOfficer("aggressive", random.nextInt(6) + 1), "防卫站护卫舰队",
                            betaMarket.getPrimaryEntity());
                    if (fleet3 != null) {
                        fleet3Size = fleet3.getFleetData().getMembersListCopy().size();
                    } else {
                        fleet3Size = 0;
                        fleet3RespawnTimer = FLEET3_RESPAWN_DELAY + random.nextInt(FLEET3_RESPAWN_DELAY);
                    }
                }
            }
        } else if (!fleet3.isAlive() || fleet3.isDespawning()) {
            fleet3 = null;
            fleet3Size = 0;
            fleet3RespawnTimer = FLEET3_RESPAWN_DELAY + new Random().nextInt(FLEET3_RESPAWN_DELAY);
        } else if (Global.getSector().getPlayerFleet().isInHyperspace()
                || Global.getSector().getPlayerFleet().getStarSystem() != source.getStarSystem()) {
            // 玩家不在原系或在超空间就消灭
            // 判断逃跑的几种情况
            if (fleet3.getFlagship() == null
                    || !fleet3.getMemoryWithoutUpdate().getString("$CTB_GF_Flagship").equals(fleet3.getFlagship().getId())
                    || fleet3.getFleetData().getMembersListCopy().size() < fleet3Size * 0.25f) {
                fleet3.despawn();
                fleet3 = null;
                fleet3Size = 0;
                fleet3RespawnTimer = FLEET3_RESPAWN_DELAY + new Random().nextInt(FLEET3_RESPAWN_DELAY);
            } else if (betaMarket == null || !betaMarket.getFactionId().equals(factionId)
                    || Global.getSector().getClock().getElapsedDaysSince(fleet3.getMemoryWithoutUpdate().getLong("$CTB_GF_SpawnTimestamp")) > 360) {
                fleet3.despawn();
                fleet3 = null;
                fleet3Size = 0;
                fleet3RespawnTimer = FLEET3_RESPAWN_DELAY + new Random().nextInt(FLEET3_RESPAWN_DELAY);
            }
        }
    }

    /**
     * 生成舰队
     * @param minPts 最小点数
     * @param maxPts 最大点数
     * @param addVariants 额外增加的舰船
     * @param captain 指定的舰长
     * @param fleetName 舰队名称
     * @param toGuard 舰队将守卫的实体
     * @return 生成的舰队
     */
    private CampaignFleetAPI spawnFleet(int minPts, int maxPts,
                                        List<String> addVariants,
                                        PersonAPI captain, String fleetName, SectorEntityToken toGuard) {
        // Callers treat this null as a failed spawn and schedule a fresh delay.
        if (source == null || !source.getFaction().getId().equals(factionId)) {
            return null;
        }

        Random random = new Random();
        // Inclusive roll from minPts to maxPts; nextInt throws if maxPts is below minPts, and
        // equal bounds always give exactly minPts.
        int combatPoints = minPts + random.nextInt(maxPts - minPts + 1);

        // The type comes from the unscaled roll: 12 or less is small, 13 to 24 is medium, and
        // anything above 24 is large.
        String type = "patrolSmall";
        if (combatPoints > 12) {
            type = "patrolMedium";
        }
        if (combatPoints > 24) {
            type = "patrolLarge";
        }

        // Points are multiplied by ten only after the type is fixed; the compound assignment
        // narrows the result back to int.
        combatPoints *= 10f;

        FleetParamsV3 params = new FleetParamsV3(
                source.getMarket(), // 市场
                source.getLocationInHyperspace(), // 位置
                factionId, // 派系
                1f, // 品质覆盖
                type, // 舰队类型
                combatPoints, // 战斗点数
                0f, // 货船
                0f, // 油轮
                0f, // 运输船
                0f, // 客船
                0f, // 工具船
                0f // 品质修改
        );
        params.random = random;
        CampaignFleetAPI fleet = FleetFactoryV3.createFleet(params);
        if (fleet == null) {
            return null;
        }

        // Flagship id and spawn time are recorded only when a captain is given, and the removal
        // checks in advance read these two keys.
        if (captain != null) {
            fleet.getFlagship().setCaptain(captain);
            fleet.getMemoryWithoutUpdate().set("$CTB_GF_Flagship", fleet.getFlagship().getId());
            fleet.getMemoryWithoutUpdate().set("$CTB_GF_SpawnTimestamp", Global.getSector().getClock().getTimestamp());
            fleet.setCommander(captain);
        }

        if (fleetName != null && !fleetName.isEmpty()) {
            fleet.setName(fleetName);
        }

        // The fleet orbits toGuard with no time limit but is placed at the source entity's
        // position within the source's location.
        fleet.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, toGuard, Float.MAX_VALUE);
        LocationAPI location = source.getContainingLocation();
        location.addEntity(fleet);
        fleet.setLocation(source.getLocation().x, source.getLocation().y);

        fleet.setFacing(random.nextFloat() * 360f);

        // Tags the fleet with its source id, the same memory key CTBStationFleetManager matches
        // when counting losses.
        fleet.getMemoryWithoutUpdate().set("$sourceId", source.getId());

        // Extra variants are added after the factory has built the fleet, and then the member list
        // is sorted again.
        if (addVariants != null && !addVariants.isEmpty()) {
            for (String variantId : addVariants) {
                FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
                fleet.getFleetData().addFleetMember(member);
            }
            fleet.getFleetData().sort();
        }

        return fleet;
    }
}
