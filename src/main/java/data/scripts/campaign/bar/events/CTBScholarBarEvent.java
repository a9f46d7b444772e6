/*
 * Runs a staged bar encounter with a generated character, Tenshi, whose progress is kept in sector
 * memory rather than in the event instance. The stage stored under EventStateKey decides at which
 * markets the event appears, which prompt is added and which branch init opens. addPromptAndOption
 * must run before init, because it copies that stage into the state field that init reads.
 * optionSelected then walks one chain of OptionId cases per stage, each case printing text fetched
 * by key from the shared text manager and adding the options that lead onward. The first chain
 * pays credits and moves the stage to SECOND, while the B and C chains both end at Finish, which
 * marks the event finished so it is removed.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.ids.Personalities;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventWithPerson;
import com.fs.starfarer.api.impl.campaign.rulecmd.AddRemoveCommodity;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The speaker, the stage and the finished flag are read from and written to sector memory on each
 * use, so every instance of this event sees the same progress; only dialogue-local values live in
 * fields.
 */
public class CTBScholarBarEvent extends BaseBarEventWithPerson {

    /**
     * Opaque purple (alpha 255) used for Tenshi's spoken lines and the prompt option, so her
     * speech stands apart from narration printed in the default colour.
     */
    public static final Color TenshiColor = new Color(190, 60, 250, 255);

    /**
     * Removal follows the sector-wide finished flag, so once setFinish has run, this and any other
     * instance of the event are dropped.
     */
    public boolean shouldRemoveEvent() {
        return isFinished();
    }

    @Override
    public boolean isAlwaysShow() {
        return false;
    }

    /**
     * Checks run in order: base-class rules and the finished flag first, then stage-specific
     * hiding, then the faction test at the end.
     */
    public boolean shouldShowAtMarket(MarketAPI market) {
        if (super.shouldShowAtMarket(market) && !isFinished()) {

            // In the opening stage the event needs the getCharaAlpha person to be placed at some
            // market; otherwise the comparison below would have nothing to exclude, so the event
            // stays hidden.
            if (getState() == State.FIRST) {
                if (CjyToolClass.getCharaAlpha().getPerson().getMarket() == null) {
                    return false;
                }
            }

            // Never shown at the getCharaAlpha person's own market, and never in stage SECOND,
            // whatever the market.
            if (market == CjyToolClass.getCharaAlpha().getPerson().getMarket() || getState() == State.SECOND) {
                return false;
            } else if (getState() == State.FOURTH) {
                // the last stage only shows up while the apprentice ship is in the player fleet
                boolean hasScholar = false;
                // Scans a copy of the fleet list; the first ship whose base hull id is exactly
                // ctb_apprentice is enough, so the loop stops there.
                for (FleetMemberAPI member : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
                    if (member != null) {
                        if (member.getHullSpec().getBaseHullId().contentEquals("ctb_apprentice")) {
                            hasScholar = true;
                            break;
                        }
                    }
                }
                if (!hasScholar) return false;
            }

            // The net effect is that the event appears at approlight markets and at any market
            // whose faction is not hostile to approlight.
            return market.getFactionId().equals("approlight") || (!market.getFactionId().equals("approlight") && !market.getFaction().isHostileTo("approlight"));
        }
        return false;
    }

    /**
     * Reads the boolean under EventFinishedKey; if the key has never been set, the event counts as
     * unfinished.
     */
    public static boolean isFinished() {
        return Global.getSector().getMemoryWithoutUpdate().getBoolean(EventFinishedKey);
    }

    /**
     * Writes both the FINISHED stage and the finished flag, since shouldShowAtMarket and
     * shouldRemoveEvent read the flag rather than the stage.
     */
    public static void setFinish() {
        setState(State.FINISHED);
        Global.getSector().getMemoryWithoutUpdate().set(EventFinishedKey, true);
    }

