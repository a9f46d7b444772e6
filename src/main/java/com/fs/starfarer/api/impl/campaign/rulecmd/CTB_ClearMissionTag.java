/*
 * Applies the outcome of a bar mission step when a dialog rule runs it, picking a branch from the
 * first parameter. "Rel-" and "Rel+" end the mission with a relationship change for one or two
 * characters and set player-fleet memory flags, and "Rel+" may also start a planet-survey intel.
 * "CheckBuilding" moves required commodities from the player's cargo toward the mission's stored
 * requirements through checkCargo and, once all five are met, finishes the delivery and builds the
 * station. Any other value, or no parameter, ends the mission and starts a return intel for the
 * stored planet if the stage-3 flag is still set in the event data.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.campaign.bar.events.CTBStage3ReturnIntel;
import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Map;

/*CTB移除任务记录的规则指令*/
public class CTB_ClearMissionTag extends BaseCommandPlugin {
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        // Every branch writes to the dialog's text panel, so with no dialog nothing is changed and
        // the rule reports failure.
        if (dialog == null)return false;
        //文本管理器
        CTBEventTextManager textManager=CTBObjRunner.getInstance().getTextManagerInstance();
        if(params.size()>0) {
            String type=params.get(0).getString(memoryMap);
            // Unlike the default branch, this outcome clears the stage-3 flag outright and closes
            // the shop, so no return intel is ever created from here.
            if (type.equals("Rel-")){
                CjyToolClass.setEventData("$CTB_Bar_Mission_Active",false,"$CTB_Bar_Mission_Event_Data");
                CjyToolClass.setEventData("$CTB_Bar_Mission_Event_Stage3_data", false, "$CTB_Bar_Mission_Event_Data");
                CTBBarShopEvent.CloseShop(9999, true);
                Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set("$CTBMission3HasPrisoner", true);
                Global.getSector().getPlayerStats().addStoryPoints(1,dialog.getTextPanel(),false);
                CjyToolClass.getCharaGamma().addRel(-0.10f,dialog.getTextPanel(),false);
                // Returning here skips the shared tail at the end of the method, which would add
                // another story point and could start a second intel.
                return true;
            }else if(type.equals("Rel+")){
                CjyToolClass.setEventData("$CTB_Bar_Mission_Active",false,"$CTB_Bar_Mission_Event_Data");
                Global.getSector().getPlayerStats().addStoryPoints(1,dialog.getTextPanel(),false);
                CjyToolClass.getCharaGamma().addRel(0.10f,dialog.getTextPanel(),false);
                CjyToolClass.getCharaAlpha().addRel(0.10f,dialog.getTextPanel(),false);
                boolean creatIntel=false;
                Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set("$CTBMission3AlphaTold", true);
                // Only the first planet in the player's current system that has the ore-growth
                // condition and any stored $CTB_Strange_Planet value is examined, because the
                // break below ends the loop after it whether or not an intel was made.
                for (PlanetAPI p : Global.getSector().getPlayerFleet().getStarSystem().getPlanets()){
                    if(p!=null && p.hasCondition("ctb_ore_growth") && p.getMemoryWithoutUpdate().get("$CTB_Strange_Planet")!=null){
                        if(p.getMemoryWithoutUpdate().getBoolean("$CTB_Strange_Planet")){
                            // A true flag leads to a tracking intel for this planet; isDone is
                            // checked before registering, so an intel that is already done is
                            // neither added to the intel manager nor run as a script.
                            CTBStage3ReturnIntel intel = new CTBStage3ReturnIntel(p, true, "$CTB_Strange_Planet",textManager.GenerateRandomTexts("Intel_Explore_String", false),"CTB_Survey_Planet","$CTBMission3KnowPlanet");
                            if (!intel.isDone()) {
                                Global.getSector().getIntelManager().addIntel(intel, false, dialog.getTextPanel());
                                Global.getSector().addScript(intel);
                            }
                            // creatIntel is set even when isDone was true, so the stage-3 flag
                            // stays set in that case too.
                            creatIntel=true;
                        }else{
                            // A false flag makes no intel: the fleet is only marked as knowing the
                            // planet, and the stage-3 flag is then cleared below.
                            Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set("$CTBMission3KnowPlanet", true);
                        }
                        break;
                    }
                }
                // This also applies when no planet in the system matched at all.
                if(!creatIntel){//如果没有创建intel则清除stage3标记
                    CjyToolClass.setEventData("$CTB_Bar_Mission_Event_Stage3_data", false, "$CTB_Bar_Mission_Event_Data");
                }
                return true;
            } else if (type.equals("CheckBuilding")) {//送货建造
                boolean DevMode=Global.getSettings().isDevMode();
                CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                // All five checks run before the combined test, so every commodity is deposited
                // even when an earlier one falls short; partial deliveries are saved in the event
                // data and carry over to the next call.
                boolean status_metal=checkCargo(dialog.getTextPanel(),cargo,"NeedMetal","metals",Global.getSettings().getCommoditySpec("metals").getName(),DevMode);
                boolean status_rare_metal=checkCargo(dialog.getTextPanel(),cargo,"NeedRareM","rare_metals",Global.getSettings().getCommoditySpec("rare_metals").getName(),DevMode);
                boolean status_heavy_machinery=checkCargo(dialog.getTextPanel(),cargo,"NeedHeavyM","heavy_machinery",Global.getSettings().getCommoditySpec("heavy_machinery").getName(),DevMode);
                boolean status_supply=checkCargo(dialog.getTextPanel(),cargo,"NeedSupply","supplies",Global.getSettings().getCommoditySpec("supplies").getName(),DevMode);
                boolean status_crew=checkCargo(dialog.getTextPanel(),cargo,"NeedCrew","crew",Global.getSettings().getCommoditySpec("crew").getName(),DevMode);
                if( status_metal && status_rare_metal && status_heavy_machinery && status_supply && status_crew){//物资全部送达
                    //阿尔法笑
                    CTBEventPersonData mainperson = CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById("$CTB_Chara_alpha");
                    dialog.getVisualPanel().showPersonInfo(mainperson.getPerson(),false);
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, CTBCharaPortraitsManager.CharaFelling.SMILE, true);
                    mainperson.getController().Action_Speak(null,null,false);
                    mainperson.getController().Action_Speak(null,null,false);
                    Global.getSector().getPlayerStats().addStoryPoints(5, dialog.getTextPanel(), false);
                    CTBBarShopEvent.addSaleTag("erosion_ammo");
                    //结束提示
                    dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_Delv_Complete", true));
                    //生成NPC空间站
                    CTBBarMissionEvent.buildNPCStation(false);
                    //清除建站标记
                    CTBModPlugin.getStrangePlanet().getMemoryWithoutUpdate().unset("$CTB_Strange_Planet_BuildStation");
                }
                // Returns true whether or not the delivery finished; when it did not, checkCargo
                // has already printed what is still owed.
                return true;
            }
        }
        // Shared tail for any other first parameter and for no parameter: end the mission, grant
        // one story point, and start the return intel only while the stage-3 flag is stored as
        // true.
        CjyToolClass.setEventData("$CTB_Bar_Mission_Active",false,"$CTB_Bar_Mission_Event_Data");
        Global.getSector().getPlayerStats().addStoryPoints(1,dialog.getTextPanel(),false);
        // The null check must come first because the value is then cast to boolean; an absent flag
        // means no intel.
        if(CjyToolClass.getEventData("$CTB_Bar_Mission_Event_Stage3_data", "$CTB_Bar_Mission_Event_Data")!=null && (boolean)CjyToolClass.getEventData("$CTB_Bar_Mission_Event_Stage3_data", "$CTB_Bar_Mission_Event_Data")) {
            PlanetAPI planet = (PlanetAPI) CjyToolClass.getEventData("CTB_Mission_Data_planet", "$CTB_Bar_Mission_Event_Data");
            // With no stored planet no intel is made and the stage-3 flag is left as it is.
            if (planet != null) {
                CTBStage3ReturnIntel intel = new CTBStage3ReturnIntel(planet, false, "$CTB_Stage3_Planet",textManager.GenerateRandomTexts("Intel_BringShip_String", false),"CTB_CharaAlpha_Intel",null);
                if (!intel.isDone()) {
                    Global.getSector().getIntelManager().addIntel(intel, false, dialog.getTextPanel());
                    Global.getSector().addScript(intel);
                }
            }
        }
        return true;
        }

    /**
     * Moves as much of one commodity as the fleet can spare toward the requirement stored under
     * DataName, saves what is still owed, prints progress, and returns whether the requirement is
     * met. Example: 500 metals owed with 300 in cargo removes 300, stores 200 and returns false; a
     * later call with 250 in cargo removes 200, stores 0 and returns true.
     */
    private boolean checkCargo(TextPanelAPI textPanel , CargoAPI cargo,String DataName,String ccode,String Material,boolean isDevMode){
        CTBEventTextManager textManager=CTBObjRunner.getInstance().getTextManagerInstance();
        int requirement = (int)CTBBarMissionEvent.getEventData(DataName);
        float currentStorage = cargo.getCommodityQuantity(ccode);
        String unit = textManager.GenerateRandomTexts("Intel_Unit_String", false);
        if(ccode.contentEquals("supplies")){
            // A reserve of 200 supplies is held back, e.g. 250 in cargo with 100 owed leaves 50
            // spare, so 50 are taken and 50 stay owed.
            currentStorage -= 200;
        }
        else if(ccode.contentEquals("crew")){
            unit = textManager.GenerateRandomTexts("Intel_Unit_String_for_crew", false);
            // Crew needed to man the fleet are held back, e.g. 120 crew with a minimum of 100
            // leaves 20 to deliver.
            int minCrew=(int)Global.getSector().getPlayerFleet().getFleetData().getMinCrew();
            currentStorage -= minCrew;
        }
        // With nothing spare, nothing is taken: the printed remainder is the stored value, and the
        // check returns false unless in dev mode or the requirement is already met.
        if( currentStorage<0){
            currentStorage=0;
        }
        String add = "";
        if( currentStorage< requirement){
            if(currentStorage>0){
                add += textManager.GenerateRandomTexts("Intel_Putted_String", false) + (int)currentStorage + unit;
                requirement=(int)(requirement-currentStorage);
                // The spare amount is taken in the same step that the lowered requirement is
                // saved, so the event data records what is still owed after this delivery.
                cargo.removeCommodity(ccode, currentStorage);
                CTBBarMissionEvent.setEventData(DataName,requirement);
            }
            textPanel.addPara(add + " " + textManager.GenerateRandomTexts("Intel_Remaining_String", false) + requirement+unit + Material);
            // Dev mode reports success without taking the rest, so the stored requirement stays
            // above zero.
            if(isDevMode){
                textPanel.addPara(textManager.GenerateRandomTexts("DevMission_Complete_Dev", false));
                return true;
            }
            return false;
        }else{
            // Only the owed amount is removed and any surplus stays in cargo; a requirement
            // already at zero also lands here, removes nothing and prints the completion line
            // again.
            cargo.removeCommodity(ccode, requirement);
            CTBBarMissionEvent.setEventData(DataName,0);
            textPanel.addPara(textManager.GenerateRandomTexts("Intel_PuttedEnough_String", false) + Material);
        }
        return true;
    }
    }
