/*
 * Runs a recurring rebel base in the campaign and tracks how close the player is to finding it.
 * getInstance returns the runner registered with CTBObjRunner under this class's simple name,
 * creating and registering it on first call. After awake, advance spawns a CTBRebelBaseIntel in a
 * chosen star system and drives it until reportDestroyed is called, then waits a random delay
 * before spawning again. reportBattle builds up two discovery counters that reveal a hidden base
 * and raise interview requests from two characters, using flags in their memory. advance,
 * reportDestroyed and reportBattle share the destroyed, event and delay fields.
 */
package data.scripts.campaign.intel.bases;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.CoreUITabId;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.impl.campaign.ids.Tags;
import com.fs.starfarer.api.impl.campaign.intel.bases.PirateBaseManager;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager;
import data.scripts.campaign.bar.events.CTBCommonImportantIntel;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CTBRebelBaseManager implements CTBObjRunner.CTBRunner {
    /**
     * Key used both for the getRunner lookup in getInstance and as the value of getId, so the two
     * always match.
     */
    private static final String id = CTBRebelBaseManager.class.getSimpleName();
    /**
     * Clock timestamp from the constructor, read only by getDaysSinceStart.
     */
    protected long start = 0L;
    protected float extraDays = 0f;
    protected int numDestroyed = 0;
    protected int numSpawnChecksToSkip = 0;

    public static CTBRebelBaseManager getInstance() {
        CTBRebelBaseManager runner = (CTBRebelBaseManager) CTBObjRunner.getInstance().getRunner(id);
        if (runner == null) {
            runner = new CTBRebelBaseManager();
            CTBObjRunner.getInstance().addRunner(runner);
        }
        return runner;
    }

    /**
     * Starts true and turns false on the first counted battle, because any positive fraction makes
     * findMother positive.
     */
    public boolean rebelUnknow = true;
    /**
     * Read only in reportBattle: while it is zero and the Beta flag is present but false, the Beta
     * request can be raised again.
     */
    public float payment = 0f;
    /**
     * Grows by a tenth of each battle fraction, so a fraction of 1.0 adds 0.1. Thresholds of 20
     * and 100 gate the Alpha request.
     */
    private float findMother = 0;
    /**
     * Grows by the full battle fraction, and setRaiding(false) resets it to zero. The hidden base
     * is revealed once it goes above 5, so with fraction 1.0 that happens on the sixth battle.
     */
    private float findRaidBase = 0;

    /**
     * Does nothing until awake sets canFindRebel, so battles before that point leave no trace in
     * either counter.
     */
    public void reportBattle(float fraction) {
        if (!canFindRebel) {
            return;
        }
        findRaidBase += fraction;
        findMother += fraction * 0.1f;
        if (rebelUnknow && findMother > 0) {
            rebelUnknow = false;
        }
        // Reveals the base only while it exists, is not ending and is still hidden, so the
        // discovery update is sent once per base.
        if (event != null && !event.isEnding() && event.isHidden() && this.findRaidBase > 5f) {
            event.makeKnown();
            event.sendUpdateIfPlayerHasIntel(CTBRebelBaseIntel.DISCOVERED_PARAM, false);
        }
        // The Beta request is eligible when its flag was never set, or when no payment was made
        // and the flag is present but false.
        if (!CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().contains("$CTBBetaCallPlayerForRebelFirst")
                || payment == 0f && CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().contains("$CTBBetaCallPlayerForRebelFirst")
                && !CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().getBoolean("$CTBBetaCallPlayerForRebelFirst")) {
            if (findMother > 0) {
                CTBCommonImportantIntel intel = new CTBCommonImportantIntel(0f, new CTBCommonImportantIntel.CTBIntelStringCreator() {
                    @Override
                    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
                        LabelAPI label;

                        Color h = Misc.getHighlightColor();
                        Color g = Misc.getGrayColor();
                        Color tc = Misc.getTextColor();

                        float pad = 3f;
                        float opad = 10f;

                        info.addImages(width, 120f, opad, opad * 2, CjyToolClass.getCharaBeta().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE, ""));


                        label = info.addPara(
                                CjyToolClass.getCharaBeta().getPerson().getNameString() + "希望与你面谈关于神秘袭击舰队的事情。",
                                pad
                        );
                    }

                    @Override
                    public String getTitle() {
                        return "面谈请求";
                    }

                    @Override
                    public String getName(boolean isEnd) {
                        if (isEnd) {
                            return getTitle() + "-" + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
                        }
                        return getTitle();
                    }
                }, new HashSet<>(Arrays.asList("Accepted")), null, CjyToolClass.getCharaBeta().getPerson().getMarket().getPrimaryEntity(),
                        Global.getSettings().getSpriteName("intel", "CTB_CharaBeta_Intel"), "$CTBBetaCallPlayerForRebelFirst");

                // Setting the flag to true right after adding the intel keeps the condition above
                // from passing on later battles, so the request is not duplicated.
                if (!intel.isDone()) {
                    Global.getSector().getIntelManager().addIntel(intel, false);
                    Global.getSector().addScript(intel);
                    CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set("$CTBBetaCallPlayerForRebelFirst", true);
                    Misc.makeImportant(CjyToolClass.getCharaBeta().getPerson(), "ctbGivePayment");
                    new Script() {
                        @Override
                        public void run() {
                            Global.getSector().getCampaignUI().showCoreUITab(CoreUITabId.INTEL, intel);
                        }
                    };
                }
            }
        }
        // The Alpha request needs the Beta flag present but false and no Alpha flag yet. It also
        // needs findMother above 100, the mother station gone, or findMother above 20 while
        // mother-station intel exists. At 0.1 per full battle, 20 takes about 200 battles.
        if (CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().contains("$CTBBetaCallPlayerForRebelFirst")
                && !CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().getBoolean("$CTBBetaCallPlayerForRebelFirst")
                && !CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().contains("$CTBAlphaCallPlayerForRebelFirst")
                && (findMother > 100 || !CTBMotherStationIntel.isStationStillAlive() ||
                (findMother > 20 && Global.getSector().getIntelManager().hasIntelOfClass(CTBMotherStationIntel.class)))) {
            CTBCommonImportantIntel intel = new CTBCommonImportantIntel(0f, new CTBCommonImportantIntel.CTBIntelStringCreator() {
                @Override
                public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
                    LabelAPI label;

                    Color h = Misc.getHighlightColor();
                    Color g = Misc.getGrayColor();
                    Color tc = Misc.getTextColor();

                    float pad = 3f;
                    float opad = 10f;

                    info.addImages(width, 120f, opad, opad * 2, CjyToolClass.getCharaAlpha().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE, ""));


                    label = info.addPara(
                            "\"" + Global.getSector().getPlayerPerson().getName().getFirst() + ":",
                            5f
                    );

                    label = info.addPara(
                            "  想和你谈谈关于袭击舰队的事情，能抽空过来一趟吗?\"",
                            5f
                    );
                }

                @Override
                public String getTitle() {
                    return "面谈请求";
                }

                @Override
                public String getName(boolean isEnd) {
                    if (isEnd) {
                        return getTitle() + "-" + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
                    }
                    return getTitle();
                }
            }, new HashSet<>(Arrays.asList("Accepted")), null, CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity(),
                    Global.getSettings().getSpriteName("intel", "CTB_CharaAlpha_Intel"), "$CTBAlphaCallPlayerForRebelFirst");

            // Setting the Alpha flag stops this branch from passing again, because the condition
            // requires that flag to be absent.
            if (!intel.isDone()) {
                Global.getSector().getIntelManager().addIntel(intel, false);
                Global.getSector().addScript(intel);
                CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTBAlphaCallPlayerForRebelFirst", true);
                Misc.makeImportant(CjyToolClass.getCharaBeta().getPerson(), "ctbDestroyMother");
                new Script() {
                    @Override
                    public void run() {
                        Global.getSector().getCampaignUI().showCoreUITab(CoreUITabId.INTEL, intel);
                    }
                };
            }
        }
    }

    /**
     * Stays false until awake, which blocks reportBattle.
     */
    private boolean canFindRebel = false;

    /**
     * Outside dev mode the first spawn waits 30 to 60 days from creation. In dev mode destroyTime
     * stays 0, which advance treats as an immediate spawn.
     */
    public CTBRebelBaseManager() {
        start = Global.getSector().getClock().getTimestamp();
        if (!Global.getSettings().isDevMode()) {
            destroyTime = Global.getSector().getClock().getTimestamp();
            nextSpawnDelay = (float) (Math.random() * 30) + 30f;
        }
    }

    /**
     * advance does nothing while this is true; only awake clears it.
     */
    boolean sleep = true;

    /**
     * Restarts the spawn timer from now with a 60-day delay (1 day in dev mode) and enables
     * reportBattle.
     */
    public void awake() {
        sleep = false;
        canFindRebel = true;
        nextSpawnDelay = 60f;
        if (Global.getSettings().isDevMode()) nextSpawnDelay = 1f;
        destroyTime = Global.getSector().getClock().getTimestamp();
    }

    /**
     * Days elapsed since the runner was constructed.
     */
    public float getDaysSinceStart() {
        return Global.getSector().getClock().getElapsedDaysSince(start);
    }

    boolean pause = false;

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    /**
     * Stops early while paused, asleep, after the mother station is gone, or while the sector is
     * paused. While a base exists it only forwards time to that base's intel.
     */
    @Override
    public void advance(float amount) {
        if (pause || sleep) return;
        if (!CTBMotherStationIntel.isStationStillAlive()) return;
        if (Global.getSector().isPaused()) return;

        if (!destroyed) {
            if (event != null) event.advance(amount);
            return;
        }

        // With no live base, any leftover CTBRebelBaseIntel entries are removed from the intel
        // manager. They are first collected into a separate set so that removal does not change
        // the list being iterated.
        if (Global.getSector().getIntelManager().hasIntelOfClass(CTBRebelBaseIntel.class)) {
            Set<IntelInfoPlugin> remove = new HashSet<>();
            for (IntelInfoPlugin intel : Global.getSector().getIntelManager().getIntel(CTBRebelBaseIntel.class)) {
                remove.add(intel);
            }
            for (IntelInfoPlugin intel : remove) {
                Global.getSector().getIntelManager().removeIntel(intel);
            }
        }

        // A destroyTime of 0 spawns at once. Otherwise a spawn waits until more than
        // nextSpawnDelay days have passed. If createEvent returns null, destroyed stays true and
        // the check repeats on the next frame.
        if (destroyTime == 0 || Global.getSector().getClock().getElapsedDaysSince(destroyTime) > nextSpawnDelay) {
            event = (CTBRebelBaseIntel) createEvent();
            if (event != null) {
                destroyed = false;
            }
        }
    }

    /**
     * Starts true so that the first active advance takes the spawn path rather than the forwarding
     * path.
     */
    boolean destroyed = true;
    long destroyTime = 0L;
    float nextSpawnDelay = 0;
    CTBRebelBaseIntel event = null;

    /**
     * Called when the base is gone. It schedules the next spawn 60 to 120 days later, clears the
     * sector notice flag, drops the event, and lets advance clean up intel.
     */
    public void reportDestroyed() {
        destroyed = true;
        destroyTime = Global.getSector().getClock().getTimestamp();
        nextSpawnDelay = (float) (Math.random() * 60) + 60f;
        Global.getSector().getMemoryWithoutUpdate().unset("$CTBRebelBaseNoticeIntel");
        event = null;
    }

    @Override
    public void whenRemove() {

    }

    /**
     * Always false, so the runner stays registered for the whole game.
     */
    @Override
    public boolean shouldRemove() {
        return false;
    }

    private boolean isRaiding = false;

    /**
     * Ending a raid resets findRaidBase, so the next reveal needs more than 5 fresh battle
     * fractions.
     */
    public void setRaiding(boolean raiding) {
        if (!raiding) findRaidBase = 0f;
        isRaiding = raiding;
    }

    public boolean isRaiding() {
        return isRaiding;
    }

    /**
     * Returns null when no system qualifies or when the new intel reports itself done straight
     * after construction. advance treats both cases as no spawn.
     */
    protected CTBRebelBaseIntel createEvent() {
        StarSystemAPI system = pickSystemForBase();
        if (system == null) return null;
        String factionId = "ctb_rebel";

        CTBRebelBaseIntel intel = new CTBRebelBaseIntel(system, factionId);
        if (intel.isDone()) {
            intel = null;
        }
        return intel;
    }

    /**
     * Skips systems that have pulsars, special themes or a market, that the player visited in the
     * last 45 days, that were recently used for a pirate base, or that have no objectives or
     * stable locations. The remaining systems are weighted by their first matching theme tag.
     */
    protected StarSystemAPI pickSystemForBase() {
        WeightedRandomPicker<StarSystemAPI> far = new WeightedRandomPicker<StarSystemAPI>();
        WeightedRandomPicker<StarSystemAPI> picker = new WeightedRandomPicker<StarSystemAPI>();
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            if (system.hasPulsar()) continue;
            if (system.hasTag(Tags.THEME_SPECIAL)) continue;

            // Days since the player's last visit to this system; anything under 45 is skipped.
            float days = Global.getSector().getClock().getElapsedDaysSince(system.getLastPlayerVisitTimestamp());
            if (days < 45) continue;

            if (system.getCenter().getMemoryWithoutUpdate().contains(PirateBaseManager.RECENTLY_USED_FOR_BASE)) {
                continue;
            }

            // The else-if chain means the first matching tag decides the weight. A system tagged
            // both THEME_MISC_SKIP and THEME_RUINS gets 1, and untagged or THEME_CORE_UNPOPULATED
            // systems get 0 and are skipped.
            float weight = 0;
            if (system.hasTag(Tags.THEME_MISC_SKIP)) {
                weight = 1;
            } else if (system.hasTag(Tags.THEME_MISC)) {
                weight = 3;
            } else if (system.hasTag(Tags.THEME_REMNANT_NO_FLEETS)) {
                weight = 3;
            } else if (system.hasTag(Tags.THEME_REMNANT_DESTROYED)) {
                weight = 3;
            } else if (system.hasTag(Tags.THEME_RUINS)) {
                weight = 5;
            } else if (system.hasTag(Tags.THEME_CORE_UNPOPULATED)) {
                weight = 0;
            }

            if (weight <= 0) continue;

            // Objectives plus stable locations. For example, a ruins system with 2 objectives and
            // 1 stable location gets weight 5 × 3 = 15, since distMult is fixed at 1.
            float usefulStuff = system.getCustomEntitiesWithTag(Tags.OBJECTIVE).size() +
                    system.getCustomEntitiesWithTag(Tags.STABLE_LOCATION).size();

            if (usefulStuff <= 0) {
                continue;
            }
            if (Misc.hasPulsar(system)) {
                continue;
            }
            if (Misc.getMarketsInLocation(system).size() > 0) {
                continue;
            }

            // Distance from the sector origin; systems more than 36000 units away go into the
            // separate far picker.
            float dist = system.getLocation().length();
            float distMult = 1;
            // distant systems are only used when no nearer one qualifies
            if (dist > 36000f) {
                far.add(system, weight * usefulStuff * distMult);
                continue;
            }
            picker.add(system, weight * usefulStuff * distMult);
        }

        if (picker.isEmpty()) {
            picker.addAll(far);
        }
        // Returns null when both pickers are empty, which createEvent handles.
        return picker.pick();
    }

    @Override
    public String getId() {
        return id;
    }
}