    /**
     * Builds the Tenshi person from scratch (approlight faction, unknown rank and post, aggressive
     * personality, female) and caches her in sector memory so later lookups reuse the same object.
     */
    private static PersonAPI creatTenshi() {
        PersonAPI Tenshi = Global.getFactory().createPerson();
        Tenshi.setFaction("approlight");
        Tenshi.setRankId(Ranks.UNKNOWN);
        Tenshi.setPostId(Ranks.POST_UNKNOWN);
        Tenshi.setPersonality(Personalities.AGGRESSIVE);
        Tenshi.setName(new FullName("Tenshi", "", FullName.Gender.FEMALE));
        Tenshi.setPortraitSprite(Global.getSettings().getSpriteName("portraits", "portraits_Tenshi"));
        Tenshi.setGender(FullName.Gender.FEMALE);

        // Caching here is what makes getTenshi return this same person, with any rank change made
        // later, on every following call.
        Global.getSector().getMemoryWithoutUpdate().set(TenshiKey, Tenshi);
        return Tenshi;
    }

    /**
     * Dropping the cached person means the next getTenshi call builds a fresh one through
     * creatTenshi, losing changes such as the rank set in case A_3.
     */
    public static void removeTenshi() {
        Global.getSector().getMemoryWithoutUpdate().unset(TenshiKey);
    }

    /**
     * Lazy accessor: returns the person cached under TenshiKey, or creates and caches one on the
     * first call.
     */
    public static PersonAPI getTenshi() {
        if (Global.getSector().getMemoryWithoutUpdate().contains(TenshiKey)) {
            return (PersonAPI) Global.getSector().getMemoryWithoutUpdate().get(TenshiKey);
        } else {
            return creatTenshi();
        }
    }

    @Override
    protected void regen(MarketAPI market) {
        // The speaker is refreshed on every call, even when the market is unchanged, so a removed
        // or replaced Tenshi is picked up.
        person = getTenshi();
        // Returning early keeps the current random sequence when regen is called again for the
        // same market.
        if (this.market == market) return;
        this.market = market;
        // Seeds from the event seed plus the market id's hash, so each market gets its own but
        // repeatable sequence; with seed 10 and a hash of 5, the generator is seeded with 15.
        random = new Random(seed + market.getId().hashCode());
    }

    /**
     * Memory key set to true on the player fleet in case B_1, after the player takes Tenshi along.
     */
    public static final String playerHasTenshi = "$CTBPlayerFleetHasTenshi";

    // hull ids from other mods that count as scholar ships
    private static final Set<String> Scholars = new HashSet<>();
    /**
     * Sector memory key holding the cached Tenshi PersonAPI.
     */
    public static final String TenshiKey = "$CTB_AL_Tenshi";
    /**
     * Flag key written into the memory of the three getChara persons when the first stage ends in
     * case A_13.
     */
    public static final String EventPersonKey = "$CTBScholarEventPerson";
    /**
     * Sector memory key for the boolean read by isFinished and written by setFinish.
     */
    public static final String EventFinishedKey = "$CTBScholarEvent";
    /**
     * Sector memory key holding the current State value; getState treats its absence as FIRST.
     */
    public static final String EventStateKey = "$CTBScholarEventState";

    /**
     * Dialogue steps: INIT and the A cases form the opening stage, with the A_4A to A_6A detour
     * for scholar-ship owners; B serves stage THIRD; C serves stage FOURTH; Finish closes either
     * later stage.
     */
    public enum OptionId {
        INIT,
        A_1,
        A_2,
        A_3,
        A_4,
        A_5,
        A_6,
        A_4A,
        A_5A,
        A_6A,
        A_7,
        A_8,
        A_9,
        A_10,
        A_11,
        A_12,
        A_13,

        B,
        B_1,

        C,
        C_1,
        C_2,
        C_3,
        C_4,
        C_5,
        C_6,
        C_7,
        C_8,
        C_9,
        C_10,

        Finish

    }

    /**
     * Stages in the order the dialogue moves through them; this file itself sets only SECOND (in
     * A_13) and FINISHED (in setFinish).
     */
    public enum State {
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        FINISHED,
    }

    /**
     * The stored object is cast back to State, so the key must only ever hold a State value.
     */
    private State getState() {
        if (Global.getSector().getMemoryWithoutUpdate().contains(EventStateKey)) {
            return (State) Global.getSector().getMemoryWithoutUpdate().get(EventStateKey);
        }
        return State.FIRST;
    }

    public static void setState(State state) {
        Global.getSector().getMemoryWithoutUpdate().set(EventStateKey, state);
    }

    /**
     * Per-instance copy of the stored stage; refreshed in addPromptAndOption and read by init, so
     * init acts on the stage seen when the prompt was built.
     */
    State state = State.FIRST;

