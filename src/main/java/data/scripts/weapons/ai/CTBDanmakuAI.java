/*
 * Runs a missile through a chain of data-defined actions: setNewAction looks an action id up in
 * the table from the combat data plugin, sets the movement state, hold time, self-removal flags
 * and next id, and adds, resets or clears special action units. Each frame, advance loads the next
 * action once ActionKeepTimer drops below zero, advances every unit and drops those that flag
 * needremove, then MoveActions turns the ACC, Turn and Strafe state into ship commands. Units
 * spawn child missiles that get their own CTBDanmakuAI and starting action, plain projectiles or
 * ships; they also play sounds or music, warp or steer the missile, or animate its sprite scale.
 * Unit parameters arrive under param_1 to param_10 and are cast to String and parsed each time
 * they are read. The action keys keep_time, self_kill, self_kill_timeout, next, acceleration,
 * turning and strafeing must already hold Float, Boolean, String or Integer values.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.fleet.FleetMemberType;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.impl.CTBDanmakuSys;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Movement state, the hold timer and the unit set are shared by setNewAction, the unit methods and
 * advance; a FLY_TO unit writes Turn, Strafe and ACC, and MoveActions reads them later in the same
 * frame.
 */
public class CTBDanmakuAI extends CTBBaseMissile implements CTBDanmakuSys {

    /**
     * Turn state that MoveActions issues every frame; the turning key maps -1, 0 and 1 to these
     * three values in order, and a FLY_TO unit overwrites it each frame it runs.
     */
    public enum Turning {
        TurningLeft,
        Nothing,
        TurningRight
    };

    /**
     * Chosen by the acceleration key: -1 gives AccBack, 0 DeAcc, 1 Acc and 2 None; None issues no
     * thrust command at all.
     */
    public enum Acceleration {
        Acc,
        DeAcc,
        None,
        AccBack // fly back
    };

    /**
     * The strafeing key maps -1, 0 and 1 to these values; a FLY_TO unit resets it to Nothing each
     * frame before choosing a side.
     */
    public enum Strafeing {
        StrafeLeft,
        Nothing,
        StrafeRight
    };

    /**
     * Names accepted by the special_action key; the text must match a constant exactly, and an
     * unknown name leaves the action at NONE, so nothing is added or cleared.
     */
    public enum SpecialAction {
        NONE,
        /**
         * Spawns param_3 rounds of missiles from weapon param_1, one round every param_4 seconds;
         * each missile gets its own CTBDanmakuAI started at action param_10, and the unit removes
         * itself after the last round.
         */
        SPAWN_DANMAKU,
        SPAWN_DANMAKU_LOOP, // refills param 3 shots every keep_time period
        SPAWN_DANMAKU_CLEAR, // removes SPAWN_DANMAKU and its loop
        SPAWN_PROJECTILE,// param1: weapon id
        /**
         * Like SPAWN_PROJECTILE, but it refills its round count every keep_time seconds once the
         * previous batch is spent, and it stays until SPAWN_PROJECTILE_CLEAR or REMOVE_SELF drops
         * it.
         */
        SPAWN_PROJECTILE_LOOP,
        SPAWN_PROJECTILE_CLEAR,
        SPAWN_SHIP, // param1: ship id, param10: contains "fighter" for a fighter wing, otherwise ship
        SPAWN_SHIP_LOOP,
        SPAWN_SHIP_CLEAR, // removes SPAWN_SHIP and its loop
        
        

        /**
         * Plays sound param_1 once at the missile's position and velocity on the unit's first
         * advance; the unit then ends.
         */
        PLAY_SOUND,

        /**
         * Starts custom music param_1, looping when param_2 is true, then keeps it paused while
         * combat is paused; setNewAction reuses an existing unit of this kind instead of adding a
         * second one.
         */
        PLAY_MUSIC,
        PLAY_MUSIC_CLEAR, // pauses custom music and suspends default music playback

        
        /**
         * One-shot teleport: param_1 picks facing, launcher or enemy, and any other text warps
         * param_2 units along absolute angle param_3, or along the facing when param_3 is absent.
         */
        LOC_WARP,
        FLY_TO, // param1: facing, launcher or enemy

        /**
         * Handled entirely inside setNewAction: restores scale 1 by 1 and drops any SCALE_SPRITE
         * unit, so no unit of this kind is ever created.
         */
        RESET_SCALE_SPRITE,
        SCALE_SPRITE, // param1: width scale, param2: height scale, param3: animation time
        /**
         * Handled inside setNewAction: clears every unit and removes the missile from combat at
         * once.
         */
        REMOVE_SELF,

    }

    /**
     * Sprite size captured when the AI is built, so every scale factor applies to these base
     * values and repeated scaling does not compound.
     */
    public final float spriteDefWidth;
    public final float spriteDefHeigh;
    /**
     * Current scale factors. A non-animated SCALE_SPRITE keeps the unchanged axis from these, and
     * an animated one adds its step to them each frame.
     */
    public float spriteWidthScale = 1f;
    public float spriteHeighScale = 1f;

    /**
     * Movement state that MoveActions turns into commands every frame; setNewAction sets all
     * three, and a FLY_TO unit rewrites Turn and Strafe and may raise ACC.
     */
    public Acceleration ACC = Acceleration.None;
    public Turning Turn = Turning.Nothing;
    public Strafeing Strafe = Strafeing.Nothing;

    public float ActionKeepTimer = 0f; // time left before the next action is loaded
    /**
     * When true, advance removes the missile at the end of the frame, so an action with self_kill
     * still runs its units and movement commands once.
     */
    public boolean SelfKill = false;
    /**
     * Consulted only when the timer has run out and no next action is set; the missile is then
     * removed rather than left idle.
     */
    public boolean SelfKillWhenTimeOut = false;
    /**
     * Id loaded once ActionKeepTimer falls below zero; setNewAction stores null for an absent key
     * or for the text none, and advance treats null as the end of the chain.
     */
    public String NextActionId = "none";

    /**
     * Sets no action itself; the spawning code in SpawnDamaku calls setNewAction right after
     * construction. The sprite size is read here, before any scaling has been applied.
     */
    public CTBDanmakuAI(MissileAPI missile, ShipAPI launchingShip) throws JSONException {
        super(missile, launchingShip);
        spriteDefWidth = missile.getSpriteAPI().getWidth();
        spriteDefHeigh = missile.getSpriteAPI().getHeight();

    }

