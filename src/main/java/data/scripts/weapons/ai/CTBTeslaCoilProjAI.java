/*
 * Acts as the missile AI of a tesla coil shot that discharges on its first advance call and is
 * then removed. It keeps the missile at the firing ship's velocity and reads a charge level stored
 * per ship and slot in the shared reload data. It drains some of the ship's flux, picks a target
 * with checkenemy, and chooses an aim point on that target. It then spawns visual EMP arcs whose
 * count grows with the level, applies the summed energy, EMP and kinetic damage in one hit, adds
 * the arcs' flux back to the ship and resets the charge to zero. getpointbtmouse_orDir supplies
 * aim points along the mouse direction or the missile facing, for both target checks and aiming.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.plugin.CTBAmmoCombatReloadData;

import java.awt.Color;
import java.util.List;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lazywizard.lazylib.combat.entities.SimpleEntity;
import org.lwjgl.util.vector.Vector2f;

public class CTBTeslaCoilProjAI extends CTBBaseMissile {

    public CTBTeslaCoilProjAI(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);
    }

    @Override
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();

        if (engine == null) {
            return;
        }

        if (engine.isPaused()) {
            return;
        }

        // Copies the firing ship's velocity into the missile, so the sound played below moves with
        // the ship.
        missile.getVelocity().setX(missile.getSource().getVelocity().getX());
        missile.getVelocity().setY(missile.getSource().getVelocity().getY());
        // Key made of ship id plus slot id, so each weapon slot keeps its own charge count; it is
        // reset to 0 after a discharge.
        String id = missile.getWeapon().getShip().getId() + missile.getWeapon().getSlot().getId();
        CTBAmmoCombatReloadData chargedata =
                CjyToolClass.getCombatDataPlugin().getCTBAmmoCombatReloadData();
        int level = chargedata.GetInt(id);

        // range grows by 40% for every full 6 charge levels
        float rangeMult = 1f + (level / 6) * 0.4f;
        float fluxMult = missile.getSource().getMutableStats().getEnergyWeaponFluxCostMod().getBonusMult();
        // Integer division in rangeMult gives steps: level 5 gives 1.0, level 6 gives 1.4 and
        // level 12 gives 1.8, scaling the weapon's base range.
        float range = missile.getWeapon().getRange() * rangeMult;

        // Runs on every call, even with no target, so a shot that finds nothing still lowers the
        // ship's flux by 300 times fluxMult.
        missile.getSource().getFluxTracker().increaseFlux(-300 * fluxMult, false);

        CombatEntityAPI theenemy = null;
        // checkenemy accepts a ship only if its distance is at most closestRange, which then
        // shrinks to that ship's distance, so each later pick is at least as close as the previous
        // one.
        float closestRange = 9999f;

        // The missile's current target is preferred if it passes the checks, with the boosted
        // range used as both limits.
        if (checkenemy(getTarget(), range, range)) {
            theenemy = getTarget();
        } else {
            List<ShipAPI> enemies = AIUtils.getNearbyEnemies(missile, range);
            if (theenemy == null) {
                for (ShipAPI enemy_ : enemies) {
                    if (checkenemy(enemy_, closestRange, range)) {
                        theenemy = enemy_;
                        closestRange = MathUtils.getDistance(enemy_, missile);
                    }
                }
            }
        }

        if (theenemy != null) {
            String sound = "ctb_teslaattack";
            // Charge levels 3 and up switch to the stronger sound.
            if (level > 2) {
                sound = "ctb_teslaattacksuper";
            }
            Vector2f weaponloc = missile.getWeapon().getLocation();
            Vector2f slope = new Vector2f();
            slope.x = missile.getLocation().x - weaponloc.x;
            slope.y = missile.getLocation().y - weaponloc.y;
            slope.normalise();
            Global.getSoundPlayer().playSound(sound, 1f, 0.3f, missile.getLocation(), missile.getVelocity());

            SimpleEntity targetpoint;
            if (theenemy instanceof ShipAPI) {
                // The aim point starts at the hull point on the line from the missile to the
                // ship's centre, or at the centre if that line finds no hull point. It is replaced
                // by the mouse or facing point when that line hits the ship.
                if (CollisionUtils.getCollisionPoint(missile.getLocation(), theenemy.getLocation(), theenemy) != null) {
                    targetpoint = new SimpleEntity(CollisionUtils.getCollisionPoint(missile.getLocation(),
                            theenemy.getLocation(), theenemy));
                } else {
                    targetpoint = new SimpleEntity(theenemy.getLocation());
                }
                if (getpointbtmouse_orDir(theenemy) != null) {
                    targetpoint = new SimpleEntity(getpointbtmouse_orDir(theenemy));
                }

                // A ship counts as unshielded if it has neither shield nor phase cloak, or if its
                // shield is off. Only when it has no shield is the cloak state used instead.
                boolean noshield = false;
                if (theenemy.getShield() == null && ((ShipAPI) theenemy).getPhaseCloak() == null) {
                    noshield = true;
                } else if (theenemy.getShield() != null) {
                    noshield = theenemy.getShield().isOff();
                } else if (((ShipAPI) theenemy).getPhaseCloak() != null) {
                    noshield = !((ShipAPI) theenemy).getPhaseCloak().isOn();
                }

                if (noshield) {
                    List<WeaponAPI> weapons = ((ShipAPI) theenemy).getAllWeapons();

                    // The first enabled weapon in list order that lies within range becomes the
                    // aim point, and range shrinks to that weapon's distance. Because of this, the
                    // engine loop only takes an engine nearer than the chosen weapon.
                    for (WeaponAPI wep : weapons) {
                        if (wep != null && !wep.isDisabled() && MathUtils.getDistance(missile.getWeapon().getLocation(),
                                wep.getLocation()) < range) {
                            targetpoint.getLocation().x = wep.getLocation().x;
                            targetpoint.getLocation().y = wep.getLocation().y;
                            range = MathUtils.getDistance(missile.getWeapon().getLocation(),
                                    wep.getLocation());
                            break;
                        }
                    }
                    List<ShipEngineControllerAPI.ShipEngineAPI> engines =
                            ((ShipAPI) theenemy).getEngineController().getShipEngines();
                    engineLoop:
                    for (ShipEngineControllerAPI.ShipEngineAPI eng : engines) {
                        if (eng != null && !eng.isDisabled() && MathUtils.getDistance(missile.getWeapon().getLocation(),
                                eng.getLocation()) < range) {
                            targetpoint.getLocation().x = eng.getLocation().x;
                            targetpoint.getLocation().y = eng.getLocation().y;
                            break engineLoop;
                        }
                    }
                }
            } else {
                targetpoint = new SimpleEntity(theenemy.getLocation());
            }
            Vector2f targetloc = targetpoint.getLocation();

            float increaseFlux1 = 0f;
            float totalDamage = 0;
            float totalEMP = 0;
            float HardfluxDamage = 0f;
            // Runs 3 + level times, and every arc past the third adds 20 kinetic damage, 20 EMP
            // and 10 less flux. At level 2 there are 5 arcs, giving 500 energy damage, 440 EMP, 40
            // kinetic and 480 times fluxMult flux. Net of the earlier drain, that is +180 times
            // fluxMult.
            for (int i = 0; i < 3 + level; i++) {
                float dmga = 0;
                float dmgb = 0;
                if (i > 2) {
                    dmga = 20f;
                    dmgb = 20f;
                    increaseFlux1 += -10f * fluxMult;
                }
                // The arcs carry zero damage and EMP, so they are visual only; all damage is
                // applied once below from the summed totals.
                engine.spawnEmpArc(missile.getSource(), missile.getLocation(), missile.getSource(),
                        targetpoint, DamageType.ENERGY,
                        0, 0, 100000f, null, 50f,
                        randomcolor(), randomcolor2());

                totalDamage += 100f;
                totalEMP += 80f + dmgb;
                if (dmga > 0) {
                    HardfluxDamage += dmga;
                }
                increaseFlux1 += 100f * fluxMult;
            }
            missile.getSource().getFluxTracker().increaseFlux(increaseFlux1, false);
            // Targets with collision class NONE get damaged through the helper at the aim point
            // rather than by engine.applyDamage on the entity itself.
            if (theenemy.getCollisionClass() == CollisionClass.NONE) {
                CjyToolClass.ApplyDamageByProjectile(engine, targetloc, totalDamage, DamageType.ENERGY,
                        true, missile.getSource(), missile.getWeapon(),
                        missile.getFacing(), missile.getVelocity(), totalEMP,
                        false);
                if (HardfluxDamage > 0) {
                    CjyToolClass.ApplyDamageByProjectile(engine, targetloc, HardfluxDamage,
                            DamageType.KINETIC, false, missile.getSource(), missile.getWeapon(),
                            missile.getFacing(), missile.getVelocity(), 1,
                            false);
                }
            } else {
                engine.applyDamage(theenemy, targetloc, totalDamage, DamageType.ENERGY, totalEMP, false, false,
                        missile.getSource());
                if (HardfluxDamage > 0) {
                    engine.applyDamage(theenemy, targetloc, HardfluxDamage, DamageType.KINETIC,
                            1, false, false, missile.getSource());
                }
            }

            // The charge is only cleared when a target was hit; with no target the stored level
            // carries over.
            chargedata.updateDataFloat(0, id);
        }

        // Removal runs on every path, so each missile acts on exactly one advance call.
        engine.removeEntity(missile);
    }

    /**
     * Projects a point at the weapon's base range from the weapon location, along the angle from
     * the missile to the firing ship's mouse target, or along the missile facing when there is no
     * mouse target. It returns where the segment from the missile to that point meets the target,
     * or null when the segment misses.
     */
    Vector2f getpointbtmouse_orDir(CombatEntityAPI target) {
        Vector2f point = null;
        Vector2f pt = null;
        if (missile.getSource().getMouseTarget() != null) {
            pt = MathUtils.getPoint(missile.getWeapon().getLocation(), missile.getWeapon().getRange(),
                    VectorUtils.getAngle(missile.getLocation(), missile.getSource().getMouseTarget()));
        }

        if (pt == null) {
            pt = MathUtils.getPoint(missile.getWeapon().getLocation(), missile.getWeapon().getRange(),
                    missile.getFacing());
        }

        if (pt != null) {
            point = CollisionUtils.getCollisionPoint(missile.getLocation(), pt, target);
        }
        return point;
    }

    /**
     * Rejects null targets, phased ships, ships with collision class NONE, and ships with an
     * active displacer or phase teleporter system. It then measures the bearing and the distance
     * to the aim point. It passes only if the distance is at most range and below weaponrange, and
     * if the slot is neither hardpoint nor turret or the bearing is within 60 degrees. For
     * example, a turret slot fails at 75 degrees.
     */
    private boolean checkenemy(CombatEntityAPI target, float range, float weaponrange) {
        if (target == null) {
            return false;
        }
        if (target instanceof ShipAPI) {
            if (((ShipAPI) target).isPhased()) {
                return false;
            }
            if (target.getCollisionClass() == CollisionClass.NONE) {
                return false;
            }
            //Exclude displacer and phase teleporter
            final ShipSystemAPI sys = ((ShipAPI) target).getSystem();
            if (sys != null && (sys.getId().contains("displacer") || sys.getId().contains("phaseteleporter")
                    || sys.getId().contains("AL_displacerSec")) && sys.isActive()) {
                return false;
            }
        }


        Vector2f tloc = target.getLocation();
        if (getpointbtmouse_orDir(target) != null) {
            tloc = getpointbtmouse_orDir(target);
        }
        // The bearing is folded into 0 to 180 degrees: a facing of 350 and a bearing of 10 give
        // -340, which becomes 20.
        float angle = VectorUtils.getAngle(missile.getLocation(), tloc)
                - missile.getFacing();
        if (angle > 180.0F) {
            angle -= 360.0F;
        } else if (angle < -180.0F) {
            angle += 360.0F;
        }
        if (angle < 0) {
            angle = -angle;
        }
        float distance;
        // The distance is measured to the hull point on the line to the aim point if there is one,
        // otherwise between the two entities.
        if (CollisionUtils.getCollisionPoint(missile.getLocation(), tloc, target) != null) {
            distance = MathUtils.getDistance(CollisionUtils.getCollisionPoint(missile.getLocation()
                    , tloc, target), missile.getLocation());
        } else {
            distance = MathUtils.getDistance(target, missile);
        }
        if (range >= distance && distance < weaponrange) {
            return !missile.getWeapon().getSlot().isHardpoint()
                    && !missile.getWeapon().getSlot().isTurret() || !(angle > 60);
        }
        return false;

    }

    public static Color randomcolor() {
        // split is at most 254, and red and green are drawn up to split and up to 255 minus split,
        // so their sum stays at or below 255, with full blue and alpha 120.
        int split = (int) Math.ceil(Math.random() * 254f);
        return new Color(random(split), random(255 - split), 255, 120);
    }

    public static Color randomcolor2() {
        int fluxOffset = (int) Math.ceil(Math.random() * 100);
        int extra = (int) Math.ceil(Math.random() * 60);
        // fluxOffset is at most 100 and extra at most 60, so green stays between 155 and 255 and
        // blue between 45 and 205.
        return new Color(255, 255 - fluxOffset, 255 - fluxOffset - 50
                - extra, 200);
    }

    /**
     * Returns an integer from 0 up to range, inclusive.
     */
    private static int random(int range) {
        return (int) Math.ceil(Math.random() * range);
    }
}
