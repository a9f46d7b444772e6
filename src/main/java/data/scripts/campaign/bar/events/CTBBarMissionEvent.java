package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.impl.campaign.ids.Industries;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventWithPerson;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.ShipRecoverySpecial;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.fleet.CTBExtraGuardFleetSpawner;
import data.scripts.everyframe.CTBObjRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Alpha's story missions at the bar. The stage of the next job to offer is kept in the
 * "$CTB_Bar_Mission_Event_Data" partition under "$CTB_Bar_Mission_Event_State": Stage1 (pirates
 * guarding a wreck), Stage2 (research wreck), Stage3 (remnant fleet at the strange planet),
 * Stage4 (deliveries to build the station there; "CTB_Mission_Stage4_Shop" when the trader's
 * handover re-opened it),
 * Stage5 (station built, the event is finished). While a job runs, "$CTB_Bar_Mission_Active" is
 * true and the event stays hidden; CTB_ClearMissionTag or the end of the job's intel clears it.
 */
public class CTBBarMissionEvent extends BaseBarEventWithPerson {

    public static final String EventDataKey = "$CTB_Bar_Mission_Event_Data";
    public static final String EventStateKey = "$CTB_Bar_Mission_Event_State";
    public static final String ActiveKey = "$CTB_Bar_Mission_Active";
    public static final String Stage3Key = "$CTB_Bar_Mission_Event_Stage3_data";
    public static final String PlanetKey = "CTB_Mission_Data_planet";
    public static final String TagKey = "CTB_Mission_Data_tag";
    public static final String BuildStationKey = "$CTB_Strange_Planet_BuildStation";
    public static final String StationBuiltKey = "$CTB_NPCStationBuilt";
    public static final String RefStationFactionsKey = "$CTBRefStationFactions";

    public static final String Stage1 = "CTB_Mission_Stage1";
    public static final String Stage2 = "CTB_Mission_Stage2";
    public static final String Stage3 = "CTB_Mission_Stage3";
    public static final String Stage4 = "CTB_Mission_Stage4";
    public static final String Stage4Shop = "CTB_Mission_Stage4_Shop";
    public static final String Stage5 = "CTB_Mission_Stage5";

    // commodity data key -> commodity id, in the order the delivery list is shown
    private static final String[][] Needs = {
            {"NeedMetal", Commodities.METALS},
            {"NeedRareM", Commodities.RARE_METALS},
            {"NeedHeavyM", Commodities.HEAVY_MACHINERY},
            {"NeedSupply", Commodities.SUPPLIES},
            {"NeedCrew", Commodities.CREW},
    };
    /**
     * Parallel to Needs by index, so both arrays must keep the same length and order; for example,
     * index 0 pairs NeedMetal with 1000.
     */
    private static final int[] NeedAmounts = {1000, 200, 300, 500, 300};

    // the factions that get a refinery station once the NPC station is built (the player's only
    // with a colony, see CTBObjRunner.MissionStationSpawner)
    private static final String[] RefineryFactions = {"hegemony", "tritachyon", "persean", "sindrian_diktat", "luddic_church", "player"};

    public enum OptionId {
        INIT,
        DETAIL,
        ACCEPT,
        REFUSE,
        LEAVE
    }

    public static Object getEventData(String key) {
        return CjyToolClass.getEventData(key, EventDataKey);
    }

    public static void setEventData(String key, Object data) {
        CjyToolClass.setEventData(key, data, EventDataKey);
    }

    public static void setEventStage(String stage) {
        setEventData(EventStateKey, stage);
    }

    /**
     * A missing stage means the story has not begun.
     */
    public static String getEventStage() {
        Object stage = getEventData(EventStateKey);
        // A non-String stored here would throw on the cast below.
        if (stage == null) return Stage1;
        return (String) stage;
    }

    public static boolean isStationBuilt() {
        return Global.getSector().getMemoryWithoutUpdate().getBoolean(StationBuiltKey);
    }

    private static boolean getFlag(String key) {
        Object o = getEventData(key);
        // A missing key or a non-Boolean value reads as false.
        return o instanceof Boolean && (Boolean) o;
    }