    /**
     * Loads one action by id. An unknown id is logged and thrown as UnsupportedOperationException;
     * the catch blocks in advance and SpawnDamaku catch only JSONException and IOException, so it
     * passes through them. An absent key resets its field to the default instead of keeping the
     * previous action's value.
     */
    @Override
    public void setNewAction(String actionid) throws JSONException, IOException {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        Map<String, Map<String, Object>> DanmakuActions = dataplugin.getDanmakuData();
        if (DanmakuActions.get(actionid) == null) {
            Global.getLogger(this.getClass()).error("Cannot Find DanmakuAction Id :" + actionid);
            throw new UnsupportedOperationException("Cannot Find DanmakuAction Id :" + actionid);
        }
        // The map holds raw Objects, so each key below must already hold the boxed type its cast
        // expects, or a ClassCastException is thrown.
        Map<String, Object> map = DanmakuActions.get(actionid);

        // Base Logic Set
        if (map.get("keep_time") != null) {
            // Stored before any unit is built, which matters because loop units copy
            // ActionKeepTimer as their refill period.
            ActionKeepTimer = (float) ((Float) map.get("keep_time"));
        } else {
            this.ActionKeepTimer = 0;
        }
        if (map.get("self_kill") != null) {
            SelfKill = (boolean) ((Boolean) map.get("self_kill"));
        } else {
            SelfKill = false;
        }

        if (map.get("self_kill_timeout") != null) {
            SelfKillWhenTimeOut = (boolean) ((Boolean) map.get("self_kill_timeout"));
        } else {
            SelfKillWhenTimeOut = false;
        }

        // next must be a String; both null and the text none end the chain.
        if (map.get("next") != null) {
            NextActionId = (String) ((String) map.get("next"));
        } else {
            NextActionId = null;
        }
        if (NextActionId != null && NextActionId.contentEquals("none")) {
            NextActionId = null;
        }

        // Acc
        if (map.get("acceleration") != null) {
            // An out-of-range number only logs an error and leaves ACC as the previous action set
            // it, unlike an absent key, which resets ACC to None.
            int accType = (int) ((Integer) map.get("acceleration"));
            if (accType == -1) {
                ACC = Acceleration.AccBack;
            } else if (accType == 0) {
                ACC = Acceleration.DeAcc;
            } else if (accType == 1) {
                ACC = Acceleration.Acc;
            } else if (accType == 2) {
                ACC = Acceleration.None;
            } else {
                Global.getLogger(this.getClass()).error("UnSupported AcceType :" + accType);
            }
        } else {
            ACC = Acceleration.None;
        }

        // Turn
        if (map.get("turning") != null) {
            // Same rule as acceleration: -1 left, 0 none, 1 right; any other number is logged and
            // the old Turn is kept.
            int turnType = (int) ((Integer) map.get("turning"));
            if (turnType == -1) {
                Turn = Turning.TurningLeft;
            } else if (turnType == 0) {
                Turn = Turning.Nothing;
            } else if (turnType == 1) {
                Turn = Turning.TurningRight;
            } else {
                Global.getLogger(this.getClass()).error("UnSupported TurnType :" + turnType);
            }
        } else {
            Turn = Turning.Nothing;
        }

        // Strafe
        if (map.get("strafeing") != null) {
            // Same rule again for strafing: an unsupported number keeps the previous Strafe.
            int strafeType = (int) ((Integer) map.get("strafeing"));
            if (strafeType == -1) {
                Strafe = Strafeing.StrafeLeft;
            } else if (strafeType == 0) {
                Strafe = Strafeing.Nothing;
            } else if (strafeType == 1) {
                Strafe = Strafeing.StrafeRight;
            } else {
                Global.getLogger(this.getClass()).error("UnSupported StrafeingType :" + strafeType);
            }
        } else {
            Strafe = Strafeing.Nothing;
        }

        // Fix Special Action
        SpecialAction specialAction = SpecialAction.NONE;
        // The switch compares exact text, so a name with different case or spacing falls to
        // default and keeps NONE, which skips all unit handling below.
        if (map.get("special_action") != null) {
            String s_actid = (String) ((String) map.get("special_action"));
            switch (s_actid) {
                case "SPAWN_DANMAKU":
                    specialAction = SpecialAction.SPAWN_DANMAKU;
                    break;
                case "SPAWN_PROJECTILE":
                    specialAction = SpecialAction.SPAWN_PROJECTILE;
                    break;
                case "SPAWN_SHIP":
                    specialAction = SpecialAction.SPAWN_SHIP;
                    break;
                case "SPAWN_DANMAKU_LOOP":
                    specialAction = SpecialAction.SPAWN_DANMAKU_LOOP;
                    break;
                case "SPAWN_PROJECTILE_LOOP":
                    specialAction = SpecialAction.SPAWN_PROJECTILE_LOOP;
                    break;
                case "SPAWN_SHIP_LOOP":
                    specialAction = SpecialAction.SPAWN_SHIP_LOOP;
                    break;
                case "SPAWN_DANMAKU_CLEAR":
                    specialAction = SpecialAction.SPAWN_DANMAKU_CLEAR;
                    break;
                case "SPAWN_PROJECTILE_CLEAR":
                    specialAction = SpecialAction.SPAWN_PROJECTILE_CLEAR;
                    break;
                case "SPAWN_SHIP_CLEAR":
                    specialAction = SpecialAction.SPAWN_SHIP_CLEAR;
                    break;
                case "PLAY_SOUND":
                    specialAction = SpecialAction.PLAY_SOUND;
                    break;
                case "PLAY_MUSIC_CLEAR":
                    specialAction = SpecialAction.PLAY_MUSIC_CLEAR;
                    break;
                case "PLAY_MUSIC":
                    specialAction = SpecialAction.PLAY_MUSIC;
                    break;
                case "LOC_WARP":
                    specialAction = SpecialAction.LOC_WARP;
                    break;
                case "FLY_TO":
                    specialAction = SpecialAction.FLY_TO;
                    break;
                case "REMOVE_SELF":
                    specialAction = SpecialAction.REMOVE_SELF;
                    break;
                case "SCALE_SPRITE":
                    specialAction = SpecialAction.SCALE_SPRITE;
                    break;
                case "RESET_SCALE_SPRITE":
                    specialAction = SpecialAction.RESET_SCALE_SPRITE;
                    break;
                default:
                    break;
            }
        } else {
            specialAction = SpecialAction.NONE;
        }

        // The CLEAR, RESET and REMOVE kinds act immediately and create no unit; every other kind
        // is built with its ten parameters.
        if (specialAction != null && specialAction != SpecialAction.NONE) {

            // Both the one-shot and the loop units are dropped, so a running pattern stops even in
            // the middle of a batch.
            if (specialAction == SpecialAction.SPAWN_DANMAKU_CLEAR) {
                // special means clear
                this.removeSpecialAction(SpecialAction.SPAWN_DANMAKU);
                this.removeSpecialAction(SpecialAction.SPAWN_DANMAKU_LOOP);
            } else
                if (specialAction == SpecialAction.SPAWN_PROJECTILE_CLEAR) {
                    // special means clear
                    this.removeSpecialAction(SpecialAction.SPAWN_PROJECTILE);
                    this.removeSpecialAction(SpecialAction.SPAWN_PROJECTILE_LOOP);
                } else
                    if (specialAction == SpecialAction.SPAWN_SHIP_CLEAR) {
                        // special means clear
                        this.removeSpecialAction(SpecialAction.SPAWN_SHIP);
                        this.removeSpecialAction(SpecialAction.SPAWN_SHIP_LOOP);
                    } else
                        if (specialAction == SpecialAction.PLAY_MUSIC_CLEAR) {
                            // special means clear
                            this.removeSpecialAction(SpecialAction.PLAY_MUSIC);
                            Global.getSoundPlayer().pauseCustomMusic();
                            Global.getSoundPlayer().setSuspendDefaultMusicPlayback(true);
                        } else
                            if (specialAction == SpecialAction.RESET_SCALE_SPRITE) {
                                // special means clear
                                this.setSpriteScale(1f, 1f);
                                this.removeSpecialAction(SpecialAction.SCALE_SPRITE);
                            } else
                                if (specialAction == SpecialAction.REMOVE_SELF) {
                                    // The units are cleared before removal so none of them runs
                                    // for this missile afterwards; removeEntity is called here at
                                    // once rather than at the end of advance.
                                    this.SpecialActions.clear();
                                    Global.getCombatEngine().removeEntity(missile);
                                } else {
                                    // Every key param_1 to param_10 is put into Params, with null
                                    // when the action omits it, so units can test presence with a
                                    // plain get.
                                    Map<String, Object> Params = new HashMap<>();
                                    for (int i = 1; i <= 10; i++) {
                                        String paramid = "param_" + String.valueOf(i);
                                        if (map.get(paramid) != null) {
                                            // Values are kept as the raw objects from the action;
                                            // unit code casts them to String before parsing, so a
                                            // number stored under another type fails there.
                                            Params.put(paramid, (Object) map.get(paramid));
                                        } else {
                                            Params.put(paramid, null);
                                        }
                                    }

                                    // FLY_TO and PLAY_MUSIC reuse an existing unit instead of adding another one
                                    if (specialAction == SpecialAction.FLY_TO
                                            || specialAction == SpecialAction.PLAY_MUSIC) {
                                        // Each matching unit is reset with the new parameters.
                                        // This branch is the only place these two kinds are added,
                                        // and it adds one only when none exists, so the set holds
                                        // at most one of each.
                                        boolean has = false;
                                        for (CTBSpecialActionUnit sp : SpecialActions) {
                                            if (sp.getActionType() == specialAction) {
                                                sp.Reset(Params);
                                                has = true;
                                            }
                                        }
                                        if (!has) {
                                            SpecialActions.add(new CTBSpecialActionUnit(specialAction, Params));
                                        }
                                    } else {
                                        // Every other kind is added as a new unit, so two
                                        // SPAWN_DANMAKU actions in a row run side by side until
                                        // each finishes.
                                        SpecialActions.add(new CTBSpecialActionUnit(specialAction, Params));
                                    }

                                }
        }
    }

