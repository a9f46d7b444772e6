/*
 * Shows a character from the portrait manager in the dialog's visual panel and can play an
 * expression action on it; with no parameters it shows the interaction target instead. Parameters
 * are read by position: character id, action name, first face, next face and a clear flag, each
 * one optional after the id. getFace turns face names into CharaFelling values for the actions,
 * and setFace applies a face directly.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.campaign.bar.events.CTBCharaPortraitsManager.CharaFelling;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Map;

/**
 * 展示任务和剧情事件的人物头像，无参数时展示交互目标。
 * */
public class CTB_ShowPersonVisual extends BaseCommandPlugin {
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        SectorEntityToken target = dialog.getInteractionTarget();
        if(params.size() > 0){
            String id = params.get(0).getString(memoryMap);
            CTBEventPersonData mainperson = CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(id);
            dialog.getVisualPanel().showPersonInfo(mainperson.getPerson(), false);
            if (params.size() > 1){
                // Faces that are not passed stay null and clear stays false when fewer parameters
                // are given.
                CharaFelling felling=null;
                CharaFelling felling_Next=null;
                boolean clear=false;
                String act = params.get(1).getString(memoryMap);
                if (params.size() > 2) {
                    String face = params.get(2).getString(memoryMap);
                    felling = getFace(face);
                }
                if (params.size() > 3) {
                    String face = params.get(3).getString(memoryMap);
                    felling_Next = getFace(face);
                }
                if (params.size() > 4) {
                    clear =  params.get(4).getBoolean(memoryMap);
                }
                if (act.contentEquals("Speak")){
                    mainperson.getController().Action_Speak(felling,felling_Next,clear);
                }
                else if (act.contentEquals("Blink")){
                    mainperson.getController().Action_Blink(felling,felling_Next,clear);
                }
                else if (act.contentEquals("Laugh")){
                    mainperson.getController().Action_Laugh(felling,felling_Next,clear);
                }
                else if (act.contentEquals("Shock")){
                    // Shock and Fear take only the next face, so a third parameter is read but not
                    // used for them.
                    mainperson.getController().Action_Shock(felling_Next,clear);
                }
                else if (act.contentEquals("Fear")){
                    mainperson.getController().Action_Fear(felling_Next,clear);
                }
                else if (params.size()>2){
                    String face = params.get(2).getString(memoryMap);
                    setFace(mainperson,face);
                }
            }
        }
        else {
            // The interaction target fetched at the start is used only here.
            dialog.getVisualPanel().showPlanetInfo(target);
        }
        return true;
    }

    /**
     * Matching is case-sensitive, and a name other than these five matches no case and leaves the
     * face unchanged.
     */
    private void setFace(CTBEventPersonData person,String face){
        switch (face){
            case "DEFAULT":
                person.getController().setFelling(CharaFelling.DEFAULT);
                break;
            case "ANGRY":
                person.getController().setFelling(CharaFelling.ANGRY);
                break;
            case "HAPPY":
                person.getController().setFelling(CharaFelling.HAPPY);
                break;
            case "SAD":
                person.getController().setFelling(CharaFelling.SAD);
                break;
            case "SMILE":
                person.getController().setFelling(CharaFelling.SMILE);
                break;
        }
    }

    /**
     * Takes the same five names as setFace; anything else gives null, the same value as an omitted
     * face parameter.
     */
    private CharaFelling getFace(String face){
        switch (face){
            case "DEFAULT":
                return CharaFelling.DEFAULT;
            case "ANGRY":
                return CharaFelling.ANGRY;
            case "HAPPY":
                return CharaFelling.HAPPY;
            case "SAD":
                return CharaFelling.SAD;
            case "SMILE":
                return CharaFelling.SMILE;
        }
        return null;
    }

}