    /**
     * A running job ends here as well when its intel has dropped its tag (target gone), so a job
     * whose rule was never run does not block the story.
     */
    private static boolean isMissionActive() {
        if (!getFlag(ActiveKey)) return false;
        Object tag = getEventData(TagKey);
        // Only a stored FALSE ends the job. A missing value, or a null tag (as in stage 4), keeps
        // it running.
        if (tag != null && Boolean.FALSE.equals(getEventData((String) tag))) {
            setEventData(ActiveKey, false);
            return false;
        }
        return true;
    }

    /**
     * 1 to 4 for the job to offer, 5 once finished.
     */
    private static int getStageNum() {
        String stage = getEventStage();
        // A built station ends the story whatever stage is stored, as when buildNPCStation ran at
        // game start.
        if (stage.contentEquals(Stage5) || isStationBuilt()) return 5;
        // startsWith lets Stage4Shop count as stage 4 as well.
        if (stage.startsWith(Stage4)) return 4;
        if (stage.contentEquals(Stage3)) return 3;
        if (stage.contentEquals(Stage2)) return 2;
        return 1;
    }

    @Override
    public boolean shouldRemoveEvent() {
        return getStageNum() >= 5;
    }

    @Override
    public boolean isAlwaysShow() {
        return false;
    }

    @Override
    public boolean shouldShowAtMarket(MarketAPI market) {
        if (!super.shouldShowAtMarket(market)) return false;
        // Alpha's jobs are never offered at pirate or rebel markets.
        if (market.getFactionId().contentEquals("pirates") || market.getFactionId().contentEquals("ctb_rebel")) return false;
        if (isMissionActive()) return false;
        switch (getStageNum()) {
            case 3:
                return CTBModPlugin.getStrangePlanet() != null;
            case 4:
                // Waits for the ship brought back in stage 3. After the prisoner was taken the
                // delivery is offered only once the trader's handover set the shop stage.
                if (getFlag(Stage3Key) || CTBModPlugin.getStrangePlanet() == null) return false;
                if (Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3HasPrisoner")) {
                    return getEventStage().contentEquals(Stage4Shop);
                }
                return true;
            case 5:
                return false;
            default:
                return true;
        }
    }

    @Override
    protected void regen(MarketAPI market) {
        if (Global.getSector().getMemoryWithoutUpdate().get(CjyToolClass.Chara_Key) == null) {
            CjyToolClass.creatCharasPicker();
        }
        person = CjyToolClass.getCharaAlpha().getPerson();
        // The person is refreshed on every call, but the random is re-seeded only when the market
        // changes, so one market gives one sequence.
        if (this.market == market) return;
        this.market = market;
        random = new Random(seed + market.getId().hashCode());
    }

    /**
     * Fixed in addPromptAndOption for the whole dialog, so the texts still follow the offered job
     * after startMission has advanced the stored stage.
     */
    private int stage = 1;
    private StarSystemAPI targetSystem = null;

