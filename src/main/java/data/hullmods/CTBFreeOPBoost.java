/*
 * Once the ship is built, its unused ordnance points are turned into mobility. Acceleration,
 * deceleration, turn rate and turn acceleration share one multiplier, and top speed gets a smaller
 * one.
 */
package data.hullmods;

import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

public class CTBFreeOPBoost extends BaseHullMod {
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        ShipVariantAPI shipvariant = ship.getVariant();
        PersonAPI character = ship.getCaptain();
        float freeop=0;
        // 仅当船长存在时计算加成
        if (character != null) {
            MutableCharacterStatsAPI charactersstats=character.getStats();
            // With no captain, freeop stays 0, so both multipliers are 1 and no stat changes.
            freeop = shipvariant.getUnusedOP(charactersstats);
        }

        // 计算加成值：0.1为系数参数，可根据需要调整
        float accelMult = Math.min(freeop * 0.1f + 1f,1.5f);
        // Each unused OP adds 10% to handling, capped at 1.5x from 5 OP, and 5% to top speed,
        // capped at 1.2x from 4 OP. For example, 3 OP gives 1.3 and 1.15.
        float speedMult = Math.min(freeop * 0.05f + 1f,1.2f);
        // 应用加速度和减速加成
        ship.getMutableStats().getAcceleration().modifyMult(id, accelMult);
        ship.getMutableStats().getDeceleration().modifyMult(id, accelMult);

        // 应用转向速度和转向加速度加成
        ship.getMutableStats().getMaxTurnRate().modifyMult(id, accelMult);
        ship.getMutableStats().getTurnAcceleration().modifyMult(id, accelMult);
        ship.getMutableStats().getMaxSpeed().modifyMult(id, speedMult);
    }



}
