/*
 * Drives a cargo item that, on right-click, gives the player a random unknown ship or weapon
 * blueprint, or credits when no blueprint is given. Ship, weapon and wing id lists are read from
 * CSV files once and cached in shared event data under DataKey. Rendering, the tooltip and the
 * right-click action all read them through the same getters. A Boolean under UnlockKey gates use:
 * right-clicking while it is true grants a reward, sets it to false and starts a
 * CTBBluePrintLockedIntel countdown whose length depends on the repair count. The sector memory
 * flag "$CTBBluePrintsUnlock" skips that gate and makes the item be removed on use.
 */
package data.scripts.campaign.bar.events.items;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.CargoTransferHandlerAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.api.campaign.impl.items.BaseSpecialItemPlugin;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBluePrintLockedIntel;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Special-item plugin for the blueprint package. It keeps no per-stack state of its own;
 * everything it reads or writes lives in event data under DataKey or in sector memory.
 */
public class CTBBluePRewardItemPlugin extends BaseSpecialItemPlugin {

    /**
     * CSV sources for the id lists. getIdsFromCSV reads the column named "ship", "weapon" or
     * "wing" from each of these files.
     */
    private static final String file_Ship = "data/config/ctbsettings/bp_ships.csv";
    private static final String file_Weapon = "data/config/ctbsettings/bp_weapons.csv";
    private static final String file_Wing = "data/config/ctbsettings/bp_wings.csv";

    /**
     * DataKey names the event-data bucket for all of this plugin's state: the cached id lists, the
     * UnlockKey flag and the "BPRepairTime" counter. A null UnlockKey means the package has never
     * been right-clicked.
     */
    public static final String DataKey = "$CTB_BluePrintData";
    public static final String UnlockKey = "$CTB_BpUnlockKey";

    /**
     * Entry names for the cached id lists inside the DataKey bucket.
     */
    private static final String ShipsKey = "$CTB_Bp_Ships_Id";
    private static final String WeaponsKey = "$CTB_Bp_Weapons_Id";
    private static final String FightersKey = "$CTB_Bp_Fighters_Id";

    private float nexttime = 0.0f;

    @Override
    public void init(CargoStackAPI stack) {
        super.init(stack);
    }

    /**
     * A null entry means the list hasn't been loaded yet. The first call reads the CSV and stores
     * the result, and later calls return the stored list without reading the file again. If
     * loading throws, nothing is stored, so the next call tries again.
     */
    private List<String> getShipIds() throws JSONException, IOException {
        if (CjyToolClass.getEventData(ShipsKey, DataKey) == null) {
            List<String> ids = getIdsFromCSV(file_Ship, "CjyToyBox", "ship");
            CjyToolClass.setEventData(ShipsKey, ids, DataKey);
            return ids;
        } else {
            return (List) CjyToolClass.getEventData(ShipsKey, DataKey);
        }
    }

    /**
     * Same load-once caching as getShipIds, for the weapon list.
     */
    private List<String> getWeaponIds() throws JSONException, IOException {
        if (CjyToolClass.getEventData(WeaponsKey, DataKey) == null) {
            List<String> ids = getIdsFromCSV(file_Weapon, "CjyToyBox", "weapon");
            CjyToolClass.setEventData(WeaponsKey, ids, DataKey);
            return ids;
        } else {
            return (List) CjyToolClass.getEventData(WeaponsKey, DataKey);
        }
    }

    /**
     * Same load-once caching as getShipIds, for the wing list.
     */
    private List<String> getWingIds() throws JSONException, IOException {
        if (CjyToolClass.getEventData(FightersKey, DataKey) == null) {
            List<String> ids = getIdsFromCSV(file_Wing, "CjyToyBox", "wing");
            CjyToolClass.setEventData(FightersKey, ids, DataKey);
            return ids;
        } else {
            return (List) CjyToolClass.getEventData(FightersKey, DataKey);
        }
    }

