/*
 * Writes one greeting paragraph into the dialog, chosen by the key in the second parameter, with
 * variants picked from the player's fleet strength, the lobster in cargo and the $CTBExStart flag
 * in the player's memory. All text comes from the shared text manager, and an unrecognised key
 * adds an empty paragraph.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Map;

/*CTB任务一显示文本 */
public class CTB_Mission1GetText extends BaseCommandPlugin {
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        if (dialog == null)return false;
        // The greeting branches read fleet points and cargo, so without a player fleet nothing is
        // written.
        if (Global.getSector().getPlayerFleet() == null)return false;
        //文本管理器
        CTBEventTextManager textManager=CTBObjRunner.getInstance().getTextManagerInstance();
        boolean isExtraStart = false;
        if (Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().getBoolean("$CTBExStart")){
            isExtraStart = true;
        }
        // Both parameters are read without a size check, so the rule must always pass a size and a
        // key.
        int size = params.get(0).getInt(memoryMap);
        String key = params.get(1).getString(memoryMap);
        String text = "";
        if( key.equals("ctb_mission_pirategreeting") ){
            // The size is scaled by a random factor from 1 up to 2, so the fear text grows
            // likelier as the fleet gets stronger: with size 100 and 180 fleet points the product
            // falls below 180 about 80% of the time.
            if ( size * (Math.random() + 1.0) < Global.getSector().getPlayerFleet().getFleetPoints()){
                if (isExtraStart)
                    text = textManager.GenerateRandomTexts("Dialog_PirateContact_FearEX", true);
                else
                    text = textManager.GenerateRandomTexts("Dialog_PirateContact_Fear", true);
            }else{
                if (isExtraStart)
                    text = textManager.GenerateRandomTexts("Dialog_PirateContact_EX", true);
                else
                    text = textManager.GenerateRandomTexts("Dialog_PirateContact", true);
            }
        }else if( key.equals("ctb_mission_remnantsgreeting") ){
            String add = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P1A", false);
            CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
            // More than one lobster in cargo swaps in the alternate first variable piece.
            if(cargo != null && cargo.getCommodityQuantity("lobster")>1 )
                add = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P1B", false);
            String add2 = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P2", false);
            String add3 = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P3", false);
            if (isExtraStart){
                add2 = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P2_EX", false);
                add3 = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P3_EX", false);
            }
            // Fixed pieces are interleaved with the three variable ones, and the opening quote
            // mark is added here.
            text =    "\"" + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P4", false)
                      + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P5", true)
                      + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P6", false) + add
                      + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P7", false) + add2 +
                      textManager.GenerateRandomTexts("Dialog_RemnantsContact_P8", false) + add3 +
                      textManager.GenerateRandomTexts("Dialog_RemnantsContact_P9", false) +
                      textManager.GenerateRandomTexts("Dialog_RemnantsContact_P10", false) +
                      textManager.GenerateRandomTexts("Dialog_RemnantsContact_P11", true);
        }else if( key.equals("ctb_QBmission_greeting") ){
            // This key and the next one produce the same text.
            text = textManager.GenerateRandomTexts("Dialog_FakeAlphaContact", false);
        }else if( key.equals("ctb_Rebel_greeting") ){
            text = textManager.GenerateRandomTexts("Dialog_FakeAlphaContact", false);
        }
        dialog.getTextPanel().addPara(text);
        return true;
    }

}
