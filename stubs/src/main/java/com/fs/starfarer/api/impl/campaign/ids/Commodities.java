// Host stand-in: the host's Commodities id constants the mod reads.
package com.fs.starfarer.api.impl.campaign.ids;

public class Commodities {
	public static final String CREW = "crew";
	public static final String FOOD = "food";
	public static final String FUEL = "fuel";
	public static final String HAND_WEAPONS = "hand_weapons";
	public static final String HEAVY_MACHINERY = "heavy_machinery";
	public static final String MARINES = "marines";
	public static final String METALS = "metals";
	public static final String ORE = "ore";
	public static final String ORGANICS = "organics";
	public static final String RARE_METALS = "rare_metals";
	public static final String RARE_ORE = "rare_ore";
	public static final String SHIPS = "ships";
	public static final String SUPPLIES = "supplies";
	public static final String VOLATILES = "volatiles";
	public static final String WATER = "water";
}