    @Override
    public void render(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemPlugin.SpecialItemRendererAPI renderer) {

        // The sprite is looked up by this item's id in the "blueprint_packages" category. A
        // texture id of 0 means no texture is loaded, so nothing at all is drawn.
        SpriteAPI sprite = Global.getSettings().getSprite("blueprint_packages", getId(), true);
        if (sprite.getTextureId() == 0) {
            return;
        }

        float cx = x + w / 2f;
        float cy = y + h / 2f;

        w = 40f;
        h = 40f;
        float offset = 1f;
        // Four corners of a skewed quad around the slot centre; offset pushes each one 1 outward.
        // For example, with cx = 100 and cy = 50 the corners come out as bl (87, 27), tl (73, 70),
        // tr (121, 75) and br (135, 39).
        float blX = cx - 12f - offset;
        float blY = cy - 22f - offset;
        float tlX = cx - 26f - offset;
        float tlY = cy + 19f + offset;
        float trX = cx + 20f + offset;
        float trY = cy + 24f + offset;
        float brX = cx + 34f + offset;
        float brY = cy - 9f - offset;

        // The lists start empty so a failed load still gives areAllKnown something to check. With
        // empty lists it returns true and the icon is darkened. If the ship load succeeds and a
        // later load throws, ships keeps its loaded list.
        List<String> ships = new ArrayList<>();
        List<String> weapons = new ArrayList<>();
        List<String> fighters = new ArrayList<>();
        try {
            ships = getShipIds();
            weapons = getWeaponIds();
            fighters = getWingIds();
        } catch (JSONException ex) {
            Global.getLogger(this.getClass()).error("Failed Load BPs");
        } catch (IOException ex) {
            Global.getLogger(this.getClass()).error("Failed Load BPs");
        }
        boolean known = areAllKnown(ships, weapons, fighters);

        float mult = 1f;
        sprite.setAlphaMult(alphaMult * mult);
        sprite.setNormalBlend();
        sprite.renderWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY);

