/*
 * Turns a launched projectile into a strike that happens in a single frame. On each unpaused frame
 * it moves with the launching ship, refunds flux and reads the charge stored for this
 * ship-and-slot pair in the shared reload data, then removes itself. It looks for a target among
 * enemy missiles first, then the base class target, then enemy ships, and checkenemy filters each
 * one using the aim line from getpointbtmouse_orDir. When a target is found, the stored charge
 * becomes arc damage and the charge is reset to zero. When none is found, the charge goes to the
 * nearest eligible ctb_teslacoil on the same ship.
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

public class CTBAssaultProjAI extends CTBBaseMissile {
    public CTBAssaultProjAI(MissileAPI missile, ShipAPI launchingShip) {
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
        // Copying the source ship's velocity makes the projectile move with the ship rather than
        // at its launch speed.
        missile.getVelocity().setX(missile.getSource().getVelocity().getX());
        missile.getVelocity().setY(missile.getSource().getVelocity().getY());
        ShipAPI ship = missile.getSource();


        // Removes 65 soft flux, scaled by the ship's energy weapon flux cost multiplier: with a
        // 0.8 multiplier, 65 × 0.8 = 52 flux is removed.
        float fluxCostMult = ship.getMutableStats().getEnergyWeaponFluxCostMod().getBonusMult();
        ship.getFluxTracker().increaseFlux(-65f * fluxCostMult, false);

        // This key is the ship id followed by the slot id, so each slot on each ship keeps its own
        // charge. The coil key below adds a "charge" suffix to the same pattern.
        String id = ship.getId() + missile.getWeapon().getSlot().getId();
        float wrange = missile.getWeapon().getRange();

        CTBAmmoCombatReloadData chargedata = CjyToolClass.getCombatDataPlugin().getCTBAmmoCombatReloadData();
        float chargeamount = chargedata.GetFloat(id);
        float range_;
        //检查敌人
        CombatEntityAPI theenemy = null;
        if (theenemy == null) {
            // Picks the nearest missile. range_ starts at 9999 and shrinks to each accepted
            // missile's centre distance, so checkenemy only accepts a later missile if it is
            // closer still.
            List<MissileAPI> missiles = CjyToolClass.getEnemyMissilesWithinRange(missile, wrange, missile.getLocation(), false);
            range_ = 9999f;
            for (MissileAPI misl : missiles) {
                if (checkenemy(misl, range_, wrange)) {
                    theenemy = misl;
                    range_ = MathUtils.getDistance(misl, missile);
                }
            }
        }
        // The base class target is tried only when no missile qualified, with wrange as both the
        // best-so-far distance and the limit.
        if (theenemy == null && checkenemy(getTarget(), wrange, wrange)) {
            theenemy = getTarget();
        }
        if (theenemy == null) {
            // Same nearest-wins pattern as the missile search, applied to enemy ships within
            // wrange.
            List<ShipAPI> enemies = AIUtils.getNearbyEnemies(missile, wrange);
            range_ = 9999f;
            for (ShipAPI enemy_ : enemies) {
                if (checkenemy(enemy_, range_, wrange)) {
                    theenemy = enemy_;
                    range_ = MathUtils.getDistance(enemy_, missile);
                }
            }
        }

        //检查充能供应
        if (theenemy == null) {
            float range = 9999f;
            List<WeaponAPI> weapons = ship.getAllWeapons();
            WeaponAPI targetW = null;
            // Only weapons with id ctb_teslacoil on the firing ship are candidates. range holds
            // the distance of the best coil so far, measured from this weapon's mount to the coil.
            for (WeaponAPI theweapon : weapons) {
                if (theweapon.getId().contentEquals("ctb_teslacoil")) {
                    range_ = MathUtils.getDistance(missile.getWeapon().getLocation(), theweapon.getLocation());
                    if (checkweapon(theweapon, range, wrange)) {
                        range = range_;
                        targetW = theweapon;
                    }
                }
            }
            //若使用充电
            if (targetW != null) {
                // Transfers the charge: this slot's value is zeroed and the same amount is added
                // under the coil's ship-plus-slot key with the "charge" suffix.
                String Tid = ship.getId() + targetW.getSlot().getId() + "charge";
                chargedata.updateDataFloat(0f, id);
                chargedata.AddDataFloat(chargeamount, Tid);
                Global.getSoundPlayer().playSound("ctb_teslasupport", 1f, 0.55f, missile.getLocation(), missile.getVelocity());
                // This arc deals no damage and only shows the transfer, in random colours. Its
                // velocity is then matched to the ship's so it travels with the ship.
                CombatEntityAPI arc = engine.spawnEmpArc(ship, missile.getLocation(),
                        ship, new SimpleEntity(targetW.getLocation()),
                        DamageType.ENERGY,
                        0f,
                        0f,
                        100000f,
                        null,
                        1f,
                        new Color((int) Math.ceil(Math.random() * 254), (int) Math.ceil(Math.random() * 254), (int) Math.ceil(Math.random() * 254), 100),
                        new Color((int) Math.ceil(Math.random() * 254), (int) Math.ceil(Math.random() * 254), (int) Math.ceil(Math.random() * 254), 200)
                );
                arc.getVelocity().setX(ship.getVelocity().getX());
                arc.getVelocity().setY(ship.getVelocity().getY());
            }
        } else {
            chargedata.updateDataFloat(0f, id);
            // Damage and EMP both equal four times the stored charge, capped at 200. A charge of
            // 30 gives 120, and a charge of 60 gives 240, which is capped to 200.
            float emp = Math.min(chargeamount * 4f, 200f);
            float damage = Math.min(chargeamount * 4f, 200f);
            // The shot adds soft flux in the same way an energy hit costs flux. For example, 200
            // damage × fluxPerDam 0.5 × multiplier 1 adds 100 flux.
            ship.getFluxTracker().increaseFlux(damage * missile.getWeaponSpec().getDerivedStats().getFluxPerDam() * fluxCostMult, false);


            SimpleEntity targetpoint;
            boolean ismissile = false;
            if (theenemy instanceof ShipAPI) {
                // On a ship, the default aim point is where the line from the projectile to the
                // ship's centre meets its bounds, or the centre if it does not. A hit on the aim
                // line from getpointbtmouse_orDir overrides that point.
                if (CollisionUtils.getCollisionPoint(missile.getLocation(), theenemy.getLocation(), theenemy) != null) {
                    targetpoint = new SimpleEntity(CollisionUtils.getCollisionPoint(missile.getLocation(), theenemy.getLocation(), theenemy));
                } else {
                    targetpoint = new SimpleEntity(theenemy.getLocation());
                }
                if (getpointbtmouse_orDir(theenemy) != null) {
                    targetpoint = new SimpleEntity(getpointbtmouse_orDir(theenemy));
                }
                // The ship counts as unprotected if it has neither a shield nor a phase cloak, or
                // if its shield is off. If it has a cloak but no shield, it counts as unprotected
                // when the cloak is not on. The first branch that matches decides.
                boolean noshield = false;
                if (theenemy.getShield() == null && ((ShipAPI) theenemy).getPhaseCloak() == null) {
                    noshield = true;
                } else if (theenemy.getShield() != null) {
                    noshield = theenemy.getShield().isOff();
                } else if (((ShipAPI) theenemy).getPhaseCloak() != null) {
                    noshield = !((ShipAPI) theenemy).getPhaseCloak().isOn();
                }
                // On an unprotected ship, the first enabled weapon in list order that lies within
                // wrange of the firing mount becomes the aim point, and range_ is set to its
                // distance. After that, the first enabled engine closer than range_ replaces it.
                if (noshield) {
                    range_ = wrange;
                    List<WeaponAPI> weapons = ((ShipAPI) theenemy).getAllWeapons();
                    outer:
                    for (WeaponAPI wep : weapons) {
                        if (wep != null && !wep.isDisabled()) {
                            if (MathUtils.getDistance(missile.getWeapon().getLocation(), wep.getLocation()) < range_) {
                                targetpoint.getLocation().x = wep.getLocation().x;
                                targetpoint.getLocation().y = wep.getLocation().y;
                                range_ = MathUtils.getDistance(missile.getWeapon().getLocation(), wep.getLocation());
                                break outer;
                            }
                        }
                    }
                    List<ShipEngineControllerAPI.ShipEngineAPI> engines = ((ShipAPI) theenemy).getEngineController().getShipEngines();

                    outer1:
                    for (ShipEngineControllerAPI.ShipEngineAPI eng : engines) {
                        if (eng != null && !eng.isDisabled()) {
                            if (MathUtils.getDistance(missile.getWeapon().getLocation(), eng.getLocation()) < range_) {
                                targetpoint.getLocation().x = eng.getLocation().x;
                                targetpoint.getLocation().y = eng.getLocation().y;
                                break outer1;
                            }
                        }
                    }
                }
            } else if (theenemy instanceof MissileAPI) {
                targetpoint = new SimpleEntity(theenemy.getLocation());
                ismissile = true;
            } else {
                targetpoint = new SimpleEntity(theenemy.getLocation());
            }
            Global.getSoundPlayer().playSound("ctb_teslasupportAA", 1f, 0.55f, missile.getLocation(), missile.getVelocity());
            // A missile that can collide takes a damaging arc limited to wrange. The arc deals
            // half the damage, and its EMP is half the damage plus the full EMP value: damage 120
            // gives 60 damage and 180 EMP.
            if (ismissile && theenemy.getCollisionClass() != CollisionClass.NONE) {
                engine.spawnEmpArc(ship, missile.getLocation(), ship, theenemy, DamageType.ENERGY, damage * (0.5f), damage * (0.5f) + emp, wrange, null, 1f, CTBTeslaCoilProjAI.randomcolor(), CTBTeslaCoilProjAI.randomcolor2());
            } else {
                // Only non-ship entities without collision get here, because checkenemy rejects
                // ships with collision class NONE. For them, damage is applied at the point
                // through the helper instead of directly to the entity.
                if (theenemy.getCollisionClass() == CollisionClass.NONE) {
                    CjyToolClass.ApplyDamageByProjectile(engine, targetpoint.getLocation(), damage, DamageType.ENERGY, true, ship, missile.getWeapon(), missile.getFacing(), missile.getVelocity(), emp, false);
                } else {
                    // Applies damage and EMP at the aim point. false leaves shields in effect, and
                    // true makes shield hits raise soft flux.
                    engine.applyDamage(theenemy, targetpoint.getLocation(), damage, DamageType.ENERGY, emp, false, true, ship);
                }
                // This arc to the aim point deals no damage and only shows the hit.
                engine.spawnEmpArc(ship, missile.getLocation(), ship, targetpoint, DamageType.ENERGY, 0f, 0f, 100000f, null, 1f, CTBTeslaCoilProjAI.randomcolor(), CTBTeslaCoilProjAI.randomcolor2());
            }

        }
        // The projectile is removed on every unpaused frame, so it acts only once.
        engine.removeEntity(missile);
    }

    /**
     * Builds an aim line that runs out to the weapon's range from its mount. The line points
     * toward the source ship's mouse target if there is one, and otherwise along the projectile's
     * facing. Returns the point where the line from the projectile to that end point meets the
     * target, or null if it misses. For example, with range 600 and facing 90, the line ends 600
     * units from the mount along 90°.
     */
    Vector2f getpointbtmouse_orDir(CombatEntityAPI target) {
        Vector2f point = null;
        Vector2f pt = null;
        if (missile.getSource().getMouseTarget() != null) {
            pt = MathUtils.getPoint(missile.getWeapon().getLocation(), missile.getWeapon().getRange(), VectorUtils.getAngle(missile.getLocation(), missile.getSource().getMouseTarget()));
        }
        if (pt == null) {
            pt = MathUtils.getPoint(missile.getWeapon().getLocation(), missile.getWeapon().getRange(), missile.getFacing());
        }
        if (pt != null) {
            point = CollisionUtils.getCollisionPoint(missile.getLocation(), pt, target);
        }
        return point;
    }

    /**
     * Accepts a coil that is closer to this mount than range and inside weaponrange. On a
     * hardpoint mount, the coil must also lie within 60° of the projectile's facing. The angle is
     * the bearing minus the facing, wrapped into -180..180 and made positive: facing 350 and
     * bearing 10 give -340, which wraps to 20, so the coil passes.
     */
    private boolean checkweapon(WeaponAPI weapon, float range, float weaponrange) {
        if (weapon == null) {
            return false;
        }
        float angle;
        angle = (VectorUtils.getAngle(missile.getLocation(), weapon.getLocation()) - missile.getFacing());
        if (angle > 180.0F) {
            angle -= 360.0F;
        } else if (angle < -180.0F) {
            angle += 360.0F;
        }
        if (angle < 0f) {
            angle = -angle;
        }
        float range_ = MathUtils.getDistance(weapon.getLocation(), missile.getWeapon().getLocation());
        if (range > range_ && range_ < weaponrange) {
            if (missile.getWeapon().getSlot().isHardpoint() && angle > 60f) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Rejects phased ships, ships without collision, and ships with an active system whose id
     * contains one of the listed names. The aim location is the aim-line hit if there is one,
     * otherwise the centre. Distance is measured to where the segment from the projectile to that
     * location meets the target, or centre to centre if it does not. The range, weaponrange and
     * 60° hardpoint rules are the same as in checkweapon.
     */
    private boolean checkenemy(CombatEntityAPI tg, float range, float weaponrange) {
        if (tg == null) {
            return false;
        }
        if (tg instanceof ShipAPI) {
            if (((ShipAPI) tg).isPhased() || tg.getCollisionClass() == CollisionClass.NONE) {
                return false;
            }
            ShipSystemAPI sys = ((ShipAPI) tg).getSystem();
            if (sys != null) {
                if ((sys.getId().contains("displacer") || sys.getId().contains("phaseteleporter") || sys.getId().contains("AL_displacerSec")) && sys.isActive()) {
                    return false;
                }
            }
        }
        float angle;

        Vector2f tloc = tg.getLocation();
        if (getpointbtmouse_orDir(tg) != null) {
            tloc = getpointbtmouse_orDir(tg);
        }
        angle = (VectorUtils.getAngle(missile.getLocation(), tloc) - missile.getFacing());
        if (angle > 180.0F) {
            angle -= 360.0F;
        } else if (angle < -180.0F) {
            angle += 360.0F;
        }
        if (angle < 0f) {
            angle = -angle;
        }
        float range_;
        if (CollisionUtils.getCollisionPoint(missile.getLocation(), tloc, tg) != null) {
            range_ = MathUtils.getDistance(CollisionUtils.getCollisionPoint(missile.getLocation(), tloc, tg), missile.getLocation());
        } else {
            range_ = MathUtils.getDistance(tg, missile);
        }
        if (range > range_ && range_ < weaponrange) {
            if (missile.getWeapon().getSlot().isHardpoint() && angle > 60f) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

}