    /**
     * Example: a 20 by 40 sprite at scale 2 and 0.5 becomes 40 by 20 with its center at 20, 10,
     * the middle of the new size, so the sprite stays centred on the missile.
     */
    void setSpriteScale(float scaleW, float scaleH) {
        this.spriteWidthScale = (float) (scaleW);
        this.spriteHeighScale = (float) (scaleH);
        missile.getSpriteAPI().setSize(scaleW * spriteDefWidth, scaleH * spriteDefHeigh);
        missile.getSpriteAPI().setCenter(spriteDefWidth * 0.5f * scaleW, spriteDefHeigh * 0.5f * scaleH);
    }

    /**
     * Matches are collected first and removed afterwards, since removing from the HashSet while
     * iterating over it would throw ConcurrentModificationException.
     */
    void removeSpecialAction(SpecialAction action) {
        Set<CTBSpecialActionUnit> remove = new HashSet<>();
        for (CTBSpecialActionUnit unit : SpecialActions) {
            if (unit.getActionType() == action) {
                remove.add(unit);
            }
        }
        SpecialActions.removeAll(remove);
    }

    /**
     * A running special action with its parameters and general storage slots whose meaning depends
     * on the kind. Spawn units use IntStorage for rounds left, specialActionTimer for the time to
     * the next round, FloatStorage and FloatStorage2 for the current angle and the signed sweep
     * step, BooleanStorage for sweep started, and FloatStorage3, FloatStorage4 and BooleanStorage2
     * for loop countdown, loop period and loop flag.
     */
    private class CTBSpecialActionUnit {
        private final SpecialAction specialAction;
        /**
         * Starts at zero, so a spawn unit fires on its first unpaused frame.
         */
        private float specialActionTimer = 0f;
        private float actionParamFloatStorage = 0f;
        private float actionParamFloatStorage2 = 0f;
        private float actionParamFloatStorage3 = 0f;
        private float actionParamFloatStorage4 = 0f;
        private int actionParamIntStorage = 0;
        private int actionParamIntStorage2 = 0;
        private int actionParamIntStorage3 = 0;
        private Map<String, Object> Params;
        private boolean actionParamBooleanStorage = false;
        private boolean actionParamBooleanStorage2 = false;

        /**
         * Set only by the unit itself; the outer advance removes flagged units after all of them
         * have run.
         */
        private boolean needremove = false;

        /**
         * Reads ActionKeepTimer from the enclosing AI, so it must run after setNewAction has
         * stored the new keep_time. param_3 must parse as an integer: 3 gives three rounds, an
         * absent value gives one, and 0 makes a one-shot unit end on its first advance.
         */
        public CTBSpecialActionUnit(SpecialAction specialAction, Map<String, Object> Params) {
            this.specialAction = specialAction;
            this.Params = Params;
            // int storage default set to 1

            if (specialAction == SpecialAction.SPAWN_DANMAKU
                    || specialAction == SpecialAction.SPAWN_PROJECTILE
                    || specialAction == SpecialAction.SPAWN_SHIP
                    || specialAction == SpecialAction.SPAWN_DANMAKU_LOOP
                    || specialAction == SpecialAction.SPAWN_PROJECTILE_LOOP
                    || specialAction == SpecialAction.SPAWN_SHIP_LOOP) {
                if (Params.get("param_3") != null) {
                    actionParamIntStorage = Integer.parseInt((String) Params.get("param_3"));
                } else {
                    actionParamIntStorage = 1;
                }

                // Loop kinds copy keep_time both as the running countdown and as the period it
                // resets to; with keep_time 2 the round count can refill every 2 seconds.
                if (specialAction == SpecialAction.SPAWN_DANMAKU_LOOP
                        || specialAction == SpecialAction.SPAWN_PROJECTILE_LOOP
                        || specialAction == SpecialAction.SPAWN_SHIP_LOOP) {
                    // for loop, use different var to calcalate
                    actionParamFloatStorage3 = ActionKeepTimer;
                    actionParamFloatStorage4 = ActionKeepTimer; // cache 
                    actionParamBooleanStorage2 = true; // marks a loop action

                }
            }
        }

        public SpecialAction getActionType() {
            return specialAction;
        }

        /**
         * Clears every slot and repeats the constructor's setup with the new parameters, so a
         * reused unit behaves as if it were newly built. For music this zeroes the started marker,
         * so the new track starts on the next advance.
         */
        public void Reset(Map<String, Object> Params) {
            specialActionTimer = 0f;
            actionParamFloatStorage = 0f;
            actionParamFloatStorage2 = 0f;
            actionParamFloatStorage3 = 0f;
            actionParamFloatStorage4 = 0f;
            actionParamIntStorage = 0;
            actionParamIntStorage2 = 0;
            actionParamIntStorage3 = 0;
            actionParamBooleanStorage = false;
            actionParamBooleanStorage2 = false;
            this.needremove = false;
            this.Params = Params;
            if (specialAction == SpecialAction.SPAWN_DANMAKU
                    || specialAction == SpecialAction.SPAWN_PROJECTILE
                    || specialAction == SpecialAction.SPAWN_SHIP
                    || specialAction == SpecialAction.SPAWN_DANMAKU_LOOP
                    || specialAction == SpecialAction.SPAWN_PROJECTILE_LOOP
                    || specialAction == SpecialAction.SPAWN_SHIP_LOOP) {
                if (Params.get("param_3") != null) {
                    actionParamIntStorage = Integer.parseInt((String) Params.get("param_3"));
                } else {
                    actionParamIntStorage = 1;
                }

                if (specialAction == SpecialAction.SPAWN_DANMAKU_LOOP
                        || specialAction == SpecialAction.SPAWN_PROJECTILE_LOOP
                        || specialAction == SpecialAction.SPAWN_SHIP_LOOP) {
                    // for loop, use different var to calcalate
                    actionParamFloatStorage3 = ActionKeepTimer;
                    actionParamFloatStorage4 = ActionKeepTimer; // cache 
                    actionParamBooleanStorage2 = true; // marks a loop action

                }
            }

        }