    private static String t(String id) {
        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id, false);
    }

    @Override
    public void addPromptAndOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.addPromptAndOption(dialog, memoryMap);
        regen(dialog.getInteractionTarget().getMarket());
        stage = getStageNum();
        // For stage 3 this shows Mission_addPromptAndOption_05 and offers _06. Stage 5 would give
        // "010", but the event is never shown at stage 5.
        dialog.getTextPanel().addPara(t("Mission_addPromptAndOption_0" + (stage * 2 - 1)));
        dialog.getOptionPanel().addOption(t("Mission_addPromptAndOption_0" + (stage * 2)), this);
    }

    @Override
    public void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.init(dialog, memoryMap);
        done = false;
        dialog.getVisualPanel().showPersonInfo(person);
        // The opening goes through optionSelected with INIT, which clears the options and shows
        // the greeting.
        optionSelected(null, OptionId.INIT);
    }

    /**
     * Each stage uses the text ids Mission_optionSelected_ + stage + 01..05: greeting, job
     * details (before and after the place name), accepted, refused.
     */
    @Override
    public void optionSelected(String optionText, Object optionData) {
        // Any option data other than an OptionId is ignored.
        if (!(optionData instanceof OptionId)) return;
        OptionPanelAPI options = dialog.getOptionPanel();
        TextPanelAPI text = dialog.getTextPanel();
        options.clearOptions();
        // For stage 2 this builds ids such as "Mission_optionSelected_201".
        String id = "Mission_optionSelected_" + stage;
        CTBEventPersonData alpha = CjyToolClass.getCharaAlpha();

        switch ((OptionId) optionData) {
            case INIT:
                alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                text.addPara(t(id + "01"));
                options.addOption(t("Common_String_Continue"), OptionId.DETAIL);
                options.addOption(t("Common_String_Leave"), OptionId.REFUSE);
                break;
            case DETAIL:
                alpha.getController().Action_Speak(null, null, true);
                String place;
                if (stage == 4) {
                    // shouldShowAtMarket shows stage 4 only when the strange planet exists, so
                    // this call returns a planet.
                    place = CTBModPlugin.getStrangePlanet().getName();
                } else {
                    // A fresh system is picked on every DETAIL; ACCEPT starts the job in the
                    // system shown last.
                    targetSystem = pickTargetSystem(stage);
                    place = targetSystem.getName();
                }
                text.addPara(t(id + "02") + place + t(id + "03"));
                if (stage == 4) {
                    for (int i = 0; i < Needs.length; i++) {
                        text.addPara(Global.getSettings().getCommoditySpec(Needs[i][1]).getName() + " x " + NeedAmounts[i], Misc.getHighlightColor());
                    }
                }
                options.addOption(t("Common_String_Confirm"), OptionId.ACCEPT);
                options.addOption(t("Common_String_Cancel"), OptionId.REFUSE);
                break;
            case ACCEPT:
                alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, CTBCharaPortraitsManager.CharaFelling.SMILE, true);
                // Alpha's name is unlocked on accepting stage 2, if it is still unknown.
                if (stage == 2 && alpha.isUnknow()) alpha.unlockName();
                startMission(stage, targetSystem, text);
                text.addPara(t(id + "04"));
                options.addOption(t("Common_String_End"), OptionId.LEAVE);
                break;
            case REFUSE:
                alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD, CTBCharaPortraitsManager.CharaFelling.SMILE, true);
                text.addPara(t(id + "05"));
                options.addOption(t("Common_String_End"), OptionId.LEAVE);
                break;
            case LEAVE:
                noContinue = true;
                done = true;
                break;
        }
    }

    /**
     * Stage 3 takes place in the strange planet's system; the other jobs in a random quiet system
     * other than the rebel one.
     */
    private StarSystemAPI pickTargetSystem(int stage) {
        if (stage == 3) return CTBModPlugin.getStrangePlanet().getStarSystem();
        StarSystemAPI sys = CTBModPlugin.SystemPicker(true);
        // When no system fits, the job falls back to the bar's own system.
        if (sys == null) sys = market.getPrimaryEntity().getStarSystem();
        return sys;
    }

    private void startMission(int stage, StarSystemAPI system, TextPanelAPI text) {
        if (stage == 4) {
            for (int i = 0; i < Needs.length; i++) {
                // Each need is set to its full amount under its data key, such as NeedMetal =
                // 1000.
                setEventData(Needs[i][0], NeedAmounts[i]);
            }
            CTBDelivPlanetIntel intel = new CTBDelivPlanetIntel(CTBModPlugin.getStrangePlanet(), BuildStationKey, "CTB_CharaAlpha_Intel");
            Global.getSector().getIntelManager().addIntel(intel, false, text);
            Global.getSector().addScript(intel);
            // With no tag, only buildNPCStation or CTB_ClearMissionTag can end this job. The stage
            // is not advanced here; buildNPCStation sets Stage5.
            setEventData(TagKey, null);
            setEventData(ActiveKey, true);
            return;
        }
        // Stage 1, for example, gives "$CTB_Mission1_Target".
        String tag = "$CTB_Mission" + stage + "_Target";
        String faction = "neutral";
        List<CTBObjSpawnActionData> spawners = new ArrayList<>();
        // The main target is spawned first: a mission fleet guards the target that stands when it
        // spawns (CTBGuardOBJFleetAI), so a fleet spawned without one would guard nothing.
        if (stage == 1) {
            faction = "pirates";
            spawners.add(new CTBObjSpawnActionData(CTBObjSpawnActionData.SpawnActionType.Derelict_Ship,
                    CTBBarMissionIntel.DerelictShipParam(1, "ctb_icewalker_Standard", ShipRecoverySpecial.ShipCondition.WRECKED, 300f, false, true, null, "none")));
            spawners.add(new CTBObjSpawnActionData(CTBObjSpawnActionData.SpawnActionType.Fleet,
                    CTBBarMissionIntel.MissionFleetParam("patrolMedium", 60, null, false, "none", tag)));
        } else if (stage == 2) {
            spawners.add(new CTBObjSpawnActionData(CTBObjSpawnActionData.SpawnActionType.Derelict_Ship,
                    CTBBarMissionIntel.DerelictShipParam(1, "ctb_bexhed_Standard", ShipRecoverySpecial.ShipCondition.WRECKED, 300f, false, true, null, tag)));
        } else {
            faction = "remnant";
            spawners.add(new CTBObjSpawnActionData(CTBObjSpawnActionData.SpawnActionType.Derelict_Ship,
                    CTBBarMissionIntel.DerelictShipParam(1, "ctb_aecaps_Release", ShipRecoverySpecial.ShipCondition.WRECKED, 300f, true, true, null, "none")));
            spawners.add(new CTBObjSpawnActionData(CTBObjSpawnActionData.SpawnActionType.Fleet,
                    CTBBarMissionIntel.MissionFleetParam("patrolSmall", 40, null, false, "none", tag)));
            // The ship found here goes back to the planet of this bar (see CTB_ClearMissionTag).
            PlanetAPI planet = market.getPlanetEntity();
            // A bar without a planet entity sends the ship to a random planet of the bar's
            // faction.
            if (planet == null) planet = CjyToolClass.getRandomPlanetByFactionId(market.getFactionId());
            setEventData(PlanetKey, planet);
            setEventData(Stage3Key, true);
        }
        List<String> names = new ArrayList<>();
        // The four intel texts Mission_Intel_Stage + stage + _01 to _04.
        for (int i = 1; i <= 4; i++) {
            names.add(t("Mission_Intel_Stage" + stage + "_0" + i));
        }
        CTBBountyData data = new CTBBountyData(names, Arrays.asList("Missions", "Accepted"), system, faction,
                Arrays.asList("intel", "CTB_CharaAlpha_Intel"), spawners);
        CTBBarMissionIntel intel = new CTBBarMissionIntel(system, tag, data);
        Global.getSector().getIntelManager().addIntel(intel, false, text);
        Global.getSector().addScript(intel);
        setEventData(TagKey, tag);
        setEventData(ActiveKey, true);
        // The stage advances as soon as a job is accepted; ActiveKey keeps the next job hidden
        // until this one ends.
        setEventStage(stage == 1 ? Stage2 : stage == 2 ? Stage3 : Stage4);
    }

    /**
     * A ctb_trader-friendly refinery station of factionId orbiting target. The faction joins the
     * list shown by CTBNPCFactionCreatedIntel and is kept at peace with ctb_trader.
     */
    public static void GenRefineryStation(String factionId, SectorEntityToken target) {
        // Stations are made only around a target that lies in a star system and only for a faction
        // that exists.
        if (target == null || target.getStarSystem() == null || Global.getSector().getFaction(factionId) == null) return;
        String id = "ctb_refinery_" + factionId;
        // For hegemony this is a size-3 market "ctb_refinery_hegemony" with refining.
        MarketAPI market = addStation(id, t("Mission_Station_Refinery_Name"), target, factionId, 3, "refining");
        // The set lives in sector memory and grows with each call; adding a faction again leaves
        // it unchanged.
        Set<String> factions = (Set<String>) Global.getSector().getMemoryWithoutUpdate().get(RefStationFactionsKey);
        if (factions == null) {
            factions = new HashSet<>();
            Global.getSector().getMemoryWithoutUpdate().set(RefStationFactionsKey, factions);
        }
        factions.add(factionId);
        // The player faction is left out of the relationship change. Other factions are set
        // neutral in both directions, and only when they are hostile.
        if (!factionId.contentEquals("player") && Global.getSector().getFaction(factionId).isHostileTo("ctb_trader")) {
            Global.getSector().getFaction("ctb_trader").setRelationship(factionId, RepLevel.NEUTRAL);
            Global.getSector().getFaction(factionId).setRelationship("ctb_trader", RepLevel.NEUTRAL);
        }
    }

    /**
     * Builds the ctb_trader stations at the strange planet: Alpha's research station (with heavy
     * industry, the market of her nanoforge request) and Beta's defence station. atGameStart
     * builds them without the news intel and the refinery stations of the major factions.
     */
    public static void buildNPCStation(boolean atGameStart) {
        PlanetAPI planet = CTBModPlugin.getStrangePlanet();
        // StationBuiltKey makes a second call do nothing.
        if (planet == null || isStationBuilt()) return;
        MarketAPI research = addStation("ctb_research_station", t("Mission_Station_Research_Name"), planet, "ctb_trader", 4, Industries.HEAVYINDUSTRY);
        MarketAPI defence = addStation("ctb_defence_station", t("Mission_Station_Defence_Name"), planet, "ctb_trader", 3, Industries.MILITARYBASE);
        research.addSubmarket("storage");
        // Beta's queen bee upgrade (CTB_BetaSpecialAction checkQB / QBUpgrade) keeps the ship here.
        defence.addSubmarket("storage");
        movePerson(CjyToolClass.getCharaAlpha().getPerson(), research);
        movePerson(CjyToolClass.getCharaBeta().getPerson(), defence);

        Global.getSector().getMemoryWithoutUpdate().set(StationBuiltKey, true);
        planet.getMemoryWithoutUpdate().unset(BuildStationKey);
        setEventData(ActiveKey, false);
        setEventStage(Stage5);
        // Alpha's nanoforge request (CTB_AlphaSpecialAction "NanoEvent") installs into this market.
        setEventData("CTBNeedNanoFrogeMarket", research);
        CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTBNeedNanoFroge", true);
        // Her rewards for the story (CTB_AlphaSpecialAction EnergyCoreShip and GiveMsl): a bexhed,
        // the hull of the stage-2 wreck, and the erosion missiles, whose ammo the shop sells from here on.
        CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTBAlphaEnergyCoreShip", true);
        CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTBAlphaEroMsl", true);
        // The trader's queen bee chat (CTBBarShopEvent) needs Beta at a ctb_trader market, which
        // holds from here on.
        CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$CTBQueenBeeEvent", true);

        Global.getSector().addScript(new CTBExtraGuardFleetSpawner(research.getPrimaryEntity(), "ctb_trader"));
        CTBSisterPostChanger.getInstance();
        // At game start the refinery stations and the news intel are skipped.
        if (atGameStart) return;

        Random random = new Random();
        for (String factionId : RefineryFactions) {
            PlanetAPI target = CjyToolClass.getRandomPlanetByFactionId(factionId);
            if (target != null) {
                // Each major faction's refinery is scheduled with a delay from 30 to 89. A faction
                // without a planet gets none.
                CTBObjRunner.getInstance().addStationSpawner(factionId, target, 30f + random.nextInt(60));
            }
        }
        CTBNPCFactionCreatedIntel intel = new CTBNPCFactionCreatedIntel(research.getPrimaryEntity());
        Global.getSector().getIntelManager().addIntel(intel, false);
        Global.getSector().addScript(intel);
    }

    private static void movePerson(PersonAPI person, MarketAPI market) {
        if (person.getMarket() != null) {
            // Removed from the old market's comm directory, so the person is listed only at the
            // new market.
            person.getMarket().getCommDirectory().removePerson(person);
        }
        person.setMarket(market);
        market.getCommDirectory().addPerson(person);
    }

    private static MarketAPI addStation(String id, String name, SectorEntityToken focus, String factionId, int size, String industry) {
        StarSystemAPI system = focus.getStarSystem();
        SectorEntityToken station = system.addCustomEntity(id, name, "station_side00", factionId);
        // A random angle, an orbit radius from the focus radius plus 200 up to plus 400, and an
        // orbital period of 60.
        station.setCircularOrbitPointingDown(focus, (float) Math.random() * 360f, focus.getRadius() + 200f + (float) Math.random() * 200f, 60f);
        MarketAPI market = Global.getFactory().createMarket(id, name, size);
        market.setFactionId(factionId);
        market.setPrimaryEntity(station);
        // Size 4 gives "population_4"; size and condition are kept in step.
        market.addCondition("population_" + size);
        market.addIndustry("population");
        market.addIndustry("spaceport");
        market.addIndustry(industry);
        station.setMarket(market);
        Global.getSector().getEconomy().addMarket(market, true);
        return market;
    }
}
