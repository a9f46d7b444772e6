/*
 * Handles the dialog actions for one trader character, chosen by the first rule parameter: buying
 * a custom officer, the Queen Bee ship quest and its upgrade, a countdown timer, and setting the
 * rebel bounty. Officer hiring runs in stages across separate calls, and the stages pass their
 * results through memory. The personality goes into sector memory. Level, unit price, generated
 * officer and total price go into the character's person memory, and the last stage reads them
 * back. The officer templates and name pools are static pickers that the static initializer fills
 * once from two CSV files.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.DerelictShipEntityPlugin;
import com.fs.starfarer.api.impl.campaign.intel.contacts.ContactIntel;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.ShipRecoverySpecial;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;
import data.scripts.everyframe.CTBObjRunner;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each branch of execute either changes memory or the dialog, or fires a follow-up trigger. Every
 * branch returns true, so the rule engine treats each action as successful whether or not it did
 * anything.
 */
public class CTB_BetaSpecialAction extends BaseCommandPlugin
{

    /**
     * This pool supplies officer skills after the first two slots. Every skill is added with the
     * default weight, so each one is equally likely to be drawn.
     */
    private static final WeightedRandomPicker<String> skillPicker = new WeightedRandomPicker();
    
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) 
    {  
        // Load Params
        if(params.size() > 0)
        {
            // Only the first parameter is read here. The "unimportant" and "timerSet" actions also
            // read a second parameter, so rules using them must supply it.
            String action = params.get(0).getString(memoryMap);
            
            // Some variables and Data
            TextPanelAPI text = dialog.getTextPanel();
            // All per-character state below lives in this character's person memory, not in the
            // dialog's local memory map.
            CTBEventPersonData Beta = CjyToolClass.getCharaBeta();
            CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
            // True when the player person carries the $CTBExStart flag. That flag switches every
            // price table below to its cheaper set and picks the alternative hiring texts.
            boolean isExtraStart = false;
            
            if(Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().getBoolean("$CTBExStart"))
            {
                isExtraStart = true;
            }
            
            // Opening and Select the Action
            if(action.equals("BuyOfficerInit"))
            {
                // The boolean passed to GenerateRandomTexts differs between branches. In this
                // class true is used mainly for standalone lines, and false for fragments joined
                // to names or prices.
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_01", true));
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
            }
            
            else if(action.equals("checkCanHire"))
            {
                // The player's officer limit after all stat modifiers.
                int max = Global.getSector().getPlayerFleet().getCommander().getStats().getOfficerNumber().getModifiedInt();

                if (Misc.getNumNonMercOfficers(Global.getSector().getPlayerFleet()) >= max) {
                    // The two flags are always set as a pair, one set and one unset, so rules can
                    // test either one. Mercenary officers are left out of the count, so they never
                    // block hiring.
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CannotHireMore", true);
                    Beta.getPerson().getMemoryWithoutUpdate().unset("$CanHireMore");
                } else {
                    Beta.getPerson().getMemoryWithoutUpdate().unset("$CannotHireMore");
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CanHireMore", true);
                }
            }
            
            else if(action.equals("OfficerTimid"))
            {
               // Each personality option only records the lowercase personality id. Level and
               // price are chosen in a later stage.
               PersonalitiesSelect("Timid");
            }
            
            else if(action.equals("OfficerCautious"))
            {
                PersonalitiesSelect("Cautious");
            }
            
            else if(action.equals("OfficerSteady"))
            {
                PersonalitiesSelect("Steady");
            }
            
            else if(action.equals("OfficerAggressive"))
            {
                PersonalitiesSelect("Aggressive");
            }
            
            else if(action.equals("OfficerReckless"))
            {
                PersonalitiesSelect("Reckless");
            }
            
            else if(action.equals("OfficerLow"))
            {
                // The level tiers set the officer level, the price per level, and a story-point
                // value. The extra start costs less at every tier. The code here only stores the
                // story-point value and never reads it back.
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerLevel", 1);
                if(isExtraStart)
                {
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 2000);
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 0);
                }
                else
                {
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 6000);
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 0);
                }
            }
            
            else if(action.equals("OfficerMid"))
            {
                // Math.random() is in [0,1), so random*2.9+2 falls in [2, 4.9) and truncates to
                // level 2, 3 or 4. Level 5 cannot come from this tier.
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerLevel", (int)(Math.random()*2.9+2));
                if(isExtraStart)
                {
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 4000);
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 0);
                }
                else
                {
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 8000);
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 0);
                }
            }
            
            else if(action.equals("OfficerHigh"))
            {
                // A fixed level 5. Only the normal start asks for a story point at this tier.
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerLevel", 5);
                if(isExtraStart)
                {
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 6000);
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 0);
                }
                else
                {
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 10000);
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 1);
                }
            }
            
            else if(action.equals("OfficerExt"))
            {
                // A fixed level 7, the highest tier. It costs 18000 per level on a normal start,
                // which is 126000 before any elite bonuses.
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerLevel", 7);
                if(isExtraStart)
                {
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 10000);
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 2);
                }
                else
                {
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 18000);
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 5);
                }
            }
            
            else if(action.equals("OfficerPreview"))
            {
                // Hides any earlier preview portrait before a new officer is generated. Calling
                // this action again therefore rerolls the candidate and replaces the stored
                // officer and price.
                dialog.getVisualPanel().hideSecondPerson();
                
                String Personality;
                
                // Reads the id that PersonalitiesSelect stored in sector memory. A personality
                // option must have run before this action.
                Personality = Global.getSector().getMemoryWithoutUpdate().getString("$CTBBetaOfficerPersonalities");
                CTB_OfficerData officerData = getOfficerData(Personality);
                
                PersonAPI officer;
                
                // getOfficerData returns null when the picker for this personality is empty. That
                // happens when no CSV row gives the personality a positive weight, or when loading
                // failed. In that case a plain random female person from the ctb_trader faction is
                // used, with no preferred skills.
                if (officerData != null) {
                    officer = officerData.creatPerson(Personality);
                } else {
                    officer = Global.getSector().getFaction("ctb_trader").createRandomPerson(FullName.Gender.FEMALE);
                    officer.setPersonality(Personality);
                }
                
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_02", false) + officer.getNameString());
                
                // Generate/Find officer level
                int level = Beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBetaOfficerLevel");
                // The combat aptitude and the person's level are both set to the tier level. The
                // loop below then adds exactly that many distinct skills.
                officer.getStats().setAptitudeLevel("combat", level);
                
                int BASIC_OFFICER_PRICE = Beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBASIC_OFFICER_PRICE");
                
                int skil_level = 1;
                float EliteChance = 0.3f;
                String skill;

                // The base price is level times the per-level price. For example, level 3 on a
                // normal mid tier gives 3*8000 = 24000 before elite bonuses.
                int price = level * BASIC_OFFICER_PRICE;

                officer.getStats().setLevel(level);

                // Slot 0 and slot 1 use the template's preferred skills, if there is a template.
                // Every other slot draws from skillPicker. A level 1 officer only ever gets the
                // first preferred skill.
                for(int i=0; i<level; i++)
                {
                    skill = skillPicker.pick();
                    float chanceadd = 0.0f;
                    
                    // The first preferred skill has a 0.3+0.5 = 0.8 chance to become elite.
                    if(i==0 && officerData != null){
                        skill = officerData.skill;
                        chanceadd = 0.5f;
                    }
                    
                    // The second preferred skill has a 0.3+0.25 = 0.55 chance to become elite.
                    // Later random skills keep the base 0.3 chance.
                    if(i==1 && officerData != null){
                        skill = officerData.skill2;
                        chanceadd = 0.25f;
                    }
                    
                    // Already known skills do not count; retry this slot
                    if(officer.getStats().hasSkill(skill)){
                        // Stepping i back repeats the same slot, so the officer ends with exactly
                        // level distinct skills. For random slots this redraws from skillPicker.
                        // For slots 0 and 1 it tries the same preferred skill again.
                        i--;
                    } else {
                        // Each elite skill adds half the per-level price. The compound assignment
                        // casts the float sum back to int. For example, a level 5 high tier at
                        // 10000 with two elite skills costs 50000 + 2*5000 = 60000.
                        if (Math.random() < (EliteChance + chanceadd)) {
                            price += BASIC_OFFICER_PRICE*0.5f;
                            skil_level = 2;
                        }
                        // The skill is set at level 1, or at level 2 when the elite roll succeeds.
                        officer.getStats().setSkillLevel(skill, skil_level);
                    
                        String format = textManager.GenerateRandomTexts("Bella_SA_03", false);
                        // The line template is filled with the skill's display name and its level,
                        // and both are highlighted.
                        text.addPara(format,Misc.getHighlightColor(),new String[] { Global.getSettings().getSkillSpec(skill).getName(), skil_level+""});

                        // Resets the level so the elite result of one slot does not carry into the
                        // next.
                        skil_level = 1;
                    }
                }

                dialog.getVisualPanel().showSecondPerson(officer);
                // OfficerPrice and OfficerGet read these two keys later. The stored officer is not
                // added to the fleet until OfficerGet runs.
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaPrice", price);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficer", officer);
            }
            
            else if(action.equals("OfficerPrice"))
            {
                // Shows the price that OfficerPreview stored. A coin flip chooses between two
                // pairs of text fragments placed around the number.
                int price = Beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBetaPrice");
                
                if(Math.random()>0.5){
                    text.addPara(textManager.GenerateRandomTexts("Bella_SA_04", false) + price + textManager.GenerateRandomTexts("Bella_SA_05", false));
                } else {
                    text.addPara(textManager.GenerateRandomTexts("Bella_SA_06", false) + price + textManager.GenerateRandomTexts("Bella_SA_07", false));
                }

                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
            }
            
            else if(action.equals("Abort"))
            {
                // Leaving the deal only clears the portraits. The stored officer and price stay in
                // memory until the next preview overwrites them.
                dialog.getVisualPanel().hideSecondPerson();
                dialog.getVisualPanel().hideThirdPerson();
            }
            
            else if(action.equals("OfficerGet"))
            {
                // The candidate is removed from memory as soon as it is taken, so running this
                // action twice cannot hire the same person twice. A second run would find null
                // here.
                PersonAPI officer = (PersonAPI) Beta.getPerson().getMemoryWithoutUpdate().get("$CTBBetaOfficer");
                Beta.getPerson().getMemoryWithoutUpdate().unset("$CTBBetaOfficer");
                
                // Pay money
                CjyToolClass.addCreditstoPlayer(-Beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBetaPrice"), Global.getSector().getPlayerFleet().getCargo(), text);
                // The same stored price is taken from the player's credits by the call just above,
                // and then given to the character. After that the ctb_trader relation goes up by
                // 0.02.
                Beta.Pay(Beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBetaPrice"), text);
                // Plus tradeRep value
                CjyToolClass.adjRelForFaction(0.02f, "ctb_trader", text, CoreReputationPlugin.RepActions.CUSTOM);
                
                // Text about Hiring...
                String personalityId = officer.getPersonalityAPI().getId();
                
                // The hiring line is built from the officer's name and a text fragment.
                text.addPara(officer.getNameString() + textManager.GenerateRandomTexts("Bella_SA_08", false));
                
                // Special official Text
                if(isExtraStart)
                {
                    // The officer's reply comes from the template's per-portrait text id if one
                    // exists. Otherwise it comes from a generic line keyed by personality. The
                    // extra start uses the EX column and its own personality texts. The officer
                    // joins the fleet only after these lines are added.
                    String SpecialText = getSpecialTextEX(officer);
                    if(SpecialText != null)
                    {
                        text.addPara(officer.getNameString() + ": " + textManager.GenerateRandomTexts(SpecialText, false));
                    }else{
                        text.addPara(officer.getNameString() + ": " + getPersonalitiesTextExStart(personalityId));
                    }
                }
                else {
                    String SpecialText = getSpecialText(officer);
                    if(SpecialText != null)
                    {
                        text.addPara(officer.getNameString() + ": " + textManager.GenerateRandomTexts(SpecialText, false));
                    }else{
                        text.addPara(officer.getNameString() + ": " + getPersonalitiesText(personalityId));
                    }
                    
                }
                
                // Core Hire officer
                Global.getSector().getPlayerFleet().getFleetData().addOfficer(officer);
            } 
            
            else if(action.equals("QBmission1"))
            {
                // Moves the destroyed-fleet flag from sector memory to this character's memory.
                // Later rules can then test it on the character, and the global flag is consumed
                // so it cannot trigger twice.
                if (Global.getSector().getMemoryWithoutUpdate().getBoolean("$CTBQBFleetDestroyed")) {
                    
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBQBFleetDestroyed", true);
                    Global.getSector().getMemoryWithoutUpdate().unset("$CTBQBFleetDestroyed");
                }
                
                // The quest event flag is cleared from sector memory whether or not the fleet was
                // destroyed.
                Global.getSector().getMemoryWithoutUpdate().unset("$CTBQueenBeeEvent");
                
           
            }
            
            else if(action.equals("QBmissionremovefleet"))
            {
                // Looks up the quest fleet stored on the character. If none is stored, nothing is
                // spawned or despawned.
                CampaignFleetAPI fleet = (CampaignFleetAPI) Beta.getPerson().getMemoryWithoutUpdate().get("$CTBQBMissionFleet");
                
                if(fleet != null)
                {
                    // The debris field's location and the wreck's star system are both read from
                    // the fleet before it despawns, so this order must stay.
                    DebrisFieldTerrainPlugin.DebrisFieldParams dp = new DebrisFieldTerrainPlugin.DebrisFieldParams(
                        600f,  // field radius
                        0.9f, // density, visual - affects number of debris pieces
                        800f,     // duration in days 
                        40f); // days the field will keep generating glowing pieces
                    dp.source = DebrisFieldTerrainPlugin.DebrisFieldSource.GEN;

                    // The debris field goes into the fleet's current location, using an unseeded
                    // Random.
                    Misc.addDebrisField(fleet.getContainingLocation(), dp, new Random());
                    // The wreck is a recoverable derelict of the ctb_queenbee2_Standard variant in
                    // WRECKED condition.
                    DerelictShipEntityPlugin.DerelictShipData dparams = new DerelictShipEntityPlugin.DerelictShipData(new ShipRecoverySpecial.PerShipData("ctb_queenbee2_Standard", ShipRecoverySpecial.ShipCondition.WRECKED), true);
                    SectorEntityToken ship = BaseThemeGenerator.addSalvageEntity(fleet.getStarSystem(), "wreck", "neutral", dparams);
                    // Makes the wreck a discoverable entity in the fleet's star system.
                    ship.setDiscoverable(true);
                    
                    fleet.despawn();
                }
            }
            
            else if(action.equals("unimportant"))
            {
                // The second parameter is passed to makeUnimportant as the reason to clear from
                // the character.
                String r = params.get(1).getString(memoryMap);
                Misc.makeUnimportant(Beta.getPerson(), r);
            }
            
            else if(action.equals("timerSet"))
            {
                // Stores the second parameter as a float countdown on the character.
                float t = params.get(1).getFloat(memoryMap);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaTimer", t);
            }
            
            else if(action.equals("timerRun"))
            {
                // Each call lowers the countdown by exactly 1. It is not clamped, so repeated
                // calls go below zero.
                float t = Beta.getPerson().getMemoryWithoutUpdate().getFloat("$CTBBetaTimer");
                t -= 1;
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaTimer", t);
            }
            
            else if(action.equals("QBEnd"))
            {
                // Ends this character's part of the quest. It records the current clock timestamp
                // so the runner below can measure a cooldown from it.
                Beta.getPerson().getMemoryWithoutUpdate().unset("$CTBQueenBeeEvent");
                Global.getSector().getMemoryWithoutUpdate().set("$CTBBetaQBMissionTimer", Global.getSector().getClock().getTimestamp());
                
                
                // The runner's advance method does nothing. Its job is the removal check and what
                // happens on removal. The id "BetaActionRunner" identifies it in CTBObjRunner.
                CTBObjRunner.getInstance().addRunner(new CTBObjRunner.CTBRunner()
                {
                    @Override
                    public void advance(float amount) 
                    {
                    
                    }

                    @Override
                    public void whenRemove()
                    {
                        // Clears the stored timestamp and hands the quest to the other character.
                        // That character gets the event flag and an importance marker with reason
                        // "QBMission", which EnableQBUpgrade clears on this character.
                        Global.getSector().getMemoryWithoutUpdate().unset("$CTBBetaQBMissionTimer");
                        
                        CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().
                            set("$CTBQueenBeeEvent", true);
                        Misc.makeImportant(CjyToolClass.getCharaAlpha().getPerson(), "QBMission");
                    }

                    @Override
                    public boolean shouldRemove()
                    {
                        // The cooldown is 60 days, or 1 day in dev mode. The check needs more than
                        // that many days, so exactly 60 days is not enough.
                        float days = 60f;
                        if(Global.getSettings().isDevMode()){
                            days = 1f;
                        }
                        
                        // The stored value is read back as a long. It holds the clock timestamp
                        // written by QBEnd.
                        return Global.getSector().getClock().getElapsedDaysSince(Global.getSector().getMemoryWithoutUpdate().
                        getLong("$CTBBetaQBMissionTimer")) > days;
                    }

                    @Override
                    public String getId()
                    {
                        return "BetaActionRunner";
                    }
                
                }
                );
                
            }
            
            else if(action.equals("EnableQBUpgrade"))
            {
                // Unlocks upgrades and grants the four factory modspecs. addQBHullmod skips any
                // the player already has. It also wakes the rebel base manager and offers this
                // character as a contact with a value of 100.
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBCanUpgradeQueenBee", true);
                CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                addQBHullmod(cargo, text);
                Misc.makeUnimportant(Beta.getPerson(), "QBMission");
                CTBRebelBaseManager.getInstance().awake();
                ContactIntel.addPotentialContact(100f, Beta.getPerson(), Beta.getPerson().getMarket(), text);
                
                if(Global.getSettings().isDevMode()){
                    // Dev-mode shortcut. It adds a Queen Bee D-hull to the player fleet at 0.7 CR,
                    // not mothballed, with the flagship's owner, so the upgrade path can be
                    // tested.
                    FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_queenbee_d_Hull");
                    member.getRepairTracker().setCrashMothballed(false);
                    member.getRepairTracker().setMothballed(false);
                    member.getRepairTracker().setCR(0.7f);
                    member.setOwner(Global.getSector().getPlayerFleet().getFlagship().getOwner());
                    Global.getSector().getPlayerFleet().getFleetData().addFleetMember(member);
                    
                    AddShip.addShipGainText(member, dialog.getTextPanel());
                }
            }
            
            else if(action.equals("QBUpgrade"))
            {
                boolean newone, isemptyVariant;
                int days;

                // The ship must have been stored by checkQB or newQB beforehand. A null here would
                // fail at the next line.
                FleetMemberAPI mbr = (FleetMemberAPI) Beta.getPerson().getMemoryWithoutUpdate().get("$CTBBetaQBShip");
                // A ship with no weapon groups is treated as an empty variant. It is replaced with
                // a fresh standard ship instead of having its hull converted in place.
                isemptyVariant = mbr.getVariant().getWeaponGroups().isEmpty();
                // Removes the ship from the character market's storage. The upgraded or new member
                // comes back later through the delayed delivery.
                Beta.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().removeFleetMember(mbr);
                
                // The new member replaces the stored reference, so the delivery below sends the
                // new ship.
                if(isemptyVariant){
                    mbr = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_queenbee2_Standard");
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaQBShip", mbr);
                }
                else{
                     // An armed ship keeps its variant. Its hull spec changes to ctb_queenbee and
                     // CTBQueenBeeHullMod is removed.
                     mbr.getVariant().setHullSpecAPI(Global.getSettings().getHullSpec("ctb_queenbee"));
                     mbr.getVariant().removeMod("CTBQueenBeeHullMod");
                }

                // The delivery delay depends on the stored price. Upgrades cost 550000 or 250000,
                // which gives 30 days. A new ship costs 1020000 or 620000, both above 600000,
                // which gives 90 days and the new-ship text. Dev mode always uses 1 day.
                days = 30;
                newone = false;
                
                if (Beta.getPerson().getMemoryWithoutUpdate().getFloat("$CTBBetaPrice") > 600000) {
                    days = 90;
                    newone = true;
                }
                
                if(Global.getSettings().isDevMode()){
                    days = 1;
                }

                // Delivers one fleet member to the character market's storage after the delay in
                // days.
                CTBObjRunner.getInstance().putCommodityToStorageDelay
                    (Beta.getPerson().getMarket(), "FleetMember", mbr, 1, days);

                // Pay money
                CjyToolClass.addCreditstoPlayer(-Beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBetaPrice"), Global.getSector().getPlayerFleet().getCargo(), text);
                // Payment works the same way as in OfficerGet: credits are taken from the player
                // and given to the character. The relation gain here is only 0.01.
                Beta.Pay(Beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBetaPrice"), text);
                // Plus tradeRep value
                CjyToolClass.adjRelForFaction(0.01f, "ctb_trader", text, CoreReputationPlugin.RepActions.CUSTOM);

                // The first call passes true and the second false. The same pattern is used
                // throughout the class, where several expression calls are sent in a row.
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, true);

                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);

                if (newone) {
                    text.addPara(textManager.GenerateRandomTexts("Bella_SA_09", true));
                } else {
                    text.addPara(textManager.GenerateRandomTexts("Bella_SA_10", true));
                }
                
                // The upgrading flag stays set until a later checkQB finds no pending delivery.
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaUpgradingQB", true);
            }
            
            else if(action.equals("checkQB"))
            {
                // Looks for the first mothballed ship in storage whose hull id contains
                // "ctb_queenbee_d". It stores that ship for QBUpgrade.
                boolean has = false;
                
                List<FleetMemberAPI> StorageShips = Beta.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().getMembersListCopy();
                for(FleetMemberAPI mbr: StorageShips)
                {
                    // Null members are skipped. The search stops at the first match, so only one
                    // D-hull is upgraded per visit.
                    if (mbr != null && mbr.getHullSpec().getHullId().contains("ctb_queenbee_d")) {
                        Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaQBShip", mbr);
                        has = true;
                        break;
                    }
                }
                
                // Gives the factory modspecs again each time this runs. The ones already held or
                // known are skipped.
                addQBHullmod(Global.getSector().getPlayerFleet().getCargo(), text);
                
                // A pending storage delivery ends the check early. It announces the wait and
                // repopulates options. This return comes before the upgrading flag is cleared, so
                // the flag stays set while a ship is still on its way.
                if(CTBObjRunner.getInstance().hasRunner("putShipsToStorageDelay")){
                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD, CTBCharaPortraitsManager.CharaFelling.SMILE, true);
                    
                    text.addPara(textManager.GenerateRandomTexts("Bella_SA_11", true));
      
                    FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
                    return true;  
                }
                
                // No delivery is pending, so any earlier upgrade is finished and the flag can be
                // dropped.
                Beta.getPerson().getMemoryWithoutUpdate().unset("$CTBBetaUpgradingQB");
                
                // With no D-hull in storage, control goes to the CTBQBUpgrade3 trigger instead of
                // quoting a price.
                if(!has)
                {
                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                    Beta.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, CTBCharaPortraitsManager.CharaFelling.SMILE, false);
                   
                   text.addPara(textManager.GenerateRandomTexts("Bella_SA_12", true));
                   text.addPara(textManager.GenerateRandomTexts("Bella_SA_13", true));
                   FireAll.fire(ruleId, dialog, memoryMap, "CTBQBUpgrade3");
                   return true;   
                }
                else{
                    float credits = Global.getSector().getPlayerFleet().getCargo().getCredits().get();
                    // The upgrade price is 550000, or 250000 on the extra start.
                    int price = 550000;
                    if(isExtraStart)
                    {
                        price = 250000;
                    }

                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                    text.addPara(textManager.GenerateRandomTexts("Bella_SA_14", false) + price + textManager.GenerateRandomTexts("Bella_SA_07", false));           

                    // The check is strictly greater than. With exactly 550000 credits the player
                    // is sent to CTBQBUpgrade2. The price is stored only when it is affordable,
                    // because QBUpgrade charges whatever $CTBBetaPrice holds.
                    if(credits > price){
                        Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaPrice", price);
                        FireAll.fire(ruleId, dialog, memoryMap, "CTBQBUpgrade");
                        return true;  
                    } else {
                        FireAll.fire(ruleId, dialog, memoryMap, "CTBQBUpgrade2");
                        return true;
                    }
                }
                
                
            }
            
            else if(action.equals("newQB"))
            {
               // A brand-new ship has no weapon groups. QBUpgrade will see it as an empty variant
               // and replace it with another fresh member.
               FleetMemberAPI member = Global.getFactory().
                       createFleetMember(FleetMemberType.SHIP, "ctb_queenbee2_Standard");
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaQBShip", member);

                float credits = Global.getSector().getPlayerFleet().getCargo().getCredits().get();
                // A new ship costs 1020000, or 620000 on the extra start. Both are above the
                // 600000 limit, so QBUpgrade applies the 90-day delay.
                int price = 1020000;
                if(isExtraStart)
                {
                    price = 620000;
                }
                
                Beta.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_15", false) 
                + price + textManager.GenerateRandomTexts("Bella_SA_07", false));
            
                // Uses the same strict comparison as checkQB. Unlike checkQB, the branch that
                // cannot afford it falls through to the final return true.
                if(credits > price){
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaPrice", price);
                    FireAll.fire(ruleId, dialog, memoryMap, "CTBQBUpgrade");
                    
                    return true;  
                } else {
                     FireAll.fire(ruleId, dialog, memoryMap, "CTBQBUpgrade2");
                }
            }
            
            else if(action.equals("setPayment"))
            {
                // Sets the base bounty on the rebel base manager. The same value fills the %s
                // placeholder in the text below.
                int payment = 800;
                CTBRebelBaseManager.getInstance().payment = payment;
                
                // Resets the portrait expression before queuing the sequence of talk and blink
                // actions.
                Beta.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.DEFAULT);
                
                Beta.getController().Action_Speak(null, null, true);
                
                Beta.getController().Action_Speak(null, null, false);
                Beta.getController().Action_Speak(null, null, false);
                Beta.getController().Action_Blink(null, null, false);
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.ANGRY, CTBCharaPortraitsManager.CharaFelling.SMILE, false);

                // The flag is kept on the character as false but removed from sector memory. Rules
                // that test either scope both see it as off.
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaCallPlayerForRebelFirst", false);
                
                // Clears the importance marker that was set with reason "ctbGivePayment".
                Global.getSector().getMemoryWithoutUpdate().unset("$CTBBetaCallPlayerForRebelFirst");
                Misc.makeUnimportant(Beta.getPerson(), "ctbGivePayment");
                
                // The bounty speech is fixed text rather than a text-manager key. Its single %s is
                // highlighted and filled with the payment value.
                text.addPara("\"嗯，人手自然是越多越好。我们决定对任何击毁这些骚扰舰队和摧毁它们的前哨基地的人支付赏金。\""
                        + "\n \"以护卫舰为基准，每摧毁或停机一艘将获得 %s 星币的赏金，击毁更大的船体将提供更多奖金。\""
                                + "\n \"...直到我们彻底解决这些家伙。\"", Misc.getHighlightColor(), new String[] { payment + ""});
                
                
            }
        }
        
        return true;
    }
    
    
    // MISC
    public static String QBMissionSysKey = "$QBMissionSys";
    
    /**
     * Maps the capitalized option name to the lowercase personality id used by getOfficerData and
     * setPersonality. A name that does not match leaves the previously stored personality in
     * place.
     */
    void PersonalitiesSelect(String personality)
    {
        String k = "$CTBBetaOfficerPersonalities";
        MemoryAPI m = Global.getSector().getMemoryWithoutUpdate();
        
        if (personality.contentEquals("Timid")) {
           m.set(k, "timid");
        }
        if (personality.contentEquals("Cautious")) {
           m.set(k, "cautious");
        }
        if (personality.contentEquals("Steady")) {
            m.set(k, "steady");
        }
        if (personality.contentEquals("Aggressive")) {
           m.set(k, "aggressive");
        }
        if (personality.contentEquals("Reckless")) {
           m.set(k, "reckless");
        }
    }
    
    /**
     * Each picker holds the officer templates whose CSV row gives that personality a positive
     * weight. The same template can appear in several pickers.
     */
    private static final WeightedRandomPicker<CTB_OfficerData> timidPicker = new WeightedRandomPicker();
    private static final WeightedRandomPicker<CTB_OfficerData> cautiousPicker = new WeightedRandomPicker();
    private static final WeightedRandomPicker<CTB_OfficerData> steadyPicker = new WeightedRandomPicker();
    private static final WeightedRandomPicker<CTB_OfficerData> aggressivePicker = new WeightedRandomPicker();
    private static final WeightedRandomPicker<CTB_OfficerData> recklessPicker = new WeightedRandomPicker();
    /**
     * Officer template rows, loaded once by LoadOfficerData.
     */
    private static final String filename = "data/config/ctbsettings/ctb_officer_data.csv";
    /**
     * The shared person-name table. Only female rows are read from it.
     */
    private static final String filename2 = "data/characters/person_names.csv";
    /**
     * Name pools that creatPerson chooses from using the letter codes in a template. First names
     * are grouped by first letter, and last names by a letter-and-hyphen prefix.
     */
    private static final WeightedRandomPicker<String> First_NamesA = new WeightedRandomPicker();
    private static final WeightedRandomPicker<String> Last_NamesA = new WeightedRandomPicker();
    private static final WeightedRandomPicker<String> First_NamesB = new WeightedRandomPicker();
    private static final WeightedRandomPicker<String> Last_NamesB = new WeightedRandomPicker();
    private static final WeightedRandomPicker<String> First_NamesG = new WeightedRandomPicker();
    private static final WeightedRandomPicker<String> Last_NamesC = new WeightedRandomPicker();

    static{
        // Java runs static initializers in the order they appear. The pickers and file names above
        // are already created by the time LoadOfficerData runs here, and moving this block above
        // them would leave them null during loading.
        skillPicker.add("ballistic_mastery");
        skillPicker.add("energy_weapon_mastery");
        skillPicker.add("missile_specialization");
        skillPicker.add("ordnance_expert");
        skillPicker.add("target_analysis");
        skillPicker.add("damage_control");
        skillPicker.add("combat_endurance");
        skillPicker.add("field_modulation");
        skillPicker.add("gunnery_implants");
        skillPicker.add("helmsmanship");
        skillPicker.add("impact_mitigation");
        skillPicker.add("point_defense");
        skillPicker.add("systems_expertise");
        skillPicker.add("polarized_armor");
        
        // Fills the templates and name pools once when the class loads. Load errors are only
        // logged, and the pickers keep whatever rows were added before the failure.
        LoadOfficerData();
    }
    
    /**
     * Finds the template whose portrait path matches the person's portrait. It searches the
     * personality pickers in a fixed order and stops at the first match.
     */
    private String getSpecialText(PersonAPI person)
    {
        String SpriteID = person.getPortraitSprite();
        String output = null;
        
        // A template listed under several personalities holds one TextID, so the search order
        // changes only which copy is found, not the result.
        for (CTB_OfficerData data : timidPicker.getItems()) {
            if(data.id.equals(SpriteID)){
                output = data.TextID;
                break;
            }
        }
        
        if(output == null){
            for (CTB_OfficerData data : cautiousPicker.getItems()) {
                if(data.id.equals(SpriteID)){
                    output = data.TextID;
                    break;
                }
            }
        }
        
        if(output == null){
            for (CTB_OfficerData data : steadyPicker.getItems()) {
                if(data.id.equals(SpriteID)){
                    output = data.TextID;
                    break;
                }
            }
        }
        
        if(output == null){
            for (CTB_OfficerData data : aggressivePicker.getItems()) {
                if(data.id.equals(SpriteID)){
                    output = data.TextID;
                    break;
                }
            }
        }
        
        if(output == null){
            for (CTB_OfficerData data : recklessPicker.getItems()) {
                if(data.id.equals(SpriteID)){
                    output = data.TextID;
                    break;
                }
            }
        }
        
        // An empty text id is turned into null. The caller then falls back to the generic
        // personality line instead of looking up an empty key.
        if(output != null && output.isEmpty()){
            output = null;
        }
        
        return output;
    }
    
    /**
     * Works the same way as getSpecialText but returns the extra-start text id column.
     */
    private String getSpecialTextEX(PersonAPI person)
    {
        String SpriteID = person.getPortraitSprite();
        String output = null;
        
        for (CTB_OfficerData data : timidPicker.getItems()) {
            if(data.id.equals(SpriteID)){
                output = data.TextIDEX;
                break;
            }
        }
        
        if(output == null){
            for (CTB_OfficerData data : cautiousPicker.getItems()) {
                if(data.id.equals(SpriteID)){
                    output = data.TextIDEX;
                    break;
                }
            }
        }
        
        if(output == null){
            for (CTB_OfficerData data : steadyPicker.getItems()) {
                if(data.id.equals(SpriteID)){
                    output = data.TextIDEX;
                    break;
                }
            }
        }
        
        if(output == null){
            for (CTB_OfficerData data : aggressivePicker.getItems()) {
                if(data.id.equals(SpriteID)){
                    output = data.TextIDEX;
                    break;
                }
            }
        }
        
        if(output == null){
            for (CTB_OfficerData data : recklessPicker.getItems()) {
                if(data.id.equals(SpriteID)){
                    output = data.TextIDEX;
                    break;
                }
            }
        }
        
        if(output != null && output.isEmpty()){
            output = null;
        }
        
        return output;
    }
    
    /**
     * A null id is ignored. The gain notice is only shown when a text panel is given.
     */
    static void addHullmod(CargoAPI cargo,TextPanelAPI text, String id) {
        
        if(id == null)return;
        
        cargo.addHullmods(id, 1);
        if (text != null) {
            CjyToolClass.addHullmodGainText(id, 1, text);
        }
    }
    
    /**
     * Each of the four modspecs is added only if the player holds none of it as a cargo modspec
     * and the player faction does not know the hullmod yet. Repeated calls from EnableQBUpgrade
     * and checkQB therefore do not stack copies.
     */
    public static void addQBHullmod(CargoAPI cargo, TextPanelAPI text){
        FactionAPI faction = Global.getSector().getPlayerFaction();
        
        // The cargo check counts SPECIAL items of type "modspec" with this id, so the same modspec
        // stored some other way is not counted.
        if(cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("modspec", "CTBSupplyFactoryEnable"))==0
            && !faction.knowsHullMod("CTBSupplyFactoryEnable"))
        {
            addHullmod(cargo, text, "CTBSupplyFactoryEnable");
        }

        if(cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("modspec", "CTBErosionFactoryEnable"))==0
            && !faction.knowsHullMod("CTBErosionFactoryEnable"))
        {
            addHullmod(cargo, text, "CTBErosionFactoryEnable");
        }

        if(cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("modspec", "CTBFuelFactoryEnable"))==0
            && !faction.knowsHullMod("CTBFuelFactoryEnable"))
        {
            addHullmod(cargo, text, "CTBFuelFactoryEnable");
        }

        if(cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("modspec", "CTBOreRefEnable"))==0
            && !faction.knowsHullMod("CTBOreRefEnable"))
        {
            addHullmod(cargo, text, "CTBOreRefEnable");
        }
    }
    
    /**
     * Returns a normal-start reply line keyed by the officer's personality id. An id that matches
     * none of the five falls back to the Bella_Officer_010 line.
     */
    String getPersonalitiesText(String personality)
    {
        // Loads info.
        String PlayerName = Global.getSector().getPlayerPerson().getNameString();
        
        String Gender1;
        
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        
        Gender1 = textManager.GenerateRandomTexts("Bella_Officer_01", false);

        if(Global.getSector().getPlayerPerson().getGender()==FullName.Gender.FEMALE)
        {
            Gender1 = textManager.GenerateRandomTexts("Bella_Officer_02", false);
        }
        else if(Global.getSector().getPlayerPerson().getGender()==FullName.Gender.ANY)
        {
            Gender1 = textManager.GenerateRandomTexts("Bella_Officer_03", false);
        }
        
        if (personality.contentEquals("timid"))
        {
            return textManager.GenerateRandomTexts("Bella_Officer_04", false);
        }
           
        if (personality.contentEquals("cautious"))
        {
            return textManager.GenerateRandomTexts("Bella_Officer_05", false);
        }
        
        if (personality.contentEquals("steady"))
        {
            return textManager.GenerateRandomTexts("Bella_Officer_06", false);
        }
            
        if (personality.contentEquals("aggressive"))
        {
            return textManager.GenerateRandomTexts("Bella_Officer_08", false);
        }
            
        if (personality.contentEquals("reckless"))
        {
            return textManager.GenerateRandomTexts("Bella_Officer_09", false);
        }
        
        // Reached for any personality id other than the five listed above.
        return textManager.GenerateRandomTexts("Bella_Officer_010", false);
    }
    
    /**
     * The extra-start counterpart of getPersonalitiesText. It uses its own keys and shares the
     * same fallback key.
     */
    String getPersonalitiesTextExStart(String personality)
    {
        // Loads info.
        String PlayerName = Global.getSector().getPlayerPerson().getName().getFirst();
        
        String Gender1;
        
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        
        Gender1 = textManager.GenerateRandomTexts("Bella_Officer_11", false);

        if(Global.getSector().getPlayerPerson().getGender()==FullName.Gender.FEMALE)
        {
            Gender1 = textManager.GenerateRandomTexts("Bella_Officer_12", false);
        }
        else if(Global.getSector().getPlayerPerson().getGender()==FullName.Gender.ANY)
        {
            Gender1 = textManager.GenerateRandomTexts("Bella_Officer_13", false);
        }
        
        if (personality.contentEquals("timid"))
        {
            return textManager.GenerateRandomTexts("Bella_Officer_14", false);
        }
        if (personality.contentEquals("cautious"))
        {
            return textManager.GenerateRandomTexts("Bella_Officer_16", false);
        }
        if (personality.contentEquals("steady"))
        {
            return textManager.GenerateRandomTexts("Bella_Officer_18", false);
        }
            
        if (personality.contentEquals("aggressive"))
        {
            return textManager.GenerateRandomTexts("Bella_Officer_20", false);
        }
            
        if (personality.contentEquals("reckless"))
        {
            return textManager.GenerateRandomTexts("Bella_Officer_21", false);
        }
        
        return textManager.GenerateRandomTexts("Bella_Officer_010", false);
    }
    
    /**
     * One CSV row, used as a template for a hirable officer. It holds the portrait, letter codes
     * for the name pools, two preferred skills, and reply text ids for the normal and extra
     * starts.
     */
    public static class CTB_OfficerData {
        private final String id;
        private final String first;
        private final String last;
        private final String skill;
        private final String skill2;
        private final String TextID;
        private final String TextIDEX;
        
        public CTB_OfficerData(String id, String first, String last, String skill, String skill2, String TextID, String TextIDEX) {
            // The id is stored as a full portrait path. getSpecialText can then match it directly
            // against PersonAPI.getPortraitSprite.
            this.id = "graphics/portraits/characters/" + id + ".png";
            this.first = first;
            this.last = last;
            this.skill = skill;
            this.skill2 = skill2;
            this.TextID = TextID;
            this.TextIDEX = TextIDEX;
        }
        
        /**
         * Builds a female ctb_trader person and gives it this template's portrait and the
         * requested personality.
         */
        public PersonAPI creatPerson(String Personality){
        
            String firstName = null, lastName = null;
            // The checks run in order and later matches override earlier ones. For example, a
            // first-name code of "AG" uses the G pool. A code with none of the letters keeps the
            // faction's random first name.
            if(first.contains("A")){
                firstName = First_NamesA.pick();
            }
            
            if(first.contains("B")){
                firstName = First_NamesB.pick();
            }
            
            if(first.contains("G")){
                firstName = First_NamesG.pick();
            }
            
            // Last names use the same override order, with A first, then B, then C.
            if(last.contains("A")){
                lastName = Last_NamesA.pick();
            }
            
            if(last.contains("B")){
                lastName = Last_NamesB.pick();
            }
            
            if(last.contains("C")){
                lastName = Last_NamesC.pick();
            }
            
            // The faction's random person supplies the defaults. A pool that is empty or gives an
            // empty name leaves the default name part unchanged.
            PersonAPI person = Global.getSector().getFaction("ctb_trader").createRandomPerson(FullName.Gender.FEMALE);
            if(firstName != null && !firstName.isEmpty()){
                person.getName().setFirst(firstName);
            }
            if(lastName != null && !lastName.isEmpty()){
                person.getName().setLast(lastName);
            }
            person.setPortraitSprite(id);
            person.setPersonality(Personality);
            
            return person;
        }

        /**
         * Returns the extra-start text id when the flag is true, otherwise the normal one.
         */
        public String getTextID(boolean Ex) {
            if(Ex){
                return TextIDEX;
            }
            return TextID;
        }
    }
    
    /**
     * Reads both CSVs through the game settings loader. The first fills the personality pickers,
     * and the second fills the name pools.
     */
    private static void LoadOfficerData(){
        try {
            JSONArray csv = Global.getSettings().loadCSV(filename);
            for (int x = 0; x < csv.length(); x++) {
               
               // Rows with a missing or empty id are skipped. Padding or comment rows therefore
               // never become templates.
               String id = csv.getJSONObject(x).getString("id");
               if (id == null || id.isEmpty())
               {
                   continue;
               }
               
               CTB_OfficerData data = new CTB_OfficerData(id,
                       csv.getJSONObject(x).getString("FirstName"),
                       csv.getJSONObject(x).getString("LastName"),
                       csv.getJSONObject(x).getString("preferSkill1"), 
                       csv.getJSONObject(x).getString("preferSkill2"),
                       csv.getJSONObject(x).getString("OfferTextID"),
                       csv.getJSONObject(x).getString("OfferTextIDEx"));
               
               // Each personality column is read as an int weight. A zero or negative weight keeps
               // the template out of that picker.
               float timid = csv.getJSONObject(x).getInt("timid");
               float cautious = csv.getJSONObject(x).getInt("cautious");
               float steady = csv.getJSONObject(x).getInt("steady");
               float aggressive = csv.getJSONObject(x).getInt("aggressive");
               float reckless = csv.getJSONObject(x).getInt("reckless");
               // For example, a row with timid 2 and steady 5 is added to the timid picker with
               // weight 2 and to the steady picker with weight 5.
               if(timid > 0) timidPicker.add(data, timid);
               if(cautious > 0) cautiousPicker.add(data, cautious);
               if(steady > 0) steadyPicker.add(data, steady);
               if(aggressive > 0) aggressivePicker.add(data, aggressive);
               if(reckless > 0) recklessPicker.add(data, reckless);
            }
        }
        catch (IOException ex) {
            // The two catch blocks log the same message. An exception ends the loop, so later rows
            // are not loaded.
            Global.getLogger(CTB_BetaSpecialAction.class).error("Failed load officerData");
        }
        catch (JSONException ex) {
            Global.getLogger(CTB_BetaSpecialAction.class).error("Failed load officerData");
        }
        
        try {
            JSONArray csv = Global.getSettings().loadCSV(filename2);
            for (int x = 0; x < csv.length(); x++) {
               
               String gender = csv.getJSONObject(x).getString("gender");
               // Only rows with gender exactly "f" are kept, matching the female persons created
               // elsewhere in this class.
               if (gender == null || gender.isEmpty() || !gender.equals("f"))
               {
                   continue;
               }
               
               String name = csv.getJSONObject(x).getString("name");
               if (name == null || name.isEmpty())
               {
                   continue;
               }
               
               String usage = csv.getJSONObject(x).getString("usage");
               if (usage == null || usage.isEmpty())
               {
                   continue;
               }
               
               // Only usage "f" for first names and "l" for last names is used. Any other usage is
               // ignored.
               if(usage.contentEquals("f") || usage.contentEquals("l")){
                   if(usage.equals("f")){
                       // First names are sorted into pools by their first letter. A name starting
                       // with another letter joins no pool.
                       if(name.startsWith("A")) First_NamesA.add(name);
                       if(name.startsWith("B")) First_NamesB.add(name);
                       if(name.startsWith("G")) First_NamesG.add(name);
                   }
                   if(usage.equals("l")){
                       // Last names need the letter plus a hyphen, so a plain name starting with A
                       // is not added to the A pool.
                       if(name.startsWith("A-")) Last_NamesA.add(name);
                       if(name.startsWith("B-")) Last_NamesB.add(name);
                       if(name.startsWith("C-")) Last_NamesC.add(name);
                   }
               }
            }
        }
        catch (IOException ex) {
            Global.getLogger(CTB_BetaSpecialAction.class).error("Failed load officerName");
        }
        catch (JSONException ex) {
            Global.getLogger(CTB_BetaSpecialAction.class).error("Failed load officerName");
        }
    }
    
    /**
     * Builds an officer from a template with the same skill rules as OfficerPreview but without
     * pricing or dialog text. Unlike OfficerPreview, it has no fallback when no template is found.
     */
    public static PersonAPI genOfficer(String Personality, int level){
        CTB_OfficerData data = getOfficerData(Personality);

        // The template from getOfficerData is used directly, so this call needs a picker for the
        // personality that has at least one entry.
        PersonAPI person = data.creatPerson(Personality);

        person.getStats().setAptitudeLevel("combat", level);
        int skil_level = 1;
        float EliteChance = 0.3f;
        String skill;

        person.getStats().setLevel(level);

        // Slots 0 and 1 always take the two preferred skills, with elite chances of 0.8 and 0.55.
        // Later slots draw from skillPicker at 0.3. A skill the person already has makes the same
        // slot run again.
        for(int i=0; i<level; i++)
        {
            skill = skillPicker.pick();

            float chanceadd = 0.0f;

            if(i==0){
                skill = data.skill;
                chanceadd = 0.5f;
            }

            if(i==1){
                skill = data.skill2;
                chanceadd = 0.25f;
            }

            if(person.getStats().hasSkill(skill)){
                i--;
            } else {
                if (Math.random() < (EliteChance + chanceadd)) {
                    skil_level = 2;
                }
                person.getStats().setSkillLevel(skill, skil_level);

                skil_level = 1;
            }
        }
        
        return person;
    }
    
    /**
     * Draws a weighted template for the personality id. The result is null when that picker is
     * empty.
     */
    public static CTB_OfficerData getOfficerData(String Personality) {
        CTB_OfficerData data;
        if (Personality.contentEquals("timid"))
        {
            data = timidPicker.pick();
        } else if (Personality.contentEquals("cautious"))
        {
            data = cautiousPicker.pick();
        } else if (Personality.contentEquals("steady"))
        {
            data = steadyPicker.pick();
        } else if (Personality.contentEquals("aggressive"))
        {
            data = aggressivePicker.pick();
        } else {
            // Any id other than the first four, including a misspelled one, draws from the
            // reckless picker.
            data = recklessPicker.pick();
        }
        return data;
    }
}
