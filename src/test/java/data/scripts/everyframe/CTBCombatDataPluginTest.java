/*
 * Checks CTBCombatDataPlugin inside a combat opened by CombatEngine.startBattle after the mod is
 * loaded, with the plugin taken from CjyToolClass. Tests register per-frame entries, such as
 * combat data, targeting, radar tracks, projectile spawners, shield removers and deco weapon
 * controllers. They then step engine.advance to watch those entries run, expire or leave with
 * their ship. One test loads a separate mod folder built in a temporary directory to feed in a
 * malformed danmaku CSV.
 */
package data.scripts.everyframe;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.ModLoader;
import com.fs.starfarer.loading.specs.ShipVariant;

import data.libs.CjyToolClass;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.util.vector.Vector2f;

public class CTBCombatDataPluginTest {
	/**
	 * JUnit creates a new folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CombatEngine engine;
	private CTBCombatDataPlugin plugin;

	@Before
	public void battle() throws Exception {
		ModLoader.load(new File("."));
		engine = CombatEngine.startBattle();
		plugin = CjyToolClass.getCombatDataPlugin();
	}

	private Ship ship(int owner, float x) {
		// Spawns ctb_icewalker_Standard on the x axis. Owner 0 faces 0 degrees and any other owner
		// faces 180, so the two sides face each other.
		return engine.spawnShip("ctb_icewalker_Standard", owner, new Vector2f(x, 0f), owner == 0 ? 0f : 180f);
	}

	@Test
	public void theBattleRunsTheListedPluginsCombatDataAndTargeting() {
		assertTrue(engine.getPlugins().contains(plugin));
		int[] advanced = {0};
		// The count is 2 after three frames, so the third frame drops the entry before advancing
		// it.
		plugin.addCTBCombatData("counter", new CTBCombatDataPlugin.CTBCombatData() {
			public void advance(float amount, List<InputEventAPI> events) {
				advanced[0]++;
			}
			public boolean shouldRemove() {
				return advanced[0] >= 2;
			}
		});
		Ship target = ship(1, 500f);
		plugin.setTargetingData("aim", new Vector2f(1f, 2f), 1, target);
		engine.advance(0.15f);
		assertSame(target, plugin.getTargetingData().get("aim").getTarget());
		engine.advance(0.1f);
		engine.advance(0.1f);
		assertEquals(2, advanced[0]);
		assertFalse(plugin.getCTBCombatData().containsKey("counter"));
		// The targeting entry is gone by 0.35 seconds, past the 0.2 of life that the refresh test
		// measures.
		assertFalse(plugin.getTargetingData().containsKey("aim"));
	}

	@Test
	public void refreshingATargetRestartsItsLife() {
		plugin.setTargetingData("aim", new Vector2f(), 1, null);
		engine.advance(0.15f);
		plugin.setTargetingData("aim", new Vector2f(5f, 5f), 1, null);
		engine.advance(0.15f);
		assertEquals(new Vector2f(5f, 5f), plugin.getTargetingData().get("aim").getLocation());
		// Each set gives 0.2 of life, and 0.2 - 0.15 leaves 0.05. Without the refresh, the entry
		// would have run out at 0.3 seconds.
		assertEquals(0.05f, plugin.getTargetingData().get("aim").getLife(), 1e-5f);
	}

	@Test
	public void danmakuActionsAreReadFromTheCsvWithTheirTypes() throws Exception {
		// Values are typed by column: keep_time as Float, self_kill_timeout as Boolean and
		// strafeing as Integer. Param columns stay strings, such as "0.8".
		Map<String, Object> turn = plugin.getDanmakuData().get("ctb_dm_turn");
		assertEquals(1.5f, turn.get("keep_time"));
		assertEquals(Boolean.TRUE, turn.get("self_kill_timeout"));
		assertEquals("none", turn.get("next"));
		assertEquals(-1, turn.get("strafeing"));
		assertEquals("PLAY_SOUND", turn.get("special_action"));
		assertEquals("0.8", turn.get("param_3"));
		// ctb_dm_start chains to ctb_dm_turn through its next column.
		assertEquals("ctb_dm_turn", plugin.getDanmakuData().get("ctb_dm_start").get("next"));
	}

	@Test(expected = JSONException.class)
	public void aDanmakuFlagThatIsNotABooleanFails() throws Exception {
		// Builds a small mod root from copies of mod_info.json and settings.json, plus a one-row
		// danmaku CSV whose self_kill value is the word maybe.
		File mod = tmp.getRoot();
		Files.copy(new File("mod_info.json").toPath(), new File(mod, "mod_info.json").toPath());
		File dir = new File(mod, "data/config/ctbsettings");
		dir.mkdirs();
		Files.copy(new File("data/config/settings.json").toPath(), new File(mod, "data/config/settings.json").toPath());
		Files.writeString(new File(dir, "ctb_danmaku_actions.csv").toPath(), String.join("\n",
				"id,keep_time,self_kill,self_kill_timeout,next,acceleration,turning,strafeing,special_action,param_1,param_2,param_3,param_4,param_5,param_6,param_7,param_8,param_9,param_10",
				"ctb_dm_bad,1,maybe,false,none,0,0,0,NONE,,,,,,,,,,"));
		ModLoader.load(mod);
		CombatEngine.startBattle();
		CjyToolClass.getCombatDataPlugin().getDanmakuData();
	}

	@Test
	public void deployPointsAreReservedUntilTheFrameEnds() {
		assertEquals(200f, plugin.getFreeDeployPoints(engine, 200f, 0), 0f);
		// Within one frame, a second request of 200 gets 0. After the frame advances, the full 200
		// is free again.
		assertEquals(0f, plugin.getFreeDeployPoints(engine, 200f, 0), 0f);
		assertEquals(100f, plugin.getFreeDeployPoints(engine, 100f, 0), 0f);
		engine.advance(0.1f);
		assertEquals(200f, plugin.getFreeDeployPoints(engine, 200f, 0), 0f);
	}

	@Test
	public void aProjectileSpawnerFiresAheadAfterItsDelayAtATenthOfTheDamage() {
		Ship shooter = ship(0, 0f);
		WeaponAPI gun = shooter.getAllWeapons().get(0);
		// Uses the shooter's first weapon with a 0.2 second delay, so there is no projectile after
		// 0.1 seconds and one after 0.2. A damage of 6 being a tenth puts the base at 60. The shot
		// sits 100 units along x from the (0, 300) offset passed in.
		plugin.addProjSpawner(shooter, gun, "ctb_chain_ac", new Vector2f(0f, 300f), new Vector2f(500f, 0f), 0f, new Vector2f(), 0.2f, 1f);
		engine.advance(0.1f);
		assertTrue(engine.getProjectiles().isEmpty());
		engine.advance(0.1f);
		DamagingProjectileAPI shot = engine.getProjectiles().get(0);
		assertEquals(6f, shot.getDamageAmount(), 1e-4f);
		assertEquals(new Vector2f(100f, 300f), shot.getLocation());
	}

	@Test
	public void theRepairCheckerListsADisabledWeaponUntilItIsRepaired() {
		Ship ship = ship(0, 0f);
		Weapon gun = (Weapon) ship.getAllWeapons().get(0);
		// The disabled weapon is listed under its ship after the next frame. Repairing it removes
		// the ship's entry entirely.
		gun.disable();
		CTBCombatDataPlugin.CTBRepairShipChecker checker = CjyToolClass.getArmorRepairChecker();
		engine.advance(0.1f);
		assertEquals(List.of(gun), checker.needRepairWeapon.get(ship));
		gun.repair();
		engine.advance(0.1f);
		assertFalse(checker.needRepairWeapon.containsKey(ship));
	}

	@Test
	public void aRadarTrackTurnsValidAfterElevenFreshReportsThenFadesAndIsLost() {
		Ship radarShip = ship(0, 0f);
		Ship target = ship(1, 500f);
		// A report without a radar ship creates no track.
		plugin.addRadarTarget(null, null, target, "t", 50f, 2f, false, 32);
		assertFalse(plugin.getRadarTargetingData().containsKey("t"));
		// Eleven reports from radarShip create the track but leave it invalid. The next one makes
		// it valid.
		for (int i = 0; i < 11; i++) plugin.addRadarTarget(radarShip, null, target, "t", 50f, 2f, false, 32);
		CTBCombatDataPlugin.CTBRadarTargetData track = plugin.getRadarTargetingData().get("t");
		assertFalse(track.isValidTarget());
		plugin.addRadarTarget(radarShip, null, target, "t", 50f, 2f, false, 32);
		assertTrue(track.isValidTarget());
		// After 1.6 seconds with no reports, the track is invalid with signal 20. Half a second
		// later it is dropped.
		engine.advance(1.6f);
		assertFalse(track.isValidTarget());
		assertEquals(20f, track.getSignalStrength(), 1e-4f);
		engine.advance(0.5f);
		assertFalse(plugin.getRadarTargetingData().containsKey("t"));
	}

	@Test
	public void aShieldModuleAndADecoControllerLeaveWithTheirShipAndTheTargetPassesOn() {
		Ship parent = ship(1, 400f);
		((ShipVariant) Global.getSettings().getVariant("ctb_apprentice_Standard")).addMod("CTBShieldModuleMod");
		Ship module = engine.spawnShip("ctb_apprentice_Standard", 1, new Vector2f(450f, 0f), 180f);
		module.setParentStation(parent);
		Ship player = ship(0, 0f);
		// The player targets the module. After a frame, the shield remover has passed that target
		// on to the parent.
		player.setShipTarget(module);
		plugin.addShieldRemover(module, parent);
		WeaponAPI launcher = parent.getAllWeapons().get(0);
		// Called with true to register a controller for the launcher. Later calls with false only
		// read it back, and they give null once the parent is a hulk.
		plugin.getDecoWeaponController(launcher, true);
		engine.advance(0.1f);
		assertSame(parent, player.getShipTarget());
		assertTrue(engine.isEntityInPlay(module));
		assertNotNull(plugin.getDecoWeaponController(launcher, false));
		// Once the parent is a hulk, the next frame takes both the module and the controller out
		// of play.
		parent.setHulk(true);
		engine.advance(0.1f);
		assertFalse(engine.isEntityInPlay(module));
		assertNull(plugin.getDecoWeaponController(launcher, false));
	}
}
