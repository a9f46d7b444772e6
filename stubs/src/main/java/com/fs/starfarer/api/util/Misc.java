// Host stand-in: the host's static helpers that the mod calls; geometry and text helpers compute, the rest go through the sector.
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.lwjgl.util.vector.Vector2f;

public class Misc {
	public static Random random = new Random();
	private static final float UNITS_PER_LY = 2000f;

	/** A parameter of a rule command: a literal, or a $variable read from the memories of the dialog. */
	public static class Token {
		public final String string;

		public Token(String string) {
			this.string = string;
		}

		private Object resolve(Map<String, MemoryAPI> memoryMap) {
			if (!string.startsWith("$") || memoryMap == null) return string;
			String key = string, memId = "local";
			int dot = string.indexOf('.');
			if (dot > 0 && memoryMap.containsKey(string.substring(1, dot))) {
				memId = string.substring(1, dot);
				key = "$" + string.substring(dot + 1);
			}
			MemoryAPI memory = memoryMap.get(memId);
			Object value = memory == null ? null : memory.get(key);
			return value == null ? string : value;
		}

		public String getString(Map<String, MemoryAPI> memoryMap) {
			return String.valueOf(resolve(memoryMap));
		}

		public int getInt(Map<String, MemoryAPI> memoryMap) {
			Object v = resolve(memoryMap);
			return v instanceof Number ? ((Number) v).intValue() : (int) Float.parseFloat(v.toString());
		}

		public float getFloat(Map<String, MemoryAPI> memoryMap) {
			Object v = resolve(memoryMap);
			return v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(v.toString());
		}

		public boolean getBoolean(Map<String, MemoryAPI> memoryMap) {
			Object v = resolve(memoryMap);
			return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString());
		}

