/*
 * Runs a danmaku action chain on one shared clock. When the first action is set, it walks the
 * whole "next" chain in the shared danmaku data and records each later action's keep_time. advance
 * then switches to the pending next action once the total unpaused time passes that recorded
 * value. keep_time therefore works as an absolute moment, not a duration: actions at 1.0 and 2.5
 * start 1.0 s and 2.5 s after advancing began.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class CTBDanmakuMusicAI extends CTBDanmakuAI {

    private float totaltime = 0f;
    private boolean emptyacts = true;
    /**
     * Maps each action id after the first to its start time. An entry is removed when it fires, so
     * each switch happens only once.
     */
    private Map<String, Float> acts = new HashMap<>();

    public CTBDanmakuMusicAI(MissileAPI missile, ShipAPI launchingShip) throws JSONException {
        super(missile, launchingShip);
    }

    /**
     * Logs and then throws UnsupportedOperationException if the first id is absent. The first id
     * itself is not stored. A missing keep_time is stored as 0, so that action starts as soon as
     * it becomes the pending one.
     */
    private void readAllActions(String firstId) throws JSONException, IOException {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        Map<String, Map<String, Object>> DanmakuActions = dataplugin.getDanmakuData();
        if (DanmakuActions.get(firstId) == null) {
            Global.getLogger(this.getClass()).error("Cannot Find DanmakuAction Id :" + firstId);
            throw new UnsupportedOperationException("Cannot Find DanmakuAction Id :" + firstId);
        }

        Map<String, Object> map = DanmakuActions.get(firstId);
        String nextid;
        if (map.get("next") != null) {
            nextid = (String) map.get("next");
        } else {
            nextid = "noNextAction";
        }

        while (!nextid.contentEquals("noNextAction")) {
            map = DanmakuActions.get(nextid);
            if (map.get("keep_time") != null) {
                acts.put(nextid, (Float) map.get("keep_time"));
            } else {
                acts.put(nextid, 0f);
            }
            if (map.get("next") != null) {
                nextid = (String) map.get("next");
            } else {
                nextid = "noNextAction";
            }
        }
        emptyacts = false;
    }

    @Override
    public void setNewAction(String actionid) throws JSONException, IOException {
        super.setNewAction(actionid);
        // After super runs, the base keep timer is set to 99999. The switch to the next action is
        // then driven by the acts check in advance.
        super.ActionKeepTimer = 99999f;
        if (emptyacts) {
            readAllActions(actionid);
        }
    }

    @Override
    public void advance(float amount) {
        if (Global.getCombatEngine() == null) {
            return;
        }
        if (Global.getCombatEngine().isPaused()) {
            return;
        }
        totaltime += amount;
        // Switches when the pending NextActionId has a recorded time below totaltime. That frame
        // returns before the base advance runs.
        if (acts.get(super.NextActionId) != null && totaltime > acts.get(super.NextActionId)) {
            acts.remove(NextActionId);
            try {
                setNewAction(NextActionId);
            } catch (JSONException ex) {
                Logger.getLogger(CTBDanmakuMusicAI.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(CTBDanmakuMusicAI.class.getName()).log(Level.SEVERE, null, ex);
            }
            return;
        }
        super.advance(amount);

    }

}