        public boolean needRemove() {
            return needremove;
        }

        /**
         * Dispatches by kind; loop kinds pass BooleanStorage2, which the setup code sets to true
         * for them.
         */
        public void advance(float amount) {
            if (specialAction == SpecialAction.PLAY_SOUND) {
                playSoundAction(false);
            } else if (specialAction == SpecialAction.PLAY_MUSIC) {
                this.playSoundAction(true);
            } else if (specialAction == SpecialAction.SPAWN_DANMAKU) {
                this.SpawnDamaku(amount, false);
            } else if (specialAction == SpecialAction.SPAWN_PROJECTILE) {
                this.SpawnProjectile(amount, false);
            } else if (specialAction == SpecialAction.SPAWN_SHIP) {
                this.SpawnShip(amount, false);
            } else if (specialAction == SpecialAction.SPAWN_DANMAKU_LOOP) {
                this.SpawnDamaku(amount, actionParamBooleanStorage2);
            } else if (specialAction == SpecialAction.SPAWN_PROJECTILE_LOOP) {
                this.SpawnProjectile(amount, actionParamBooleanStorage2);
            } else if (specialAction == SpecialAction.SPAWN_SHIP_LOOP) {
                this.SpawnShip(amount, actionParamBooleanStorage2);
            } else if (specialAction == SpecialAction.LOC_WARP) {
                this.WarpLocation();
            } else if (specialAction == SpecialAction.FLY_TO) {
                this.FlyTo();
            } else if (specialAction == SpecialAction.SCALE_SPRITE) {
                this.SetScale(amount);
            }
        }

        /**
         * Fires rounds of child missiles. Parameters: param_1 weapon id, param_2 base angle,
         * param_3 rounds, param_4 seconds between rounds, param_5 spread type, param_6 and param_7
         * bound offsets, param_8 sweep step, param_9 shots per round, param_10 child action id. A
         * missing param_4, param_5 or param_9 throws when a round fires, because each is parsed
         * from a String.
         */
        private void SpawnDamaku(float amount, boolean loop) {
            // Nothing happens while combat is paused, so timers neither count down nor fire.
            if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) {
                return;
            }

            // The loop countdown refills the round count only when the previous batch is used up;
            // rounds still pending are not topped up.
            if (loop) {
                actionParamFloatStorage3 -= amount;
                if (actionParamFloatStorage3 < 0) {
                    actionParamFloatStorage3 = actionParamFloatStorage4;
                    if (actionParamIntStorage == 0) {
                        actionParamIntStorage = Integer.parseInt((String) Params.get("param_3"));
                    }
                }
            }

