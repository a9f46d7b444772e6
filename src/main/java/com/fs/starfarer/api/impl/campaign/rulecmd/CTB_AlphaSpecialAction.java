/*
 * Runs the dialogue-rule actions for one recurring character, chosen by the first rule parameter.
 * These actions drive a nanoforge quest and its repeatable paid upgrade, a few one-off gifts, and
 * a multi-step ship research storyline. Each call first loads the character's data and text
 * manager, checks the player's memory for an extra-start flag, and seeds an upgrade price on the
 * character if none is stored. Steps share state through memory keys on the character, the sector,
 * the player fleet and a helper's event data: one action sets a flag or schedules a delayed one,
 * and a later action or rule reads and clears it. Some branches hand off to further rules by
 * firing trigger names, and timed steps are passed to a shared runner with a day count and a
 * memory key.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.ids.Industries;
import com.fs.starfarer.api.impl.campaign.intel.contacts.ContactIntel;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager;
import data.scripts.campaign.bar.events.CTBCommonImportantIntel;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.campaign.bar.events.CTBScholarBarEvent;
import data.scripts.campaign.bar.events.CTBenableAlphaMemoryDelay;
import data.scripts.campaign.intel.bases.CTBMotherStationIntel;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A single command plugin that rule scripts call with an action name as their first token. Most
 * branches only change memory flags, cargo or portrait animation, so the rules around them decide
 * the order in which the actions run.
 */
public class CTB_AlphaSpecialAction extends BaseCommandPlugin {

    /**
     * 处理通讯中“Fire”指令的action的呼叫
     * @param ruleId dlg规则内容
     * @param dialog 交互dlg
     * @param params 规则参数
     * @param memoryMap 内存图
     * @return success
     */
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        //通用的数据获取
        CTBEventPersonData Alpha = CjyToolClass.getCharaAlpha();
        // The text manager turns text keys into displayed strings. Every paragraph in this class
        // is looked up through it rather than written inline.
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        // The extra-start flag is read from the player person's memory on every call. It changes
        // prices, rewards and several text variants below.
        boolean isExtraStart = false;
        if (Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().getBoolean("$CTBExStart")) {
            isExtraStart = true;
        }
        // The price is seeded only when the key is missing, so every quote and charge uses the
        // same number until FixedNano rerolls it. For example, a roll of 0.4237 gives
        // (int)(211.85) = 211, times 100 = 21100.
        if (Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBAlphaFixNanoPrice") == null) {
            if (isExtraStart) {
                // With an extra start the price is 150000 plus a multiple of 100 from 0 to 49900,
                // so it falls between 150000 and 199900.
                Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaFixNanoPrice", 150000 + (int) (Math.random() * 500) * 100);
            } else {
                // Without an extra start the same roll is added to 300000, so the price falls
                // between 300000 and 349900.
                Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaFixNanoPrice", 300000 + (int) (Math.random() * 500) * 100);
            }
        }
        // This is read after the seeding above, so the FixNano2 branches below always compare
        // against a stored value.
        int fixPrice = Alpha.getPerson().getMemoryWithoutUpdate().getInt("$CTBAlphaFixNanoPrice");