        // Glow pass: the same quad drawn again with additive blending at half the glow strength.
        if (glowMult > 0f) {
            sprite.setAlphaMult(alphaMult * glowMult * 0.5f * mult);
            sprite.setAdditiveBlend();
            sprite.renderWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY);
        }

        // Darken the icon once everything in it has been learned.
        if (known) {
            renderer.renderBGWithCorners(Color.black, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult * 0.5f, 0f,
                    false);
        }

        // Scanlines go on last, over the sprite and any darkening.
        renderer.renderScanlinesWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult, false);
    }

    @Override
    public void createTooltip(TooltipMakerAPI tooltip, boolean expanded, CargoTransferHandlerAPI transferHandler, Object stackSource) {
        super.createTooltip(tooltip, expanded, transferHandler, stackSource);

        float pad = 3f;
        float opad = 10f;
        float small = 5f;

        Color highlight = Misc.getHighlightColor();
        Color gray = Misc.getGrayColor();
        Color positive = Misc.getButtonTextColor();

        positive = Misc.getPositiveHighlightColor();

        addCostLabel(tooltip, opad, transferHandler, stackSource);

        // The same right-click prompt is shown in three cases: the sector-wide unlock flag is set,
        // the package is ready, or it has never been used.
        if (Global.getSector().getMemoryWithoutUpdate().getBoolean("$CTBBluePrintsUnlock")) {
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("SpecialItem_BP_RightClick", false), positive, opad);
        } else {
            if (checkReady()) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("SpecialItem_BP_RightClick", false), positive, opad);
            } else {
                // UnlockKey is still unset only before the first right-click, which starts the
                // first countdown.
                if (CjyToolClass.getEventData(UnlockKey, DataKey) == null) {
                    tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("SpecialItem_BP_RightClick", false), positive, opad);
                } else {
                    try {
                        // Locked and counting down: the text depends on whether anything in the
                        // lists is still unknown.
                        if (areAllKnown(getShipIds(), getWeaponIds(), getWeaponIds())) {
                            //All learned.
                            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("SpecialItem_BP_Heavilydamaged", false), highlight, opad);
                        } else {
                            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("SpecialItem_BP_Repairing", false), gray, opad);
                        }
                    } catch (JSONException ex) {
                        Logger.getLogger(CTBBluePRewardItemPlugin.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(CTBBluePRewardItemPlugin.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }

        }

    }

    /**
     * The item leaves cargo on use only under the sector-wide unlock flag. Otherwise it stays in
     * cargo to be used again after its countdown.
     */
    public boolean shouldRemoveOnRightClickAction() {
        if (Global.getSector().getMemoryWithoutUpdate().getBoolean("$CTBBluePrintsUnlock")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Grants one reward, plays the blueprint sound and posts a message naming it. It doesn't touch
     * UnlockKey; performRightClickAction sets the lock afterwards.
     */
    private void unlockRandomBpAction() {
        List<String> ships = new ArrayList<>();
        List<String> weapons = new ArrayList<>();
        List<String> fighters = new ArrayList<>();

        try {
            ships = getShipIds();
            weapons = getWeaponIds();
            fighters = getWingIds();
        } catch (JSONException ex) {
            Global.getLogger(this.getClass()).error("Failed Load BPs");
        } catch (IOException ex) {
            Global.getLogger(this.getClass()).error("Failed Load BPs");
        }
        String msg1 = "";
        String rewardItem = "";
        String Type = "";
        // If every listed ship and weapon is already known, the player gets credits instead of a
        // blueprint, and the repair counter isn't raised.
        if (areAllKnown(ships, weapons, fighters)) {
            Global.getSoundPlayer().playUISound("ui_acquired_blueprint", 1f, 1f);
            msg1 = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("SpecialItem_BP_CannotRead", false);
            Type = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Credits", false);
            // Gives and shows a random whole number of credits from 0 to 99999.
            rewardItem = "" + (int) (Math.random() * 100000);
            Global.getSector().getPlayerFleet().getCargo().getCredits().add(Integer.parseInt(rewardItem));
        } else {
            Global.getSoundPlayer().playUISound("ui_acquired_blueprint", 1f, 1f);
            Type = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Blueprint", false);
            rewardItem = pickRandomBP(ships, weapons, fighters);
            // null means no candidate was left or no pick produced a name. The player then gets
            // credits instead.
            if (rewardItem == null) {
                msg1 = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("SpecialItem_BP_CannotRead", false);
                Type = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Credits", false);
                rewardItem = "" + (int) (Math.random() * 100000);
                Global.getSector().getPlayerFleet().getCargo().getCredits().add(Integer.parseInt(rewardItem));
            } else {
                msg1 = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("SpecialItem_BP_CanRead", false);
            }
            // BPRepairTime counts grants made while something was still unknown, including the
            // credit fallback. performRightClickAction reads it to switch to the near-endless lock
            // once it reaches 3.
            if (CjyToolClass.getEventData("BPRepairTime", DataKey) == null) {
                CjyToolClass.setEventData("BPRepairTime", 1, DataKey);
            } else {
                int n = (int) CjyToolClass.getEventData("BPRepairTime", DataKey);
                n += 1;
                CjyToolClass.setEventData("BPRepairTime", n, DataKey);
            }
        }

        // The full line is msg1 + the "get" text + reward + type. The second argument marks
        // rewardItem + Type as the part drawn in the highlight colour.
        Global.getSector().getCampaignUI().getMessageDisplay().addMessage(msg1 +
                CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("SpecialItem_BP_get", false) + rewardItem + Type,
                Misc.getTooltipTitleAndLightHighlightColor(),
                "" + rewardItem + Type, Misc.getHighlightColor());
        return;

    }

    /**
     * UnlockKey holds a Boolean. Unset counts as not ready.
     */
    private boolean checkReady() {
        if (CjyToolClass.getEventData(UnlockKey, DataKey) == null) {
            return false;
        } else {
            return (boolean) CjyToolClass.getEventData(UnlockKey, DataKey);
        }
    }

    /**
     * Under the sector-wide flag a reward is given with no lock. Otherwise a reward is given only
     * when ready, and the lock is set right after the grant.
     */
    public void performRightClickAction() {

        if (Global.getSector().getMemoryWithoutUpdate().getBoolean("$CTBBluePrintsUnlock")) {
            unlockRandomBpAction();
        } else {
            if (checkReady()) {
                unlockRandomBpAction();
                try {
                    // Checked after the grant, so learning the last unknown blueprint now leads
                    // straight to the near-endless lock.
                    if (areAllKnown(getShipIds(), getWeaponIds(), getWingIds())) {

                        // Nothing left to learn: lock practically forever.
                        float time = 1000 * 100000;
                        CjyToolClass.setEventData(UnlockKey, false, DataKey);

                        // The countdown intel is shown in the intel screen and also registered as
                        // a sector script.
                        CTBBluePrintLockedIntel intel = new CTBBluePrintLockedIntel(time);

                        Global.getSector().getIntelManager().addIntel(intel, true);

                        Global.getSector().addScript(intel);

                    } else {
                        // Random cooldown between 15 and 24.
                        float time = (int) (Math.random() * 10 + 15);
                        // Dev mode shortens the cooldown to 3.
                        if (Global.getSettings().isDevMode()) {

                            time = 3;
                        }
                        CjyToolClass.setEventData(UnlockKey, false, DataKey);
                        // After three repairs the package stays locked.
                        if (CjyToolClass.getEventData("BPRepairTime", DataKey) != null
                                && (int) CjyToolClass.getEventData("BPRepairTime", DataKey) >= 3) {
                            // Same near-endless duration as when everything is known: 1000 *
                            // 100000 = 100,000,000, which fits in an int before the float
                            // conversion.
                            time = 1000 * 100000;
                        }
                        CTBBluePrintLockedIntel intel = new CTBBluePrintLockedIntel(time);

                        Global.getSector().getIntelManager().addIntel(intel, true);

                        Global.getSector().addScript(intel);
                    }
                } catch (JSONException ex) {
                    Global.getLogger(this.getClass()).error("Failed Load BPs");
                } catch (IOException ex) {
                    Global.getLogger(this.getClass()).error("Failed Load BPs");
                }

            }
            // This also runs after the ready branch, but that branch sets UnlockKey to false, not
            // null, so this block only runs on the very first right-click. That click gives no
            // reward, because checkReady is false while the key is null. It only starts a lock of
            // 15 to 44, from (int)(random * 30 + 15).
            if (CjyToolClass.getEventData(UnlockKey, DataKey) == null) {
                float time = (int) (Math.random() * 30 + 15);
                CjyToolClass.setEventData(UnlockKey, false, DataKey);
                CTBBluePrintLockedIntel intel = new CTBBluePrintLockedIntel(time);

                Global.getSector().getIntelManager().addIntel(intel, false);

                Global.getSector().addScript(intel);

            }
        }

    }

    /**
     * Always true, so every stack offers the action even while locked; performRightClickAction
     * decides what happens.
     */
    public boolean hasRightClickAction() {
        return true;
    }

    /**
     * Builds a weighted pool of ship and weapon ids the player faction doesn't know yet, skipping
     * nulls, ids with no spec and tagged ids. Ships weigh 2 and weapons 3, so one ship and one
     * weapon in the pool give 2/5 and 3/5 odds. The chosen blueprint is added to the fleet cargo
     * and its display name is returned.
     */
    protected String pickRandomBP(List<String> ships, List<String> weapons, List<String> fighters) {
        WeightedRandomPicker<String> bp_picker = new WeightedRandomPicker<>();
        for (String hullId : ships) {
            if (hullId == null) {
                continue;
            }
            if (Global.getSector().getPlayerFaction().knowsShip(hullId)) {
                continue;
            }
            ShipHullSpecAPI Hspec = Global.getSettings().getHullSpec(hullId);
            if (Hspec == null) {
                continue;
            }
            // "no_sell" hulls are left out, and weapons are also left out for "no_drop".
            if (Hspec.hasTag("no_sell")) {
                continue;
            }
            bp_picker.add(hullId, 2f);
        }
        for (String weaponId : weapons) {
            if (weaponId == null) {
                continue;
            }
            if (Global.getSector().getPlayerFaction().knowsWeapon(weaponId)) {
                continue;
            }
            WeaponSpecAPI Wspec = Global.getSettings().getWeaponSpec(weaponId);
            if (Wspec == null) {
                continue;
            }
            if (Wspec.hasTag("no_drop")) {
                continue;
            }
            if (Wspec.hasTag("no_sell")) {
                continue;
            }
            bp_picker.add(weaponId, 3f);
        }

        // Nothing left to give: the caller falls back to credits.
        if (bp_picker.isEmpty()) {
            return null;
        }
        // Up to four picks, without removing anything from the pool, so the same id can come up
        // again. If no pick returns a name, the result is null.
        for (int i = 0; i < 4; i++) {
            String id_ = bp_picker.pick();
            // Membership is checked in the ship list first, so an id present in both lists is
            // treated as a ship.
            if (ships.contains(id_)) {
                ShipHullSpecAPI Hspec = Global.getSettings().getHullSpec(id_);
                Global.getSector().getPlayerFleet().getCargo().addSpecial(new SpecialItemData("ship_bp", id_), 1f);
                // When a base hull exists, its name is shown with the class suffix, so a derived
                // hull is reported under its base hull's name.
                if (Hspec.getBaseHull() != null) {
                    if (Hspec.getHullId().contains(id_)) {
                        if (Hspec.getBaseHull() == null) {
                            return Hspec.getHullName() + "-" + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Class", false);
                        } else {
                            return Hspec.getBaseHull().getHullName() + "-" + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Class", false);
                        }
                    }
                } else {
                    if (Hspec.getHullId().contains(id_)) {
                        return Hspec.getHullName() + "-" + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Class", false);
                    }
                }
            } else if (weapons.contains(id_)) {
                // For weapons, the returned name is the spec's weapon name with no suffix.
                WeaponSpecAPI Wspec = Global.getSettings().getWeaponSpec(id_);
                Global.getSector().getPlayerFleet().getCargo().addSpecial(new SpecialItemData("weapon_bp", id_), 1f);
                return Wspec.getWeaponName();
            }
        }
        return null;
    }

    /**
     * True only when every ship id and every weapon id is known to the player faction. Empty lists
     * count as all known.
     */
    protected boolean areAllKnown(List<String> ships, List<String> weapons, List<String> fighters) {
        boolean shipsKnown = true;
        boolean weaponsKnown = true;
        boolean fightersKnown = true;

        for (String hullId : ships) {
            if (!Global.getSector().getPlayerFaction().knowsShip(hullId)) {
                shipsKnown = false;// 确定所有飞船是否被学习过。
            }
        }

        for (String weaponId : weapons) {
            if (!Global.getSector().getPlayerFaction().knowsWeapon(weaponId)) {
                weaponsKnown = false;// 确定所有武器是否被学习过。
            }
        }
        return (shipsKnown && weaponsKnown && fightersKnown);
    }

    /**
     * loadCSV gives one JSON object per data row, and each row's value in the column named by key
     * is added in file order, duplicates included. org.json's getString throws JSONException when
     * a row lacks that column.
     */
    public List<String> getIdsFromCSV(String file, String modId, String key) throws JSONException, IOException {
        JSONArray csv = Global.getSettings().loadCSV(file);
        List<String> ids = new ArrayList<>();

        for (int x = 0; x < csv.length(); x++) {
            ids.add(csv.getJSONObject(x).getString(key));
        }
        return ids;
    }

}