            // A spent loop unit waits here for its next refill instead of ending.
            if (actionParamIntStorage == 0) {
                if (!loop) {
                    needremove = true;
                }
                return;
            }
            // Fires only when the timer drops below zero, then reloads it with param_4 without
            // carrying over the overshoot; with param_4 0.5 and 1/60 s frames, a round fires about
            // every 31 frames.
            specialActionTimer -= amount;
            if (specialActionTimer < 0) {
                // reset
                specialActionTimer = Float.parseFloat((String) Params.get("param_4"));

                
                String weaponid = (String) Params.get("param_1");
                // param 3 is shot num 
                // param 2 shoot ang , none or absent = missile facing
                // param 5 spread type: 0 sweeps around the facing, 1 sweeps between param 6 and param 7 by param 8 per shot, 2 random within param 6 and param 7
                // param 9 burst
                // param 10 new danmaku action!
                int type = Integer.parseInt((String) Params.get("param_5"));
                float ang;
                // An absent param_2 or the text none uses the facing at the moment the round
                // fires, so a turning missile sprays along its new heading.
                if (Params.get("param_2") == null || (((String) Params.get("param_2")).contentEquals("none"))) {
                    ang = missile.getFacing();
                } else {
                    ang = Float.parseFloat((String) Params.get("param_2"));
                }
                float angle_a = ang;
                float angle_b = ang;
                float angle_c = 0;
                // For types 1 and 2, angle_a and angle_b become the absolute bounds ang+param_6
                // and ang+param_7; for other types they stay equal to ang and angle_c stays 0.
                if (type == 1 || type == 2) {
                    angle_a += Float.parseFloat((String) Params.get("param_6"));
                    angle_b += Float.parseFloat((String) Params.get("param_7"));
                    if (type == 1) {
                        angle_c = Float.parseFloat((String) Params.get("param_8"));
                    }
                }
                String newDanmakuActId = (String) Params.get("param_10");
                int shootnum = Integer.parseInt((String) Params.get("param_3"));
                int burstsize = Integer.parseInt((String) Params.get("param_9"));
                // The outer loop counts rounds and the inner loop spawns param_9 shots per round,
                // each shot moving the sweep state once.
                for (int i = 0; i < shootnum; i++) {
                    for (int j = 0; j < burstsize; j++) {

                        // Type 0 keeps its sweep position as an offset from ang, which is added
                        // back when spawnang is computed below.
                        if (type == 0) {
                            if (!actionParamBooleanStorage) {
                                actionParamFloatStorage2 = angle_c;
                                if (actionParamFloatStorage2 >= 0) {
                                    actionParamFloatStorage = (float) Math.min(angle_a - ang, angle_b - ang);
                                } else {
                                    actionParamFloatStorage = (float) Math.max(angle_a - ang, angle_b - ang);
                                }
                                actionParamBooleanStorage = true;
                            } else {
                                actionParamFloatStorage += actionParamFloatStorage2;
                                if (actionParamFloatStorage2 >= 0) {
                                    if (actionParamFloatStorage > Math.max(angle_a - ang, angle_b - ang)) {
                                        actionParamFloatStorage = (float) Math.max(angle_a - ang, angle_b - ang);
                                        actionParamFloatStorage2 *= -1;
                                    }
                                } else {
                                    if (actionParamFloatStorage < Math.min(angle_a - ang, angle_b - ang)) {
                                        actionParamFloatStorage = (float) Math.min(angle_a - ang, angle_b - ang);
                                        actionParamFloatStorage2 *= -1;
                                    }
                                }
                            }
                        } else if (type == 1) {
                            // Type 1 starts at the lower bound for a non-negative step, or at the
                            // upper bound for a negative one, and reverses at each end. Example:
                            // ang 90, param_6 -10, param_7 10, param_8 5 gives 80, 85, 90, 95,
                            // 100, then 100 again as the step flips, then 95 and downward. The
                            // sweep carries over between rounds because BooleanStorage is never
                            // cleared here.
                            if (!actionParamBooleanStorage) {
                                actionParamFloatStorage2 = angle_c;
                                if (actionParamFloatStorage2 >= 0) {
                                    actionParamFloatStorage = (float) Math.min(angle_a, angle_b);
                                } else {
                                    actionParamFloatStorage = (float) Math.max(angle_a, angle_b);
                                }
                                actionParamBooleanStorage = true;
                            } else {
                                actionParamFloatStorage += actionParamFloatStorage2;
                                if (actionParamFloatStorage2 >= 0) {
                                    if (actionParamFloatStorage > Math.max(angle_a, angle_b)) {
                                        actionParamFloatStorage = (float) Math.max(angle_a, angle_b);
                                        actionParamFloatStorage2 *= -1;
                                    }
                                } else {
                                    if (actionParamFloatStorage < Math.min(angle_a, angle_b)) {
                                        actionParamFloatStorage = (float) Math.min(angle_a, angle_b);
                                        actionParamFloatStorage2 *= -1;
                                    }
                                }
                            }
                        } else
                            if (type == 2) {
                                // Type 2 picks a uniform angle between the two bounds. Example: ang
                                // 90, param_6 -10, param_7 10 gives bounds 80 and 100, so the
                                // result lies between 80 and 100.
                                actionParamFloatStorage = (float) (Math.min(angle_a, angle_b) + Math.random() * Math.abs(angle_a - angle_b));
                            } else {
                                // Any other type fires every shot straight along ang.
                                actionParamFloatStorage = ang;
                            }
                        // Type 0 adds ang back to its offset; the other types already hold
                        // absolute angles.
                        float spawnang = FixAngle(type == 0 ? actionParamFloatStorage + ang : actionParamFloatStorage);
                        // The spawned object is cast to MissileAPI, so weapon param_1 must fire
                        // missiles. Each child starts at this missile's location and velocity,
                        // with the same source and weapon.
                        MissileAPI newP = (MissileAPI) Global.getCombatEngine().spawnProjectile(missile.getSource(), missile.getWeapon(), weaponid, missile.getLocation(), spawnang, missile.getVelocity());

                        try {
                            // The child gets its own AI starting at param_10, so a pattern can
                            // branch into further patterns. If setNewAction throws a JSON or IO
                            // error, it is logged and setMissileAI is skipped for that child.
                            CTBDanmakuAI newai = new CTBDanmakuAI((MissileAPI) newP, launchingShip);
                            newai.setNewAction(newDanmakuActId);
                            newP.setMissileAI(newai);
                        } catch (JSONException ex) {
                            Logger.getLogger(CTBDanmakuAI.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(CTBDanmakuAI.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    // A round is counted after its whole burst; reaching zero ends a one-shot unit
                    // and makes a loop unit wait for its refill.
                    actionParamIntStorage--;
                    if (actionParamIntStorage == 0) {
                        if (!loop) {
                            needremove = true;
                        }
                        return; // spawn is over
                    }
                    // specialActionTimer now holds param_4, so any non-zero delay stops after one
                    // round this frame, while param_4 of 0 fires all remaining rounds in the same
                    // frame. Example: param_3 3, param_9 2, param_4 0 spawns six missiles at once.
                    if (specialActionTimer != 0) {
                        break;
                    }
                }
            }
        }

        /**
         * Follows the same round, burst, delay and loop rules as SpawnDamaku, but spawns plain
         * projectiles from weapon param_1 with no AI attached and no type 0 offset sweep.
         */
        private void SpawnProjectile(float amount, boolean loop) {
            if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) {
                return;
            }
            if (loop) {
                actionParamFloatStorage3 -= amount;
                if (actionParamFloatStorage3 < 0) {
                    actionParamFloatStorage3 = actionParamFloatStorage4;
                    if (actionParamIntStorage == 0) {
                        actionParamIntStorage = Integer.parseInt((String) Params.get("param_3"));
                    }
                }
            }

            if (actionParamIntStorage == 0) {
                if (!loop) {
                    needremove = true;
                }
                return;
            }

            specialActionTimer -= amount;
            if (specialActionTimer < 0) {
                // reset
                specialActionTimer = Float.parseFloat((String) Params.get("param_4"));

                String weaponid = (String) Params.get("param_1");
                // param 2 shoot ang , null = missile facing
                float ang;
                // Unlike SpawnDamaku, the text none is not accepted here; any non-null param_2
                // must parse as a number.
                if (Params.get("param_2") != null) {
                    ang = Float.parseFloat((String) Params.get("param_2"));
                } else {
                    ang = missile.getFacing();
                }
                // param 5 spread type: 1 sweeps by param 8 per shot, 2 random, otherwise straight
                // param 9 burst
                int type = Integer.parseInt((String) Params.get("param_5"));
                float angle_a = ang;
                float angle_b = ang;
                float angle_c = 0;
                if (type == 1 || type == 2) {
                    angle_a += Float.parseFloat((String) Params.get("param_6"));
                    angle_b += Float.parseFloat((String) Params.get("param_7"));
                    if (type == 1) {
                        angle_c = Float.parseFloat((String) Params.get("param_8"));
                    }
                }

                int shootnum = Integer.parseInt((String) Params.get("param_3"));
                int burstsize = Integer.parseInt((String) Params.get("param_9"));
                for (int i = 0; i < shootnum; i++) {
                    for (int j = 0; j < burstsize; j++) {

                        // As in SpawnDamaku, angle_a and angle_b already include ang, so the
                        // type 1 bounds are used as they are. Example: ang 90,
                        // param_6 -10, param_7 10 sweeps between 80 and 100.
                        if (type == 1) {
                            if (!this.actionParamBooleanStorage) {
                                actionParamFloatStorage2 = angle_c;
                                if (actionParamFloatStorage2 >= 0) {
                                    actionParamFloatStorage = (float) Math.min(angle_a, angle_b);
                                } else {
                                    actionParamFloatStorage = (float) Math.max(angle_a, angle_b);
                                }
                                this.actionParamBooleanStorage = true;
                            } else {
                                actionParamFloatStorage += actionParamFloatStorage2;
                                if (actionParamFloatStorage2 >= 0) {
                                    if (actionParamFloatStorage > Math.max(angle_a, angle_b)) {
                                        actionParamFloatStorage = (float) Math.max(angle_a, angle_b);
                                        actionParamFloatStorage2 *= -1;
                                    }
                                } else {
                                    if (actionParamFloatStorage < Math.min(angle_a, angle_b)) {
                                        actionParamFloatStorage = (float) Math.min(angle_a, angle_b);
                                        actionParamFloatStorage2 *= -1;
                                    }
                                }
                            }

                        } else
                            if (type == 2) {
                                actionParamFloatStorage = (float) (Math.min(angle_a, angle_b) + Math.random() * Math.abs(angle_a - angle_b));
                            } else {
                                // Types other than 1 and 2 fire straight along ang.
                                actionParamFloatStorage = ang;
                            }
                        float spawnang = FixAngle(actionParamFloatStorage);
                        // Each projectile takes this missile's source, weapon, location and
                        // velocity; the returned object is not used.
                        Global.getCombatEngine().spawnProjectile(missile.getSource(), missile.getWeapon(), weaponid, missile.getLocation(), spawnang, missile.getVelocity());
                    }
                    actionParamIntStorage--;
                    if (actionParamIntStorage == 0) {
                        if (!loop) {
                            needremove = true;
                        }
                        return; // spawn is over
                    }
                    if (specialActionTimer != 0) {
                        break;
                    }
                }
            }
        }

        /**
         * Uses the same timing, burst and spread rules as SpawnProjectile, but each shot spawns
         * ship param_1 through CjyToolClass.SpawnShipInCombat with the missile's source ship, the
         * current missile location and the spread angle.
         */
        private void SpawnShip(float amount, boolean loop) {
            if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) {
                return;
            }

            if (loop) {
                actionParamFloatStorage3 -= amount;
                if (actionParamFloatStorage3 < 0) {
                    actionParamFloatStorage3 = actionParamFloatStorage4;
                    if (actionParamIntStorage == 0) {
                        actionParamIntStorage = Integer.parseInt((String) Params.get("param_3"));
                    }
                }
            }

            if (actionParamIntStorage == 0) {
                if (!loop) {
                    needremove = true;
                }
                return;
            }
            specialActionTimer -= amount;
            if (specialActionTimer < 0) {
                // reset
                specialActionTimer = Float.parseFloat((String) Params.get("param_4"));

                
                String shipid = (String) Params.get("param_1");
                // param 2 spawn ang , null = missile facing
                float ang;
                if (Params.get("param_2") != null) {
                    ang = Float.parseFloat((String) Params.get("param_2"));
                } else {
                    ang = missile.getFacing();
                }
                // param 5 spread type: 1 sweeps by param 8 per ship, 2 random, otherwise straight
                // param 9 burst
                int type = Integer.parseInt((String) Params.get("param_5"));
                float angle_a = ang;
                float angle_b = ang;
                float angle_c = 0;
                if (type == 1 || type == 2) {
                    angle_a += Float.parseFloat((String) Params.get("param_6"));
                    angle_b += Float.parseFloat((String) Params.get("param_7"));
                    if (type == 1) {
                        angle_c = Float.parseFloat((String) Params.get("param_8"));
                    }
                }
                FleetMemberType membertype = FleetMemberType.SHIP;
                // Any param_10 containing "fighter" spawns a fighter wing; a missing param_10
                // spawns a ship.
                if (Params.get("param_10") != null && (((String) Params.get("param_10")).contains("fighter"))) {
                    membertype = FleetMemberType.FIGHTER_WING;
                }

                int shootnum = Integer.parseInt((String) Params.get("param_3"));
                int burstsize = Integer.parseInt((String) Params.get("param_9"));
                for (int i = 0; i < shootnum; i++) {
                    for (int j = 0; j < burstsize; j++) {

                        // Same bounds as SpawnProjectile: a type 1 sweep runs between
                        // ang+param_6 and ang+param_7.
                        if (type == 1) {
                            if (!actionParamBooleanStorage) {
                                actionParamFloatStorage2 = angle_c;
                                if (actionParamFloatStorage2 >= 0) {
                                    actionParamFloatStorage = (float) Math.min(angle_a, angle_b);
                                } else {
                                    actionParamFloatStorage = (float) Math.max(angle_a, angle_b);
                                }
                                actionParamBooleanStorage = true;
                            } else {
                                actionParamFloatStorage += actionParamFloatStorage2;
                                if (actionParamFloatStorage2 >= 0) {
                                    if (actionParamFloatStorage > Math.max(angle_a, angle_b)) {
                                        actionParamFloatStorage = (float) Math.max(angle_a, angle_b);
                                        actionParamFloatStorage2 *= -1;
                                    }
                                } else {
                                    if (actionParamFloatStorage < Math.min(angle_a, angle_b)) {
                                        actionParamFloatStorage = (float) Math.min(angle_a, angle_b);
                                        actionParamFloatStorage2 *= -1;
                                    }
                                }
                            }

                        } else
                            if (type == 2) {
                                actionParamFloatStorage = (float) (Math.min(angle_a, angle_b) + Math.random() * Math.abs(angle_a - angle_b));
                            } else {
                                actionParamFloatStorage = ang;
                            }
                        float spawnang = FixAngle(actionParamFloatStorage);
                        // The spread type is passed on along with the angle, and every ship in a
                        // round is placed at the missile's current location.
                        CjyToolClass.SpawnShipInCombat(shipid, membertype, type, missile.getSource(), Global.getCombatEngine(), missile.getLocation(), spawnang);
                    }

                    actionParamIntStorage--;
                    if (actionParamIntStorage == 0) {
                        if (!loop) {
                            needremove = true;
                        }
                        return; // spawn is over
                    }
                    if (specialActionTimer != 0) {
                        break;
                    }
                }
            }
        }

        /**
         * Without param_3 the unit never flags itself for removal, so it re-applies the same scale
         * every unpaused frame until RESET_SCALE_SPRITE or REMOVE_SELF drops it.
         */
        void SetScale(float amount) {
            if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) {
                return;
            }

            // param1 width scale, param2 height scale; with param3 set, animate over param3 seconds
            if (Params.get("param_3") == null) {
                // Width and height are applied in separate calls, so a missing value keeps the
                // current factor for that axis.
                if (Params.get("param_1") != null) {
                    setSpriteScale(Float.parseFloat((String) Params.get("param_1")), spriteHeighScale);
                }
                if (Params.get("param_2") != null) {
                    setSpriteScale(spriteWidthScale, Float.parseFloat((String) Params.get("param_2")));
                }
            } else {
                // animation
                if (!actionParamBooleanStorage) {
                    actionParamFloatStorage3 = Float.parseFloat((String) Params.get("param_3"));
                    actionParamFloatStorage4 = (float) (1f / ((Float) Float.parseFloat((String) Params.get("param_3"))));
                    if (Params.get("param_1") != null) {
                        actionParamFloatStorage = (float) (((Float) Float.parseFloat((String) Params.get("param_1"))) - spriteWidthScale) * amount * actionParamFloatStorage4;
                    } else {
                        actionParamFloatStorage = 0f;
                    }
                    if (Params.get("param_2") != null) {
                        actionParamFloatStorage2 = (float) (((Float) Float.parseFloat((String) Params.get("param_2"))) - spriteHeighScale) * amount * actionParamFloatStorage4;
                    } else {
                        actionParamFloatStorage2 = 0f;
                    }
                    actionParamFloatStorage3 -= amount;
                    actionParamBooleanStorage = true;
                } else {
                    // Steps stop once the remaining time is below zero; the unit is then flagged,
                    // and its last scale stays on the sprite.
                    if (actionParamFloatStorage3 < 0) {
                        needremove = true;
                        return;
                    }
                    actionParamFloatStorage3 -= amount;
                }
                // Adds the stored step to the current factors each frame; an absent param_1 or
                // param_2 gives a zero step for that axis.
                setSpriteScale(spriteWidthScale + actionParamFloatStorage, spriteHeighScale + actionParamFloatStorage2);
            }
        }