		@Override
		public String toString() {
			return string;
		}
	}

	public static float getDistance(Vector2f a, Vector2f b) {
		float dx = a.x - b.x, dy = a.y - b.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public static float getDistance(SectorEntityToken a, SectorEntityToken b) {
		return getDistance(a.getLocation(), b.getLocation());
	}

	public static float getDistanceLY(Vector2f a, Vector2f b) {
		return getDistance(a, b) / UNITS_PER_LY;
	}

	public static float getDistanceLY(SectorEntityToken a, SectorEntityToken b) {
		return getDistanceLY(a.getLocationInHyperspace(), b.getLocationInHyperspace());
	}

	public static Color getTextColor() {
		return new Color(220, 220, 220);
	}

	public static Color getGrayColor() {
		return new Color(140, 140, 140);
	}

	public static Color getHighlightColor() {
		return new Color(255, 200, 0);
	}

	public static Color getPositiveHighlightColor() {
		return new Color(120, 220, 90);
	}

	public static Color getNegativeHighlightColor() {
		return new Color(255, 80, 60);
	}

	public static Color getButtonTextColor() {
		return new Color(170, 220, 255);
	}

	public static Color getStoryOptionColor() {
		return new Color(255, 215, 100);
	}

	public static Color getTooltipTitleAndLightHighlightColor() {
		return new Color(255, 230, 150);
	}

	public static Color scaleAlpha(Color c, float factor) {
		return setAlpha(c, Math.round(c.getAlpha() * factor));
	}

	public static Color setAlpha(Color c, int alpha) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
	}

	public static String ucFirst(String s) {
		return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** Digit grouping: 12345 gives "12,345". */
	public static String getWithDGS(float value) {
		return String.format("%,d", Math.round(value));
	}

	public static String getDGSCredits(float credits) {
		return getWithDGS(credits) + " credits";
	}

	public static long genRandomSeed() {
		return random.nextLong();
	}

	public static String genUID() {
		return UUID.randomUUID().toString();
	}

	/** Keeps the flag set while at least one reason holds it; the reasons are kept in memory next to it. */
	@SuppressWarnings("unchecked")
	public static void setFlagWithReason(MemoryAPI memory, String flag, String reason, boolean value, float days) {
		// The days argument is ignored, so a flag set here lasts until its last reason is removed;
		// in the game it sets how long the reason holds before expiring.
		String key = flag + "_reasons";
		Set<String> reasons = (Set<String>) memory.get(key);
		if (reasons == null) {
			reasons = new HashSet<>();
			memory.set(key, reasons);
		}
		if (value) reasons.add(reason);
		else reasons.remove(reason);
		if (reasons.isEmpty()) memory.unset(flag);
		else memory.set(flag, true);
	}

	public static void makeImportant(SectorEntityToken entity, String reason) {
		setFlagWithReason(entity.getMemoryWithoutUpdate(), "$isImportant", reason, true, -1f);
	}

	public static void makeImportant(PersonAPI person, String reason) {
		setFlagWithReason(person.getMemoryWithoutUpdate(), "$isImportant", reason, true, -1f);
	}

	public static void makeUnimportant(SectorEntityToken entity, String reason) {
		setFlagWithReason(entity.getMemoryWithoutUpdate(), "$isImportant", reason, false, -1f);
	}

	public static void makeUnimportant(PersonAPI person, String reason) {
		setFlagWithReason(person.getMemoryWithoutUpdate(), "$isImportant", reason, false, -1f);
	}

	/** The faction the player holds a commission with (sector memory "$commissionFactionId"), or null. */
	public static String getCommissionFactionId() {
		Object id = Global.getSector().getMemoryWithoutUpdate().get("$commissionFactionId");
		return id == null ? null : id.toString();
	}

	public static List<MarketAPI> getMarketsInLocation(LocationAPI location) {
		return getMarketsInLocation(location, null);
	}

	public static List<MarketAPI> getMarketsInLocation(LocationAPI location, String factionId) {
		List<MarketAPI> result = new ArrayList<>();
		for (MarketAPI market : Global.getSector().getEconomy().getMarketsCopy()) {
			if (market.getPrimaryEntity() == null || market.getPrimaryEntity().getContainingLocation() != location) continue;
			if (factionId == null || factionId.equals(market.getFactionId())) result.add(market);
		}
		return result;
	}

	public static boolean hasPulsar(StarSystemAPI system) {
		return system.hasPulsar();
	}

	/** Unchanged: the stand-in has no strength scaling by market. */
	public static float getAdjustedStrength(float strength, MarketAPI market) {
		return strength;
	}

	public static AICoreOfficerPlugin getAICoreOfficerPlugin(String commodityId) {
		return Global.getSettings().getAICoreOfficerPlugin(commodityId);
	}

	/** The fleet's officers, assigned to a ship or not, that are not marked "$mercenary". */
	public static int getNumNonMercOfficers(CampaignFleetAPI fleet) {
		int count = 0;
		for (PersonAPI officer : ((com.fs.starfarer.campaign.fleet.FleetData) fleet.getFleetData()).getOfficers())
			if (!officer.getMemoryWithoutUpdate().getBoolean("$mercenary")) count++;
		return count;
	}

	/** Members of the fleet's last snapshot that it no longer has. */
	public static List<FleetMemberAPI> getSnapshotMembersLost(CampaignFleetAPI fleet) {
		List<FleetMemberAPI> lost = new ArrayList<>(fleet.getFleetData().getSnapshot());
		lost.removeAll(fleet.getFleetData().getMembersListCopy());
		return lost;
	}

	/** The field as a custom entity of type "debris_field" in the location, its params in its memory. */
	public static SectorEntityToken addDebrisField(LocationAPI location, DebrisFieldTerrainPlugin.DebrisFieldParams params, Random random) {
		// The random argument is ignored, and the field is a plain custom entity, where the game
		// adds it as terrain run by DebrisFieldTerrainPlugin.
		SectorEntityToken field = location.addCustomEntity(genUID(), "Debris Field", "debris_field", "neutral");
		field.getMemoryWithoutUpdate().set("$debrisFieldParams", params);
		return field;
	}

	/** Removes the entity from its location, if still in one (the stand-in draws no fade). */
	public static void fadeAndExpire(SectorEntityToken entity) {
		if (entity.getContainingLocation() != null) entity.getContainingLocation().removeEntity(entity);
	}

	public static void setSalvageSpecial(SectorEntityToken entity, Object data) {
		entity.getMemoryWithoutUpdate().set("$salvageSpecialData", data);
	}

	/** True when the player's ship deals or takes the damage. */
	public static boolean shouldShowDamageFloaty(ShipAPI source, ShipAPI target) {
		ShipAPI player = Global.getCombatEngine() == null ? null : Global.getCombatEngine().getPlayerShip();
		return player != null && (source == player || target == player);
	}
}
