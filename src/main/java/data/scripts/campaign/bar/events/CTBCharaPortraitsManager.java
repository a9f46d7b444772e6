/*
 * Animates character portraits in interaction dialogs by swapping a PersonAPI's portrait sprite
 * frame by frame. The manager loads frame-suffix lists from a CSV into a map keyed by animation
 * id, keeps a set of controllers, and keeps a map of bar persons by id. Each controller builds
 * sprite names as character key plus mood suffix plus frame suffix. It queues actions (blink,
 * speak, laugh, shock, fear, custom, hold), plays their frames one per frame delay, switches mood
 * between actions, and inserts random blinks when idle. Controllers are only ticked while a dialog
 * with a text panel is open.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CTBCharaPortraitsManager {

    /**
     * Settings-relative path of the CSV that fills FacialAnim.
     */
    private String PortraitsAnimFileName = "data/config/ctbsettings/ctb_chara_anim.csv";
    /**
     * Animation id to ordered frame suffixes; controllers look up "<chara><mood>_blink" style keys
     * here and fall back to "common_*" ids.
     */
    private Map<String, List<String>> FacialAnim = new HashMap<>();
    /**
     * All live controllers; the manager's advance ticks each of them, and lookups scan it in
     * iteration order.
     */
    private Set<CTBCharaPortraitsController> ctl = new HashSet<>();
    private Map<String, CTBEventPersonData> barCharas = new HashMap<>();

    /**
     * CSV or JSON errors are logged and swallowed, so the manager can end up with an empty or
     * partly filled FacialAnim; animations whose ids are missing then produce no frames.
     */
    public CTBCharaPortraitsManager() {
        try {
            ReadTextFromCSV();
        } catch (org.json.JSONException ex) {
            Logger.getLogger(CTBEventTextManager.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CTBEventTextManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each mood picks a sprite suffix in Type and the permissions in Canspeak, Canblink and
     * Canlaugh.
     */
    public static enum CharaFelling {
        DEFAULT,
        ANGRY,
        HAPPY,
        SAD,
        SMILE,
        SPECIAL
    }

    public CTBEventPersonData getbarPersonById(String id) {
        return barCharas.get(id);
    }

    public void setbarPerson(CTBEventPersonData personData, String id) {
        barCharas.put(id, personData);
    }

    public Map<String, List<String>> getIndexMap() {
        return FacialAnim;
    }

    public Set<CTBCharaPortraitsController> getControllers() {
        return ctl;
    }

    /**
     * Registers the new controller with this manager so that advance drives it; nothing removes an
     * older controller for the same person or id.
     */
    public CTBCharaPortraitsController CreatController(PersonAPI person, String id, String face) {
        CTBCharaPortraitsController cctl = new CTBCharaPortraitsController(person, id, face);
        this.getControllers().add(cctl);
        return cctl;
    }

    /**
     * Returns the first controller in set iteration order whose id matches, or null. Duplicate ids
     * give no defined winner because the set is a HashSet.
     */
    public CTBCharaPortraitsController getControllerById(String id) {
        for (CTBCharaPortraitsController cctl : this.getControllers()) {
            if (cctl == null) {
                continue;
            }
            if (cctl.getId().equals(id)) {
                return cctl;
            }
        }
        return null;
    }

    /**
     * Matches by object identity, so a different PersonAPI instance for the same character will
     * not match.
     */
    public CTBCharaPortraitsController getControllerByPerson(PersonAPI person) {
        for (CTBCharaPortraitsController ctl : this.getControllers()) {
            if (ctl == null) {
                continue;
            }
            if (ctl.getPerson() == person) {
                return ctl;
            }
        }
        return null;
    }

    /**
     * Frames only advance while an interaction dialog with a text panel is open; outside dialogs
     * every controller's timers and queues stay frozen.
     */
    public void advance(float amount) {
        if (Global.getSector().getCampaignUI().getCurrentInteractionDialog() == null) {
            return;
        }
        if (Global.getSector().getCampaignUI().getCurrentInteractionDialog().getTextPanel() == null) {
            return;
        }
        if (!this.getControllers().isEmpty()) {
            for (CTBCharaPortraitsController ctl : this.getControllers()) {
                if (ctl == null) {
                    continue;
                }
                ctl.advance(amount);
            }
        }
    }

    /**
     * Each row needs "id", "frame_num" and columns "frame1" to "frameN". For example, frame_num 3
     * reads frame1, frame2 and frame3 into the list in that order.
     */
    public void ReadTextFromCSV() throws org.json.JSONException, IOException {
        org.json.JSONArray csv = Global.getSettings().loadCSV(PortraitsAnimFileName);

        for (int x = 0; x < csv.length(); x++) {
            int frame_num = csv.getJSONObject(x).getInt("frame_num");
            String id = csv.getJSONObject(x).getString("id");
            List<String> actlist = new ArrayList<>();
            // A frame_num of 0 or less stores an empty list; getBlink/Speak/Laugh/Shock/FearAction
            // treat an empty list as missing.
            for (int i = 1; i <= frame_num; i++) {
                actlist.add(csv.getJSONObject(x).getString("frame" + i));
            }
            // A repeated id replaces the list from the earlier row.
            FacialAnim.put(id, actlist);
        }
    }

    /**
     * Per-mood permission tables filled in the static block; every enum value has an entry, so the
     * Boolean unboxing in the getters never meets null.
     */
    private final static Map<CharaFelling, Boolean> Canspeak = new HashMap<>();
    private final static Map<CharaFelling, Boolean> Canblink = new HashMap<>();
    private final static Map<CharaFelling, Boolean> Canlaugh = new HashMap<>();
    private final static Map<CharaFelling, String> Type = new HashMap<>();

    static {
        // SPECIAL allows no speaking, blinking or laughing; HAPPY cannot blink, and DEFAULT and
        // SMILE cannot laugh.
        Canspeak.put(CharaFelling.DEFAULT, true);
        Canblink.put(CharaFelling.DEFAULT, true);
        Canlaugh.put(CharaFelling.DEFAULT, false);
        Type.put(CharaFelling.DEFAULT, "_def");

        Canspeak.put(CharaFelling.ANGRY, true);
        Canblink.put(CharaFelling.ANGRY, true);
        Canlaugh.put(CharaFelling.ANGRY, true);
        Type.put(CharaFelling.ANGRY, "_angry");

        Canspeak.put(CharaFelling.HAPPY, true);
        Canblink.put(CharaFelling.HAPPY, false);
        Canlaugh.put(CharaFelling.HAPPY, true);
        Type.put(CharaFelling.HAPPY, "_happy");

        Canspeak.put(CharaFelling.SAD, true);
        Canblink.put(CharaFelling.SAD, true);
        Canlaugh.put(CharaFelling.SAD, true);
        Type.put(CharaFelling.SAD, "_sad");

        Canspeak.put(CharaFelling.SMILE, true);
        Canblink.put(CharaFelling.SMILE, true);
        Canlaugh.put(CharaFelling.SMILE, false);
        Type.put(CharaFelling.SMILE, "_smile");

        Canspeak.put(CharaFelling.SPECIAL, false);
        Canblink.put(CharaFelling.SPECIAL, false);
        Canlaugh.put(CharaFelling.SPECIAL, false);
        Type.put(CharaFelling.SPECIAL, "_special");
    }

    /**
     * One queued animation step: the frames to play, the mood to set right away, the mood to
     * switch to once the frames finish, and whether it preempts the current animation.
     */
    private class CTBCharaAction {

        public final List<String> animeList;
        public final CharaFelling felling_after_anime;
        public final CharaFelling fellinge_now;
        public final boolean ignore;

        public CTBCharaAction(List<String> animeList, CharaFelling fellinge_now, CharaFelling felling_after_anime, boolean IgnoreLastAnime) {
            // A null frame list becomes empty, which applyNewAction treats as keeping whatever
            // frames are already playing.
            if (animeList == null) {
                this.animeList = new ArrayList<>();
            } else {
                this.animeList = animeList;
            }
            this.felling_after_anime = felling_after_anime;
            this.fellinge_now = fellinge_now;
            // Set from the callers' clear_all flag; advance applies such an action at once instead
            // of waiting for the current frames to finish.
            this.ignore = IgnoreLastAnime;
        }
    }

    // drives the facial animation frames of one character portrait
    public class CTBCharaPortraitsController
    {

        /**
         * Sprite-name prefix for this character, combined with the mood suffix and frame suffixes.
         */
        private final PersonAPI person;
        private final String Chara;
        private final String id;

        /**
         * When false, advance does nothing after the pause check, so timers, queue and blinking
         * all stop.
         */
        boolean playAnime = true;
        float pause = 0;
        /**
         * Seconds between frame changes; at 0.11 a 5-frame animation takes about 0.55 s.
         */
        float frame_delay = 0.11f;
        float timer = 0;
        float blinktimer = 0;
        /**
         * Starts at 1 s for the first blink and is then re-rolled to between 2 and 8 s after each
         * idle blink.
         */
        float blink_delay = 1;
        CharaFelling nowFelling = CharaFelling.DEFAULT;
        /**
         * Mood to enter once the current frame list runs out; consumed and reset to null by
         * advance.
         */
        CharaFelling nextFelling = null;

        /**
         * Frames still to show, consumed from the front; it can be the same list object as an
         * action's animeList.
         */
        List<String> AnimeList = new ArrayList<>();
        /**
         * Pending action taken from Actions or set directly by a clear_all call; it waits here
         * until the current frames finish unless ignore is set.
         */
        CTBCharaAction action = null;
        List<CTBCharaAction> Actions = new ArrayList<>();

        /**
         * Shows the default-mood base sprite right away, e.g. Chara "x" gives the "intel" sprite
         * "x_def".
         */
        public CTBCharaPortraitsController(PersonAPI person, String id, String Chara) {
            this.Chara = Chara;
            this.person = person;
            this.id = id;
            nowFelling = CharaFelling.DEFAULT;
            person.setPortraitSprite(Global.getSettings().getSpriteName("intel", Chara + CTBCharaPortraitsManager.Type.get(CharaFelling.DEFAULT)));
        }

        /**
         * Builds a raw sprite key, e.g. Chara "x", SMILE, act "_blink1" gives "x_smile_blink1".
         */
        public String genSpriteName(CharaFelling felling, String act) {
            return this.Chara + CTBCharaPortraitsManager.Type.get(felling) + act;
        }

        public String genSpriteNameDirectly(CharaFelling felling, String act) {
            return Global.getSettings().getSpriteName("intel", genSpriteName(felling, act));
        }

        public void setFelling(CharaFelling felling) {
            this.nowFelling = felling;
        }

        public CharaFelling getFelling() {
            return this.nowFelling;
        }

        /**
         * With add, pauses stack, so 0.5 then 0.3 gives 0.8 s; otherwise the pause is replaced. A
         * non-null sprite name is shown during the pause.
         */
        public void setPause(float second, boolean add, String spritename) {
            if (spritename != null) {
                person.setPortraitSprite(spritename);
            }
            if (add) {
                this.pause += second;
            } else {
                this.pause = second;
            }
        }

        public void playAnime(boolean play) {
            this.playAnime = play;
        }

        /**
         * An empty frame list leaves the current AnimeList playing, and null moods leave the
         * current and next mood unchanged. The list is taken by reference, so playing it consumes
         * the action's own list.
         */
        private void applyNewAction(CTBCharaAction action) {

            if (!action.animeList.isEmpty()) {
                this.AnimeList = action.animeList;
            }
            if (action.fellinge_now != null) {
                this.nowFelling = action.fellinge_now;
            }
            if (action.felling_after_anime != null) {
                this.nextFelling = action.felling_after_anime;
            }
        }

        /**
         * Per tick, in this order: wait out any pause; start a preempting action at once;
         * otherwise take the next queued action as pending; play one frame per frame_delay, or
         * when no frames remain, switch to nextFelling or start the pending action; then try an
         * idle blink.
         */
        public void advance(float amount) {
            if (person == null) {
                CTBCharaPortraitsManager.this.getControllers().remove(this);
                return;
            }

            // During a pause the frame and blink timers do not grow, so animation resumes from
            // where it stopped.
            if (this.pause > 0) {
                this.pause -= amount;
                return;
            }

            if (this.playAnime) {
                this.timer += amount;
                this.blinktimer += amount;

                if (action != null) {
                    // A preempting action replaces the current frames at once. The early return
                    // skips frame drawing for this tick.
                    if (action.ignore) {
                        applyNewAction(action);
                        action = null;
                        return;
                    }
                } else if (!Actions.isEmpty()) {
                    action = Actions.get(0);
                    Actions.remove(0);
                }

                if (AnimeList.isEmpty()) {
                    // A pending mood switch takes priority: the pending action is not applied in
                    // this tick and waits for the next tick with empty frames.
                    if (nextFelling != null) {
                        setFelling(nextFelling);
                        nextFelling = null;
                    } else {
                        if (action != null) {
                            // Returning here means the new action's first frame is drawn on a
                            // later tick, once the timer exceeds frame_delay.
                            applyNewAction(action);
                            action = null;
                            return;
                        }
                    }

                    // SPECIAL has no idle base frame redrawn, so the last shock or fear frame
                    // stays on screen while that mood lasts.
                    if (this.nowFelling != CharaFelling.SPECIAL) {
                        if (this.timer > this.frame_delay) {
                            this.timer = 0;
                            applyDefFrame(this.nowFelling);
                        }
                    }

                } else {
                    // At most one frame per tick; the timer is reset to zero rather than reduced,
                    // so a long tick does not skip frames.
                    if (this.timer > this.frame_delay) {
                        this.timer = 0;
                        applyFrame(this.AnimeList.get(0));
                        this.AnimeList.remove(0);
                    }
                }

                // The blink timer resets even when the controller is busy, so a blink that finds
                // frames, a queue or a pending action is skipped, and the next try waits a full
                // blink_delay.
                if (Canblink.get(this.nowFelling)) {//blinking
                    if (this.blinktimer > this.blink_delay) {
                        this.blinktimer = 0;

                        if (this.AnimeList.isEmpty() && Actions.isEmpty() && action == null) {
                            // Values under 2 are clamped, so roughly a quarter of the rolls give
                            // exactly 2 s; the upper bound is just under 8 s.
                            this.blink_delay = (float) Math.max(Math.random() * 8, 2);//下次眨眼时间
                            addBlinkActionDirectly();
                        }
                    }
                }
            }
        }

        /**
         * Appends the blink frames straight to the playing list, bypassing the action queue, so no
         * mood change is attached.
         */
        private void addBlinkActionDirectly() {
            List<String> anmList = getBlinkAction(this.nowFelling);
            if (anmList != null && !anmList.isEmpty()) {
                this.AnimeList.addAll(anmList);
            }
        }

        /**
         * With clear_all, the queue is emptied and this action replaces any pending one,
         * preempting the current frames; otherwise it joins the end of the queue. Frames use `now`
         * if given, else the current mood.
         */
        public void Action_Blink(CharaFelling now, CharaFelling next, boolean clear_all) {
            CharaFelling fell = nowFelling;
            if (now != null) {
                fell = now;
            }
            CTBCharaAction act = new CTBCharaAction(getBlinkAction(fell), now, next, clear_all);

            if (clear_all) {
                this.Actions.clear();
                action = act;
            } else {
                this.Actions.add(act);
            }
        }

        /**
         * Returns null when the mood cannot blink or no frames are found. A character-specific
         * "<Chara><mood>_blink" id wins over "common_blink", and each suffix is prefixed with
         * Chara and the mood suffix.
         */
        private List<String> getBlinkAction(CharaFelling felling) { // make action
            if (Canblink.get(felling) == false) {
                return null;
            }
            List<String> anmList = new ArrayList<>();
            List<String> actList;
            if (CTBCharaPortraitsManager.this.getIndexMap().get(this.Chara + CTBCharaPortraitsManager.Type.get(felling) + "_blink") != null) {
                actList = CTBCharaPortraitsManager.this.getIndexMap().get(this.Chara + CTBCharaPortraitsManager.Type.get(felling) + "_blink");
            } else {
                actList = CTBCharaPortraitsManager.this.getIndexMap().get("common_blink");
            }

            if (actList == null || actList.isEmpty()) {
                return null;
            }

            for (String act : actList) {
                anmList.add(this.Chara + CTBCharaPortraitsManager.Type.get(felling) + act);
            }
            return anmList;
        }

        /**
         * Actionid is used as the FacialAnim key as given, with no character or mood prefix. If no
         * frames resolve and no mood change was requested, nothing is queued, but clear_all still
         * empties the queue.
         */
        public void Action_Custom(CharaFelling now, CharaFelling next, boolean clear_all, String Actionid) {
            CharaFelling fell = nowFelling;
            if (now != null) {
                fell = now;
            }
            List<String> act_ = getCustomAction(fell, Actionid);
            if (act_ == null && now == null && next == null) {
                if (clear_all) {
                    this.Actions.clear();
                }
                return;
            }
            // Frames are missing but a mood change was asked for, so an action with an empty frame
            // list is queued just to change the mood.
            if (act_ == null) {
                act_ = new ArrayList<>();
            }
            CTBCharaAction act = new CTBCharaAction(act_, now, next, clear_all);

            if (clear_all) {
                this.Actions.clear();
                action = act;
            } else {
                this.Actions.add(act);
            }
        }

        /**
         * Repeats one sprite frameNum times, so it stays visible for about frameNum times
         * frame_delay; for example frameNum 5 holds it for about 0.55 s.
         */
        public void Action_HoldOneFrame(CharaFelling now, CharaFelling next, boolean clear_all, String frameid, int frameNum) {
            CharaFelling fell = nowFelling;
            if (now != null) {
                fell = now;
            }
            List<String> act_ = getCustomAction(fell, frameid, frameNum);
            if (act_ == null && now == null && next == null) {
                if (clear_all) {
                    this.Actions.clear();
                }
                return;
            }
            if (act_ == null) {
                act_ = new ArrayList<>();
            }
            CTBCharaAction act = new CTBCharaAction(act_, now, next, clear_all);

            if (clear_all) {
                this.Actions.clear();
                action = act;
            } else {
                this.Actions.add(act);
            }
        }

        /**
         * Returns null for a non-positive count or when the sprite lookup for
         * "<Chara><mood><frameid>" yields null; a null frameid means the mood's base sprite.
         */
        private List<String> getCustomAction(CharaFelling felling, String frameid, int frameNum) {
            if (frameNum <= 0) {
                return null;
            }

            if (frameid == null) {
                frameid = "";
            }

            List<String> anmList = new ArrayList<>();
            for (int i = 0; i < frameNum; i++) {
                String sp = genSpriteName(felling, frameid);
                if (Global.getSettings().getSpriteName("intel", sp) == null) {
                    return null;
                }
                anmList.add(sp);
            }
            return anmList;
        }

        /**
         * Any frame whose "intel" sprite lookup yields null rejects the whole animation, so a
         * partial list is never played.
         */
        private List<String> getCustomAction(CharaFelling felling, String Actionid) {
            List<String> actList = CTBCharaPortraitsManager.this.getIndexMap().get(Actionid);
            List<String> anmList = new ArrayList<>();
            if (actList == null || actList.isEmpty()) {
                return null;
            }

            for (String act : actList) {
                String sp = genSpriteName(felling, act);
                if (Global.getSettings().getSpriteName("intel", sp) != null) {
                    anmList.add(sp);
                } else {
                    return null;
                }
            }
            return anmList;
        }

        public void Action_Speak(CharaFelling now, CharaFelling next, boolean clear_all) {
            CharaFelling fell = nowFelling;
            if (now != null) {
                fell = now;
            }
            CTBCharaAction act = new CTBCharaAction(getSpeakAction(fell), now, next, clear_all);

            if (clear_all) {
                this.Actions.clear();
                action = act;
            } else {
                this.Actions.add(act);
            }
        }

        /**
         * Same lookup as getBlinkAction, with the "_speak" and "common_speak" ids and gated by
         * Canspeak; SPECIAL returns null.
         */
        private List<String> getSpeakAction(CharaFelling felling) { // make action
            if (Canspeak.get(felling) == false) {
                return null;
            }
            List<String> anmList = new ArrayList<>();
            List<String> actList;
            if (CTBCharaPortraitsManager.this.getIndexMap().get(this.Chara + CTBCharaPortraitsManager.Type.get(felling) + "_speak") != null) {
                actList = CTBCharaPortraitsManager.this.getIndexMap().get(this.Chara + CTBCharaPortraitsManager.Type.get(felling) + "_speak");
            } else {
                actList = CTBCharaPortraitsManager.this.getIndexMap().get("common_speak");
            }

            if (actList == null || actList.isEmpty()) {
                return null;
            }

            for (String act : actList) {
                anmList.add(this.Chara + CTBCharaPortraitsManager.Type.get(felling) + act);
            }
            return anmList;
        }

        /**
         * A mood without laugh permission gives an empty action, which still applies any `now` and
         * `next` mood changes.
         */
        public void Action_Laugh(CharaFelling now, CharaFelling next, boolean clear_all) {
            CharaFelling fell = nowFelling;
            if (now != null) {
                fell = now;
            }
            CTBCharaAction act = new CTBCharaAction(getLaughAction(fell), now, next, clear_all);

            if (clear_all) {
                this.Actions.clear();
                action = act;
            } else {
                this.Actions.add(act);
            }
        }

        /**
         * Same lookup as getBlinkAction, with the "_laugh" and "common_laugh" ids; DEFAULT and
         * SMILE return null through Canlaugh.
         */
        private List<String> getLaughAction(CharaFelling felling) { // make action & return it   
            if (Canlaugh.get(felling) == false) {
                return null;
            }

            List<String> anmList = new ArrayList<>();
            List<String> actList;
            if (CTBCharaPortraitsManager.this.getIndexMap().get(this.Chara + CTBCharaPortraitsManager.Type.get(felling) + "_laugh") != null) {
                actList = CTBCharaPortraitsManager.this.getIndexMap().get(this.Chara + CTBCharaPortraitsManager.Type.get(felling) + "_laugh");
            } else {
                actList = CTBCharaPortraitsManager.this.getIndexMap().get("common_laugh");
            }

            if (actList == null || actList.isEmpty()) {
                return null;
            }

            for (String act : actList) {
                anmList.add(this.Chara + CTBCharaPortraitsManager.Type.get(felling) + act);
            }
            return anmList;
        }

        /**
         * Always switches the current mood to SPECIAL, so idle blinking stops and the last shock
         * frame stays until `next` (if non-null) takes effect.
         */
        public void Action_Shock(CharaFelling next, boolean clear_all) {
            CharaFelling fell = CTBCharaPortraitsManager.CharaFelling.SPECIAL;
            CTBCharaAction act = new CTBCharaAction(getShockAction(), fell, next, clear_all);

            if (clear_all) {
                this.Actions.clear();
                action = act;
            } else {
                this.Actions.add(act);
            }
        }

        /**
         * Frames always use the SPECIAL suffix, with "<Chara>_special_shock" preferred over
         * "common_shock".
         */
        private List<String> getShockAction() { // make action & return it 
            List<String> anmList = new ArrayList<>();
            List<String> actList;
            if (CTBCharaPortraitsManager.this.getIndexMap().get(this.Chara + CTBCharaPortraitsManager.Type.get(CTBCharaPortraitsManager.CharaFelling.SPECIAL) + "_shock") != null) {
                actList = CTBCharaPortraitsManager.this.getIndexMap().get(this.Chara + CTBCharaPortraitsManager.Type.get(CTBCharaPortraitsManager.CharaFelling.SPECIAL) + "_shock");
            } else {
                actList = CTBCharaPortraitsManager.this.getIndexMap().get("common_shock");
            }

            if (actList == null || actList.isEmpty()) {
                return null;
            }

            for (String act : actList) {
                anmList.add(this.Chara + CTBCharaPortraitsManager.Type.get(CTBCharaPortraitsManager.CharaFelling.SPECIAL) + act);
            }
            return anmList;
        }

        /**
         * Works like Action_Shock, but uses the fear frames.
         */
        public void Action_Fear(CharaFelling next, boolean clear_all) {
            CharaFelling fell = CTBCharaPortraitsManager.CharaFelling.SPECIAL;
            CTBCharaAction act = new CTBCharaAction(getFearAction(), fell, next, clear_all);

            if (clear_all) {
                this.Actions.clear();
                action = act;
            } else {
                this.Actions.add(act);
            }
        }

        /**
         * Frames always use the SPECIAL suffix, with "<Chara>_special_fear" preferred over
         * "common_fear".
         */
        private List<String> getFearAction() { // make action & return it 
            List<String> anmList = new ArrayList<>();
            List<String> actList;
            if (CTBCharaPortraitsManager.this.getIndexMap().get(this.Chara + CTBCharaPortraitsManager.Type.get(CTBCharaPortraitsManager.CharaFelling.SPECIAL) + "_fear") != null) {
                actList = CTBCharaPortraitsManager.this.getIndexMap().get(this.Chara + CTBCharaPortraitsManager.Type.get(CTBCharaPortraitsManager.CharaFelling.SPECIAL) + "_fear");
            } else {
                actList = CTBCharaPortraitsManager.this.getIndexMap().get("common_fear");
            }

            if (actList == null || actList.isEmpty()) {
                return null;
            }

            for (String act : actList) {
                anmList.add(this.Chara + CTBCharaPortraitsManager.Type.get(CTBCharaPortraitsManager.CharaFelling.SPECIAL) + act);
            }
            return anmList;
        }

        /**
         * Shows the mood's base sprite, e.g. Chara "x" in SAD gives "x_sad".
         */
        private void applyDefFrame(CharaFelling Felling) {
            applyFrame(genSpriteName(Felling, ""));
        }

        private void applyFrame(String frame) {
            person.setPortraitSprite(Global.getSettings().getSpriteName("intel", frame));
        }

        public String getId() {
            return id;
        }

        public PersonAPI getPerson() {
            return person;
        }
    }
}