        /**
         * Steers toward a target by rewriting Turn and Strafe, and possibly ACC, each frame; the
         * outer advance calls MoveActions after the units, so the choice takes effect in the same
         * frame. The unit ends only when its target is missing or param_1 names none of facing,
         * launcher or enemy.
         */
        void FlyTo() {

            if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) {
                return;
            }

            String TargetType = (String) Params.get("param_1");
            Vector2f targetLoc = null;
            Vector2f targetVel = new Vector2f();
            CombatEntityAPI targetEntity = null;
            // facing: a point param_2 units away at param_3 degrees off the current facing. It is
            // recomputed every frame from the new facing, so the goal moves with the missile.
            if (TargetType.contains("facing")) {
                if (Params.get("param_2") == null) {
                    needremove = true;
                    return;
                }
                float ang = 0f;
                if (Params.get("param_3") != null) {
                    ang = Float.parseFloat((String) Params.get("param_3"));
                }
                targetLoc = MathUtils.getPoint(missile.getLocation(), Float.parseFloat((String) Params.get("param_2")), ang + missile.getFacing());
            } else
                if (TargetType.contains("launcher")) {
                    targetEntity = missile.getSource();
                    if (targetEntity == null) {
                        needremove = true;
                        return;
                    }
                    targetLoc = missile.getSource().getLocation();
                    targetVel = targetEntity.getVelocity();
                } else
                    if (TargetType.contains("enemy")) {
                        // The nearest enemy is looked up every frame, so the target can switch as
                        // distances change.
                        targetEntity = AIUtils.getNearestEnemy(missile);
                        if (targetEntity == null) {
                            needremove = true;
                            return;
                        }
                        targetLoc = targetEntity.getLocation();
                        targetVel = targetEntity.getVelocity();
                    }

