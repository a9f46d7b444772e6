/*
 * Shared string ids, with faction ids, commodity ids, rebel activity keys and an init key at top
 * level, and hull-mod ids and memory keys in nested static holders.
 */
package data.scripts.impl;

public class CTBIds {

	public static final String CTB_FACTION_ID = "ctb_trader";
	public static final String CTB_REBEL_FACTION_ID = "ctb_rebel";
	/**
	 * This is the same value the erosion factory supplies as its output commodity.
	 */
	public static final String AMMO_ID = "ctb_erosion_ammo";
	public static final String RED_ORE = "ctb_red_crystal";
	public static final String BLUE_ORE = "ctb_ore";
	public static final String PURULE_ORE = "ctb_rare_ore";
	public static final String REBEL_ACTIVITY = "ctb_rebel_activity";
	public static final String REBEL_ACTIVITY_UNKNOW = "ctb_rebel_activity_unknow";
	public static final String CUSTOM_DATA_INIT = "ctb_custom_data_init";

	/**
	 * Constant names don't always match their values: CTB_CORE_POWER_RELEASE holds
	 * CTBCorePowerLimit, and CTB_ORE_REFINERY_ENABLE holds CTBOreRefEnable.
	 */
	public static class Hullmods {
		public static final String CTB_USE_EROSION_AMMO = "CTBUseErosionAmmo";
		public static final String CTB_CORE_POWER_RELEASE = "CTBCorePowerLimit";
		public static final String CTB_LASER_TARGETING_MOD = "CTBLaserTargetingMod";
		public static final String CTB_ENERGY_CORE = "CTBEnergyCore";
		public static final String CTB_SUPPLY_FACTORY_ENABLE = "CTBSupplyFactoryEnable";
		public static final String CTB_ORE_REFINERY_ENABLE = "CTBOreRefEnable";
		public static final String CTB_EROSION_FACTORY_ENABLE = "CTBErosionFactoryEnable";
	}

	/**
	 * Both keys start with $; new keys here should keep that prefix.
	 */
	public static class MemKeys {
		public static final String BETA_CALL_PLAYER_FOR_REBEL_FIRST = "$CTBBetaCallPlayerForRebelFirst";
		public static final String ALPHA_CALL_PLAYER_FOR_REBEL_FIRST = "$CTBAlphaCallPlayerForRebelFirst";
	}

}
