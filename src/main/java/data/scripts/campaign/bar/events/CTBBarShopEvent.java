/*
 * Runs a bar encounter in which a recurring trader character sells commodities, weapons,
 * blueprints and one-off special items, all through one optionSelected state machine keyed by
 * OptionId. Stock rows come from a shop spreadsheet merged across mods, plus any weapon or
 * commodity spec tagged ctb_bar_shop. They are filtered by a set of sale tags (basic, lv1 to lv10
 * and unlock tags) and kept in shared event data so they last between visits. The relationship
 * with the trader sets the shop-level tags, the rolls that reveal locked items and the
 * special-item offers, and most per-visit flags live in that character's memory. regen, called
 * from addPromptAndOption, must run before init, because it sets mainperson, person and market,
 * which every dialog branch reads. Static helpers let other code close the shop, refuse service
 * for some days, or mark the trader as very friendly.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoPickerListener;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventWithPerson;
import com.fs.starfarer.api.impl.campaign.rulecmd.AddRemoveCommodity;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class CTBBarShopEvent extends BaseBarEventWithPerson {
    /**
     * Forces the event to appear once more than 120 days have passed since the timestamp stored
     * under the shop timer key in the trader's memory. Only when that key is absent does it fall
     * back to a flag in the mission event's data, and it shows the event only when that flag is
     * true. A recent timestamp, or a missing or false flag, leaves the normal offer rules in
     * charge.
     */
    public boolean isAlwaysShow(){
        if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().get("$CTB_Bar_Event_Shop_Timer") != null) {
            float days = Global.getSector().getClock().getElapsedDaysSince(CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().getLong("$CTB_Bar_Event_Shop_Timer"));
            if (days>120f) {
                return true;
            }
        }else if (CTBBarMissionEvent.getEventData("ExerelinStart") != null){
            if ((boolean) CTBBarMissionEvent.getEventData("ExerelinStart")) {
                return true;
            }
        }
        return false;
    }
    /**
     * Every dialog step. optionSelected ignores option data that is not one of these. BUY_1 to
     * BUY_5 and HANDOVER_1 to HANDOVER_5 are the five slots of a paged list and are looked up by
     * name in the static block, so renaming them makes valueOf throw during class initialisation.
     */
    public enum OptionId {
        INIT, BUY_1,BUY_2,BUY_3,BUY_4,BUY_5,LAST_PAGE,NEXT_PAGE,
        READY_TO_SHOPPING,END_INIT, END_TO_MISSION,END_FINISH,BUY_COMMODITY,BUY_WEAPON,BUY_COMMODITY_CONFIRM,BUY_COMMODITY_PAY,BUY_BP,BUY_CONFIRM,LEAVE,END_FINISH_REFUSE,LEAVE_SET_TIMER,
        FIX_REL_START,FIX_REL_01,FIX_REL_02,FIX_REL_03,FIX_REL_04,FIX_REL_HANDOVER,FIX_REL_ABORT,FIX_REL_ABORTA,
        HANDOVER_1,HANDOVER_2,HANDOVER_3,HANDOVER_4,HANDOVER_5,HANDOVER_LAST_PAGE,HANDOVER_NEXT_PAGE,HANDOVER_CONFIRM,HANDOVER_CONFIRM_NEXT,HANDOVER_CONFIRM_NEXT2,
        AL_TENSHI_QUEST,CHAT,NO_CONTINUE,ACCEPT_SPECIAL,REFUSE_SPECIAL
    }

    /**
     * Decides which cargo call adds a bought row (commodity, weapon, fighter wing or special item)
     * and how the row's name and default price are looked up.
     */
    public static enum TradeType{
        Fighter,Commodity,Weapon,SpecialItem
    }

    /**
     * Maps a slot number to its option: 1 to 5 for the visible rows of the current page, -1 for
     * the previous page and 999 for the next page. The blueprint list uses this map, and
     * ShipHandover_Options does the same job for the ship handover list.
     */
    private static final Map<Integer, OptionId> Commodities_Options = new HashMap<Integer, OptionId>();
    private static final Map<Integer, OptionId> ShipHandover_Options = new HashMap<Integer, OptionId>();

    /**
     * Pool for the rare special-item offer. Every entry is added with weight 1, so each pick is
     * uniform. The prices are flat credit amounts charged as they stand, without the trader's
     * price multipliers that getCost applies.
     */
    private static final WeightedRandomPicker<SaleSpecialItemData> OnSale_Specials = new WeightedRandomPicker<SaleSpecialItemData>();

    /**
     * Mod ids whose spreadsheet rows readData skips even when that mod is enabled.
     */
    private static final Set<String> Banned_Mods = new HashSet<String>();

    static {
        // valueOf builds BUY_1 to BUY_5 from their names, so each of those constants must exist or
        // class initialisation fails.
        for (int i = 1; i <= 5; i++) {
            Commodities_Options.put(i, OptionId.valueOf("BUY_"+i));
        }
        Commodities_Options.put(-1,OptionId.LAST_PAGE);
        Commodities_Options.put(999,OptionId.NEXT_PAGE);
        for (int i = 1; i <= 5; i++) {
            ShipHandover_Options.put(i, OptionId.valueOf("HANDOVER_"+i));
        }
        ShipHandover_Options.put(-1,OptionId.HANDOVER_LAST_PAGE);
        ShipHandover_Options.put(999,OptionId.HANDOVER_NEXT_PAGE);
        // Every entry passes an empty param, which creatData turns into a null item parameter.
        OnSale_Specials.add(new SaleSpecialItemData("corrupted_nanoforge","",80000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("pristine_nanoforge","",300000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("synchrotron","",400000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("orbital_fusion_lamp","",250000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("coronal_portal","",450000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("mantle_bore","",160000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("catalytic_core","",220000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("soil_nanites","",100000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("biofactory_embryo","",200000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("fullerene_spool","",280000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("plasma_dynamo","",180000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("cryoarithmetic_engine","",350000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("drone_replicator","",90000),1f);
        OnSale_Specials.add(new SaleSpecialItemData("dealmaker_holosuite","",240000),1f);

    }

    /**
     * Sale tags are stored as a Set under this key inside the shop's event data bag. addSaleTag
     * calls setEventData only when no set exists yet; after that it adds to the set that
     * getEventData returns.
     */
    public static final String BarShopEventTagKey = "$CTB_Bar_Event_Shop_Tags";
    /**
     * Plain tag that checkShopLevel swaps for AL_Tenshi_lv7 once the relationship passes 0.35, and
     * swaps back at or below that value.
     */
    public static final String AL_TenshiSaletag = "AL_Tenshi";

    /**
     * Creates the tag set holding just this tag on first use; otherwise adds the tag to the stored
     * set. Adding a tag that is already there has no effect.
     */
    public static void addSaleTag(String tag){
        if (CjyToolClass.getEventData(BarShopEventTagKey,BarShopEventDataKey) == null) {
            Set<String> tags = new HashSet<String>();
            tags.add(tag);
            CjyToolClass.setEventData(BarShopEventTagKey,tags,BarShopEventDataKey);
        }else{
            Set<String> tags = (Set<String>)CjyToolClass.getEventData(BarShopEventTagKey,BarShopEventDataKey);
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
        }
    }

    /**
     * Returns null, not an empty set, while no tag set has been stored. Once an instance has been
     * constructed the set exists, because the constructor adds basic.
     */
    public static Set<String> getSaleTag(){
        if (CjyToolClass.getEventData(BarShopEventTagKey,BarShopEventDataKey) == null) {
            return null;
        }
        return (Set<String>)CjyToolClass.getEventData(BarShopEventTagKey,BarShopEventDataKey);
    }

    /**
     * An empty tag never counts as held. The tag set must already exist, since getSaleTag returns
     * null before the first tag is added or removed.
     */
    public static boolean hasSaleTag(String tag){
        if (tag.isEmpty()) {
            return false;
        }
        return getSaleTag().contains(tag);
    }

    /**
     * When no set exists yet it stores an empty one instead, so a removal also sets up storage.
     * Removing a tag that is not held does nothing.
     */
    public static void removeSaleTag(String tag){
        if (CjyToolClass.getEventData(BarShopEventTagKey,BarShopEventDataKey) == null) {
            Set<String> tags = new HashSet<String>();
            CjyToolClass.setEventData(BarShopEventTagKey,tags,BarShopEventDataKey);
        }else{
            Set<String> tags = (Set<String>)CjyToolClass.getEventData(BarShopEventTagKey,BarShopEventDataKey);
            tags.remove(tag);
        }
    }

    /**
     * Locked weapon and commodity rows keyed by item id, filled by readData from rows with
     * is_locked set. Outside dev mode a later row with the same id does not replace the first.
     */
    private final Map<String,LockedItemData> LockedItems = new HashMap<String,LockedItemData>();
    /**
     * Built lazily from LockedItems on the first checkLockedItem call and holds only entries whose
     * unlock tag is not yet held. Entries found to be already unlocked are removed as they are
     * drawn. No code on this instance sets it back to null, so it is never rebuilt.
     */
    private WeightedRandomPicker<LockedItemData> LockedItemsPicker = null;

    /**
     * Item chosen by the last successful checkLockedItem and waiting to be revealed in the CHAT
     * branch. CHAT clears it after the reveal, and regen clears it when the market changes.
     */
    private LockedItemData unlockingItem = null;

    /**
     * Fixed offer for one special item at a flat credit price. The chosen instance is stored in
     * the trader's memory as the current offer, so it lasts across dialogs until regen clears it
     * on a market change.
     */
    private static class SaleSpecialItemData{
        final String id;
        final String param;
        final int price;
        public SaleSpecialItemData(String id,String param,int price){
            this.id = id;
            this.param = param;
            this.price = price;
        }

        public String getId() {
            return id;
        }
        /**
         * An empty param becomes a null item parameter; any other value is passed through as the
         * item's data string.
         */
        public SpecialItemData creatData(){
            if (param.isEmpty()) {
                return new SpecialItemData(id,null);
            }
            return new SpecialItemData(id,param);
        }

        public int getPrice() {
            return price;
        }

        /**
         * Only ids containing nanoforge are ever held back. They stay off the offer while a
         * mission stage is recorded that differs from CTB_Mission_Stage5, and while the mission
         * data holds any value under the nanoforge-market key. A missing stage entry does not
         * block the offer by itself. Every other item always counts as unlocked.
         */
        public boolean isUnlocked(){
            if (id.contains("nanoforge")) {
                if (CTBBarMissionEvent.getEventData("$CTB_Bar_Mission_Event_State") != null) {
                    if (!((String)CTBBarMissionEvent.getEventData("$CTB_Bar_Mission_Event_State")).contentEquals("CTB_Mission_Stage5")) {
                        return false;
                    }
                }
                if (CTBBarMissionEvent.getEventData("CTBNeedNanoFrogeMarket") != null) {
                    return false;
                }
            }
            return true;
        }
    }
    /**
     * Spreadsheet row held back until the trader reveals it in chat. It is an inner class because
     * shouldUnlock reads the event's current market and getText adds to the event's unlock lists.
     */
    private class LockedItemData{
        final String Id;
        final float unlockRel;
        final String tag;
        final String type;
        final String Require;
        final String unlockTextId;
        public LockedItemData(String weaponId , float needRel,String tag,String type,String Require,String unlockTextId){
            this.Id = weaponId;
            this.unlockRel = needRel;
            this.tag = tag;
            this.type = type;
            this.Require = Require;
            this.unlockTextId = unlockTextId;
        }

        /**
         * Fails when a required tag is set and not held. An AI core id gets one roll per visit,
         * which passes with chance 0.5, or 0.15 when the market is not the player's and the core
         * is illegal there. An item that gets past these checks passes only if rel is at least
         * unlockRel; for example, rel 0.3 against unlockRel 0.25 passes and rel 0.2 fails.
         */
        public boolean shouldUnlock(float rel){
            if(!Require.isEmpty()){
                if (!hasSaleTag(Require)) {
                    return false;
                }
            }
            boolean nomore = false;
            if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().getBoolean("$NoSellAICore")) {
                nomore = true;
            }
            if (Id.contains("alpha_core") || Id.contains("beta_core") || Id.contains("gamma_core")) {
                if (nomore) {
                    return false;
                }
                float chance = 0.5f;
                if(!market.getFactionId().equals("player") && market.isIllegal(Id)){
                    chance = 0.15f;
                }
                // Set before the roll, so a failed roll, or a relationship too low for the final
                // check, still uses up the visit's one AI core chance. regen sets the flag back to
                // false only when the market changes.
                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$NoSellAICore", true);
                if (Math.random() > chance) {
                    return false;
                }

            }
            return rel >= unlockRel;
        }

        /**
         * Adds the row's unlock tag to the sale tags. That makes stock rows carrying that tag
         * eligible on the next initCommodities pass, and makes checkLockedItem treat this item as
         * already unlocked. A null or empty tag adds nothing.
         */
        public void unLock(){
            if (tag != null) {
                if(!tag.isEmpty()) {
                    addSaleTag(tag);
                }
            }
        }
        public String getTag() {
            return tag;
        }

        public String getId() {
            return Id;
        }
        /**
         * Draws a random line for unlockTextId. It falls back to the DefaultUnlockItemText pool
         * when the result contains the marker string checked here or when the id is empty.
         */
        private String getText(){
            String text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(unlockTextId,true);
            if (text.contains("文本不存在") || unlockTextId.isEmpty()) {
                text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("DefaultUnlockItemText",true);
            }
            return text;
        }
        /**
         * Shows a one-item cargo preview of the unlocked item, then its reveal line. As a side
         * effect it queues the item into the trader's unlock list for its type, which is what
         * makes BUY_WEAPON or BUY_COMMODITY offer one extra unit of it. An empty type shows and
         * queues nothing; a type other than Weapon or Commodity shows an empty cargo preview.
         */
        public void getText(TextPanelAPI text){
            if (!type.isEmpty()) {
                TooltipMakerAPI info = text.beginTooltip();
                CargoAPI cargo = Global.getFactory().createCargo(true);
                switch (type) {
                    case "Weapon":
                        cargo.addWeapons(Id, 1);
                        setUnlockingWeapon(Id);
                        break;
                    case "Commodity":
                        cargo.addCommodity(Id, 1f);
                        setUnlockingCommodities(Id);
                        break;
                }
                info.showCargo(cargo,1,true,10f);
                text.addTooltip();
                text.addPara(getText());
            }
        }
    }

    /**
     * Timestamp key in the trader's memory that starts a 20-day cool-down after the per-visit
     * unlock cap is reached.
     */
    private static final String unlockWeaponTimerKey = "$LastUnlockWeaponTime";
    /**
     * Decides whether chat should show a special-item offer. It refuses while $NoSellSpecial is
     * set, within 120 days of the last purchase, or when the relationship is below 1; dev mode
     * skips the delay and the relationship check. An offer already stored is shown again.
     * Otherwise a roll against a stored chance, starting at 0.15, either picks an item and resets
     * the chance to 0.15, or fails and raises it by 0.05. For example, two failed visits take it
     * from 0.15 to 0.25.
     */
    private boolean checkSpecialItemSale(float rel){
        boolean Dev = Global.getSettings().isDevMode();
        if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().getBoolean("$NoSellSpecial")) {
            return false;
        }
        float days = 120f;
        if (Dev) {
            days = -1;
        }
        if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().contains("$NoSellSpecialDelay")) {
            if (Global.getSector().getClock().getElapsedDaysSince(CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().getLong("$NoSellSpecialDelay")) < days) {
                return false;
            }
        }
        // Outside dev mode an offer needs a relationship of at least 1.
        if (rel < 1f && !Dev) {
            return false;
        }
        if(getSaleSpecialItem() != null){
            return true;
        }else{
            float chance;
            if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().contains("$SaleSpecialChance")) {
                chance = CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().getFloat("$SaleSpecialChance");
            }else{
                chance = 0.15f;
            }
            if (Math.random() < chance|| Dev) {
                boolean get = false;
                // Up to ten draws from the uniform pool. Nanoforge entries that are still held
                // back are skipped, so if every draw lands on one, no offer is made and the
                // visit's block flag is set.
                for (int i = 0; i < 10; i++) {
                    SaleSpecialItemData data = OnSale_Specials.pick();
                    if (!data.isUnlocked()) {
                        continue;
                    }
                    setSaleSpecialItem(data);
                    get = true;
                    chance = 0.15f;
                    CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$SaleSpecialChance", chance);
                    break;
                }
                if (!get) {
                    CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$NoSellSpecial", true);
                }
                return get;
            }else{
                // each failed roll raises the chance for the next visit
                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$NoSellSpecial", true);
                chance += 0.05f;
                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$SaleSpecialChance", chance);
                return false;
            }
        }
    }

    /**
     * The timer key holds a timestamp. LEAVE_SET_TIMER and a refusal write it to sector memory,
     * which shouldShowAtMarket and regen read; addPromptAndOption writes it to the trader's
     * memory, which isAlwaysShow reads.
     */
    public static final String BarShopEventTimerKey = "$CTB_Bar_Event_Shop_Timer";
    public static final String BarShopEventKey = "$CTB_Bar_Event_Shop";
    /**
     * Holds the map from picked item id to quantity between the cargo picker and the confirm and
     * pay steps.
     */
    public static final String BarShopEventBuyActionKey = "$CTB_Bar_Event_Shop_Buying";
    /**
     * Name of the event data bag passed to every getEventData, setEventData and unsetEventData
     * call in this class.
     */
    public static final String BarShopEventDataKey = "$CTB_Bar_Event_Shop_data";
    /**
     * Stores the current offer in the trader's memory. Passing null makes getSaleSpecialItem
     * return null, which regen does on a market change.
     */
    private void setSaleSpecialItem(SaleSpecialItemData data){
        CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$OnSaleSpecialItem",data);
    }

    /**
     * Returns the offer stored by setSaleSpecialItem, or null when the key is absent.
     */
    private SaleSpecialItemData getSaleSpecialItem(){
        if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().contains("$OnSaleSpecialItem")) {
            return (SaleSpecialItemData) CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().get("$OnSaleSpecialItem");
        }
        return null;
    }

    /**
     * Decides whether chat should reveal a locked item. It refuses during a 20-day cool-down, and
     * once two unlocks have happened at this market it starts that cool-down and refuses; dev mode
     * uses no cool-down and a cap of 999. An item already chosen is kept. Otherwise up to 20 draws
     * look for an item whose tag is not yet held and whose shouldUnlock passes.
     */
    private boolean checkLockedItem(float rel) {
        float delay = 20f;
        float maxtime = 2f;
        if (Global.getSettings().isDevMode()) {
            delay = -1f;
            maxtime = 999f;
        }
        if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().contains(unlockWeaponTimerKey)) {
            // In dev mode delay is -1, so the elapsed-days test never blocks.
            if(Global.getSector().getClock().getElapsedDaysSince(CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().getLong(unlockWeaponTimerKey))<delay){
                return false;
            }
        }
        if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().contains("$LastUnlockWeaponTimeNum")) {
            // While the count stays at or above the cap, each check made after a cool-down has
            // ended starts a new one. For example, CHAT sets the count to 5 when nothing is found,
            // which is above the cap of 2, so the next check starts a 20-day wait.
            if(CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().getInt("$LastUnlockWeaponTimeNum")>=maxtime){
                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set(unlockWeaponTimerKey,Global.getSector().getClock().getTimestamp());
                return false;
            }
        }
        // A chosen item stays until CHAT reveals it or regen clears it, so repeated checks keep
        // returning true for the same item.
        if (unlockingItem != null) {
            return true;
        }

        if (LockedItemsPicker == null) {
            LockedItemsPicker = new WeightedRandomPicker<LockedItemData>();
            for (LockedItemData data : LockedItems.values()) {
                if (!hasSaleTag(data.getTag())) {
                    LockedItemsPicker.add(data);
                }
            }
        }
        if (LockedItemsPicker.isEmpty()) {
            return false;
        }else {
            Set<LockedItemData> rm = new HashSet<LockedItemData>();
            boolean get = false;
            // Twenty draws with replacement. An entry that fails shouldUnlock stays in the picker
            // and may be drawn again, and an AI core entry uses up the visit's single core roll
            // the first time it is drawn.
            for (int i = 0; i < 20; i++) {
                LockedItemData data = LockedItemsPicker.pick();
                if (hasSaleTag(data.getTag())) {
                    rm.add(data);
                } else if (data.shouldUnlock(rel)) {
                    unlockingItem = data;
                    get = true;
                    break;
                }
            }
            // Entries whose tag is already held are dropped so that later checks stop drawing
            // them.
            if (!rm.isEmpty()) {
                for (LockedItemData id : rm) {
                    LockedItemsPicker.remove(id);
                }
            }
            if (get) {
                return true;
            }else{
                return false;
            }
        }
    }
    /**
     * Registers the mission bar event creator with the bar event manager unless a creator of that
     * class is already registered, so a second call has no effect.
     */
    public static void CreatMissionEvent(){
        BarEventManager manager = BarEventManager.getInstance();
        if (!manager.hasEventCreator(CTBBarMissionEventCreator.class)) {
           manager.addEventCreator(new CTBBarMissionEventCreator());
        }
    }
    /**
     * Length in days of the window in which shouldShowAtMarket hides the event after the sector
     * timer is set. A refusal sets it to 3, and a normal goodbye sets it to 15 to 59 through
     * (int)(15 + random * 45).
     */
    private float tm = 3f;
    /**
     * Lower edge of that window. At -1, every elapsed time below tm hides the event.
     * LEAVE_SET_TIMER sets it to 2, so the event stays visible for the first two days after
     * leaving, and shouldShowAtMarket resets it to -1 the first time it hides the event.
     */
    private float npc_leave_delay = -1f;
    /**
     * Factions whose markets never show the shop; shouldShowAtMarket checks this last.
     */
    private static final Set<String> IgnoreFactions = new HashSet<>();
    static{
        IgnoreFactions.add("pirates");
        IgnoreFactions.add("ctb_rebel");
        IgnoreFactions.add("luddic_church");
        IgnoreFactions.add("luddic_path");
        IgnoreFactions.add("ix_battlegroup");
        IgnoreFactions.add("ix_core");
    }
    /**
     * Trader character wrapper, set in regen from the shared character registry and read by nearly
     * every dialog branch.
     */
    public CTBEventPersonData mainperson;
    /**
     * Companion shown during the relationship repair scene. FIX_REL_HANDOVER falls back to
     * mainperson when none is set, and the branches compare its id with $CTB_Chara_alpha to tell
     * the two cases apart.
     */
    public CTBEventPersonData secondperson;
    /**
     * Makes sure the basic tag exists, plus blueprint in dev mode, before building stock, because
     * initCommodities keeps only rows whose tag is held. Passing true rereads the spreadsheet, so
     * each new instance replaces the stored full list.
     */
    public CTBBarShopEvent() {
        addSaleTag("basic");
        if (Global.getSettings().isDevMode()) {
            addSaleTag("blueprint");
        }
        initCommodities(true);
    }

    /**
     * Hides the event inside the leave window (see tm and npc_leave_delay), while a close period
     * from CloseShop is active, and at markets of ignored factions. An expired close record is
     * removed here, so this check both reads and cleans up that data. For example, after a 10-day
     * close the record is unset at 11 elapsed days and the event can show again.
     */
    public boolean shouldShowAtMarket(MarketAPI market) {
        if(!super.shouldShowAtMarket(market)) return false;
        if(Global.getSector().getMemoryWithoutUpdate().get("$CTB_Bar_Event_Shop_Timer")!= null){
            float days = Global.getSector().getClock().getElapsedDaysSince((long) Global.getSector().getMemoryWithoutUpdate().get("$CTB_Bar_Event_Shop_Timer"));
            // Example: after LEAVE_SET_TIMER with tm 30 and npc_leave_delay 2, the event shows on
            // day 1, is hidden on day 5 (which resets the delay to -1), stays hidden until day 30,
            // and shows again after that.
            if (days < tm && days > npc_leave_delay) {
                npc_leave_delay = -1;
                return false;
            }
        }
        if (CjyToolClass.getEventData(BarShopEventCloseKey,BarShopEventDataKey) != null) {
            Map<String,Object> closedata = (Map<String,Object>)CjyToolClass.getEventData(BarShopEventCloseKey,BarShopEventDataKey);
            if (!closedata.isEmpty()) {
                // CloseShop stores days as an Integer and timestamp as a Long, so these casts
                // match what was stored.
                int days = (int) closedata.get("days");
                long timestamp = (long) closedata.get("timestamp");
                if (Global.getSector().getClock().getElapsedDaysSince(timestamp)>days) {
                    CjyToolClass.unsetEventData(BarShopEventCloseKey,BarShopEventDataKey);
                }else{
                    return false;
                }
            }
        }
        return !IgnoreFactions.contains(market.getFactionId());
    }
    /**
     * Prepares the event for a market visit. Each call marks the greeting as a first visit and
     * turns the special-offer check back on, then restocks unless the sector shop timer is less
     * than 30 days old. Per-market state is reset only when the market differs from the last one:
     * the unlock candidate, the AI core and special flags, the unlock count, both unlock lists,
     * the stored offer and the random seed.
     */
    protected void regen(MarketAPI market) {
        // Builds the character registry when it does not exist yet, before getCharaGamma is read
        // below.
        if (Global.getSector().getMemoryWithoutUpdate().get("$CTB_Int_Charas") == null) {
            CjyToolClass.creatCharasPicker();
        }
        // Because this is set on every call, each prompt starts from the first-visit greeting
        // until READY_TO_SHOPPING or FIX_REL_START clears it.
        Global.getSector().getMemoryWithoutUpdate().set("$CTB_Bar_Event_Shop_first",true);
        CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$SellSpecial_first",true);

        if(Global.getSector().getMemoryWithoutUpdate().get("$CTB_Bar_Event_Shop_Timer")!= null){
            float days = Global.getSector().getClock().getElapsedDaysSince((long) Global.getSector().getMemoryWithoutUpdate().get("$CTB_Bar_Event_Shop_Timer"));
            if(days>30f){
                TraderAddCommodities();
            }
        }else{
            TraderAddCommodities();
        }
        mainperson = CjyToolClass.getCharaGamma();
        person = mainperson.getPerson();

        // Same market as last time: the per-market state below is kept, including any pending
        // unlock and the stored offer.
        if (this.market == market) return;
        unlockingItem = null;
        this.market = market;
        CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$NoSellAICore", false);
        CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$NoSellSpecial", false);
        CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$LastUnlockWeaponTimeNum",0);
        getUnlockingCommodities().clear();
        getUnlockingWeapons().clear();
        setSaleSpecialItem(null);
        // Seeds the random generator from the event seed plus the market id's hash, so each market
        // gets its own sequence.
        random = new Random(seed + market.getId().hashCode());
    }

    /**
     * Runs regen for the current market and resets the blueprint paging, then either shows a
     * refusal reason and adds no option, or offers the event. A refusal record whose days have
     * passed is deleted and its addTag is added to the special options list. The trader looks
     * angry below relationship -0.2 and smiles otherwise, and the prompt wording depends on
     * whether the trader's name is still unknown.
     */
    public void addPromptAndOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.addPromptAndOption(dialog, memoryMap);
        regen(dialog.getInteractionTarget().getMarket());
        Map<String,Object> refuseData = (Map<String,Object>) CjyToolClass.getEventData(BarShopEventRefuseKey,BarShopEventDataKey);
        liststart = 0;
        Blueprints.clear();
        if (refuseData != null) {
            if (!refuseData.isEmpty()) {
                int days = (int) refuseData.get("days");
                String Reason = (String) refuseData.get("close_reason");
                long timestamp = (long) refuseData.get("timestamp");
                String addTag = (String) refuseData.get("addTag");
                if (Global.getSector().getClock().getElapsedDaysSince(timestamp) > days) {
                    // The special options list must already exist at this point; INIT creates it
                    // the first time the dialog opens.
                    CjyToolClass.unsetEventData(BarShopEventRefuseKey, BarShopEventDataKey);
                    ((List<String>) CjyToolClass.getEventData(BarShopEventSpecialOptionKey, BarShopEventDataKey)).add(addTag);
                } else {
                    dialog.getTextPanel().addPara(Reason, Misc.getHighlightColor());
                    // With tm set to 3 and npc_leave_delay to -1, this timestamp hides the event
                    // for three days through shouldShowAtMarket.
                    Global.getSector().getMemoryWithoutUpdate().set(BarShopEventTimerKey, Global.getSector().getClock().getTimestamp());
                    npc_leave_delay = -1;
                    if (Global.getSettings().isDevMode()) {
                        tm = 3;
                    } else {
                        // (int)(3 + random * 1) always truncates to 3, the same as the dev-mode
                        // value.
                        tm = (int) (3 + Math.random() * 1);
                    }
                    return;
                }
            }
        }
        if (mainperson.getPerson().getRelToPlayer().getRel() < -0.2f) {
            mainperson.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.ANGRY);
        }else{
            mainperson.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.SMILE);
        }
        if(mainperson.isUnknow()) {
            dialog.getTextPanel().addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_addPromptAndOption_01",false));
            dialog.getOptionPanel().addOption(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_addPromptAndOption_02",false), this);
        }else{
            dialog.getTextPanel().addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_addPromptAndOption_03",false));
            dialog.getOptionPanel().addOption(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_addPromptAndOption_04",false), this);
        }
        // This copy in the trader's memory is the one isAlwaysShow reads.
        CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set(BarShopEventTimerKey,Global.getSector().getClock().getTimestamp());
    }

    /**
     * Rows currently in stock: the rows of the full list whose tag is held, with rolled
     * quantities. Also stored in event data under BarShopEventCommoditiesKey.
     */
    private List<OnSaleItemData> Commodities = new ArrayList<OnSaleItemData>();
    /**
     * Every loaded row, whatever its tag. The confirm and pay steps also search it, so an item
     * offered from an unlock list can still be priced and sold.
     */
    private final List<OnSaleItemData> AllCommodities = new ArrayList<OnSaleItemData>();
    /**
     * Blueprint rows for the paged BUY_BP list. It is cleared in addPromptAndOption and refilled
     * from Commodities when empty.
     */
    private final List<OnSaleItemData> Blueprints = new ArrayList<OnSaleItemData>();

    protected String getPersonFaction() {
        return "independent";
    }

    protected String getPersonRank() {
        return null;
    }

    protected String getPersonPost() {
        return null;
    }

    protected String getPersonPortrait() {
        return Global.getSettings().getSpriteName("intel","chara01");
    }

    protected FullName.Gender getPersonGender() {
        return FullName.Gender.FEMALE;
    }


    /**
     * List of string flags (FixRelOps, FixRelOps_1, ReleasePrisoner, SuperFrendly and any refusal
     * addTag) that steer INIT and the restock rate.
     */
    public static final String BarShopEventSpecialOptionKey = "$CTB_Bar_Event_Shop_SpecialOps";

    /**
     * If the trader faction's standing with the player is below -0.4 while the trader's personal
     * relationship is positive, the personal relationship is pulled down to -0.2. The INIT page is
     * then built, and only after that are the stock lists checked.
     */
    public void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.init(dialog, memoryMap);
        done = false;
        dialog.getVisualPanel().showPersonInfo(person);
        if (Global.getSector().getFaction("ctb_trader").getRelToPlayer().getRel() < -0.4f && mainperson.getPerson().getRelToPlayer().getRel() > 0) {
            mainperson.getPerson().getRelToPlayer().setRel(-0.2f);
        }
        optionSelected(null, OptionId.INIT);
        checkCommodities();

    }
    /**
     * Rebuilds stock from scratch when no stock list was ever stored. Otherwise, if either
     * in-memory list is empty, it takes the stored stock list, and if a list is still empty it
     * rebuilds, rereading the spreadsheet only in dev mode.
     */
    private void checkCommodities(){
        if (CjyToolClass.getEventData(BarShopEventCommoditiesKey,BarShopEventDataKey) == null) {
            initCommodities(true);
        }else{
            if (Commodities.isEmpty()||AllCommodities.isEmpty()) {
                Commodities = (List<OnSaleItemData>)CjyToolClass.getEventData(BarShopEventCommoditiesKey,BarShopEventDataKey);
                if(Commodities.isEmpty()||AllCommodities.isEmpty()) {
                    initCommodities(Global.getSettings().isDevMode());
                }
            }
        }
    }

    /**
     * Slot number (1 to 5) to the blueprint row shown in that slot on the current page; BUY_1 to
     * BUY_5 look it up here.
     */
    private final Map<Integer, OnSaleItemData> TradeMap = new HashMap<Integer, OnSaleItemData>();
    /**
     * Index of the first row on the current page. The blueprint and ship handover lists share it,
     * and each page link moves it by five.
     */
    private int liststart = 0;
    /**
     * Blueprint row chosen in BUY_1 to BUY_5 and sold in BUY_CONFIRM.
     */
    private OnSaleItemData commodity_ = null;

    public static final String BarShopEventCommoditiesKey = "$CTB_Bar_Event_Shop_Commodities";
    public static final String BarShopEventAllCommoditiesKey = "$CTB_Bar_Event_Shop_AllCommodities";
    // relation threshold -> shop level
    private static final Map<Float, Integer> level = new HashMap();
    static{
        // HashMap iteration order is not defined, so the code that reads this map compares against
        // every threshold and does not rely on the order.
        level.put(0.05f,1);
        level.put(0.1f,2);
        level.put(0.15f,3);
        level.put(0.2f,4);
        level.put(0.25f,5);
        level.put(0.3f,6);
        level.put(0.35f,7);
        level.put(0.4f,8);
        level.put(0.45f,9);
        level.put(0.5f,10);
    }
    /**
     * Both records are maps holding days and a timestamp; the refusal record also holds
     * close_reason and addTag.
     */
    public static final String BarShopEventCloseKey = "CTB_Bar_Event_Shop_Close";
    public static final String BarShopEventRefuseKey = "CTB_Bar_Event_Shop_Refuse";

    /**
     * Single dispatcher for every dialog page. It ignores non-OptionId data, clears the options,
     * works out shared values (player credits, the first-visit flag, holiday flags, whether the
     * mission offer is due), then fills text and options for the chosen step. Each page adds
     * options that point to the next OptionId, so state between steps lives only in fields, memory
     * and event data. Credits are read once at the top, so a step compares prices against the
     * balance before its own payment.
     */
    public void optionSelected(String optionText, Object optionData) {
        if(!(optionData instanceof OptionId)) return;
        if (mainperson!=null) {
            mainperson.checkRel();
        }
        Set<String> removes = new HashSet<String>();
        OptionId option = (OptionId) optionData;

        int price = 0;

        OptionPanelAPI options = dialog.getOptionPanel();
        TextPanelAPI text = dialog.getTextPanel();
        options.clearOptions();
        // Real-world calendar checks choose special greeting lines on a few holidays.
        boolean isAprilFoolsDay = false;
        boolean isNewYear = false;
        boolean isChristmas = false;
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        if (month == 4 && dayOfMonth == 1) {
            isAprilFoolsDay = true;
        }
        if (month == 1 && dayOfMonth ==  1) {
            isNewYear = true;
        }
        if (month == 12 && dayOfMonth == 25) {
            isChristmas = true;
        }
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
        CargoAPI TraderCargo = Global.getFactory().createCargo(true);
        int credits = (int) Global.getSector().getPlayerFleet().getCargo().getCredits().get();
        Color gold = Misc.getStoryOptionColor();
        boolean first = true;
        boolean AL_Tenshi_Quest = false;

        // The scholar flag in the trader's memory adds the extra quest option in INIT.
        AL_Tenshi_Quest = mainperson.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBScholarEventPerson");
        // On the very first call the flag does not exist, so first stays true and the flag is
        // created.
        if (Global.getSector().getMemoryWithoutUpdate().contains("$CTB_Bar_Event_Shop_first")) {
            first = Global.getSector().getMemoryWithoutUpdate().getBoolean("$CTB_Bar_Event_Shop_first");
        }else{
            Global.getSector().getMemoryWithoutUpdate().set("$CTB_Bar_Event_Shop_first",true);
        }
        // The mission offer needs the queen bee flag in the trader's memory, a relationship above
        // 0.2, a market not owned by ctb_trader or persean (dev mode skips this), and the beta
        // character on a ctb_trader market that has a primary entity. Only when all of these hold
        // does the flag's value decide.
        boolean mission=false;
        if (mainperson.getPerson().getMemoryWithoutUpdate().contains("$CTBQueenBeeEvent")) {
            if (mainperson.getPerson().getRelToPlayer().getRel() > 0.2f) {
                if (Global.getSettings().isDevMode() || (!market.getFactionId().contentEquals("ctb_trader") && !market.getFactionId().contentEquals("persean"))) {
                    if (CjyToolClass.getCharaBeta().getPerson().getMarket() != null && CjyToolClass.getCharaBeta().getPerson().getMarket().getPrimaryEntity() != null && CjyToolClass.getCharaBeta().getPerson().getMarket().getFactionId().equals("ctb_trader"))
                        mission = CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().getBoolean("$CTBQueenBeeEvent");
                }
            }
        }
        switch (option) {
            case INIT:
                // INIT creates the special options list on first use. When the list is empty, the
                // greeting depends on first, on whether the name is still unknown, and on the
                // trader's expression.
                List<String> specialOps = null;
                if (CjyToolClass.getEventData(BarShopEventSpecialOptionKey,BarShopEventDataKey) != null) {
                    specialOps = (List<String>)CjyToolClass.getEventData(BarShopEventSpecialOptionKey,BarShopEventDataKey);
                }else{
                    CjyToolClass.setEventData(BarShopEventSpecialOptionKey,new ArrayList<String>(),BarShopEventDataKey);
                }
                if (AL_Tenshi_Quest) {
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_001",false),OptionId.AL_TENSHI_QUEST);
                }
                if (specialOps != null && !specialOps.isEmpty()) {
                    // FixRelOps starts the repair scene. FixRelOps_1 means the scene has already
                    // been seen, so the trader offers shopping or the ship handover directly.
                    if(specialOps.contains("FixRelOps") || specialOps.contains("FixRelOps_1")){
                        if (specialOps.contains("FixRelOps_1")) {
                            mainperson.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.ANGRY,null, true, "common_speak");
                            text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_002",false));
                            options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_003",false),OptionId.READY_TO_SHOPPING);
                            options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_004",false),OptionId.FIX_REL_HANDOVER);
                        }else{
                            mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.ANGRY,null, true);
                            text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_005",false));
                            options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_006",false),OptionId.FIX_REL_START);

                        }
                    }
                    // ReleasePrisoner is used once: it is removed from the stored list as soon as
                    // its greeting is shown.
                    if (specialOps.contains("ReleasePrisoner")) {
                        mainperson.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.ANGRY,null, true, "common_speak");
                        mainperson.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.ANGRY,null, false, "common_speak");
                        mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.ANGRY ,null,false);
                        mainperson.getController().Action_HoldOneFrame(CTBCharaPortraitsManager.CharaFelling.ANGRY, CTBCharaPortraitsManager.CharaFelling.SMILE, false,"",13);
                        ((List<String>) CjyToolClass.getEventData(BarShopEventSpecialOptionKey,BarShopEventDataKey)).remove("ReleasePrisoner");
                        text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_007",false));
                        options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_008",false),OptionId.READY_TO_SHOPPING);
                    }
                    // With SuperFrendly, a first visit gets the personal greeting with the
                    // player's first name; later visits get a short line.
                    if (specialOps.contains("SuperFrendly")) {
                        if (first) {
                            mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,CTBCharaPortraitsManager.CharaFelling.SMILE,true);
                            mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);
                            text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_009",false));
                            String Greeting = textManager.GenerateRandomTexts("Shop_optionSelected_010",false);
                            if (isAprilFoolsDay) {
                                Greeting = textManager.GenerateRandomTexts("ChatAprilFools", false);
                            }else if(isChristmas){
                                Greeting = textManager.GenerateRandomTexts("ChatChrismas", false);
                            } else if (isNewYear) {
                                Greeting = textManager.GenerateRandomTexts("ChatNewYear", false);
                            }
                            text.addPara("\"" + Greeting + Global.getSector().getPlayerPerson().getName().getFirst() +","
                                    + textManager.GenerateRandomTexts("Shop_optionSelected_011",false) + "\"");
                            options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_003",false),OptionId.READY_TO_SHOPPING);
                            options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_012",false),OptionId.END_INIT);
                        }else{
                            mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,true);
                            mainperson.getController().Action_Speak(null,null,false);
                            text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_013",false));
                            options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false),OptionId.READY_TO_SHOPPING);
                            options.addOption(textManager.GenerateRandomTexts("Common_String_Leave",false),OptionId.END_INIT);
                        }
                    }
                }else {
                    if (first) {
                        if (mainperson.isUnknow()) {
                            mainperson.getController().Action_Speak(null,null,true);
                            mainperson.getController().Action_Speak(null, null, false);
                            text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_014",false));
                            options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_015",false), OptionId.READY_TO_SHOPPING);
                        } else {
                            if (mainperson.getController().getFelling() == CTBCharaPortraitsManager.CharaFelling.ANGRY) {
                                mainperson.getController().Action_Custom(null,null,true, "common_speak");
                                mainperson.getController().Action_Custom(null,null,false, "common_speak");
                                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_016",false));
                            } else {
                                mainperson.getController().Action_Speak(null,null,true);
                                mainperson.getController().Action_Speak(null, null, false);
                                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_017",false));
                                String Greeting = textManager.GenerateRandomTexts("Shop_optionSelected_010",false);
                                if (isAprilFoolsDay) {
                                    Greeting = textManager.GenerateRandomTexts("ChatAprilFools", false);
                                }else if(isChristmas){
                                    Greeting = textManager.GenerateRandomTexts("ChatChrismas", false);
                                }else if(isNewYear){
                                    Greeting = textManager.GenerateRandomTexts("ChatNewYear", false);
                                }
                                text.addPara("\"" + Greeting + textManager.GenerateRandomTexts("Shop_optionSelected_011",false) + "\"");
                            }
                            options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_003",false), OptionId.READY_TO_SHOPPING);
                        }
                        options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_012",false), OptionId.END_INIT);
                    }else{
                        mainperson.getController().Action_Speak(null,null,true);
                        text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_018",false));
                        options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.READY_TO_SHOPPING);
                        options.addOption(textManager.GenerateRandomTexts("Common_String_Leave",false), OptionId.END_INIT);
                    }
                }
                break;
            // Brings in the companion and clears the first-visit flag, so later greetings in this
            // visit are the short ones. unlockName runs between the two lines, so they may show
            // different names.
            case FIX_REL_START:
                secondperson = CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById("$CTB_Chara_alpha");
                Global.getSector().getMemoryWithoutUpdate().set("$CTB_Bar_Event_Shop_first",false);
                dialog.getVisualPanel().showSecondPerson(secondperson.getPerson());

                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,true);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,CTBCharaPortraitsManager.CharaFelling.SMILE,false);

                text.addPara(secondperson.getPerson().getNameString() + textManager.GenerateRandomTexts("Shop_optionSelected_019",false));
                secondperson.unlockName();
                text.addPara(secondperson.getPerson().getNameString()+textManager.GenerateRandomTexts("Shop_optionSelected_020",false));
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_021",false));

                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_022",false),OptionId.FIX_REL_01);
                break;
            case FIX_REL_01:
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,CTBCharaPortraitsManager.CharaFelling.SMILE,true);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,CTBCharaPortraitsManager.CharaFelling.SMILE,false);

                text.addPara(secondperson.getPerson().getNameString()+": "+textManager.GenerateRandomTexts("Shop_optionSelected_023",false));
                text.addPara(secondperson.getPerson().getNameString()+": "+textManager.GenerateRandomTexts("Shop_optionSelected_024",false)+mainperson.getPerson().getHisOrHer()+textManager.GenerateRandomTexts("Shop_optionSelected_025",false));
                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_026",false),OptionId.FIX_REL_02);
                break;
            case FIX_REL_02:
                mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.ANGRY,null,true);
                mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD,null,false);
                mainperson.getController().Action_Custom(CTBCharaPortraitsManager.CharaFelling.SPECIAL,CTBCharaPortraitsManager.CharaFelling.SPECIAL,false,"common_crylittle");
                secondperson.getController().Action_HoldOneFrame(CTBCharaPortraitsManager.CharaFelling.SMILE, CTBCharaPortraitsManager.CharaFelling.SMILE,true,"",13);
                secondperson.getController().Action_Laugh(CTBCharaPortraitsManager.CharaFelling.SAD, CTBCharaPortraitsManager.CharaFelling.SMILE, false);
                secondperson.getController().Action_Speak(null,null,false);

                text.addPara(mainperson.getPerson().getNameString()+": "+textManager.GenerateRandomTexts("Shop_optionSelected_027",false));
                text.addPara(secondperson.getPerson().getNameString()+": "+textManager.GenerateRandomTexts("Shop_optionSelected_028",false));
                options.addOption("...",OptionId.FIX_REL_03);
                break;
            case FIX_REL_03:
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD,CTBCharaPortraitsManager.CharaFelling.SMILE,true);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);

                text.addPara(secondperson.getPerson().getNameString()+": "+textManager.GenerateRandomTexts("Shop_optionSelected_029",false));
                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_030",false),OptionId.FIX_REL_04);
                break;
            // Replaces FixRelOps with FixRelOps_1, so INIT shows the shorter repair prompt from
            // now on; TraderAddCommodities keeps the 0.25 restock rate for either flag.
            case FIX_REL_04:
                secondperson.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.SAD,null,true);
                secondperson.getController().Action_Laugh(CTBCharaPortraitsManager.CharaFelling.SAD,null,false);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD,null,false);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.DEFAULT,null,false);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,false);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);

                ((List<String>) CjyToolClass.getEventData(BarShopEventSpecialOptionKey,BarShopEventDataKey)).remove("FixRelOps");
                ((List<String>) CjyToolClass.getEventData(BarShopEventSpecialOptionKey,BarShopEventDataKey)).add("FixRelOps_1");
                text.addPara(secondperson.getPerson().getNameString() + ": " + textManager.GenerateRandomTexts("Shop_optionSelected_031",false));
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_032",false));
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_033",false));

                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_034",false),OptionId.FIX_REL_HANDOVER);
                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_035",false),OptionId.FIX_REL_ABORTA);
                break;
            // Reached both from the repair scene and from the handover list; the companion id
            // check decides who answers.
            case FIX_REL_ABORTA:
                if (secondperson == null || !secondperson.getId().contentEquals("$CTB_Chara_alpha")) {
                    mainperson.getController().Action_Speak(null,null, true);
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_037",false));
                }else{
                    secondperson.getController().Action_Laugh(CTBCharaPortraitsManager.CharaFelling.SAD,null,false);
                    secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);
                    text.addPara(secondperson.getPerson().getNameString() + ": " + textManager.GenerateRandomTexts("Shop_optionSelected_036",false));
                }
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false),OptionId.FIX_REL_ABORT);
                break;
            // Hides and clears the companion only when it was shown, and in every case leaves the
            // trader's expression angry for the rest of the dialog.
            case FIX_REL_ABORT:
                if (secondperson == null || !secondperson.getId().contentEquals("$CTB_Chara_alpha")) {
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_039",false));
                }else {
                    dialog.getVisualPanel().hideSecondPerson();
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_038",false));
                    secondperson = null;
                }
                mainperson.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.ANGRY);
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false),OptionId.LEAVE);
                break;
            case END_INIT:
                mainperson.getController().Action_Laugh(null,null,true);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_040",false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false),OptionId.LEAVE);
                break;
            // Picks a target system, creates the mission intel, and spawns a fleet there with an
            // extra ship. The fleet is created for the remnant faction and then switched to
            // ctb_rebel. The beta character is then flagged and marked important to carry the
            // mission on.
            case END_TO_MISSION:
                StarSystemAPI sys = null;
                // Repeats the pick until it returns a system that is not null and not the one from
                // getRelbeSystem.
                while (sys == null){
                    sys = CTBModPlugin.SystemPicker(true);
                    if (sys == CTBModPlugin.getRelbeSystem()) {
                        sys = null;
                    }
                };

                // Clearing the trader's flag makes the next mission check false, so CHAT stops
                // sending the player to this step.
                mainperson.getPerson().getMemoryWithoutUpdate().set("$CTBQueenBeeEvent", false);
                if (sys == null) {
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null, false);
                    CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set("$CTBQueenBeeEvent", true);
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_041",false));
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.READY_TO_SHOPPING);
                    return;
                }
                mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD,null, true);
                mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null, false);
                mainperson.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null, false);
                // Stores the target system in the beta character's memory under the key that
                // CTB_BetaSpecialAction defines.
                CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set(CTB_BetaSpecialAction.QBMissionSysKey, sys);
                Set<String> tags = new HashSet<String>();
                tags.add("Accepted");
                // Arrow from this market to the chosen system's hyperspace anchor on the intel
                // map.
                List<IntelInfoPlugin.ArrowData> ArrowData = new ArrayList<>();
                ArrowData.add(new IntelInfoPlugin.ArrowData(market.getPrimaryEntity(), sys.getHyperspaceAnchor()));
                CTBCommonImportantIntel intel = new CTBCommonImportantIntel(0, new CTBCommonImportantIntel.CTBIntelStringCreator() {
                    @Override
                    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
                        Color h = Misc.getHighlightColor();
                        Color g = Misc.getGrayColor();
                        Color tc = Misc.getTextColor();
                        float opad = 10;
                        float pad = 3f;
                        info.addImages(width, 80f, opad, opad * 2f, CjyToolClass.getCharaGamma().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE, ""), CjyToolClass.getCharaBeta().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE, ""));
                        info.addPara(CjyToolClass.getCharaGamma().getPerson().getNameString() + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_optionSelected_042",false)
                                + CjyToolClass.getCharaBeta().getPerson().getNameString(), pad);
                    }
                    public String getTitle() {
                        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_optionSelected_043",false);
                    }
                    public String getName(boolean end) {
                        if (end) return getTitle() + "-" + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End",false);

                        return getTitle();
                    }
                },tags,ArrowData,CjyToolClass.getCharaBeta().getPerson().getMarket().getPrimaryEntity(),Global.getSettings().getSpriteName("intel","CTB_CharaBeta_Intel"),"$CTBQueenBeeEvent");
                // The fleet is set up only for an intel that is not done; the beta flag and the
                // important marker below are set either way.
                if(!intel.isDone()) {
                    Global.getSector().getIntelManager().addIntel(intel, false, dialog.getTextPanel());
                    Global.getSector().addScript(intel);
                    SectorEntityToken anchor = null;
                    // Anchors the fleet at the first asteroid, or else at the first jump point;
                    // anchor stays null when the system has neither.
                    for (SectorEntityToken as : sys.getAsteroids()) {
                        if (as != null) {
                            anchor = as;
                            break;
                        }
                    }
                    if (anchor == null) {
                        loop1:
                        for (SectorEntityToken as : sys.getJumpPoints()) {
                            if (as != null) {
                                anchor = as;
                                break loop1;
                            }
                        }
                    }
                    // The intel's fleet is created by this call, so the fleet edits that follow
                    // depend on it running first.
                    intel.addMissionFleet(sys, CTBBarMissionIntel.MissionFleetParam("patrolSmall",120,null,false,"ctb_queenbee2_Standard","$CTBQBFleetAI"),anchor,"remnant",1f,false,0f,"$CTBQBFleetDestroyed");
                    // The extra ship is made active rather than mothballed, set to 0.7 combat
                    // readiness, and given the flagship's owner so it is on the same side.
                    FleetMemberAPI Member = Global.getFactory().createFleetMember(FleetMemberType.SHIP,"ctb_aecaps_Release");
                    Member.getRepairTracker().setCrashMothballed(false);
                    Member.getRepairTracker().setMothballed(false);
                    Member.getRepairTracker().setCR(0.7f);
                    Member.setOwner(intel.getFleet().getFlagship().getOwner());
                    intel.getFleet().getFleetData().addFleetMember(Member);
                    intel.getFleet().getFleetData().sort();
                    intel.getFleet().setFaction("ctb_rebel");
                    // Orbits the system's first jump point aggressively with no time limit. get(0)
                    // requires the system to have at least one jump point.
                    intel.getFleet().addAssignment(FleetAssignment.ORBIT_AGGRESSIVE,sys.getJumpPoints().get(0),Float.MAX_VALUE);
                    PersonAPI cap = intel.getFleet().getFlagship().getCaptain();
                    cap.setPortraitSprite(Global.getSettings().getSpriteName("intel","CTB_QBChara"));
                    cap.setName(new FullName("A■■■","A(C)-018", FullName.Gender.FEMALE));
                    cap.setFaction("ctb_rebel");
                    cap.setPostId(Ranks.POST_UNKNOWN);
                    cap.setRankId(Ranks.UNKNOWN);
                    CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set("$CTBQBMissionFleet", intel.getFleet());
                }
                CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set("$CTBQueenBeeEvent", true);
                // Called only for its side effect; the returned instance is not used.
                CTBRebelBaseManager.getInstance();
                Misc.makeImportant(CjyToolClass.getCharaBeta().getPerson(), "QBMission");
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_044",false));
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_045",false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.READY_TO_SHOPPING);
                break;
            // A coin flip picks one of two replies. The scholar flag is then removed, so this
            // option appears in INIT only once.
            case AL_TENSHI_QUEST:
                mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.DEFAULT,CTBCharaPortraitsManager.CharaFelling.SMILE,true);
                if (Math.random() > 0.5f) {
                    mainperson.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.DEFAULT,null,true);
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.DEFAULT,null,false);
                    mainperson.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.DEFAULT,null,false);
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_046",false));
                }else{
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.DEFAULT,null,true);
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.DEFAULT,null,false);
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_047",false));
                }
                mainperson.getPerson().getMemoryWithoutUpdate().unset("$CTBScholarEventPerson");
                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_048",false),OptionId.LEAVE_SET_TIMER);
                break;
            // Hub page. The shop level shown is the highest level whose threshold the relationship
            // strictly exceeds: rel 0.32 passes 0.05 through 0.3 and shows 6/10, while exactly 0.3
            // shows 5 because the test is >. The blueprint option needs the blueprint tag, and
            // chat is hidden while the trader looks angry.
            case READY_TO_SHOPPING:
                String zzz = "";
                if (first) {
                    zzz = textManager.GenerateRandomTexts("Shop_optionSelected_049",false);
                    // Cleared when the hub is entered, so the intro line appears once per prompt;
                    // regen sets the flag again for the next prompt.
                    Global.getSector().getMemoryWithoutUpdate().set("$CTB_Bar_Event_Shop_first",false);
                }
                if (mainperson.getController().getFelling() == CTBCharaPortraitsManager.CharaFelling.ANGRY) {
                    text.addPara(zzz + textManager.GenerateRandomTexts("Chat_LowRel",true));
                } else {
                    text.addPara(zzz + textManager.GenerateRandomTexts("Chat",true));
                }
                mainperson.getController().Action_Speak(null,null,true);

                if(mainperson.isUnknow()) {
                    mainperson.unlockName();
                }
                int shoplevel = 0;
                for (float l : level.keySet()) {
                    float rel = mainperson.getPerson().getRelToPlayer().getRel();
                    if (rel > l && shoplevel < level.get(l)) {
                        shoplevel = level.get(l);
                    }
                }
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_050",false)+" "+shoplevel+"/10");

                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_051",false), OptionId.BUY_COMMODITY);
                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_052",false), OptionId.BUY_WEAPON);
                if (getSaleTag().contains("blueprint")) {
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_053",false), OptionId.BUY_BP);
                }
                if (mainperson.getController().getFelling() != CTBCharaPortraitsManager.CharaFelling.ANGRY) {
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_054",false), OptionId.CHAT);
                }
                options.addOption(textManager.GenerateRandomTexts("Common_String_End",false), OptionId.END_FINISH);
                break;
            // Checks in this order: the mission offer, then a special-item offer, then a
            // locked-item reveal, and otherwise a line with no news. The special offer is tried
            // only while $SellSpecial_first is true; regen sets it, and buying or refusing clears
            // it. Each reveal adds one to the per-visit unlock count, and finding nothing sets the
            // count to 5, which is above the cap of 2, so the next check starts the 20-day
            // cool-down.
            case CHAT:
                if (mission) {
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,true);
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_055",false));
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false),OptionId.END_TO_MISSION);
                    break;
                }

                boolean f = CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().getBoolean("$SellSpecial_first");
                if (f && checkSpecialItemSale(mainperson.getPerson().getRelToPlayer().getRel())) {
                    SaleSpecialItemData data = getSaleSpecialItem();
                    TooltipMakerAPI info = text.beginTooltip();
                    CargoAPI cargo_ = Global.getFactory().createCargo(true);
                    cargo_.addSpecial(data.creatData(),1);
                    info.showCargo(cargo_,1,true,10f);
                    text.addTooltip();
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,true);
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,false);
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,CTBCharaPortraitsManager.CharaFelling.SMILE,false);
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_056",false)+data.getPrice()+textManager.GenerateRandomTexts("Shop_optionSelected_057",false));
                    // When credits are short, only the refuse option is offered.
                    if (credits < data.getPrice()) {
                        options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_058",false), OptionId.REFUSE_SPECIAL);
                        break;
                    }else{
                        options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_059",false), OptionId.ACCEPT_SPECIAL);
                        options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_060",false), OptionId.REFUSE_SPECIAL);
                    }
                    break;
                }

                if (checkLockedItem(mainperson.getPerson().getRelToPlayer().getRel())) {
                    if (unlockingItem != null) {
                        // unLock adds the item's tag first; getText then previews the item and
                        // queues it into the unlock list for the buy pages.
                        unlockingItem.unLock();
                        unlockingItem.getText(text);
                        options.addOption(textManager.GenerateRandomTexts("Common_String_Continue", false), OptionId.READY_TO_SHOPPING);
                        if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().contains("$LastUnlockWeaponTimeNum")) {
                            CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$LastUnlockWeaponTimeNum", CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().getInt("$LastUnlockWeaponTimeNum") + 1);
                        } else {
                            CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$LastUnlockWeaponTimeNum", 1);
                        }
                        unlockingItem = null;
                        break;
                    } else {
                        text.addPara("未知问题，待解锁物品不存在");
                        options.addOption("返回商人页面", OptionId.READY_TO_SHOPPING);
                        break;
                    }
                }else{
                    CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$LastUnlockWeaponTimeNum",5);
                    mainperson.getController().Action_Speak(null,null,true);
                    text.addPara(textManager.GenerateRandomTexts("NoInfo", true));
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.READY_TO_SHOPPING);
                }
                break;
            // Clears $SellSpecial_first so chat stops offering the stored item for the rest of
            // this prompt. The offer itself stays stored, and because $NoSellSpecial is not set it
            // can be shown again after the next regen.
            case REFUSE_SPECIAL:
                mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,true);
                mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,CTBCharaPortraitsManager.CharaFelling.SMILE,false);
                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$SellSpecial_first",false);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_061",false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false),OptionId.READY_TO_SHOPPING);
                break;
            // Sets the per-visit block and the timestamp for the 120-day delay, adds the item to
            // the player's cargo, then charges the flat price through PayToChara.
            case ACCEPT_SPECIAL:
                mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,true);
                mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,CTBCharaPortraitsManager.CharaFelling.SMILE,false);
                text.addPara(textManager.GenerateRandomTexts("ThanksTrading",true));

                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$NoSellSpecial",true);
                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$NoSellSpecialDelay", Global.getSector().getClock().getTimestamp());
                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$SellSpecial_first",false);

                cargo.addSpecial(getSaleSpecialItem().creatData(),1);
                CjyToolClass.addSpecialItemGainText(getSaleSpecialItem().getId(),1,text);
                PayToChara(getSaleSpecialItem().getPrice(),cargo,dialog.getTextPanel());
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false),OptionId.READY_TO_SHOPPING);
                break;
            // Builds a temporary trader cargo from stock commodity rows that have a quantity above
            // zero and are not illegal for the market's faction, plus one unit of each unlocked
            // commodity, and opens the picker. Picking only records an id-to-quantity map under
            // the buy-action key; nothing is charged until BUY_COMMODITY_PAY.
            case BUY_COMMODITY:
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_062",false));
                TraderCargo.clear();
                // Clears the previous pick, so closing the picker without a pick leaves no old
                // order for the confirm step.
                CjyToolClass.unsetEventData(BarShopEventBuyActionKey,BarShopEventDataKey);
                for (OnSaleItemData data:Commodities) {
                    if (data != null) {
                        if (data.type == TradeType.Commodity&&data.getNum()>0) {
                            if (!market.getFaction().isIllegal(data.getId())) {
                                TraderCargo.addCommodity(data.getId(), data.getNum());
                            }
                        }
                    }
                }
                if (!getUnlockingCommodities().isEmpty()) {
                    for (String id : getUnlockingCommodities()) {
                        TraderCargo.addCommodity(id, 1f);
                    }
                }
                dialog.showCargoPickerDialog(textManager.GenerateRandomTexts("Shop_optionSelected_063",false), textManager.GenerateRandomTexts("Shop_optionSelected_064",false),textManager.GenerateRandomTexts("Common_String_Cancel",false),true,10f, TraderCargo, new CargoPickerListener() {
                    // Records the picked quantity for each commodity id. An empty pick stores
                    // nothing, so the confirm step reports that there is no order.
                    public void pickedCargo(CargoAPI cargo) {
                        Map<String, Integer> buyMap = new HashMap<String ,Integer>();
                        List<CargoStackAPI> stacks = cargo.getStacksCopy();
                        for (CargoStackAPI stack : stacks) {
                            if (stack != null) {
                                buyMap.put(stack.getCommodityId(), (int) stack.getSize());
                            }
                        }
                        if (!buyMap.isEmpty()) {
                            CjyToolClass.setEventData(BarShopEventBuyActionKey, buyMap,BarShopEventDataKey);
                        }
                    }
                    public void cancelledCargoSelection() {}
                    public void recreateTextPanel(TooltipMakerAPI panel, CargoAPI cargo, CargoStackAPI pickedUp, boolean pickedUpFromSource, CargoAPI combined) {}
                });
                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_065",false),OptionId.BUY_COMMODITY_CONFIRM);
                options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false),OptionId.READY_TO_SHOPPING);
                break;
            // Same flow as BUY_COMMODITY but for weapon rows and without the legality filter. It
            // reuses the commodity confirm step, since confirm and pay work only from the id map.
            case BUY_WEAPON:
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_066",false));
                TraderCargo.clear();
                CjyToolClass.unsetEventData(BarShopEventBuyActionKey,BarShopEventDataKey);
                for (OnSaleItemData data:Commodities) {
                    if (data != null) {
                        if (data.type == TradeType.Weapon&&data.getNum()>0) {
                            TraderCargo.addWeapons(data.getId(), data.getNum());
                        }
                    }
                }
                if (!getUnlockingWeapons().isEmpty()) {
                    for (String id : getUnlockingWeapons()) {
                        TraderCargo.addWeapons(id, 1);
                    }
                }
                dialog.showCargoPickerDialog(textManager.GenerateRandomTexts("Shop_optionSelected_067",false), textManager.GenerateRandomTexts("Shop_optionSelected_064",false),textManager.GenerateRandomTexts("Common_String_Cancel",false),true,10f, TraderCargo, new CargoPickerListener() {
                    public void pickedCargo(CargoAPI cargo) {
                        Map<String, Integer> buyMap = new HashMap<String ,Integer>();
                        // getWeapons gives the picked weapons grouped by id with a count, so the
                        // map gets one entry per weapon id.
                        List<CargoAPI.CargoItemQuantity<String>> weapons = cargo.getWeapons();
                        for (CargoAPI.CargoItemQuantity<String> weapon : weapons) {
                            if (weapon != null) {
                                buyMap.put(weapon.getItem(), weapon.getCount());
                            }
                        }
                        if (!buyMap.isEmpty()) {
                            CjyToolClass.setEventData(BarShopEventBuyActionKey, buyMap,BarShopEventDataKey);
                        }
                    }
                    public void cancelledCargoSelection() {}
                    public void recreateTextPanel(TooltipMakerAPI panel, CargoAPI cargo, CargoStackAPI pickedUp, boolean pickedUpFromSource, CargoAPI combined) {}
                });
                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_065",false),OptionId.BUY_COMMODITY_CONFIRM);
                options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false),OptionId.READY_TO_SHOPPING);
                break;
            // Lists each priced line and the total. Example: 3 units at 100 each, with a trader
            // multi of 2 (a factor of 1.2) and a price multiplier of 1, cost (int)(100 * 1.2 * 3 *
            // 1) = 360. Payment is offered only when the credits read at the top of optionSelected
            // cover the total.
            case BUY_COMMODITY_CONFIRM:
                if (CjyToolClass.getEventData(BarShopEventBuyActionKey,BarShopEventDataKey) != null) {
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_068",false)+credits+textManager.GenerateRandomTexts("Common_String_Credits",false));
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_069",false));
                    Map<String, Integer> buyMap = (Map<String ,Integer>) CjyToolClass.getEventData(BarShopEventBuyActionKey,BarShopEventDataKey);
                    // Each picked id is priced from the one row the pay step sells it from. A
                    // picked id found in no row is neither listed nor charged.
                    List<OnSaleItemData> saleRows = new ArrayList<OnSaleItemData>(Commodities);
                    saleRows.addAll(AllCommodities);
                    Set<String> pricedIds = new HashSet<String>();
                    for (OnSaleItemData data : saleRows) {
                        if (data != null) {
                            if (buyMap.keySet().contains(data.getId()) && pricedIds.add(data.getId())) {
                                int cost = data.getCost(buyMap.get(data.getId()));
                                text.addPara(data.getName()+textManager.GenerateRandomTexts("Shop_optionSelected_070",false) + buyMap.get(data.getId()) + "  "
                                        + cost+textManager.GenerateRandomTexts("Common_String_Credits",false) +" "+ textManager.GenerateRandomTexts("Common_String_Price",false) + ": " + data.getCost(1));
                                price += cost;
                            }
                        }
                    }
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_071",false) + price +textManager.GenerateRandomTexts("Common_String_Credits",false));
                    if (credits >= price) {
                        options.addOption(textManager.GenerateRandomTexts("Common_String_Confirm",false), OptionId.BUY_COMMODITY_PAY);
                        options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false), OptionId.READY_TO_SHOPPING);
                    }else{
                        options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_072",false),OptionId.READY_TO_SHOPPING);
                    }
                }else{
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_073",false));
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Return",false),OptionId.READY_TO_SHOPPING);
                }
                break;
            // Sells each picked id once through its row's Sale, which charges, adds the cargo and
            // lowers the row's count. It also removes the id from both unlock lists, so an
            // unlocked unit that was bought is not offered again. The buy-action map stays stored
            // until the next buy page clears it.
            case BUY_COMMODITY_PAY:
                if (CjyToolClass.getEventData(BarShopEventBuyActionKey,BarShopEventDataKey) != null) {
                    Map<String, Integer> buyMap = (Map<String ,Integer>) CjyToolClass.getEventData(BarShopEventBuyActionKey,BarShopEventDataKey);
                    // Stocked rows come first, and each picked id is sold from one row only.
                    List<OnSaleItemData> saleRows = new ArrayList<OnSaleItemData>(Commodities);
                    saleRows.addAll(AllCommodities);
                    Set<String> soldIds = new HashSet<String>();
                    for (OnSaleItemData data : saleRows) {
                        if (data != null) {
                            if (buyMap.keySet().contains(data.getId()) && soldIds.add(data.getId())) {
                                int Num = buyMap.get(data.getId());
                                data.Sale(cargo,Num);
                                if (!getUnlockingWeapons().isEmpty()) {
                                    if (getUnlockingWeapons().contains(data.getId())) {
                                        getUnlockingWeapons().remove(data.getId());
                                    }
                                }
                                if (!getUnlockingCommodities().isEmpty()) {
                                    if (getUnlockingCommodities().contains(data.getId())) {
                                        getUnlockingCommodities().remove(data.getId());
                                    }
                                }
                            }
                        }
                    }
                    mainperson.getController().Action_Speak(null,null,false);
                    if (mainperson.getController().getFelling() == CTBCharaPortraitsManager.CharaFelling.ANGRY) {
                        text.addPara(textManager.GenerateRandomTexts("ThanksTrading_LowRel",true));
                    }else{
                        text.addPara(textManager.GenerateRandomTexts("ThanksTrading",true));
                    }
                }else{
                    text.addPara("异常错误：采购列表丢失");
                }
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false),OptionId.READY_TO_SHOPPING);
                break;
            // Lists up to five blueprint rows starting at liststart, mapping each shown slot both
            // to its row in TradeMap and to BUY_1 to BUY_5. Rows sold down to zero are removed
            // after listing. Page links appear only when rows exist before or after this page.
            // Example: with 12 blueprints and liststart 5, rows 5 to 9 show, and both links appear
            // because index 11 is at least 10.
            case BUY_BP:
                Set<OnSaleItemData> removeSet = new HashSet<OnSaleItemData>();
                TradeMap.clear();
                if(Blueprints.isEmpty()){
                    for (OnSaleItemData data:Commodities){
                        if (data != null) {
                            // Only SpecialItem rows whose id contains _bp and that still have
                            // stock become blueprints.
                            if (data.type == TradeType.SpecialItem&&data.getId().contains("_bp")&&data.getNum()>0) {
                                Blueprints.add(data);
                            }
                        }
                    }
                }


                // A row with a count of 0 on this page gets no text and no slot, so slot numbers
                // can skip.
                for (int i = liststart; i < liststart + 5 && Blueprints.size() - 1 >= i; i++) {
                    OnSaleItemData comp = Blueprints.get(i);
                    if (comp != null) {
                        if (comp.getNum() == 0) {
                            removeSet.add(comp);
                        } else {
                            String name = comp.getName();
                            text.addPara(name+textManager.GenerateRandomTexts("Shop_optionSelected_074",false)+comp.getNum()+textManager.GenerateRandomTexts("Common_String_Unit",false));
                            TradeMap.put(i-liststart+1,comp);
                            options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_075",false)+name, Commodities_Options.get(i - liststart + 1));
                        }
                    }
                }
                if (liststart > 0) {
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_076",false), Commodities_Options.get(-1));
                }
                if (Blueprints.size() - 1 >= liststart + 5) {
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_077",false), Commodities_Options.get(999));
                }
                if (!removeSet.isEmpty()) {
                    for (OnSaleItemData r : removeSet) {
                        if (r != null) {
                            Blueprints.remove(r);
                        }
                    }
                }

                if (Blueprints.isEmpty()) {
                    mainperson.getController().Action_Speak(null,null,true);
                    if (mainperson.getController().getFelling() == CTBCharaPortraitsManager.CharaFelling.ANGRY) {
                        text.addPara(textManager.GenerateRandomTexts("SellOut_LowRel", true));
                    }else{
                        text.addPara(textManager.GenerateRandomTexts("SellOut", true));
                    }
                }else{
                    mainperson.getController().Action_Speak(null,null,false);
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_068",false)+credits+textManager.GenerateRandomTexts("Common_String_Credits",false));
                    if (mainperson.getController().getFelling() == CTBCharaPortraitsManager.CharaFelling.ANGRY) {
                        text.addPara(textManager.GenerateRandomTexts("Trade_LowRel", true));
                    }else{
                        text.addPara(textManager.GenerateRandomTexts("Trade", true));
                    }
                }
                options.addOption(textManager.GenerateRandomTexts("Common_String_End",false),OptionId.READY_TO_SHOPPING);
                break;
            // Offers the row in slot 1 at its sale quantity (the per-sale number capped by the
            // stock) and checks the credits against that cost; BUY_2 to BUY_5 do the same for
            // their slots.
            case BUY_1:
                commodity_ = TradeMap.get(1);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_078",false)+commodity_.getSaleNum()+textManager.GenerateRandomTexts("Shop_optionSelected_079",false)+commodity_.getName()+
                        textManager.GenerateRandomTexts("Shop_optionSelected_080",false)+commodity_.getCost(commodity_.getSaleNum())+textManager.GenerateRandomTexts("Shop_optionSelected_081",false));
                if (credits >= commodity_.getCost(commodity_.getSaleNum())) {
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Confirm",false), OptionId.BUY_CONFIRM);
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false), OptionId.READY_TO_SHOPPING);
                }else{
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_072",false),OptionId.READY_TO_SHOPPING);
                }
                break;
            case BUY_2:
                commodity_ = TradeMap.get(2);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_078",false)+commodity_.getSaleNum()+textManager.GenerateRandomTexts("Shop_optionSelected_079",false)+commodity_.getName()+
                        textManager.GenerateRandomTexts("Shop_optionSelected_080",false)+commodity_.getCost(commodity_.getSaleNum())+textManager.GenerateRandomTexts("Shop_optionSelected_081",false));
                if (credits >= commodity_.getCost(commodity_.getSaleNum())) {
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Confirm",false), OptionId.BUY_CONFIRM);
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false), OptionId.READY_TO_SHOPPING);
                }else{
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_072",false),OptionId.READY_TO_SHOPPING);
                }
                break;
            case BUY_3:
                commodity_ = TradeMap.get(3);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_078",false)+commodity_.getSaleNum()+textManager.GenerateRandomTexts("Shop_optionSelected_079",false)+commodity_.getName()+
                        textManager.GenerateRandomTexts("Shop_optionSelected_080",false)+commodity_.getCost(commodity_.getSaleNum())+textManager.GenerateRandomTexts("Shop_optionSelected_081",false));
                if (credits >= commodity_.getCost(commodity_.getSaleNum())) {
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Confirm",false), OptionId.BUY_CONFIRM);
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false), OptionId.READY_TO_SHOPPING);
                }else{
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_072",false),OptionId.READY_TO_SHOPPING);
                }
                break;
            case BUY_4:
                commodity_ = TradeMap.get(4);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_078",false)+commodity_.getSaleNum()+textManager.GenerateRandomTexts("Shop_optionSelected_079",false)+commodity_.getName()+
                        textManager.GenerateRandomTexts("Shop_optionSelected_080",false)+commodity_.getCost(commodity_.getSaleNum())+textManager.GenerateRandomTexts("Shop_optionSelected_081",false));
                if (credits >= commodity_.getCost(commodity_.getSaleNum())) {
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Confirm",false), OptionId.BUY_CONFIRM);
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false), OptionId.READY_TO_SHOPPING);
                }else{
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_072",false),OptionId.READY_TO_SHOPPING);
                }
                break;
            case BUY_5:
                commodity_ = TradeMap.get(5);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_078",false)+commodity_.getSaleNum()+textManager.GenerateRandomTexts("Shop_optionSelected_079",false)+commodity_.getName()+
                        textManager.GenerateRandomTexts("Shop_optionSelected_080",false)+commodity_.getCost(commodity_.getSaleNum())+textManager.GenerateRandomTexts("Shop_optionSelected_081",false));
                if (credits >= commodity_.getCost(commodity_.getSaleNum())) {
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Confirm",false), OptionId.BUY_CONFIRM);
                    options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false), OptionId.READY_TO_SHOPPING);
                }else{
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_072",false),OptionId.READY_TO_SHOPPING);
                }
                break;
            // BUY_BP rebuilds the page. This option appears only when liststart is above 0, and
            // liststart moves in steps of five, so it never goes below zero.
            case LAST_PAGE:
                liststart -= 5;
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_082",false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.BUY_BP);
                break;
            case NEXT_PAGE:
                liststart += 5;
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_083",false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.BUY_BP);
                break;
            // Sells the chosen blueprint row and removes it from the stock list once empty;
            // Blueprints itself is trimmed on the next BUY_BP render.
            case BUY_CONFIRM:
                commodity_.Sale(cargo);
                if (commodity_.getNum() == 0) Commodities.remove(commodity_);
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.READY_TO_SHOPPING);
                break;
            case END_FINISH:
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_084",false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.LEAVE_SET_TIMER);
                break;
            case END_FINISH_REFUSE:
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_085",false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.LEAVE_SET_TIMER);
                break;
            // Goodbye that leaves the shop timer alone, used at the end of the repair, abort and
            // intro paths.
            case LEAVE:
                mainperson.getController().Action_Speak(null,null,true);
                if(mainperson.getController().getFelling() == CTBCharaPortraitsManager.CharaFelling.ANGRY){
                    text.addPara(textManager.GenerateRandomTexts("GoodBye_LowRel", true));
                }else {
                    text.addPara(textManager.GenerateRandomTexts("GoodBye", true));
                }
                options.addOption(textManager.GenerateRandomTexts("Common_String_End",false), OptionId.NO_CONTINUE);
                break;
            // Goodbye that also registers the mission event creator once per game and starts the
            // hidden window: the sector timer is set to now, npc_leave_delay to 2, and tm to 15 to
            // 59 days (3 in dev mode). If npc_leave_delay is not -1, the earlier window length is
            // kept.
            case LEAVE_SET_TIMER:
                mainperson.getController().Action_Speak(null,null,true);
                if(mainperson.getController().getFelling() == CTBCharaPortraitsManager.CharaFelling.ANGRY){
                    text.addPara(textManager.GenerateRandomTexts("GoodBye_LowRel", true));
                }else {
                    text.addPara(textManager.GenerateRandomTexts("GoodBye", true));
                }
                if(!Global.getSector().getMemoryWithoutUpdate().getBoolean("$CTB_MissionStart")){
                    CreatMissionEvent();
                    Global.getSector().getMemoryWithoutUpdate().set("$CTB_MissionStart",true);
                }
                Global.getSector().getMemoryWithoutUpdate().set(BarShopEventTimerKey,Global.getSector().getClock().getTimestamp());
                if (npc_leave_delay == -1) {
                    npc_leave_delay = 2;
                    if (Global.getSettings().isDevMode()) {
                        tm = 3;
                    }else{
                        tm = (int) (15 + Math.random() * 45);
                    }

                }
                options.addOption(textManager.GenerateRandomTexts("Common_String_End",false), OptionId.NO_CONTINUE);
                break;
            // Ends the dialog through the inherited noContinue and done flags.
            case NO_CONTINUE:
                noContinue = true;
                done = true;
                break;
            // Lists player ships whose base hull is one of the eight ids below, five per page from
            // liststart. The slot-to-ship mapping is kept in a shared map under BarshopHandoverMap
            // so that HANDOVER_1 to HANDOVER_5 can find the ships. An empty list leads only to the
            // abort step.
            case FIX_REL_HANDOVER:
                List<FleetMemberAPI> members = Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy();
                List<FleetMemberAPI> handover = new ArrayList<FleetMemberAPI>();
                Map<Integer,FleetMemberAPI> handoverships = null;
                if (CjyToolClass.getEventData("BarshopHandoverMap",BarShopEventDataKey) != null) {
                    handoverships = (Map<Integer,FleetMemberAPI>) CjyToolClass.getEventData("BarshopHandoverMap",BarShopEventDataKey);
                }else{
                    handoverships = new HashMap<Integer,FleetMemberAPI>();
                    CjyToolClass.setEventData("BarshopHandoverMap",handoverships,BarShopEventDataKey);
                }
                // Cleared on each render so that slots from an earlier page do not remain.
                handoverships.clear();
                for (FleetMemberAPI m : members) {
                    if (m == null) continue;
                    if (m.getHullSpec().getBaseHullId().equals("hound")||m.getHullSpec().getBaseHullId().equals("cerberus")){
                        handover.add(m);
                    }else if(m.getHullSpec().getBaseHullId().equals("buffalo")||m.getHullSpec().getBaseHullId().equals("gemini")){
                        handover.add(m);
                    }else if(m.getHullSpec().getBaseHullId().equals("tarsus")||m.getHullSpec().getBaseHullId().equals("mule")){
                        handover.add(m);
                    }else if(m.getHullSpec().getBaseHullId().equals("colossus")||m.getHullSpec().getBaseHullId().equals("atlas")){
                        handover.add(m);
                    }
                }
                if (handover.isEmpty()) {
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_086",false));
                }else{
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_087",false));
                }
                for (int i = liststart; i<liststart+5 && handover.size()-1>=i;i++) {
                    FleetMemberAPI m = handover.get(i);
                    if (m != null) {
                        String name = m.getShipName();
                        String hullname = m.getHullSpec().getHullNameWithDashClass();
                        text.addPara(hullname+"  "+name);
                        handoverships.put(i-liststart+1,m);
                        options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_088",false)+name, ShipHandover_Options.get(i-liststart+1));
                    }
                }
                if (liststart > 0) {
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_076",false), ShipHandover_Options.get(-1));
                }
                if (handover.size() - 1 >= liststart + 5) {
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_077",false), ShipHandover_Options.get(999));
                }
                // From here on, secondperson equals mainperson when no companion came in;
                // HANDOVER_CONFIRM uses that to skip the companion's closing lines.
                if (secondperson == null) {
                    secondperson = mainperson;
                }
                if (handover.isEmpty()) {
                    if (secondperson.getId().contentEquals("$CTB_Chara_alpha")) {
                        secondperson.getController().Action_Laugh(CTBCharaPortraitsManager.CharaFelling.SAD, CTBCharaPortraitsManager.CharaFelling.SMILE, true);
                        secondperson.getController().Action_Speak(null,null, false);
                        text.addPara(secondperson.getPerson().getNameString()+ ":" + textManager.GenerateRandomTexts("Shop_optionSelected_089",false));
                    }else{
                        mainperson.getController().Action_Speak(null,null, true);
                        text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_090",false));
                    }
                    options.addOption(textManager.GenerateRandomTexts("Common_String_End",false), OptionId.FIX_REL_ABORTA);
                }else{
                    mainperson.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.HAPPY);
                    options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_091",false), OptionId.FIX_REL_ABORTA);
                }
                break;
            // Stores the chosen ship under CTBBarShopHandOverShip and asks for confirmation;
            // HANDOVER_2 to HANDOVER_5 differ only in the slot.
            case HANDOVER_1:
                FleetMemberAPI member = null;
                member = ((Map<Integer,FleetMemberAPI>) CjyToolClass.getEventData("BarshopHandoverMap",BarShopEventDataKey)).get(1);
                CjyToolClass.setEventData("CTBBarShopHandOverShip",member,BarShopEventDataKey);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_092",false)+member.getHullSpec().getHullNameWithDashClass()+textManager.GenerateRandomTexts("Shop_optionSelected_093",false)+mainperson.getPerson().getNameString()+"?");
                options.addOption(textManager.GenerateRandomTexts("Common_String_Confirm",false),OptionId.HANDOVER_CONFIRM);
                options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false),OptionId.FIX_REL_HANDOVER);
                break;
            case HANDOVER_2:
                member = ((Map<Integer,FleetMemberAPI>) CjyToolClass.getEventData("BarshopHandoverMap",BarShopEventDataKey)).get(2);
                CjyToolClass.setEventData("CTBBarShopHandOverShip",member,BarShopEventDataKey);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_092",false)+member.getHullSpec().getHullNameWithDashClass()+textManager.GenerateRandomTexts("Shop_optionSelected_093",false)+mainperson.getPerson().getNameString()+"?");
                options.addOption(textManager.GenerateRandomTexts("Common_String_Confirm",false),OptionId.HANDOVER_CONFIRM);
                options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false),OptionId.FIX_REL_HANDOVER);
                break;
            case HANDOVER_3:
                member = ((Map<Integer,FleetMemberAPI>) CjyToolClass.getEventData("BarshopHandoverMap",BarShopEventDataKey)).get(3);
                CjyToolClass.setEventData("CTBBarShopHandOverShip",member,BarShopEventDataKey);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_092",false)+member.getHullSpec().getHullNameWithDashClass()+textManager.GenerateRandomTexts("Shop_optionSelected_093",false)+mainperson.getPerson().getNameString()+"?");
                options.addOption(textManager.GenerateRandomTexts("Common_String_Confirm",false),OptionId.HANDOVER_CONFIRM);
                options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false),OptionId.FIX_REL_HANDOVER);
                break;
            case HANDOVER_4:
                member = ((Map<Integer,FleetMemberAPI>) CjyToolClass.getEventData("BarshopHandoverMap",BarShopEventDataKey)).get(4);
                CjyToolClass.setEventData("CTBBarShopHandOverShip",member,BarShopEventDataKey);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_092",false)+member.getHullSpec().getHullNameWithDashClass()+textManager.GenerateRandomTexts("Shop_optionSelected_093",false)+mainperson.getPerson().getNameString()+"?");
                options.addOption(textManager.GenerateRandomTexts("Common_String_Confirm",false),OptionId.HANDOVER_CONFIRM);
                options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false),OptionId.FIX_REL_HANDOVER);
                break;
            case HANDOVER_5:
                member = ((Map<Integer,FleetMemberAPI>) CjyToolClass.getEventData("BarshopHandoverMap",BarShopEventDataKey)).get(5);
                CjyToolClass.setEventData("CTBBarShopHandOverShip",member,BarShopEventDataKey);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_092",false)+member.getHullSpec().getHullNameWithDashClass()+textManager.GenerateRandomTexts("Shop_optionSelected_093",false)+mainperson.getPerson().getNameString()+"?");
                options.addOption(textManager.GenerateRandomTexts("Common_String_Confirm",false),OptionId.HANDOVER_CONFIRM);
                options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false),OptionId.FIX_REL_HANDOVER);
                break;
            // Shares liststart with the blueprint pager; each return to FIX_REL_HANDOVER rebuilds
            // the page.
            case HANDOVER_LAST_PAGE:
                liststart -= 5;
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_094",false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.FIX_REL_HANDOVER);
                break;
            case HANDOVER_NEXT_PAGE:
                liststart += 5;
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_095",false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.FIX_REL_HANDOVER);
                break;
            // Counts hull mods tagged dmod and rewards by hull size. A frigate gives no
            // relationship; a destroyer gives +0.1 with fewer than 4 dmods; a cruiser gives +0.15
            // with 4 or more and +0.2 with fewer; a capital ship gives +0.3 plus SuperFrendly.
            // Example: a cruiser with 2 dmods gives +0.2. FixRelOps_1 is removed first, the
            // mission stage advances, and the ship leaves the player fleet.
            case HANDOVER_CONFIRM:
                member =  (FleetMemberAPI)CjyToolClass.getEventData("CTBBarShopHandOverShip",BarShopEventDataKey);
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_096",false)+member.getHullSpec().getHullNameWithDashClass()+textManager.GenerateRandomTexts("Shop_optionSelected_093",false)+mainperson.getPerson().getNameString()+".");

                int dmod = 0;
                ShipAPI.HullSize membersize = member.getHullSpec().getHullSize();
                Collection<String> hullmods = member.getVariant().getHullMods();
                for (String m : hullmods) {
                    HullModSpecAPI ms= Global.getSettings().getHullModSpec(m);
                    if (ms.hasTag("dmod")) {
                        dmod++;
                    }
                }
                String handoverAddString = "";
                // Names the speaker only when the companion is on screen.
                if (secondperson != null) {
                    if (secondperson.getId().contentEquals("$CTB_Chara_alpha")) {
                        handoverAddString = mainperson.getPerson().getNameString()+": ";
                    }
                }
                ((List<String>) CjyToolClass.getEventData(BarShopEventSpecialOptionKey,BarShopEventDataKey)).remove("FixRelOps_1");
                if (membersize == ShipAPI.HullSize.FRIGATE) {
                    if (dmod >= 2) {
                        mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD,null, true);
                        text.addPara(handoverAddString+textManager.GenerateRandomTexts("Shop_optionSelected_097",false));
                    }else{
                        mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null, true);
                        text.addPara(handoverAddString+textManager.GenerateRandomTexts("Shop_optionSelected_098",false));
                    }
                }else if (membersize == ShipAPI.HullSize.DESTROYER) {
                    if (dmod >= 4) {
                        mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null, true);
                        text.addPara(handoverAddString+textManager.GenerateRandomTexts("Shop_optionSelected_098",false));
                    }else{
                        mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, CTBCharaPortraitsManager.CharaFelling.SMILE, true);
                        text.addPara(handoverAddString+textManager.GenerateRandomTexts("Shop_optionSelected_099",false));
                        mainperson.addRel(0.1f,text,false);
                    }
                }else if (membersize == ShipAPI.HullSize.CRUISER) {
                    if (dmod >= 4) {
                        mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null, true);
                        text.addPara(handoverAddString+textManager.GenerateRandomTexts("Shop_optionSelected_100",false));
                        mainperson.addRel(0.15f,text,false);
                    }else{
                        mainperson.getController().Action_Shock(CTBCharaPortraitsManager.CharaFelling.HAPPY,true);
                        mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,false);
                        text.addPara(handoverAddString+textManager.GenerateRandomTexts("Shop_optionSelected_101",false));
                        mainperson.addRel(0.2f,text,false);
                    }
                }else if (membersize == ShipAPI.HullSize.CAPITAL_SHIP) {
                    mainperson.getController().Action_Shock(null,true);
                    mainperson.getController().Action_Shock(CTBCharaPortraitsManager.CharaFelling.HAPPY,false);
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,false);
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,false);
                    text.addPara(handoverAddString+textManager.GenerateRandomTexts("Shop_optionSelected_102",false));
                    setSuperFrendly();
                    mainperson.addRel(0.3f,text,false);
                }else{
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,true);
                    text.addPara(handoverAddString+textManager.GenerateRandomTexts("Shop_optionSelected_098",false));
                }
                CTBBarMissionEvent.setEventStage("CTB_Mission_Stage4_Shop");
                Global.getSector().getPlayerFleet().getFleetData().removeFleetMember(member);
                CjyToolClass.unsetEventData("CTBBarShopHandOverShip",BarShopEventDataKey);
                CjyToolClass.unsetEventData("BarshopHandoverMap",BarShopEventDataKey);
                // secondperson differs from mainperson only when the companion came in through
                // FIX_REL_START, and that case leads to the companion's closing lines.
                if(secondperson != null) {
                    if (secondperson != mainperson) {
                        options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.HANDOVER_CONFIRM_NEXT);
                        break;
                    }
                }
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.READY_TO_SHOPPING);
                break;
            // The companion's closing lines; HANDOVER_CONFIRM_NEXT2 then hides the companion.
            case HANDOVER_CONFIRM_NEXT:
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,true);
                secondperson.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.DEFAULT,null,false);
                secondperson.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.DEFAULT,null,false);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE,null,false);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,false);
                secondperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,null,false);

                text.addPara(secondperson.getPerson().getNameString()+": "+textManager.GenerateRandomTexts("Shop_optionSelected_103",false));
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_104",false));
                text.addPara(secondperson.getPerson().getNameString()+": "+textManager.GenerateRandomTexts("Shop_optionSelected_105",false));
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.HANDOVER_CONFIRM_NEXT2);
                break;
            case HANDOVER_CONFIRM_NEXT2:
                if (secondperson != null) {
                    text.addPara(secondperson.getPerson().getName().getFirst() + textManager.GenerateRandomTexts("Shop_optionSelected_106",false));
                    dialog.getVisualPanel().hideSecondPerson();
                }
                options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false),OptionId.READY_TO_SHOPPING);
                break;
        }
    }

    /**
     * Rebuilds the stock list. A refresh, or a missing stored list, rereads the spreadsheet;
     * otherwise the stored full list is reused. Each row whose tag is held gets a quantity roll
     * with a multiplier of 0.2 up to just under 1.2 added to its current count, so randomquantity
     * 10 from zero gives 2 to 11 units; special items instead refill to their base quantity with a
     * 20% chance. The sale tag set must exist, which the constructor ensures.
     */
    private void initCommodities(boolean refresh){
        Commodities.clear();
        Set<String> tags = getSaleTag();
        List<OnSaleItemData> AllCommodities_ = null;

        if (CjyToolClass.getEventData(BarShopEventAllCommoditiesKey,BarShopEventDataKey) == null||refresh) {
            AllCommodities_ = initBarShopData();
        }else{
            AllCommodities_ = (List<OnSaleItemData>)CjyToolClass.getEventData(BarShopEventAllCommoditiesKey,BarShopEventDataKey);
        }
        for (OnSaleItemData data : AllCommodities_) {
            if (data != null) {
                if (tags.contains(data.getTag())) {
                   data.regenNum((float) Math.random()+0.2f);
                    Commodities.add(data);
                }
            }
        }
        // The in-memory full list is replaced only when its size differs from the loaded one.
        if (AllCommodities.size() != AllCommodities_.size()) {
            AllCommodities.clear();
            AllCommodities.addAll(AllCommodities_);
        }
        CjyToolClass.setEventData(BarShopEventCommoditiesKey,Commodities,BarShopEventDataKey);
    }

    /**
     * Lets the trader record the payment, refreshes the shop-level tags from the relationship
     * after that, then deducts the credits and shows the loss line. Every purchase goes through
     * here, so any payment can change the shop level. Callers compare credits before offering a
     * purchase.
     */
    private void PayToChara(float price ,CargoAPI cargo ,TextPanelAPI text){
        mainperson.Pay(price,text);
        checkShopLevel(mainperson.getPerson().getRelToPlayer().getRel());

        cargo.getCredits().subtract(price);
        AddRemoveCommodity.addCreditsLossText((int)price,text);
    }

    /**
     * Makes the lv1 to lv10 tags match the relationship: each threshold at or below rel adds its
     * tag and each one above removes it, so a falling relationship removes higher-level stock on
     * the next initCommodities pass. Example: rel 0.22 holds lv1 to lv4 and drops lv5 to lv10.
     * This uses >=, unlike the > test for the level shown in READY_TO_SHOPPING.
     */
    public static void checkShopLevel(float rel){
        for (float l : level.keySet()) {
            if (rel >= l) {
                addSaleTag("lv" + level.get(l));
            }else{
                removeSaleTag("lv" + level.get(l));
            }
        }
        if (rel > 0.35f) {
            if (hasSaleTag("AL_Tenshi")) {
                removeSaleTag("AL_Tenshi");
                addSaleTag("AL_Tenshi_lv7");
            }
        }else if(hasSaleTag("AL_Tenshi_lv7")){
            removeSaleTag("AL_Tenshi_lv7");
            addSaleTag("AL_Tenshi");
        }
    }

    /**
     * Loads the shop spreadsheet merged across mods by id and parses it with readData, then stores
     * the result as the full list and returns it. Read or parse errors are logged and leave an
     * empty list, which is still stored.
     */
    public List<OnSaleItemData> initBarShopData(){
        List<OnSaleItemData> CommoditiesData = new ArrayList<OnSaleItemData>();
        JSONArray csv = null;
        String file = "data/config/ctbsettings/ctb_shop_items.csv";
        String CTB = "CjyToyBox";
        // Scans the available mods, not only the enabled ones, for an id containing both the base
        // id and Plus; the last match found is used.
        for (ModSpecAPI spec : Global.getSettings().getModManager().getAvailableModsCopy()) {
            if (spec != null) {
                if (spec.getId().contains("CjyToyBox")) {
                    if (spec.getId().contains("Plus")) {
                        CTB = spec.getId();
                    }
                }
            }
        }


        try {
            csv = Global.getSettings().getMergedSpreadsheetDataForMod("id",file, CTB);
            if (csv != null) {
                CommoditiesData = readData(CommoditiesData,csv);
            }
        } catch (IOException ex) {
            Global.getLogger(getClass()).error("Can not load csv");
        } catch (JSONException ex) {
            Global.getLogger(getClass()).error("Can not load csv");
        }
        CjyToolClass.setEventData(BarShopEventAllCommoditiesKey,CommoditiesData,BarShopEventDataKey);
        return CommoditiesData;
    }

    /**
     * Turns each row with a non-empty item_id into an OnSaleItemData. Locked weapon and commodity
     * rows are also registered in LockedItems, and they still join the full list, reaching stock
     * only once their tag column is held. Afterwards, any weapon or commodity spec tagged
     * ctb_bar_shop that no row covered is added with values from its tags. A row that fails to
     * parse is logged and skipped, and the rest still load.
     */
    private List<OnSaleItemData> readData(List<OnSaleItemData> CommoditiesData,JSONArray csv){
        boolean isDev = Global.getSettings().isDevMode();
        Set<String> weaponsSet = new HashSet<String>();
        Set<String> commoditiesSet = new HashSet<String>();
        for (int x = 0; x < csv.length(); x++) {
            try {
                if(csv.getJSONObject(x).get("item_id")!=null && !csv.getJSONObject(x).getString("item_id").isEmpty()) {
                    String modID = csv.getJSONObject(x).getString("mod_id");
                    // rows without a mod id are always loaded
                    if (!modID.isEmpty()) {
                        // vanilla and this mod's own id load without further checks; any other id
                        // loads only when that mod is enabled.
                        if (!(modID.contentEquals("vanilla") || modID.contentEquals("CjyToyBox") || Global.getSettings().getModManager().isModEnabled(modID))) {
                            continue;
                        }
                        if (Banned_Mods.contains(modID)) {
                            continue;
                        }
                    }

                    // A type string matching none of the four names falls back to Commodity.
                    TradeType type = TradeType.Commodity;
                    if (csv.getJSONObject(x).getString("type").contentEquals("Commodity")) {
                        commoditiesSet.add(csv.getJSONObject(x).getString("item_id"));
                        type = TradeType.Commodity;
                    } else if (csv.getJSONObject(x).getString("type").contentEquals("SpecialItem")) {
                        type = TradeType.SpecialItem;
                    } else if (csv.getJSONObject(x).getString("type").contentEquals("Weapon")) {
                        weaponsSet.add(csv.getJSONObject(x).getString("item_id"));
                        type = TradeType.Weapon;
                    } else if (csv.getJSONObject(x).getString("type").contentEquals("Fighter")) {
                        type = TradeType.Fighter;
                    }
                    // getBoolean throws JSONException for a cell that is neither a boolean nor a
                    // true or false string, which skips the whole row.
                    boolean locked = csv.getJSONObject(x).getBoolean("is_locked");
                    if (locked && (type == TradeType.Weapon || type == TradeType.Commodity)) {
                        String tag = csv.getJSONObject(x).getString("unlock_tag");
                        String req = csv.getJSONObject(x).getString("require_tag");
                        if (!csv.getJSONObject(x).getString("item_id").isEmpty()) {
                            // An unlock tag that is already held is not registered again, so items
                            // that were already unlocked are never revealed twice.
                            if (tag.isEmpty() || (!tag.isEmpty() && !hasSaleTag(tag))) {
                                // Outside dev mode the first row for an id is kept; in dev mode
                                // later rows replace it.
                                if (!LockedItems.containsKey(csv.getJSONObject(x).getString("item_id")) || isDev) {
                                    LockedItems.put(csv.getJSONObject(x).getString("item_id"), new LockedItemData(csv.getJSONObject(x).getString("item_id"),
                                            (float) csv.getJSONObject(x).getDouble("rel"), tag, csv.getJSONObject(x).getString("type"), req, csv.getJSONObject(x).getString("text_id")));
                                }
                            }
                        }
                    }
                    String SpecialName = csv.getJSONObject(x).getString("special_name");
                    // NONE in special_name or special_param means unset. A null name makes the row
                    // look its name up from the item spec.
                    if (SpecialName.contentEquals("NONE")) {
                        SpecialName=null;
                    }
                    String SpecialParam = csv.getJSONObject(x).getString("special_param");
                    if (SpecialParam.contentEquals("NONE")) {
                        SpecialParam=null;
                    }
                    // basic_value becomes the base quantity, resupply_value the restock amount,
                    // num_sale the per-sale number, and tag the stock tag the row needs.
                    OnSaleItemData comdmodity = new OnSaleItemData(csv.getJSONObject(x).getString("item_id"), csv.getJSONObject(x).getInt("basic_value"),csv.getJSONObject(x).getInt("resupply_value"),
                            (float)csv.getJSONObject(x).getDouble("price"), csv.getJSONObject(x).getInt("num_sale"),type,SpecialName,SpecialParam,csv.getJSONObject(x).getString("tag"));
                    CommoditiesData.add(comdmodity);
                }
            }catch (JSONException ex) {
                Global.getLogger(getClass()).error("Can not load part of csv");
            }
        }

        // For spec-tagged weapons, ctb_shop_num<n> sets the restock amount, ctb_shop_price<n> the
        // price, and ctb_shop_level<n> the tag lv<n>, with level 0 mapped to basic. Example:
        // ctb_shop_num3 with ctb_shop_level2 gives 3 units per restock under lv2, priced from the
        // spec's base value because price stays 0.
        List<WeaponSpecAPI> weapons = Global.getSettings().getAllWeaponSpecs();
        for (WeaponSpecAPI wspec : weapons) {
            if (wspec != null) {
                if (!weaponsSet.contains(wspec.getWeaponId())) {
                    if (wspec.hasTag("ctb_bar_shop")) {
                        Global.getLogger(getClass()).info("Adding shop weapon " + wspec.getWeaponId());
                        int addNum = 1;
                        int price = 0;
                        int saleNum = addNum;
                        String tag = "lv1";
                        for (String t : wspec.getTags()) {
                            if (t.startsWith("ctb_shop_num")) {
                                String n = t.substring("ctb_shop_num".length());
                                // A suffix that is not a number makes Integer.valueOf throw
                                // NumberFormatException, which is not caught here.
                                if (!n.isEmpty()) addNum = Integer.valueOf(n);
                            }
                            if (t.startsWith("ctb_shop_price")) {
                                String n = t.substring("ctb_shop_price".length());
                                if (!n.isEmpty()) price = Integer.valueOf(n);
                            }
                            if (t.startsWith("ctb_shop_level")) {
                                String n = t.substring("ctb_shop_level".length());
                                if (!n.isEmpty()) {
                                    tag = "lv" + n;
                                    if (tag.contentEquals("lv0")) tag = "basic";
                                }
                            }
                        }
                        OnSaleItemData comdmodity = new OnSaleItemData(wspec.getWeaponId(), 0, addNum, price, saleNum, TradeType.Weapon,null,null,tag);
                        CommoditiesData.add(comdmodity);
                    }
                }
            }
        }
        // Commodity specs use the same tag scheme, except that level 0 stays lv0 instead of
        // becoming basic.
        List<CommoditySpecAPI> commodities = Global.getSettings().getAllCommoditySpecs();
        for (CommoditySpecAPI cspec : commodities) {
            if (cspec != null) {
                if (!commoditiesSet.contains(cspec.getId())) {
                    if (cspec.hasTag("ctb_bar_shop")) {
                        int addNum = 1;
                        int price = 0;
                        int saleNum = addNum;
                        String tag = "lv1";
                        for (String t : cspec.getTags()) {
                            if (t.startsWith("ctb_shop_num")) {
                                String n = t.substring("ctb_shop_num".length());
                                if (!n.isEmpty()) addNum = Integer.valueOf(n);
                            }
                            if (t.startsWith("ctb_shop_price")) {
                                String n = t.substring("ctb_shop_price".length());
                                if (!n.isEmpty()) price = Integer.valueOf(n);
                            }
                            if (t.startsWith("ctb_shop_level")) {
                                String n = t.substring("ctb_shop_level".length());
                                if (!n.isEmpty()) {
                                    tag = "lv" + n;
                                }
                            }
                        }
                        OnSaleItemData comdmodity = new OnSaleItemData(cspec.getId(), 0, addNum, price, saleNum, TradeType.Commodity,null,null,tag);
                        CommoditiesData.add(comdmodity);
                    }
                }
            }
        }
        return CommoditiesData;
    }

    /**
     * Restocks after making sure the stock lists exist. The restock factor is 0.25 while either
     * repair flag is set, 1.5 with SuperFrendly, and 1 otherwise; the repair flags take
     * precedence, and every stock row gets regenForTrader with that factor.
     */
    private void TraderAddCommodities() {
        checkCommodities();
        float shortage = 1f;
        List<String> specialOps = null;
        if (CjyToolClass.getEventData(BarShopEventSpecialOptionKey,BarShopEventDataKey) != null) {
            specialOps = (List<String>)CjyToolClass.getEventData(BarShopEventSpecialOptionKey,BarShopEventDataKey);
        }
        if (specialOps != null) {
            if (specialOps.contains("FixRelOps") || specialOps.contains("FixRelOps_1")) {
                shortage = 0.25f;
            }else if(specialOps.contains("SuperFrendly")){
                shortage = 1.5f;
            }
        }
        if (!Commodities.isEmpty()) {
            for (OnSaleItemData data : Commodities) {
                if (data != null) {
                    data.regenForTrader(shortage);
                }
            }
        }
    }

    /**
     * Closes the shop for the given number of days from now. Zero does nothing, and an existing
     * closure is kept unless Override is true. shouldShowAtMarket removes the record once more
     * than that many days have passed.
     */
    public static void CloseShop(int days,boolean Override){
        if (days == 0) {
            return;
        }
        if (CjyToolClass.getEventData(BarShopEventCloseKey,BarShopEventDataKey) != null&&!Override) {
            return;
        }
        Map<String,Object> closedata = new HashMap<String,Object>();
        closedata.put("days", days);
        closedata.put("timestamp", Global.getSector().getClock().getTimestamp());
        CjyToolClass.setEventData(BarShopEventCloseKey,closedata,BarShopEventDataKey);
    }

    /**
     * Records a refusal. While it is active, addPromptAndOption shows ReasonText and adds no
     * option; when it expires, addTag is added to the special options list. Zero days, or an
     * existing refusal without Override, are ignored.
     */
    public static void RefuseShop(int days,String ReasonText,String addTag,boolean Override){
        if (days == 0) {
            return;
        }
        if (CjyToolClass.getEventData(BarShopEventRefuseKey,BarShopEventDataKey) != null&&!Override) {
            return;
        }
        Map<String,Object> closedata = new HashMap<String,Object>();
        closedata.put("days", days);
        closedata.put("close_reason", ReasonText);
        closedata.put("timestamp", Global.getSector().getClock().getTimestamp());
        closedata.put("addTag", addTag);
        CjyToolClass.setEventData(BarShopEventRefuseKey,closedata,BarShopEventDataKey);
    }

    /**
     * Adds SuperFrendly, creating the list first if needed. Repeated calls add duplicates; the
     * checks elsewhere only use contains.
     */
    public static void setSuperFrendly(){
        if (CjyToolClass.getEventData(BarShopEventSpecialOptionKey,BarShopEventDataKey) == null) {
            CjyToolClass.setEventData(BarShopEventSpecialOptionKey,new ArrayList<String>(),BarShopEventDataKey);
        }
        (( List<String>) CjyToolClass.getEventData(BarShopEventSpecialOptionKey,BarShopEventDataKey)).add("SuperFrendly");
    }


    /**
     * Returns the list of unlocked weapon ids kept in the trader's memory, storing a new empty
     * list when the key is missing or holds a String. Callers add to and remove from the returned
     * list without storing it back.
     */
    public List<String> getUnlockingWeapons(){
        if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().contains("$ShopNewWeapon")) {
            if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().get("$ShopNewWeapon") instanceof String) {
                List<String> list = new  ArrayList<String>();
                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$ShopNewWeapon", list);
            }
            return (List<String>) CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().get("$ShopNewWeapon");
        }else{
            List<String> list = new  ArrayList<String>();
            CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$ShopNewWeapon", list);
            return list;
        }
    }
    /**
     * Adds an id only once, so the weapon buy page offers one extra unit per unlocked weapon.
     */
    public void setUnlockingWeapon(String id){
        List<String> weapons = getUnlockingWeapons();
        if (!weapons.contains(id)) {
            weapons.add(id);
        }
    }
    /**
     * Same scheme as getUnlockingWeapons, for commodities under $ShopNewCommodity.
     */
    public List<String> getUnlockingCommodities(){
        if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().contains("$ShopNewCommodity")) {
            if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().get("$ShopNewCommodity") instanceof String) {
                List<String> list = new  ArrayList<String>();
                CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$ShopNewCommodity", list);
            }
            return (List<String>) CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().get("$ShopNewCommodity");
        }else{
            List<String> list = new  ArrayList<String>();
            CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$ShopNewCommodity", list);
            return list;
        }
    }

    public static final String shopNewWeaponKey = "$ShopNewWeapon";
    public static final String shopNewCommodityKey = "$ShopNewCommodity";
    /**
     * Adds an id only once, so the commodity buy page offers one extra unit per unlocked
     * commodity.
     */
    public void setUnlockingCommodities(String id){
        List<String> commodities = getUnlockingCommodities();
        if (!commodities.contains(id)) {
            commodities.add(id);
        }
    }
    public static final String shopNewSpecialKey = "$ShopNewSpecial";

    /**
     * One sellable row with its restock settings and current count. It is an inner class because
     * getCost reads mainperson's multipliers and Sale writes to the event's dialog and pays
     * through PayToChara.
     */
    public class OnSaleItemData{
        private final String id;
        private final int basequantity;
        private final int randomquantity;
        private int Number = 0;
        public float PricePerItem;
        private final int numberSale;
        private final TradeType type;
        private final String name;

        private final String param;
        private final String tag;
        /**
         * A price of 0 means the price is derived: a commodity's base price, a weapon's base value
         * (3000 if no spec matches), or 10 for anything else. A null SpecialName means the name is
         * looked up by type. Only SpecialItem rows without a special name start with their base
         * quantity in stock; every other row starts at zero.
         */
        public OnSaleItemData(String Itemid,int baseNum,int addNum,float price ,int SaleNum,TradeType type,String SpecialName,String param,String tag){
            this.id = Itemid;
            this.basequantity = baseNum;
            this.randomquantity = addNum;
            this.Number = 0;
            this.numberSale = SaleNum;
            this.type = type;
            this.param = param;
            this.tag = tag;
            if (price != 0f) {
                PricePerItem = price;
            }else{
                if (type == TradeType.Commodity) {
                    PricePerItem = Global.getSettings().getCommoditySpec(id).getBasePrice();
                }else if(type == TradeType.Weapon){
                    PricePerItem = 3000f;
                    // Linear scan over all weapon specs, run once for each weapon row without an
                    // explicit price.
                    for (WeaponSpecAPI sp : Global.getSettings().getAllWeaponSpecs()) {
                        if (sp != null) {
                            if (sp.getWeaponId().equals(id)) {
                                PricePerItem = sp.getBaseValue();
                                break;
                            }
                        }
                    }
                }else {
                    PricePerItem = 10f;
                }
            }
            if (SpecialName != null) {
                name = SpecialName;
            }else{
                if (type == TradeType.Commodity) {
                    name = Global.getSettings().getCommoditySpec(id).getName();
                } else if (type == TradeType.Weapon) {
                    name = Global.getSettings().getWeaponSpec(id).getWeaponName();
                } else if (type == TradeType.Fighter) {
                    name = Global.getSettings().getFighterWingSpec(id).getWingName();
                } else if (type == TradeType.SpecialItem) {
                    Number = baseNum;
                    name = Global.getSettings().getSpecialItemSpec(id).getName();
                }else{
                    name = "意外的空名字，检查代码是否有误";
                }
            }
        }

        public String getId() {
            return id;
        }

        public String getTag() {
            return tag;
        }

        /**
         * For rows that are not special items, first removes a random 1 to 3 times the sale
         * number, floored at 0. No refill happens above twice basequantity; above basequantity the
         * refill factor is 0.5 times random, otherwise 0.5 plus random, then multiplied by
         * shortage. Example: Number 4, sale number 1, basequantity 5, randomquantity 10, shortage
         * 1: a draw of 2 leaves 2, then a factor of 1.0 adds 10, giving 12.
         */
        public void regenForTrader(float shortage){
            if(type != TradeType.SpecialItem) {
                Number = (int)((Number - getSaleNum() * (Math.random() * 2 + 1)));
                if(Number < 0) Number = 0;
            }
            float multi = 0.5f;
            if (Number>2*(float)(basequantity)) {
                return;
            }
            if (Number>(float)(basequantity)) {
                multi = (float)(multi*Math.random());
            }else{
                multi = (float)(multi+Math.random());
            }
           regenNum((multi)*shortage);
        }
        /**
         * Special items ignore multi: they reset to basequantity every time in dev mode and
         * otherwise with a 20% chance, or keep their count. Other rows add multi times
         * randomquantity and truncate, and a result under 1 empties the row; for example, 0 + 0.05
         * * 10 = 0.5 gives 0.
         */
        public void regenNum(float multi){
            if (type == TradeType.SpecialItem) {
                if (Global.getSettings().isDevMode()) {
                    Number = basequantity;
                }else{
                    if (Math.random() > 0.8f) {
                        Number = basequantity;
                    }
                }
            }else {
                float num = (float) (Number + multi*(float)randomquantity);
                if (num<1f) {
                    Number = 0;
                }else {
                    Number = (int) num;
                }
            }
        }
        /**
         * A ship or weapon blueprint whose design the player faction already knows gets an extra
         * suffix from the OnSaleItemData_1 text.
         */
        public String getName() {
            String add = "";
            if (type == TradeType.SpecialItem) {
                if (getId().contentEquals("ship_bp")&&param!=null) {
                    if (Global.getSector().getPlayerFaction().knowsShip(param)) {
                        add = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("OnSaleItemData_1",false);
                    }
                }
                if (getId().contentEquals("weapon_bp")&&param!=null) {
                    if (Global.getSector().getPlayerFaction().knowsWeapon(param)) {
                        add = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("OnSaleItemData_1",false);
                    }
                }
            }
            return name+add;
        }

        public int getNum() {
            return Number;
        }

        /**
         * Number of units one purchase of this row covers: the per-sale number capped by the
         * current count.
         */
        public int getSaleNum() {
            if (Number>numberSale) {
                return numberSale;
            }else{
                return Number;
            }
        }

        /**
         * Cost of num units: PricePerItem times (1 + 0.1 times the trader's multi), times num,
         * times the price multiplier, truncated to int. Example: 500 per unit, multi 3, price
         * multiplier 0.9, 2 units: 500 * 1.3 * 2 * 0.9 = 1170.
         */
        public int getCost(int num){
            return (int)(PricePerItem*(1+mainperson.getMulti()*0.1)*num*mainperson.getPriceMulti());
        }
        /**
         * Charges getCost(Num), adds Num units to the cargo by type, and lowers the count by Num.
         * A null cargo ends the call with no sale, and shows a message only when the player fleet
         * cargo is also null. Without a dialog text panel it logs an error and neither charges nor
         * adds anything.
         */
        public void Sale(CargoAPI cargo,int Num){
            if(cargo == null){
                cargo = Global.getSector().getPlayerFleet().getCargo();
                if(cargo == null) {
                    dialog.getTextPanel().addPara("异常错误： 未找到玩家舰队Cargo");
                }
                return;
            }
            if(mainperson == null){
                dialog.getTextPanel().addPara("异常错误： 未找到NPC");
                return;
            }
            if (dialog != null && dialog.getTextPanel() != null) {
                PayToChara(getCost(Num),cargo,dialog.getTextPanel());
                if (type == TradeType.Commodity) {
                    cargo.addCommodity(id, Num);
                } else if (type == TradeType.Weapon) {
                    cargo.addWeapons(id, Num);
                } else if (type == TradeType.Fighter) {
                    cargo.addFighters(id,Num);
                }
                if (type == TradeType.SpecialItem) {
                    cargo.addSpecial(new SpecialItemData(id,param),Num);
                }
                Number -= Num;
            }else{
                Global.getLogger(getClass()).error("Get UI Failed" );
            }
        }
        /**
         * Announces the sale, then sells exactly getSaleNum units. getSaleNum is read before the
         * count drops, so the message and the charge use the same amount.
         */
        public void Sale(CargoAPI cargo){
            mainperson.getController().Action_Speak(null,null, true);
            dialog.getTextPanel().addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("OnSaleItemData_2",false)+ getName()+getSaleNum()+CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("OnSaleItemData_3",false));
            Sale(cargo,getSaleNum());
        }
    }


}
