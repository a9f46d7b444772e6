// Engine stand-in: the dialog rules of data/campaign/rules.csv (id, trigger, conditions, script,
// text, options). A fired trigger runs every row of it whose conditions hold: each script line
// "Name params" runs the rule command com.fs.starfarer.api.impl.campaign.rulecmd.Name, a line
// "$key = value" or "unset $key" sets or removes a memory key, then the text is added and the
// options ("optionId:text" a line) are offered. RuleDialog opens the dialogs that fire them.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.impl.campaign.rulecmd.FireAll;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.loading.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rules implements FireAll.Rules {
	public static final String PATH = "data/campaign/rules.csv";
	public static final String COMMANDS = "com.fs.starfarer.api.impl.campaign.rulecmd.";
	/** The rules of the loaded mod. */
	public static Rules current;
	private final List<JSONObject> rows = new ArrayList<>();

	/** The mod's rules (none without the file), set as the rules FireAll fires. */
	public static Rules load(Settings settings) throws Exception {
		Rules rules = new Rules();
		if (new File(settings.getModDir(), PATH).exists()) {
			JSONArray csv = settings.loadCSV(PATH);
			for (int i = 0; i < csv.length(); i++) rules.rows.add(csv.getJSONObject(i));
		}
		FireAll.setRules(rules);
		current = rules;
		return rules;
	}

	/** The memories a dialog with the target sees: local (new), global, player, entity, market. */
	public static Map<String, MemoryAPI> memoryMap(SectorEntityToken target) {
		Map<String, MemoryAPI> map = new LinkedHashMap<>();
		map.put("local", new Memory());
		map.put("global", Global.getSector().getMemoryWithoutUpdate());
		map.put("player", Global.getSector().getPlayerFleet().getMemoryWithoutUpdate());
		map.put("entity", target.getMemoryWithoutUpdate());
		if (target.getMarket() != null) map.put("market", target.getMarket().getMemoryWithoutUpdate());
		return map;
	}

	@Override
	public boolean fire(String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String trigger) {
		boolean fired = false;
		// Every row whose trigger and conditions match runs here, in file order. In the game a
		// trigger runs only the best-scoring matching row unless FireAll is used.
		for (JSONObject row : rows) {
			if (!trigger.equals(row.optString("trigger"))) continue;
			boolean holds = true;
			for (String line : lines(row.optString("conditions"))) holds &= test(row.optString("id"), line, dialog, memoryMap);
			if (!holds) continue;
			fired = true;
			for (String line : lines(row.optString("script"))) run(row.optString("id"), line, dialog, memoryMap);
			// The text is added as written. The game first replaces tokens such as $heOrShe in it.
			if (!row.optString("text").isEmpty()) dialog.getTextPanel().addPara(row.optString("text"));
			for (String line : lines(row.optString("options"))) {
				int colon = line.indexOf(':');
				dialog.getOptionPanel().addOption(line.substring(colon + 1), line.substring(0, colon));
			}
		}
		return fired;
	}

	/** The player picks a rules option: $option is set in local memory and DialogOptionSelected fires. */
	public boolean selectOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String optionId) {
		memoryMap.get("local").set("$option", optionId);
		dialog.getOptionPanel().clearOptions();
		return fire(null, dialog, memoryMap, "DialogOptionSelected");
	}

	/**
	 * A condition line: a rule command (its result), "$key == value", "$key > n" or "$key <= n" (a
	 * number held), "$key" (set and not false) or "!$key".
	 */
	private static boolean test(String ruleId, String line, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
		if (line.startsWith("!")) return !test(ruleId, line.substring(1), dialog, memoryMap);
		if (!line.startsWith("$")) return run(ruleId, line, dialog, memoryMap);
		String[] parts = line.split("\\s*(==|<=|>)\\s*");
		String value = new Misc.Token(parts[0]).getString(memoryMap);
		if (parts.length > 1 && line.contains("==")) return Objects.equals(value(value), value(parts[1]));
		if (parts.length > 1) return value(value) instanceof Float f && (line.contains(">") ? f > Float.parseFloat(parts[1]) : f <= Float.parseFloat(parts[1]));
		return !value.equals(parts[0]) && !value.equals("false");
	}

	/** Runs a memory line, or else the command a line names with the line's other words as its parameters. */
	private static boolean run(String ruleId, String line, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
		if (line.startsWith("$") || line.startsWith("unset ")) return setMemory(line, memoryMap);
		String[] words = line.split("\\s+");
		List<Misc.Token> params = new ArrayList<>();
		for (int i = 1; i < words.length; i++) params.add(new Misc.Token(words[i]));
		try {
			BaseCommandPlugin command = (BaseCommandPlugin) Class.forName(COMMANDS + words[0]).getDeclaredConstructor().newInstance();
			return command.execute(ruleId, dialog, params, memoryMap);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("No rule command " + words[0], e);
		}
	}

	/**
	 * "$key = value" sets the value (true, false, a number, or else the text); "unset $key" removes
	 * the key. A prefix names the memory of the map ($entity., $person., $player., $global., ...);
	 * without one the key is local.
	 */
	private static boolean setMemory(String line, Map<String, MemoryAPI> memoryMap) {
		boolean unset = line.startsWith("unset ");
		String[] parts = (unset ? line.substring(6).trim() : line).split("\\s*=\\s*", 2);
		String key = parts[0], memId = "local";
		int dot = key.indexOf('.');
		if (dot > 0 && memoryMap.containsKey(key.substring(1, dot))) {
			memId = key.substring(1, dot);
			key = "$" + key.substring(dot + 1);
		}
		if (unset) memoryMap.get(memId).unset(key);
		else memoryMap.get(memId).set(key, value(parts[1]));
		return true;
	}

	/** A value as a memory line writes it: true or false, a number, or else the text. */
	private static Object value(String text) {
		if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
		try {
			return Float.valueOf(text);
		} catch (NumberFormatException e) {
			return text;
		}
	}

	private static List<String> lines(String cell) {
		List<String> lines = new ArrayList<>();
		for (String line : cell.split("\n")) if (!line.trim().isEmpty()) lines.add(line.trim());
		return lines;
	}
}
