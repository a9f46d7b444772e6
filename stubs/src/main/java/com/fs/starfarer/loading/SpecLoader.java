// Engine stand-in: reads a mod folder's specs into the settings' registries: hull mods
// (data/hullmods/hull_mods.csv), weapons (data/weapons/*.wpn), ship systems
// (data/shipsystems/*.system), hulls (data/hulls/*.ship), variants (data/variants/*.variant) and
// factions (data/world/factions/*.faction: id, displayName).
// JSON keys are the spec classes' public field names; effect and script keys hold class names.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ProximityExplosionEffect;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.WeaponAPI.AIHints;
import com.fs.starfarer.api.combat.WeaponAPI.WeaponSize;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.WeaponGroupSpec;
import com.fs.starfarer.api.loading.WeaponGroupType;
import com.fs.starfarer.loading.specs.EngineSlot;
import com.fs.starfarer.loading.specs.HullModSpec;
import com.fs.starfarer.loading.specs.HullSpec;
import com.fs.starfarer.loading.specs.MissileSpec;
import com.fs.starfarer.loading.specs.ProjectileSpec;
import com.fs.starfarer.loading.specs.ShipSystemSpec;
import com.fs.starfarer.loading.specs.ShipVariant;
import com.fs.starfarer.loading.specs.WeaponSlot;
import com.fs.starfarer.loading.specs.WeaponSpec;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