            if (targetLoc == null) {
                needremove = true;
                return;
            }
            // param_4 may be a boolean or its text form and counts as false when absent; true
            // aims at the current position and ignores target velocity.
            if (Boolean.parseBoolean(String.valueOf(Params.get("param_4")))) {
                targetVel = new Vector2f();
            }

            float distance = MathUtils.getDistance(targetLoc, missile.getLocation());
            float acceleration = missile.getAcceleration();
            float maxSpeed = missile.getMaxSpeed();
            Vector2f calculationVelocity = new Vector2f(missile.getVelocity());
            // Speeds below half of maxSpeed are raised for the guidance maths only; the missile's
            // real velocity is untouched. Example with maxSpeed 400: speed 80 is at most 100, so a
            // 200 vector along the facing is used, while speed 150 is scaled to 200 in its own
            // direction.
            if (calculationVelocity.length() <= (maxSpeed * 0.5f)) {
                if (calculationVelocity.length() <= (maxSpeed * 0.25f)) {
                    calculationVelocity.set(maxSpeed * 0.5f, 0f);
                    VectorUtils.rotate(
                            calculationVelocity,
                            missile.getFacing(),
                            calculationVelocity);
                } else {
                    calculationVelocity.scale((maxSpeed * 0.5f) / calculationVelocity.length());
                }
            }
            // interceptAdvanced comes from the base class; when it returns null, the simple lead
            // below is used instead.
            Vector2f guidedTarget = interceptAdvanced(missile.getLocation(), calculationVelocity.length(),
                    acceleration, maxSpeed, targetLoc, targetVel);

            if (guidedTarget == null) {
                Vector2f projection = new Vector2f(targetVel);
                // Lead time is distance over speed, with 1 added so a zero speed cannot divide by
                // zero. Example: distance 300, speed 200, target velocity (50, 0) give a scalar of
                // about 1.49 and a lead offset of about (74.6, 0).
                float scalar = (distance / ((calculationVelocity.length() + 1f)));
                projection.scale(scalar);
                guidedTarget = Vector2f.add(targetLoc, projection, null);
            }

            // Beyond 500 units the missile aims straight at the target's current spot and ignores
            // any lead.
            if (MathUtils.getDistance(missile.getLocation(), targetLoc) > 500) {
                guidedTarget = targetLoc;
            }

            // absoluteDistance is the turn from the flight direction to the aim point and
            // angularDistance the turn from the nose; their difference measures the drift.
            float velocityFacing = VectorUtils.getFacing(calculationVelocity);
            float absoluteDistance = MathUtils.getShortestRotation(velocityFacing,
                    VectorUtils.getAngle(missile.getLocation(), guidedTarget));
            float angularDistance = MathUtils.getShortestRotation(missile.getFacing(),
                    VectorUtils.getAngle(missile.getLocation(), guidedTarget));
            float compensationDifference = MathUtils.getShortestRotation(angularDistance, absoluteDistance);
            // Part of the drift is blended into the turn: all of it at 500 units or more, less
            // when closer, so at distance 250 half the difference is added. A difference above 75
            // degrees is not blended in.
            float compensationFactor = Math.min(1f, distance / 500f);
            if (Math.abs(compensationDifference) <= 75f) {
                angularDistance += compensationFactor * compensationDifference;
            }

            float absDAng = Math.abs(angularDistance);
            //这两句得到当前导弹转向角速度和极限角度，如果角速度和当前角速度反向，或者超过了其极限角速度，则选择转向。
            float as = missile.getAngularVelocity();
            Vector2f ZERO = new Vector2f();

            Turn = CTBDanmakuAI.Turning.Nothing;
            Strafe = CTBDanmakuAI.Strafeing.Nothing;
            // as squared over turn acceleration estimates the angle the current spin still covers
            // while braking. A larger remaining angle turns toward the target, and a smaller one
            // turns against the spin. Example: spin 60 and turn acceleration 120 give 30, so at 45
            // degrees off it keeps turning in, and at 20 it brakes.
            if (absDAng > (as * as) / missile.getTurnAcceleration()) {
                Turn = angularDistance < 0 ? CTBDanmakuAI.Turning.TurningRight : CTBDanmakuAI.Turning.TurningLeft;
            } else {
                Turn = as > 0 ? CTBDanmakuAI.Turning.TurningRight : CTBDanmakuAI.Turning.TurningLeft;

                float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
                float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(), MFlightAng);

                // While braking, a gap of more than 20 degrees between the nose and the flight
                // path is countered by strafing to the side opposite the drift.
                if (Math.abs(MFlightCC) > 20f) {
                    Strafe = MFlightCC < 0 ? CTBDanmakuAI.Strafeing.StrafeLeft : CTBDanmakuAI.Strafeing.StrafeRight;
                }
            }

