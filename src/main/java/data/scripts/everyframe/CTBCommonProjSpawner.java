/*
 * Turns certain projectiles into ships each combat frame: it scans the engine's projectiles and,
 * by substring match on the spec id, hands each match to a spawner that creates a drone, fighter
 * or cover ship and then removes the projectile. Once combat is over it drops the
 * "CTBProjectileForce" entry from the shared custom data and spawns nothing. The drone and fighter
 * spawners cast the firing weapon's effect plugin to the matching launcher class and pass the new
 * ship to it.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

import data.libs.CjyToolClass;
import data.scripts.impl.CTBGenericDroneLauncher;
import data.scripts.ships.ai.CTBRepairDroneAI;
import data.scripts.ships.ai.CTBTwilightDecoCoverAI;
import data.scripts.weapons.CTBFighterLauncherManagerEveryFrame;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class CTBCommonProjSpawner {
    public void advance(float amount, CombatEngineAPI engine, CTBCombatDataPlugin dataplugin) {
        if (engine == null || engine.isPaused()) return;
        if (engine.isCombatOver()) {
            CjyToolClass.getCustomData().remove("CTBProjectileForce");
            return;
        }
        List<DamagingProjectileAPI> projs = engine.getProjectiles();
        for (DamagingProjectileAPI projectile : projs) {
            if (projectile == null) continue;
            String projectileID = projectile.getProjectileSpecId();
            if (projectileID == null) continue;
            // The substring test also matches the ctb_rdrone_projectile_a variant, so both drone
            // kinds take this branch.
            if (projectileID.contains("ctb_rdrone_projectile")) {//生长修复无人机
                SpawnRepairDrone(projectile.getSource(), engine, projectile);
            } else if (projectileID.contains("ctb_carrier_l_projectile")) {//蝎子战机
                SpawnScorpionFighter(projectile.getSource(), engine, projectile);
            } else if (projectileID.contains("ctb_deco_twilight_shipcover_proj")) {//暮光装饰护幕
                SpawnTwilightCover(engine, projectile);
            } else if (projectileID.contains("new missile id")) {//可填更多id
            }
        }
    }

    /*-------------------------------------------------------------------------------------------------------------*/

    //可填更多生成方法

    /*-------------------------------------------------------------------------------------------------------------*/

    //生长修复无人机
    private void SpawnRepairDrone(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        if (!(projectile instanceof MissileAPI)) return;
        MissileAPI missile = (MissileAPI) projectile;
        // A missile is converted only after 0.5 seconds of flight and once armed; until then it is
        // checked again each frame.
        if (missile.getElapsed() < 0.5f) return;
        if (!missile.isArmed()) return;
        WeaponAPI weapon = missile.getWeapon();
        // A missile that has already dealt damage is left as a normal missile and does not become
        // a drone.
        if (!missile.didDamage()) {
            String ship_name = "ctb_r_drone_Standard";
            if (missile.getProjectileSpecId().contains("ctb_rdrone_projectile_a")) ship_name = "ctb_r_drone2_Standard";
            ShipAPI drone = CjyToolClass.SpawnDroneInCombat(ship_name, missile.getOwner(), ship,//spawn drone in combat
                    engine, missile.getLocation(), missile.getFacing());
            drone.setCollisionClass(CollisionClass.FIGHTER);
            // Copying linear and angular velocity lets the drone carry on the missile's motion
            // instead of starting at rest.
            drone.getVelocity().set(missile.getVelocity());
            drone.setAngularVelocity(missile.getAngularVelocity());
            CTBRepairDroneAI newai = new CTBRepairDroneAI(drone);
            newai.setNewTargetShip(ship);
            newai.setLife(180f);
            newai.setNewLauncher(weapon);
            if (missile.getProjectileSpecId().contains("ctb_rdrone_projectile_a")) {
                // The distance limit is a fraction of the source ship's shield radius: with radius
                // 200, the a variant gets 70 and the standard one 100.
                newai.setMaxDistance(ship.getShieldRadiusEvenIfNoShield() * 0.35f);
            } else {
                newai.setMaxDistance(ship.getShieldRadiusEvenIfNoShield() * 0.5f);
            }

            drone.setShipAI(newai);
            ((CTBGenericDroneLauncher) weapon.getEffectPlugin()).addChild(drone, newai);//add drone
            // Removing the missile ends the per-frame checks, so each missile yields at most one
            // drone.
            engine.removeEntity(missile);//remove proj
        }
    }

    //蝎子战机
    private void SpawnScorpionFighter(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        WeaponAPI weapon = projectile.getWeapon();
        Vector2f loc = projectile.getLocation();
        CTBFighterLauncherManagerEveryFrame ctr = (CTBFighterLauncherManagerEveryFrame) weapon.getEffectPlugin();
        WeaponAPI rw = ctr.getRunway();
        // With no runway the launch is reported failed with 1f and the projectile is kept, so the
        // next frame tries again for as long as it exists.
        if (rw == null) {
            ctr.LaunchFailed(1f);
            return;
        }
        Vector2f rw_loc = rw.getLocation();
        String ship_name = "ctb_scorpion_Standard";
        if (weapon.getShip().getVariant().getHullMods().contains("CTBUseErosionAmmo")) {
            ship_name = "ctb_scorpion_Standard2";
        }
        // The fighter appears at the runway's location, not the projectile's, while taking the
        // projectile's facing.
        ShipAPI fighter = CjyToolClass.SpawnShipInCombat(ship_name, FleetMemberType.SHIP, projectile.getOwner(), ship,//spawn fighter in combat
                engine, rw_loc, projectile.getFacing());
        fighter.setCollisionClass(CollisionClass.FIGHTER);
        fighter.setInvalidTransferCommandTarget(true);
        // Hands the runway and the new fighter to the launcher plugin through regist.
        ctr.regist(rw, fighter);
        engine.removeEntity(projectile);//remove proj
    }

    //暮光装饰护幕
    private void SpawnTwilightCover(CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        String n = "ctb_d_shipcov_Standard";
        ShipAPI ship = CjyToolClass.SpawnDroneInCombat(n, projectile.getOwner(), projectile.getSource(),//spawn deco cover in combat
                engine, projectile.getLocation(), projectile.getFacing());
        CTBTwilightDecoCoverAI ai = new CTBTwilightDecoCoverAI(ship);
        ship.setShipAI(ai);
        ship.getVelocity().set(projectile.getVelocity());
        // Angular velocity comes from the source ship rather than the projectile, while linear
        // velocity comes from the projectile.
        ship.setAngularVelocity(projectile.getSource().getAngularVelocity());
        ship.setCollisionClass(CollisionClass.FIGHTER);
        // The projectile is removed in the same frame it is seen, so each one gives exactly one
        // cover.
        engine.removeEntity(projectile);
    }
}