        // With no parameters nothing runs, and the method still returns true.
        if (params.size() > 0) {
            // The token is resolved against the memory map, so a rule may pass a variable as well
            // as a literal name. The chain below compares it with exact, case-sensitive names.
            String action = params.get(0).getString(memoryMap);

            // The nanoforge quest has two stages keyed on one boolean event flag. The first visit
            // offers the mission and sets the flag to true. A later visit with the flag true
            // checks cargo and pays out.
            if (action.equals("NanoEvent")) {
                // If the flag is missing it is seeded with false, so a first visit reaches the
                // offer branch at the else below instead of skipping the quest.
                if (CjyToolClass.getEventData("AlphaNanoEvent", "$CTBAlphaMission") == null) {
                    CjyToolClass.setEventData("AlphaNanoEvent", false, "$CTBAlphaMission");
                }
                if (CjyToolClass.getEventData("AlphaNanoEvent", "$CTBAlphaMission") != null) {
                    Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, true);
                    Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, CTBCharaPortraitsManager.CharaFelling.SMILE, false);

                    // The value is unboxed as a Boolean, so it must have been stored as one. Here
                    // that is either the false seeded above or the true set once the intel is
                    // added.
                    if ((Boolean) CjyToolClass.getEventData("AlphaNanoEvent", "$CTBAlphaMission")) {
                        CargoAPI c = Global.getSector().getPlayerFleet().getCargo();
                        SpecialItemData corrupted = new SpecialItemData("corrupted_nanoforge", null);
                        SpecialItemData pristine = new SpecialItemData("pristine_nanoforge", null);
                        // Outside dev mode the player must carry a corrupted or a pristine
                        // nanoforge. In dev mode this check is skipped, so the reward path runs
                        // even with empty cargo.
                        if (c.getQuantity(CargoAPI.CargoItemType.SPECIAL, corrupted) == 0f
                                && c.getQuantity(CargoAPI.CargoItemType.SPECIAL, pristine) == 0f
                                && !Global.getSettings().isDevMode()) {
                            Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
                            Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, CTBCharaPortraitsManager.CharaFelling.SMILE, false, "CTB_Chara02_sad_laughspeak");
                            // The flag stays true in this case, so the same action can be retried
                            // once the player has an item.
                            dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_02", true));
                        } else {
                            // The extra-start flag picks between two text variants for the
                            // hand-over line.
                            if (isExtraStart) {
                                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_01", true));
                            } else {
                                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_01_EX", true));
                            }

                            // The delay before the next upgrade offer is 120 days, cut to 1 day in
                            // dev mode for testing.
                            float days = 120;
                            if (Global.getSettings().isDevMode()) {
                                days = 1f;
                            }
                            CTBenableAlphaMemoryDelay delay = new CTBenableAlphaMemoryDelay(days, "$CTBTellCanUpgradeNanoFroge");
                            // The target market is read from the bar mission's event data. The
                            // same key is unset at the end of each payout branch below.
                            MarketAPI market = (MarketAPI) CTBBarMissionEvent.getEventData("CTBNeedNanoFrogeMarket");
                            // The character is offered as a potential contact at her own market,
                            // using 150 as the value passed to the contact system.
                            ContactIntel.addPotentialContact(150f, Alpha.getPerson(), Alpha.getPerson().getMarket(), dialog.getTextPanel());
                            // The pristine nanoforge goes into the heavy industry if there is one,
                            // otherwise into orbital works. If the market has neither, nothing is
                            // installed.
                            if (market.getIndustry(Industries.HEAVYINDUSTRY) != null) {
                                market.getIndustry(Industries.HEAVYINDUSTRY).setSpecialItem(pristine);
                            } else if (market.getIndustry(Industries.ORBITALWORKS) != null) {
                                market.getIndustry(Industries.ORBITALWORKS).setSpecialItem(pristine);
                            }

                            // The delayed unlock is registered before the cargo is taken. It is
                            // scheduled even if neither payout branch below runs.
                            CTBObjRunner.getInstance().addRunner(delay);
                            // A corrupted nanoforge is checked first. If the player carries both
                            // kinds, only the corrupted one is taken, and it earns the smaller
                            // reward.
                            if (c.getQuantity(CargoAPI.CargoItemType.SPECIAL, corrupted) != 0f) {
                                CjyToolClass.addSpecialItemLossText("corrupted_nanoforge", 1, dialog.getTextPanel());
                                // Handing in a corrupted forge gives +0.05 relation and 80000
                                // credits.
                                Alpha.addRel(0.05f, dialog.getTextPanel(), true);
                                Global.getSector().getPlayerFleet().getCargo().removeItems(CargoAPI.CargoItemType.SPECIAL, corrupted, 1f);
                                CjyToolClass.addCreditstoPlayer(80000, c, dialog.getTextPanel());
                                // Clearing the market key and both copies of the return flag, one
                                // on the person and one in sector memory, ends the quest. Leaving
                                // either copy of the flag set could keep return-visit options
                                // visible.
                                CjyToolClass.unsetEventData("CTBNeedNanoFrogeMarket", "$CTB_Bar_Mission_Event_Data");
                                Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBNeedNanoFroge");
                                Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoReturn");
                                Global.getSector().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoReturn");
                                Misc.makeUnimportant(Alpha.getPerson(), "ctb_alphanano");
                            } else if (c.getQuantity(CargoAPI.CargoItemType.SPECIAL, pristine) != 0f || Global.getSettings().isDevMode()) {
                                CjyToolClass.addSpecialItemLossText("pristine_nanoforge", 1, dialog.getTextPanel());
                                // A pristine forge is worth double the relation gain (+0.1) and
                                // 300000 credits.
                                Alpha.addRel(0.1f, dialog.getTextPanel(), true);
                                Global.getSector().getPlayerFleet().getCargo().removeItems(CargoAPI.CargoItemType.SPECIAL, pristine, 1f);
                                CjyToolClass.addCreditstoPlayer(300000, c, dialog.getTextPanel());
                                CjyToolClass.unsetEventData("CTBNeedNanoFrogeMarket", "$CTB_Bar_Mission_Event_Data");
                                Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBNeedNanoFroge");
                                Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoReturn");
                                Global.getSector().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoReturn");
                                Misc.makeUnimportant(Alpha.getPerson(), "ctb_alphanano");
                            }
                        }
                    } else {
                        // The flag was false, so the mission is offered here. The portrait plays a
                        // sad laugh that settles into a smile.
                        Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
                        Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, CTBCharaPortraitsManager.CharaFelling.SMILE, false, "CTB_Chara02_sad_laughspeak");
                        if (isExtraStart) {
                            dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_03_EX", true));
                        } else {
                            dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_03", true));
                        }
                        // Marks the character as important under a reason tag. The payout branches
                        // above clear the same tag when the quest ends.
                        Misc.makeImportant(Alpha.getPerson(), "ctb_alphanano");
                        // The intel's text comes from an anonymous callback, so the title, name
                        // and description are looked up from the text manager each time the UI
                        // draws them.
                        CTBCommonImportantIntel intel = new CTBCommonImportantIntel(0f, new CTBCommonImportantIntel.CTBIntelStringCreator() {
                            @Override
                            public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
                                Color h = Misc.getHighlightColor();
                                Color g = Misc.getGrayColor();
                                Color tc = Misc.getTextColor();
                                float pad = 3f;
                                float opad = 10f;
                                // Shows two images side by side: the character's smiling sprite
                                // and the corrupted nanoforge's item icon.
                                info.addImages(width, 80f, opad, opad * 2f,
                                        CjyToolClass.getCharaAlpha().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE, ""),
                                        Global.getSettings().getSpecialItemSpec("corrupted_nanoforge").getIconName());
                                info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Mission_Nano_String_01", false), pad);
                            }