            // ACC is only raised here, never lowered, so once the target has been farther than 500
            // units the missile keeps accelerating for the rest of the action.
            if (distance > 500) {
                ACC = CTBDanmakuAI.Acceleration.Acc;
            }
            // When the nose is within 5 degrees of the aim, the same drift correction applies, so
            // a straight approach still cancels sideways slip.
            if (absDAng < 5f) {
                float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
                float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(), MFlightAng);
                if (Math.abs(MFlightCC) > 20f) {
                    Strafe = MFlightCC < 0 ? CTBDanmakuAI.Strafeing.StrafeLeft : CTBDanmakuAI.Strafeing.StrafeRight;
                }
            }


            // caluate the turn Speed , if add angular velocity in this frame will make the veloctiy > need to turn angle , fix it
            if (absDAng < Math.abs(missile.getAngularVelocity()) * 0.8f) {
                // Sets the spin so the remaining angle is covered in 0.8 s; example: 10 degrees
                // left with a spin of 30 gives a new spin of 12.5.
                missile.setAngularVelocity(angularDistance / 0.8f);
            }

        }

        /**
         * One-shot teleport applied on the first unpaused frame; every path past the pause check
         * flags the unit for removal, whether or not it moved the missile.
         */
        void WarpLocation() {
            if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) {
                return;
            }
            // possible type facing launcher enemy  param2 param3
            String WarpType = (String) Params.get("param_1");
            Vector2f targetLoc = missile.getLocation();
            // Same target point as the facing case of FlyTo: param_2 units away at param_3 degrees
            // off the facing.
            if (WarpType.contains("facing")) {
                if (Params.get("param_2") == null) {
                    needremove = true;
                    return;
                }
                float ang = 0f;
                if (Params.get("param_3") != null) {
                    ang = Float.parseFloat((String) Params.get("param_3"));
                }
                targetLoc = MathUtils.getPoint(missile.getLocation(), Float.parseFloat((String) Params.get("param_2")), ang + missile.getFacing());
            } else
                if (WarpType.contains("launcher")) {
                    if (missile.getSource() == null) {
                        needremove = true;
                        return;
                    }
                    // A non-zero param_2 moves that many units from the current spot toward the
                    // source rather than landing on it. Only the exact text 0 counts as zero here;
                    // 0.0 parses and moves 0 units. An absent param_2 lands exactly on the source.
                    if (Params.get("param_2") != null && !"0".equals(Params.get("param_2"))) {
                        // 100=offset
                        targetLoc = (Vector2f) MathUtils.getPoint(missile.getLocation(),
                                Float.parseFloat((String) Params.get("param_2")),
                                VectorUtils.getAngle(missile.getLocation(), missile.getSource().getLocation()));
                    } else {
                        targetLoc = missile.getSource().getLocation(); // 贴面
                    }
                } else
                    if (WarpType.contains("enemy")) {
                        // Needs a nearest enemy; when there is none, the unit ends without moving.
                        CombatEntityAPI tg = AIUtils.getNearestEnemy(missile);
                        if (tg == null) {
                            needremove = true;
                            return;
                        }
                        // Only an absent param_2 or the text 0 moves the missile onto the nearest
                        // enemy's location.
                        if (Params.get("param_2") == null || "0".equals(Params.get("param_2"))) {
                            targetLoc = tg.getLocation(); // 贴面
                        }
                    } else {
                        // Any other param_1 warps param_2 units along param_3 taken as an absolute
                        // angle, or along the facing when param_3 is absent; unlike the facing
                        // case, param_3 is not added to the facing.
                        if (Params.get("param_2") == null) {
                            needremove = true;
                            return;
                        }
                        float ang = missile.getFacing();
                        if (Params.get("param_3") != null) {
                            ang = Float.parseFloat((String) Params.get("param_3"));
                        }
                        targetLoc = MathUtils.getPoint(missile.getLocation(), Float.parseFloat((String) Params.get("param_2")), ang);
                    }

            // Copies the coordinates into the missile's own location vector, so the missile never
            // shares the launcher's or enemy's vector.
            missile.getLocation().set(targetLoc.getX(), targetLoc.getY());
            needremove = true;
        }

        /**
         * FloatStorage equal to 1 marks that playback has started, and for music BooleanStorage
         * tracks whether the track is currently running. A sound plays once and ends the unit,
         * while music keeps the unit alive to pause and resume with combat. There is no pause
         * check before the first play.
         */
        void playSoundAction(boolean ismusic) {
            String soundid = (String) Params.get("param_1");

            if (soundid == null) {
                needremove = true; // disappear
                return;
            }
            // Boolean.parseBoolean gives false for null or any text other than true, ignoring
            // case.
            boolean loop = Boolean.parseBoolean((String) Params.get("param_2"));

            if (actionParamFloatStorage == 1f) {
                if (ismusic == true) {
                    // Pauses only when combat changes into a pause and resumes only when it
                    // changes out, so the player calls are not repeated every frame.
                    if (Global.getCombatEngine().isPaused() && actionParamBooleanStorage) {
                        Global.getSoundPlayer().pauseCustomMusic();
                        actionParamBooleanStorage = false;
                    } else if (!Global.getCombatEngine().isPaused() && !actionParamBooleanStorage) {
                        Global.getSoundPlayer().resumeCustomMusic();
                        actionParamBooleanStorage = true;
                    }
                }
            } else {

                if (ismusic == true) {
                    Global.getSoundPlayer().playCustomMusic(0, 0, soundid, loop);
                    actionParamFloatStorage = 1f;
                    actionParamBooleanStorage = true;
                } else {
                    // Plays at the missile's position and velocity with pitch and volume 1.
                    Global.getSoundPlayer().playSound(soundid, 1f, 1f, missile.getLocation(), missile.getVelocity());
                    actionParamFloatStorage = 1f;
                    needremove = true;
                }
            }
        }

    }
    
    /**
     * Units active for this missile. It is a HashSet, so the order in which units advance each
     * frame is not fixed. The unit class defines no equals, so units compare by identity and
     * identical actions can coexist.
     */
    public final Set<CTBSpecialActionUnit> SpecialActions = new HashSet<>();

    /**
     * Per-frame order: load the next action if the hold time has run out, run every unit, drop
     * finished ones, issue movement commands, count the timer down, then apply self_kill. Loading
     * first lets new units act in the same frame. The test is for below zero, so an action with
     * keep_time 0 still runs one frame: the timer goes to -amount, and the next action loads on
     * the following frame.
     */
    @Override
    public void advance(float amount) {

        if (ActionKeepTimer < 0) {
            // load next 
            if (NextActionId == null) {
                if (SelfKillWhenTimeOut) {
                    Global.getCombatEngine().removeEntity(missile);
                }
                return;
            }
            try {
                // setNewAction reloads ActionKeepTimer from the new action, so the chain moves one
                // step each time the timer expires.
                setNewAction(NextActionId);
            } catch (JSONException ex) {
                Logger.getLogger(CTBDanmakuAI.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(CTBDanmakuAI.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Flagged units are collected and removed after the loop, since removing them inside the
        // iteration would break the HashSet iterator.
        Set<CTBSpecialActionUnit> rm = new HashSet<>();
        for (CTBSpecialActionUnit special : SpecialActions) {
            special.advance(amount);
            if (special.needremove) {
                rm.add(special);
            } 
        }
        if (!rm.isEmpty()) 
            SpecialActions.removeAll(rm);
        


        // Runs after the units, so a FLY_TO unit's choice of Turn, Strafe and ACC is issued in the
        // same frame.
        MoveActions();
        // Counted down after the movement step, so the check at the top of the next frame sees the
        // value left at the end of this one.
        ActionKeepTimer -= amount;

        // Applied last, after this frame's units and commands have run.
        if (SelfKill) {
            Global.getCombatEngine().removeEntity(missile);
        }
    }

    /**
     * Issues at most one command from each of the three states; None and Nothing issue none.
     * Commands are given again every frame, so a state lasts until something changes it.
     */
    void MoveActions() {
        if (ACC == Acceleration.Acc) {
            missile.giveCommand(ShipCommand.ACCELERATE);
        } else if (ACC == Acceleration.DeAcc) {
            missile.giveCommand(ShipCommand.DECELERATE);
        } else if (ACC == Acceleration.AccBack) {
            missile.giveCommand(ShipCommand.ACCELERATE_BACKWARDS);
        }

        if (Turn == CTBDanmakuAI.Turning.TurningLeft) {
            missile.giveCommand(ShipCommand.TURN_LEFT);
        } else if (Turn == CTBDanmakuAI.Turning.TurningRight) {
            missile.giveCommand(ShipCommand.TURN_RIGHT);
        }

        if (Strafe == Strafeing.StrafeLeft) {
            missile.giveCommand(ShipCommand.STRAFE_LEFT);
        } else if (Strafe == Strafeing.StrafeRight) {
            missile.giveCommand(ShipCommand.STRAFE_RIGHT);
        }
    }

    // a custom Angle fix , will transfer like -370 to -10  
    float FixAngle(float angle) {
        // Shifts by 360 at most once in each direction, so inputs from -540 to 540 end within -180
        // to 180; for example, 370 becomes 10.
        if (angle > 180f) {
            angle -= 360f;
        }
        if (angle < -180f) {
            angle += 360f;
        }

        return angle;
    }

}
