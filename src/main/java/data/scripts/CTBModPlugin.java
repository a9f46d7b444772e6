package data.scripts;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;

import data.scripts.everyframe.CTBWeaponDataPlugin;

public class CTBModPlugin extends BaseModPlugin {
	public static boolean hasAoTD = false;
	public static boolean hastemplars = false;
	private static final CTBWeaponDataPlugin weaponDataPlugin = new CTBWeaponDataPlugin();

	@Override
	public void onApplicationLoad() throws Exception {
		hasAoTD = Global.getSettings().getModManager().isModEnabled("aod_core");
		hastemplars = Global.getSettings().getModManager().isModEnabled("Templars");
		weaponDataPlugin.init();
		if (Global.getSettings().getModManager().isModEnabled("shaderLib")) {
			CTBModPluginAlt.initShaderLib();
		}
	}

	public static CTBWeaponDataPlugin getWeaponDataPlugin() {
		return weaponDataPlugin;
	}
}
