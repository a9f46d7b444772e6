/*
 * Drives this mod's per-frame combat bookkeeping, keeping most of its state in the shared map from
 * CjyToolClass.getCustomData() under fixed string keys. Each registry is created on first access,
 * so callers and the per-frame pass find the same collections. Each frame, advance ticks
 * short-lived targeting marks, projectile spawners, registered CTBCombatData tasks, radar
 * contacts, shield removers, energy cores and decorative weapon controllers, in that order. It
 * removes finished entries only after each loop. Radar contacts put sprites into
 * CjyToolClass.getRenders(), and the CTB_Renders layer plugin draws that set. Deployment points
 * reserved through getFreeDeployPoints last until the end of the next advance.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileRenderDataAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.impl.CTBCommonString;
import data.scripts.plugin.CTBAmmoCombatReloadData;
import data.scripts.plugin.CTBApplyDamageData;
import data.scripts.weapons.CTBRadarWeaponEveryFrameEffect;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBCombatDataPlugin extends BaseEveryFrameCombatPlugin
{
	/**
	 * Key in the shared custom-data map for the id-to-CTBTargetObj targeting registry.
	 */
	private final String shootListKey = "CTBSL";
	/**
	 * Key in the shared custom-data map for the set of pending CTBProjSpawner entries.
	 */
	private final String SpawnerKey   = "CTBSP";
    private static final String DanmakuAction_CSV = "data/config/ctbsettings/ctb_danmaku_actions.csv";

	/**
	 * One ammo reload tracker per plugin instance, handed out by getCTBAmmoCombatReloadData.
	 */
	private final CTBAmmoCombatReloadData ReloadData = new CTBAmmoCombatReloadData();

	/**
	 * Contract for tasks registered through addCTBCombatData: advance runs once per frame, then
	 * shouldRemove is checked, and a true result drops the task from the registry in that same
	 * frame.
	 */
	public static interface CTBCombatData {
		void advance(float amount, List<InputEventAPI> events);
		boolean shouldRemove();
	}
	/**
	 * Map held by this instance, separate from the shared CjyToolClass custom-data map that every
	 * registry in this class uses.
	 */
	private final Map<String, Object> customData = new HashMap();

	public Map<String, Object> getCustomData() {
		return customData;
	}

	/**
	 * Registers the layered renderer that draws CjyToolClass.getRenders(). It goes through
	 * Global.getCombatEngine() rather than the engine argument.
	 */
	public void init(CombatEngineAPI engine)
	{
		Global.getCombatEngine().addLayeredRenderingPlugin(new CTB_Renders());
	}


	/**
	 * Removals are first collected into side sets and applied after each loop, because removing
	 * from a HashMap or HashSet while iterating its key set throws
	 * ConcurrentModificationException.
	 */
	public void advance(float amount, List<InputEventAPI> events) {
		Set<String> rmSet = new HashSet<>();

		Set<CTBProjSpawner> rmSet2 = new HashSet<>();


		// Targeting marks start with 0.2 s of life and lose frame time here. A mark that
		// setTargetingData does not refresh within 0.2 s fails isAvaliable and is dropped below.
		for (CTBTargetObj obj : getTargetingData().values()) {
			if (obj == null) continue;

			obj.advance(amount);
			if (!obj.isAvaliable()) {
				rmSet.add(obj.getId());
			}
		}
		if (!rmSet.isEmpty()) {
			for (String k : rmSet) {
				getTargetingData().remove(k);
			}
		}
		// The common spawner is created lazily under its own key and receives this plugin so it
		// can reach the other registries.
		getCommonSpawner().advance(amount, Global.getCombatEngine(),this);
		Map<String, CTBCombatData> combatdatas = getCTBCombatData();
		Set<String> removeCombatData = new HashSet<>();
		for (String data : combatdatas.keySet())
		{
			if (data == null || combatdatas.get(data) == null) continue;
			{
				// Each task's advance runs before its shouldRemove check, so a task gets at least
				// one advance even when it is already finished.
				combatdatas.get(data).advance(amount, events);
				if (combatdatas.get(data).shouldRemove()) removeCombatData.add(data);
			}
		}
		for (String data : removeCombatData)
		{
			combatdatas.remove(data);
		}
		// isDone is tested before advance. A spawner that fires this frame is therefore removed on
		// the next frame, not on this one.
		for (CTBProjSpawner sp : getSpawnerData()) {
			if (sp == null) continue;
			if (sp.isDone()) {
				rmSet2.add(sp);
			} else {
				sp.advance(amount);
			}
		}
		if (!rmSet2.isEmpty()) {
			getSpawnerData().removeAll(rmSet2);
		}

		// rmSet is reused for radar contacts, so it is cleared of the targeting ids first.
		rmSet.clear();
		Map<String, CTBRadarTargetData> radarData = getRadarTargetingData();
		CTBRadarTargetData obj = null;
		for (String key : radarData.keySet())
		{
			// Radar contacts that run out of life are removed below. Their isAvaliable call also
			// takes their sprites out of the render set.
			obj = radarData.get(key);
			if (obj == null) {
				continue;
			}
			obj.advance(amount);
			if (!obj.isAvaliable()) {
				rmSet.add(obj.getId());
			}
		}
		if (!rmSet.isEmpty()) {
			for (String k : rmSet) {
				radarData.remove(k);
			}
		}

		CheckShields(Global.getCombatEngine());

		// Energy core scripts are advanced every frame and dropped once isDestroyed reports true
		// for the current engine.
		if (CjyToolClass.getCustomData().get("CTB_EnergyCoreMap") == null) CjyToolClass.getCustomData().put("CTB_EnergyCoreMap", new HashMap<String, CTBEnergyCoreScript>());
		Map<String, CTBEnergyCoreScript> Emap = (Map<String, CTBEnergyCoreScript>) CjyToolClass.getCustomData().get("CTB_EnergyCoreMap");
		Set<String> Emap_rm = new HashSet<>();
		for (String sc : Emap.keySet())
		{
			if (sc == null) continue;
			else
			{
				Emap.get(sc).advance(amount);
				if (Emap.get(sc).isDestroyed(Global.getCombatEngine()))
				{
					Emap_rm.add(sc);
				}
			}
		}
		if (!Emap_rm.isEmpty())
		{
			for (String k : Emap_rm)
			{
				removeEnergyCoreScript(k);
			}
		}
		if (CjyToolClass.getCustomData().get("CTB_DecoControllerMap") == null) CjyToolClass.getCustomData().put("CTB_DecoControllerMap", new HashMap<String, CTBDecoWeaponController>());
		Map<String, CTBDecoWeaponController> Decomap = (Map<String, CTBDecoWeaponController>) CjyToolClass.getCustomData().get("CTB_DecoControllerMap");
		Set<String> Decomap_rm = new HashSet<>();
		for (String sc : Decomap.keySet())
		{
			if (sc == null) continue;
			else
			{
				// A controller whose check returns true (its ship is gone, dead or a hulk) is
				// removed through removDecoWeaponController.
				if (Decomap.get(sc).check(Global.getCombatEngine())) Decomap_rm.add(sc);
			}
		}
		if (!Decomap_rm.isEmpty())
		{
			for (String k : Decomap_rm)
			{
				removDecoWeaponController(k);
			}
		}
		// Ends the reservation window used by getFreeDeployPoints. Points reserved since the last
		// advance stop counting against the fleet after this.
		clearCost();

		if (Global.getCombatEngine() != null)
		{
			// When the player targets a shield module that has a parent station, the target moves
			// to the parent ship, so the module itself is never kept as the player's target.
			ShipAPI ship = Global.getCombatEngine().getPlayerShip();
			if (ship != null && ship.getShipTarget() != null)
			{
				if (CTBModPlugin.isCTBModuleShield(ship.getShipTarget()) && ship.getShipTarget().getParentStation() != null)
				{
					ship.setShipTarget(ship.getShipTarget().getParentStation());
				}
			}

		}
	}

	/**
	 * Grants needCost only if it fits in the fleet's max strength after subtracting deployed
	 * members' deployment costs and the points already reserved this frame. Example: max 100,
	 * deployed 60, reserved 10 leaves 30, so a request of 25 succeeds and the reserve becomes 35.
	 * A following request of 10 then sees 100 - 95 = 5 and gets 0.
	 */
	public float getFreeDeployPoints(CombatEngineAPI engine, float needCost, int owner)
	{
		float req = 0f;
		if (CjyToolClass.getCustomData().get("CTBRequiredCost") == null) req = 0f;
		else req = (float) CjyToolClass.getCustomData().get("CTBRequiredCost");
		float maxCost = req;
		for (FleetMemberAPI member : engine.getFleetManager(owner).getDeployedCopy())
		{
			maxCost += member.getDeploymentPointsCost();
		}
		if (engine.getFleetManager(owner).getMaxStrength() - maxCost >= needCost)
		{
			// Adds the granted amount to the running reservation so later calls before clearCost
			// see it.
			CjyToolClass.getCustomData().put("CTBRequiredCost", req + needCost);
			return needCost;
		}
		else return 0f;
	}

	/**
	 * Dropping the key makes the next getFreeDeployPoints call start from a reservation of 0.
	 */
	private void clearCost()
	{
		CjyToolClass.getCustomData().remove("CTBRequiredCost");
	}

	/**
	 * A task added under an id that is already in use replaces the earlier task.
	 */
	public void addCTBCombatData(String id, CTBCombatData data)
	{
		getCTBCombatData().put(id, data);
	}

	/**
	 * Creates the task registry in the shared map on first use, so adders and the per-frame loop
	 * share one map.
	 */
	public Map<String, CTBCombatData> getCTBCombatData()
	{
		if (!CjyToolClass.getCustomData().containsKey("CTBCombatDataRun")) {
			CjyToolClass.getCustomData().put("CTBCombatDataRun", new HashMap<String, CTBCombatData>());
		}
		return (Map<String, CTBCombatData>) CjyToolClass.getCustomData().get("CTBCombatDataRun");
	}

	public void removeCTBCombatData(String id)
	{
		getCTBCombatData().remove(id);
	}


	public CTBAmmoCombatReloadData getCTBAmmoCombatReloadData() {
		return ReloadData;
	}


	private final String RADAR_KEY = "CTBRADR";
	public Map<String, CTBRadarTargetData> getRadarTargetingData()
	{
		if (!CjyToolClass.getCustomData().containsKey(RADAR_KEY)) {
			CjyToolClass.getCustomData().put(RADAR_KEY, new HashMap<String, CTBRadarTargetData>());
		}
		return (Map<String, CTBRadarTargetData>) CjyToolClass.getCustomData().get(RADAR_KEY);
	}

	/**
	 * At least one of Ship and radar must be given, otherwise nothing is recorded. When only radar
	 * is given, its ship becomes the source. The entity's location and velocity are copied, so
	 * later movement of the entity does not change the stored contact until the next call. A key
	 * already in the registry refreshes that contact instead of creating a new one.
	 */
	public void addRadarTarget(ShipAPI Ship, WeaponAPI radar, CombatEntityAPI entity, String targetKey, float signalStrength, float life, boolean showsprite, int spritesize)
	{
		Map<String, CTBRadarTargetData> datamap = getRadarTargetingData();
		if (Ship == null && radar == null)
		{
			return;
		}
		else if (Ship == null)
		{
			if (radar == null) return;
			else Ship = radar.getShip();
		}
		Vector2f location = new Vector2f(entity.getLocation());
		Vector2f velocity = new Vector2f(entity.getVelocity());
		int owner = entity.getOwner();
		if (datamap.get(targetKey) != null)
		{
			datamap.get(targetKey).update(location, Ship.getLocation(), velocity, signalStrength, life, showsprite);
		}
		else
		{
			CTBRadarTargetData data = new CTBRadarTargetData(targetKey, owner, location, velocity, radar, Ship, signalStrength, life, showsprite, spritesize);
			datamap.put(targetKey, data);
		}

	}

	/**
	 * A radar contact that decays over its life value. It fades its sprites below 1 s of life,
	 * scales its signal strength by life, and only becomes a valid target after enough refreshes.
	 */
	public class CTBRadarTargetData
	{
		private final String id;
		private Vector2f location;
		private Vector2f velocity;
		private float signalStrength;
		public final WeaponAPI radar;
		private final ShipAPI SourceShip;
		private float life;
		public final int targetOwner;
		/**
		 * Set by setHightlight and cleared by advance once hldelay has run down.
		 */
		private boolean highlight = false;
		private float hldelay = 0f;
		private boolean showsprite = false;
		private final int spritesize;
		/**
		 * Becomes true in update once ValidCount passes 10, and is reset whenever life drops under
		 * 0.5.
		 */
		private boolean isValidTarget = false;
		private int ValidCount = 0;
		public CTBRadarTargetData(String id, int targetOwner, Vector2f targetLocation, Vector2f targetVelocity, WeaponAPI radar, ShipAPI SourceShip, float signalStrength, float life, boolean showsprite, int spritesize)
		{
			this.targetOwner = targetOwner;
			this.location = targetLocation;
			this.radar = radar;
			this.SourceShip = SourceShip;
			this.velocity = targetVelocity;
			this.signalStrength = signalStrength;
			this.life = life;
			this.id = id;
			this.showsprite = showsprite;
			this.spritesize = spritesize;
			// Sprites are only created when showsprite is set at construction. A later update with
			// showsprite true does not create them.
			if (this.showsprite)
			{
				setSprite();
			}
		}

		private CTB_RenderData sprite = null;
		private CTB_RenderData sprite2 = null;

		/**
		 * Picks the "player_" sprite for owner 0 and the "enemy_" sprite for any other owner,
		 * suffixed with spritesize. A second lock sprite is added only for non-zero owners that
		 * have a radar or source ship to anchor it.
		 */
		private void setSprite()
		{
			String k = "player_";
			if (targetOwner != 0)
			{
				k = "enemy_";
			}
			SpriteAPI sp = Global.getSettings().getSprite("CTB_Radar", "ctb_radar_" + k + spritesize);
			sp.setAngle(0f);
			Set<CTB_RenderData> render = CjyToolClass.getRenders();
			sprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER,sp);
			render.add(sprite);
			if (targetOwner != 0&&getRadarLocation() != null)
			{
				SpriteAPI sp2 = Global.getSettings().getSprite("CTB_Radar", "ctb_radar_lock_" + spritesize);
				sp2.setAngle(0f);
				sprite2 = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER,sp2);
				render.add(sprite2);
			}

			render();
		}

		public boolean isValidTarget()
		{
			return isValidTarget;
		}

		/**
		 * Looks the scan range up by the source ship's hull size in the radar weapon's range
		 * table.
		 */
		public float getRadarRange()
		{
			return CTBRadarWeaponEveryFrameEffect.RADAR_SCAN_RANGE.get(SourceShip.getHullSize());
		}

		/**
		 * Does nothing while the engine is missing or paused, so a contact's life does not run out
		 * during a pause.
		 */
		public void advance(float amount)
		{
			if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused())
			{
				return;
			}
			life -= amount;
			// Falling under 0.5 s of life cancels validity and restarts the refresh count, so a
			// contact must again get more than 10 well-timed updates to be valid.
			if (life < 0.5)
			{
				if (isValidTarget) isValidTarget = false;
				if (ValidCount != 0) ValidCount = 0;
			}

			if (highlight)
			{
				hldelay -= amount;
				if (hldelay < 0f)
				{
					highlight = false;
				}
			}
			// Alpha follows remaining life below 1 s. For example, life 0.4 gives alpha 0.4, and
			// any life of 1 or more keeps full opacity.
			if (life > 0f&&sprite2!=null)
			{
				this.render2();

				if (life >= 1f)
				{
					sprite2.sprite.setAlphaMult(1f);
				}
				else sprite2.sprite.setAlphaMult(life);
			}
			if (life > 0f&&sprite != null)
			{
				if (life >= 1f)
				{
					sprite.sprite.setAlphaMult(1f);
				}
				else sprite.sprite.setAlphaMult(life);
			}
		}

		/**
		 * Moves the main sprite to the stored target location. It requires sprite to be non-null,
		 * which setSprite guarantees before calling it.
		 */
		void render()
		{
			sprite.setLocation(location.getX(),location.getY());
			if (sprite2 != null) render2();
		}

		/**
		 * Places the lock sprite on a circle around the radar location, in the direction of the
		 * target. The radius is twice the source ship's collision radius, or 300 without a source
		 * ship, and the sprite is rotated to the bearing minus 90 degrees.
		 */
		void render2()
		{
			if (targetOwner != 0&&getRadarLocation() != null)
			{
				float angle = VectorUtils.getAngle(getRadarLocation(), location);
				float raidus = 300f;
				if (SourceShip != null)
				{
					raidus = SourceShip.getCollisionRadius() * 2f;
				}
				Vector2f sp2Loc = MathUtils.getPointOnCircumference(getRadarLocation(), raidus, angle);

				sprite2.setLocation(sp2Loc.getX(),sp2Loc.getY());
				sprite2.setFacing(angle - 90f);
			}
		}

		/**
		 * Each call keeps the highlight for 0.1 s of unpaused time.
		 */
		public void setHightlight(boolean highlight)
		{
			this.highlight = highlight;
			this.hldelay = 0.1f;
		}

		/**
		 * Besides reporting whether life is positive, this takes both sprites out of the shared
		 * render set once life reaches zero, so calling it is what stops an expired contact from
		 * being drawn.
		 */
		public boolean isAvaliable()
		{
			if (life <= 0f)
			{
				CjyToolClass.getRenders().remove(sprite);
				CjyToolClass.getRenders().remove(sprite2);
				showsprite = false;
			}
			return life > 0f;
		}

		public float getLife()
		{
			return life;
		}

		/**
		 * Validity counting uses the life value from before this refresh. Only updates that arrive
		 * while more than 0.5 s remained add to ValidCount, and the 11th such update sets
		 * isValidTarget.
		 */
		public void update(Vector2f targetLocation, Vector2f radarLocation, Vector2f targetVelocity, float signalStrength, float life, boolean showsprite)
		{
			this.location = targetLocation;
			this.velocity = targetVelocity;
			this.signalStrength = signalStrength;
			if (this.life > 0.5f && !isValidTarget)
			{
				ValidCount += 1;
				if (ValidCount > 10) isValidTarget = true;
			}
			this.life = life;
			this.showsprite = showsprite;
			if (showsprite && sprite != null)
			{
				render();
			}
		}

		public Vector2f getLocation()
		{
			return location;
		}

		public Vector2f getVelocity()
		{
			return velocity;
		}

		/**
		 * At or below 1 s of life the strength is scaled down by life. For example, strength 50
		 * with life 0.6 reports 30.
		 */
		public float getSignalStrength()
		{
			if (life > 1.0f) return signalStrength;
			else return signalStrength * life;
		}

		/**
		 * Prefers the radar weapon's position and falls back to the source ship. It returns null
		 * when neither exists, and callers check for that.
		 */
		public Vector2f getRadarLocation()
		{
			if (radar != null)
			{
				return radar.getLocation();
			}
			else if (SourceShip != null)
			{
				return SourceShip.getLocation();
			}
			else
			{
				return null;
			}
		}

		public String getId()
		{
			return id;
		}
	}


	public Map<String, CTBTargetObj> getTargetingData()
	{
		if (!CjyToolClass.getCustomData().containsKey(shootListKey)) {
			CjyToolClass.getCustomData().put(shootListKey, new HashMap<String, CTBTargetObj>());
		}
		return (Map<String, CTBTargetObj>) CjyToolClass.getCustomData().get(shootListKey);
	}
	/**
	 * Lazily created set of pending spawners. The per-frame loop drops each one after it has
	 * fired.
	 */
	public Set<CTBProjSpawner> getSpawnerData()
	{
		if (!CjyToolClass.getCustomData().containsKey(SpawnerKey)) {
			CjyToolClass.getCustomData().put(SpawnerKey, new HashSet<CTBProjSpawner>());
		}
		return (Set<CTBProjSpawner>) CjyToolClass.getCustomData().get(SpawnerKey);
	}

	/**
	 * Moves the spawn point ahead along vel's direction by the distance covered during the delay.
	 * Example: vel (300, 0), delay 0.5 and speedMulti 2 put the point 300 units along 0 degrees
	 * from loc.
	 */
	public void addProjSpawner(ShipAPI ship, WeaponAPI weapon, String WeaponId, Vector2f loc, Vector2f vel, float facing, Vector2f TargetVel, float delay, float speedMulti) {
		Vector2f targetLoc = MathUtils.getPointOnCircumference(loc, vel.length() * delay * speedMulti, VectorUtils.getFacing(vel));
		getSpawnerData().add(new CTBProjSpawner(ship,weapon,WeaponId,targetLoc,facing,TargetVel,delay,speedMulti));
	}

	/**
	 * A new or refreshed mark always gets 0.2 s of life, so callers must refresh it every frame
	 * for it to persist. A refresh replaces the location and target but keeps the owner from
	 * creation.
	 */
	public void setTargetingData(String id, Vector2f locVector2f,int owner, CombatEntityAPI target)
	{
		if (getTargetingData().containsKey(id))
		{
			getTargetingData().get(id).LocUpdate(locVector2f, target, 0.2f);
		} else
		{
			getTargetingData().put(id, new CTBTargetObj(id, 0.2f, locVector2f,owner,target));
		}
	}

	public void removeTargetingData(String id) {
		getTargetingData().remove(id);
	}

	public CTBWeaponDataPlugin getWeaponDataPlugin(){
		return CTBModPlugin.getWeaponDataPlugin();
	}


	/**
	 * Returns the map already stored under "CTB_DanmakuAction_Data" when present. Otherwise it
	 * parses the actions CSV into one parameter map per row id, keeping param_1 to param_10 as raw
	 * values. A row missing a typed column makes org.json throw JSONException.
	 */
	public Map<String,Map<String,Object>> getDanmakuData() throws JSONException, IOException
	{
		if (CjyToolClass.getCustomData().get("CTB_DanmakuAction_Data") != null) {
			return (Map<String,Map<String,Object>>) CjyToolClass.getCustomData().get("CTB_DanmakuAction_Data");
		}

		Map<String,Map<String,Object>> actions = new HashMap<>();
		JSONArray csv=Global.getSettings().loadCSV(DanmakuAction_CSV);
		for(int x = 0; x < csv.length(); x++)
		{
			String id = csv.getJSONObject(x).getString("id");
			Map<String,Object> params = new HashMap<>();
			params.put("keep_time", (float)csv.getJSONObject(x).getDouble("keep_time"));
			params.put("self_kill", (boolean)csv.getJSONObject(x).getBoolean("self_kill"));
			params.put("self_kill_timeout", (boolean)csv.getJSONObject(x).getBoolean("self_kill_timeout"));

			params.put("next", csv.getJSONObject(x).getString("next"));

			params.put("acceleration", csv.getJSONObject(x).getInt("acceleration"));
			params.put("turning", csv.getJSONObject(x).getInt("turning"));
			params.put("strafeing", csv.getJSONObject(x).getInt("strafeing"));

			params.put("special_action", csv.getJSONObject(x).getString("special_action"));
			params.put("param_1", csv.getJSONObject(x).get("param_1"));
			params.put("param_2", csv.getJSONObject(x).get("param_2"));
			params.put("param_3", csv.getJSONObject(x).get("param_3"));
			params.put("param_4", csv.getJSONObject(x).get("param_4"));
			params.put("param_5", csv.getJSONObject(x).get("param_5"));
			params.put("param_6", csv.getJSONObject(x).get("param_6"));
			params.put("param_7", csv.getJSONObject(x).get("param_7"));
			params.put("param_8", csv.getJSONObject(x).get("param_8"));
			params.put("param_9", csv.getJSONObject(x).get("param_9"));
			params.put("param_10", csv.getJSONObject(x).get("param_10"));

			actions.put(id,params);
		}
		return actions;
	}

	/**
	 * The shared common spawner is created on first access and stored, so every later frame
	 * advances the same instance.
	 */
	private CTBCommonProjSpawner getCommonSpawner()
	{
		if (CjyToolClass.getCustomData().get("CTBCombatCommonSpawner") == null)
		{
			CTBCommonProjSpawner sp = new CTBCommonProjSpawner();
			CjyToolClass.getCustomData().put("CTBCombatCommonSpawner", sp);
			return sp;
		}
		return (CTBCommonProjSpawner) CjyToolClass.getCustomData().get("CTBCombatCommonSpawner");
	}

	@Deprecated
	private void checkApplyDamageProjList()
	{
		if (!CjyToolClass.getCustomData().containsKey("CTB_ApplyDamageProjMap")) return;
		Map<DamagingProjectileAPI, CTBApplyDamageData> data = (Map<DamagingProjectileAPI, CTBApplyDamageData>) CjyToolClass.getCustomData().get("CTB_ApplyDamageProjMap");

		if (data == null) return;
		List<DamagingProjectileAPI> remove = new ArrayList<>();
		for (DamagingProjectileAPI proj : data.keySet())
		{
			if (proj==null)continue;
			if (!Global.getCombatEngine().isEntityInPlay(proj))
			{
				remove.add(proj);
			}
		}
		for (DamagingProjectileAPI proj : remove)
		{
			data.remove(proj);
		}
	}


	/**
	 * A short-lived target mark. Its life counts down in advance and is reset by LocUpdate, and it
	 * is available only while life stays above zero.
	 */
	public static class CTBTargetObj
	{
		final String id;
		float life;
		Vector2f location;
		final int owner;
		CombatEntityAPI target;

		public CTBTargetObj(String id, float life, Vector2f loc, int owner,CombatEntityAPI target){
			this.id = id;
			this.life = life;
			this.location = loc;
			this.owner = owner;
			this.target = target;
		}

		public void advance(float amount) {
			life -= amount;
		}

		public boolean isAvaliable() {
			return life > 0;
		}

		public float getLife() {
			return life;
		}

		public void LocUpdate(Vector2f loc, CombatEntityAPI target,float life) {
			this.location = loc;
			this.life = life;
			this.target = target;
		}

		public Vector2f getLocation() {
			return location;
		}

		public int getOwner() {
			return owner;
		}

		public String getId(){
			return id;
		}
		public CombatEntityAPI getTarget(){
			return target;
		}
	}


	/**
	 * Each shield remover whose check reports true is dropped after the loop. That check has
	 * already removed the shield entity from the engine.
	 */
	void CheckShields(CombatEngineAPI engine)
	{
		if (!CjyToolClass.getCustomData().containsKey("CTB_ShieldRemovers")) return;

		Set<CTBShieldRemover> data = (Set<CTBShieldRemover>) CjyToolClass.getCustomData().get("CTB_ShieldRemovers");
		Set<CTBShieldRemover> r_data = new HashSet<>();
		for (CTBShieldRemover rm : data)
		{
			if(rm==null)continue;
			if (rm.check(engine)) r_data.add(rm);
		}
		for (CTBShieldRemover rm : r_data)
		{
			data.remove(rm);
		}
	}

	/**
	 * Registers shield entity s to be removed from combat once parent p is gone.
	 */
	public void addShieldRemover(ShipAPI s, ShipAPI p)
	{
		if (!CjyToolClass.getCustomData().containsKey("CTB_ShieldRemovers"))
		{
			CjyToolClass.getCustomData().put("CTB_ShieldRemovers", new HashSet<CTBShieldRemover>());
		}
		Set<CTBShieldRemover> data = (Set<CTBShieldRemover>) CjyToolClass.getCustomData().get("CTB_ShieldRemovers");

		data.add(new CTBShieldRemover(s, p));
	}


	public class CTBShieldRemover
	{
		final ShipAPI shield;
		final ShipAPI parent;

		public CTBShieldRemover(ShipAPI s, ShipAPI p) {
			shield = s;
			parent = p;
		}

		/**
		 * The shield is removed when the parent is null, dead, a hulk or no longer in play.
		 * Returning true tells CheckShields to drop this remover.
		 */
		public boolean check(CombatEngineAPI engine) {
			if (parent == null||!parent.isAlive()||parent.isHulk()||!engine.isEntityInPlay(parent)) {
				engine.removeEntity(shield);
				return true;
			}
			return false;
		}
	}

	/**
	 * Fires a single projectile once its delay has elapsed, then reports done so the per-frame
	 * loop can discard it.
	 */
	public class CTBProjSpawner
	{
		ShipAPI ship;
		WeaponAPI weapon;
		String weaponId;
		Vector2f loc;
		Vector2f tgv;
		float facing;
		float delay;
		float speedMulti;
		boolean done;

		public CTBProjSpawner(ShipAPI ship, WeaponAPI weapon, String WeaponId, Vector2f loc, float facing, Vector2f TargetVel, float delay, float speedMulti){
			this.ship = ship;
			this.weapon = weapon;
			this.loc = loc;
			this.weaponId = WeaponId;
			this.facing = facing;
			this.delay = delay;
			this.tgv = TargetVel;
			this.done = false;
			this.speedMulti = speedMulti;
		}

		public void advance(float amount) {
			delay -= amount;
			// If the firing ship has left play, the projectile is still spawned, but with no ship
			// or weapon as its source.
			if (!Global.getCombatEngine().isEntityInPlay(ship))
			{
				ship = null;
				weapon = null;
			}
			if (delay <= 0 &&!done) {
				DamagingProjectileAPI proj = (DamagingProjectileAPI) Global.getCombatEngine().spawnProjectile(ship, weapon, weaponId, loc, facing, tgv);
				// The spawned projectile's damage is multiplied by 0.1 under the "CTBAPDamage"
				// modifier id, and its velocity is scaled by speedMulti.
				proj.getDamage().getModifier().modifyMult("CTBAPDamage", 0.1f);
				proj.getVelocity().scale(speedMulti);

				done = true;
			}
		}

		public boolean isDone() {

			return done;
		}
	}

	public interface renderPlugin
	{
		void renderOverride(SpriteAPI sprite, float x, float y);
		void renderOverrideRegion(SpriteAPI sprite, float x, float y, float regionX, float regionY, float regionWidth, float regionHeight);
	}

	public class CTB_Renders extends BaseCombatLayeredRenderingPlugin
	{
		/**
		 * Draws every stored entry whose layer matches the layer being rendered. If the engine is
		 * gone, the shared render set is emptied instead.
		 */
		public void render(CombatEngineLayers layer, ViewportAPI view) {
			CombatEngineAPI engine = Global.getCombatEngine();

			Set<CTB_RenderData> render = CjyToolClass.getRenders();
			if (render == null) return;
			if (engine == null)
			{
				render.clear();
				return;
			}
			for (CTB_RenderData data : render)
			{
				if (data == null) continue;
				if (data.getLayer() != layer) continue;
				data.render(layer, view);
			}
		}

		/**
		 * The very large radius keeps the engine from culling this plugin by distance, so it
		 * renders regardless of the camera position.
		 */
		public float getRenderRadius(){
			return 1e15f;
		}

		public EnumSet<CombatEngineLayers> getActiveLayers(){
			return EnumSet.allOf(CombatEngineLayers.class);
		}
	}

	public CTB_RenderData CreatRenderData(CombatEngineLayers layers,SpriteAPI sprite)
	{
		return new CTB_RenderData(layers,sprite);
	}
	public CTB_RenderData CreatRenderData(CombatEngineLayers layers,SpriteAPI sprite,int row,int column,float heigh,float width)
	{
		return new CTB_RenderData(layers,sprite,row,column,heigh,width);
	}
	/**
	 * A sprite with a position for CTB_Renders to draw. It can optionally be drawn as one cell of
	 * a row-by-column sheet, or handed to a renderPlugin override.
	 */
	public class CTB_RenderData
	{
		final CombatEngineLayers layer;
		SpriteAPI sprite;
		float x;
		float y;
		/**
		 * Width and height are captured at construction, so scale always works from the sprite's
		 * original size and repeated calls do not compound.
		 */
		final float width;
		final float height;
		float RegionX = 0f;
		float RegionY = 0f;
		float RegionWidth;
		float RegionHeigh;
		boolean isRegion = false;
		int row;
		int column;

		public CTB_RenderData(CombatEngineLayers layer, SpriteAPI sprite)
		{
			this.layer = layer;
			this.sprite = sprite;
			this.width = sprite.getWidth();
			this.height = sprite.getHeight();
		}

		int frame = 1;
		public CTB_RenderData(CombatEngineLayers layer, SpriteAPI sprite, int row_num, int column_num, float high,float width)
		{
			this.layer = layer;
			this.sprite = sprite;
			this.width = sprite.getWidth();
			this.height = sprite.getHeight();

			this.row = row_num;
			this.column = column_num;
			this.RegionWidth = width;
			this.RegionHeigh = high;
			isRegion = true;
		}

		/**
		 * This returns the phased-ships layer whatever layer was passed at construction, so
		 * CTB_Renders draws every entry on that layer only.
		 */
		public CombatEngineLayers getLayer() {
			return CombatEngineLayers.PHASED_SHIPS_LAYER;
		}

		/**
		 * frameNumber is 1-based and read row by row. Example: 4 columns, 2 rows and frame 6 leave
		 * frame 2 in row 1, giving RegionX 0.25, RegionY 0.5 and a center of (1.5 × RegionWidth,
		 * RegionHeigh). A frame past the last row returns without changing anything.
		 */
		public void setRegion(float frameNumber)
		{
			if(isRegion)
			{
				float r = 0f;
				while(frameNumber > column)
				{
					frameNumber -= column;
					r += 1f;
					if(r > row) return;
				}
				RegionX = (frameNumber-1f)/column;
				RegionY = (r)/row;
				sprite.setCenter((frameNumber - 0.5f) * RegionWidth,r*RegionHeigh);
			}
		}

		private renderPlugin plugin = null;
		/**
		 * An installed renderPlugin takes over drawing. Otherwise a sheet sprite draws one
		 * 1/column by 1/row region, and a plain sprite draws whole at its center.
		 */
		public void render(CombatEngineLayers layer, ViewportAPI view)
		{
			if(plugin != null)
			{
				if(isRegion)
				{
					plugin.renderOverrideRegion(sprite,x,y,RegionX,RegionY,1f/column,1f/row);
				}
				else
				{
					plugin.renderOverride(sprite,x,y);
				}
			}
			else if(isRegion)
			{
				sprite.renderRegionAtCenter(x, y,RegionX,RegionY,1f/column,1f/row);
			}
			else
			{
				sprite.renderAtCenter(x, y);
			}
		}

		public void setPlugin(renderPlugin plugin)
		{
			this.plugin = plugin;
		}

		/**
		 * Example: a 64 by 32 sprite at scale 2 becomes 128 by 64 with its center at (64, 32).
		 */
		public void scale(float scale) {
			float centerx = width* 0.5f * scale;
			float centery = height* 0.5f * scale;
			sprite.setCenter(centerx,centery);
			sprite.setWidth(width * scale);
			sprite.setHeight(height * scale);
		}

		public void setLocation(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public SpriteAPI getSprite() {
			return sprite;
		}

		public void SetSprite(SpriteAPI sprite) {
			this.sprite = sprite;
		}

		/**
		 * The angle is normalized by CjyToolClass before it is applied to the sprite.
		 */
		public void setFacing(float facing) {
			sprite.setAngle(CjyToolClass.normalizeAngle(facing));
		}
	}
	
	/**
	 * Groups weapons on one ship by slot id. The per-frame pass discards the controller once its
	 * ship is gone.
	 */
	public class CTBDecoWeaponController{
		private final ShipAPI ship;
		private final Map<String,WeaponAPI> weapons = new HashMap<>();
		public CTBDecoWeaponController(ShipAPI ship, WeaponAPI controller)
		{
			this.ship = ship;
		}

		public boolean check(CombatEngineAPI engine)
		{
			if (ship == null||!ship.isAlive()||ship.isHulk()||!engine.isEntityInPlay(ship)) {
				return true;
			}
			else{
				return false;
			}
		}
		/**
		 * Registering a second weapon in the same slot replaces the first.
		 */
		public void regist(WeaponAPI weapon)
		{
			weapons.put(weapon.getSlot().getId(),weapon);
		}

		/**
		 * Fires each registered weapon that has ammo and whose current angle is within 15 degrees
		 * of facing. With all false, it stops after the first shot. Example: angle 352 and facing
		 * 5 differ by 347, which wraps to -13 and fires.
		 */
		public void OpenFire(boolean all, float facing)
		{
			for (String w : weapons.keySet())
			{
				if(w==null) continue;
				WeaponAPI weap = weapons.get(w);
				if (weap.getAmmo() == 0) continue;
				float angle_ = Math.abs(weap.getCurrAngle() - facing);
				if(angle_>180f){
					angle_ -= 360f;
				}
				if(Math.abs(angle_)<15f) {
					// Each shot takes one round of ammo and launches from the position and facing
					// of missile render entry 1. It adds smoke moving at a fifth of the
					// projectile's speed plus the ship's velocity, and plays the sound
					// CTBCommonString maps to the weapon id.
					weap.setAmmo(weap.getAmmo() - 1);
					Vector2f loc = ((MissileRenderDataAPI) weap.getMissileRenderData().get(1)).getMissileCenterLocation();
					DamagingProjectileAPI msl = (DamagingProjectileAPI) Global.getCombatEngine().spawnProjectile(weap.getShip(), weap, weap.getId(), loc, ((MissileRenderDataAPI) weap.getMissileRenderData().get(1)).getMissileFacing(), weap.getShip().getVelocity());
					Vector2f vel = new Vector2f(msl.getVelocity());
					vel.scale(0.2f);
					vel.setX(vel.getX() + weap.getShip().getVelocity().getX());
					vel.setY(vel.getY() + weap.getShip().getVelocity().getY());
					Global.getCombatEngine().addSmokeParticle(loc, vel, 20f, 160f, 1f, new Color(140, 140, 140, 180));
					Global.getSoundPlayer().playSound(CTBCommonString.getWeaponFireSound(weap.getId()), 1f, 0.5f, loc, vel);
					if(!all)break;
				}
			}
		}
	}
	
	/**
	 * Controllers are keyed by the id CTBCommonString derives from the weapon's ship, so all
	 * weapons on one ship share one controller. With creatnew false, a missing controller returns
	 * null instead of being created.
	 */
	public CTBDecoWeaponController getDecoWeaponController(WeaponAPI weapon, boolean creatnew)
	{
		if (CjyToolClass.getCustomData().get("CTB_DecoControllerMap") == null) {
			CjyToolClass.getCustomData().put("CTB_DecoControllerMap", new HashMap<String,CTBDecoWeaponController>());
		}
		Map<String,CTBDecoWeaponController> map = (Map<String,CTBDecoWeaponController>) CjyToolClass.getCustomData().get("CTB_DecoControllerMap");
		if (map.get(CTBCommonString.getDecoControllerId(weapon.getShip())) == null)
		{
			if(creatnew==false) return null;
			CTBDecoWeaponController script = new CTBDecoWeaponController(weapon.getShip(),weapon);
			map.put(CTBCommonString.getDecoControllerId(weapon.getShip()),script);
			return script;
		}
		else
		{
			return map.get(CTBCommonString.getDecoControllerId(weapon.getShip()));
		}
	}
	/**
	 * When the map does not exist yet, this only creates an empty one, since there is nothing to
	 * remove.
	 */
	public void removDecoWeaponController(String key)
	{
		if (CjyToolClass.getCustomData().get("CTB_DecoControllerMap") == null) {
			CjyToolClass.getCustomData().put("CTB_DecoControllerMap", new HashMap<String,CTBDecoWeaponController>());
			return;
		}
		Map<String,CTBDecoWeaponController> map = (Map<String,CTBDecoWeaponController>) CjyToolClass.getCustomData().get("CTB_DecoControllerMap");
		map.remove(key);
	}

	// Checks one ship (and its modules) per frame for damaged engines, weapons and armor cells
	public static class CTBRepairShipChecker implements CTBCombatData
	{
		/**
		 * Each map holds, per ship or module, what still needs repair. An entry is removed when a
		 * later check of that ship finds nothing.
		 */
		public Map<ShipAPI, List<ShipEngineControllerAPI.ShipEngineAPI>> needRepairEngine = new HashMap<>();
		public Map<ShipAPI, List<WeaponAPI>> needRepairWeapon = new HashMap<>();
		public Map<ShipAPI, List<int[]>> needRepairArmor = new HashMap<>();

		private List<ShipAPI> ships = null;
		/**
		 * Position in the current ship list. Each advance checks one ship and moves on, so a full
		 * pass over n ships takes n unpaused frames.
		 */
		private int checkIndex = 0;

		@Override
		public void advance(float amount, List<InputEventAPI> events)
		{
			CombatEngineAPI engine=Global.getCombatEngine();
			if (engine == null||engine.isPaused()) {
				return;
			}

			// The ship list is fetched again once it is exhausted or empty, which starts a new
			// round from index 0.
			if (ships == null || ships.isEmpty() || checkIndex >= ships.size())
			{
				ships=engine.getShips();
				checkIndex = 0;
			}
			if (ships.isEmpty()) return;

			ShipAPI ship=ships.get(checkIndex);
			checkIndex++;
			// Shield modules, "vastbulk" hulls, hulls tagged ctb_drone_cannot_repair, fighters and
			// DEFAULT-size entities are skipped, and no repair data is recorded for them.
			if(ship==null||
					!ship.isAlive()||
					ship.getVariant().hasHullMod("CTBShieldModuleMod") ||
					ship.getVariant().hasHullMod("vastbulk") ||
					ship.getHullSpec().hasTag("ctb_drone_cannot_repair") ||
					ship.getHullSize() == ShipAPI.HullSize.FIGHTER ||
					ship.getHullSize() == ShipAPI.HullSize.DEFAULT ||
					ship.getCollisionClass() == CollisionClass.FIGHTER ||
					false
			) return;
			Set<ShipAPI> checking = new HashSet<>();
			checking.add(ship);
			// Child modules are checked together with their parent. Each module is filtered by the
			// same hull mod and tag rules, but not by hull size.
			if (ship.getChildModulesCopy() != null && !ship.getChildModulesCopy().isEmpty())
			{
				checking.addAll(ship.getChildModulesCopy());
			}
			for (ShipAPI s : checking)
			{
				if(s==null||
						!s.isAlive()||
						s.getVariant().hasHullMod("CTBShieldModuleMod") ||
						s.getVariant().hasHullMod("vastbulk") ||
						s.getHullSpec().hasTag("ctb_drone_cannot_repair") ||
						false
				)
				{
					continue;
				}
				List <ShipEngineControllerAPI.ShipEngineAPI> engs = new ArrayList<>();
				for (ShipEngineControllerAPI.ShipEngineAPI eng : s.getEngineController().getShipEngines())
				{
					if (eng == null) continue;
					// An engine needs repair below 70% of its hitpoints, or when it is disabled
					// but not permanently.
					if (eng.getHitpoints() < eng.getMaxHitpoints() * 0.7f || (eng.isDisabled() && !eng.isPermanentlyDisabled())) {
						engs.add(eng);
					}
				}
				if (!engs.isEmpty())
				{
					needRepairEngine.put(s, engs);
				}
				else if (needRepairEngine.containsKey(s))
				{
					needRepairEngine.remove(s);
				}

				List<WeaponAPI> weaps = new ArrayList<>();
				for (WeaponAPI weapon : s.getAllWeapons())
				{
					if(weapon==null)continue;
					// Only temporarily disabled weapons are listed; permanently disabled ones are
					// left out.
					if (weapon.isDisabled() && !weapon.isPermanentlyDisabled()) {
						weaps.add(weapon);
					}
				}
				if (!weaps.isEmpty())
				{
					needRepairWeapon.put(s, weaps);
				}
				else if (needRepairWeapon.containsKey(s))
				{
					needRepairWeapon.remove(s);
				}

				ArmorGridAPI grid = s.getArmorGrid();
				List<int[]> armors = new ArrayList<>();
				float[][] cells = grid.getGrid();
				float x = cells.length;
				float y = cells[0].length;
				for (int j = 0; j < y; j++) {
					for (int i = 0; i < x; i++) {
						// A cell is listed when its armor is below half the per-cell maximum and
						// CjyToolClass.isPointWithinBounds accepts its location against the ship
						// with the argument 10. Each entry is stored as {column, row} grid
						// indices.
						if (grid.getArmorValue(i, j) < grid.getMaxArmorInCell() * 0.5f) {
							int[] targetcell = {i, j};
							if (CjyToolClass.isPointWithinBounds(grid.getLocation(i, j), s, 10))
							{
								armors.add(targetcell);
							}
						}
					}
				}
				if (!armors.isEmpty())
				{
					needRepairArmor.put(s, armors);
				}
				else if (needRepairArmor.containsKey(s))
				{
					needRepairArmor.remove(s);
				}
			}
		}

		@Override
		public boolean shouldRemove()
		{
			// The checker stays registered for as long as a combat engine exists.
			return Global.getCombatEngine()==null;
		}
	}
	
	public void removeEnergyCoreScript(String key)
	{
		if (CjyToolClass.getCustomData().get("CTB_EnergyCoreMap") == null) {
			CjyToolClass.getCustomData().put("CTB_EnergyCoreMap", new HashMap<String,CTBEnergyCoreScript>());
			return;
		}
		Map<String,CTBEnergyCoreScript> map = (Map<String,CTBEnergyCoreScript>) CjyToolClass.getCustomData().get("CTB_EnergyCoreMap");
		map.remove(key);
	}
	
	/**
	 * Scripts are keyed by ship id plus "EnergyCore". A new script's capacity is the ship's max
	 * flux and its charge rate is half the hull spec's flux dissipation. Slots run from 1 for
	 * frigates to 4 for capital ships, and any other hull size keeps 1. Example: a cruiser with
	 * 600 dissipation gets a rate of 300 and 3 slots.
	 */
	public CTBEnergyCoreScript getEnergyCoreScript(ShipAPI ship,boolean creatnew)
	{
		if (CjyToolClass.getCustomData().get("CTB_EnergyCoreMap") == null) {
			CjyToolClass.getCustomData().put("CTB_EnergyCoreMap", new HashMap<String,CTBEnergyCoreScript>());
		}
		Map<String,CTBEnergyCoreScript> map = (Map<String,CTBEnergyCoreScript>) CjyToolClass.getCustomData().get("CTB_EnergyCoreMap");
		if (map.get(ship.getId()+"EnergyCore") == null)
		{
			// With creatnew false, a missing script is reported as null rather than created.
			if(creatnew==false) return null;

			int slotnum = 1;
			float max = ship.getMaxFlux();
			float chargerate = ship.getHullSpec().getFluxDissipation()*0.5f;
			switch (ship.getHullSize()){
				case FRIGATE:
					slotnum = 1;
					break;
				case DESTROYER:
					slotnum = 2;
					break;
				case CRUISER:
					slotnum = 3;
					break;
				case CAPITAL_SHIP:
					slotnum = 4;
					break;
			}
			CTBEnergyCoreScript script = new CTBEnergyCoreScript(ship.getId()+"EnergyCore",ship,chargerate,max,slotnum);
			map.put(ship.getId()+"EnergyCore",script);
			return script;
		}
		else return map.get(ship.getId()+"EnergyCore");
	}
}
