/*
 * Holds per-character state for a bar event contact: its person, market id, whether its name is
 * still hidden, and a cached relation to the player. Payments go through Pay, which may raise
 * reputation through addRel. addRel then refreshes the cached relation, which getPriceMulti turns
 * into a price factor. The constructor registers a portrait controller under the id, and
 * getController later looks it up by the same id.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;

import data.scripts.everyframe.CTBObjRunner;

public class CTBEventPersonData {

    private final PersonAPI person;
    private final String id;
    private final String MarketId;
    /**
     * True until unlockName runs.
     */
    private boolean unknowname;
    private final float relationMult;
    /**
     * Cached copy of the person's relation to the player; checkRel refreshes it after each change
     * made through addRel.
     */
    private float relation;
    private final int relationUp;
    /**
     * credits totals every payment, while rc is the running sum since the last reputation gain.
     */
    float credits = 0;
    float rc = 0;

    public CTBEventPersonData(PersonAPI person, String id, String MarketId, String face, float relationMult, int relationUp) {
        this.person = person;
        this.id = id;
        this.MarketId = MarketId;
        this.unknowname = true;
        this.relationMult = relationMult;
        this.relationUp = relationUp;
        this.relation = person.getRelToPlayer().getRel();
        CTBObjRunner.getInstance().getPortraitsManagerInstance().CreatController(person, id, face);
        // Only the first matching substring counts, checked in the order alpha, beta, gamma.
        if (id.contains("alpha")) person.setId("Alrina_A-018");
        else if (id.contains("beta")) person.setId("Bella_B-092");
        else if (id.contains("gamma")) person.setId("Greda_C-031");
    }

    public void advance(float amount) {

    }

    public void checkRel() {
        if (this.person.getRelToPlayer().getRel() != this.relation) {
            this.relation = this.person.getRelToPlayer().getRel();
        }
    }

    public void addRel(float relChange, TextPanelAPI text, boolean withfaction) {
        if (text != null) {
            CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
            // With a text panel, the change is capped at the level for 1, or for -1 when negative,
            // and reported in the panel.
            impact.limit = RepLevel.getLevelFor(1);
            if (relChange < 0) impact.limit = RepLevel.getLevelFor(-1);
            impact.delta = relChange;
            Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM, impact,
                    null, text, true), person);
            if (withfaction)
                Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM, impact,
                        null, text, true), person.getFaction().getId());
        } else {
            // Without a panel, the direct adjustment uses the level-for-1 cap for both positive
            // and negative changes.
            person.getRelToPlayer().adjustRelationship(relChange, RepLevel.getLevelFor(1));
            if (withfaction) person.getFaction().getRelToPlayer().adjustRelationship(relChange, RepLevel.getLevelFor(1));
        }
        this.checkRel();
    }

    public String getId() {
        return this.id;
    }

    public float getPriceMulti() {
        // Relation runs from -1 to 1, so the factor spans 1.4 down to 0.6; a relation of 0.5 gives
        // 0.8.
        return (1 - relation * 0.4f);
    }

    public float getMulti() {
        return this.relationMult;
    }

    // Accumulated payments above a relation-scaled threshold grant a small reputation gain and XP
    public void Pay(float paid, TextPanelAPI text) {
        this.rc += paid;
        float ad = 0;
        // Example: relationUp 100000 and a relation of 0.2 give ad 10000, so the threshold is
        // 110000.
        if (Math.abs(this.person.getRelToPlayer().getRel()) > 0) ad = Math.abs(this.person.getRelToPlayer().getRel()) * 100 * 500;
        if (this.rc > this.relationUp + ad) {
            // The gain uses only the payment that crossed the threshold: 200000 paid with a
            // multiplier of 1 gives 0.04, and no gain exceeds 0.05.
            float add = Math.min(paid * 0.0000002f * relationMult, 0.05f);
            this.addRel(add, text, false);
            this.rc = 0;
            Global.getSector().getPlayerStats().addXP(200L, text);
        }
        this.credits += paid;
    }

    public String getMarketId() {
        return this.MarketId;
    }

    public boolean isUnknow() {
        return this.unknowname;
    }

    public void unlockName() {
        this.unknowname = false;
        // The full key is matched here, unlike the shorter substrings in the constructor.
        if (this.id.contains("$CTB_Chara_gamma")) setname("Greda", "C-031");
        if (this.id.contains("$CTB_Chara_alpha")) setname("Alrina", "A-018");
        if (this.id.contains("$CTB_Chara_beta")) setname("Bella", "B-092");
    }

    public void setname(String first, String last) {
        this.person.getName().setFirst(first);
        this.person.getName().setLast(last);
    }

    public PersonAPI getPerson() {
        return this.person;
    }

    public CTBCharaPortraitsManager.CTBCharaPortraitsController getController() {
        return CTBObjRunner.getInstance().getPortraitsManagerInstance().getControllerById(this.id);
    }

}
