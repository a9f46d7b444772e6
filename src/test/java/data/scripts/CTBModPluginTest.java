/*
 * Loads the mod and checks the weapon data plugin that CTBModPlugin fills from the settings CSV
 * files: penetration, rate, size and pack per weapon, and front and back armor angles per hull.
 * Adding an armor angle for a hull already present leaves the loaded value, while adding reload
 * data overwrites rate and burst and keeps penetration. A second test builds a small mod in a
 * temporary folder whose penetration row lacks columns, and expects one logged error and no armor
 * data.
 */
package data.scripts;

import static org.junit.Assert.*;

import com.fs.starfarer.loading.ModLoader;

import data.scripts.everyframe.CTBWeaponDataPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CTBModPluginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void applicationLoadFillsWeaponDataFromTheCsvs() throws Exception {
		ModLoader.load(new File("."));
		CTBWeaponDataPlugin data = CTBModPlugin.getWeaponDataPlugin();
		CTBWeaponDataPlugin.CTBWeaponData ac = data.getWeaponData().get("ctb_chain_ac");
		assertEquals(40f, ac.penetration, 0f);
		assertEquals(10f, ac.penetration_r, 0f);
		assertEquals(2f, ac.rate, 0f);
		assertEquals(4, ac.size);
		assertEquals(10, ac.pack);
		assertEquals(60f, data.getFrontData().get("ctb_icewalker"), 0f);
		assertEquals(30f, data.getBackData().get("ctb_icewalker"), 0f);

		// addArmorAngle does not replace the 60 already loaded for this hull.
		CTBWeaponDataPlugin.addArmorAngle("ctb_icewalker", 90f, 90f);
		assertEquals(60f, data.getFrontData().get("ctb_icewalker"), 0f);
		CTBWeaponDataPlugin.addReloadData("ctb_chain_ac", 5f, 6, 7, 8);
		assertEquals(5f, ac.rate, 0f);
		assertEquals(8, ac.burst);
		assertEquals(40f, ac.penetration, 0f);
	}

	@Test
	public void aRowMissingAColumnIsLoggedAndStopsTheLoad() throws Exception {
		File mod = tmp.getRoot();
		// mod_info.json is copied from the project so ModLoader accepts the temporary folder as a
		// mod.
		Files.copy(new File("mod_info.json").toPath(), new File(mod, "mod_info.json").toPath());
		File dir = new File(mod, "data/config/ctbsettings");
		dir.mkdirs();
		// The penetration CSV has only two columns, fewer than the full row the plugin reads.
		Files.writeString(new File(dir, "ctb_penetration.csv").toPath(), "weapon id,penetration\nctb_broken,5\n");
		Files.writeString(new File(dir, "ctb_armor_angle.csv").toPath(), "hull id,front,back\nctb_unloaded_hull,1,1\n");
		List<String> errors = new ArrayList<>();
		Logger logger = Logger.getLogger(CTBWeaponDataPlugin.class);
		// Captures every message rendered by the plugin's logger; removing it in finally keeps the
		// appender off the shared logger for later tests.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				errors.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		logger.addAppender(appender);
		try {
			ModLoader.load(mod);
		} finally {
			logger.removeAppender(appender);
		}
		assertEquals(List.of("Failed Init CTBWeaponDataPlugin"), errors);
		// The armor CSV row is never loaded, so the failed penetration file ended the load before
		// it.
		assertFalse(CTBModPlugin.getWeaponDataPlugin().getFrontData().containsKey("ctb_unloaded_hull"));
	}
}