public class SpecLoader {
	/** Loads the specs of the mod folder at this path in the settings' folder ("" for that folder itself, else ending in "/"). */
	public static void load(Settings settings, String folder) throws Exception {
		if (new File(settings.getModDir(), folder + "data/hullmods/hull_mods.csv").exists()) {
			JSONArray rows = settings.loadCSV(folder + "data/hullmods/hull_mods.csv");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String id = row.getString("id");
				settings.hullModSpecs.put(id, new HullModSpec(id, row.optString("name", id), (BaseHullMod) create(row.getString("script"))));
			}
		}
		for (JSONObject json : files(settings, folder + "data/weapons", ".wpn")) {
			WeaponSpec spec = new WeaponSpec(json.getString("id"), json.optString("weaponName", json.getString("id")));
			fill(spec, json);
			JSONArray hints = json.optJSONArray("aiHints");
			for (int i = 0; hints != null && i < hints.length(); i++) spec.aiHints.add(AIHints.valueOf(hints.getString(i)));
			if (json.has("projectile")) spec.projectileSpec = projectile(json.getJSONObject("projectile"));
			settings.weaponSpecs.put(spec.weaponId, spec);
		}
		// The host's own flare launcher (host content), which CTBFlareDecoEveryFrameEffect spawns by id.
		settings.weaponSpecs.putIfAbsent("flarelauncher1", new WeaponSpec("flarelauncher1", "Flare Launcher"));
		for (JSONObject json : files(settings, folder + "data/shipsystems", ".system")) {
			ShipSystemSpec spec = new ShipSystemSpec(json.getString("id"));
			fill(spec, json);
			settings.systemSpecs.put(spec.id, spec);
		}
		for (JSONObject json : files(settings, folder + "data/hulls", ".ship")) {
			HullSpec hull = new HullSpec(json.getString("hullId"), json.optString("hullName", json.getString("hullId")), HullSize.FRIGATE);
			fill(hull, json);
			JSONArray slots = json.optJSONArray("weaponSlots");
			for (int i = 0; slots != null && i < slots.length(); i++) {
				JSONObject s = slots.getJSONObject(i);
				// In this stub a slot's position is read from "x" and "y" and its mount from
				// "type". The game's .ship files differ: they give the position as a "locations"
				// array, the mount under "mount", and the weapon type under "type".
				hull.weaponSlots.add(new WeaponSlot(s.getString("id"), new Vector2f((float) s.optDouble("x", 0), (float) s.optDouble("y", 0)),
						(float) s.optDouble("angle", 0), (float) s.optDouble("arc", 0), WeaponSize.valueOf(s.optString("size", "SMALL")),
						WeaponSlot.Type.valueOf(s.optString("type", "TURRET"))));
			}
			JSONArray engines = json.optJSONArray("engineSlots");
			for (int i = 0; engines != null && i < engines.length(); i++) {
				JSONObject e = engines.getJSONObject(i);
				// Here the engine's position is read from "x" and "y", whereas the game's .ship
				// files give it as a "location" array.
				hull.engineSlots.put(new EngineSlot((float) e.optDouble("angle", 180), (float) e.optDouble("length", 20), (float) e.optDouble("width", 10)),
						new Vector2f((float) e.optDouble("x", 0), (float) e.optDouble("y", 0)));
			}
			settings.hullSpecs.put(hull.hullId, hull);
		}
		for (JSONObject json : files(settings, folder + "data/variants", ".variant")) {
			HullSpec hull = (HullSpec) settings.hullSpecs.get(json.getString("hullId"));
			if (hull == null) throw new IllegalArgumentException("Variant " + json.getString("variantId") + ": no hull " + json.getString("hullId"));
			ShipVariant variant = new ShipVariant(json.getString("variantId"), hull);
			variant.hullMods.addAll(hull.builtInMods);
			fill(variant, json);
			// In this stub, fitted weapons come from a top-level "weapons" map of slot id to
			// weapon id. The game's .variant files have no such map and list the weapons inside
			// each weapon group instead.
			JSONObject weapons = json.optJSONObject("weapons");
			for (Iterator<?> it = weapons != null ? weapons.keys() : null; it != null && it.hasNext(); ) {
				String slot = (String) it.next();
				variant.weapons.put(slot, weapons.getString(slot));
			}
			JSONObject modules = json.optJSONObject("moduleVariants");
			for (Iterator<?> it = modules != null ? modules.keys() : null; it != null && it.hasNext(); ) {
				String slot = (String) it.next();
				variant.moduleVariants.put(slot, modules.getString(slot));
			}
			JSONArray wings = json.optJSONArray("wings");
			for (int i = 0; wings != null && i < wings.length(); i++) variant.wings.add(wings.getString(i));
			JSONArray groups = json.optJSONArray("weaponGroups");
			for (int i = 0; groups != null && i < groups.length(); i++) {
				// Each group here takes its mode from "type" and its slot ids from a "slots"
				// array, unlike the game's .variant files, which use "mode" and a "weapons" map.
				JSONObject g = groups.getJSONObject(i);
				WeaponGroupSpec group = new WeaponGroupSpec();
				group.setType(WeaponGroupType.valueOf(g.optString("type", "LINKED")));
				group.setAutofire(g.optBoolean("autofire", false));
				JSONArray slots = g.getJSONArray("slots");
				for (int j = 0; j < slots.length(); j++) group.addSlot(slots.getString(j));
				variant.weaponGroups.add(group);
			}
			settings.variants.put(variant.variantId, variant);
		}
		for (JSONObject json : files(settings, folder + "data/world/factions", ".faction")) {
			String id = json.getString("id");
			settings.getCampaignSpecs().factions.put(id, new CampaignSpecs.Spec(id, json.optString("displayName", id), null));
		}
	}

	/**
	 * A projectile's spec: a missile's when it has a "missile" object (the missile's hull figures:
	 * hitpoints, maxSpeed, acceleration, turnAcceleration, maxTurnRate, collisionRadius). Its
	 * "onHitEffect" is one instance for every shot; its "behaviorSpec" is kept as the behaviour
	 * JSON, whose "onExplosionEffect" names the proximity fuse's explosion effect.
	 */
	static ProjectileSpec projectile(JSONObject json) throws Exception {
		ProjectileSpec spec;
		if (json.has("missile")) {
			HullSpec hull = new HullSpec(json.getString("id"), json.getString("id"), HullSize.DEFAULT);
			fill(hull, json.getJSONObject("missile"));
			MissileSpec ms = new MissileSpec(json.getString("id"), hull);
			if (json.has("explosionSpec")) ms.explosionSpec = explosion(json.getJSONObject("explosionSpec"), 0f);
			spec = ms;
		} else {
			spec = new ProjectileSpec(json.getString("id"));
		}
		fill(spec, json);
		if (json.has("onHitEffect")) spec.onHitEffect = (OnHitEffectPlugin) create(json.getString("onHitEffect"));
		spec.behaviorJSON = json.optJSONObject("behaviorSpec");
		if (spec.behaviorJSON != null && spec.behaviorJSON.has("onExplosionEffect")) {
			spec.proximityExplosionEffect = (ProximityExplosionEffect) create(spec.behaviorJSON.getString("onExplosionEffect"));
		}
		return spec;
	}

	/** An explosion spec from its JSON (duration, radius, coreRadius, maxDamage, minDamage, damageType). */
	public static DamagingExplosionSpec explosion(JSONObject json, float defaultDamage) throws Exception {
		DamagingExplosionSpec spec = new DamagingExplosionSpec((float) json.optDouble("duration", 0.1), (float) json.getDouble("radius"),
				(float) json.optDouble("coreRadius", json.getDouble("radius")), (float) json.optDouble("maxDamage", defaultDamage),
				(float) json.optDouble("minDamage", defaultDamage / 2f), com.fs.starfarer.api.combat.CollisionClass.PROJECTILE_FF,
				com.fs.starfarer.api.combat.CollisionClass.PROJECTILE_FIGHTER, 0f, 0f, 0f, 0, null, null);
		fill(spec, json);
		return spec;
	}

	public static Object create(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	private static JSONObject[] files(Settings settings, String dir, String suffix) throws Exception {
		File[] files = new File(settings.getModDir(), dir).listFiles((d, name) -> name.endsWith(suffix));
		if (files == null) return new JSONObject[0];
		Arrays.sort(files);
		JSONObject[] out = new JSONObject[files.length];
		for (int i = 0; i < files.length; i++) out[i] = settings.loadJSON(dir + "/" + files[i].getName());
		return out;
	}

	/** Sets each public field named by a key: numbers, booleans, strings, enums by name, string sets from arrays. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void fill(Object target, JSONObject json) throws Exception {
		for (Field f : target.getClass().getFields()) {
			String key = f.getName();
			Class<?> t = f.getType();
			if (!json.has(key) || Modifier.isStatic(f.getModifiers())) continue;
			if (Set.class.isAssignableFrom(t) && !key.equals("aiHints")) {
				JSONArray a = json.getJSONArray(key);
				for (int i = 0; i < a.length(); i++) ((Set<String>) f.get(target)).add(a.getString(i));
			} else if (Modifier.isFinal(f.getModifiers())) {
				continue;
			} else if (t == float.class) f.setFloat(target, (float) json.getDouble(key));
			else if (t == int.class) f.setInt(target, json.getInt(key));
			else if (t == boolean.class) f.setBoolean(target, json.getBoolean(key));
			else if (t == String.class) f.set(target, json.getString(key));
			else if (t.isEnum()) f.set(target, Enum.valueOf((Class) t, json.getString(key)));
		}
	}
}