                            @Override
                            public String getTitle() {
                                return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Mission_Nano_Title", false);
                            }

                            @Override
                            public String getName(boolean isEnd) {
                                // When the intel has ended, its name is the mission name plus a
                                // hyphen and the shared end label.
                                if (isEnd) {
                                    return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Mission_Nano_String_02", false) + "-"
                                            + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
                                } else {
                                    return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Mission_Nano_String_02", false);
                                }
                            }
                        }, new HashSet<String>(Arrays.asList(new String[]{"Accept"})), null, Alpha.getPerson().getMarket().getPrimaryEntity(),
                                Global.getSettings().getSpriteName("intel", "CTB_CharaAlpha_Intel"), "$CTB_AlphaNanoReturn");
                        // The intel is registered, also run as a sector script, and the quest flag
                        // is set to true only if the intel is not already done. Otherwise the next
                        // visit repeats the offer.
                        if (!intel.isDone()) {
                            Global.getSector().getIntelManager().addIntel(intel, false, dialog.getTextPanel());
                            Global.getSector().addScript(intel);
                            CjyToolClass.setEventData("AlphaNanoEvent", true, "$CTBAlphaMission");
                        }
                    }

                }
            } else if (action.equals("FixNano")) {
                // Clears the return flag on the person only. The sector-memory copy cleared in the
                // NanoEvent payouts is left as it is.
                if (Alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_AlphaNanoReturn")) {
                    Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoReturn");
                }
                CargoAPI c = Global.getSector().getPlayerFleet().getCargo();
                // Outside dev mode a corrupted nanoforge and at least one alpha core are both
                // needed. In dev mode the check is skipped and the removals below take whatever is
                // present.
                if ((!Global.getSettings().isDevMode()) && (c == null || c.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("corrupted_nanoforge", null)) <= 0
                        || c.getCommodityQuantity("alpha_core") <= 0)) {
                    Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                    Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, CTBCharaPortraitsManager.CharaFelling.SMILE, false, "CTB_Chara02_sad_laughspeak");

                    // The message names what is missing. No forge gives one line. A forge without
                    // a core gives the 04B line.
                    if (c == null || c.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("corrupted_nanoforge", null)) <= 0) {
                        dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_04", true));
                    } else {
                        dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_04B", true));
                    }
                } else {
                    // The free upgrade takes the forge and the core and unsets the one-time unlock
                    // flag. The setCanUpgrade action is what sets that flag.
                    c.removeItems(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("corrupted_nanoforge", null), 1f);
                    CjyToolClass.addSpecialItemLossText("corrupted_nanoforge", 1, dialog.getTextPanel());
                    c.removeCommodity("alpha_core", 1f);
                    AddRemoveCommodity.addCommodityLossText("alpha_core", 1, dialog.getTextPanel());
                    dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_05", true));
                    Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBCanUpgradeNanoFroge");

                    Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                    Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                    // The finished forge is not given here. The runner gets the market, "Memory",
                    // the key $CTB_AlphaNanoFixed, 0 and 120 days. FixedNano later hands over the
                    // item and clears that same key from sector memory.
                    CTBObjRunner.getInstance().putCommodityToStorageDelay(dialog.getInteractionTarget().getMarket(),
                            "Memory", "$CTB_AlphaNanoFixed", 0, 120f);
                }
            } else if (action.equals("FixNano2Price")) {
                // Quotes the stored price by joining two text fragments around the number, so the
                // quote always matches what FixNano2 charges.
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_06A", false) + fixPrice + textManager.GenerateRandomTexts("Alrina_SA_06B", false));

            } else if (action.equals("FixNano2")) {
                // This is the paid version of FixNano. It can be repeated because FixedNano sets
                // its unlock flag again.
                CargoAPI c = Global.getSector().getPlayerFleet().getCargo();
                // Because of how the operators group, the dev-mode bypass covers only the item
                // checks. A credits balance below fixPrice fails even in dev mode.
                if ((!Global.getSettings().isDevMode()) && (c == null || c.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("corrupted_nanoforge", null)) <= 0
                        || c.getCommodityQuantity("alpha_core") <= 0) || c.getCredits().get() < fixPrice) {
                    Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                    Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, CTBCharaPortraitsManager.CharaFelling.SMILE, false, "CTB_Chara02_sad_laughspeak");
                    // The messages are checked in order: no forge, then short on credits, then a
                    // missing core. For example, with a forge, a core, 150000 credits and a price
                    // of 171100, the SA_07 line is shown.
                    if (c == null || c.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("corrupted_nanoforge", null)) <= 0) {
                        dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_04", true));
                    } else {
                        if (c.getCredits().get() < fixPrice) {
                            dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_07", true));
                        } else {
                            dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_04B", true));
                        }
                    }
                } else {
                    c.removeItems(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("corrupted_nanoforge", null), 1f);
                    CjyToolClass.addSpecialItemLossText("corrupted_nanoforge", 1, dialog.getTextPanel());
                    c.removeCommodity("alpha_core", 1f);
                    // Credits are taken by adding a negative amount through the helper, which also
                    // prints the change.
                    CjyToolClass.addCreditstoPlayer(-fixPrice, c, dialog.getTextPanel());
                    Alpha.Pay(fixPrice, dialog.getTextPanel());
                    // A paid upgrade also gives +0.02 reputation with the trader faction, on top
                    // of the character's own payment call.
                    CjyToolClass.adjRelForFaction(0.02f, "ctb_trader", dialog.getTextPanel(), CoreReputationPlugin.RepActions.CUSTOM);
                    AddRemoveCommodity.addCommodityLossText("alpha_core", 1, dialog.getTextPanel());
                    dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_05", true));
                    // The unlock is cleared so the player can't queue a second paid upgrade while
                    // one is pending. FixedNano sets it again.
                    Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBCanUpgradeNanoFrogeExtra");

                    Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                    Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                    // The paid upgrade takes 90 + (int)(random*60) days, from 90 to 149. For
                    // example, a roll of 0.5 gives 120 days.
                    CTBObjRunner.getInstance().putCommodityToStorageDelay(dialog.getInteractionTarget().getMarket(),
                            "Memory", "$CTB_AlphaNanoFixed", 0, 90 + (int) (Math.random() * 60));

                }
            } else if (action.equals("FixedNano")) {
                // This delivers the result of either upgrade path. The alpha core is returned
                // along with the pristine forge, so the core is only held while the upgrade runs.
                CargoAPI c = Global.getSector().getPlayerFleet().getCargo();
                SpecialItemData Pristine = new SpecialItemData("pristine_nanoforge", null);
                c.addCommodity("alpha_core", 1f);
                c.addItems(CargoAPI.CargoItemType.SPECIAL, Pristine, 1f);
                CjyToolClass.addSpecialItemGainText("pristine_nanoforge", 1, dialog.getTextPanel());
                AddRemoveCommodity.addCommodityGainText("alpha_core", 1, dialog.getTextPanel());
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_08", true));
                Misc.makeUnimportant(Alpha.getPerson(), "ctb_alphanano");
                // Clears the completion key that the delayed runner was given, so this delivery
                // can't fire again for the same upgrade.
                Global.getSector().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoFixed");
                if (isExtraStart) {
                    // The price is rerolled for the next paid upgrade. (Math.random()-0.5)*2000
                    // lies in [-1000, 1000), and the int cast truncates toward zero. The offset is
                    // therefore -99900 to 99900 in steps of 100, with 0 twice as likely. For
                    // example, a roll of 0.2 gives -600, so the price is 300000-60000 = 240000.
                    Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaFixNanoPrice", 300000 + (int) ((Math.random() - 0.5) * 2000) * 100);
                } else {
                    // Without an extra start the new price centres on 450000 instead, giving
                    // 350100 to 549900.
                    Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaFixNanoPrice", 450000 + (int) ((Math.random() - 0.5) * 2000) * 100);
                }

                // Setting this flag opens FixNano2 again, so paid upgrades can repeat without
                // limit.
                Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBCanUpgradeNanoFrogeExtra", true);

                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
            } else if (action.equals("EnergyCoreShip")) {
                // The gift ship is built from a fixed variant id and joins the fleet ready for
                // use: not mothballed, with CR set to 0.7.
                FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_bexhed_Release");
                Global.getSector().getPlayerFleet().getCargo().addHullmods("CTBCorePowerLimit", 1);
                CjyToolClass.addHullmodGainText("CTBCorePowerLimit", 1, dialog.getTextPanel());

                member.getRepairTracker().setCrashMothballed(false);
                member.getRepairTracker().setMothballed(false);
                member.getRepairTracker().setCR(0.7f);
                // The owner is copied from the flagship so the new member counts as the player's.
                // This assumes the fleet has a flagship.
                member.setOwner(Global.getSector().getPlayerFleet().getFlagship().getOwner());

                Global.getSector().getPlayerFleet().getFleetData().addFleetMember(member);
                AddShip.addShipGainText(member, dialog.getTextPanel());
                CargoAPI c = Global.getSector().getPlayerFleet().getCargo();
                // Without an extra start the industry gift is unlocked at once. With an extra
                // start a second ship and 40 ammo are given, and the same unlock chain is started
                // on a 120-day delay under the key ending in 2.
                if (!isExtraStart) {
                    Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBCanGivePlayerIndustry", true);
                } else {
                    // The variable is reused for the second ship. The first ship has already been
                    // added to the fleet, so only the reference changes.
                    member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_twilight_Standard");
                    member.getRepairTracker().setCrashMothballed(false);
                    member.getRepairTracker().setMothballed(false);
                    member.getRepairTracker().setCR(0.7f);
                    member.setOwner(Global.getSector().getPlayerFleet().getFlagship().getOwner());

                    Global.getSector().getPlayerFleet().getFleetData().addFleetMember(member);
                    c.addCommodity("ctb_erosion_ammo", 40f);
                    AddRemoveCommodity.addCommodityGainText("ctb_erosion_ammo", 40, dialog.getTextPanel());
                    AddShip.addShipGainText(member, dialog.getTextPanel());
                    
                    float days = 120;
                    CTBenableAlphaMemoryDelay delay = new CTBenableAlphaMemoryDelay(days, "$CTBCanGivePlayerIndustry2");
                    CTBObjRunner.getInstance().addRunner(delay);

                }
                // Both start types get the 20 crystals.
                c.addCommodity("ctb_red_crystal", 20f);
                AddRemoveCommodity.addCommodityGainText("ctb_red_crystal", 20, dialog.getTextPanel());

                // Unsetting this flag ends the one-time ship offer.
                Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBAlphaEnergyCoreShip");

            } else if (action.equals("GiveMsl")) {
                // A one-time starter kit: a hullmod, 120 ammo, four launcher pods and two lasers.
                // The same flag-clearing pattern ends the offer.
                CargoAPI c = Global.getSector().getPlayerFleet().getCargo();
                c.addHullmods("CTBUseErosionAmmo", 1);
                c.addCommodity("ctb_erosion_ammo", 120f);
                c.addWeapons("ctb_lgm_pod", 4);
                c.addWeapons("ctb_tlaser", 2);
                // Adds a sale tag to the bar shop, presumably opening the pod for sale there
                // later.
                CTBBarShopEvent.addSaleTag("lgm_pod");
                CjyToolClass.addHullmodGainText("CTBUseErosionAmmo", 1, dialog.getTextPanel());
                AddRemoveCommodity.addCommodityGainText("ctb_erosion_ammo", 120, dialog.getTextPanel());
                AddRemoveCommodity.addWeaponGainText("ctb_lgm_pod", 4, dialog.getTextPanel());
                AddRemoveCommodity.addWeaponGainText("ctb_tlaser", 2, dialog.getTextPanel());
                Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBAlphaEroMsl");
            } else if (action.equals("setCanUpgrade")) {
                // Opens the free FixNano upgrade. FixNano clears this flag again after one use.
                Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBCanUpgradeNanoFroge", true);
            } else if (action.equals("canGiveIndustry")) {
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_09", true));
                // The immediate unlock is used up here. A repeat depends on the ...3 flag.
                Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBCanGivePlayerIndustry");
                // When the ...3 flag is absent, the industry gift is scheduled to be offered again
                // after 120 days under the ...2 key. When it is present, it is cleared and nothing
                // is rescheduled.
                if (!Alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBCanGivePlayerIndustry3")) {
                    dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_09B", true));
                    float days = 120;
                    CTBenableAlphaMemoryDelay delay = new CTBenableAlphaMemoryDelay(days, "$CTBCanGivePlayerIndustry2");
                    CTBObjRunner.getInstance().addRunner(delay);
                } else {
                    Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBCanGivePlayerIndustry3");
                }
                
            } else if (action.equals("GiveIndustry")){
                CargoAPI c = Global.getSector().getPlayerFleet().getCargo();
                // The blueprint is a special item whose data string selects which industry it
                // unlocks.
                SpecialItemData industry = new SpecialItemData("industry_bp", "ctb_erosionprod");
                c.addItems(CargoAPI.CargoItemType.SPECIAL, industry, 1f);
                CjyToolClass.addAnythingGainText(textManager.GenerateRandomTexts("Ind_ctb_erosionprod_Name", false), 1, dialog.getTextPanel());
            }
            else if (action.equals("BetaEnableQBUpdate"))
            {
                // Moves the quest hand-off to the second character. Her upgrade flag is set, the
                // important marker moves from Alpha to her, and the trader faction learns the ship
                // so it can appear in their fleets or markets.
                CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set("$CTBCanUpgradeQueenBeeFirst", true);
                Misc.makeUnimportant(Alpha.getPerson(), "QBMission");
                Misc.makeImportant(CjyToolClass.getCharaBeta().getPerson(), "QBMission");
                Global.getSector().getFaction("ctb_trader").addKnownShip("ctb_queenbee", true);
            }
            else if(action.equals("ALScholar")){
                // Clears the scholar event flag on the other two characters, so only this
                // character keeps the storyline.
                CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().unset("$CTBScholarEventPerson");
                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().unset("$CTBScholarEventPerson");
            }
            else if(action.equals("ALScholar_1")){
                // Portrait steps queue in call order. The true argument seems to start a fresh
                // sequence, and later calls with false append to it.
                Alpha.getController().Action_HoldOneFrame(CTBCharaPortraitsManager.CharaFelling.SPECIAL, null, true,"_lie0",12);
                Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
                Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, CTBCharaPortraitsManager.CharaFelling.SMILE, false, "CTB_Chara02_sad_laughspeak");
            }
            else if(action.equals("ALScholar_2")){
                Alpha.getController().Action_HoldOneFrame(CTBCharaPortraitsManager.CharaFelling.SAD, null, true,"_blink1",12);
                Alpha.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.DEFAULT, null, false);
                Alpha.getController().Action_HoldOneFrame(CTBCharaPortraitsManager.CharaFelling.ANGRY, null, false,"_blink0",12);
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, CTBCharaPortraitsManager.CharaFelling.SMILE, false);
            }
            else if(action.equals("ALScholar_3")){
                // Starts the research request and marks the character as important under a reason
                // tag that ALScholarCheck clears when a ship is found.
                Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBALScholarResearch", true);
                Misc.makeImportant(Alpha.getPerson(), "bringALS");
            }
            else if(action.equals("ALScholarCheck")){
                // Set when a matching ship is found. A base hull id of "AL_scholar" matches any
                // variant of that hull.
                boolean has = false;
                // The storage submarket, if any, is searched before the player fleet. A match there
                // fires CTBALSResearchStorage and returns at once, so the fleet is never checked.
                List<FleetMemberAPI> StorageShips = Alpha.getPerson().getMarket().getSubmarket("storage") == null ? new ArrayList<FleetMemberAPI>() : (Alpha.getPerson().getMarket().getSubmarket("storage")).getCargo().getMothballedShips().getMembersListCopy();
                for(FleetMemberAPI mbr : StorageShips){
                    // Null members are skipped rather than allowed to throw on the hull lookup.
                    if(mbr == null)continue;
                    if(mbr.getHullSpec().getBaseHullId().contentEquals("AL_scholar")){
                        // The found member is stored in the character's memory. The Storage and
                        // Fleet actions read it back to know which ship to remove.
                        Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBScholarResearchMember", mbr);
                        if(mbr.needsRepairs()){
                            mbr.getRepairTracker().performRepairsFraction(mbr.getRepairTracker().computeRepairednessFraction());
                        }
                        has = true;
                        break;
                    }
                }
                if(has){
                    FireAll.fire(ruleId, dialog, memoryMap, "CTBALSResearchStorage");
                    return true;
                }
                // The list variable is reused for the player fleet's members. This code is reached
                // only when storage had no match.
                StorageShips = Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy();
                for(FleetMemberAPI mbr : StorageShips){
                    if(mbr == null)continue;
                    if(mbr.getHullSpec().getBaseHullId().contentEquals("AL_scholar")){
                        Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBScholarResearchMember", mbr);
                        if(mbr.needsRepairs()){
                            mbr.getRepairTracker().performRepairsFraction(mbr.getRepairTracker().computeRepairednessFraction());
                        }
                        has = true;
                        break;
                    }
                }
                // In dev mode a missing ship is made up from a fresh variant so the storyline can
                // be tested. That member is in no fleet or storage.
                if((!has) && Global.getSettings().isDevMode()){
                    has = true;
                    FleetMemberAPI mbr = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "AL_scholar_Attack");
                    Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBScholarResearchMember", mbr);
                }
                if(has){
                    // The important marker is cleared only on the fleet path. After a storage
                    // match the method returns early, above, without clearing it.
                    Misc.makeUnimportant(Alpha.getPerson(), "bringALS");
                    FireAll.fire(ruleId, dialog, memoryMap, "CTBALSResearchFleet");
                    return true;
                }
                // Only reached with has still false, so the speak call always gets false here.
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, has);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_10", true));

                return true;
            }
            else if(action.equals("ALScholarStorage")){
                FleetMemberAPI mbr = (FleetMemberAPI)(Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember"));
                // Removes the remembered ship from the market's storage. The storage submarket
                // exists here because the check found the ship there.
                Alpha.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().removeFleetMember(mbr);
                FireAll.fire(ruleId, dialog, memoryMap, "CTBALSResearchStart");
            }
            else if(action.equals("ALScholarFleet")){
                FleetMemberAPI mbr = (FleetMemberAPI)(Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember"));
                // The fleet path shows a loss line. The storage path above removes the ship
                // without any text.
                Global.getSector().getPlayerFleet().getFleetData().removeFleetMember(mbr);
                AddRemoveCommodity.addFleetMemberLossText(mbr, dialog.getTextPanel());
                FireAll.fire(ruleId, dialog, memoryMap, "CTBALSResearchStart");
            }
            
            else if(action.equals("ALScholarStart")){
                // Research lasts 120 + (int)(random*120) days, from 120 to 239, or 3 days in dev
                // mode. The runner gets the key that ALScholarFinish and Conversation10 later
                // clear.
                int days = 120 + (int)(Math.random()* 120);
                if(Global.getSettings().isDevMode()){
                    days = 3;
                }
                CTBObjRunner.getInstance().putCommodityToStorageDelay(dialog.getInteractionTarget().getMarket(),
                            "Memory", "$CTB_AlphaALSResearchComplete", 0, days);
            }
            else if(action.equals("ALSCheckTenshi")){
                // The result path depends on a flag in the player fleet's memory, not on a check
                // of the fleet's members.
                if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBPlayerFleetHasTenshi")){
                    FireAll.fire(ruleId, dialog, memoryMap, "CTBALSCompleteHasTenshi");
                }
                else{
                    FireAll.fire(ruleId, dialog, memoryMap, "CTBALSCompleteNoTenshi");
                }
            }
            else if(action.equals("ALSTenshiConversation1")){
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, CTBCharaPortraitsManager.CharaFelling.SMILE, true);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_11A", false)
                                + Alpha.getPerson().getName().getFirst()+textManager.GenerateRandomTexts("Alrina_SA_11B", false));
                PersonAPI Tenshi = CTBScholarBarEvent.getTenshi();
                dialog.getVisualPanel().showSecondPerson(Tenshi);
                // The companion flag is cleared as soon as the companion appears in the scene, so
                // the Tenshi path can't be taken twice.
                Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().unset("$CTBPlayerFleetHasTenshi");
                dialog.getTextPanel().addPara("\""+Tenshi.getName().getFirst()+"。\"", CTBScholarBarEvent.TenshiColor);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_01", true), CTBScholarBarEvent.TenshiColor);
            }
            else if(action.equals("ALSTenshiConversation2")){
                // Creates the storage submarket if it is missing. Conversation3 and NoTenshi2
                // assume it exists.
                if(Alpha.getPerson().getMarket().getSubmarket("storage") == null){
                    (Alpha.getPerson().getMarket()).addSubmarket("storage");
                }
                // The original research ship goes back into storage. The stored member is then
                // replaced with a new apprentice ship, which the next step delivers.
                FleetMemberAPI mbr = (FleetMemberAPI)(Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember"));
                (Alpha.getPerson().getMarket()).getSubmarket("storage").getCargo().getMothballedShips().addFleetMember(mbr);
                mbr = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_apprentice_Standard");
                Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBScholarResearchMember",mbr);
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_12", true));
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_02", true),CTBScholarBarEvent.TenshiColor);
            }
            else if(action.equals("ALSTenshiConversation3")){
                dialog.getVisualPanel().hideSecondPerson();
                dialog.getVisualPanel().hideFirstPerson();
                FleetMemberAPI mbr = (FleetMemberAPI)(Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember"));
                // The apprentice stored in the previous step is added to storage and shown, and
                // then the memory key is cleared. This relies on Conversation2 having run first.
                Alpha.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().addFleetMember(mbr);
                dialog.getVisualPanel().showFleetMemberInfo(mbr);
                Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBScholarResearchMember");
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_13A", true));
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_13B", true));
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_13C", false));
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_03", true),CTBScholarBarEvent.TenshiColor);
            }
            else if(action.equals("ALSTenshiConversation4")){
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_14", false));
            }
            else if(action.equals("ALSTenshiConversation5")){
                dialog.getVisualPanel().showPersonInfo(Alpha.getPerson(), false);
                dialog.getVisualPanel().showFirstPerson();
                dialog.getVisualPanel().showSecondPerson(CTBScholarBarEvent.getTenshi());
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_04", true),CTBScholarBarEvent.TenshiColor);
            }
            else if(action.equals("ALSTenshiConversation6")){
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_05", true),CTBScholarBarEvent.TenshiColor);
                // Freezes the portrait on a sad-laugh frame for a long pause. Conversation9
                // releases it with a zero pause.
                Alpha.getController().setPause(1000f, false,Alpha.getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SAD, "_laugh0"));
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_15", true));
            }
            else if(action.equals("ALSTenshiConversation7")){
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_06", true),CTBScholarBarEvent.TenshiColor);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_07", true),CTBScholarBarEvent.TenshiColor);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_08", true),CTBScholarBarEvent.TenshiColor);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_09", true),CTBScholarBarEvent.TenshiColor);
            }
            else if(action.equals("ALSTenshiConversation8")){
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_10", true),CTBScholarBarEvent.TenshiColor);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_11", true),CTBScholarBarEvent.TenshiColor);
            }
            else if(action.equals("ALSTenshiConversation9")){
                Alpha.getController().setPause(0f, false, null);
                Alpha.getController().Action_Laugh(CTBCharaPortraitsManager.CharaFelling.SAD,CTBCharaPortraitsManager.CharaFelling.SAD, true);
                Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, CTBCharaPortraitsManager.CharaFelling.SMILE, false, "CTB_Chara02_sad_laughspeak");
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_16", true));
            }
            else if(action.equals("ALSTenshiConversation10")){
                // Ends the companion scene by hiding the second portrait before the closing lines.
                dialog.getVisualPanel().hideSecondPerson();
                Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, null, true, "CTB_Chara02_sad_laughspeak");
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_17", true));
                Alpha.getController().Action_HoldOneFrame(CTBCharaPortraitsManager.CharaFelling.SPECIAL, null, true, "_lie0", 3);
                Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
                Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_18", true));
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                Alpha.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                Alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, CTBCharaPortraitsManager.CharaFelling.SMILE, false);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_19", true));
                // The completion key is cleared from both sector and person memory, matching
                // ALScholarFinish, so either ending closes the research.
                Global.getSector().getMemoryWithoutUpdate().unset("$CTB_AlphaALSResearchComplete");
                Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTB_AlphaALSResearchComplete");
                // Both endings add the same sale tag. Only ALScholarFinish also moves the scholar
                // event to its fourth state.
                CTBBarShopEvent.addSaleTag("AL_Tenshi");
                Misc.makeUnimportant(Alpha.getPerson(),"ctb_alphaALS");
            }
            else if(action.equals("ALScholarNoTenshi1")){
                // The no-companion path runs the same two steps as Conversation2 and Conversation3
                // without dialogue. It returns the original ship, then stores and shows the
                // apprentice.
                if(Alpha.getPerson().getMarket().getSubmarket("storage") == null){
                    (Alpha.getPerson().getMarket()).addSubmarket("storage");
                }
                FleetMemberAPI mbr = (FleetMemberAPI)(Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember"));
                Alpha.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().addFleetMember(mbr);
                mbr = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_apprentice_Standard");
                Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBScholarResearchMember",mbr);
            }
            else if(action.equals("ALScholarNoTenshi2")){
                dialog.getVisualPanel().hideFirstPerson();
                FleetMemberAPI mbr = (FleetMemberAPI)(Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember"));
                Alpha.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().addFleetMember(mbr);
                dialog.getVisualPanel().showFleetMemberInfo(mbr);
                Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBScholarResearchMember");
            }
            else if(action.equals("ALScholarFinish")){
                // Restores the character's portrait, which NoTenshi2 hid, before the storyline's
                // closing state is set.
                dialog.getVisualPanel().showPersonInfo(Alpha.getPerson(), false);
                dialog.getVisualPanel().showFirstPerson();
                Global.getSector().getMemoryWithoutUpdate().unset("$CTB_AlphaALSResearchComplete");
                Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTB_AlphaALSResearchComplete");
                Misc.makeUnimportant(Alpha.getPerson(),"ctb_alphaALS");
                CTBBarShopEvent.addSaleTag("AL_Tenshi");
                CTBScholarBarEvent.setState(CTBScholarBarEvent.State.FOURTH);
            }
            else if(action.equals("makeKnowMother")){
                // The station intel is read from sector memory and told how long it stays known.
                // If no intel is stored but the station is still alive, an error line is shown
                // instead.
                if(Global.getSector().getMemoryWithoutUpdate().contains("$CTBMotherIntel")){
                    CTBMotherStationIntel intel = (CTBMotherStationIntel)(Global.getSector().getMemoryWithoutUpdate().get("$CTBMotherIntel"));
                    intel.knowMother(1800000);
                }
                else if(CTBMotherStationIntel.isStationStillAlive()){
                    dialog.getTextPanel().addPara("未知错误，找不到余烬空间站的Intel");
                }
            }
        }

        // Every action, including an unknown name, reports success. Only ALScholarCheck returns
        // early, and it also returns true.
        return true;
    }


}