    @Override
    public void addPromptAndOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.addPromptAndOption(dialog, memoryMap);
        // Running regen first ensures person is set before the prompt text below reads its name
        // and pronoun.
        regen(dialog.getInteractionTarget().getMarket());
        state = getState();

        // Stages FIRST, THIRD and FOURTH get a prompt; SECOND and FINISHED add nothing, which
        // matches shouldShowAtMarket hiding the event in those stages.
        if (state == State.FIRST) {
            dialog.getTextPanel().addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("ALTenshi_addPromptAndOption_01", false), TenshiColor);
            // The event itself is passed as option data, so this choice opens the event;
            // optionSelected ignores it because it is not an OptionId.
            dialog.getOptionPanel().addOption(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("ALTenshi_addPromptAndOption_02", false), this, TenshiColor, null);
        } else if (state == State.THIRD || state == State.FOURTH) {
            // Later stages greet Tenshi by first name and pronoun, since by then the player has
            // already met her.
            dialog.getTextPanel().addPara(person.getName().getFirst() + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("ALTenshi_addPromptAndOption_03", false) + person.getHeOrShe() + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("ALTenshi_addPromptAndOption_04", false), TenshiColor);
            dialog.getOptionPanel().addOption(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("ALTenshi_addPromptAndOption_05", false) + person.getName().getFirst() + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("ALTenshi_addPromptAndOption_06", false), this, TenshiColor, "");
        }
    }

    @Override
    public void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.init(dialog, memoryMap);
        // Cleared on every open, so a dialogue that ended earlier with done set to true can run
        // again.
        done = false;
        dialog.getVisualPanel().showPersonInfo(person);

        // Each stage enters its own chain; for any other stage no option is added and only the
        // portrait is shown.
        if (state == State.FIRST) optionSelected(null, OptionId.INIT);
        else if (state == State.THIRD) {
            optionSelected(null, OptionId.B);
        } else if (state == State.FOURTH) {
            optionSelected(null, OptionId.C);
        }
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        // Non-OptionId data, such as the prompt option's own event object, returns here before the
        // options are cleared, leaving the panel as it was.
        if (!(optionData instanceof OptionId)) return;
        OptionId option = (OptionId) optionData;
        OptionPanelAPI options = dialog.getOptionPanel();
        TextPanelAPI text = dialog.getTextPanel();

        PersonAPI player = Global.getSector().getPlayerPerson();
        // Options are cleared before each step, so every case lists exactly the choices it adds
        // itself.
        options.clearOptions();
        CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();

        switch (option) {
            case INIT:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_001", false)
                        + CjyToolClass.getSirOrLady(person)
                        + "\n "
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_002", false)
                        + person.getNameString()
                        + CjyToolClass.getMissOrMr(person)
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_003", false)
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_004", false));

                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue", false), OptionId.A_1);
                break;
            case A_1:
                text.addPara(
                        person.getHeOrShe()
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_005", false)
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_006", false)
                        + CjyToolClass.getSirOrLady(player)
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_007", false)
                        + player.getHeOrShe()
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_008", false)
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_009", false)
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_010", false)
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_011", false)
                        + CjyToolClass.getSirOrLady(player)
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_012", false));

                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_013", false), OptionId.A_2);
                break;
            case A_2:
                // The credit notice is printed and the credits are added to the fleet cargo as two
                // separate steps.
                AddRemoveCommodity.addCreditsGainText(100, text);
                cargo.getCredits().add(100f);

                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_014", false));
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_015", false), TenshiColor);

                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_016", false)
                        + person.getHeOrShe()
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_017", false), OptionId.A_3);
                break;
            case A_3:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_018", false) + person.getNameString() + textManager.GenerateRandomTexts("ALTenshi_optionSelected_019", false), TenshiColor);
                // The rank is changed on the cached person, so the new rank stays with her in
                // later stages unless removeTenshi discards her.
                person.setRankId("ctb_AL_Tenshi_rank");

                // an extra dialogue branch opens if the player flies any scholar-type ship
                boolean hasScholar = false;
                for (FleetMemberAPI member : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
                    if (member != null) {
                        // A ship counts if its hull spec has the ungp_scholar tag, its base hull
                        // id contains the lowercase text scholar, or that id is in Scholars; ids
                        // like FM_Hearn match only through the set, and the test is
                        // case-sensitive.
                        if (member.getHullSpec().hasTag("ungp_scholar") ||
                                member.getHullSpec().getBaseHullId().contains("scholar") ||
                                Scholars.contains(member.getHullSpec().getBaseHullId())) {
                            hasScholar = true;
                            break;
                        }
                    }
                }
                // Scholar owners get the extra A_4A branch in addition to the normal A_4 choice;
                // both routes join again at A_7.
                if (hasScholar) options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_020", false), OptionId.A_4A);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_021", false), OptionId.A_4);
                break;
            case A_4A:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_031", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_032", false), OptionId.A_5A);
                break;
            case A_5A:
                text.addPara(person.getHeOrShe() + textManager.GenerateRandomTexts("ALTenshi_optionSelected_026", false));
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_033", false), TenshiColor);
                options.addOption("....", OptionId.A_6A);
                break;
            case A_6A:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_034", false), TenshiColor);
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_029", false), TenshiColor);
                options.addOption("??", OptionId.A_7);
                break;
            case A_4:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_022", false) + person.getHeOrShe() + textManager.GenerateRandomTexts("ALTenshi_optionSelected_023", false), TenshiColor);
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_024", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_025", false), OptionId.A_5);
                break;
            case A_5:
                text.addPara(person.getHeOrShe() + textManager.GenerateRandomTexts("ALTenshi_optionSelected_026", false));
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_027", false), TenshiColor);
                options.addOption("....", OptionId.A_6);
                break;
            case A_6:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_028", false), TenshiColor);
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_029", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_030", false), OptionId.A_7);
                break;
            case A_7:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_035", false), TenshiColor);
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_036", false), TenshiColor);
                text.addPara(person.getHeOrShe() + textManager.GenerateRandomTexts("ALTenshi_optionSelected_037", false));
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_038", false), OptionId.A_8);
                break;
            case A_8:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_039", false), TenshiColor);
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_040", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_041", false), OptionId.A_9);
                break;
            case A_9:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_042", false), TenshiColor);
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_043", false), TenshiColor);
                text.addPara(person.getName().getFirst() + textManager.GenerateRandomTexts("ALTenshi_optionSelected_044", false) + person.getHeOrShe() + textManager.GenerateRandomTexts("ALTenshi_optionSelected_045", false));
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_046", false)
                        + person.getName().getFirst()
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_047", false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue", false), OptionId.A_10);
                break;
            case A_10:
                // Hides the first-person view for the closing scene; case C_6 is where
                // showFirstPerson brings it back.
                dialog.getVisualPanel().hideFirstPerson();
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_048", false)
                        + person.getName().getFirst()
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_049", false));
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_050", false)
                        + CjyToolClass.getSirOrLady(player)
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_051", false));
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_052", false)
                        + person.getHeOrShe()
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_053", false), OptionId.A_11);
                break;
            case A_11:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_054", false)
                        + person.getName().getFirst()
                        + CjyToolClass.getMissOrMr(person)
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_055", false));
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_056", false)
                        + person.getHeOrShe()
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_057", false)
                        + person.getNameString()
                        + CjyToolClass.getMissOrMr(person)
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_058", false));

                // Second payment of this chain, so the opening stage pays 100 plus 1200, for 1300
                // credits in total.
                AddRemoveCommodity.addCreditsGainText(1200, text);
                cargo.getCredits().add(1200f);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_059", false), OptionId.A_12);
                break;
            case A_12:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_060", false)
                        + person.getName().getFirst()
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_061", false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_End", false), OptionId.A_13);
                break;
            case A_13:
                // Moving to SECOND hides the event at every market until the stage is changed
                // again elsewhere.
                setState(State.SECOND);
                // The same flag is written into the memory of all three getChara persons, marking
                // them as part of this event.
                CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set(EventPersonKey, true);
                CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set(EventPersonKey, true);
                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set(EventPersonKey, true);
                // Raising both inherited flags ends the bar event's dialogue here instead of
                // offering another step.
                noContinue = true;
                done = true;
                break;

            case B:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_062", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_063", false) + person.getName().getFirst() + textManager.GenerateRandomTexts("ALTenshi_optionSelected_064", false), OptionId.B_1);
                break;
            case B_1:
                // One impact object is reused for both the personal and the faction adjustment
                // below, so both get the same delta and limit.
                CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
                // Caps the gain at the level RepLevel.getLevelFor returns for 1, the top of the
                // reputation range, so the bonus can never push past that level.
                impact.limit = RepLevel.getLevelFor(1);
                // Adds 0.02 to the relation; for example, a standing of 0.10 becomes 0.12, unless
                // that would pass the limit.
                impact.delta = 0.02f;

                // The first adjustment targets Tenshi as a person, with its notice printed to the
                // dialogue text.
                Global.getSector()
                        .adjustPlayerReputation(
                                new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM,
                                        impact,
                                        null,
                                        text,
                                        true), person);

                // The second adjustment applies the same change to Tenshi's faction, so the player
                // gains with both.
                Global.getSector()
                        .adjustPlayerReputation(
                                new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM,
                                        impact,
                                        null,
                                        text,
                                        true), person.getFaction().getId());
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_065", false), TenshiColor);
                text.addPara(person.getName().getFirst()
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_066", false)
                        + person.getHeOrShe()
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_067", false));
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_068", false), TenshiColor);
                text.addPara(person.getNameString()
                        + textManager.GenerateRandomTexts("ALTenshi_optionSelected_069", false)
                        + CjyToolClass.getCharaAlpha().getPerson().getName().getFirst(), Misc.getHighlightColor());

                // Recorded on the player fleet's memory rather than the sector's, so it is tied to
                // the fleet carrying Tenshi.
                Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set(playerHasTenshi, true);
                options.addOption(textManager.GenerateRandomTexts("Common_String_End", false), OptionId.Finish);
                break;

            case Finish:
                // Shared ending of the B and C chains; setFinish makes shouldRemoveEvent true and
                // stops the event from showing again.
                setFinish();
                noContinue = true;
                done = true;
                break;

            case C:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_070", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_071", false) + person.getName().getFirst() + textManager.GenerateRandomTexts("ALTenshi_optionSelected_072", false), OptionId.C_1);
                break;

            case C_1:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_073", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_074", false), OptionId.C_2);
                break;
            case C_2:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_075", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_076", false), OptionId.C_3);
                break;
            case C_3:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_077", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_078", false), OptionId.C_4);
                break;
            case C_4:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_079", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_080", false) + person.getNameString() + textManager.GenerateRandomTexts("ALTenshi_optionSelected_081", false), OptionId.C_5);
                break;
            case C_5:
                // Shows the info panel of the first ctb_apprentice ship found; if none is in the
                // fleet, the panel keeps its current content and the dialogue still goes on.
                for (FleetMemberAPI member : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
                    if (member != null) {
                        if (member.getHullSpec().getBaseHullId().contentEquals("ctb_apprentice")) {
                            dialog.getVisualPanel().showFleetMemberInfo(member);
                            break;
                        }
                    }
                }
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_082", false), OptionId.C_6);
                break;
            case C_6:
                // Restores Tenshi's portrait after C_5 switched the panel to the ship's info.
                dialog.getVisualPanel().showPersonInfo(person);
                dialog.getVisualPanel().showFirstPerson();
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_083", false), TenshiColor);
                text.addPara(".......", TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_084", false), OptionId.C_7);
                break;
            case C_7:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_085", false), TenshiColor);
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_086", false));
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_087", false), TenshiColor);
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_088", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_089", false), OptionId.C_8);
                break;
            case C_8:
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_090", false), TenshiColor);
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_091", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("ALTenshi_optionSelected_092", false), OptionId.C_9);
                break;
            case C_9:
                text.addPara("...", TenshiColor);
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_093", false), TenshiColor);
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue", false), OptionId.C_10);
                break;
            case C_10:
                // Light grey sets this line apart from both Tenshi's purple speech and the default
                // narration colour.
                text.addPara(textManager.GenerateRandomTexts("ALTenshi_optionSelected_094", false), Color.lightGray);
                options.addOption(textManager.GenerateRandomTexts("Common_String_End", false), OptionId.Finish);
                break;
        }
    }

    static {
        // Filled once when the class loads, before any dialogue step can read the set in case A_3.
        Scholars.add("FM_Hearn");
        Scholars.add("AL_scholar");
        Scholars.add("AL_scholar_prime");
        Scholars.add("AL_scholar_i");
        Scholars.add("FOB_oldgodscholar");
        Scholars.add("AL_scholar_F");
        Scholars.add("AL_archimedes");
        Scholars.add("goat_goatbone_scholar_pro");
        Scholars.add("goat_goatbone_scholar");
    }
}
