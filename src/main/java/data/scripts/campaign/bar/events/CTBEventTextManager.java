/*
 * Builds randomized flavor text from a CSV table: a static initializer loads every row into T,
 * grouping rows by their Category into weighted pickers, and GenerateRandomTexts picks one row of
 * a category and renders it. Each row (a theText) holds eight literal text pieces interleaved with
 * eight data keys. Rendering resolves each key through getData into a player or character name, a
 * random faction or market name, a spec display name, a line break, or a portrait action that
 * fires as a side effect and adds no text. The faction and market pickers are static, shared by
 * every row, and filled lazily on first need.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

//文本生成库
public class CTBEventTextManager {

    /**
     * Maps each Category to a weighted picker of its rows; being static, every manager instance
     * draws from the same table, loaded once when the class initializes.
     */
    private final static Map<String, WeightedRandomPicker<theText>> T = new HashMap<>();

    /**
     * Display names of every sector faction not on the exclusion list in generatePickers; filled
     * together with the two pickers below.
     */
    private final static WeightedRandomPicker<String> facPicker = new WeightedRandomPicker<>();//随机派系
    /**
     * Display names of the five mainstream factions only, a subset of facPicker.
     */
    private final static WeightedRandomPicker<String> facPicker2 = new WeightedRandomPicker<>();//常规派系
    /**
     * Names of planets that carry a market that is not hidden.
     */
    private final static WeightedRandomPicker<String> markPicker = new WeightedRandomPicker<>();//随机市场名

    /**
     * CSV path, read as merged spreadsheet data keyed by its id column.
     */
    private static final String File_name = "data/config/ctbsettings/ctb_strings.csv";

    static {
        // Runs once at class load, before any instance exists; a load failure leaves T empty or
        // partly filled and is only logged.
        ReadTextFromCSV(T);
    }

    //生成随机文本
    public String GenerateRandomTexts(String Category, boolean needQuotationMarks) {
        // A category with no rows, or a picker that yields nothing, returns a fallback message
        // naming the category; otherwise each call picks afresh by CSV weight, so repeated calls
        // for one category can return different rows.
        if (T.get(Category) != null) {
            final theText t = T.get(Category).pick();
            if (t != null) {
                return t.getText(needQuotationMarks);
            }
        }
        return "文本不存在：" + Category;
    }


    /**
     * Rebuilds the given map from the CSV; rows are added as they are read, so an exception midway
     * keeps the rows already loaded and logs an error instead of propagating.
     */
    private static void ReadTextFromCSV(Map<String, WeightedRandomPicker<theText>> T) {//读取csv内容
        T.clear();
        try {
            String CTB = "CjyToyBox";
            // Looks for an installed mod whose id contains both the base name and "Plus"; if
            // several match, the last one listed wins, and with no match the base id is used.
            for (ModSpecAPI spec : Global.getSettings().getModManager().getAvailableModsCopy()) {
                if (spec != null && spec.getId().contains("CjyToyBox") && spec.getId().contains("Plus")) {
                    CTB = spec.getId();
                }
            }
            JSONArray csv = Global.getSettings().getMergedSpreadsheetDataForMod("id", File_name, CTB);
            for (int x = 0; x < csv.length(); x++) {
                String id = csv.getJSONObject(x).getString("Category");
                // Rows with a blank Category are skipped entirely.
                if (id == null || id.isEmpty()) {
                    continue;
                }

                // Each of the eight slots pairs a literal text cell with a data key cell; getText
                // joins them in A to H order.
                String A = csv.getJSONObject(x).getString("TextA");
                String A_ = csv.getJSONObject(x).getString("DataA");

                String B = csv.getJSONObject(x).getString("TextB");
                String B_ = csv.getJSONObject(x).getString("DataB");

                String C = csv.getJSONObject(x).getString("TextC");
                String C_ = csv.getJSONObject(x).getString("DataC");

                String D = csv.getJSONObject(x).getString("TextD");
                String D_ = csv.getJSONObject(x).getString("DataD");

                String E = csv.getJSONObject(x).getString("TextE");
                String E_ = csv.getJSONObject(x).getString("DataE");

                String F = csv.getJSONObject(x).getString("TextF");
                String F_ = csv.getJSONObject(x).getString("DataF");

                String G = csv.getJSONObject(x).getString("TextG");
                String G_ = csv.getJSONObject(x).getString("DataG");

                String H = csv.getJSONObject(x).getString("TextH");
                String H_ = csv.getJSONObject(x).getString("DataH");

                // A blank weight cell means weight 1; otherwise the cell is read through getLong,
                // so the weight is taken as a whole number.
                float w = 1f;
                if (!csv.getJSONObject(x).getString("weight").isEmpty()) {
                    w = csv.getJSONObject(x).getLong("weight");
                }


                // Rows sharing a Category accumulate in one picker, e.g. three rows with Category
                // X give X a picker of three candidates.
                if (T.get(id) == null) {
                    T.put(id, new WeightedRandomPicker<>());
                }
                T.get(id).add(new theText(A, A_, B, B_, C, C_, D, D_, E, E_, F, F_, G, G_, H, H_), w);

            }//for loop
            // T.size() counts categories, not rows.
            Global.getLogger(CTBEventTextManager.class).info("Load Text complete,Data size: " + T.size());
        } catch (IOException ex) {
            Global.getLogger(CTBEventTextManager.class).error("Failed loading Texts");
        } catch (JSONException ex) {
            Global.getLogger(CTBEventTextManager.class).error("Failed loading Texts");
        }
    }//func end

    public void advance(float amount) {
    }

    /**
     * One CSV row: text cells go into the output as they are, while data cells are keys resolved
     * anew on every render.
     */
    private static class theText {//储存8个文本与8个数据
        String TextA;
        String DataA;

        String TextB;
        String DataB;

        String TextC;
        String DataC;

        String TextD;
        String DataD;

        String TextE;
        String DataE;

        String TextF;
        String DataF;

        String TextG;
        String DataG;

        String TextH;
        String DataH;


        public theText(String A, String A_, String B, String B_, String C, String C_, String D, String D_, String E, String E_, String F, String F_, String G, String G_, String H, String H_) {
            TextA = A;
            DataA = A_;

            TextB = B;
            DataB = B_;

            TextC = C;
            DataC = C_;

            TextD = D;
            DataD = D_;

            TextE = E;
            DataE = E_;

            TextF = F;
            DataF = F_;

            TextG = G;
            DataG = G_;

            TextH = H;
            DataH = H_;
        }

        /**
         * Resolves one key by substring tests in a fixed order, so the first matching branch wins;
         * an empty key yields "" and a key matching nothing yields a message containing the key,
         * which makes typos show in the rendered text.
         */
        private String getData(String key) {
            if (key.isEmpty()) {
                return "";
            }
            // An empty picker triggers generatePickers, which fills all three pickers at once.
            if (key.contains("RandomFactionName")) {
                if (facPicker.isEmpty()) {
                    generatePickers();
                }
                return facPicker.pick();
            } else if (key.contains("PlayerName")) {
                // E.g. "PlayerNameFirst" gives the first name, "PlayerNameLast" the last, and
                // plain "PlayerName" the full name string.
                if (key.contains("First")) {
                    return Global.getSector().getPlayerPerson().getName().getFirst();
                } else if (key.contains("Last")) {
                    return Global.getSector().getPlayerPerson().getName().getLast();
                } else {
                    return Global.getSector().getPlayerPerson().getNameString();
                }
            } else if (key.contains("PlayerSirOrLady")) {
                return CjyToolClass.getSirOrLady(Global.getSector().getPlayerPerson());
            } else if (key.contains("PlayerSirOrSister")) {
                return CjyToolClass.getSirOrSister(Global.getSector().getPlayerPerson());
            } else if (key.contains("PlayerMissOrMr")) {
                return CjyToolClass.getMissOrMr(Global.getSector().getPlayerPerson());
            } else if (key.contains("CharaName")) {
                PersonAPI person;
                // The character is chosen by testing Alpha, then Beta, then Gamma; a key naming
                // none returns a not-found message, and First/Last then select the name part as
                // for the player.
                if (key.contains("Alpha")) {
                    person = CjyToolClass.getCharaAlpha().getPerson();
                } else if (key.contains("Beta")) {
                    person = CjyToolClass.getCharaBeta().getPerson();
                } else if (key.contains("Gamma")) {
                    person = CjyToolClass.getCharaGamma().getPerson();
                } else {
                    return "未找到对应角色";
                }
                if (key.contains("First")) {
                    return person.getName().getFirst();
                } else if (key.contains("Last")) {
                    return person.getName().getLast();
                } else {
                    return person.getNameString();
                }
            } else if (key.contains("CharaAction:")) {
                CTBCharaPortraitsManager.CTBCharaPortraitsController controller;
                // The check order here is Gamma, Beta, Alpha, the reverse of the CharaName branch;
                // a key naming no character does nothing.
                if (key.contains("Gamma")) {
                    controller = CjyToolClass.getCharaGamma().getController();
                } else if (key.contains("Beta")) {
                    controller = CjyToolClass.getCharaBeta().getController();
                } else if (key.contains("Alpha")) {
                    controller = CjyToolClass.getCharaAlpha().getController();
                } else {
                    return "";
                }
                CTBCharaPortraitsManager.CharaFelling Deffelling, felling;
                // The feeling defaults to the controller's current one; a HAPPY, SAD, SMILE or
                // ANGRY keyword overrides the feeling passed to the action, while Speak, Blink and
                // Laugh also receive the original feeling as their second argument.
                Deffelling = felling = controller.getFelling();
                if (key.contains("HAPPY")) {
                    felling = CTBCharaPortraitsManager.CharaFelling.HAPPY;
                } else if (key.contains("SAD")) {
                    felling = CTBCharaPortraitsManager.CharaFelling.SAD;
                } else if (key.contains("SMILE")) {
                    felling = CTBCharaPortraitsManager.CharaFelling.SMILE;
                } else if (key.contains("ANGRY")) {
                    felling = CTBCharaPortraitsManager.CharaFelling.ANGRY;
                }


                if (key.contains("Speak")) {
                    controller.Action_Speak(felling, Deffelling, false);
                } else if (key.contains("Blink")) {
                    controller.Action_Blink(felling, Deffelling, false);

                } else if (key.contains("Laugh")) {
                    controller.Action_Laugh(felling, Deffelling, false);

                } else if (key.contains("Shock")) {
                    controller.Action_Shock(felling, false);

                } else if (key.contains("Fear")) {
                    controller.Action_Fear(felling, false);

                } else if (key.contains("Pause")) {
                    // The pause length is only the key's last character parsed as a float, e.g.
                    // "CharaAction:AlphaPause3" pauses 3.0; a non-numeric final character makes
                    // parseFloat throw.
                    controller.setPause(Float.parseFloat(key.substring(key.length() - 1)), true, null);

                }
                return "";
            } else if (key.startsWith("Faction:")) {
                // 8 is the length of "Faction:", so "Faction:hegemony" looks up "hegemony"; an
                // empty or unknown id returns a message containing that id.
                String factionid = key.substring(8);
                if (factionid.isEmpty() || Global.getSettings().getFactionSpec(factionid) == null) {
                    return "不存在的势力ID，检查拼写是否有误:" + factionid;
                }
                return Global.getSettings().getFactionSpec(factionid).getDisplayName();
            } else if (key.startsWith("Commodity:")) {
                // 10 is the length of "Commodity:"; an empty or unknown id returns a message
                // containing that id.
                String commodityid = key.substring(10);
                if (commodityid.isEmpty() || Global.getSettings().getCommoditySpec(commodityid) == null) {
                    return "不存在的物品ID，检查拼写是否有误:" + commodityid;
                }
                return Global.getSettings().getCommoditySpec(commodityid).getName();
            } else if (key.startsWith("HullName:")) {
                // 9 is the length of "HullName:"; this prefix never matches "HullNameWithDash:"
                // because their ninth characters differ.
                String Hullid = key.substring(9);
                if (Hullid.isEmpty() || Global.getSettings().getHullSpec(Hullid) == null) {
                    return "不存在的船体ID，检查拼写是否有误:" + Hullid;
                }
                return Global.getSettings().getHullSpec(Hullid).getHullName();
            } else if (key.startsWith("HullNameWithDash:")) {
                // 17 is the length of "HullNameWithDash:"; the result is the dashed hull name
                // followed directly by the hull's designation.
                String Hullid = key.substring(17);
                if (Hullid.isEmpty() || Global.getSettings().getHullSpec(Hullid) == null) {
                    return "不存在的船体ID，检查拼写是否有误:" + Hullid;
                }
                final ShipHullSpecAPI hull = Global.getSettings().getHullSpec(Hullid);

                return hull.getHullNameWithDashClass() + hull.getDesignation();

            } else if (key.contains("NormalFactionName")) {
                if (facPicker2.isEmpty()) {
                    generatePickers();
                }
                return facPicker2.pick();
            } else if (key.contains("NextRow") || key.contains("\n")) {
                return "\n";
            } else if (key.contains("RandomMarketPlanetName")) {
                if (markPicker.isEmpty()) {
                    generatePickers();
                }
                return markPicker.pick();
            } else {
                return "未知指令：" + key;
            }
        }

        /**
         * Reads Global.getSector(), so it runs from getData on first use; it fills the shared
         * static pickers that every row reads.
         */
        private void generatePickers() {
            for (FactionAPI fac : Global.getSector().getAllFactions()) {
                // Ten faction ids are excluded from the random faction pool.
                if (!fac.getId().contentEquals("player")
                        && !fac.getId().contentEquals("poor")
                        && !fac.getId().contentEquals("remnant")
                        && !fac.getId().contentEquals("derelict")
                        && !fac.getId().contentEquals("mercenary")
                        && !fac.getId().contentEquals("scavengers")
                        && !fac.getId().contentEquals("omega")
                        && !fac.getId().contentEquals("knights_of_ludd")
                        && !fac.getId().contentEquals("neutral")
                        && !fac.getId().contentEquals("sleeper")
                ) {
                    facPicker.add(fac.getDisplayName());
                    // Of the remaining factions, only these five also enter the normal-faction
                    // pool.
                    if (fac.getId().contentEquals("persean")
                            || fac.getId().contentEquals("tritachyon")
                            || fac.getId().contentEquals("luddic_church")
                            || fac.getId().contentEquals("hegemony")
                            || fac.getId().contentEquals("sindrian_diktat")
                    ) {
                        facPicker2.add(fac.getDisplayName());
                    }
                }
            }
            for (StarSystemAPI system : Global.getSector().getStarSystems()) {
                for (PlanetAPI planet : system.getPlanets()) {
                    // Only planets whose market exists and is not hidden are offered as names.
                    if (planet.getMarket() != null && !planet.getMarket().isHidden()) {
                        markPicker.add(planet.getName());
                    }
                }
            }
        }

        public String getText(boolean needQuotationMarks) {
            // Interleaves text and resolved data as TextA, DataA through TextH, DataH; e.g. TextA
            // "Hello, ", DataA "PlayerNameFirst", TextB "!" with the other cells empty renders
            // "Hello, " plus the first name plus "!".
            String Text = TextA + "" + getData(DataA) + TextB + "" + getData(DataB) + TextC + "" + getData(DataC) + TextD + "" + getData(DataD)
                    + TextE + "" + getData(DataE) + TextF + "" + getData(DataF) + TextG + "" + getData(DataG) + TextH + "" + getData(DataH);
            // Quoting wraps the whole rendered line in one pair of double quotes.
            if (needQuotationMarks) {
                Text = "\"" + Text + "\"";
            }
            return Text;
        }


    }

}
