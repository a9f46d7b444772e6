/*
 * Runs each frame on a module attached to a parent ship, keeping it at a fixed offset from the
 * parent while sliding it sideways to feed ammo. Once a second it queues the parent's RELOAD-slot
 * weapons that are below max ammo and can draw rounds from the ammo box. The first queued weapon's
 * slot picks a slide target. On arrival the module builds up a reload budget and spends it on
 * single rounds taken from the box. Direction changes and stops insert short pauses. Per-ship
 * state lives in maps keyed by ship id and is created lazily on first use.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import data.libs.CjyToolClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBModuleMoveSys extends BaseShipSystemScript {
    private enum MoveDir {LEFT, RIGHT, STAY}

    /**
     * Module position relative to the parent, recorded on the first frame with a parent and reused
     * so the module stays rigidly attached.
     */
    private final Map<String, Vector2f> BaseLocation = new HashMap<>();
    private final Map<String, Float> BaseFacing = new HashMap<>();
    /**
     * Sideways slide the module is heading for: 38, -38 or 0.
     */
    private final Map<String, Float> moveTarget = new HashMap<>();
    /**
     * Current sideways slide, clamped exactly onto the target when reached so the equality test in
     * apply can succeed.
     */
    private final Map<String, Float> moving = new HashMap<>();
    private final Map<String, Float> reloadtimer = new HashMap<>();
    private final float MaxMoveSpeed = 10f;
    private final float AmmoCheckDelay = 1f;
    private final Map<String, Float> actionDelay = new HashMap<>();
    /**
     * Reload budget in damage units; a round is loaded each time it covers the weapon's damage per
     * shot.
     */
    private final Map<String, Float> reloading = new HashMap<>();
    private final float reloadrate = 1000f;
    /**
     * Queue filled by checkAmmo; only the first entry is served and it is dropped when full or
     * when the box refuses a round. It is not keyed by ship id.
     */
    private final List<WeaponAPI> weapons = new ArrayList<>();
    private final Map<String, MoveDir> Dir = new HashMap<>();
    private final Map<String, Float> timer = new HashMap<>();

    private void clearHullmodData(String id) {
        //在此填写战后数据清理
    }

    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        if (engine.isPaused()) return;
        ShipAPI ship = (ShipAPI) stats.getEntity();
        String shipid = ship.getId();
        if (engine.isCombatOver()) {
            clearHullmodData(shipid);
        }
        if (moveTarget.get(shipid) == null) moveTarget.put(shipid, 0f);
        if (moving.get(shipid) == null) moving.put(shipid, 0f);
        if (reloadtimer.get(shipid) == null) reloadtimer.put(shipid, 0f);
        if (actionDelay.get(shipid) == null) actionDelay.put(shipid, 0f);
        if (reloading.get(shipid) == null) reloading.put(shipid, 0f);
        if (Dir.get(shipid) == null) Dir.put(shipid, MoveDir.STAY);
        if (timer.get(shipid) == null) timer.put(shipid, 0f);

        ShipAPI parent = ship.getParentStation();
        //保证父舰存在
        if (parent == null || !parent.isAlive()) return;

        // Venting is disabled here and in unapply.
        stats.getVentRateMult().modifyMult(id, 0);

        // Moves flux to the parent while the module's flux level times 0.8 exceeds the parent's,
        // at up to 400 per second: 1000 current flux in a 0.02 s frame moves 8.
        if (ship.getCurrFlux() != 0 && ship.getFluxLevel() * 0.80f > parent.getFluxLevel()) {
            float f = ship.getCurrFlux();
            f = Math.min(f, 400);
            f *= engine.getElapsedInLastFrame();
            ship.getFluxTracker().decreaseFlux(f);
            parent.getFluxTracker().increaseFlux(f, false);
        }


        if (BaseLocation.get(shipid) == null)
            BaseLocation.put(shipid, CjyToolClass.LocationToOffSet(parent, ship.getLocation()));
        if (BaseFacing.get(shipid) == null)
            BaseFacing.put(shipid, ship.getFacing() - parent.getFacing());
        if (BaseLocation == null) return;

        float amount = Global.getCombatEngine().getElapsedInLastFrame();

        timer.put(shipid, timer.get(shipid) + amount);
        if (timer.get(shipid) > AmmoCheckDelay) {
            timer.put(shipid, 0f);
            checkAmmo(parent);
        }
        // With nothing to reload the module slides back to centre.
        if (weapons.isEmpty()) {
            moveTarget.put(shipid, 0f);
        } else {
            //在弹药库有弹药时 才能移动
            float cr = ship.getCurrentCR();
            WeaponAPI weap = weapons.get(0);
            //判断需要移动的目标位置
            if (weap.getSlot().getId().contains("LEFT")) {
                moveTarget.put(shipid, 38f);
            } else if (weap.getSlot().getId().contains("RIGHT")) {
                moveTarget.put(shipid, -38f);
            } else moveTarget.put(shipid, 0f);
            //移动完毕 且cr不为0时 模块再装填弹药
            if (moveTarget.get(shipid).floatValue() == moving.get(shipid).floatValue() && cr != 0) {
                reloadtimer.put(shipid, reloadtimer.get(shipid) + amount);

                if (reloadtimer.get(shipid) > 0.25f) {
                    reloadtimer.put(shipid, 0f);
                    // Each 0.25 s tick adds 250 to the budget, so a weapon with 500 damage per
                    // shot gains one round every two ticks, about 0.5 s.
                    reloading.put(shipid, reloading.get(shipid) + reloadrate * 0.25f);
                    float dmg = weap.getDerivedStats().getDamagePerShot();
                    if (reloading.get(shipid) >= dmg) {
                        //获取并减去弹药(取整发)
                        if (CjyToolClass.CTBAmmoBoxGetAmmo(engine, parent.getId(), weap.getSpec().getWeaponName(), 1, true)) {
                            reloading.put(shipid, reloading.get(shipid) - dmg);
                            weap.setAmmo(weap.getAmmo() + 1);
                            if (weap.getAmmo() == weap.getMaxAmmo()) weapons.remove(0);
                        } else {
                            //加载失败
                            reloading.put(shipid, 0f);
                            weapons.remove(0);
                        }
                    }
                }
            }
        }
        //延迟器 移动器
        float x = 1f;
        // While a delay is counting down x is 0, which freezes movement for this frame.
        if (actionDelay.get(shipid) > 0) {
            actionDelay.put(shipid, actionDelay.get(shipid) - amount);
            x = 0f;
        }
        // Starting or reversing a slide costs a one-second pause and stopping costs half a second;
        // x was computed earlier, so the frame that sets a new delay still moves.
        if (moveTarget.get(shipid) > moving.get(shipid)) {
            if (Dir.get(shipid) != MoveDir.RIGHT) {
                Dir.put(shipid, MoveDir.RIGHT);
                actionDelay.put(shipid, 1f);
            }
        } else if (moveTarget.get(shipid) < moving.get(shipid)) {
            if (Dir.get(shipid) != MoveDir.LEFT) {
                Dir.put(shipid, MoveDir.LEFT);
                actionDelay.put(shipid, 1f);
            }
        } else {
            if (Dir.get(shipid) != MoveDir.STAY) {
                Dir.put(shipid, MoveDir.STAY);
                actionDelay.put(shipid, 0.5f);
            }
        }
        // Slide speed is 10 units per second, so going from 0 to 38 takes 3.8 s plus the pauses.
        float mov = MaxMoveSpeed * amount * x;
        if (Dir.get(shipid) == MoveDir.LEFT) {
            mov *= -1;
        } else if (Dir.get(shipid) == MoveDir.STAY) {
            mov = 0;
        }

        // Each branch steps toward the target and clamps on overshoot, switching to STAY with a
        // half-second pause.
        if (moveTarget.get(shipid) > 0) {
            if (moveTarget.get(shipid) > moving.get(shipid)) {
                moving.put(shipid, moving.get(shipid) + mov);
                if (moving.get(shipid) > moveTarget.get(shipid)) {
                    moving.put(shipid, moveTarget.get(shipid));
                    if (Dir.get(shipid) != MoveDir.STAY) {
                        Dir.put(shipid, MoveDir.STAY);
                        actionDelay.put(shipid, 0.5f);
                    }
                }
            }
        } else if (moveTarget.get(shipid) < 0) {
            if (moveTarget.get(shipid) < moving.get(shipid)) {
                moving.put(shipid, moving.get(shipid) + mov);
                if (moving.get(shipid) < moveTarget.get(shipid)) {
                    moving.put(shipid, moveTarget.get(shipid));
                    if (Dir.get(shipid) != MoveDir.STAY) {
                        Dir.put(shipid, MoveDir.STAY);
                        actionDelay.put(shipid, 0.5f);
                    }
                }
            }
        } else {//moveTarget = 0;
            if (moving.get(shipid) > 0) {
                moving.put(shipid, moving.get(shipid) + mov);
                if (moving.get(shipid) < 0) {
                    moving.put(shipid, 0f);
                    if (Dir.get(shipid) != MoveDir.STAY) {
                        Dir.put(shipid, MoveDir.STAY);
                        actionDelay.put(shipid, 0.5f);
                    }
                }
            } else if (moving.get(shipid) < 0) {
                moving.put(shipid, moving.get(shipid) + mov);
                if (moving.get(shipid) > 0) {
                    moving.put(shipid, 0f);
                    if (Dir.get(shipid) != MoveDir.STAY) {
                        Dir.put(shipid, MoveDir.STAY);
                        actionDelay.put(shipid, 0.5f);
                    }
                }
            }
        }

        // Rebuilds the world position from the stored offset, then shifts it by the slide amount
        // perpendicular to the parent, at parent facing plus 90 degrees, overwriting the module's
        // location each frame.
        Vector2f TargetLocation = MathUtils.getPoint(CjyToolClass.OffSetToLocation(parent, BaseLocation.get(shipid)), moving.get(shipid), 90 + parent.getFacing());
        ship.getLocation().set(TargetLocation.getX(), TargetLocation.getY());
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        stats.getVentRateMult().modifyMult(id, 0);
    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        if (index == 0) return new StatusData("生效 ", false);
        else return null;
    }

    void checkAmmo(ShipAPI parent) {
        // A missing or dead box empties the queue, which returns the slide target to 0.
        if (CjyToolClass.getCustomData().get("CTB_AmmoBox" + parent.getId()) == null ||
                !((ShipAPI) CjyToolClass.getCustomData().get("CTB_AmmoBox" + parent.getId())).isAlive()) {
            weapons.clear();
            return;
        }
        for (WeaponAPI weap : parent.getAllWeapons()) {
            if (weap == null) continue;
            if (weap.getSlot().getId().contains("RELOAD")) {
                if (weap.getAmmo() >= weap.getMaxAmmo() || weapons.contains(weap)) continue;
                // Weapons with an ammoPerSecond above zero are never queued.
                if (weap.getAmmoPerSecond() == 0 && CjyToolClass.CTBAmmoBoxGetAmmo(Global.getCombatEngine(), parent.getId(), weap.getSpec().getWeaponName(), 1, false)) {
                    weapons.add(weap);
                }
            }
        }
    }
}
